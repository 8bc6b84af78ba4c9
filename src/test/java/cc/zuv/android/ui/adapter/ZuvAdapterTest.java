/*
 * Checks ZuvAdapter and ZuvMultiAdapter under Robolectric. The single-layout adapter edits the
 * very list given to its constructor, counts it live and reuses a passed row of its own layout.
 * The multi adapter chooses layout and view type per item through ZuvMultiAdapterSupport, and
 * hands convert a holder whose layout id, including -1, matches that choice.
 */
package cc.zuv.android.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZuvAdapterTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void keepsAndChangesTheCallersOwnList() {
		List<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
		ZuvAdapter<String> adapter = new ZuvAdapter<String>(context, list, android.R.layout.simple_list_item_1) {
			@Override
			public void convert(ZuvViewHolder holder, String item) {
				holder.setText(android.R.id.text1, item);
			}
		};
		// Inserting at index 0 and removing by value both act on the caller's list, which the next
		// assertion reads directly.
		adapter.add(0, "z");
		adapter.remove("b");
		assertEquals("[z, a]", list.toString());
		// the caller edits its own reference and relies on the next notify
		list.add("c");
		// The count is 3 right after the caller's own add, with no adapter call between, so
		// getCount reads the list live.
		assertEquals(3, adapter.getCount());
		adapter.replaceAll(Arrays.asList("x", "y"));
		assertEquals("[x, y]", list.toString());
		// Passing the adapter's own list to replaceAll must keep both items, so the copy cannot
		// empty the target before reading the source.
		adapter.replaceAll(list);
		assertEquals("[x, y]", list.toString());

		FrameLayout parent = new FrameLayout(context);
		View row = adapter.getView(1, null, parent);
		assertEquals("y", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		// The passed row has the same layout, so it comes back as the same object and is rebound
		// from "y" to "x".
		assertSame(row, adapter.getView(0, row, parent));
		assertEquals("x", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
	}

	@Test
	public void multiAdapterBuildsEachRowFromItsOwnLayout() {
		final List<Integer> layouts = new ArrayList<Integer>();
		// The adapter starts with a null list, and the later addAll must still fill it.
		ZuvMultiAdapter<String> adapter = new ZuvMultiAdapter<String>(context, null, new ZuvMultiAdapterSupport<String>() {
			@Override
			public int getLayoutId(int position, String item) {
				// "?" gets -1, which is not a layout resource; convert below sets no text for that
				// holder.
				return item.equals("?") ? -1 : item.equals("one") ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_2;
			}

			@Override
			public int getViewTypeCount() {
				// Three types, 0 to 2, matching the values getItemViewType returns.
				return 3;
			}

			@Override
			public int getItemViewType(int position, String item) {
				return item.equals("?") ? 0 : item.equals("one") ? 1 : 2;
			}
		}) {
			@Override
			public void convert(ZuvViewHolder holder, String item) {
				layouts.add(holder.getLayoutId());
				if (holder.getLayoutId() != -1) {
					holder.setText(android.R.id.text1, item);
				}
			}
		};
		adapter.addAll(Arrays.asList("one", "two", "?"));
		assertEquals(2, adapter.getItemViewType(1));

		FrameLayout parent = new FrameLayout(context);
		View one = adapter.getView(0, null, parent);
		// The row offered was built from simple_list_item_1, but "two" uses simple_list_item_2, so
		// a new view must be made.
		View two = adapter.getView(1, one, parent);
		assertNotSame(one, two);
		assertEquals("two", ((TextView) two.findViewById(android.R.id.text1)).getText().toString());
		adapter.getView(2, null, parent);
		// convert ran once per getView, in call order, so the list records layouts 1, 2 and then
		// -1 for "?".
		assertEquals(Arrays.asList(android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_2, -1), layouts);
	}

}

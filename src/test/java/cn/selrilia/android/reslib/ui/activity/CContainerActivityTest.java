/*
 * Opens the home screen and checks the third and fourth tabs. The third tab fills a grid with the
 * titles of the server's dynamic features, in stored order, and hides the home list. The fourth
 * tab shows the guest logon form to a signed-out user and hides the grid.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.DiscoverItem;


import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tab bar of the home screen: the discover grid from the server's features, and the me tab.
 */
@RunWith(RobolectricTestRunner.class)
public class CContainerActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();

	@Test
	public void tabsShowDiscoverAndMe() throws Exception {
		CContainerActivity home = Screens.open(CContainerActivity.class, null);

		home.findViewById(R.id.rb_tab_button_third).performClick();
		// Runs the main looper's pending tasks so the tab switch has taken effect before any view
		// is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = home.findViewById(R.id.gridview);
		// The grid is awaited until it has items, since it is filled from the server's answer.
		Host.await(() -> grid.getCount() > 0);
		List<String> names = new ArrayList<>();
		// Collects each grid item's title in position order, to compare with the store's feature
		// names in their list order.
		for (int i = 0; i < grid.getCount(); i++) names.add(((DiscoverItem) grid.getItemAtPosition(i)).title);
		assertEquals(server.store().dynfeatures.stream().map(f -> f.name).toList(), names);
		assertTrue(grid.isShown());
		assertFalse(home.findViewById(R.id.listview).isShown());

		// an anonymous user gets the guest form
		home.findViewById(R.id.rb_tab_button_forth).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.findViewById(R.id.tv_profile_logon).isShown());
		assertFalse(grid.isShown());
	}
}

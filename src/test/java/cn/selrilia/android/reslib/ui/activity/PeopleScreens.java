package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.DiscoverItem;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the people tests do as a user: open what a screen started, take a list's rows, tap in a row, page on.
 */
final class PeopleScreens {

	private PeopleScreens() {
	}

	/** The class of the activity that the intent starts, as the system resolves it. */
	static String target(Intent intent) {
		if (intent.getComponent() != null) return intent.getComponent().getClassName();
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	/** Opens the activity that the screen started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return (T) Robolectric.buildActivity(Class.forName(target(intent)).asSubclass(Activity.class), intent).setup().get();
	}

	/** The discover tab's entry of the given type, tapped; returns the screen it opens. */
	static <T extends Activity> T discover(int type) throws Exception {
		CContainerActivity home = Robolectric.buildActivity(CContainerActivity.class).setup().get();
		home.findViewById(R.id.rb_tab_button_third).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = home.findViewById(R.id.gridview);
		Host.await(() -> grid.getCount() > 0);
		for (int i = 0; i < grid.getCount(); i++) {
			if (((DiscoverItem) grid.getItemAtPosition(i)).type == type) grid.performItemClick(null, i, i);
		}
		return next(home);
	}

	/** The rows of a list that are items of the class (headers and footers left out). */
	static <T> List<T> items(ListView list, Class<T> cls) {
		List<T> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) if (cls.isInstance(list.getItemAtPosition(i))) items.add(cls.cast(list.getItemAtPosition(i)));
		return items;
	}

	/** The view of the list's row (the nth item, headers not counted), as the list draws it. */
	static View row(ListView list, int n) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + n, null, list);
	}

	/** Taps the nth item of the list. */
	static void tap(ListView list, int n) {
		int position = list.getHeaderViewsCount() + n;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps the list's "more" footer. */
	static void more(ListView list) {
		list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.widget_clistview_footer_content).performClick();
	}

	/** The Back key, pressed on the screen. */
	static void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}

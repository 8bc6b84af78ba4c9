package cn.selrilia.android.reslib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What a user does on a screen: tap a row of a list, ask a list for more, and follow the screen that a tap opened.
 */
public final class Screens {

	private static final List<ActivityController<?>> shown = new ArrayList<>();

	private Screens() {
	}

	/** Closes the screens that opened() started, as leaving them does, so none outlives its test. */
	public static void close() {
		for (ActivityController<?> screen : shown) screen.pause().stop().destroy();
		shown.clear();
	}

	/** The row view that shows the item, scrolled to and laid out. */
	public static View row(ListView list, Object item) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) != item) continue;
			list.setSelection(i);
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
			return list.getChildAt(i - list.getFirstVisiblePosition());
		}
		throw new AssertionError("no row shows " + item);
	}

	/** Taps the row that shows the item, as a finger on it does. */
	public static void tap(ListView list, Object item) {
		View row = row(list, item);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Clicks a view a second after the last click, past the screens' guard against double clicks. */
	public static void click(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.performClick();
	}

	/** Taps the "more" footer of a pull-to-refresh list. */
	public static void more(ListView list) {
		list.findViewById(R.id.widget_clistview_footer_content).performClick();
	}

	/** The next screen started, skipping the others, as the system would start it from the manifest. */
	public static <T extends Activity> T opened(Class<T> screen) throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (info != null && screen.getName().equals(info.activityInfo.name)) {
				ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
				shown.add(controller);
				return controller.get();
			}
		}
		throw new AssertionError(screen.getSimpleName() + " was not started");
	}
}

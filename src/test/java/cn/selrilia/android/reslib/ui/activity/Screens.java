package cn.selrilia.android.reslib.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Catalog;
import cn.selrilia.android.reslib.service.MainerService;
import cn.selrilia.android.widget.imageindicator.ImageIndicatorView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What a user does on a screen: start the app, tap a row of a list, ask a list for more, and follow the screen
 * that a tap opened. The screens and the service started here are closed after each test, so that none of them
 * (their event subscriptions, image loads and timers) acts in a later test.
 */
final class Screens {

	private static final List<ActivityController<?>> shown = new ArrayList<>();
	private static final List<MainerService> services = new ArrayList<>();

	private Screens() {
	}

	/** Closes the screens that opened() started, as leaving them does, so none outlives its test. */
	static void close() {
		for (ActivityController<?> screen : shown) screen.pause().stop().destroy();
		for (MainerService service : services) service.onDestroy();
		shown.clear();
		services.clear();
	}

	/** The app as the user starts it from the launcher, on its home tab once the banners and the feed have come. */
	static CContainerActivity home() throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		services.add(Host.startRecorded(MainerService.class));
		Host.await(() -> !mapp.DbLoad(Catalog.class).isEmpty());
		mapp.setFirstRun(false);
		ActivityController<CContainerActivity> controller = Robolectric.buildActivity(CContainerActivity.class,
				CMainerActivityTest.route(CMainerActivityTest.launcher())).setup();
		shown.add(controller);
		CContainerActivity home = controller.get();
		ImageIndicatorView banners = home.findViewById(R.id.indicate_view);
		Host.await(() -> !banners.getViewList().isEmpty() && !CMainerActivityTest.feed(home).isEmpty());
		return home;
	}

	/** The row view that shows the item, scrolled to and laid out. */
	static View row(AbsListView list, Object item) {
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
	static void tap(AbsListView list, Object item) {
		View row = row(list, item);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Clicks a view a second after the last click, past the screens' guard against double clicks. */
	static void click(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.performClick();
	}

	/** Whether a pull-to-refresh list offers its "more" footer. */
	static boolean offersMore(ListView list) {
		return list.findViewById(R.id.widget_clistview_footer_content).getVisibility() == View.VISIBLE;
	}

	/** Taps the "more" footer of a pull-to-refresh list. */
	static void more(ListView list) {
		list.findViewById(R.id.widget_clistview_footer_content).performClick();
	}

	/** The next intent started with the action, skipping the others. */
	static Intent started(String action) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (action.equals(intent.getAction())) return intent;
		}
		throw new AssertionError(action + " was not started");
	}

	/** The next screen started, skipping the others, as the system would start it from the manifest. */
	static <T extends Activity> T opened(Class<T> screen) throws Exception {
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

package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.DiscoverItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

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

	private static final List<ActivityController<?>> shown = new ArrayList<>();

	/** Starts the screen with the intent its opener gives; close() ends it. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		shown.add(controller);
		return controller.get();
	}

	/** Ends the screens that the test opened, as leaving them does, so that none acts in a later test. */
	static void close() {
		for (ActivityController<?> screen : shown) screen.pause().stop().destroy();
		shown.clear();
	}

	/** Opens the activity that the screen started last. */
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		@SuppressWarnings("unchecked")
		Class<T> screen = (Class<T>) Class.forName(target(intent));
		return open(screen, intent);
	}

	/** The discover tab's entry of the given type, tapped; returns the screen it opens. */
	static <T extends Activity> T discover(int type) throws Exception {
		CContainerActivity home = open(CContainerActivity.class, new Intent());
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

	/** Presses the nth item of the list long. */
	static void press(ListView list, int n) {
		int position = list.getHeaderViewsCount() + n;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
	}

	/** Chooses the item of the dialog's list that says the label. */
	static void choose(String label) {
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(label));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the name into the folder name dialog and confirms it. */
	static void name(String name) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_dir_name)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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

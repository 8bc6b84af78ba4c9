package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Catalog;
import cn.selrilia.android.reslib.persist.DiscoverItem;
import cn.selrilia.android.reslib.service.MainerService;
import cn.selrilia.android.widget.imageindicator.ImageIndicatorView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What a user does on the screens: start the app, open a screen or follow the one that a tap started, take a
 * list's rows, tap or press one, ask a list for more, answer a dialog. The screens and the service started here
 * are closed after each test, so that none of them (their event subscriptions, image loads and timers) acts in a
 * later test.
 */
public final class Screens {

	private Screens() {
	}

	/** Closes the screens and the service started here, as leaving them does, so none outlives its test. */
	static void close() throws Exception {
		Host.close();
	}

	/**
	 * The app as the user starts it from the launcher (also run by Launch): start-up fills the catalogs, the
	 * launcher routes to CContainerActivity, whose home tab is returned once its banners and feed have come.
	 */
	public static CContainerActivity home() throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		Host.startRecorded(MainerService.class);
		Host.await(() -> !mapp.DbLoad(Catalog.class).isEmpty());
		mapp.setFirstRun(false); // a later start: the first one opens the guide (CGuidActivityTest)
		CContainerActivity home = open(CMainerActivityTest.route(CMainerActivityTest.launcher()));
		ImageIndicatorView banners = home.findViewById(R.id.indicate_view);
		Host.await(() -> !banners.getViewList().isEmpty() && !CMainerActivityTest.feed(home).isEmpty());
		return home;
	}

	/** Starts the screen with the intent its opener gives; close() ends it. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Host.open(screen, intent);
	}

	/** Starts the screen that the intent resolves to in the manifest, as the system does; close() ends it. */
	static <T extends Activity> T open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> screen = (Class<T>) Class.forName(target(intent));
		return open(screen, intent);
	}

	/** The class of the activity that the intent starts, as the system resolves it. */
	static String target(Intent intent) {
		if (intent.getComponent() != null) return intent.getComponent().getClassName();
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	/** Opens the screen started last (the app's starts are kept in one list, whichever screen made them). */
	static <T extends Activity> T next() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return open(intent);
	}

	/** The next screen started, skipping the others, as the system would start it from the manifest. */
	static <T extends Activity> T opened(Class<T> screen) throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (info != null && screen.getName().equals(info.activityInfo.name)) return open(screen, intent);
		}
		throw new AssertionError(screen.getSimpleName() + " was not started");
	}

	/** The next intent started with the action, skipping the others. */
	static Intent started(String action) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (action.equals(intent.getAction())) return intent;
		}
		throw new AssertionError(action + " was not started");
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
		return next();
	}

	/** The text a view of the screen shows. */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text a view inside a row or another view shows. */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The rows of a list that are items of the class (headers and footers left out). */
	static <T> List<T> items(AdapterView<?> list, Class<T> cls) {
		List<T> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) if (cls.isInstance(list.getItemAtPosition(i))) items.add(cls.cast(list.getItemAtPosition(i)));
		return items;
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

	/** The position of the nth item of a list (its headers not counted) or a grid. */
	private static int position(AbsListView list, int n) {
		return (list instanceof ListView l ? l.getHeaderViewsCount() : 0) + n;
	}

	/** The view of the nth row of a list (headers not counted) or the nth cell of a grid, as its adapter draws it. */
	static View row(AbsListView list, int n) {
		return list.getAdapter().getView(position(list, n), null, list);
	}

	/** Taps the row that shows the item, as a finger on it does. */
	static void tap(AbsListView list, Object item) {
		View row = row(list, item);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Taps the nth item of a list (headers not counted) or of a grid, and lets the main looper run. */
	static void tap(AbsListView list, int n) {
		int position = position(list, n);
		list.performItemClick(row(list, n), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the nth item of the list long. */
	static void press(ListView list, int n) {
		int position = position(list, n);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, n), position, position);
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

	/** Taps the linked word (a name or 删除) of a line of text. */
	static void tapLink(TextView line, String word) {
		Spanned text = (Spanned) line.getText();
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(word)) span.onClick(line);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses the item of the latest dialog's list that says the label. */
	static void choose(String label) {
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(Arrays.stream(dialog.getItems()).map(String::valueOf).toList().indexOf(label));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the positive button of the dialog just shown. */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the name into the folder name dialog and confirms it. */
	static void name(String name) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_dir_name)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The Back key, pressed on the screen. */
	static void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}

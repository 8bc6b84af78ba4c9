/*
 * Checks the first-run guide. The launcher intent is routed through CMainerActivityTest.route,
 * which leads to the guide on a first run, and the start button on the guide's last page starts
 * the home screen. A second route of the launcher then goes straight to the home screen. tearDown
 * closes the opened screens after each test.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.selrilia.android.reslib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The first-run guide: the launcher opens it on the first run, its last page starts the home screen, and
 * later runs skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class CGuidActivityTest {

	@After
	public void tearDown() throws Exception {
		Screens.close();
	}

	@Test
	public void firstRunShowsTheGuideAndLaterRunsSkipIt() throws Exception {
		Intent next = CMainerActivityTest.route(CMainerActivityTest.launcher());
		assertEquals(CGuidActivity.class.getName(), next.getComponent().getClassName());
		CGuidActivity guide = Screens.open(next);

		// The pager is the first child of the guide container.
		ViewPager pages = (ViewPager) ((ViewGroup) guide.findViewById(R.id.cb_guid)).getChildAt(0);
		// The start button is hidden on the first page.
		assertEquals(View.GONE, pages.getChildAt(0).findViewById(R.id.iv_guid_start).getVisibility());
		pages.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Looks through every page child for the one whose start button is visible; if there is
		// none, start stays null and the click throws.
		View start = null;
		for (int i = 0; i < pages.getChildCount(); i++) {
			View button = pages.getChildAt(i).findViewById(R.id.iv_guid_start);
			if (button.getVisibility() == View.VISIBLE) start = button;
		}
		start.performClick();
		assertTrue(guide.isFinishing());
		assertEquals(CContainerActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

		// Routed again after the guide finished, the launcher now leads to the home screen.
		next = CMainerActivityTest.route(CMainerActivityTest.launcher());
		assertEquals(CContainerActivity.class.getName(), next.getComponent().getClassName());
	}
}

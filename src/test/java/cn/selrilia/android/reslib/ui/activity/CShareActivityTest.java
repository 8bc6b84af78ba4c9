/*
 * Routes a share deep link through the main screen's router, opens the screen it returns, and
 * checks that this screen is already finishing. Once the main looper runs, the screen must also
 * have started a chooser that wraps a send intent carrying the app name and the app's web address.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import cn.selrilia.android.reslib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The share screen: a selrilia://…/share link opens it through its action; it shares the app and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CShareActivityTest {

	@After
	public void tearDown() throws Exception {
		// Runs after every test, whether it passed or failed.
		Screens.close();
	}

	@Test
	public void shareLinkSharesTheApp() throws Exception {
		Intent next = CMainerActivityTest.route(new Intent(Intent.ACTION_VIEW, Uri.parse("selrilia://ysbd/share?verc=10&sign=xbd__edu")));
		Activity share = Screens.open(next);
		assertTrue(share instanceof CShareActivity);
		assertTrue(share.isFinishing());

		// Drains queued main-thread work before reading the started activity, so a chooser posted
		// to the looper is recorded by then.
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent rides inside the chooser as EXTRA_INTENT, so subject and text are read
		// from it and not from the chooser.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(share.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.app.example"));
	}
}

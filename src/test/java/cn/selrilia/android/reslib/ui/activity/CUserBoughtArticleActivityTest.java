/*
 * Signs in one of two seeded accounts and opens the bought-articles screen with no extras, then
 * waits for the list to fill from the test server. For the first account, two documents appear in
 * a fixed order, and tapping one loads its web URL in the viewer's WebView. For the second
 * account, the no-data message is shown instead.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.Resource;


import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My bought articles, started by its intent: the signed-in user's purchases, the latest first, or the empty message.
 */
@RunWith(RobolectricTestRunner.class)
public class CUserBoughtArticleActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();

	@Test
	public void boughtArticlesOpenInTheViewer() throws Exception {
		Accounts.signIn("13800000001", "123456");
		CUserBoughtArticleActivity screen = Screens.open(CUserBoughtArticleActivity.class, null);
		ListView list = screen.findViewById(R.id.lv_myarticles);
		// The list fills asynchronously, so the test polls until titles appear before comparing
		// them.
		Host.await(() -> !CResourceSearchActivityTest.titles(list).isEmpty());
		// Expected order is document 113 then 104, with titles read from the server's store so
		// they follow its data.
		assertEquals(List.of(server.store().doc(113).title, server.store().doc(104).title), CResourceSearchActivityTest.titles(list));

		Resource first = (Resource) list.getItemAtPosition(1);
		Screens.tap(list, first);
		CViewerActivity viewer = Screens.opened(CViewerActivity.class);
		// The viewer must load exactly the tapped item's web URL into its WebView.
		assertEquals(first.getWeburl(), shadowOf((WebView) viewer.findViewById(R.id.viewer)).getLastLoadedUrl());
	}

	@Test
	public void noneBoughtShowsTheEmptyMessage() throws Exception {
		Accounts.signIn("13800000002", "654321");
		CUserBoughtArticleActivity screen = Screens.open(CUserBoughtArticleActivity.class, null);
		String none = screen.getString(R.string.user_mybought_nodata);
		// Passes once the message view's text equals the no-data string; the list itself is not
		// checked.
		Host.await(() -> none.equals(Screens.text(screen, R.id.messageview_text)));
	}
}

package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.widget.imageindicator.ImageIndicatorView;

import apiserver.ApiServer;
import apiserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reading an article: from the home feed and its banner into the viewer, with the details the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class CViewerActivityTest {

	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = ApiServer.start(ApiServer.PORT);
	}

	@After
	public void tearDown() {
		Screens.close();
		server.stop();
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void feedRowAndBannerOpenTheArticle() throws Exception {
		CContainerActivity home = Screens.home();
		ListView list = home.findViewById(R.id.listview);
		assertEquals(10, CMainerActivityTest.feed(home).size());
		Screens.more(list);
		long recoms = server.store().docs.stream().filter(d -> d.recom).count();
		Host.await(() -> CMainerActivityTest.feed(home).size() == recoms);

		Resource row = CMainerActivityTest.feed(home).stream().filter(r -> r.getDoctype() == 0).findFirst().get();
		Screens.tap(list, row);
		CViewerActivity viewer = Screens.opened(CViewerActivity.class);
		Store.Doc doc = server.store().doc(row.getResid());
		Host.await(() -> viewer.findViewById(R.id.viewer_footer).getVisibility() == View.VISIBLE);
		assertEquals(server.store().user(doc.authoruserid).nickname, text(viewer, R.id.viewerheader_name));
		assertEquals(server.store().user(doc.authoruserid).schoolname, text(viewer, R.id.viewerheader_desc));
		assertEquals(String.valueOf(doc.commentcnt), text(viewer, R.id.viewerfooter_comment));
		assertEquals(String.valueOf(doc.flowercnt), text(viewer, R.id.viewerfooter_praise));
		assertEquals(String.valueOf(doc.favorcnt), text(viewer, R.id.viewerfooter_favorite));
		assertEquals(row.getWeburl(), shadowOf((WebView) viewer.findViewById(R.id.viewer)).getLastLoadedUrl());

		ImageIndicatorView banners = home.findViewById(R.id.indicate_view);
		banners.getViewList().get(0).performClick();
		CViewerActivity banner = Screens.opened(CViewerActivity.class);
		Store.Banner first = server.store().banners.get(0);
		Host.await(() -> banner.findViewById(R.id.viewer_header).getVisibility() == View.VISIBLE);
		assertTrue(shadowOf((WebView) banner.findViewById(R.id.viewer)).getLastLoadedUrl().endsWith("/pskb/pages/" + first.resid));
		assertEquals(String.valueOf(server.store().doc(first.resid).favorcnt), text(banner, R.id.viewerfooter_favorite));
	}
}

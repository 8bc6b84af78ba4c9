/*
 * Signs in, taps the banner whose linktype is 3, opens the CreditActivity it starts, and downloads
 * the page its WebView loaded to find the user's nickname and credits. It then records a comment
 * through the API and checks the credits header and each task's done flag. The other tests remove
 * the daily tasks, and expire every session to see the screen finish and ask for sign-in.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.ui.adapter.IntegralAdapter;
import cn.selrilia.android.widget.imageindicator.ImageIndicatorView;

import apiserver.Store;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Credits: the credits banner opens the store page the server builds for the signed-in user, and "我的积分" shows
 * his credits and tasks, each marked from what the server recorded for him.
 */
@RunWith(RobolectricTestRunner.class)
public class CMyIntegralAcivityTest {

	@Rule
	public final Host.Server server = new Host.Server();

	@Test
	public void creditsEntryShowsStoreAndTasks() throws Exception {
		Store.User user = server.store().user(Accounts.signIn("13800000001", "123456").getUserId());
		CContainerActivity home = Screens.open(CContainerActivity.class, null);
		ImageIndicatorView banners = home.findViewById(R.id.indicate_view);
		// Banners load asynchronously; waiting for the full count makes the index below valid.
		Host.await(() -> banners.getViewList().size() == server.store().banners.size());
		// Position of the first banner with linktype 3 among the server's banners, used as its
		// position among the views.
		int credits = server.store().banners.indexOf(server.store().banners.stream().filter(b -> b.linktype == 3).findFirst().get());
		banners.getViewList().get(credits).performClick();

		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		CreditActivity page = Screens.open(CreditActivity.class, store);
		String url = shadowOf((WebView) page.findViewById(R.id.viewer)).getLastLoadedUrl();
		// The page is fetched from the loaded URL, so the HTML the server built is checked itself.
		try (InputStream in = new URL(url).openStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html, html.contains(user.nickname + " 的积分: <b id=\"credits\">" + user.credits + "</b>"));
		}

		// Posting a comment as this user before the screen opens gives the server a recorded
		// action for the task list to reflect.
		MyMessageActivityTest.act(((MainerApplication) RuntimeEnvironment.getApplication()).getTokenKey(), "POST", "/pskb/docs/comments",
				"{\"resid\":102,\"content\":\"运动会的流程很清楚\"}");
		CMyIntegralAcivity mine = Screens.open(CMyIntegralAcivity.class, null);
		ExpandableListView list = mine.findViewById(R.id.lv_integral_expand);
		ExpandableListAdapter tasks = list.getExpandableListAdapter();
		// Two groups: daily tasks first, one-time tasks second.
		Host.await(() -> tasks.getGroupCount() == 2);
		assertEquals(String.valueOf(user.credits), ((TextView) mine.findViewById(R.id.tv_header_score)).getText().toString());
		// Children 0 and 1 of the daily group are the sign-in and share tasks.
		IntegralAdapter.IntegralItem signin = (IntegralAdapter.IntegralItem) tasks.getChild(0, 0);
		IntegralAdapter.IntegralItem share = (IntegralAdapter.IntegralItem) tasks.getChild(0, 1);
		assertEquals("每日登录", signin.taskName);
		assertTrue(signin.taskStatus);
		assertFalse(share.taskStatus);
		assertTrue(((IntegralAdapter.IntegralItem) tasks.getChild(0, 2)).taskStatus);
		assertTrue(((IntegralAdapter.IntegralItem) tasks.getChild(1, 0)).taskStatus);
	}

	/** No daily tasks from the server: the daily group is empty and the one-time tasks stay in their own group. */
	@Test
	public void noDailyTasksLeavesTheOneTimeGroup() throws Exception {
		// Leaves only the tasks without the perday flag.
		server.store().credittasks.removeIf(t -> t.perday);
		Accounts.signIn("13800000001", "123456");
		CMyIntegralAcivity mine = Screens.open(CMyIntegralAcivity.class, null);
		ExpandableListAdapter tasks = ((ExpandableListView) mine.findViewById(R.id.lv_integral_expand)).getExpandableListAdapter();
		Host.await(() -> tasks.getGroupCount() == 2);
		assertEquals(0, tasks.getChildrenCount(0));
		// Every remaining task goes into the second group.
		assertEquals(server.store().credittasks.size(), tasks.getChildrenCount(1));
		assertEquals("上传头像", ((IntegralAdapter.IntegralItem) tasks.getChild(1, 0)).taskName);
	}

	@Test
	public void expiredTokenGetsTheSignIn() throws Exception {
		Accounts.signIn("13800000001", "123456");
		// An expiry time of 1 puts every session in the past, so the screen's next authenticated
		// request sees an invalid token.
		server.store().sessions.values().forEach(s -> s.expiretime = 1);
		CMyIntegralAcivity mine = Screens.open(CMyIntegralAcivity.class, null);
		Host.await(mine::isFinishing);
		// The screen finishes and starts the logon action.
		assertEquals("cn.selrilia.android.reslib.action.ui.logon", shadowOf(mine).getNextStartedActivity().getAction());
	}
}

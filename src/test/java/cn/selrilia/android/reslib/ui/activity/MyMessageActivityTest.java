/*
 * Drives the "我的消息" lists against the local API server. Each test signs one account in, and setUp
 * takes a token for user 10002 from the server's store, so act can post comments, praise,
 * favourites and subscriptions over HTTP as that user would. The list helper opens an entry and
 * waits for its rows, and items and row read what the list shows. The tests check each list's
 * text, what a tapped row starts, load-more after a short page, and clearing one category.
 */
package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.ui.result.UserMessageUnreadInfo;

import apiserver.ApiServer;
import apiserver.Store;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My messages: what other users did to the signed-in user's content (comments, praise, favourites,
 * subscriptions) and the job notices, each list from its entry in "我的消息"; a row opens what it is about.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMessageActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();
	/**
	 * Token of user 10002, set in setUp before each test; every two-argument act call sends it.
	 */
	private String other;

	@Before
	public void setUp() throws Exception {
		// Signing in first makes the lists opened later belong to this account, so user 10002's
		// actions show up in them as messages.
		Accounts.signIn("13800000001", "123456");
		Store store = server.store();
		other = store.issue(store.user(10002)).token;
	}

	/** The other user (李老师) acts through the server's API, as his own client does. */
	private void act(String method, String path, String json) throws Exception {
		act(other, method, path, json);
	}

	/** A user's client calls the server's API with his token. */
	static void act(String token, String method, String path, String json) throws Exception {
		// Every call in this file is a POST with a JSON body sent to the loopback server at
		// ApiServer.PORT.
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + ApiServer.PORT + path).openConnection();
		http.setRequestMethod(method);
		http.setRequestProperty("Authorization", "Token " + token);
		http.setRequestProperty("Content-Type", "application/json");
		http.setDoOutput(true);
		// Writing the body and then reading the response is what sends the request; an HTTP error
		// status makes getInputStream throw, so a refused call fails the test with an exception
		// before the assertion runs.
		try (OutputStream out = http.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// A plain substring check: the reply must contain "code":0 somewhere, and the JSON is
		// never parsed.
		assertTrue(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":0"));
	}

	/** Opens the list behind an entry of "我的消息" and returns it once it shows that many rows. */
	static Activity list(int entry, int rows) throws Exception {
		// A fresh MyMessageActivity is opened on each call; Screens.next gives the activity that
		// the entry's click started.
		Screens.open(MyMessageActivity.class, null).findViewById(entry).performClick();
		Activity list = Screens.next();
		// The wait needs exactly this many rows, so a list showing more or fewer never ends it.
		Host.await(() -> items(list).size() == rows);
		return list;
	}

	static List<UserMessageUnreadInfo.Item> items(Activity list) {
		return Screens.items(list.findViewById(R.id.listview), UserMessageUnreadInfo.Item.class);
	}

	/** The view of the i-th message row, as the list draws it. */
	static View row(Activity list, int i) {
		return Screens.row(list.findViewById(R.id.listview), i);
	}

	@Test
	public void listsShowWhatOthersDid() throws Exception {
		// User 10002 acts on the signed-in user's content: a comment on 105, a praise as an empty
		// comment with isflower on 101, a favourite on 105, and a subscription to 10001.
		act("POST", "/pskb/docs/comments", "{\"resid\":105,\"content\":\"孩子们很喜欢这个绘本\"}");
		act("POST", "/pskb/docs/comments", "{\"resid\":101,\"content\":\"\",\"isflower\":true}");
		act("POST", "/pskb/users/favors", "{\"resid\":105}");
		act("POST", "/pskb/subscribe/authors", "{\"authoruseridlist\":[10001]}");

		Activity comments = list(R.id.tv_mymessage_comment, 2);
		View comment = row(comments, 0);
		assertEquals("孩子们很喜欢这个绘本", text(comment, R.id.tv_comment_content));
		assertEquals("李老师", text(comment, R.id.tv_comment_from));
		comment.findViewById(R.id.ll_docinfo).performClick();
		// A comment row opens its document with the document's id in para6.
		assertEquals(105L, shadowOf(comments).getNextStartedActivity().getLongExtra("para6", 0));

		Activity praise = list(R.id.tv_mymessage_praise, 2);
		assertEquals(server.store().doc(101).title, text(row(praise, 0), R.id.tv_doc_title));
		View flower = row(praise, 1);
		assertEquals("李老师", text(flower, R.id.tv_comment_from));
		assertEquals("教室新布置的主题墙", text(flower, R.id.tv_doc_title));
		flower.findViewById(R.id.ll_docinfo).performClick();
		// A praise row about a post passes the post's id as postid instead of para6.
		assertEquals(4L, shadowOf(praise).getNextStartedActivity().getLongExtra("postid", 0));

		assertEquals(server.store().doc(105).title, text(row(list(R.id.tv_mymessage_favorite, 1), 0), R.id.tv_doc_title));

		Activity subscriptions = list(R.id.tv_mymessage_subscribe, 2);
		// The new subscription is row 0, ahead of the one already in the list.
		assertEquals("李老师 订阅了你", text(row(subscriptions, 0), R.id.tv_comment_content));
		assertEquals("小王", text(row(subscriptions, 1), R.id.tv_comment_from));

		Activity jobs = list(R.id.tv_mymessage_jobs, 1);
		View job = row(jobs, 0);
		assertEquals(server.store().careers.get(0).msgtext, text(job, R.id.tv_comment_content));
		job.findViewById(R.id.tv_comment_content).performClick();
		assertTrue(shadowOf(jobs).getNextStartedActivity().getStringExtra("para1").endsWith("/mymsg/careers/1"));
	}

	/** A list that came up short loads more again once a refresh brings a full page. */
	@Test
	public void refreshAfterAShortPageLoadsMoreAgain() throws Exception {
		// Only one comment exists at first, so the first page comes up short.
		Activity comments = list(R.id.tv_mymessage_comment, 1);
		ListView listview = comments.findViewById(R.id.listview);
		for (int i = 1; i <= 8; i++) act("POST", "/pskb/docs/comments", "{\"resid\":105,\"content\":\"第" + i + "条评论\"}");
		// Worked numbers: 1 + 8 = 9 comments; the refresh shows 8 of them, a full page here, and
		// load-more then brings the ninth.
		PolledRoomTest.pull(listview);
		Host.await(() -> items(comments).size() == 8);
		Screens.more(listview);
		Host.await(() -> items(comments).size() == 9);
	}

	@Test
	public void clearingOneCategoryLeavesTheOthers() throws Exception {
		Activity subscriptions = list(R.id.tv_mymessage_subscribe, 1);
		// The title bar's right button clears this category, which the wait sees as an empty list.
		subscriptions.findViewById(R.id.title_right_btn).performClick();
		Host.await(() -> items(subscriptions).isEmpty());
		// Praise still shows its one row after subscriptions were cleared.
		list(R.id.tv_mymessage_praise, 1);

		// A new subscription made after clearing comes back as the only row.
		act("POST", "/pskb/subscribe/authors", "{\"authoruseridlist\":[10001]}");
		assertEquals("李老师", text(row(list(R.id.tv_mymessage_subscribe, 1), 0), R.id.tv_comment_from));
	}
}

package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.Screens.row;
import static cn.selrilia.android.reslib.ui.activity.Screens.tap;
import static cn.selrilia.android.reslib.ui.activity.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Forum;

import apiserver.ApiServer;
import apiserver.Store;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The lecture rooms: the room list, and a room's detail page with its status footer, roles and entries.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest {

	@Rule
	public final Host.Server server = new Host.Server();

	static Store.Forum forum(Host.Server server, long id) {
		return server.store().forums.stream().filter(f -> f.id == id).findFirst().orElseThrow();
	}

	/** Whether the footer part of the detail page is the one set visible. */
	static boolean footer(ForumDetailActivity detail, int id) {
		return detail.getWindow().getDecorView().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Opens a room's detail page as the room list does, once its detail has loaded. */
	static ForumDetailActivity detail(long forumid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumDetailActivity.class).putExtra("forum_id", forumid);
		ForumDetailActivity detail = Screens.open(ForumDetailActivity.class, intent);
		ListView list = detail.findViewById(R.id.lv_forum_detail);
		Host.await(() -> list.getAdapter().getCount() > 1);
		return detail;
	}

	@Test
	public void roomListOpensARoom() throws Exception {
		for (long id = 11; id <= 16; id++) {
			Store.Forum past = new Store.Forum();
			past.id = id;
			past.name = "往期讲堂" + id;
			past.status = 3;
			past.starttime = past.endtime = id;
			server.store().forums.add(past);
		}
		Accounts.signIn("13900000003", "abc123");
		CForumsActivity rooms = Screens.open(CForumsActivity.class, null);
		ListView list = rooms.findViewById(R.id.lv_forums);
		int edges = list.getHeaderViewsCount() + list.getFooterViewsCount();
		Host.await(() -> list.getCount() == edges + 10);
		// ten a page: the next comes from the list's end
		Screens.more(list);
		Host.await(() -> list.getCount() == edges + 12);
		assertEquals(12L, ((Forum) list.getItemAtPosition(list.getHeaderViewsCount() + 10)).getId());

		// latest start first, each with its status word in its colour and its times
		int first = list.getHeaderViewsCount();
		Forum top = (Forum) list.getItemAtPosition(first);
		Store.Forum later = forum(server, 3);
		assertEquals(later.id, top.getId());
		View row = row(list, 0);
		assertEquals("[未开始]", text(row, R.id.item_top_state));
		assertEquals(ContextCompat.getColor(rooms, R.color.discover_class_txt_color2), ((TextView) row.findViewById(R.id.item_top_state)).getCurrentTextColor());
		assertEquals(later.name, text(row, R.id.item_title));
		String day = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date(later.starttime));
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.CHINA);
		assertEquals(day + " " + hm.format(new Date(later.starttime)) + "~" + hm.format(new Date(later.endtime)), text(row, R.id.item_time));
		int live = -1;
		for (int i = 0; i < 6; i++) if (((Forum) list.getItemAtPosition(first + i)).getId() == 1) live = i;
		assertEquals("[直播中]", text(row(list, live), R.id.item_top_state));
		assertEquals(ContextCompat.getColor(rooms, R.color.discover_class_txt_color5),
				((TextView) row(list, live).findViewById(R.id.item_top_state)).getCurrentTextColor());

		tap(list, live);
		Intent open = shadowOf(rooms).getNextStartedActivity();
		assertEquals(ForumDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1L, open.getLongExtra("forum_id", 0));
		assertEquals(forum(server, 1).name, open.getStringExtra("forum_title"));
		assertEquals("forum1", open.getStringExtra("forum_chatroom_id"));
	}

	@Test
	public void roomDetailShowsItsStatusRolesAndEntries() throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		Accounts.signIn("13900000003", "abc123");

		// live: the elapsed clock runs, enter is open, the roles go to the var pool
		ForumDetailActivity live = detail(1);
		assertTrue(footer(live, R.id.ll_elapse));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(text(live.getWindow().getDecorView(), R.id.tv_time_elapse).startsWith("00:30:"));
		assertTrue(live.findViewById(R.id.btn_enter).isEnabled());
		assertArrayEquals(new int[] {10002}, (int[]) mapp.VarLoad("class_managers", "managers"));
		assertArrayEquals(new int[] {10001, 10002, 10003}, (int[]) mapp.VarLoad("class_members", "members"));

		// its list: the pre-class document opens in the viewer, the self-test in the Q&A
		ListView list = live.findViewById(R.id.lv_forum_detail);
		tap(list, 0);
		Intent viewer = shadowOf(live).getNextStartedActivity();
		assertEquals("cn.selrilia.android.reslib.action.ui.viewer", viewer.getAction());
		assertEquals("http://127.0.0.1:" + ApiServer.PORT + "/forum/1/page", viewer.getStringExtra("para1"));
		assertEquals(101L, viewer.getLongExtra("para6", 0));
		tap(list, 1);
		Intent qa = shadowOf(live).getNextStartedActivity();
		assertEquals(ForumDetailQuestionActivity.class.getName(), qa.getComponent().getClassName());
		assertEquals(1L, qa.getLongExtra("forum_id", 0));

		// not started: the date and hours, enter closed to a listener
		ForumDetailActivity unstarted = detail(3);
		assertTrue(footer(unstarted, R.id.ll_unstart));
		assertEquals(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(forum(server, 3).starttime)), text(unstarted.getWindow().getDecorView(), R.id.tv_time_hour_start));
		assertFalse(unstarted.findViewById(R.id.btn_enter).isEnabled());
		// starting in three minutes: the countdown, enter open
		ForumDetailActivity soon = detail(2);
		assertTrue(footer(soon, R.id.ll_down));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(text(soon.getWindow().getDecorView(), R.id.tv_time_down).startsWith("00:02:"));
		assertTrue(soon.findViewById(R.id.btn_enter).isEnabled());
		// delayed: the server's word
		ForumDetailActivity delayed = detail(4);
		assertEquals(forum(server, 4).statusmsg, text(delayed.getWindow().getDecorView(), R.id.tv_delay));
		// ended: no way in, the summary joins the list
		ForumDetailActivity ended = detail(5);
		assertTrue(footer(ended, R.id.ll_finish));
		assertEquals(View.GONE, ended.findViewById(R.id.btn_enter).getVisibility());
		ListView after = ended.findViewById(R.id.lv_forum_detail);
		assertEquals(3, after.getAdapter().getCount());
		// with no pre-class document, the summary opens the viewer on the room's page, which names it
		tap(after, 1);
		CViewerActivity summary = Screens.open(shadowOf(ended).getNextStartedActivity());
		String url = shadowOf((WebView) summary.findViewById(R.id.viewer)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:" + ApiServer.PORT + "/forum/5/page", url);
		String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains("课后总结: <a href=\"http://127.0.0.1:" + ApiServer.PORT + "/pskb/pages/104\">大班安全：过马路</a>"));
	}

	@Test
	public void aRoomWithoutManagersIsClosedToTheManagerOfAnother() throws Exception {
		Accounts.signIn("13800000002", "654321");
		// he manages room 1; room 3 has no managers and starts tomorrow: enter stays closed to him
		detail(1);
		ForumDetailActivity unstarted = detail(3);
		assertTrue(footer(unstarted, R.id.ll_unstart));
		assertFalse(unstarted.findViewById(R.id.btn_enter).isEnabled());
	}
}

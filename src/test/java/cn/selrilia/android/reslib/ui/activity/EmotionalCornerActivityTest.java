/*
 * Robolectric tests drive the emotional-corner screens (feed, single post, a user's corner, editor
 * and image chooser) against the test server that the Host.Server rule supplies, then read that
 * server's Store to check what each tap changed. Each test signs in, opens a screen with
 * Screens.open, takes freshly bound rows from the list adapter and taps them through the shared
 * helpers. Host.await then polls until the list or the store shows the server's reply. The last
 * tests skip the UI and send requests through the app's own caller to check what the server
 * refuses.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cc.zuv.android.httpprovider.ProviderCaller;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.CameraRoll;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.DiscoverItem;
import cn.selrilia.android.reslib.persist.EmotionalCorner;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.utility.PlayerTimeUtils;

import apiserver.Store;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The emotional corner: the feed from the discover grid, one post, and a user's corner, with flowers,
 * comments, replies and deletes against the server.
 */
@RunWith(RobolectricTestRunner.class)
public class EmotionalCornerActivityTest {

	/**
	 * The server the app talks to in each test; store() exposes its data, and the post, comment,
	 * flower and user ids asserted below are the ones it already holds when a test starts.
	 */
	@Rule
	public final Host.Server server = new Host.Server();

	/** Opens the named entry of the home screen's discover grid and returns the intent it starts. */
	static Intent discover(String name) throws Exception {
		// A null intent opens the home screen as a launch would; the third tab button brings up
		// the discover grid.
		CContainerActivity home = Screens.open(CContainerActivity.class, null);
		home.findViewById(R.id.rb_tab_button_third).performClick();
		// Running the main looper's queued work lets the tab switch finish before the grid is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = home.findViewById(R.id.gridview);
		// The grid fills asynchronously, so the loop below would see no items without this wait.
		Host.await(() -> grid.getCount() > 0);
		for (int i = 0; i < grid.getCount(); i++) {
			// Every item whose title equals the name is clicked; if none matches, no click happens
			// and the returned intent is not one this grid started.
			if (((DiscoverItem) grid.getItemAtPosition(i)).title.equals(name)) grid.performItemClick(null, i, i);
		}
		return next();
	}

	/**
	 * Each call takes one recorded start off Robolectric's queue for the application, so call it
	 * once for each activity you expect to be started.
	 */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** A tap as a user makes it, apart in time from the one before (the fake clock restarts with each test). */
	static void tap(View v) {
		PlayerTimeUtils.isFastDoubleClick(new View(v.getContext()));
		// performClick returns true only when a click listener is set, so this also checks that
		// the view is wired.
		assertTrue(v.performClick());
	}

	/** The row the list shows for the item, bound by the screen's adapter. */
	static View row(ListView list, Object item) {
		// Items are matched with equals, and a null convertView makes the adapter bind a new row
		// from the current data; after the data changes, fetch the row again rather than reusing
		// an old one.
		for (int i = 0; i < list.getCount(); i++) if (item.equals(list.getItemAtPosition(i))) return list.getAdapter().getView(i, null, list);
		throw new AssertionError("not shown: " + item);
	}

	static EmotionalCorner post(ListView list, long id) {
		// Gives null while the id is not among the list's items, which callers use both for "not
		// loaded yet" and for "deleted".
		return Screens.items(list, EmotionalCorner.class).stream().filter(p -> p.getId() == id).findFirst().orElse(null);
	}

	/** Waits until the list shows post id, then returns its row. */
	static View row(ListView list, long id) throws Exception {
		// The post is looked up again after the wait, because the list's items can be replaced
		// between the two calls.
		Host.await(() -> post(list, id) != null);
		return row(list, post(list, id));
	}

	/** Types the comment in the open composer and sends it. */
	static void send(Activity screen, String text) {
		// The composer is opened by a reply icon or a comment click, so calling this before one of
		// those fails here.
		assertTrue(screen.findViewById(R.id.ll_emotional_mask).isShown());
		((EditText) screen.findViewById(R.id.et_emotional_comment)).setText(text);
		tap(screen.findViewById(R.id.tv_emotional_send));
	}

	static Store.EmotionComment comment(Store store, long postid, long userid) {
		// The lock serialises with anything else that synchronises on the store; reduce keeps the
		// last match in list order, and the result is null when the user has no comment on that
		// post.
		synchronized (store) {
			return store.emotioncomments.stream().filter(m -> m.postid == postid && m.userid == userid).reduce((a, b) -> b).orElse(null);
		}
	}

	@Test
	public void feedGivesFlowersCommentsAndDeletes() throws Exception {
		// This account is user 10001, as the flower and comment checks below show.
		Accounts.signIn("13800000001", "123456");
		Intent intent = discover("情感角");
		assertEquals(EmotionalCornerActivity.class.getName(), intent.getComponent().getClassName());
		EmotionalCornerActivity feed = Screens.open(EmotionalCornerActivity.class, intent);
		ListView list = feed.findViewById(R.id.lv_emotional);
		Store store = server.store();

		// newest first, five a page; the footer loads the rest
		View mine = row(list, 7);
		// Post 7 belongs to the signed-in user, which is why its delete control is visible.
		assertEquals("张老师", ((TextView) mine.findViewById(R.id.tv_emotional_authorname)).getText().toString());
		assertTrue(mine.findViewById(R.id.tv_emotional_delete).getVisibility() == View.VISIBLE);
		// Post 1 is older than the first page, so it is not in the list until more is loaded.
		assertEquals(null, post(list, 1));
		// The adapter's last position is the load-more footer, and tapping its content fetches the
		// next page.
		tap(list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.widget_clistview_footer_content));
		View spring = row(list, 1);
		assertEquals(2, ((GridView) spring.findViewById(R.id.gv_emotional)).getCount());
		// Two flowers before the signed-in user's is taken back below, leaving one.
		assertEquals("2", ((TextView) spring.findViewById(R.id.tv_emotional_praisecount)).getText().toString());

		// a picture opens the viewer, the avatar the author's home page
		GridView pictures = spring.findViewById(R.id.gv_emotional);
		// Position 1 is the second picture: the viewer gets index 1 and the whole picture array,
		// and it shows "2/2".
		pictures.performItemClick(null, 1, 1);
		Intent viewer = next();
		assertEquals(CImgsViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, viewer.getIntExtra("index", 0));
		assertTrue(viewer.getStringArrayExtra("imgs")[1].endsWith("ez1b.png"));
		CImgsViewerActivity photos = Screens.open(CImgsViewerActivity.class, viewer);
		assertEquals("2/2", ((TextView) photos.findViewById(R.id.tv_nums)).getText().toString());
		tap(photos.findViewById(R.id.tv_save));
		// Saving finishes asynchronously, so the test polls for the toast instead of reading it at
		// once.
		Host.await(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
		tap(spring.findViewById(R.id.ci_emotional_authoravatar));
		Intent home = next();
		assertEquals(CUserHomePageActivity.class.getName(), home.getComponent().getClassName());
		// The avatar opens the author's page with the author's id, 10002.
		assertEquals(10002L, home.getLongExtra("userid", 0));

		// take back my flower on post 1, give one to post 2
		tap(spring.findViewById(R.id.iv_emotional_praise));
		// Tapping praise on a post that already holds my flower takes it back, and myflowerid 0
		// marks "no flower of mine".
		Host.await(() -> post(list, 1).getMyflowerid() == 0);
		assertEquals("1", ((TextView) row(list, 1).findViewById(R.id.tv_emotional_praisecount)).getText().toString());
		tap(row(list, 2).findViewById(R.id.iv_emotional_praise));
		Host.await(() -> post(list, 2).getMyflowerid() > 0);
		// The flower is stored under the signed-in user's id, 10001.
		assertTrue(store.emotionflowers.stream().anyMatch(f -> f.postid == 2 && f.userid == 10001));

		// comment on post 2, then reply to 李老师's comment there
		tap(row(list, 2).findViewById(R.id.iv_emotional_reply));
		send(feed, "加油，你可以的");
		// The new comment is found in the store by post and user ids, not through the UI.
		Host.await(() -> comment(store, 2, 10001) != null);
		assertEquals("已回复", ShadowToast.getTextOfLatestToast());
		// The composer mask hides once the send succeeds.
		assertFalse(feed.findViewById(R.id.ll_emotional_mask).isShown());
		ListView comments = row(list, 2).findViewById(R.id.lv_emotional_comments);
		Host.await(() -> post(list, 2).getComments().size() == 2);
		// Clicking comment 0 opens the composer as a reply to that comment's author rather than as
		// a new top-level comment.
		comments.performItemClick(null, 0, 0);
		send(feed, "谢谢李老师");
		Host.await(() -> post(list, 2).getComments().size() == 3);
		// comment() returns the user's last comment on the post, so this is the reply, not the
		// first comment.
		Store.EmotionComment reply = comment(store, 2, 10001);
		// A reply carries comtype 2 and names the replied-to author, 10002, in reply2userid.
		assertEquals(2, reply.comtype);
		assertEquals(10002, reply.reply2userid);

		// delete my reply, then my post
		comments = row(list, 2).findViewById(R.id.lv_emotional_comments);
		// Row 2, the third comment, is the reply just sent; its delete link is tapped and the
		// dialog confirmed.
		Screens.tapLink(Screens.row(comments, 2).findViewById(R.id.tv_emotional_reply), "删除");
		Screens.confirm();
		Host.await(() -> post(list, 2).getComments().size() == 2);
		// The removed reply is checked against the object read from the store above.
		assertFalse(store.emotioncomments.contains(reply));
		tap(row(list, 7).findViewById(R.id.tv_emotional_delete));
		Screens.confirm();
		// Deleting post 7 removes it from both the list and the store.
		Host.await(() -> post(list, 7) == null);
		assertTrue(store.emotionposts.stream().noneMatch(p -> p.id == 7));
	}

	@Test
	public void onePostFromAMessage() throws Exception {
		// This account is user 10002, the author of post 1 and of comment 2.
		Accounts.signIn("13800000002", "654321");
		// The single-post screen takes the post's id as the long extra "postid".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmotionalCornerSingleActivity.class).putExtra("postid", 1L);
		EmotionalCornerSingleActivity single = Screens.open(EmotionalCornerSingleActivity.class, intent);
		ListView list = single.findViewById(R.id.lv_emotional);
		Store store = server.store();

		tap(row(list, 1).findViewById(R.id.iv_emotional_praise));
		Host.await(() -> post(list, 1).getMyflowerid() > 0);
		// The count goes from 2 to 3 with this user's flower.
		assertEquals("3", ((TextView) row(list, 1).findViewById(R.id.tv_emotional_praisecount)).getText().toString());

		// reply to 张老师, then delete my older reply
		((ListView) row(list, 1).findViewById(R.id.lv_emotional_comments)).performItemClick(null, 0, 0);
		send(single, "下次一起去");
		Host.await(() -> post(list, 1).getComments().size() == 3);
		// Replying to comment 0 sets reply2userid to that comment's author, 10001.
		assertEquals(10001, comment(store, 1, 10002).reply2userid);
		ListView comments = row(list, 1).findViewById(R.id.lv_emotional_comments);
		// Row 1 is this user's older reply, comment 2, not the one just sent.
		Screens.tapLink(Screens.row(comments, 1).findViewById(R.id.tv_emotional_reply), "删除");
		Screens.confirm();
		Host.await(() -> post(list, 1).getComments().size() == 2);
		assertTrue(store.emotioncomments.stream().noneMatch(m -> m.comid == 2));

		// deleting the post leaves the screen open on the server's word
		tap(row(list, 1).findViewById(R.id.tv_emotional_delete));
		Screens.confirm();
		// Once the post is gone the screen shows its loading view and stays open; it is not
		// finished.
		Host.await(() -> single.findViewById(R.id.loading).isShown());
		assertTrue(store.emotionposts.stream().noneMatch(p -> p.id == 1));
		assertFalse(single.isFinishing());
	}

	@Test
	public void newPostWithCameraRollPictures() throws Exception {
		// Puts three pictures in the camera roll and returns their paths; index 2 is the newest.
		List<String> roll = CameraRoll.take(3);
		Accounts.signIn("13900000003", "abc123");
		EmotionalCornerActivity feed = Screens.open(EmotionalCornerActivity.class, null);
		ListView list = feed.findViewById(R.id.lv_emotional);
		row(list, 7);
		// Loads the remaining pages so the feed holds every post before one is added.
		Screens.more(list);
		Host.await(() -> Screens.items(list, EmotionalCorner.class).size() == server.store().emotionposts.size());
		// The title bar's right button opens the editor.
		tap(feed.findViewById(R.id.title_right_btn));
		EmotionalCornerEditActivity edit = Screens.open(EmotionalCornerEditActivity.class, next());
		((EditText) edit.findViewById(R.id.et_emotional_edit)).setText("孩子们的画");

		// the add tile opens the chooser: tick the newest, preview the next and tick it there
		GridView tiles = edit.findViewById(R.id.gv_emotional_edit);
		// Tile 0 is the add tile while no picture is chosen.
		tiles.performItemClick(null, 0, 0);
		Intent choose = shadowOf(edit).getNextStartedActivityForResult().intent;
		ImageChooserActivity chooser = Screens.open(ImageChooserActivity.class, choose);
		GridView grid = chooser.findViewById(R.id.gv_chooser);
		// Four cells: the camera cell plus the three roll pictures, newest first, which is why
		// position 1 holds roll.get(2).
		Host.await(() -> grid.getCount() == 4);
		assertEquals(roll.get(2), grid.getItemAtPosition(1));
		tap(grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_chooser_check));
		// Clicking a picture, rather than its check box, opens the full-screen preview at that
		// picture: "2/3".
		grid.performItemClick(null, 2, 2);
		Intent preview = shadowOf(chooser).getNextStartedActivityForResult().intent;
		ImageLocalChooserActivity local = Screens.open(ImageLocalChooserActivity.class, preview);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2/3", ((TextView) local.findViewById(R.id.tv_lchooser_number)).getText().toString());
		ViewGroup pager = local.findViewById(R.id.hk_lchooser);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// the page on screen
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) tap(pager.getChildAt(i).findViewById(R.id.iv_lchooser_check));
		}
		tap(local.findViewById(R.id.tv_lchooser_determine));
		// Robolectric does not pass results between activities, so the preview's result is handed
		// to the chooser by hand; "2/9" shows two of at most nine picked.
		shadowOf(chooser).receiveResult(preview, shadowOf(local).getResultCode(), shadowOf(local).getResultIntent());
		assertEquals("2/9", ((TextView) chooser.findViewById(R.id.tv_chooser_count)).getText().toString());
		tap(chooser.findViewById(R.id.tv_chooser_complete));
		// Handing the chooser's result to the editor gives three tiles: two pictures and the add
		// tile.
		shadowOf(edit).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(3, tiles.getCount());

		// publish: each picture uploaded, then the post, which heads the feed
		tap(edit.findViewById(R.id.title_right_btn));
		Host.await(edit::isFinishing);
		// The new post is the last one in the store's list.
		Store.EmotionPost made = server.store().emotionposts.get(server.store().emotionposts.size() - 1);
		assertEquals("孩子们的画", made.content);
		assertEquals(2, made.pictures.size());
		// Each picture name the post holds must be present in the server's upload record with the
		// value 5.
		for (String name : made.pictures) assertEquals(Integer.valueOf(5), server.store().uploads.get(name));
		// After the reload the new post is expected at list position 1.
		Host.await(() -> list.getItemAtPosition(1) instanceof EmotionalCorner p && p.getId() == made.id);
		// a load-more after the reload that brings it still reaches the oldest post
		Screens.more(list);
		Host.await(() -> Screens.items(list, EmotionalCorner.class).size() == server.store().emotionposts.size());
	}

	@Test
	public void anEmptyCameraRollStillOffersTheCamera() throws Exception {
		CameraRoll.take(0);
		ImageChooserActivity chooser = Screens.open(ImageChooserActivity.class, null);
		GridView grid = chooser.findViewById(R.id.gv_chooser);
		// With an empty roll the grid holds one cell, the camera entry.
		Host.await(() -> grid.getCount() == 1);
		assertEquals("takepicture", grid.getItemAtPosition(0));
	}

	@Test
	public void usersCorners() throws Exception {
		Accounts.signIn("13800000001", "123456");
		Store store = server.store();
		// my own corner holds my anonymous post too
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CUserEmotionCornerActivity.class).putExtra("userid", 10001L);
		CUserEmotionCornerActivity mine = Screens.open(CUserEmotionCornerActivity.class, intent);
		ListView list = mine.findViewById(R.id.lv_emotional);
		row(list, 3);
		// Three posts plus two list positions that are not posts.
		assertEquals(3 + 2, list.getCount());
		// Post 4 is this user's own and can be deleted from the corner.
		tap(row(list, 4).findViewById(R.id.tv_emotional_delete));
		Screens.confirm();
		Host.await(() -> post(list, 4) == null);
		assertTrue(store.emotionposts.stream().noneMatch(p -> p.id == 4));

		// 李老师's corner: a flower and a comment
		intent = new Intent(RuntimeEnvironment.getApplication(), CUserEmotionCornerActivity.class).putExtra("userid", 10002L);
		CUserEmotionCornerActivity his = Screens.open(CUserEmotionCornerActivity.class, intent);
		ListView theirs = his.findViewById(R.id.lv_emotional);
		View nap = row(theirs, 5);
		// Two posts plus the same two positions that are not posts.
		assertEquals(2 + 2, theirs.getCount());
		// Someone else's corner shows no delete control on a post.
		assertEquals(View.GONE, nap.findViewById(R.id.tv_emotional_delete).getVisibility());
		tap(nap.findViewById(R.id.iv_emotional_praise));
		Host.await(() -> post(theirs, 5).getMyflowerid() > 0);
		tap(row(theirs, 5).findViewById(R.id.iv_emotional_reply));
		send(his, "好可爱");
		// Post 5 had no comments before this one.
		Host.await(() -> post(theirs, 5).getComments().size() == 1);
		assertEquals("好可爱", comment(store, 5, 10001).content);
	}

	/** The signed-in app's own caller against the server. */
	static Result call(String verb, String path, Object... kv) throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		ProviderCaller<Result> caller = mapp.getCaller();
		Map<String, Object> params = new TreeMap<>();
		// Arguments go in name, value pairs; an odd count throws on the missing value, and the
		// TreeMap orders the keys.
		for (int i = 0; i < kv.length; i += 2) params.put((String) kv[i], kv[i + 1]);
		// Any verb except "DELETE" posts the pairs as JSON; DELETE sends none.
		return verb.equals("DELETE") ? caller.delete(mapp.getApisURL(path), null, Result.class) : caller.post_json(mapp.getApisURL(path), params, Result.class);
	}

	@Test
	public void emptyPostIsRefused() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		EmotionalCornerEditActivity edit = Screens.open(EmotionalCornerEditActivity.class, null);
		((EditText) edit.findViewById(R.id.et_emotional_edit)).setText("");
		// With no text and no pictures the editor refuses on the device, shows its toast (ending
		// in "!") and stays open.
		tap(edit.findViewById(R.id.title_right_btn));
		assertEquals("请说点什么或发送点照片!", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// a blank post the server refuses leaves the screen usable: no loading view, the text field takes touches
		((EditText) edit.findViewById(R.id.et_emotional_edit)).setText("  ");
		// Spaces pass the device check, so the request reaches the server, whose refusal toast has
		// no "!".
		tap(edit.findViewById(R.id.title_right_btn));
		Host.await(() -> "请说点什么或发送点照片".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the loading view is gone and the text field takes touches again.
		assertEquals(View.GONE, edit.findViewById(R.id.loading).getVisibility());
		assertTrue(edit.findViewById(R.id.et_emotional_edit).isFocusableInTouchMode());

		// the server refuses it too, and pictures it does not hold
		int before = server.store().emotionposts.size();
		assertEquals("请说点什么或发送点照片", call("POST", "/emotionzone/post", "content", "  ", "pictiures", new String[0]).getDescription());
		assertEquals("图片不存在", call("POST", "/emotionzone/post", "content", "", "pictiures", new String[] {"nosuch.png"}).getDescription());
		// Neither refused request added a post.
		assertEquals(before, server.store().emotionposts.size());
	}

	@Test
	public void flowersAreOnePerUserAndTakenBackByTheGiver() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		// 小王 gave post 1 flower 2; 张老师 gave flower 1
		assertEquals("已经送过花了", call("POST", "/emotionzone/post/flower", "postid", 1L).getDescription());
		// Flower 1 belongs to another user and can only be taken back by its giver.
		assertEquals("只能收回自己的花", call("DELETE", "/emotionzone/post/flower/1").getDescription());
		assertTrue(call("DELETE", "/emotionzone/post/flower/2").isSuccess());
		// Once taken back the flower is gone, so a second delete reports that it does not exist.
		assertEquals("花不存在", call("DELETE", "/emotionzone/post/flower/2").getDescription());
		// Only flower 1 is left on post 1.
		assertEquals(List.of(1L), server.store().emotionflowers.stream().filter(f -> f.postid == 1).map(f -> f.flowerid).toList());
		// With the old flower taken back, a new one can be given.
		assertTrue(call("POST", "/emotionzone/post/flower", "postid", 1L).isSuccess());
	}

	@Test
	public void othersCommentsAndPostsAreNotDeleted() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		assertEquals("只能删除自己的评论", call("DELETE", "/emotionzone/post/comment/1").getDescription());
		assertEquals("只能删除自己的帖子", call("DELETE", "/emotionzone/post/1").getDescription());
		// Both refused deletes leave all three comments in place.
		assertEquals(3, server.store().emotioncomments.size());
		// a reply names a comment of the same post
		assertEquals("评论不存在", call("POST", "/emotionzone/post/comment", "comtype", 2, "postid", 2L, "parentcomid", 1L, "content", "你好").getDescription());
	}
}

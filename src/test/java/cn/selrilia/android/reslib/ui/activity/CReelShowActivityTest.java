/*
 * Drives the reel screens end to end under Robolectric against a local test server, checking both
 * what the screens show and what the server's Store records. Each test signs in, opens an activity
 * directly or from an intent the previous screen started, and uses Host.await for anything loaded
 * asynchronously. It then taps views and follows each started intent into the next screen. Screens
 * started for a result are chained by hand, with each child's result code and intent passed back
 * through receiveResult. The static helpers find a list's Resource items by resid and act on their
 * rows.
 */
package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.EmotionalCornerActivityTest.call;
import static cn.selrilia.android.reslib.ui.activity.EmotionalCornerActivityTest.discover;
import static cn.selrilia.android.reslib.ui.activity.EmotionalCornerActivityTest.next;
import static cn.selrilia.android.reslib.ui.activity.EmotionalCornerActivityTest.row;
import static cn.selrilia.android.reslib.ui.activity.EmotionalCornerActivityTest.tap;
import static cn.selrilia.android.reslib.ui.activity.Screens.choose;
import static cn.selrilia.android.reslib.ui.activity.Screens.confirm;
import static cn.selrilia.android.reslib.ui.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.CameraRoll;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.Resource;

import apiserver.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Reels: the feed from the discover grid, a tag's reels, making and editing a reel, my reels and a user's.
 */
@RunWith(RobolectricTestRunner.class)
public class CReelShowActivityTest {

	/**
	 * JUnit makes a new test instance, and so a new Host.Server, for each test method; the
	 * assertions read its store() to see what the app sent.
	 */
	@Rule
	public final Host.Server server = new Host.Server();

	/** The reels a list shows, by resid. */
	static List<Integer> reels(ListView list) {
		// The resids come back in list order, so comparing with List.of(...) checks the order as
		// well as which reels are shown.
		return Screens.items(list, Resource.class).stream().map(Resource::getResid).toList();
	}

	/**
	 * Returns null when no reel with that resid is listed; callers use the result directly, so
	 * they must await the load first.
	 */
	static Resource reel(ListView list, int resid) {
		return Screens.items(list, Resource.class).stream().filter(r -> r.getResid() == resid).findFirst().orElse(null);
	}

	/**
	 * Walks raw adapter positions rather than Screens.items, so the index is the one
	 * performItemClick and onItemLongClick expect even if rows of other types come first; returns
	 * -1 when the resid is absent.
	 */
	static int position(ListView list, int resid) {
		for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) instanceof Resource r && r.getResid() == resid) return i;
		return -1;
	}

	@Test
	public void feedSortsFollowsAndSearchesByTag() throws Exception {
		// The signed-in account is user 10002 in the store: the subscribed checks below use 10002
		// as the follower, and reel 302 is its own.
		Accounts.signIn("13800000002", "654321");
		Intent intent = discover("作品秀");
		CReelShowActivity feed = Screens.open(CReelShowActivity.class, intent);
		ListView list = feed.findViewById(R.id.lv_reels);
		// The default order here is 305, 301, 302; after v_hot the order becomes 302, 301, 305, so
		// the sort is applied to the list, not just marked on the tab.
		Host.await(() -> reels(list).equals(List.of(305, 301, 302)));
		tap(feed.findViewById(R.id.v_hot));
		Host.await(() -> reels(list).equals(List.of(302, 301, 305)));

		// follow 张老师 from his reel, then unfollow; my own reel has no button
		assertEquals(View.GONE, row(list, reel(list, 302)).findViewById(R.id.tv_fllow).getVisibility());
		// Following from 301's row sets the row item's issubscribed and makes the server record
		// 10002 following 10001, who is the author of 301.
		tap(row(list, reel(list, 301)).findViewById(R.id.tv_fllow));
		Host.await(() -> reel(list, 301).issubscribed());
		assertTrue(server.store().subscribed(10002, 10001));
		// A second tap on the same button toggles the follow back off, both on the item and in the
		// store.
		tap(row(list, reel(list, 301)).findViewById(R.id.tv_fllow));
		Host.await(() -> !reel(list, 301).issubscribed());
		assertFalse(server.store().subscribed(10002, 10001));

		// a reel opens in the viewer
		list.performItemClick(null, position(list, 301), 0);
		// Opening a reel starts the viewer action with para1 set to the reel's page URL and para6
		// set to the resid as a long.
		Intent viewer = next();
		assertEquals("cn.selrilia.android.reslib.action.ui.viewer", viewer.getAction());
		assertTrue(viewer.getStringExtra("para1").endsWith("/showfield/pages/301"));
		assertEquals(301L, viewer.getLongExtra("para6", 0));

		// a tag lists its reels
		ViewGroup tags = row(list, reel(list, 301)).findViewById(R.id.ll_tags);
		// The tag is read at child index 1 of ll_tags, not 0.
		assertEquals("折纸", ((TextView) tags.getChildAt(1)).getText().toString());
		tap(tags.getChildAt(1));
		Intent search = next();
		// The search for a tag is started with sort "hot", so the tag's reels 301 and 305 come
		// back in hot order.
		assertEquals("hot", search.getStringExtra("sort"));
		CReelTagSearchResultActivity tagged = Screens.open(CReelTagSearchResultActivity.class, search);
		ListView found = tagged.findViewById(R.id.lv_reels);
		Host.await(() -> reels(found).equals(List.of(301, 305)));
	}

	/** Long-presses the reel's row. */
	static void press(ListView list, int resid) {
		// Calls the long-click listener with a null view and id 0, so only the position, found by
		// resid, drives which reel's menu opens.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, resid), 0);
	}

	@Test
	public void makeAReel() throws Exception {
		// Puts three pictures where the album chooser will find them; its grid is later awaited to
		// show exactly 3.
		List<String> roll = CameraRoll.take(3);
		// This account is the owner of reel 305, which is why its reels later list the new reel
		// followed by 305.
		Accounts.signIn("13900000003", "abc123");
		CReelShowActivity feed = Screens.open(CReelShowActivity.class, null);
		tap(feed.findViewById(R.id.title_right_btn));
		CReelShowCatsActivity cats = Screens.open(CReelShowCatsActivity.class, next());
		ListView catlist = cats.findViewById(R.id.lv_reel_cats);
		// The adapter is set only after the categories load, so the wait checks for null before
		// counting the 3 categories.
		Host.await(() -> catlist.getAdapter() != null && catlist.getAdapter().getCount() == 3);
		catlist.performItemClick(null, 0, 0);
		Intent editing = next();
		// The first category's id, 201, is passed on to the editor as reel_cat_id and ends up as
		// the published reel's catid.
		assertEquals(201, editing.getIntExtra("reel_cat_id", 0));
		CReelEditActivity edit = Screens.open(CReelEditActivity.class, editing);
		ListView rows = edit.findViewById(R.id.lv_editinfos);
		// getView with no convertView builds a header outside the ListView's children. The title
		// typed into it still reaches the published reel, so the row's fields write back to the
		// adapter's data.
		View header = rows.getAdapter().getView(0, null, rows);
		((EditText) header.findViewById(R.id.et_title)).setText("纸杯小花园");
		((EditText) header.findViewById(R.id.et_summary)).setText("用纸杯做一个小花园");
		// The counter shows typed length over the limit: the title 纸杯小花园 is 5 characters, giving
		// "5/20".
		assertEquals("5/20", text(header, R.id.tv_title_len));

		// the first step's picture from the album brings the other two after it
		tap(rows.getAdapter().getView(1, null, rows).findViewById(R.id.iv_add));
		// The picture menu is started for a result, so its intent is taken from
		// getNextStartedActivityForResult rather than next().
		Intent menu = shadowOf(edit).getNextStartedActivityForResult().intent;
		CReelChgImgActivity chg = Screens.open(CReelChgImgActivity.class, menu);
		tap(chg.findViewById(R.id.btn_systemalbum));
		Intent album = shadowOf(chg).getNextStartedActivityForResult().intent;
		CImgsChooserActivity chooser = Screens.open(CImgsChooserActivity.class, album);
		GridView grid = chooser.findViewById(R.id.gv_imgs);
		Host.await(() -> grid.getCount() == 3);
		// The three images are tapped last to first; the confirm label then counts selected over
		// allowed, "(3/3)".
		for (int i = 2; i >= 0; i--) tap(Screens.row(grid, i).findViewById(R.id.id_item_image));
		assertEquals("确定(3/3)", ((TextView) chooser.findViewById(R.id.tv_confirm)).getText().toString());
		tap(chooser.findViewById(R.id.tv_confirm));
		// Results are handed back innermost first, from chooser to picture menu and then from
		// picture menu to editor, because the menu's result exists only after it has received the
		// chooser's.
		shadowOf(chg).receiveResult(album, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		shadowOf(edit).receiveResult(menu, shadowOf(chg).getResultCode(), shadowOf(chg).getResultIntent());
		// Header, three step rows and footer: three pictures picked for the first step fill it and
		// add two more steps after it.
		assertEquals(1 + 3 + 1, rows.getCount());
		((EditText) rows.getAdapter().getView(1, null, rows).findViewById(R.id.et_add_img)).setText("剪开纸杯");

		// a system tag and a custom one, then a grade
		View footer = rows.getAdapter().getView(rows.getCount() - 1, null, rows);
		// Both grids come from a footer built by getView, yet their counts later change, so they
		// share the adapters the tag and grade screens update.
		GridView tags = footer.findViewById(R.id.gv_add_tags), grades = footer.findViewById(R.id.gv_add_grades);
		tap(Screens.row(tags, 0).findViewById(R.id.iv_add_new));
		CReelTagsActivity tagging = Screens.open(CReelTagsActivity.class, next());
		GridView sys = tagging.findViewById(R.id.gv_sys_tags), custom = tagging.findViewById(R.id.gv_customer_tags);
		Host.await(() -> sys.getCount() == 3);
		Screens.tap(sys, 0);
		tap(Screens.row(custom, 0).findViewById(R.id.iv_add_new));
		// The naming dialog is an AlertDialog whose layout holds et_tag_name; ShadowDialog returns
		// the one most recently shown.
		AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) naming.findViewById(R.id.et_tag_name)).setText("纸杯");
		naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work posted by the positive button before the custom grid is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		tap(Screens.row(custom, 0).findViewById(R.id.tv_tag));
		tap(tagging.findViewById(R.id.title_right_btn));
		// Three cells after picking one system tag and the new custom tag; the published reel
		// stores exactly those two tags.
		assertEquals(3, tags.getCount());
		tap(Screens.row(grades, 0).findViewById(R.id.iv_add_new));
		CReelGradesActivity grading = Screens.open(CReelGradesActivity.class, next());
		GridView gradelist = grading.findViewById(R.id.gv_grades);
		Host.await(() -> gradelist.getCount() == 3);
		// Grade cell 2 is the one stored as 大班, and the grades grid then counts 2 cells.
		Screens.tap(gradelist, 2);
		tap(grading.findViewById(R.id.title_right_btn));
		assertEquals(2, grades.getCount());

		// publish: the pictures uploaded, then the reel, which is in my reels
		tap(edit.findViewById(R.id.btn_pub));
		// The editor finishes only after the pictures and the reel have been sent, so waiting on
		// isFinishing covers the whole publish.
		Host.await(edit::isFinishing);
		assertEquals("发布成功，您可以到 我->我的作品 中查看", ShadowToast.getTextOfLatestToast());
		// Reels are appended to the store's list, so the last one is the reel just published.
		Store.Reel made = server.store().reels.get(server.store().reels.size() - 1);
		assertEquals("纸杯小花园", made.title);
		assertEquals(201, made.catid);
		assertEquals(List.of("折纸", "纸杯"), made.tags);
		assertEquals(List.of("大班"), made.grades);
		// Only the first step is the cover, matching the step whose picture was picked first from
		// the album.
		assertEquals(List.of(true, false, false), made.steps.stream().map(step -> step.iscover).toList());
		assertEquals("剪开纸杯", made.steps.get(0).content);
		for (Store.ReelStep step : made.steps) assertEquals(Integer.valueOf(5), server.store().uploads.get(step.picfilename));
		CPersonalReelsActivity mine = Screens.open(CPersonalReelsActivity.class, null);
		ListView list = mine.findViewById(R.id.lv_reels);
		// My reels list the new reel before the older 305.
		Host.await(() -> reels(list).equals(List.of(made.resid, 305)));
	}

	@Test
	public void myReelsAndAUsersReels() throws Exception {
		// User 10001 authored both 301 and 304; 304 was rejected with a reason and 301 is
		// published.
		Accounts.signIn("13800000001", "123456");
		ActivityController<CPersonalReelsActivity> controller = Robolectric.buildActivity(CPersonalReelsActivity.class).setup();
		ListView list = controller.get().findViewById(R.id.lv_reels);
		Host.await(() -> reels(list).equals(List.of(304, 301)));
		// A rejected reel's state label is the status followed by the rejection reason.
		assertEquals("未通过 图片不清晰", text(row(list, reel(list, 304)), R.id.item_state));
		assertEquals("已发布", text(row(list, reel(list, 301)), R.id.item_state));

		// edit 301: its steps come back, the new title is saved
		press(list, 301);
		choose("编辑");
		CReelEditActivity edit = Screens.open(CReelEditActivity.class, next());
		ListView rows = edit.findViewById(R.id.lv_editinfos);
		EditText title = rows.getAdapter().getView(0, null, rows).findViewById(R.id.et_title);
		// The editor fetches the reel's steps from the server, so the wait checks both the row
		// count (header, three steps, footer) and the loaded title.
		Host.await(() -> rows.getCount() == 1 + 3 + 1 && "折纸小青蛙".equals(title.getText().toString()));
		title.setText("折纸小青蛙跳跳跳");
		tap(edit.findViewById(R.id.btn_pub));
		Host.await(edit::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		Store.Reel frog = server.store().reels.stream().filter(r -> r.resid == 301).findFirst().get();
		assertEquals("折纸小青蛙跳跳跳", frog.title);
		// Saving an edit without new pictures keeps the step filenames already stored.
		assertEquals(List.of("reel301a.png", "reel301b.png", "reel301c.png"), frog.steps.stream().map(step -> step.picfilename).toList());
		// Pausing and resuming makes the list reload, which is how the edited title reaches it.
		controller.pause().resume();
		Host.await(() -> "折纸小青蛙跳跳跳".equals(reel(list, 301).getTitle()));
		tap(controller.get().findViewById(R.id.title_right_btn));
		// The title button on my reels starts the category chooser, the first screen for making a
		// reel.
		assertEquals(CReelShowCatsActivity.class.getName(), next().getComponent().getClassName());

		// on my page of works the owner deletes
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CUserReelShowActivity.class).putExtra("userid", 10001L);
		// Any user's page of works lists 301 before 304, the reverse of the owner's own list of
		// reels.
		CUserReelShowActivity works = Screens.open(CUserReelShowActivity.class, intent);
		ListView shown = works.findViewById(R.id.lv_reels);
		Host.await(() -> reels(shown).equals(List.of(301, 304)));
		press(shown, 304);
		choose("删除");
		confirm();
		// Deleting needs the menu choice and then a confirmation; the row disappears and the store
		// drops 304.
		Host.await(() -> reels(shown).equals(List.of(301)));
		assertTrue(server.store().reels.stream().noneMatch(r -> r.resid == 304));

		// another user's works: the published ones, no managing
		intent = new Intent(RuntimeEnvironment.getApplication(), CUserReelShowActivity.class).putExtra("userid", 10002L);
		CUserReelShowActivity his = Screens.open(CUserReelShowActivity.class, intent);
		ListView theirs = his.findViewById(R.id.lv_reels);
		Host.await(() -> reels(theirs).equals(List.of(302)));
		// On another user's page the long-click listener returns false, so no menu is handled, and
		// only the published reel 302 is listed.
		assertFalse(theirs.getOnItemLongClickListener().onItemLongClick(theirs, null, position(theirs, 302), 0));
	}

	/** Back after changing only a step's caption of a loaded reel asks to publish instead of closing. */
	@Test
	public void backAfterACaptionChangeAsksToPublish() throws Exception {
		Accounts.signIn("13800000001", "123456");
		ListView list = Screens.open(CPersonalReelsActivity.class, null).findViewById(R.id.lv_reels);
		Host.await(() -> reels(list).contains(301));
		press(list, 301);
		choose("编辑");
		CReelEditActivity edit = Screens.open(CReelEditActivity.class, next());
		ListView rows = edit.findViewById(R.id.lv_editinfos);
		Host.await(() -> rows.getCount() == 1 + 3 + 1);
		((EditText) rows.getAdapter().getView(1, null, rows).findViewById(R.id.et_add_img)).setText("先折一个三角形");
		// Back is title_left_btn; after a caption edit it shows a dialog titled "是否发布？" instead of
		// finishing.
		tap(edit.findViewById(R.id.title_left_btn));
		assertFalse(edit.isFinishing());
		assertEquals("是否发布？", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
	}

	/** Names a new custom tag in the tag screen's dialog. */
	static void newTag(GridView custom, String name) {
		// The add button is taken from the last cell of the custom grid, whatever tags are already
		// shown.
		tap(Screens.row(custom, custom.getCount() - 1).findViewById(R.id.iv_add_new));
		AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) naming.findViewById(R.id.et_tag_name)).setText(name);
		naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is idled so the grid and any toast reflect the new name before the caller
		// checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tagNamesAndCountAreChecked() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		// The two tags passed in arrive already chosen, which is why two more picks below reach
		// the limit.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CReelTagsActivity.class).putExtra("reel_cat_id", 201)
				.putStringArrayListExtra("tags", new ArrayList<>(List.of("剪纸", "窗花")));
		CReelTagsActivity tagging = Screens.open(CReelTagsActivity.class, intent);
		GridView sys = tagging.findViewById(R.id.gv_sys_tags), custom = tagging.findViewById(R.id.gv_customer_tags);
		Host.await(() -> sys.getCount() == 3 && custom.getCount() == 2);
		// A name of only a space is refused as empty.
		newTag(custom, " ");
		assertEquals("标签名称不能为空", ShadowToast.getTextOfLatestToast());
		// Seven characters is over the 6-character limit.
		newTag(custom, "一二三四五六七");
		assertEquals("最大长度为6个字符", ShadowToast.getTextOfLatestToast());
		// A name equal to a system tag (折纸) is refused as a duplicate, and no cell is added.
		newTag(custom, "折纸");
		assertEquals("已有该名称的标签", ShadowToast.getTextOfLatestToast());
		assertEquals(2, custom.getCount());

		// five at most, system and custom tags together
		Screens.tap(sys, 0);
		// Two preset tags plus two system tags make 4; picking the first new custom tag makes 5,
		// and picking the second brings the toast that at most 5 may be chosen.
		Screens.tap(sys, 2);
		newTag(custom, "纸杯");
		newTag(custom, "树叶");
		tap(Screens.row(custom, 1).findViewById(R.id.tv_tag));
		tap(Screens.row(custom, 2).findViewById(R.id.tv_tag));
		assertEquals("总共最多只能选择5个标签", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reelsAreCheckedOnTheScreenAndByTheServer() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		// The editor is opened directly with a category name and id, skipping the category screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CReelEditActivity.class).putExtra("reel_cat", "手工").putExtra("reel_cat_id", 201);
		CReelEditActivity edit = Screens.open(CReelEditActivity.class, intent);
		ListView rows = edit.findViewById(R.id.lv_editinfos);
		View header = rows.getAdapter().getView(0, null, rows);
		((EditText) header.findViewById(R.id.et_title)).setText("剪纸");
		// A 2-character title fails the 4-character minimum before anything is sent.
		tap(edit.findViewById(R.id.btn_pub));
		assertEquals("作品标题不能少于4个字", ShadowToast.getTextOfLatestToast());
		((EditText) header.findViewById(R.id.et_title)).setText("剪纸小窗花");
		((EditText) header.findViewById(R.id.et_summary)).setText("红纸剪窗花");
		// With a valid title and summary, publishing stops at the rule of at least 3 pictures.
		tap(edit.findViewById(R.id.btn_pub));
		assertEquals("至少选择3张图片", ShadowToast.getTextOfLatestToast());

		// the server: three stored pictures at least, and only the author changes or deletes a reel
		List<Map<String, Object>> two = List.of(Map.of("picfilename", "reel301a.png", "iscover", true), Map.of("picfilename", "reel301b.png"));
		// Posting straight to the server with two steps gets the same refusal, so the server
		// enforces the rule too.
		assertEquals("至少选择3张图片", call("POST", "/showfield/posts", "title", "剪纸小窗花", "brief", "红纸", "cats", List.of("手工"), "steps", two).getDescription());
		// Copied into an ArrayList because List.of gives an immutable list and a third step must
		// be added.
		List<Map<String, Object>> three = new ArrayList<>(two);
		three.add(Map.of("picfilename", "nosuch.png"));
		// Three steps pass the count, but one names a file the server never received.
		assertEquals("图片不存在", call("POST", "/showfield/posts", "title", "剪纸小窗花", "brief", "红纸", "cats", List.of("手工"), "steps", three).getDescription());
		// The signed-in user did not write 301, so the server refuses the delete.
		assertEquals("只能修改自己的作品", call("DELETE", "/showfield/posts/301").getDescription());
		// The store still holds 5 reels: none of the refused calls created or removed one.
		assertEquals(5, server.store().reels.size());
	}
}

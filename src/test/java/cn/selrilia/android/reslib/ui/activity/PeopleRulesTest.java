/*
 * Checks the rules behind favourites, subscriptions and follows by driving the screens against the
 * local API server, then checking the server's store directly. A favourite folder name is refused
 * when blank, longer than fifteen characters, the default folder's name or one already used.
 * Deleting only a folder keeps its article, with folder id 0. A guest who subscribes, follows or
 * favours is sent to sign-in and nothing is stored.
 */
package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.Screens.choose;
import static cn.selrilia.android.reslib.ui.activity.Screens.items;
import static cn.selrilia.android.reslib.ui.activity.Screens.name;
import static cn.selrilia.android.reslib.ui.activity.Screens.next;
import static cn.selrilia.android.reslib.ui.activity.Screens.press;
import static cn.selrilia.android.reslib.ui.activity.Screens.row;
import static cn.selrilia.android.reslib.ui.activity.Screens.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Favorite;
import cn.selrilia.android.reslib.persist.SubscribeAuthor;
import cn.selrilia.android.reslib.service.MainerService;

import apiserver.Store;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules that favourites, subscriptions and follows rest on: folder names, deleting a folder, guests.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleRulesTest {

	@Rule
	public final Host.Server server = new Host.Server();
	/**
	 * Set before each test from the rule's server.
	 */
	private Store store;

	@Before
	public void setUp() throws Exception {
		store = server.store();
	}

	/** The screen started the sign-in screen, and nothing else. */
	private static void sentToSignIn(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(CUserLogonActivity.class.getName(), target(next));
		// A second started screen, or the action itself going through, would show up as another
		// intent here.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aFolderNeedsANewNameOfFifteenCharactersAtMost() throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		Accounts.signIn("13900000003", "abc123");
		// The folder is created before the viewer opens, so the chooser's list already has it.
		new CUserFavoriteActivityTest().with(store).folder("语言教案");
		CViewerActivity viewer = CResourceCommentActivityTest.viewer(store.doc(104));
		// Waits for both the footer and the cached folder list, so the favourite button has what
		// the chooser needs.
		Host.await(() -> viewer.findViewById(R.id.viewer_footer).getVisibility() == View.VISIBLE && mapp.VarLoad("fav_dirs", "fav_dirs_identity") != null);
		viewer.findViewById(R.id.viewerfooter_favorite).performClick();
		FavDirsChooserActivity chooser = next();

		// The second name has sixteen characters (ten, then six), one past the limit. The last
		// repeats the folder created above.
		String[][] refused = {{" ", "收藏夹名称不能为空"}, {"一二三四五六七八九十一二三四五六", "最大长度为15个字符"},
				{"默认收藏夹", chooser.getString(R.string.label_tv_cant_create_favorite_default)}, {"语言教案", "已有该名称的收藏夹"}};
		for (String[] name : refused) {
			chooser.findViewById(R.id.title_right_btn).performClick();
			// Each refused name must leave a toast with the matching reason.
			name(name[0]);
			assertEquals(name[1], ShadowToast.getTextOfLatestToast());
		}
		// Only the folder made above exists, nothing was favoured, and the chooser stays open for
		// another try.
		assertEquals(1, store.favorfolders.size());
		assertTrue(store.favors.isEmpty());
		assertFalse(chooser.isFinishing());
	}

	@Test
	public void aFolderDeletedAloneLeavesItsArticlesWithoutAFolder() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		CUserFavoriteActivityTest favourites = new CUserFavoriteActivityTest().with(store);
		favourites.folder("空的");
		// Document 104 goes into "户外", while "空的" stays empty.
		Store.Folder outdoor = favourites.folder("户外");
		favourites.favor(outdoor.id, store.doc(104));
		CUserFavoriteActivity screen = CUserFavoriteActivityTest.myFavourites();
		ListView list = screen.findViewById(R.id.lv_favs);
		// Two rows: the two folders.
		Host.await(() -> items(list, Favorite.class).size() == 2);

		press(list, 1);
		choose("删除");
		assertEquals(List.of(screen.getString(R.string.label_tv_favorite_del_folder), screen.getString(R.string.label_tv_favorite_del_folder_cancle)),
				Arrays.asList(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getItems()).stream().map(String::valueOf).toList());
		choose(screen.getString(R.string.label_tv_favorite_del_folder_cancle));
		press(list, 0);
		choose("删除");
		// Row 0 is "户外", as the titles below show. This choice deletes the folder but keeps its
		// article.
		choose(screen.getString(R.string.label_tv_favorite_del_folder_only));
		Host.await(() -> CUserFavoriteActivityTest.titles(list).equals(List.of("空的", store.doc(104).title)));
		// Folder id 0 marks a favourite that belongs to no folder.
		assertEquals(0, favourites.favorOf(104).folderid);
		assertEquals(List.of("空的"), store.favorfolders.stream().map(f -> f.name).toList());
	}

	@Test
	public void aGuestWhoFavoursSubscribesOrFollowsIsSentToSignIn() throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		// Starting the service without signing in leads to an anonymous login, which the next line
		// waits for.
		Host.startRecorded(MainerService.class);
		Host.await(mapp::isAnonyLogin);
		// The subscription count before the guest's attempts, to show that none is added.
		int subscriptions = store.subscribes.size();

		SubscribeAddActivity add = Screens.open(SubscribeAddActivity.class, new Intent());
		ListView all = add.findViewById(R.id.lv_subscribeadd);
		Host.await(() -> !items(all, SubscribeAuthor.class).isEmpty());
		row(all, 0).findViewById(R.id.tv_subscribeadd_subscribe).performClick();
		sentToSignIn(add);

		SubscribeAuthorActivity author = Screens.open(SubscribeAuthorActivity.class,
				new Intent().putExtra("authorname", "张老师").putExtra("authoruserid", 10001L));
		TextView subscribe = author.findViewById(R.id.tv_subscribeauthor_subscribe);
		// the layout already says "+ 订阅": wait for the author info, which sets the button's listener
		Host.await(() -> "张老师".equals(((TextView) author.findViewById(R.id.tv_subscribeauthor_name)).getText().toString()));
		subscribe.performClick();
		sentToSignIn(author);

		CUserHomePageActivity page = CUserHomePageActivityTest.homePage(10001);
		Host.await(() -> "张老师".equals(Screens.text(page, R.id.tv_homepage_name)));
		page.findViewById(R.id.tv_homepage_fllow).performClick();
		sentToSignIn(page);

		CViewerActivity viewer = CResourceCommentActivityTest.viewer(store.doc(104));
		Host.await(() -> viewer.findViewById(R.id.viewer_footer).getVisibility() == View.VISIBLE);
		viewer.findViewById(R.id.viewerfooter_favorite).performClick();
		sentToSignIn(viewer);

		assertTrue(store.favors.isEmpty());
		// Nothing was stored, and the app is still in its anonymous session.
		assertEquals(subscriptions, store.subscribes.size());
		assertTrue(mapp.isAnonyLogin());
	}
}

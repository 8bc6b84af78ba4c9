/*
 * Drives favourite folders under Robolectric for user 10003, seeding folders and favourites
 * straight into the server's Store before opening screens. The folder and favor helpers append
 * records with the next sequential id, and favor raises each doc's favorcnt so counts shown match
 * the store. Tests add favourites through the folder chooser from the viewer and from a series
 * screen, then manage my favourites, where folder rows come before articles. Finally they page,
 * open, delete and move articles inside one folder. Every change is checked both on screen and in
 * the store.
 */
package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.Screens.choose;
import static cn.selrilia.android.reslib.ui.activity.Screens.items;
import static cn.selrilia.android.reslib.ui.activity.Screens.more;
import static cn.selrilia.android.reslib.ui.activity.Screens.name;
import static cn.selrilia.android.reslib.ui.activity.Screens.next;
import static cn.selrilia.android.reslib.ui.activity.Screens.open;
import static cn.selrilia.android.reslib.ui.activity.Screens.press;
import static cn.selrilia.android.reslib.ui.activity.Screens.tap;
import static cn.selrilia.android.reslib.ui.activity.Screens.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Favorite;
import cn.selrilia.android.reslib.ui.result.FavorFolderResult.FavorFolderItem;

import apiserver.Store;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Favourites in folders, for 小王 (10003): into a folder from the viewer, my favourites with their folders, a folder's articles.
 */
@RunWith(RobolectricTestRunner.class)
public class CUserFavoriteActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();
	/**
	 * Set from the rule's server before each test; with() can point the helpers at another test's
	 * store instead.
	 */
	private Store store;

	@Before
	public void setUp() throws Exception {
		store = server.store();
	}

	/** Keeps 小王's folders and favourites in the store of another test's server. */
	CUserFavoriteActivityTest with(Store store) {
		// Returns this so the seeding helpers can be chained on another server's store.
		this.store = store;
		return this;
	}

	/** A folder of 小王's, kept by the server before the test. */
	Store.Folder folder(String name) {
		Store.Folder f = new Store.Folder();
		// Ids follow the list size, so the first folder in an empty store gets id 1, the next 2.
		f.id = store.favorfolders.size() + 1;
		f.userid = 10003;
		f.name = name;
		store.favorfolders.add(f);
		return f;
	}

	/** Favourites of 小王's (in folderid, 0 for none), kept by the server before the test; the last one is the newest. */
	void favor(long folderid, Store.Doc... docs) {
		for (Store.Doc d : docs) {
			Store.Favor x = new Store.Favor();
			// Favor ids follow the list size in the same way; later entries count as newer.
			x.favorid = store.favors.size() + 1;
			x.userid = 10003;
			x.resid = d.resid;
			x.folderid = folderid;
			store.favors.add(x);
			// Keeps the doc's favourite count in step with the added favourites.
			d.favorcnt++;
		}
	}

	Store.Favor favorOf(long resid) {
		// Returns user 10003's favourite of that resid, or null once it has been removed.
		return store.favors.stream().filter(x -> x.userid == 10003 && x.resid == resid).findFirst().orElse(null);
	}

	/** My favourites from the me tab. */
	static CUserFavoriteActivity myFavourites() throws Exception {
		CContainerActivity home = CUserLogonActivityTest.meTab();
		home.findViewById(R.id.ll_profile_myfavorite).performClick();
		// Screens.next returns the activity the click started.
		return next();
	}

	static int position(ListView list, int resid) {
		// Returns the first position holding a Favorite whose id equals resid; callers pass ids
		// already on the list.
		for (int i = 0; ; i++) if (list.getItemAtPosition(i) instanceof Favorite f && f.getId() == resid) return i;
	}

	static List<String> titles(ListView list) {
		return items(list, Favorite.class).stream().map(Favorite::getTitle).toList();
	}

	static List<String> folders(FavDirsChooserActivity chooser) {
		return items(chooser.findViewById(R.id.lv_dirs), FavorFolderItem.class).stream().map(FavorFolderItem::getName).toList();
	}

	@Test
	public void theViewersAndTheSeriesFavouritesGoIntoFoldersFromTheChooser() throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		Accounts.signIn("13900000003", "abc123");
		folder("语言教案");
		Store.Doc doc = store.doc(104);
		int count = doc.favorcnt;
		CViewerActivity viewer = CResourceCommentActivityTest.viewer(doc);
		TextView favorite = viewer.findViewById(R.id.viewerfooter_favorite);
		// The viewer's favourite button needs the folder list cached under fav_dirs, so the wait
		// covers both the footer and the cache.
		Host.await(() -> viewer.findViewById(R.id.viewer_footer).getVisibility() == View.VISIBLE && mapp.VarLoad("fav_dirs", "fav_dirs_identity") != null);

		favorite.performClick();
		FavDirsChooserActivity chooser = next();
		assertEquals(List.of("默认收藏夹", "语言教案"), folders(chooser));
		// The title button asks for a new folder's name; the favourite then goes into it and the
		// chooser finishes.
		chooser.findViewById(R.id.title_right_btn).performClick();
		name("户外");
		Host.await(favorite::isSelected);
		// The folder made in the chooser is stored second, after the seeded 语言教案.
		assertEquals(store.favorfolders.get(1).id, favorOf(104).folderid);
		assertEquals("户外", store.favorfolders.get(1).name);
		assertEquals(String.valueOf(count + 1), favorite.getText().toString());
		assertTrue(chooser.isFinishing());

		Store.Doc series = store.doc(103);
		CResourceSpecialActivity special = open(CResourceSpecialActivity.class,
				new Intent().putExtra("title", series.title).putExtra("itemid", (long) series.resid).putExtra("notiid", -1));
		Host.await(() -> ((ListView) special.findViewById(R.id.lv_special)).getCount() > 2);
		Screens.click(special.findViewById(R.id.tv_special_favorite));
		FavDirsChooserActivity pick = next();
		// The chooser lists 默认收藏夹 first, then the stored folders; row 2 is 语言教案, stored first.
		assertEquals(List.of("默认收藏夹", "户外", "语言教案"), folders(pick));
		tap(pick.findViewById(R.id.lv_dirs), 2);
		// The series' count label must match the store's favorcnt after the add.
		Host.await(() -> String.valueOf(series.favorcnt).equals(((TextView) special.findViewById(R.id.tv_special_fcount)).getText().toString()));
		assertEquals(store.favorfolders.get(0).id, favorOf(103).folderid);
	}

	@Test
	public void myFavouritesShowFoldersThenArticlesAndManageThem() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		Store.Folder language = folder("语言教案");
		favor(language.id, store.doc(101), store.doc(105));
		List<Store.Doc> loose = store.docs.stream().filter(d -> d.resid != 101 && d.resid != 105).limit(11).toList();
		favor(0, loose.toArray(new Store.Doc[0]));
		CUserFavoriteActivity favourites = myFavourites();
		ListView list = favourites.findViewById(R.id.lv_favs);
		// The first page shows 11 rows: the one folder, then 10 of the 11 loose articles, newest
		// (loose.get(10)) first.
		Host.await(() -> items(list, Favorite.class).size() == 11);
		assertEquals("语言教案", titles(list).get(0));
		assertEquals(2, items(list, Favorite.class).get(0).getDoccount());
		assertEquals(loose.get(10).title, titles(list).get(1));
		more(list);
		// The next page adds the oldest article, loose.get(0), as row 12.
		Host.await(() -> items(list, Favorite.class).size() == 12);
		assertEquals(loose.get(0).title, titles(list).get(11));
		// a row recycled for an article without a picture drops the picture of the one before
		View row = Screens.row(list, list.getItemAtPosition(position(list, 107)));
		ImageView image = row.findViewById(R.id.item_bottom_img);
		Host.await(() -> image.getDrawable() instanceof GlideBitmapDrawable);
		Drawable picture = image.getDrawable();
		list.getAdapter().getView(position(list, 104), row, list);
		Host.await(() -> image.getDrawable() != picture);

		favourites.findViewById(R.id.title_right_btn).performClick();
		name("户外");
		// A new folder is listed first.
		Host.await(() -> titles(list).get(0).equals("户外"));
		press(list, 0);
		choose("重命名");
		name("户外游戏");
		Host.await(() -> titles(list).get(0).equals("户外游戏"));
		assertEquals("户外游戏", store.favorfolders.get(1).name);

		// Row 2 is the first article after the two folders, the newest loose one.
		press(list, 2);
		choose("移动到");
		FavDirsChooserActivity chooser = next();
		// Moving from my favourites lists only the stored folders, without 默认收藏夹.
		assertEquals(List.of("户外游戏", "语言教案"), folders(chooser));
		tap(chooser.findViewById(R.id.lv_dirs), 0);
		Host.await(() -> !titles(list).contains(loose.get(10).title));
		// Row 0, 户外游戏, is the folder stored second.
		assertEquals(store.favorfolders.get(1).id, favorOf(loose.get(10).resid).folderid);
		// After the move, row 2 is the next article, loose.get(9).
		press(list, 2);
		choose("删除");
		Host.await(() -> !titles(list).contains(loose.get(9).title));
		assertEquals(null, favorOf(loose.get(9).resid));

		press(list, 1);
		choose("删除");
		// Deleting a folder asks again; this choice removes the folder with its articles, so 101's
		// favourite is gone too.
		choose(favourites.getString(R.string.label_tv_favorite_del_folder_and_docs));
		Host.await(() -> !titles(list).contains("语言教案"));
		assertEquals(List.of("户外游戏"), store.favorfolders.stream().map(f -> f.name).toList());
		assertEquals(null, favorOf(101));

		// Row 1 is now the first article, and it opens the viewer with its web URL as para1.
		tap(list, 1);
		Intent viewer = shadowOf(favourites).getNextStartedActivity();
		assertEquals(CViewerActivity.class.getName(), target(viewer));
		assertEquals(items(list, Favorite.class).get(1).getWebUrl(), viewer.getStringExtra("para1"));
	}

	@Test
	public void aFoldersArticlesArePagedOpenedDeletedAndMoved() throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		Accounts.signIn("13900000003", "abc123");
		Store.Folder outdoor = folder("户外");
		Store.Folder language = folder("语言教案");
		List<Store.Doc> docs = store.docs.stream().limit(11).toList();
		favor(language.id, docs.toArray(new Store.Doc[0]));
		CUserFavoriteActivity favourites = myFavourites();
		ListView all = favourites.findViewById(R.id.lv_favs);
		// Both folders are listed and no article, since every favourite is inside 语言教案.
		Host.await(() -> items(all, Favorite.class).size() == 2);
		tap(all, 0);

		CFavoriteDirResourcesActivity folder = next();
		ListView list = folder.findViewById(R.id.lv_fav);
		assertEquals("语言教案", ((TextView) folder.findViewById(R.id.title_center_txt)).getText().toString());
		// A folder pages its articles 10 at a time: 10 first, then the eleventh, with the newest,
		// docs.get(10), on top.
		Host.await(() -> items(list, Favorite.class).size() == 10);
		more(list);
		Host.await(() -> items(list, Favorite.class).size() == 11);
		assertEquals(docs.get(10).title, titles(list).get(0));

		tap(list, 0);
		Intent viewer = shadowOf(folder).getNextStartedActivity();
		assertEquals(CViewerActivity.class.getName(), target(viewer));
		assertEquals(docs.get(10).resid, viewer.getLongExtra("para6", 0));

		press(list, 0);
		choose("删除");
		Host.await(() -> items(list, Favorite.class).size() == 10);
		assertEquals(null, favorOf(docs.get(10).resid));
		@SuppressWarnings("unchecked")
		List<FavorFolderItem> cached = (List<FavorFolderItem>) mapp.VarLoad("fav_dirs", "fav_dirs_identity");
		// Deleting inside the folder also lowers its cached doccount under fav_dirs, from 11 to
		// 10.
		assertEquals(10, cached.stream().filter(f -> f.getId() == language.id).findFirst().get().getDoccount());

		press(list, 0);
		choose("移动到");
		FavDirsChooserActivity chooser = next();
		// The chooser leaves out the folder the article is already in.
		assertEquals(List.of("默认收藏夹", "户外"), folders(chooser));
		tap(chooser.findViewById(R.id.lv_dirs), 1);
		Host.await(() -> items(list, Favorite.class).size() == 9);
		// The moved article is docs.get(9), row 0 after the delete, and it lands in 户外.
		assertEquals(outdoor.id, favorOf(docs.get(9).resid).folderid);
	}
}

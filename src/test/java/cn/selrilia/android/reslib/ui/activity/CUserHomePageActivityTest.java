/*
 * Drives the user home page under Robolectric against an in-process API server whose Store the
 * tests both seed and inspect. Each test signs in, opens the page through homePage with a "userid"
 * extra, and waits with Host.await before asserting, since the page's requests answer
 * asynchronously. Follow toggles, entry rows and counts start other screens, which are read back
 * through shadowOf or Screens.next, and follow state is checked in the store as well as on screen.
 */
package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.Screens.items;
import static cn.selrilia.android.reslib.ui.activity.Screens.more;
import static cn.selrilia.android.reslib.ui.activity.Screens.next;
import static cn.selrilia.android.reslib.ui.activity.Screens.row;
import static cn.selrilia.android.reslib.ui.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.Fans;
import cn.selrilia.android.reslib.persist.Resource;

import apiserver.Store;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * People: a user's home page with follow and its entries, and the fans and following lists it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CUserHomePageActivityTest {

	/**
	 * The rule brings the server up around each test, so setUp, which runs inside it, takes the
	 * store of that run.
	 */
	@Rule
	public final Host.Server server = new Host.Server();
	private Store store;

	@Before
	public void setUp() throws Exception {
		store = server.store();
	}

	/** The home page as an avatar or a name opens it. */
	static CUserHomePageActivity homePage(long userid) {
		// The page reads the user to show from the long extra "userid".
		return Screens.open(CUserHomePageActivity.class, new Intent().putExtra("userid", userid));
	}

	@Test
	public void aHomePageShowsTheUserFollowsAndOpensHisArticles() throws Exception {
		Accounts.signIn("13800000002", "654321");
		CUserHomePageActivity page = homePage(10001);
		// The profile arrives asynchronously; once the name shows, the other fields of the same
		// page are asserted without waiting again.
		Host.await(() -> "张老师".equals(text(page, R.id.tv_homepage_name)));
		assertEquals("专注幼儿园语言教案", text(page, R.id.tv_homepage_profile));
		// Fans, following and articles in that order: user 10001 starts with one fan, follows
		// nobody and has three articles.
		assertEquals(List.of("1", "0", "3"), List.of(text(page, R.id.tv_homepage_fanscount), text(page, R.id.tv_homepage_fllowcount),
				text(page, R.id.tv_homepage_articlecount)));

		View follow = page.findViewById(R.id.tv_homepage_fllow);
		// The signed-in user is 10002, as the store check shows; this click makes 10002 a fan and
		// lifts the count from 1 to 2, and the next click takes it back to 1.
		follow.performClick();
		Host.await(() -> "2".equals(text(page, R.id.tv_homepage_fanscount)));
		assertTrue(store.subscribed(10002, 10001));
		assertEquals(page.getString(R.string.homepage_followed), text(page, R.id.tv_homepage_fllow));
		follow.performClick();
		Host.await(() -> "1".equals(text(page, R.id.tv_homepage_fanscount)));
		assertFalse(store.subscribed(10002, 10001));

		page.findViewById(R.id.rl_homepage_work).performClick();
		Intent reels = shadowOf(page).getNextStartedActivity();
		assertEquals(CUserReelShowActivity.class.getName(), reels.getComponent().getClassName());
		assertEquals(10001, reels.getLongExtra("userid", 0));
		page.findViewById(R.id.rl_homepage_emotional).performClick();
		Intent corner = shadowOf(page).getNextStartedActivity();
		assertEquals(CUserEmotionCornerActivity.class.getName(), corner.getComponent().getClassName());
		assertEquals(10001, corner.getLongExtra("userid", 0));
		page.findViewById(R.id.rl_homepage_article).performClick();
		MyArticlesActivity articles = next();
		ListView docs = articles.findViewById(R.id.lv_myarticles);
		Host.await(() -> items(docs, Resource.class).size() == 3);
		// Expected titles come from the store: docs by author 10001, newest updatetime first, so
		// the list must show those three titles in that order.
		assertEquals(store.docs.stream().filter(d -> d.authoruserid == 10001).sorted((a, b) -> Long.compare(b.updatetime, a.updatetime))
				.map(d -> d.title).toList(), items(docs, Resource.class).stream().map(Resource::getTitle).toList());

		page.findViewById(R.id.title_right_btn).performClick();
		// The share chooser starts only after a wait, so it is awaited before being read; the
		// share intent itself is inside it as EXTRA_INTENT.
		Host.await(() -> shadowOf(page).peekNextStartedActivity() != null);
		Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("张老师的个人主页", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void fansAndFollowingArePagedFollowedAndOpened() throws Exception {
		// Adds users 30001 to 30010, each subscribed to 10001, so with its existing fan 10001 has
		// eleven, one more than the fans list's first page shows.
		for (long id = 30001; id <= 30010; id++) {
			Store.User fan = new Store.User();
			fan.userid = id;
			fan.nickname = "粉丝" + id;
			store.users.add(fan);
			Store.Subscribe s = new Store.Subscribe();
			s.subid = id;
			s.userid = id;
			s.authoruserid = 10001;
			store.subscribes.add(s);
		}
		Accounts.signIn("13900000003", "abc123");
		// Signed in as 10003 on its own page, the follow button is INVISIBLE.
		CUserHomePageActivity mine = homePage(10003);
		Host.await(() -> "2".equals(text(mine, R.id.tv_homepage_fllowcount)));
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.tv_homepage_fllow).getVisibility());

		mine.findViewById(R.id.ll_homepage_fllow).performClick();
		CUserFollowListActivity following = next();
		ListView follows = following.findViewById(R.id.lv_fans);
		Host.await(() -> items(follows, Fans.class).size() == 2);
		assertEquals(List.of("李老师", "张老师"), items(follows, Fans.class).stream().map(Fans::getAuthorname).toList());
		// Row 0's button unfollows 10002; both the item's flag and the store drop it.
		row(follows, 0).findViewById(R.id.tv_fans_will).performClick();
		Host.await(() -> !items(follows, Fans.class).get(0).isSubcribed());
		assertFalse(store.subscribed(10003, 10002));
		row(follows, 1).findViewById(R.id.tv_fans_name).performClick();
		CUserHomePageActivity his = next();
		Host.await(() -> "张老师".equals(text(his, R.id.tv_homepage_name)));
		// Going back makes the own page reload its following count, now 1.
		following.findViewById(R.id.title_left_btn).performClick();
		Host.await(() -> "1".equals(text(mine, R.id.tv_homepage_fllowcount)));

		his.findViewById(R.id.ll_homepage_fans).performClick();
		CUserFansListActivity fans = next();
		ListView list = fans.findViewById(R.id.lv_fans);
		Host.await(() -> items(list, Fans.class).size() == 10);
		// Loads the next page; its one row is the signed-in user 10003, whose row has no follow
		// button.
		more(list);
		Host.await(() -> items(list, Fans.class).size() == 11);
		assertEquals(10003, items(list, Fans.class).get(10).getAuthoruserid());
		assertEquals(View.GONE, row(list, 10).findViewById(R.id.tv_fans_will).getVisibility());
		// Row 0 is fan 30010, as the store check after the click proves.
		row(list, 0).findViewById(R.id.tv_fans_will).performClick();
		Host.await(() -> items(list, Fans.class).get(0).isSubcribed());
		assertTrue(store.subscribed(10003, 30010));
	}

	@Test
	public void theCountsOpenTheFansAndFollowingLists() throws Exception {
		Accounts.signIn("13800000002", "654321");
		CUserHomePageActivity page = homePage(10001);
		Host.await(() -> "1".equals(text(page, R.id.tv_homepage_fanscount)));
		page.findViewById(R.id.tv_homepage_fanscount).performClick();
		CUserFansListActivity fans = next();
		assertEquals(10001, fans.getIntent().getLongExtra("userid", 0));
		page.findViewById(R.id.tv_homepage_fllowcount).performClick();
		CUserFollowListActivity following = next();
		assertEquals(10001, following.getIntent().getLongExtra("userid", 0));
	}
}

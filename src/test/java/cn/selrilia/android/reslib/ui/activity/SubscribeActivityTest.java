/*
 * Checks the author subscription screens against the local API server, keeping its store in a
 * field so screens can be compared with its docs and subscribes. authors reads a list's author ids
 * in display order, and titles gives an author's document titles, newest update first. Tests open
 * my subscriptions from entry 2 of the discover grid, go on to the add list, the search screen and
 * an author's page through Screens.next, and check what each shows and what toggling a
 * subscription writes to the store.
 */
package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.Screens.back;
import static cn.selrilia.android.reslib.ui.activity.Screens.discover;
import static cn.selrilia.android.reslib.ui.activity.Screens.items;
import static cn.selrilia.android.reslib.ui.activity.Screens.more;
import static cn.selrilia.android.reslib.ui.activity.Screens.next;
import static cn.selrilia.android.reslib.ui.activity.Screens.row;
import static cn.selrilia.android.reslib.ui.activity.Screens.tap;
import static cn.selrilia.android.reslib.ui.activity.Screens.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.persist.SubscribeAuthor;
import cn.selrilia.android.reslib.ui.result.SubscribedList;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import apiserver.Store;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Subscriptions to authors: my subscriptions from the discover grid, adding and searching authors, an author's page.
 * User 小王 (10003) follows 张老师 (10001) and 李老师 (10002) in the seed.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();
	/**
	 * The server's store, read in setUp for every test.
	 */
	private Store store;

	@Before
	public void setUp() throws Exception {
		store = server.store();
	}

	private static List<Long> authors(ListView list) {
		return items(list, SubscribedList.Subscribe.class).stream().map(SubscribedList.Subscribe::getAuthoruserid).toList();
	}

	private List<String> titles(long author) {
		// Descending by updatetime, since b is compared with a: updatetimes 5, 9, 7 give the
		// titles for 9, 7, 5. Ties keep the store's order, because sorting an ordered stream is
		// stable.
		return store.docs.stream().filter(d -> d.authoruserid == author).sorted((a, b) -> Long.compare(b.updatetime, a.updatetime))
				.map(d -> d.title).toList();
	}

	@Test
	public void mySubscriptionsShowEachAuthorWithHisLatestDocuments() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		SubscribeActivity subscribe = discover(2);
		ListView list = subscribe.findViewById(R.id.lv_subscribe);
		Host.await(() -> authors(list).size() == 2);

		// The signed-in user follows 10001 and 10002, and the list puts 10002 first.
		assertEquals(List.of(10002L, 10001L), authors(list));
		ListView docs = row(list, 1).findViewById(R.id.lv_subscribe_authorres);
		// Each author row holds an inner list of his three newest documents; subList(0, 3) throws
		// if the store holds fewer than three for him.
		assertEquals(titles(10001).subList(0, 3), items(docs, Resource.class).stream().map(Resource::getTitle).toList());

		tap(docs, 0);
		Intent viewer = shadowOf(subscribe).getNextStartedActivity();
		assertEquals(CViewerActivity.class.getName(), target(viewer));
		assertEquals(items(docs, Resource.class).get(0).getWeburl(), viewer.getStringExtra("para1"));
	}

	@Test
	public void withoutSubscriptionsTheEmptyViewLeadsToTheAuthors() throws Exception {
		Accounts.signIn("13800000001", "123456");
		SubscribeActivity subscribe = discover(2);
		Host.await(() -> subscribe.findViewById(R.id.tv_emptyview_click).isShown());

		subscribe.findViewById(R.id.tv_emptyview_click).performClick();
		assertTrue(next() instanceof SubscribeAddActivity);
	}

	@Test
	public void authorsAreSubscribedFromTheListAndFromASearch() throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		Accounts.signIn("13900000003", "abc123");
		SubscribeActivity subscribe = discover(2);
		ListView mine = subscribe.findViewById(R.id.lv_subscribe);
		Host.await(() -> authors(mine).size() == 2);
		// Row 1's view is built anew through the adapter, not taken from the drawn list, and its
		// add link is clicked.
		mine.getAdapter().getView(1, null, mine).findViewById(R.id.ll_subscribe_add).performClick();

		SubscribeAddActivity add = next();
		ListView all = add.findViewById(R.id.lv_subscribeadd);
		Host.await(() -> items(all, SubscribeAuthor.class).size() == 6);
		List<SubscribeAuthor> authors = items(all, SubscribeAuthor.class);
		// Only the first two authors are already subscribed; these are rows 0 and 1.
		assertEquals(List.of(true, true, false, false, false, false), authors.stream().map(SubscribeAuthor::issubscribed).toList());
		// Rows 2, 3 and 5 subscribe and row 1 unsubscribes. Worked: the user's set {10001, 10002}
		// loses 10002 and gains 10011, 10012 and 10014, which is the set asserted below.
		for (int n : new int[] {2, 3, 5, 1}) row(all, n).findViewById(R.id.tv_subscribeadd_subscribe).performClick();
		Host.await(() -> !authors.get(1).issubscribed() && authors.get(5).issubscribed());
		assertEquals(List.of(10001L, 10011L, 10012L, 10014L), store.subscribes.stream().filter(s -> s.userid == 10003)
				.map(s -> s.authoruserid).sorted().toList());

		add.findViewById(R.id.title_right_btn).performClick();
		SubscribeSearchActivity search = next();
		((TitleBar) search.findViewById(R.id.title_bar)).getTitleSearch().setText("赵");
		ListView words = search.findViewById(R.id.lv_subscribesearch_hisword);
		Host.await(() -> items(words, String.class).equals(List.of("赵老师")));
		tap(words, 0);
		ListView found = search.findViewById(R.id.lv_subscribesearch);
		Host.await(() -> items(found, SubscribeAuthor.class).size() == 1);
		row(found, 0).findViewById(R.id.tv_subscribeadd_subscribe).performClick();
		// the screen has heard the answer: its back then has the lists reload
		Host.await(() -> store.subscribed(10003, 10013) && items(found, SubscribeAuthor.class).get(0).issubscribed());
		// The search word is saved in shared preferences with a trailing comma.
		assertEquals("赵老师,", mapp.SharePrefLoad("subscribe_history_searchword", ""));

		back(search);
		// Back from the search reloads the add list, so row 4, the author just subscribed in the
		// search, shows as subscribed there.
		Host.await(() -> items(all, SubscribeAuthor.class).get(4).issubscribed());
		back(add);
		// both backs reload the list: the last load has ended before the next page is asked for
		Host.await(() -> subscribe.task_getSubscribed.getStatus() == AsyncTask.Status.FINISHED && authors(mine).size() == 4);
		// The first page shows four of the five subscriptions, newest first; the oldest, 10001,
		// arrives only with load-more as the fifth.
		assertEquals(List.of(10013L, 10014L, 10012L, 10011L), authors(mine));
		more(mine);
		Host.await(() -> authors(mine).size() == 5);
		assertEquals(10001L, (long) authors(mine).get(4));
	}

	@Test
	public void authorsSubscribedBackToBackAreEachMarked() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		// Opens the add list directly with an empty Intent, skipping the discover grid.
		SubscribeAddActivity add = Screens.open(SubscribeAddActivity.class, new Intent());
		ListView all = add.findViewById(R.id.lv_subscribeadd);
		Host.await(() -> items(all, SubscribeAuthor.class).size() == 6);
		List<SubscribeAuthor> authors = items(all, SubscribeAuthor.class);
		// Three clicks without waiting in between; the wait needs every one of rows 2 to 4,
		// subList(2, 5), marked at the end.
		for (int n : new int[] {2, 3, 4}) row(all, n).findViewById(R.id.tv_subscribeadd_subscribe).performClick();
		Host.await(() -> authors.subList(2, 5).stream().allMatch(SubscribeAuthor::issubscribed));
	}

	@Test
	public void anAuthorsPageShowsHimAndHisDocumentsAndSubscribes() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		SubscribeActivity subscribe = discover(2);
		ListView mine = subscribe.findViewById(R.id.lv_subscribe);
		Host.await(() -> authors(mine).size() == 2);
		// Row 1 is author 10001, from the order checked in the first test.
		row(mine, 1).findViewById(R.id.ll_subscribe_author).performClick();

		SubscribeAuthorActivity author = next();
		ListView docs = author.findViewById(R.id.lv_subscribeauthor);
		Host.await(() -> items(docs, Resource.class).size() == 3);
		assertEquals(titles(10001), items(docs, Resource.class).stream().map(Resource::getTitle).toList());
		// Adapter position 1 holds the author's head view: name, profile text, subscriber count
		// and the subscribe button.
		View head = docs.getAdapter().getView(1, null, docs);
		TextView button = head.findViewById(R.id.tv_subscribeauthor_subscribe);
		Host.await(() -> "张老师".equals(((TextView) head.findViewById(R.id.tv_subscribeauthor_name)).getText().toString()));
		assertEquals("阳光幼儿园\n专注幼儿园语言教案", ((TextView) head.findViewById(R.id.widget_extextview_text)).getText().toString());
		assertEquals("1", ((TextView) head.findViewById(R.id.tv_subscribeauthor_subcount)).getText().toString());

		// The seed already subscribes the user to 10001, so the first click cancels and the button
		// then offers to subscribe; the second click subscribes again.
		button.performClick();
		Host.await(() -> author.getString(R.string.subscribe_add).equals(button.getText().toString()));
		assertFalse(store.subscribed(10003, 10001));
		button.performClick();
		Host.await(() -> store.subscribed(10003, 10001) && author.getString(R.string.subscribe_cancel).equals(button.getText().toString()));

		author.findViewById(R.id.title_right_btn).performClick();
		Host.await(() -> shadowOf(author).peekNextStartedActivity() != null);
		// The share is started through a chooser intent whose EXTRA_INTENT carries the subject and
		// text; the text ends with the author's page path.
		Intent share = shadowOf(author).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("张老师的订阅号", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/um/users/10001/page"));
	}
}

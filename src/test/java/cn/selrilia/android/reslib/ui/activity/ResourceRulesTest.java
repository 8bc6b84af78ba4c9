/*
 * Drives the resource screens against the local API server and checks the server's store. Eleven
 * comments page as ten plus one with no further "more". An empty-key search pages through every
 * document while the server records one search. A praise shows as selected in a second viewer and
 * undoes there. A blank comment is refused without a request. When the server's sessions are
 * cleared, the next signed-in action empties the token and starts the sign-in screen.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.ui.result.ResourceCommentResult.CommItem;

import apiserver.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the resource screens rest on: lists page until their last page, praise toggles back for its user
 * whichever screen shows it, an empty comment is not sent, and a signed-in action answered 1006 signs out.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceRulesTest {

	@Rule
	public final Host.Server server = new Host.Server();

	static long comments(ListView list) {
		// Counts only comment items, so header and footer views are left out.
		return Screens.items(list, CommItem.class).size();
	}

	@Test
	public void listsPageUntilTheLastPageAndASearchKeepsItsId() throws Exception {
		Store store = server.store();
		// Eleven comments on document 102, enough for a full page of ten and a second page of one.
		for (int i = 0; i < 11; i++) {
			Store.Comment k = new Store.Comment();
			k.comid = 100 + i;
			k.resid = 102;
			k.userid = 10003;
			k.comtype = 1;
			k.content = "第" + i + "条";
			k.createtime = 1717300000000L + i;
			store.comments.add(k);
		}
		CResourceCommentActivity screen = Screens.open(CResourceCommentActivity.class, new Intent().putExtra("res_id", 102L));
		ListView list = screen.findViewById(R.id.lv_comment);
		Host.await(() -> comments(list) == 10);
		Screens.more(list);
		Host.await(() -> comments(list) == 11);
		// After the last, short page the list no longer offers more.
		assertFalse(Screens.offersMore(list));

		// Enter on an empty search box: every resource, page after page of one search
		int searches = store.searches.size();
		CResourceSearchResultActivity results = Screens.open(CResourceSearchResultActivity.class, new Intent().putExtra("res_search_key", "")
				.putExtra("res_search_wordsrc", 4));
		ListView found = results.findViewById(R.id.lv_resource);
		Host.await(() -> CResourceSearchActivityTest.titles(found).size() == 10);
		// The result count covers every document in the store.
		assertEquals(String.valueOf(store.docs.size()), Screens.text(results, R.id.tv_result_num));
		// Each round waits for more rows than before. A page that adds nothing ends the test when
		// the wait gives up.
		while (Screens.offersMore(found)) {
			int shown = CResourceSearchActivityTest.titles(found).size();
			Screens.more(found);
			Host.await(() -> CResourceSearchActivityTest.titles(found).size() > shown);
		}
		assertEquals(store.docs.size(), CResourceSearchActivityTest.titles(found).size());
		// Later pages reuse the first search, so exactly one search is recorded.
		assertEquals(searches + 1, store.searches.size());
	}

	@Test
	public void praiseTogglesBackForItsUserOnAnyScreen() throws Exception {
		Store.Doc doc = server.store().doc(104);
		int flowers = doc.flowercnt;
		Accounts.signIn("13800000001", "123456");
		CViewerActivity first = CResourceCommentActivityTest.viewer(doc);
		TextView praise = first.findViewById(R.id.viewerfooter_praise);
		Host.await(() -> first.findViewById(R.id.viewer_footer).getVisibility() == View.VISIBLE);
		praise.performClick();
		// The footer shows the praise as selected once the server has accepted it.
		Host.await(() -> praise.isSelected());

		CViewerActivity again = CResourceCommentActivityTest.viewer(doc);
		TextView praised = again.findViewById(R.id.viewerfooter_praise);
		// A second viewer of the same document shows the praise and the count raised by one, e.g.
		// 7 becomes 8.
		Host.await(() -> praised.isSelected() && String.valueOf(flowers + 1).equals(praised.getText().toString()));
		praised.performClick();
		Host.await(() -> !praised.isSelected() && String.valueOf(flowers).equals(praised.getText().toString()));
		// Undoing the praise removes its flower comment from the store.
		assertFalse(server.store().comments.stream().anyMatch(k -> k.isflower && k.resid == doc.resid));
	}

	@Test
	public void anEmptyCommentIsNotSent() throws Exception {
		Accounts.signIn("13800000002", "654321");
		int before = server.store().comments.size();
		CResourceCommentActivity screen = Screens.open(CResourceCommentActivity.class, new Intent().putExtra("res_id", 101L));
		Host.await(() -> comments(screen.findViewById(R.id.lv_comment)) > 0);
		screen.findViewById(R.id.et_comment_logined).requestFocus();
		((EditText) screen.findViewById(R.id.et_comment)).setText("   ");
		// Whitespace-only text counts as empty, so the toast appears and no comment is stored.
		Screens.click(screen.findViewById(R.id.tv_comment_send));
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// The send button is enabled again after the refusal.
		Host.await(() -> screen.findViewById(R.id.tv_comment_send).isEnabled());
		assertEquals(before, server.store().comments.size());
	}

	@Test
	public void aSignedInActionAnswered1006SignsOut() throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		Accounts.signIn("13800000001", "123456");
		CViewerActivity viewer = CResourceCommentActivityTest.viewer(server.store().doc(101));
		Host.await(() -> viewer.findViewById(R.id.viewer_footer).getVisibility() == View.VISIBLE);
		// Clearing all sessions turns the app's token invalid, so the next signed-in request is
		// answered with code 1006.
		server.store().sessions.clear();
		viewer.findViewById(R.id.viewerfooter_favorite).performClick();
		Host.await(() -> mapp.getTokenKey().isEmpty());
		// The sign-in screen is started by its action with the default category.
		assertTrue(Screens.started("cn.selrilia.android.reslib.action.ui.logon").hasCategory(Intent.CATEGORY_DEFAULT));
		assertTrue(server.store().favors.isEmpty());
	}
}

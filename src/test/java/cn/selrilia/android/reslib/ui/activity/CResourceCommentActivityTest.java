/*
 * Drives the comment screen from a viewer's footer and checks each step against both the list and
 * the server store's records. The viewer helper loads a resource page from the local API server,
 * comment finds a row by comment id, and send types into the input and presses send. The steps
 * depend on order: signing in must come before the signed-in bar appears, the reply and praise act
 * on the seeded comment 1, and the deletion uses the id captured when the new comment showed up.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.ui.MainerIntentCaller;
import cn.selrilia.android.reslib.ui.result.ResourceCommentResult.CommItem;

import apiserver.ApiServer;
import apiserver.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Comments on an article, from its viewer: sign in, comment, reply, praise a comment and take it back, delete one's own.
 */
@RunWith(RobolectricTestRunner.class)
public class CResourceCommentActivityTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own Host.Server
	 * and reads its own store through server.store().
	 */
	@Rule
	public final Host.Server server = new Host.Server();

	/** The viewer of a resource as a feed row of doctype 0 opens it. */
	static CViewerActivity viewer(Store.Doc doc) throws Exception {
		// The page is served by the local ApiServer on its PORT; for doc 101 the address ends in
		// /pskb/pages/101.
		String page = "http://127.0.0.1:" + ApiServer.PORT + "/pskb/pages/" + doc.resid;
		return Screens.open(MainerIntentCaller.getViewerIntent("ysbd", "viewer", "verc", "xbd__edu", page, "false", doc.title, "true", "true",
				doc.resid, -1));
	}

	/**
	 * Scans every position and returns the first CommItem with this comid, or null when none
	 * matches. Rows of other types are skipped by the instanceof pattern, and a null result is how
	 * the test sees a deleted comment.
	 */
	static CommItem comment(ListView list, long comid) {
		for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) instanceof CommItem k && k.getComid() == comid) return k;
		return null;
	}

	/**
	 * Used for new comments and replies alike; it sends a reply only when a comment row was tapped
	 * first and set the reply target shown in the hint.
	 */
	static void send(CResourceCommentActivity screen, String text) {
		((EditText) screen.findViewById(R.id.et_comment)).setText(text);
		Screens.click(screen.findViewById(R.id.tv_comment_send));
	}

	@Test
	public void commentReplyPraiseAndDelete() throws Exception {
		Store store = server.store();
		Store.Doc doc = store.doc(101);
		CViewerActivity viewer = viewer(doc);
		// Waits for the footer to turn VISIBLE before its comment button is clicked.
		Host.await(() -> viewer.findViewById(R.id.viewer_footer).getVisibility() == View.VISIBLE);
		viewer.findViewById(R.id.viewerfooter_comment).performClick();
		CResourceCommentActivity screen = Screens.opened(CResourceCommentActivity.class);
		ListView list = screen.findViewById(R.id.lv_comment);
		// Comment 1 is seeded by the store, and its first sub-comment is the seeded reply checked
		// next.
		Host.await(() -> comment(list, 1) != null);
		assertEquals("不客气", comment(list, 1).getSubcoms().get(0).getContent());

		// signed out: the sign-in screen
		assertTrue(screen.findViewById(R.id.ll_comment_nologon).isShown());
		// This only starts the logon action; the test then signs in through Accounts instead of
		// driving that screen.
		screen.findViewById(R.id.tv_comment_nologon).performClick();
		assertEquals("cn.selrilia.android.reslib.action.ui.logon", shadowOf(screen).getNextStartedActivity().getAction());
		long me = Accounts.signIn("13800000002", "654321").getUserId();
		// The screen switches to the signed-in bar by itself after the sign-in, which this await
		// waits for.
		Host.await(() -> screen.findViewById(R.id.ll_comment_logoned).isShown());

		// Focusing the signed-in input is what brings up the mask checked next.
		screen.findViewById(R.id.et_comment_logined).requestFocus();
		assertTrue(screen.findViewById(R.id.ll_comment_mask).isShown());
		send(screen, "孩子们很喜欢");
		// The new comment is expected at position 1, ahead of the seeded comments.
		Host.await(() -> list.getItemAtPosition(1) instanceof CommItem k && k.getContent().equals("孩子们很喜欢"));
		assertEquals(screen.getString(R.string._replied_), ShadowToast.getTextOfLatestToast());
		// The new comment's id is kept for the delete step at the end.
		long mine = ((CommItem) list.getItemAtPosition(1)).getComid();

		// Tapping comment 1 makes it the reply target, and the hint then names its author.
		Screens.tap(list, comment(list, 1));
		assertEquals("回复 李老师", ((EditText) screen.findViewById(R.id.et_comment)).getHint().toString());
		send(screen, "谢谢张老师");
		Host.await(() -> comment(list, 1).getSubcoms().size() == 2);
		// The last stored comment is the reply: comtype 2, parent comment 1, written by the
		// signed-in user.
		Store.Comment reply = store.comments.get(store.comments.size() - 1);
		assertEquals(java.util.List.of(2, 1L, me), java.util.List.of(reply.comtype, reply.parentcomid, reply.userid));

		// The first praise sets myflowerid to the new flower and the count to 1; praising again
		// takes it back, and both return to 0.
		Screens.row(list, comment(list, 1)).findViewById(R.id.iv_comment_praise).performClick();
		Host.await(() -> comment(list, 1).getMyflowerid() > 0 && comment(list, 1).getFlowercnt() == 1);
		Screens.click(Screens.row(list, comment(list, 1)).findViewById(R.id.iv_comment_praise));
		Host.await(() -> comment(list, 1).getMyflowerid() == 0 && comment(list, 1).getFlowercnt() == 0);

		// Delete is pressed on the user's own comment, found by the id kept earlier, and
		// Screens.confirm answers the confirmation.
		Screens.row(list, comment(list, mine)).findViewById(R.id.tv_comment_delete).performClick();
		Screens.confirm();
		Host.await(() -> comment(list, mine) == null);
		// The comment must be gone from the store as well as from the list.
		assertFalse(store.comments.stream().anyMatch(k -> k.comid == mine));

		// Going back must refresh the viewer's comment button to the document's stored count.
		screen.findViewById(R.id.title_left_btn).performClick();
		Host.await(() -> Screens.text(viewer, R.id.viewerfooter_comment).equals(String.valueOf(doc.commentcnt)));
		assertEquals(3, doc.commentcnt);
	}
}

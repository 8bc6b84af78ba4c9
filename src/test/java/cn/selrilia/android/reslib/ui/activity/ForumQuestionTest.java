package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.ui.result.ForumQuestionResult;

import apiserver.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A room's questions and answers: the pages of questions with their replies, asking, replying, praise, deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumQuestionTest {

	@Rule
	public final Host.Server server = new Host.Server();

	/** The room's Q&A as its detail page opens it, once its first page has come. */
	static ForumDetailQuestionActivity questions(long forumid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumDetailQuestionActivity.class).putExtra("forum_id", forumid);
		ForumDetailQuestionActivity qa = Screens.open(ForumDetailQuestionActivity.class, intent);
		ListView list = qa.findViewById(R.id.lv_fcomment);
		Host.await(() -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		return qa;
	}

	static ListView list(ForumDetailQuestionActivity qa) {
		return qa.findViewById(R.id.lv_fcomment);
	}

	/** The question shown at a row (0 the first), as the list draws it. */
	static ForumQuestionResult.ForumQuestion item(ForumDetailQuestionActivity qa, int row) {
		return (ForumQuestionResult.ForumQuestion) list(qa).getItemAtPosition(list(qa).getHeaderViewsCount() + row);
	}

	static View row(ForumDetailQuestionActivity qa, int row) {
		return Screens.row(list(qa), row);
	}

	/** Waits for the list to reload after a write: its first question becomes the one the check accepts. */
	static void reloaded(ForumDetailQuestionActivity qa, java.util.function.Predicate<ForumQuestionResult.ForumQuestion> check) throws Exception {
		Host.await(() -> check.test(item(qa, 0)));
	}

	/** Types in the edit box the write opens and sends. */
	static void send(ForumDetailQuestionActivity qa, String text) {
		shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
		qa.findViewById(R.id.et_fcomment_logined).requestFocus();
		((EditText) qa.findViewById(R.id.et_fcomment)).setText(text);
		EmotionalCornerActivityTest.tap(qa.findViewById(R.id.tv_fcomment_send));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void askReplyPraiseAndDelete() throws Exception {
		Store store = server.store();
		for (int i = 0; i < 10; i++) {
			Store.Question q = new Store.Question();
			q.id = 100 + i;
			q.forumid = 1;
			q.ownusrid = 10001;
			q.content = "问题" + i;
			store.questions.add(q);
		}
		Accounts.signIn("13900000003", "abc123");
		ForumDetailQuestionActivity qa = questions(1);

		// pages of ten, newest first; the next page on load-more brings the question with its reply
		assertEquals(10, list(qa).getCount() - list(qa).getHeaderViewsCount() - list(qa).getFooterViewsCount());
		assertEquals("问题9", item(qa, 0).getContent());
		ListView list = list(qa);
		list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.widget_clistview_footer_content).performClick();
		Host.await(() -> list(qa).getCount() - list(qa).getHeaderViewsCount() - list(qa).getFooterViewsCount() == 11);
		assertEquals("先从孩子喜欢的游戏开始。", item(qa, 10).getSubcoms().get(0).getContent());

		// an empty question is refused on the screen
		send(qa, "");
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// ask: the question comes first, the user's own, with its delete link
		send(qa, "怎样组织晨间谈话？");
		reloaded(qa, q -> "怎样组织晨间谈话？".equals(q.getContent()));
		assertTrue(item(qa, 0).ismine());
		assertEquals(View.VISIBLE, row(qa, 0).findViewById(R.id.tv_comment_delete).getVisibility());
		// after that reload a load-more still reaches the oldest question
		list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.widget_clistview_footer_content).performClick();
		Host.await(() -> list(qa).getCount() - list(qa).getHeaderViewsCount() - list(qa).getFooterViewsCount() == 12);
		assertEquals("先从孩子喜欢的游戏开始。", item(qa, 11).getSubcoms().get(0).getContent());

		// reply to a question, then to that reply
		Screens.tap(list(qa), 1);
		assertEquals("回复 张老师", ((EditText) qa.findViewById(R.id.et_fcomment)).getHint().toString());
		send(qa, "同问");
		Host.await(() -> "已回复".equals(ShadowToast.getTextOfLatestToast()));
		Store.QuestionComment answer = store.questioncomments.get(store.questioncomments.size() - 1);
		assertEquals(109, answer.questionid);
		assertEquals(10001, answer.reply2userid);
		ShadowToast.reset();
		Host.await(() -> item(qa, 1).getSubcoms() != null && !item(qa, 1).getSubcoms().isEmpty());
		ListView replies = row(qa, 1).findViewById(R.id.lv_comment_reply);
		Screens.tap(replies, 0);
		send(qa, "补充一下");
		Host.await(() -> "已回复".equals(ShadowToast.getTextOfLatestToast()));
		Store.QuestionComment again = store.questioncomments.get(store.questioncomments.size() - 1);
		assertEquals(answer.comid, again.parentcomid);
		assertEquals(10003, again.reply2userid);

		// praise, then take it back
		row(qa, 0).findViewById(R.id.iv_comment_praise).performClick();
		reloaded(qa, q -> q.getMyflowerid() > 0 && q.getFlowercnt() == 1);
		row(qa, 0).findViewById(R.id.iv_comment_praise).performClick();
		reloaded(qa, q -> q.getMyflowerid() == 0 && q.getFlowercnt() == 0);

		// delete one's own reply, then one's own question
		Host.await(() -> item(qa, 1).getSubcoms().size() == 2);
		ListView mine = row(qa, 1).findViewById(R.id.lv_comment_reply);
		Screens.tapLink(Screens.row(mine, 1).findViewById(R.id.tv_reply), "删除");
		Screens.confirm();
		Host.await(() -> {
			synchronized (store) {
				return store.questioncomments.stream().noneMatch(k -> k.comid == again.comid);
			}
		});
		row(qa, 0).findViewById(R.id.tv_comment_delete).performClick();
		Screens.confirm();
		reloaded(qa, q -> q.getId() == 109);
		assertTrue(store.questions.stream().noneMatch(q -> "怎样组织晨间谈话？".equals(q.content)));
	}

	@Test
	public void anAskedQuestionLeavesTheBoxEmpty() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		ForumDetailQuestionActivity qa = questions(1);
		send(qa, "怎样组织晨间谈话？");
		reloaded(qa, q -> "怎样组织晨间谈话？".equals(q.getContent()));
		assertEquals("", ((EditText) qa.findViewById(R.id.et_fcomment)).getText().toString());
	}
}

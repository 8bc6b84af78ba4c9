/*
 * Checks rules the server enforces on forum rooms. Each test seeds the store it gets for that
 * test, for example through ForumsTest.forum, signs in, and then drives the detail, room and Q&A
 * screens. The kicked and muted sets block joining and sending. A room past its Q&A deadline
 * disables asking and stores no flowers. A polled room loads older messages when pulled and newer
 * ones on load-more. PolledRoomTest.enter and ids open a room and read the message ids each list
 * shows.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;

import apiserver.Store;

import java.util.List;
import java.util.stream.LongStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the rooms rest on: members put out or muted, the Q&A deadline, the polled messages' pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest {

	/**
	 * A new server for each test; the kicked and muted sets are edited on it before sign-in.
	 */
	@Rule
	public final Host.Server server = new Host.Server();

	@Test
	public void membersPutOutOrMutedAreHeldBack() throws Exception {
		// User 10003 is kicked from room 2 and muted in room 6, and then signs in as that user.
		ForumsTest.forum(server, 2).kicked.add(10003L);
		ForumsTest.forum(server, 6).muted.add(10003L);
		Accounts.signIn("13900000003", "abc123");

		// put out: the server refuses to let the member join again
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumDetailNewActivity.class).putExtra("forum_id", 2L);
		ForumDetailNewActivity detail = Screens.open(ForumDetailNewActivity.class, intent);
		ListView items = detail.findViewById(R.id.lv_forum_detail);
		// A count above 1 means the room's details have arrived beyond any fixed row; only then is
		// the enter button tapped.
		Host.await(() -> items.getAdapter().getCount() > 1);
		detail.findViewById(R.id.btn_enter).performClick();
		Host.await(() -> "您已被踢出聊天室，暂时无法进入".equals(ShadowToast.getTextOfLatestToast()));
		// No activity starts, and user 10003 is not added to room 2's members.
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertFalse(ForumsTest.forum(server, 2).members.contains(10003L));

		// muted: the room opens with the member's status, and the server takes nothing from him
		CChatRoomNewActivity room = PolledRoomTest.enter(6);
		// The message count is kept so the test can show that the send stores nothing.
		int kept = server.store().forummsgs.size();
		room.findViewById(R.id.bottom_to_txt).performClick();
		EditText input = room.findViewById(R.id.et_mess);
		input.setText("我能说话吗");
		// Sends through the keyboard's send action; after the refusal toast, the text is still in
		// the input.
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		Host.await(() -> "您已被禁言".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(kept, server.store().forummsgs.size());
		assertEquals("我能说话吗", input.getText().toString());
	}

	@Test
	public void questionsCloseAtTheDeadline() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		// Room 5's ask box is disabled and carries the second edit hint.
		ForumDetailQuestionActivity qa = ForumQuestionTest.questions(5);
		EditText ask = qa.findViewById(R.id.et_fcomment_logined);
		assertFalse(ask.isEnabled());
		assertEquals(qa.getString(R.string.forum_edit_hint2), ask.getHint().toString());

		// neither praise nor a reply is taken after it
		ForumQuestionTest.row(qa, 0).findViewById(R.id.iv_comment_praise).performClick();
		ListView list = ForumQuestionTest.list(qa);
		// Praise was clicked on the first question; tapping that question then shows the question
		// hint instead of a reply prompt.
		Screens.tap(list, 0);
		assertEquals(qa.getString(R.string.discover_classroom_question_hint), ((EditText) qa.findViewById(R.id.et_fcomment)).getHint().toString());
		// A request that must never be stored gives nothing to await, so a short sleep leaves time
		// for any praise request to land before the flower list is checked empty.
		Thread.sleep(200);
		assertTrue(server.store().questionflowers.isEmpty());
	}

	@Test
	public void polledMessagesPageBothWays() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		CChatRoomNewActivity room = PolledRoomTest.enter(6);
		// The speaker list starts with five messages; listener messages 3 and 7 go to the other
		// list.
		Host.await(() -> PolledRoomTest.ids(room, R.id.speaker_chat_list).size() == 5);
		ListView speakers = room.findViewById(R.id.speaker_chat_list);

		// older: the pull brings the page before the first
		PolledRoomTest.pull(speakers);
		// Pulling the speaker list loads the page before the first, giving seven ids in ascending
		// order.
		Host.await(() -> PolledRoomTest.ids(room, R.id.speaker_chat_list).size() == 7);
		assertEquals(List.of(1L, 2L, 4L, 5L, 6L, 8L, 9L), PolledRoomTest.ids(room, R.id.speaker_chat_list));

		// newer: seven more from the speaker come in pages of five while the server has more
		for (long id = 10; id <= 16; id++) {
			// Adds seven speaker messages, ids 10 to 16, from user 10001 with type 1 in room 6.
			Store.ForumMsg m = new Store.ForumMsg();
			m.id = id;
			m.forumid = 6;
			m.snduserid = 10001;
			m.msgtype = 1;
			m.msgtxt = "第" + id + "条";
			server.store().forummsgs.add(m);
		}
		// Load-more fetches pages until the server has no more, so all seven appear after the
		// first seven, and the listener list stays the same.
		Screens.more(speakers);
		Host.await(() -> PolledRoomTest.ids(room, R.id.speaker_chat_list).size() == 14);
		assertEquals(LongStream.rangeClosed(10, 16).boxed().toList(), PolledRoomTest.ids(room, R.id.speaker_chat_list).subList(7, 14));
		assertEquals(List.of(3L, 7L), PolledRoomTest.ids(room, R.id.listener_chat_list));
	}
}

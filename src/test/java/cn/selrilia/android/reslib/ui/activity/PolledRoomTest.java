package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.ForumMsg;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.widget.imageindicator.ImageIndicatorView;

import apiserver.Store;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The room whose messages the app polls from the server: joining through the server, the first pages, sending
 * text, voice, pictures and faces that come back through the poll.
 */
@RunWith(RobolectricTestRunner.class)
public class PolledRoomTest {

	@Rule
	public final Host.Server server = new Host.Server();

	/** Enter on the room's detail page (the server-joined kind): the server lets the member in and the room opens. */
	static CChatRoomNewActivity enter(long forumid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumDetailNewActivity.class).putExtra("forum_id", forumid);
		ForumDetailNewActivity detail = Screens.open(ForumDetailNewActivity.class, intent);
		ListView items = detail.findViewById(R.id.lv_forum_detail);
		Host.await(() -> items.getAdapter().getCount() > 1);
		detail.findViewById(R.id.btn_enter).performClick();
		Host.await(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
		return Screens.open(CChatRoomNewActivity.class, shadowOf(detail).getNextStartedActivity());
	}

	/** The messages a list shows, in order. */
	static List<ForumMsg> shown(CChatRoomNewActivity room, int id) {
		return Screens.items(room.findViewById(id), ForumMsg.class);
	}

	static List<Long> ids(CChatRoomNewActivity room, int id) {
		return shown(room, id).stream().map(ForumMsg::getId).toList();
	}

	/** A pull down from the top of the list, past its header. */
	static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 700, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 700, 0));
	}

	/** The device's recorder writes the clip being recorded (the newest file of the app's voice folder). */
	static void record() throws Exception {
		File[] clips = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice").listFiles();
		File clip = java.util.Arrays.stream(clips).max(java.util.Comparator.comparingLong(File::lastModified)).orElseThrow();
		Files.write(clip.toPath(), "#!AMR\n voice".getBytes(StandardCharsets.US_ASCII));
	}

	/** The last message the server keeps for the room, once it is the nth. */
	Store.ForumMsg stored(int n) throws Exception {
		Host.await(() -> server.store().forummsgs.size() == n);
		return server.store().forummsgs.get(n - 1);
	}

	@Test
	public void listenerJoinsThroughTheServerAndChats() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		CChatRoomNewActivity room = enter(6);
		assertTrue(ForumsTest.forum(server, 6).members.contains(10003L));

		// the first polls: the newest five of the speaker's and guests' messages, the listeners' two
		Host.await(() -> ids(room, R.id.speaker_chat_list).size() == 5 && ids(room, R.id.listener_chat_list).size() == 2);
		assertEquals(List.of(4L, 5L, 6L, 8L, 9L), ids(room, R.id.speaker_chat_list));
		assertEquals(List.of(3L, 7L), ids(room, R.id.listener_chat_list));

		// text goes to the server and comes back through the poll, into the listeners' list
		int n = server.store().forummsgs.size();
		room.findViewById(R.id.bottom_to_txt).performClick();
		EditText input = room.findViewById(R.id.et_mess);
		input.setText("老师讲得真好");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		Store.ForumMsg text = stored(++n);
		assertEquals(1, text.msgtype);
		assertEquals(10003, text.snduserid);
		Host.await(() -> ids(room, R.id.listener_chat_list).contains(text.id));
		assertEquals("老师讲得真好", shown(room, R.id.listener_chat_list).get(2).getMsgtxt());

		// a voice clip: its file is uploaded first
		room.findViewById(R.id.bottom_to_voice).performClick();
		room.findViewById(R.id.btn_record).performClick();
		record();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		room.findViewById(R.id.btn_stop).performClick();
		room.findViewById(R.id.btn_send).performClick();
		Store.ForumMsg voice = stored(++n);
		assertEquals(3, voice.msgtype);
		assertTrue(voice.length > 0);
		assertEquals(Integer.valueOf(3), server.store().uploads.get(voice.filename));
		Host.await(() -> ids(room, R.id.listener_chat_list).contains(voice.id));

		// a picture from the camera roll, then a face
		ChatRoomTest.pickPicture(room);
		Store.ForumMsg picture = stored(++n);
		assertEquals(2, picture.msgtype);
		assertTrue(server.store().files.containsKey(picture.filename));
		Screens.tap(room.findViewById(R.id.gv_more), 1);
		ImageIndicatorView faces = room.findViewById(R.id.more_face_indicator);
		Screens.tap((GridView) faces.getViewList().get(0), 0);
		Store.ForumMsg face = stored(++n);
		assertEquals(2, face.msgtype);
		Host.await(() -> ids(room, R.id.listener_chat_list).containsAll(List.of(picture.id, face.id)));

		// an article picked in the search; the speaker's article opens in the viewer
		Resource article = ChatRoomTest.pickArticle(room, "春天");
		Store.ForumMsg shared = stored(++n);
		assertEquals(6, shared.msgtype);
		assertEquals(article.getResid(), shared.resid);
		assertTrue(shared.jsonext.contains(article.getTitle()));
		Host.await(() -> ids(room, R.id.listener_chat_list).contains(shared.id));
		ListView speakers = room.findViewById(R.id.speaker_chat_list);
		int seeded = ids(room, R.id.speaker_chat_list).indexOf(4L);
		Screens.row(speakers, seeded).findViewById(R.id.v_article).performClick();
		Host.await(() -> shadowOf(room).peekNextStartedActivity() != null);
		assertEquals(101L, shadowOf(room).getNextStartedActivity().getLongExtra("para6", 0));
	}

	/** Enter on a hardware keyboard (its key down and its key up) sends the text once. */
	@Test
	public void enterKeySendsTheTextOnce() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		CChatRoomNewActivity room = enter(6);
		int n = server.store().forummsgs.size();
		room.findViewById(R.id.bottom_to_txt).performClick();
		EditText input = room.findViewById(R.id.et_mess);
		input.setText("老师讲得真好");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Host.await(() -> server.store().forummsgs.size() > n);
		Host.await(() -> ids(room, R.id.listener_chat_list).contains(server.store().forummsgs.get(n).id));
		assertEquals(n + 1, server.store().forummsgs.size());
	}
}

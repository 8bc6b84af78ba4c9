package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.Screens.confirm;
import static cn.selrilia.android.reslib.ui.activity.Screens.row;
import static cn.selrilia.android.reslib.ui.activity.Screens.tap;
import static cn.selrilia.android.reslib.ui.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.CameraRoll;
import cn.selrilia.android.reslib.Chat;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.service.ThirdService;
import cn.selrilia.android.widget.imageindicator.ImageIndicatorView;

import apiserver.ApiServer;
import apiserver.Store;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * A lecture room on the chat hub: entering from the detail page, chatting with the other members, the speaker's
 * side, and managing members.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

	@Rule
	public final Host.Server server = new Host.Server();
	private ThirdService third;

	@Before
	public void setUp() throws Exception {
		// the device plays whatever sound or video file it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Runs the main looper, its clock moving, until the condition holds. */
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/** Waits for the requests the screens started (the app's tasks run one after another) to have answered. */
	static void settle() throws Exception {
		AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute();
		Host.await(() -> last.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Signs in, and the chat service comes up as the app starts it. */
	void signIn(String account, String password) throws Exception {
		Accounts.signIn(account, password);
		if (third == null) third = Host.startRecorded(ThirdService.class);
	}

	/** Enter on the room's detail page: the app joins the hub room and opens the chat room it returns. */
	static CChatRoomActivity enter(long forumid) throws Exception {
		ForumDetailActivity detail = ForumsTest.detail(forumid);
		detail.findViewById(R.id.btn_enter).performClick();
		until(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals(CChatRoomActivity.class.getName(), open.getComponent().getClassName());
		return Screens.open(CChatRoomActivity.class, open);
	}

	static ListView list(Activity room, int id) {
		return room.findViewById(id);
	}

	/** The message the member receives after the first n. */
	static EMMessage next(Chat.Member member, int n) throws Exception {
		Host.await(() -> member.received.size() > n);
		return member.received.get(n);
	}

	/**
	 * The article picker as a room's "more" grid opens it: an empty search refused, then a search, its first result
	 * picked and confirmed, handed back to the room. Returns the article picked.
	 */
	static Resource pickArticle(Activity room, String keyword) throws Exception {
		tap(room.findViewById(R.id.gv_more), 2);
		Intent search = shadowOf(room).getNextStartedActivity();
		CArticleSearchActivity picker = Screens.open(CArticleSearchActivity.class, search);
		EditText box = picker.findViewById(R.id.et_search);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入关键字搜索", ShadowToast.getTextOfLatestToast());
		box.setText(keyword);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView found = picker.findViewById(R.id.lv_articles);
		int first = found.getHeaderViewsCount();
		Host.await(() -> found.getItemAtPosition(first) instanceof Resource);
		Resource article = (Resource) found.getItemAtPosition(first);
		tap(found, 0);
		confirm();
		shadowOf(room).receiveResult(search, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return article;
	}

	/** A picture of the camera roll, picked in the chooser that a room's "more" grid opens, handed back to the room. */
	static void pickPicture(Activity room) throws Exception {
		CameraRoll.take(1);
		room.findViewById(R.id.bottom_to_more).performClick();
		tap(room.findViewById(R.id.gv_more), 0);
		Intent choose = shadowOf(room).getNextStartedActivity();
		CImgsChooserActivity chooser = Screens.open(CImgsChooserActivity.class, choose);
		GridView images = chooser.findViewById(R.id.gv_imgs);
		Host.await(() -> images.getCount() == 1);
		row(images, 0).findViewById(R.id.id_item_image).performClick();
		chooser.findViewById(R.id.tv_confirm).performClick();
		shadowOf(room).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/** How many messages the app's client keeps with the room. */
	static int conversation(String room) {
		return EMClient.getInstance().chatManager().getConversation(room, null, true).getAllMsgCount();
	}

	@Test
	public void listenerJoinsAndChats() throws Exception {
		signIn("13900000003", "abc123");
		CChatRoomActivity room = enter(1);
		Host.await(() -> "在线人数：3".equals(((TextView) room.findViewById(R.id.tv_member_num)).getText().toString()));
		Chat.Member speaker = new Chat.Member("10001", "张老师").join("forum1");
		Chat.Member manager = new Chat.Member("10002", "李老师").join("forum1");

		// the speaker's words come to the speaker list, the others' to the listener list
		ListView speakers = list(room, R.id.speaker_chat_list), listeners = list(room, R.id.listener_chat_list);
		assertEquals(0, speaker.say("forum1", true, "同学们好"));
		Host.await(() -> speakers.getCount() == 1);
		assertEquals("同学们好", text(row(speakers, 0), R.id.tv_chatcontent));
		assertEquals("【主讲人】", text(row(speakers, 0), R.id.tv_tag));
		assertEquals(0, manager.say("forum1", true, "欢迎"));
		Host.await(() -> listeners.getCount() == 1);
		assertTrue(room.findViewById(R.id.iv_chat_room_mess_tip).isShown());

		// text: sent to the room with the sender's name
		int n = speaker.received.size();
		room.findViewById(R.id.bottom_to_txt).performClick();
		EditText input = room.findViewById(R.id.et_mess);
		input.setText("老师好");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		EMMessage said = next(speaker, n++);
		assertEquals("老师好", ((EMTextMessageBody) said.getBody()).getMessage());
		assertEquals("小王", said.getStringAttribute("user_nick"));
		Host.await(() -> "消息发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// empty text sends nothing
		int kept = conversation("forum1");
		input.setText("");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(kept, conversation("forum1"));

		// a voice clip recorded for two seconds
		room.findViewById(R.id.bottom_to_voice).performClick();
		room.findViewById(R.id.btn_record).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		room.findViewById(R.id.btn_stop).performClick();
		String seconds = ((TextView) room.findViewById(R.id.tv_record_time)).getText().toString();
		room.findViewById(R.id.btn_send).performClick();
		EMMessage voice = next(speaker, n++);
		assertEquals(EMMessage.Type.VOICE, voice.getType());
		assertEquals(seconds, String.valueOf(((EMVoiceMessageBody) voice.getBody()).getLength()));

		// a picture from the camera roll
		pickPicture(room);
		assertEquals(EMMessage.Type.IMAGE, next(speaker, n++).getType());

		// a face
		tap(room.findViewById(R.id.gv_more), 1);
		ImageIndicatorView faces = room.findViewById(R.id.more_face_indicator);
		tap((GridView) faces.getViewList().get(0), 0);
		assertEquals(EMMessage.Type.IMAGE, next(speaker, n++).getType());

		// an article picked in the search
		Resource article = pickArticle(room, "春天");
		EMMessage shared = next(speaker, n++);
		assertEquals(article.getResid(), shared.getIntAttribute("resid"));
		assertEquals(article.getTitle(), shared.getStringAttribute("restitle"));
		// the speaker's article opens in the viewer
		EMMessage lesson = Chat.message(EMMessage.Type.TXT, "forum1", true, new EMTextMessageBody(""));
		lesson.setAttribute("resid", 105);
		lesson.setAttribute("restitle", "绘本：好饿的毛毛虫");
		lesson.setAttribute("resiconfile", "doc105.png");
		assertEquals(0, speaker.send(lesson));
		Host.await(() -> speakers.getCount() == 2);
		row(speakers, 1).findViewById(R.id.v_article).performClick();
		Host.await(() -> shadowOf(room).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(room).getNextStartedActivity();
		assertEquals("cn.selrilia.android.reslib.action.ui.viewer", viewer.getAction());
		assertEquals("绘本：好饿的毛毛虫", viewer.getStringExtra("para5"));
		assertEquals(105L, viewer.getLongExtra("para6", 0));

		// a voice message from another member plays when tapped
		File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.amr");
		clip.createNewFile();
		assertEquals(0, manager.send(Chat.message(EMMessage.Type.VOICE, "forum1", true, new EMVoiceMessageBody(clip, 4))));
		Host.await(() -> listeners.getCount() == 2);
		room.findViewById(R.id.v_chat_room).performClick();
		View voicerow = row(listeners, listeners.getCount() - 1);
		assertEquals("4\"", text(voicerow, R.id.tv_length));
		voicerow.findViewById(R.id.iv_voice).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.voice_from_icon, shadowOf(((ImageView) voicerow.findViewById(R.id.iv_voice)).getDrawable()).getCreatedFromResId());

		// the video goes full screen and comes back where it was left
		VideoView video = room.findViewById(R.id.v_video);
		assertTrue(video.isShown());
		MediaPlayer media = new MediaPlayer();
		media.setDataSource("http://127.0.0.1:" + ApiServer.PORT + "/file/forum1.mp4");
		media.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(media);
		room.findViewById(R.id.iv_full_screen).performClick();
		Intent full = shadowOf(room).getNextStartedActivity();
		assertEquals(CVideoFullScreenActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + ApiServer.PORT + "/file/forum1.mp4", full.getStringExtra("video_url"));
		CVideoFullScreenActivity player = Screens.open(CVideoFullScreenActivity.class, full);
		VideoView big = player.findViewById(R.id.v_video);
		shadowOf(big).getOnPreparedListener().onPrepared(media);
		big.seekTo(20000);
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(room).receiveResult(full, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		assertEquals(20000, ((SeekBar) room.findViewById(R.id.seekbar_player)).getProgress());

		// leaving: nothing more comes from the room
		room.findViewById(R.id.title_left_btn).performClick();
		confirm();
		assertTrue(room.isFinishing());
		kept = conversation("forum1");
		assertEquals(0, speaker.say("forum1", true, "下课"));
		assertEquals(0, manager.say("forum1", true, "再见"));
		Thread.sleep(200);
		assertEquals(kept, conversation("forum1"));
	}

	/** A chat room screen started by its intent, as the detail page starts the room, the app joined to the room. */
	static <T extends Activity> T open(Class<T> screen, long forumid, long speakerid) throws Exception {
		ForumsTest.detail(forumid);
		Chat.signInApp();
		Chat.joinApp("forum" + forumid);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("forum_id", forumid)
				.putExtra("forum_speaker_id", speakerid).putExtra("forum_chatroom_id", "forum" + forumid);
		return Screens.open(screen, intent);
	}

	/** The course is closed from the title bar; the server keeps status 3. */
	void close(Activity room, long forumid) throws Exception {
		assertTrue(room.findViewById(R.id.title_right_btn).isShown());
		room.findViewById(R.id.title_right_btn).performClick();
		confirm();
		Host.await(room::isFinishing);
		assertEquals("成功关闭课程", ShadowToast.getTextOfLatestToast());
		assertEquals(3, ForumsTest.forum(server, forumid).status);
	}

	@Test
	public void speakerAndManagersRunTheCourse() throws Exception {
		// the speaker enters room 1 and closes the course: its detail then shows it ended
		signIn("13800000001", "123456");
		CChatRoomActivity room = enter(1);
		close(room, 1);
		ForumDetailActivity ended = ForumsTest.detail(1);
		assertTrue(ForumsTest.footer(ended, R.id.ll_finish));
		assertEquals(View.GONE, ended.findViewById(R.id.btn_enter).getVisibility());

		// a manager's screen of room 2: the speaker's list, the listeners' list, sending, closing
		ChatRoomActivity managed = open(ChatRoomActivity.class, 2, 10002);
		// Back on the message strip asks before leaving; the room stays while it asks and after a cancel
		Screens.back(managed);
		AlertDialog leave = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要离开讲堂吗？", shadowOf(leave).getTitle().toString());
		leave.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(!managed.isFinishing());
		Chat.Member speaker = new Chat.Member("10002", "李老师").join("forum2");
		Chat.Member listener = new Chat.Member("10003", "小王").join("forum2");
		assertEquals(0, speaker.say("forum2", true, "开始上课"));
		Host.await(() -> list(managed, R.id.list).getCount() == 1);
		assertEquals(0, listener.say("forum2", true, "老师好"));
		Host.await(() -> list(managed, R.id.list_listener).getCount() == 1);
		assertEquals("老师好", ((TextView) managed.findViewById(R.id.tv_show_newest_mess)).getText().toString());
		managed.findViewById(R.id.btn_to_send_txt).performClick();
		((EditText) managed.findViewById(R.id.et_send_txt)).setText("请安静");
		managed.findViewById(R.id.btn_send_txt).performClick();
		assertEquals("请安静", ((EMTextMessageBody) next(listener, 1).getBody()).getMessage());
		managed.findViewById(R.id.btn_send_txt).performClick();
		assertEquals("消息内容不能为空", ShadowToast.getTextOfLatestToast());
		close(managed, 2);

		// the speaker's own screen of room 4: sending with Enter, receiving, closing
		signIn("13800000002", "654321");
		ChatRoomSpeakerActivity own = open(ChatRoomSpeakerActivity.class, 4, 10002);
		listener.join("forum4");
		own.findViewById(R.id.iv_voice_to_text).performClick();
		EditText input = own.findViewById(R.id.et_send_txt);
		input.setText("第一讲");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("第一讲", ((EMTextMessageBody) next(listener, 2).getBody()).getMessage());
		assertEquals(0, listener.say("forum4", true, "明白"));
		Host.await(() -> list(own, R.id.chat_list).getCount() == 2);
		close(own, 4);
	}

	/** Long press on the avatar of the listener list's last row: the member's status comes, then the menu's item. */
	static void manage(CChatRoomActivity room, String item) throws Exception {
		ListView listeners = list(room, R.id.listener_chat_list);
		Dialog before = ShadowAlertDialog.getLatestDialog();
		row(listeners, listeners.getCount() - 1).findViewById(R.id.iv_user_logo).performLongClick();
		Host.await(() -> ShadowAlertDialog.getLatestDialog() != before);
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("管理成员", shadowOf(menu).getTitle().toString());
		CharSequence[] items = shadowOf(menu).getItems();
		int at = java.util.Arrays.asList(items).indexOf(item);
		assertTrue(item + " offered", at >= 0);
		shadowOf(menu).clickOnItem(at);
	}

	/**
	 * Signs in and enters room 1, where listener 10003 asks a question; the question's avatar menu mutes the asker,
	 * which reaches the server's muted list.
	 */
	CChatRoomActivity muteAsker(String account, String password) throws Exception {
		signIn(account, password);
		CChatRoomActivity room = enter(1);
		Chat.Member listener = new Chat.Member("10003", "小王").join("forum1");
		assertEquals(0, listener.say("forum1", true, "我有个问题"));
		Host.await(() -> list(room, R.id.listener_chat_list).getCount() == 1);
		room.findViewById(R.id.v_chat_room).performClick();
		manage(room, "禁言");
		Host.await(() -> "成功对该用户禁言".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(java.util.List.of(10003L), ForumsTest.forum(server, 1).muted);
		return room;
	}

	@Test
	public void managerManagesMembersAndListenerCannot() throws Exception {
		// a manager who is not the speaker gets the menu on a listener's avatar
		muteAsker("13800000002", "654321");

		// a listener gets none on a manager's
		signIn("13900000003", "abc123");
		CChatRoomActivity heard = enter(1);
		Chat.Member manager = new Chat.Member("10002", "李老师").join("forum1");
		assertEquals(0, manager.say("forum1", true, "请安静"));
		ListView listeners = list(heard, R.id.listener_chat_list);
		Host.await(() -> listeners.getCount() == 1);
		heard.findViewById(R.id.v_chat_room).performClick();
		Dialog before = ShadowAlertDialog.getLatestDialog();
		row(listeners, 0).findViewById(R.id.iv_user_logo).performLongClick();
		settle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void speakerManagesMembers() throws Exception {
		CChatRoomActivity room = muteAsker("13800000001", "123456");
		Store.Forum forum = ForumsTest.forum(server, 1);
		manage(room, "解除禁言");
		Host.await(() -> "成功对该用户解除禁言".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(forum.muted.isEmpty());
		manage(room, "移出讲堂");
		Host.await(() -> "成功踢出该用户".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(java.util.List.of(10003L), forum.kicked);

		// the member put out can't come back in
		signIn("13900000003", "abc123");
		ForumDetailActivity detail = ForumsTest.detail(1);
		settle();
		detail.findViewById(R.id.btn_enter).performClick();
		until(() -> ShadowToast.showedToast("您已被踢出聊天室，暂时无法进入"));
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}
}

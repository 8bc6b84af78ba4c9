package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.CameraRoll;
import cn.selrilia.android.reslib.Chat;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.service.ThirdService;


import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Help and feedback: a chat with the support account through the hub, its FAQ shortcuts, pictures from the camera
 * and the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class CFeedBackActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();
	private ThirdService third;
	private Chat.Member support;

	/** 小王 signed in to the app and the chat, the support account kefu01 on the hub: his feedback screen. */
	private CFeedBackActivity openWithSupport() throws Exception {
		Accounts.signIn("13900000003", "abc123");
		third = Host.startRecorded(ThirdService.class);
		Chat.signInApp();
		support = new Chat.Member("kefu01", "客服");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CFeedBackActivity.class).putExtra("to_chat_user_name", "kefu01");
		return Screens.open(CFeedBackActivity.class, intent);
	}

	@Test
	public void chatWithSupport() throws Exception {
		CFeedBackActivity feedback = openWithSupport();
		ListView chats = feedback.findViewById(R.id.lv_chats);
		EditText input = feedback.findViewById(R.id.et_send_txt);

		// a question of the FAQ fills the input; sent as text to the support account
		feedback.findViewById(R.id.iv_questions).performClick();
		GridView faqs = feedback.findViewById(R.id.gv_questions);
		Host.await(() -> faqs.getCount() == server.store().kefufaqs.size());
		Screens.tap(faqs, 0);
		assertEquals(server.store().kefufaqs.get(0), input.getText().toString());
		assertEquals(View.VISIBLE, feedback.findViewById(R.id.btn_send).getVisibility());
		feedback.findViewById(R.id.btn_send).performClick();
		EMMessage asked = ChatRoomTest.next(support, 0);
		assertEquals(server.store().kefufaqs.get(0), ((EMTextMessageBody) asked.getBody()).getMessage());
		Host.await(() -> "消息发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// empty text is refused
		feedback.findViewById(R.id.btn_send).performClick();
		assertEquals("发送的内容不能为空", ShadowToast.getTextOfLatestToast());

		// a photo from the camera, written where the screen asked (the file the media store indexed for it)
		CameraRoll.take(1);
		feedback.findViewById(R.id.iv_more).performClick();
		Screens.tap(feedback.findViewById(R.id.gv_more), 0);
		Intent camera = shadowOf(feedback).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (Cursor shot = feedback.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media.DATA},
				"_id=?", new String[] {output.getLastPathSegment()}, null)) {
			shot.moveToFirst();
			Files.write(new File(shot.getString(0)).toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		}
		shadowOf(feedback).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(EMMessage.Type.IMAGE, ChatRoomTest.next(support, 1).getType());

		// a picture of the gallery
		feedback.findViewById(R.id.iv_more).performClick();
		Screens.tap(feedback.findViewById(R.id.gv_more), 1);
		Intent gallery = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
		shadowOf(feedback).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(EMMessage.Type.IMAGE, ChatRoomTest.next(support, 2).getType());

		// the support account's reply appears
		int shown = chats.getCount();
		assertEquals(0, support.say("10003", false, "您好，收藏在文章页右上角"));
		Host.await(() -> chats.getCount() == shown + 1);
		View reply = chats.getAdapter().getView(chats.getCount() - 1, null, chats);
		assertEquals("您好，收藏在文章页右上角", ((TextView) reply.findViewById(R.id.tv_chatcontent)).getText().toString());

		// clearing the conversation
		feedback.findViewById(R.id.title_right_btn).performClick();
		Screens.confirm();
		assertEquals(0, chats.getCount());
	}

	/** A gallery picture that the media store has no row for: the screen stays and sends nothing. */
	@Test
	public void galleryPictureWithoutRowSendsNothing() throws Exception {
		CFeedBackActivity feedback = openWithSupport();
		CameraRoll.take(0);
		feedback.findViewById(R.id.iv_more).performClick();
		Screens.tap(feedback.findViewById(R.id.gv_more), 1);
		Intent gallery = shadowOf(feedback).getNextStartedActivity();
		Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
		shadowOf(feedback).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(feedback.isFinishing());
		assertEquals(0, ((ListView) feedback.findViewById(R.id.lv_chats)).getCount());
		assertTrue(support.received.isEmpty());
	}
}

package cn.selrilia.android.reslib;


import cc.zuv.digest.DigestCoder;

import cn.selrilia.android.reslib.event.LoginHuanXinReqEvent;
import cn.selrilia.android.reslib.event.LoginHuanXinResEvent;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;


/**
 * The chat's other side in tests: other users of the chat hub (a second device each), signing the app in to the hub
 * as ThirdService does on its request.
 */
public final class Chat {

	private Chat() {
	}

	/** The hub password the app signs in with for a user id (ThirdService's digest). */
	static String password(String userid) {
		return DigestCoder.getDigestStr("MD5", userid + "<HUANXIN_PASSWORD_SALT>");
	}

	static <T> T await(CompletableFuture<T> future) throws Exception {
		return future.get(10, TimeUnit.SECONDS);
	}

	/** Another user of the hub, on a device of its own (the app there), keeping what it receives. */
	public static final class Member implements EMMessageListener {
		public final EMClient client = new EMClient();
		public final List<EMMessage> received = new CopyOnWriteArrayList<>();
		private final String nick;

		public Member(String userid, String nick) throws Exception {
			this.nick = nick;
			CompletableFuture<Integer> done = new CompletableFuture<>();
			client.login(userid, password(userid), callback(done));
			if (await(done) != 0) throw new AssertionError("hub sign-in refused: " + userid);
			client.chatManager().addMessageListener(this);
		}

		public Member join(String room) throws Exception {
			CompletableFuture<Integer> done = new CompletableFuture<>();
			client.chatroomManager().joinChatRoom(room, new EMValueCallBack<EMChatRoom>() {
				public void onSuccess(EMChatRoom value) { done.complete(0); }
				public void onError(int error, String errorMsg) { done.complete(error); }
			});
			if (await(done) != 0) throw new AssertionError("join refused: " + room);
			return this;
		}

		/** Sends with the sender's name, as the app does, and waits for the hub's answer (0 when delivered). */
		public int send(EMMessage message) throws Exception {
			CompletableFuture<Integer> done = new CompletableFuture<>();
			message.setAttribute("user_logo_url", "");
			message.setAttribute("user_nick", nick);
			message.setMessageStatusCallback(callback(done));
			client.chatManager().sendMessage(message);
			return await(done);
		}

		public int say(String to, boolean room, String text) throws Exception {
			return send(message(EMMessage.Type.TXT, to, room, new EMTextMessageBody(text)));
		}

		public void onMessageReceived(List<EMMessage> list) { received.addAll(list); }
		public void onCmdMessageReceived(List<EMMessage> list) { }
		public void onMessageReadAckReceived(List<EMMessage> list) { }
		public void onMessageDeliveryAckReceived(List<EMMessage> list) { }
		public void onMessageChanged(EMMessage message, Object change) { }
	}

	public static EMMessage message(EMMessage.Type type, String to, boolean room, com.hyphenate.chat.EMMessageBody body) {
		EMMessage message = EMMessage.createSendMessage(type);
		message.setChatType(room ? EMMessage.ChatType.ChatRoom : EMMessage.ChatType.Chat);
		message.setReceipt(to);
		message.addBody(body);
		return message;
	}

	static EMCallBack callback(CompletableFuture<Integer> done) {
		return new EMCallBack() {
			public void onSuccess() { done.complete(0); }
			public void onError(int code, String error) { done.complete(code); }
			public void onProgress(int progress, String status) { }
		};
	}

	/** Asks for the app's hub sign-in as its screens do (ThirdService answers) and waits for the answer. */
	public static void signInApp() throws Exception {
		Answer answer = new Answer();
		EventBus.getDefault().register(answer);
		try {
			EventBus.getDefault().post(new LoginHuanXinReqEvent(1));
			if (await(answer.done) != 1) throw new AssertionError("hub sign-in failed");
		} finally {
			EventBus.getDefault().unregister(answer);
		}
	}

	/** Takes ThirdService's answer to a sign-in request. */
	public static final class Answer {
		final CompletableFuture<Integer> done = new CompletableFuture<>();

		public void onEvent(LoginHuanXinResEvent event) {
			done.complete(event.getResultcode());
		}
	}

	/** The app's client joins a room, as the detail page does before it opens the room. */
	public static void joinApp(String room) throws Exception {
		CompletableFuture<Integer> done = new CompletableFuture<>();
		EMClient.getInstance().chatroomManager().joinChatRoom(room, new EMValueCallBack<EMChatRoom>() {
			public void onSuccess(EMChatRoom value) { done.complete(0); }
			public void onError(int error, String errorMsg) { done.complete(error); }
		});
		if (await(done) != 0) throw new AssertionError("join refused: " + room);
	}
}

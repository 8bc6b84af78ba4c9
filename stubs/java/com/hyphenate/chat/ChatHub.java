/*
 * Stand-in for the Hyphenate (Huanxin) chat server: an in-process hub. Accounts sign in with a
 * user name and password (a name is registered by its first sign-in), one client per account (a
 * later sign-in elsewhere ends the earlier session); clients join chat rooms; a message sent to a
 * room reaches every other member, one sent to a user reaches that user's client (kept until the
 * user signs in). Attachments are stored by the hub and served back by file:// URLs. Requests run
 * on the hub's own thread, as do the callbacks and deliveries.
 */
package com.hyphenate.chat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ChatHub
{
	static final int OK = 0;
	static final int ERR_ACCOUNT = 101;
	static final int ERR_SIGNED_OUT = 201;
	static final int ERR_PASSWORD = 202;
	static final int ERR_ATTACHMENT = 400;
	static final int ERR_RECEIPT = 600;
	static final int ERR_NOT_MEMBER = 603;

	private static final String FILE_SCHEME = "file://";

	private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "ChatHub");
		thread.setDaemon(true);
		return thread;
	});
	private static final Map<String, String> passwords = new HashMap<>();
	private static final Map<String, EMClient> sessions = new HashMap<>();
	private static final Map<String, EMChatRoom> rooms = new HashMap<>();
	private static final Map<String, List<EMMessage>> pending = new HashMap<>();
	private static final File store = new File(System.getProperty("java.io.tmpdir"), "chathub");

	private ChatHub()
	{
	}

	static void run(Runnable request)
	{
		executor.execute(request);
	}

	static String text(int code)
	{
		switch (code)
		{
		case ERR_ACCOUNT: return "用户名或密码为空";
		case ERR_SIGNED_OUT: return "用户未登录";
		case ERR_PASSWORD: return "用户名或密码错误";
		case ERR_ATTACHMENT: return "附件不存在";
		case ERR_RECEIPT: return "接收方为空";
		case ERR_NOT_MEMBER: return "未加入聊天室";
		default: return "";
		}
	}

	static synchronized int signIn(EMClient client, String name, String password)
	{
		if (name == null || name.isEmpty() || password == null || password.isEmpty())
		{
			return ERR_ACCOUNT;
		}
		String known = passwords.get(name);
		if (known != null && !known.equals(password))
		{
			return ERR_PASSWORD;
		}
		passwords.put(name, password);
		signOut(client);
		EMClient former = sessions.put(name, client);
		if (former != null)
		{
			leaveAll(former);
		}
		client.user = name;
		return OK;
	}

	static synchronized void signOut(EMClient client)
	{
		if (client.user != null && sessions.get(client.user) == client)
		{
			sessions.remove(client.user);
		}
		leaveAll(client);
		client.user = null;
	}

	private static void leaveAll(EMClient client)
	{
		for (EMChatRoom room : rooms.values())
		{
			room.members.remove(client);
		}
	}

	private static boolean signedIn(EMClient client)
	{
		return client.user != null && sessions.get(client.user) == client;
	}

	static synchronized int join(EMClient client, String roomid)
	{
		if (!signedIn(client))
		{
			return ERR_SIGNED_OUT;
		}
		if (roomid == null || roomid.isEmpty())
		{
			return ERR_RECEIPT;
		}
		rooms.computeIfAbsent(roomid, id -> new EMChatRoom()).members.add(client);
		return OK;
	}

	static synchronized EMChatRoom room(String roomid)
	{
		return rooms.get(roomid);
	}

	static synchronized void leave(EMClient client, String roomid)
	{
		EMChatRoom room = rooms.get(roomid);
		if (room != null)
		{
			room.members.remove(client);
		}
	}

	/**
	 * Sends on behalf of the client and delivers the copies; answers OK or an error code.
	 */
	static int send(EMClient client, EMMessage message)
	{
		List<EMClient> receivers = new ArrayList<>();
		EMMessageBody rbody = message.getBody();
		synchronized (ChatHub.class)
		{
			if (!signedIn(client))
			{
				return ERR_SIGNED_OUT;
			}
			String to = message.getTo();
			if (to == null || to.isEmpty())
			{
				return ERR_RECEIPT;
			}
			EMChatRoom room = message.chatType() == EMMessage.ChatType.ChatRoom ? rooms.get(to) : null;
			if (message.chatType() == EMMessage.ChatType.ChatRoom && (room == null || !room.members.contains(client)))
			{
				return ERR_NOT_MEMBER;
			}
			if (rbody instanceof EMFileMessageBody)
			{
				File copy = keep((EMFileMessageBody) rbody, message.getMsgId());
				if (copy == null)
				{
					return ERR_ATTACHMENT;
				}
				rbody = ((EMFileMessageBody) rbody).stored(copy);
			}
			message.setFrom(client.user);
			if (room != null)
			{
				receivers.addAll(room.members);
				receivers.remove(client);
			}
			else if (sessions.containsKey(to))
			{
				receivers.add(sessions.get(to));
			}
			else
			{
				pending.computeIfAbsent(to, name -> new ArrayList<>()).add(message.received(rbody));
			}
		}
		for (EMClient receiver : receivers)
		{
			receiver.chatManager().receive(message.received(rbody));
		}
		return OK;
	}

	/**
	 * Hands a freshly signed-in client what was sent to its user while nobody was signed in.
	 */
	static void deliverPending(EMClient client)
	{
		List<EMMessage> messages;
		synchronized (ChatHub.class)
		{
			messages = signedIn(client) ? pending.remove(client.user) : null;
		}
		if (messages != null)
		{
			for (EMMessage message : messages)
			{
				client.chatManager().receive(message);
			}
		}
	}

	/**
	 * Stores a copy of the attachment and sets its remote URL; null when the file is missing.
	 */
	private static File keep(EMFileMessageBody body, String msgid)
	{
		File source = new File(body.getLocalUrl());
		File copy = new File(store, msgid + "-" + source.getName());
		try
		{
			store.mkdirs();
			Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			return null;
		}
		body.remoteurl = FILE_SCHEME + copy.getAbsolutePath();
		return copy;
	}

	/**
	 * The stored file a remote URL names, or null when the hub holds no such file.
	 */
	static File stored(String remoteurl)
	{
		if (remoteurl == null || !remoteurl.startsWith(FILE_SCHEME))
		{
			return null;
		}
		File file = new File(remoteurl.substring(FILE_SCHEME.length()));
		return file.isFile() ? file : null;
	}
}

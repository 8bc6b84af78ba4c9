/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMChatManager: one client's sending, receiving
 * and conversations on the in-process chat hub (ChatHub). A sent message joins its conversation at
 * once (in progress), then the hub's thread sends it and reports to its status callback; what
 * others send arrives on the hub's thread, joins its conversation (commands excepted) and goes to
 * the registered listeners.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager
{
	private final EMClient client;
	private final CopyOnWriteArrayList<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, EMConversation> conversations = new HashMap<>();

	EMChatManager(EMClient client)
	{
		this.client = client;
	}

	public void addMessageListener(EMMessageListener listener)
	{
		listeners.addIfAbsent(listener);
	}

	public void removeMessageListener(EMMessageListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Sends a new message, or again one whose sending failed.
	 */
	public void sendMessage(final EMMessage message)
	{
		message.setStatus(EMMessage.Status.INPROGRESS);
		getConversation(message.getTo(), null, true).add(message);
		ChatHub.run(() -> {
			int code = ChatHub.send(client, message);
			message.setStatus(code == ChatHub.OK ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL);
			EMCallBack callback = message.getCallback();
			if (callback == null)
			{
				return;
			}
			if (code == ChatHub.OK)
			{
				callback.onSuccess();
			}
			else
			{
				callback.onError(code, ChatHub.text(code));
			}
		});
	}

	void receive(EMMessage message)
	{
		List<EMMessage> messages = new ArrayList<>();
		messages.add(message);
		if (message.getType() == EMMessage.Type.CMD)
		{
			for (EMMessageListener listener : listeners)
			{
				listener.onCmdMessageReceived(messages);
			}
			return;
		}
		String with = message.chatType() == EMMessage.ChatType.ChatRoom ? message.getTo() : message.getFrom();
		getConversation(with, null, true).add(message);
		for (EMMessageListener listener : listeners)
		{
			listener.onMessageReceived(messages);
		}
	}

	/**
	 * The conversation with a room or user (one per id, whatever the type asked), created on
	 * demand when create is true, else null when there is none.
	 */
	public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean create)
	{
		EMConversation conversation = conversations.get(id);
		if (conversation == null && create)
		{
			conversation = new EMConversation();
			conversations.put(id, conversation);
		}
		return conversation;
	}

	/**
	 * Conversations live in memory only, so removing one drops its messages either way.
	 */
	public synchronized boolean deleteConversation(String id, boolean deletemessages)
	{
		return conversations.remove(id) != null;
	}

	synchronized void clear()
	{
		conversations.clear();
	}

	/**
	 * Conversations are kept in memory for the session; there is nothing stored to load.
	 */
	public void loadAllConversations()
	{
	}

	/**
	 * Fetches a received attachment from the hub: the message succeeds when the hub holds it.
	 */
	public void downloadAttachment(EMMessage message)
	{
		if (!(message.getBody() instanceof EMFileMessageBody))
		{
			return;
		}
		EMFileMessageBody body = (EMFileMessageBody) message.getBody();
		File copy = ChatHub.stored(body.remoteurl);
		if (copy != null)
		{
			body.localurl = copy.getAbsolutePath();
		}
		message.setStatus(copy != null ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL);
	}
}

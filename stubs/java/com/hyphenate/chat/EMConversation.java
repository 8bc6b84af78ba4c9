/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMConversation: the messages a client keeps with
 * one chat room or one user, in the order sent or received, in memory for the signed-in session.
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation
{
	public enum EMConversationType { Chat, ChatRoom }

	private final List<EMMessage> messages = new ArrayList<>();

	EMConversation()
	{
	}

	/**
	 * Keeps the message once: a resent message is already here.
	 */
	synchronized void add(EMMessage message)
	{
		if (!messages.contains(message))
		{
			messages.add(message);
		}
	}

	public synchronized List<EMMessage> getAllMessages()
	{
		return new ArrayList<>(messages);
	}

	public synchronized int getAllMsgCount()
	{
		return messages.size();
	}

	public synchronized void clearAllMessages()
	{
		messages.clear();
	}
}

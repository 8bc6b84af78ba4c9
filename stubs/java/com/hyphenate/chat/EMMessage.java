/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMMessage: a chat message as the in-process
 * chat hub (ChatHub) carries it. A sent message is the caller's own object, kept in the sender's
 * conversation; each receiver gets its own copy with direct RECEIVE, unread until played.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage
{
	public enum Type { TXT, IMAGE, VOICE, VIDEO, LOCATION, FILE, CMD }

	public enum Direct { SEND, RECEIVE }

	public enum Status { CREATE, SUCCESS, FAIL, INPROGRESS }

	public enum ChatType { Chat, ChatRoom }

	private final Type type;
	private final Direct direct;
	private String msgid;
	private long msgtime;
	private String from;
	private String to;
	private ChatType chattype = ChatType.Chat;
	private EMMessageBody body;
	private final Map<String, Object> attributes = new HashMap<>();
	private volatile Status status = Status.INPROGRESS;
	private volatile boolean unread;
	private EMCallBack callback;

	private EMMessage(Type type, Direct direct)
	{
		this.type = type;
		this.direct = direct;
	}

	/**
	 * A new outgoing message from the user signed in on this device.
	 */
	public static EMMessage createSendMessage(Type type)
	{
		EMMessage message = new EMMessage(type, Direct.SEND);
		message.msgid = UUID.randomUUID().toString();
		message.msgtime = System.currentTimeMillis();
		message.from = EMClient.getInstance().user;
		return message;
	}

	/**
	 * The copy a receiver gets: same id, time, sender, addressee, body content and attributes.
	 */
	EMMessage received(EMMessageBody rbody)
	{
		EMMessage message = new EMMessage(type, Direct.RECEIVE);
		message.msgid = msgid;
		message.msgtime = msgtime;
		message.from = from;
		message.to = to;
		message.chattype = chattype;
		message.body = rbody;
		synchronized (attributes)
		{
			message.attributes.putAll(attributes);
		}
		message.status = Status.SUCCESS;
		message.unread = true;
		return message;
	}

	public String getMsgId()
	{
		return msgid;
	}

	public long getMsgTime()
	{
		return msgtime;
	}

	public String getFrom()
	{
		return from;
	}

	void setFrom(String from)
	{
		this.from = from;
	}

	public String getTo()
	{
		return to;
	}

	/**
	 * The addressee: a chat room id, or a user name for a one-to-one chat.
	 */
	public void setReceipt(String to)
	{
		this.to = to;
	}

	public Type getType()
	{
		return type;
	}

	public Direct direct()
	{
		return direct;
	}

	ChatType chatType()
	{
		return chattype;
	}

	public void setChatType(ChatType chattype)
	{
		this.chattype = chattype;
	}

	public EMMessageBody getBody()
	{
		return body;
	}

	public void addBody(EMMessageBody body)
	{
		this.body = body;
	}

	public Status status()
	{
		return status;
	}

	void setStatus(Status status)
	{
		this.status = status;
	}

	public boolean isUnread()
	{
		return unread;
	}

	public void setUnread(boolean unread)
	{
		this.unread = unread;
	}

	public void setMessageStatusCallback(EMCallBack callback)
	{
		this.callback = callback;
	}

	EMCallBack getCallback()
	{
		return callback;
	}

	public void setAttribute(String name, String value)
	{
		synchronized (attributes)
		{
			attributes.put(name, value);
		}
	}

	public void setAttribute(String name, int value)
	{
		synchronized (attributes)
		{
			attributes.put(name, value);
		}
	}

	public String getStringAttribute(String name) throws HyphenateException
	{
		Object value = attribute(name);
		if (!(value instanceof String))
		{
			throw new HyphenateException("no string attribute " + name);
		}
		return (String) value;
	}

	public int getIntAttribute(String name) throws HyphenateException
	{
		Object value = attribute(name);
		if (!(value instanceof Integer))
		{
			throw new HyphenateException("no int attribute " + name);
		}
		return (Integer) value;
	}

	public int getIntAttribute(String name, int defvalue)
	{
		Object value = attribute(name);
		return value instanceof Integer ? (Integer) value : defvalue;
	}

	private Object attribute(String name)
	{
		synchronized (attributes)
		{
			return attributes.get(name);
		}
	}

	@Override
	public String toString()
	{
		return "EMMessage[" + msgid + " " + type + " " + from + "->" + to + " " + status + "]";
	}
}

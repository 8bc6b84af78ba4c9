/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMClient: one client of the in-process chat hub
 * (ChatHub). getInstance() is this device's client; another user of the hub (a second device) is
 * a new EMClient(). Sign-in and sign-out answer on the hub's thread.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

public class EMClient
{
	private static final EMClient instance = new EMClient();

	/** The user signed in on this client, or null. */
	volatile String user;
	private final EMChatManager chatmanager = new EMChatManager(this);
	private final EMChatRoomManager chatroommanager = new EMChatRoomManager(this);
	private final EMGroupManager groupmanager = new EMGroupManager();

	public EMClient()
	{
	}

	public static EMClient getInstance()
	{
		return instance;
	}

	/**
	 * Signing in as another user than the one signed in drops the conversations kept so far.
	 */
	public void login(final String username, final String password, final EMCallBack callback)
	{
		ChatHub.run(() -> {
			String former = user;
			int code = ChatHub.signIn(this, username, password);
			if (code != ChatHub.OK)
			{
				callback.onError(code, ChatHub.text(code));
				return;
			}
			if (former != null && !former.equals(username))
			{
				chatmanager.clear();
			}
			callback.onSuccess();
			ChatHub.deliverPending(this);
		});
	}

	/**
	 * Ends the session: leaves every room and drops the conversations. The hub binds no push
	 * token, so unbind changes nothing.
	 */
	public void logout(boolean unbind, final EMCallBack callback)
	{
		ChatHub.run(() -> {
			ChatHub.signOut(this);
			chatmanager.clear();
			callback.onSuccess();
		});
	}

	public EMChatManager chatManager()
	{
		return chatmanager;
	}

	public EMChatRoomManager chatroomManager()
	{
		return chatroommanager;
	}

	public EMGroupManager groupManager()
	{
		return groupmanager;
	}
}

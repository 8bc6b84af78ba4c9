/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMChatRoomManager: joins and leaves rooms of the
 * in-process chat hub (ChatHub) for one client. Only members of a room receive what is sent to it.
 */
package com.hyphenate.chat;

import com.hyphenate.EMValueCallBack;

public class EMChatRoomManager
{
	private final EMClient client;

	EMChatRoomManager(EMClient client)
	{
		this.client = client;
	}

	/**
	 * Answers on the hub's thread: the room, or an error when the client is not signed in or the
	 * room id is empty.
	 */
	public void joinChatRoom(final String roomid, final EMValueCallBack<EMChatRoom> callback)
	{
		ChatHub.run(() -> {
			int code = ChatHub.join(client, roomid);
			if (code == ChatHub.OK)
			{
				callback.onSuccess(ChatHub.room(roomid));
			}
			else
			{
				callback.onError(code, ChatHub.text(code));
			}
		});
	}

	public void leaveChatRoom(String roomid)
	{
		ChatHub.leave(client, roomid);
	}
}

/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMCmdMessageBody: a command sent through a chat
 * room (e.g. "disForumTalk", "kickForumMember"). The hub hands it to onCmdMessageReceived and
 * keeps it out of the conversations.
 */
package com.hyphenate.chat;

public class EMCmdMessageBody extends EMMessageBody
{
	private final String action;

	public EMCmdMessageBody(String action)
	{
		this.action = action;
	}

	public String action()
	{
		return action;
	}
}

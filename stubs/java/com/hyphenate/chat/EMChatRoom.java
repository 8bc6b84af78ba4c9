/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMChatRoom: a room of the in-process chat hub,
 * with the clients that have joined it.
 */
package com.hyphenate.chat;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class EMChatRoom
{
	final Set<EMClient> members = new CopyOnWriteArraySet<>();

	EMChatRoom()
	{
	}
}

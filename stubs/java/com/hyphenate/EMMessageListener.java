/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMMessageListener: what a signed-in client hears
 * from the in-process chat hub. The hub calls onMessageReceived (text, voice, image) and
 * onCmdMessageReceived (commands) on its own thread; it sends no read or delivery acks and changes
 * no message after delivery, so the last three are never called.
 */
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface EMMessageListener
{
	void onMessageReceived(List<EMMessage> messages);

	void onCmdMessageReceived(List<EMMessage> messages);

	void onMessageReadAckReceived(List<EMMessage> messages);

	void onMessageDeliveryAckReceived(List<EMMessage> messages);

	void onMessageChanged(EMMessage message, Object change);
}

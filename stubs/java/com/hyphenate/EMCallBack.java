/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMCallBack: the result of sign-in, sign-out and
 * message sending, reported by the in-process chat hub (com.hyphenate.chat.ChatHub).
 */
package com.hyphenate;

public interface EMCallBack
{
	void onSuccess();

	void onError(int code, String error);

	void onProgress(int progress, String status);
}

/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMValueCallBack: the result of a hub request
 * that answers with a value (joining a chat room answers with the room).
 */
package com.hyphenate;

public interface EMValueCallBack<T>
{
	void onSuccess(T value);

	void onError(int code, String error);
}

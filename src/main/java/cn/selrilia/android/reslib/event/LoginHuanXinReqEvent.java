/*
 * Carries only an int, from, identifying the caller that asked for the chat login.
 */
package cn.selrilia.android.reslib.event;

/**
 * 请求登录环信.
 */
public class LoginHuanXinReqEvent {

	private int from;

	public LoginHuanXinReqEvent(int from) {
		this.from = from;
	}

	public int getFrom() {
		return from;
	}
}

/*
 * Carries the same kind of from value as LoginHuanXinReqEvent, plus the result code and message
 * text, all set once in the constructor.
 */
package cn.selrilia.android.reslib.event;

/**
 * 环信登录结果: resultcode 1 成功, 0 失败.
 */
public class LoginHuanXinResEvent {

	private int from;
	private int resultcode;
	private String resultmess;

	public LoginHuanXinResEvent(int from, int resultcode, String resultmess) {
		this.from = from;
		this.resultcode = resultcode;
		this.resultmess = resultmess;
	}

	public int getFrom() {
		return from;
	}

	public int getResultcode() {
		return resultcode;
	}

	public String getResultmess() {
		return resultmess;
	}
}

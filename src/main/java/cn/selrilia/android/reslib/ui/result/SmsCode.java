/*
 * Holds the reply to an SMS code request; the code arrives as a string, null when unset.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * POST apis /sms/smscode: 短信验证码.
 */
public class SmsCode extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private String smscode;

		public String getSmscode() {
			return smscode;
		}
	}
}

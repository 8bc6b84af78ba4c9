/*
 * Holds the token-renewal reply: a fresh access token and its expiry, where the expiry is read
 * through getEmpiretime rather than getExpiretime as in the sign-in replies.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * POST auth /um/login/token: 令牌续期; 到期时间字段为 empiretime.
 */
public class AccountLoginToken extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private String accesstoken;
		private long empiretime;

		public String getAccesstoken() {
			return accesstoken;
		}

		public long getEmpiretime() {
			return empiretime;
		}
	}
}

/*
 * Holds the anonymous login reply: an access token, its expiry, and the account id and name. No
 * code here writes any field, so each is read as filled from outside.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * POST auth /um/login/anonym: 匿名登录的令牌及帐户.
 */
public class AccountAnonySignin extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private String accesstoken;
		private long expiretime;
		private long userid;
		private String username;

		public String getAccesstoken() {
			return accesstoken;
		}

		public long getExpiretime() {
			return expiretime;
		}

		public long getUserid() {
			return userid;
		}

		public String getUsername() {
			return username;
		}
	}
}

/*
 * Holds the pre-login nonce reply; the single nonce string sits under data, which stays null until
 * assigned from outside.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * POST auth /um/login/authorize: 登录前的 nonce.
 */
public class AccountLoginAuthorize extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private String nonce;

		public String getNonce() {
			return nonce;
		}
	}
}

/*
 * Holds the reply shared by sign-in and sign-up: an access token with its expiry plus the
 * account's profile fields. Every field is private with only a getter, so values come from
 * whatever fills the object, and unset primitives read as 0 or false.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * POST auth /um/login/signin, /um/login/signup: 令牌及帐户资料.
 */
public class AccountLoginSignin extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private String accesstoken;
		/**
		 * Unlike AccountLoginToken, the expiry here is spelled expiretime.
		 */
		private long expiretime;
		private long userid;
		private String username;
		private String realname;
		private String nickname;
		private String mobilephone;
		private String headfile;
		private String gender;
		/**
		 * Credit count; reads 0 when never assigned, since int fields default to zero.
		 */
		private int creditcnt;
		private boolean changepasswd;
		private String qrcodefile;
		private String qq;
		private String wx;
		private String wb;
		private String email;
		private String introduce;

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

		public String getRealname() {
			return realname;
		}

		public String getNickname() {
			return nickname;
		}

		public String getMobilephone() {
			return mobilephone;
		}

		public String getHeadfile() {
			return headfile;
		}

		public String getGender() {
			return gender;
		}

		public int getCreditcnt() {
			return creditcnt;
		}

		public boolean isChangepasswd() {
			return changepasswd;
		}

		public String getQrcodefile() {
			return qrcodefile;
		}

		public String getQq() {
			return qq;
		}

		public String getWx() {
			return wx;
		}

		public String getWb() {
			return wb;
		}

		public String getEmail() {
			return email;
		}

		public String getIntroduce() {
			return introduce;
		}
	}
}

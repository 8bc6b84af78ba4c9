/*
 * Holds the full profile reply for one user: identity and display names, contact handles,
 * per-platform third-party ids and nicknames, sharing and invite links, and account flags. It has
 * no user id field, unlike the sign-in replies. Every field is read-only here, so values come from
 * whatever fills the object, and unset primitives read as 0 or false.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * GET apis /um/users/{id}: 帐户资料.
 */
public class AccountUserGet extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private String username;
		private String usertype;
		private String displayname;
		private String rolename;
		private String pyshortname;
		private String realname;
		private String nickname;
		private String mobilephone;
		private String headfile;
		private String gender;
		/**
		 * Named credits here, while the sign-in replies call the same kind of count creditcnt.
		 */
		private int credits;
		private boolean changepasswd;
		private String qq;
		private String wx;
		private String wb;
		/**
		 * Each of the three platforms has an openid and nickname pair, separate from the plain qq,
		 * wx and wb strings above.
		 */
		private String qqopenid;
		private String qqnickname;
		private String wxopenid;
		private String wxnickname;
		private String wbopenid;
		private String wbnickname;
		private String email;
		private String introduce;
		private String schoolname;
		private String qrcodefile;
		private boolean ispub;
		private String invitecodeurl;
		private String myinvitecode;
		private String appshareurl;
		/**
		 * onlythird and onlyanony are independent booleans; nothing here stops both from being
		 * true.
		 */
		private boolean onlythird;
		private boolean onlyanony;
		/**
		 * Position is held as an id and a name side by side; the id reads 0 when unset.
		 */
		private int positionid;
		private String positionname;

		public String getUsername() {
			return username;
		}

		public String getUsertype() {
			return usertype;
		}

		public String getDisplayname() {
			return displayname;
		}

		public String getRolename() {
			return rolename;
		}

		public String getPyshortname() {
			return pyshortname;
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

		public int getCredits() {
			return credits;
		}

		public boolean isChangepasswd() {
			return changepasswd;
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

		public String getQqopenid() {
			return qqopenid;
		}

		public String getQqnickname() {
			return qqnickname;
		}

		public String getWxopenid() {
			return wxopenid;
		}

		public String getWxnickname() {
			return wxnickname;
		}

		public String getWbopenid() {
			return wbopenid;
		}

		public String getWbnickname() {
			return wbnickname;
		}

		public String getEmail() {
			return email;
		}

		public String getIntroduce() {
			return introduce;
		}

		public String getSchoolname() {
			return schoolname;
		}

		public String getQrcodefile() {
			return qrcodefile;
		}

		/**
		 * Getter is named ispub, not isIspub as the other boolean getters' pattern would give.
		 */
		public boolean ispub() {
			return ispub;
		}

		public String getInvitecodeurl() {
			return invitecodeurl;
		}

		public String getMyinvitecode() {
			return myinvitecode;
		}

		public String getAppshareurl() {
			return appshareurl;
		}

		public boolean isOnlythird() {
			return onlythird;
		}

		public boolean isOnlyanony() {
			return onlyanony;
		}

		public int getPositionid() {
			return positionid;
		}

		public String getPositionname() {
			return positionname;
		}
	}
}

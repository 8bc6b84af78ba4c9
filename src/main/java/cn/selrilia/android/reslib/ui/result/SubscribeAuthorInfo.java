/*
 * Holds one author's profile reply: identity and contact fields, whether the profile is public and
 * whether it is subscribed, two subscription counts and three per-area content counts. All fields
 * are read-only here and unset counts read 0.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * GET apis /um/users/{id}/authorinfo: 作者信息.
 */
public class SubscribeAuthorInfo extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private long userid;
		private String nickname;
		private String description;
		private String iconfile;
		private String shareurl;
		private String schoolname;
		private String qq;
		private String wx;
		private String email;
		private boolean ispub;
		private boolean issubscribed;
		private int subcount;
		private int subtocount;
		/**
		 * cmsdoccount, ezpostcount and showfielddoccount are separate ints with no stored total.
		 */
		private int cmsdoccount;
		private int ezpostcount;
		private int showfielddoccount;

		public long getUserid() {
			return userid;
		}

		public String getNickname() {
			return nickname;
		}

		public String getDescription() {
			return description;
		}

		public String getIconfile() {
			return iconfile;
		}

		public String getShareurl() {
			return shareurl;
		}

		public String getSchoolname() {
			return schoolname;
		}

		public String getQq() {
			return qq;
		}

		public String getWx() {
			return wx;
		}

		public String getEmail() {
			return email;
		}

		public boolean ispub() {
			return ispub;
		}

		/**
		 * Getter named issubscribed, like ispub, rather than following the isX pattern the other
		 * reply classes use.
		 */
		public boolean issubscribed() {
			return issubscribed;
		}

		public int getSubcount() {
			return subcount;
		}

		public int getSubtocount() {
			return subtocount;
		}

		public int getCmsdoccount() {
			return cmsdoccount;
		}

		public int getEzpostcount() {
			return ezpostcount;
		}

		public int getShowfielddoccount() {
			return showfielddoccount;
		}
	}
}

/*
 * Result whose data reports one user's standing: a userid plus five booleans, each set and read on
 * its own through is and set methods.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

public class ForumMemberStatusResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data {

		/**
		 * userid is a long here, while ForumDetailResult.Data holds its member ids in int arrays.
		 */
		private long userid;
		private boolean speaker;
		/**
		 * disableAllTalk and disableTalk are separate flags; this class does not derive one from
		 * the other.
		 */
		private boolean disableAllTalk;
		private boolean disableTalk;
		private boolean kickout;
		private boolean manager;

		public long getUserid() {
			return userid;
		}

		public void setUserid(long userid) {
			this.userid = userid;
		}

		public boolean isSpeaker() {
			return speaker;
		}

		public void setSpeaker(boolean speaker) {
			this.speaker = speaker;
		}

		public boolean isDisableAllTalk() {
			return disableAllTalk;
		}

		public void setDisableAllTalk(boolean disableAllTalk) {
			this.disableAllTalk = disableAllTalk;
		}

		public boolean isDisableTalk() {
			return disableTalk;
		}

		public void setDisableTalk(boolean disableTalk) {
			this.disableTalk = disableTalk;
		}

		public boolean isKickout() {
			return kickout;
		}

		public void setKickout(boolean kickout) {
			this.kickout = kickout;
		}

		public boolean isManager() {
			return manager;
		}

		public void setManager(boolean manager) {
			this.manager = manager;
		}
	}



}

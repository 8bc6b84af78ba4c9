/*
 * Holds the credits reply: the user's credit total and two task lists, daily and one-time, both
 * using TaskInfoItem.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * GET apis /credits/usercredittaskinfo: 积分及每日/一次性任务.
 */
public class TaskInfoResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private int credits;
		private List<TaskInfoItem> perdaytasks;
		private List<TaskInfoItem> onetimetasks;

		public int getCredits() {
			return credits;
		}

		public List<TaskInfoItem> getPerdaytasks() {
			return perdaytasks;
		}

		public List<TaskInfoItem> getOnetimetasks() {
			return onetimetasks;
		}
	}

	public static class TaskInfoItem {
		private String iconfile;
		private String taskname;
		/**
		 * Per-task credit value, separate from the overall credits total in Data.
		 */
		private int taskcredits;
		/**
		 * Reads false when unset; the getter name isIsfinished keeps the field name after the is
		 * prefix.
		 */
		private boolean isfinished;

		public String getIconfile() {
			return iconfile;
		}

		public String getTaskname() {
			return taskname;
		}

		public int getTaskcredits() {
			return taskcredits;
		}

		public boolean isIsfinished() {
			return isfinished;
		}
	}
}

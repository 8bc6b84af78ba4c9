/*
 * Holds the current-user-count reply for a forum room; the count reads 0 if never assigned.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * GET apis /forum/{id}/currusers: 课堂当前人数.
 */
public class CurrUsersResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private int currusercnt;

		public int getCurrusercnt() {
			return currusercnt;
		}
	}
}

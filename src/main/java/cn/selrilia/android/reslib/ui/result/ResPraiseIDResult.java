/*
 * Holds the praise reply: the new record's id as a long and the updated count, which
 * ResDelPraiseResult also returns after removal.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * POST apis /pskb/docs/comments (isflower): 点赞 id 及新的点赞数.
 */
public class ResPraiseIDResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private long comid;
		private int newcount;

		public long getComid() {
			return comid;
		}

		public int getNewcount() {
			return newcount;
		}
	}
}

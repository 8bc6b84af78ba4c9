/*
 * Holds the add-favourite reply: the favourite's id as a long and the updated total, the same
 * count ResDelFavoriteResult returns after removal.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * POST apis /pskb/users/favors: 收藏 id 及新的收藏数.
 */
public class RspFavoriteIDResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private long favorid;
		private int newcount;

		public long getFavorid() {
			return favorid;
		}

		public int getNewcount() {
			return newcount;
		}
	}
}

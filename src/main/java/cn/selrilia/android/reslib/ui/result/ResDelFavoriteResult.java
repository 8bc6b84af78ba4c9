/*
 * Carries only the updated count after an unfavourite, mirroring RspFavoriteIDResult but without
 * the favourite id.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * DELETE apis /pskb/users/favors/{id}: 资源新的收藏数.
 */
public class ResDelFavoriteResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private int newcount;

		public int getNewcount() {
			return newcount;
		}
	}
}

/*
 * Carries only the updated praise count after a removal, mirroring ResPraiseIDResult but without
 * the comment id.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * DELETE apis /pskb/docs/comments/{id}: 资源新的点赞数.
 */
public class ResDelPraiseResult extends Result {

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

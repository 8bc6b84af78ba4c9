package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * POST apis /showfield/posts, PUT /showfield/posts/{id}: 作品 id.
 */
public class ReelPubResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private long postid;

		public long getPostid() {
			return postid;
		}
	}
}

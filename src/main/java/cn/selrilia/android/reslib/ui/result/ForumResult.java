/*
 * Holds the forum list reply: a total count and a list of Forum objects under data, both read-only
 * here.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.Forum;
import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * GET apis /forum: 课堂列表.
 */
public class ForumResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private int totalcnt;
		private List<Forum> items;

		public int getTotalcnt() {
			return totalcnt;
		}

		public List<Forum> getItems() {
			return items;
		}
	}
}

/*
 * Holds one page of forum messages and a hasmore flag, which reads false when the reply leaves it
 * unset; unlike ForumResult there is no total count.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.ForumMsg;
import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * GET auth /forum/{id}/msg: 课堂消息及是否还有更多.
 */
public class ForumMsgResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private List<ForumMsg> items;
		private boolean hasmore;

		public List<ForumMsg> getItems() {
			return items;
		}

		public boolean isHasmore() {
			return hasmore;
		}
	}
}

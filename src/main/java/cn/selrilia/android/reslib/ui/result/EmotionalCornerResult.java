/*
 * Holds the post-list reply shared by the post, mypost and userpost endpoints; data holds an
 * ArrayList of EmotionalCorner with no count or paging flag.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.EmotionalCorner;
import cn.selrilia.android.reslib.result.Result;

import java.util.ArrayList;

/**
 * GET apis /emotionzone/post, mypost, userpost: 帖子列表.
 */
public class EmotionalCornerResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private ArrayList<EmotionalCorner> items;

		public ArrayList<EmotionalCorner> getItems() {
			return items;
		}
	}
}

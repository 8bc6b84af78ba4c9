/*
 * Holds either the fans list or the subscriptions list, both as Fans items in an ArrayList, with
 * no count field.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.Fans;
import cn.selrilia.android.reslib.result.Result;

import java.util.ArrayList;

/**
 * GET apis /pskb/subscribe/userfans, usersubs: 粉丝或关注列表.
 */
public class FansList extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private ArrayList<Fans> items;

		public ArrayList<Fans> getItems() {
			return items;
		}
	}
}

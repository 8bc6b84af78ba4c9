package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.SubscribeAuthor;
import cn.selrilia.android.reslib.result.Result;

import java.util.ArrayList;

/**
 * GET apis /pskb/subscribe/authors/all, /search: {"code", "description", "data": {"items": [...]}}.
 * data is of this same class (SubscribeAddActivity types it so), holding items.
 */
public class SubscribeAuthorList extends Result {

	private SubscribeAuthorList data;
	private ArrayList<SubscribeAuthor> items;

	public SubscribeAuthorList getData() {
		return data;
	}

	public ArrayList<SubscribeAuthor> getItems() {
		return items;
	}
}

package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * GET apis /pskb/subscribe/authors/searchAssoc: 联想关键字, data 为字符串列表.
 */
public class SubscribeKeyWordList extends Result {

	private List<String> data;

	public List<String> getData() {
		return data;
	}
}

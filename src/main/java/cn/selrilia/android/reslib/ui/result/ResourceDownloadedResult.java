/*
 * Unlike the other replies, it is built in code: callers create Data, fill it with setItems, then
 * pass it through setData, since nothing else assigns either field.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.ResourceCache;
import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * 已下载资源: 由本地数据库的 ResourceCache 行构成, 不来自接口.
 */
public class ResourceDownloadedResult extends Result {

	/**
	 * Null until setData is called.
	 */
	private Data data;

	public ResourceDownloadedResult() {
		super();
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data {
		private List<ResourceCache> items;

		public Data() {
		}

		public List<ResourceCache> getItems() {
			return items;
		}

		public void setItems(List<ResourceCache> items) {
			this.items = items;
		}
	}
}

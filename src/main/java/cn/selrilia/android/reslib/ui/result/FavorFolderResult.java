/*
 * Holds the folder-list reply: a total and FavorFolderItem entries. Unlike Data, the item class
 * has a public no-argument constructor and setters, so items can also be built and edited in code.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * GET apis /pskb/users/favorfolders: 收藏夹列表.
 */
public class FavorFolderResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private int totalcnt;
		private List<FavorFolderItem> items;

		public int getTotalcnt() {
			return totalcnt;
		}

		public List<FavorFolderItem> getItems() {
			return items;
		}
	}

	public static class FavorFolderItem {
		private int id;
		private String name;
		private int doccount;

		/**
		 * Explicit no-argument constructor; declaring it keeps one available if another
		 * constructor is added.
		 */
		public FavorFolderItem() {
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getDoccount() {
			return doccount;
		}

		public void setDoccount(int doccount) {
			this.doccount = doccount;
		}
	}
}

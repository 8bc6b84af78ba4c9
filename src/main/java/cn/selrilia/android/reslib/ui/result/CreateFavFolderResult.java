/*
 * Holds the reply to creating a favourites folder, whose new id is an int, unlike the long ids of
 * favourites and comments.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * POST apis /pskb/users/favorfolders: 新建收藏夹的 id.
 */
public class CreateFavFolderResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private int folderid;

		public int getFolderid() {
			return folderid;
		}
	}
}

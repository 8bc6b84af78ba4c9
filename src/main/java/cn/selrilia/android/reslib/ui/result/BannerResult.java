/*
 * Holds the banner list reply: a total count and the Banner list under data. totalcnt is stored
 * separately and is not checked against the list's size.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.Banner;
import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * GET apis /pskb/banners: 首页横幅.
 */
public class BannerResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private int totalcnt;
		private List<Banner> banners;

		public int getTotalcnt() {
			return totalcnt;
		}

		public List<Banner> getBanners() {
			return banners;
		}
	}
}

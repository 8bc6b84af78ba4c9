/*
 * Holds the discover-page feature list, with no total count; each Dynfeatures entry has two int
 * codes, a name, an icon file and a web address.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * GET apis /config/dynfeatures: 发现页的功能项.
 */
public class DiscoverResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private List<Dynfeatures> dynfeatures;

		public List<Dynfeatures> getDynfeatures() {
			return dynfeatures;
		}
	}

	public static class Dynfeatures {
		/**
		 * modtype and showstyle are raw ints with no constants defined here; they read 0 when
		 * unset.
		 */
		private int modtype;
		private int showstyle;
		private String name;
		private String iconfile;
		private String weburl;

		public int getModtype() {
			return modtype;
		}

		public int getShowstyle() {
			return showstyle;
		}

		public String getName() {
			return name;
		}

		public String getIconfile() {
			return iconfile;
		}

		public String getWeburl() {
			return weburl;
		}
	}
}

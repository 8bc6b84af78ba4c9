/*
 * Holds the start-page config reply: a data version number and a ConfigPage list. Nothing here
 * compares dataversion with stored values; callers read both through getters.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.ConfigPage;
import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * GET apis /config/startpages: 启动页配置及其版本.
 */
public class ConfigStartPage extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private int dataversion;
		private List<ConfigPage> pages;

		public int getDataversion() {
			return dataversion;
		}

		public List<ConfigPage> getPages() {
			return pages;
		}
	}
}

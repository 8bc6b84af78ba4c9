/*
 * Holds the legal-terms address reply; data and its one URL string are assigned only from outside
 * this class.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * GET apis /config/legaldocs: 法律条款页地址.
 */
public class AboutUsClauseResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private String legalurl;

		public String getLegalurl() {
			return legalurl;
		}
	}
}

/*
 * Holds the server-dispatch reply: three base addresses, one each for auth, apis and file
 * requests, each a string that stays null if unassigned.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * GET disp /gslb/servers: 三个服务地址 (auth, apis, file).
 */
public class GslbServers extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private String authURL;
		private String apisURL;
		private String fileURL;

		public String getAuthURL() {
			return authURL;
		}

		public String getApisURL() {
			return apisURL;
		}

		public String getFileURL() {
			return fileURL;
		}
	}
}

package cn.selrilia.android.reslib.result;

import cc.zuv.android.httpprovider.ProviderResultFile;

import cn.selrilia.android.reslib.MainerConfig;

/**
 * 上传结果: 与 Result 同一信封 {"code": int, "description": String, "data": {"filename": String}},
 * 另记住所上传的本地文件 (file()).
 */
public class ResultFile extends ProviderResultFile {

	private int code;
	private Data data;

	public boolean isTokenInvalid() {
		return code == MainerConfig.API_ERRCODE_TOKEN_INVALID;
	}

	public Data getData() {
		return data;
	}

	public static class Data {
		private String filename;

		public String getFilename() {
			return filename;
		}
	}
}

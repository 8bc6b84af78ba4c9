/*
 * Single-string reply shared by POST and PUT uploads; filename stays null if the reply leaves it
 * unset.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * POST/PUT file /file: 服务端保存的文件名.
 */
public class UploadResult extends Result {

	private Data data;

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

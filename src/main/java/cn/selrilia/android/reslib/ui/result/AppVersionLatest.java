/*
 * Result whose data is a Version; both constructors pass straight to Result, the second with a
 * code and a description.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.Version;
import cn.selrilia.android.reslib.result.Result;

public class AppVersionLatest extends Result {

	private Version data;

	public AppVersionLatest() {
		super();
	}

	public AppVersionLatest(int code, String desc) {
		super(code, desc);
	}

	public Version getData() {
		return data;
	}

	public void setData(Version data) {
		this.data = data;
	}

}

/*
 * Read-only description of an app version: name and int code, download url, file md5, upgrade type
 * string and description text, all exposed through getters only.
 */
package cn.selrilia.android.reslib.persist;

/**
 * 应用版本 (/app/vers/latest).
 */
public class Version {
	private String description;
	private String appvername;
	private int appvercode;
	private String appurl;
	private String filemd5;
	private String upgradetype;

	public String getDescription() {
		return description;
	}

	public String getAppvername() {
		return appvername;
	}

	public int getAppvercode() {
		return appvercode;
	}

	public String getAppurl() {
		return appurl;
	}

	public String getFilemd5() {
		return filemd5;
	}

	public String getUpgradetype() {
		return upgradetype;
	}
}

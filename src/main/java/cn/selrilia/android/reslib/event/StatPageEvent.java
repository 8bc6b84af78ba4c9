/*
 * Carries one page statistic as the strings pageid, userid, devcid and data, set once in the
 * constructor and read through getters.
 */
package cn.selrilia.android.reslib.event;

/**
 * 页面统计事件.
 */
public class StatPageEvent {

	private String pageid;
	private String userid;
	private String devcid;
	private String data;

	public StatPageEvent(String pageid, String userid, String devcid, String data) {
		this.pageid = pageid;
		this.userid = userid;
		this.devcid = devcid;
		this.data = data;
	}

	public String getPageid() {
		return pageid;
	}

	public String getUserid() {
		return userid;
	}

	public String getDevcid() {
		return devcid;
	}

	public String getData() {
		return data;
	}
}

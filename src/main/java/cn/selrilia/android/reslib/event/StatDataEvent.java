/*
 * Carries one statistic as four strings, dataid, userid, devcid and data, all set in the
 * constructor and read through getters.
 */
package cn.selrilia.android.reslib.event;

/**
 * 数据统计事件 (分享, 收藏, 点赞, 评论, 订阅, 下载).
 */
public class StatDataEvent {

	private String dataid;
	private String userid;
	private String devcid;
	private String data;

	public StatDataEvent(String dataid, String userid, String devcid, String data) {
		this.dataid = dataid;
		this.userid = userid;
		this.devcid = devcid;
		this.data = data;
	}

	public String getDataid() {
		return dataid;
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

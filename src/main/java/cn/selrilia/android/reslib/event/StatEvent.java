/*
 * One statistics record, built either all at once through the seven-argument constructor or field
 * by field with a setter per field. It has no getters.
 */
package cn.selrilia.android.reslib.event;

/**
 * 轻量级统计, 以 Gson 序列化为 /opdata/appstats 的 appstats 项, 字段名即 JSON 键.
 */
public class StatEvent {

	private int statid;
	private int pageid;
	private int catid;
	private long resid;
	private String weburl;
	private long staytime;
	private int searchid;

	/**
	 * Fields not set stay at their defaults: 0 for the ints and longs, null for weburl.
	 */
	public StatEvent() {
	}

	/**
	 * Arguments map one to one onto fields of the same name. Those names are also the serialised
	 * keys, so renaming a field changes the JSON.
	 */
	public StatEvent(int statid, int pageid, int catid, long resid, String weburl, long staytime, int searchid) {
		this.statid = statid;
		this.pageid = pageid;
		this.catid = catid;
		this.resid = resid;
		this.weburl = weburl;
		this.staytime = staytime;
		this.searchid = searchid;
	}

	public void setStatid(int statid) {
		this.statid = statid;
	}

	public void setPageid(int pageid) {
		this.pageid = pageid;
	}

	public void setCatid(int catid) {
		this.catid = catid;
	}

	public void setResid(long resid) {
		this.resid = resid;
	}

	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}

	public void setStaytime(long staytime) {
		this.staytime = staytime;
	}

	public void setSearchid(int searchid) {
		this.searchid = searchid;
	}
}

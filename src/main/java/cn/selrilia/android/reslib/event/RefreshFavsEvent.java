/*
 * Carries the resource id whose favourite changed and a refresh flag. The four-argument form also
 * records a favourite id and a new count.
 */
package cn.selrilia.android.reslib.event;

/**
 * 收藏已改变.
 */
public class RefreshFavsEvent {

	private long resid;
	private boolean refresh;
	private long favorid;
	private int newcount;

	public RefreshFavsEvent(long resid, boolean refresh) {
		this.resid = resid;
		this.refresh = refresh;
	}

	public RefreshFavsEvent(long resid, boolean refresh, long favorid, int newcount) {
		this.resid = resid;
		this.refresh = refresh;
		this.favorid = favorid;
		this.newcount = newcount;
	}

	public long getResid() {
		return resid;
	}

	public boolean isRefresh() {
		return refresh;
	}
}

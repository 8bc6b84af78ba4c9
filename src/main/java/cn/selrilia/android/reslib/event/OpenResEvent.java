/*
 * Carries only the id of the resource to open; the id cannot change after construction.
 */
package cn.selrilia.android.reslib.event;

/**
 * 打开资源.
 */
public class OpenResEvent {

	private long resid;

	public OpenResEvent(long resid) {
		this.resid = resid;
	}

	public long getResid() {
		return resid;
	}
}

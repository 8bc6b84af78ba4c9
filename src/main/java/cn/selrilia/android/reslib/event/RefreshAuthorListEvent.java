/*
 * Tells author lists to refresh, either fully or for one author's subscription state.
 */
package cn.selrilia.android.reslib.event;

/**
 * 作者列表需要刷新: 全部, 或某作者的订阅状态.
 */
public class RefreshAuthorListEvent {

	private long authoruserid;
	private boolean subscribestate;
	private boolean allrefresh;

	/**
	 * Whole-list form: authoruserid stays 0 and subscribestate stays false, so only allrefresh
	 * carries meaning here.
	 */
	public RefreshAuthorListEvent(boolean allrefresh) {
		this.allrefresh = allrefresh;
	}

	public RefreshAuthorListEvent(long authoruserid, boolean subscribestate, boolean allrefresh) {
		this.authoruserid = authoruserid;
		this.subscribestate = subscribestate;
		this.allrefresh = allrefresh;
	}

	public long getAuthoruserid() {
		return authoruserid;
	}

	public boolean isSubscribestate() {
		return subscribestate;
	}

	public boolean isAllrefresh() {
		return allrefresh;
	}
}

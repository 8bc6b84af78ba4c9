/*
 * Carries a user id and that user's new subscription state, both fixed when the event is built.
 */
package cn.selrilia.android.reslib.event;

/**
 * 某用户的订阅状态已改变.
 */
public class RefreshSubscribeEvent {

	private long userid;
	private boolean subscribestate;

	public RefreshSubscribeEvent(long userid, boolean subscribestate) {
		this.userid = userid;
		this.subscribestate = subscribestate;
	}

	public long getUserid() {
		return userid;
	}

	public boolean isSubscribestate() {
		return subscribestate;
	}
}

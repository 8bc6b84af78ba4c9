/*
 * Carries the User that was current at logoff, set in the constructor.
 */
package cn.selrilia.android.reslib.event;

import cn.selrilia.android.reslib.persist.User;

/**
 * 帐户已退出.
 */
public class UserLogoffedEvent {

	private User data;

	public UserLogoffedEvent(User data) {
		this.data = data;
	}

	public User getData() {
		return data;
	}
}

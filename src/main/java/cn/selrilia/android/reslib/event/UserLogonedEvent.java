/*
 * Carries the User that just logged on, fixed at construction and read through getData.
 */
package cn.selrilia.android.reslib.event;

import cn.selrilia.android.reslib.persist.User;

/**
 * 帐户已登录 (含匿名登录).
 */
public class UserLogonedEvent {

	private User data;

	public UserLogonedEvent(User data) {
		this.data = data;
	}

	public User getData() {
		return data;
	}
}

/*
 * Public-field record of one user contact that exposes a Cachable identity.
 */
package cn.selrilia.android.reslib.persist;

import cc.zuv.android.smartcache.Cachable;

public class Contact implements Cachable {
	public int userId;
	public String userName;
	public String userDesc;
	public String userDate;
	public String userIcon;

	public Contact() {

	}

	public Contact(int id, String name, String desc, String date, String icon) {
		this.userId = id;
		this.userName = name;
		this.userDesc = desc;
		this.userDate = date;
		this.userIcon = icon;
	}

	/**
	 * The identity is userId as a decimal string, so userId 7 gives "7"; name, description, date
	 * and icon play no part.
	 */
	@Override
	public String getIdentity() {
		return String.valueOf(userId);
	}
}

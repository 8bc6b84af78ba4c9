/*
 * Row bean linking a resource id to a user id. The two-argument constructor sets both; the empty
 * one leaves both at 0.
 */
package cn.selrilia.android.reslib.persist;

import cc.zuv.android.database.annotation.Id;
import cc.zuv.android.database.annotation.Table;

/**
 * 用户已读过的资源, 存于表 tbl_resourceread (按 resId, userId 查询).
 */
@Table(name = "tbl_resourceread")
public class ResourceRead {
	@Id
	private long id;
	private long resId;
	private long userId;

	public ResourceRead() {
	}

	public ResourceRead(long resId, long userId) {
		this.resId = resId;
		this.userId = userId;
	}
}

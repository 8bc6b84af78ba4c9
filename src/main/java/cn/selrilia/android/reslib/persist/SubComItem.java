/*
 * Read-only reply record: id, text, creation time as a long, and both the replying user and the
 * user replied to as Owner.
 */
package cn.selrilia.android.reslib.persist;

/**
 * 评论的回复.
 */
public class SubComItem {
	private long comid;
	private String content;
	private long createtime;
	private Owner ownuser;
	private Owner reply2ownuser;

	public long getComid() {
		return comid;
	}

	public String getContent() {
		return content;
	}

	public long getCreatetime() {
		return createtime;
	}

	public Owner getOwnuser() {
		return ownuser;
	}

	public Owner getReply2ownuser() {
		return reply2ownuser;
	}
}

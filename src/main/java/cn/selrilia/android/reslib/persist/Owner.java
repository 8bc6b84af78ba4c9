/*
 * Plain bean of a user id, nickname and head file name, with a getter and setter per field and a
 * no-argument constructor.
 */
package cn.selrilia.android.reslib.persist;

/**
 * 用户简要信息 (评论者, 发帖人).
 */
public class Owner {
	private long userid;
	private String nickname;
	private String headfile;

	public Owner() {
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadfile() {
		return headfile;
	}

	public void setHeadfile(String headfile) {
		this.headfile = headfile;
	}
}

/*
 * Plain mutable holder for one author's profile and subscription state. Fields start as 0, false
 * or null until their setters run, and no setter checks its input. The subscriber count and the
 * subscribed flag are stored separately, so changing one leaves the other as it was.
 */
package cn.selrilia.android.reslib.persist;

public class SubscribeAuthor {

	private long authoruserid;// 作者用户ID

	private String authorname;// 作者名称

	private String schoolname;// 学校名称

	private String description;// 作者简介

	private String iconfile;// 头像文件

	private long subcount;// 订阅人数

	private boolean issubscribed;// 是否订阅

	public long getAuthoruserid() {
		return authoruserid;
	}

	public void setAuthoruserid(long authoruserid) {
		this.authoruserid = authoruserid;
	}

	public String getAuthorname() {
		return authorname;
	}

	public void setAuthorname(String authorname) {
		this.authorname = authorname;
	}

	public String getSchoolname() {
		return schoolname;
	}

	public void setSchoolname(String schoolname) {
		this.schoolname = schoolname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconfile() {
		return iconfile;
	}

	public void setIconfile(String iconfile) {
		this.iconfile = iconfile;
	}

	public long getSubcount() {
		return subcount;
	}

	public void setSubcount(long subcount) {
		this.subcount = subcount;
	}

	/**
	 * Returns only the stored flag. Nothing here adjusts subcount when the flag changes, so
	 * callers keep the two in step.
	 */
	public boolean issubscribed() {
		return issubscribed;
	}

	public void setIssubscribed(boolean issubscribed) {
		this.issubscribed = issubscribed;
	}

}

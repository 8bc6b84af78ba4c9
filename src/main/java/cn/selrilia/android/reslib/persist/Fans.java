/*
 * Subscription record that pairs an author's id, name, description and icon file with a subscribed
 * flag. The values are fixed through one six-argument constructor and can be changed afterwards
 * through setters.
 */
package cn.selrilia.android.reslib.persist;

public class Fans {

	private long subid;
	private long authoruserid;
	private String authorname;
	private String description;
	private String iconfile;
	private boolean isSubcribed;

	/**
	 * This is the only constructor, so every Fans instance must be built with all six values;
	 * there is no no-argument form.
	 */
	public Fans(long subid, long authoruserid, String authorname,
			String description, String iconfile, boolean isSubcribed) {
		super();
		this.subid = subid;
		this.authoruserid = authoruserid;
		this.authorname = authorname;
		this.description = description;
		this.iconfile = iconfile;
		this.isSubcribed = isSubcribed;
	}

	public long getSubid() {
		return subid;
	}

	public void setSubid(long subid) {
		this.subid = subid;
	}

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

	public boolean isSubcribed() {
		return isSubcribed;
	}

	/**
	 * Assigns the field directly: the parameter name differs from the field name isSubcribed, so
	 * no this qualifier is needed.
	 */
	public void setSubcribed(boolean subcribed) {
		isSubcribed = subcribed;
	}

}

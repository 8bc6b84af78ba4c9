/*
 * Mutable record of one comment: an id string, a sender name, a sender logo string, the text field
 * conent and a long time, all set through the single constructor and changeable by setters. It
 * defines no equals or hashCode, so comments with the same id stay distinct objects.
 */
package cn.selrilia.android.reslib.persist;

public class ResourceComment{
	private String id;
	private String from;
	private String fromLogo;
	private String conent;
	private long time;

	/**
	 * With no no-argument constructor, every instance needs all five values up front; none is
	 * checked, so strings may be null.
	 */
	public ResourceComment(String id, String from, String fromLogo, String conent, long time) {
		this.id = id;
		this.from = from;
		this.fromLogo = fromLogo;
		this.conent = conent;
		this.time = time;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromLogo() {
		return fromLogo;
	}

	public void setFromLogo(String fromLogo) {
		this.fromLogo = fromLogo;
	}

	public String getConent() {
		return conent;
	}

	public void setConent(String conent) {
		this.conent = conent;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

}

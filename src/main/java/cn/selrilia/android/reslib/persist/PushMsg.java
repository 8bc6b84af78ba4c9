/*
 * Persisted notification record, mapped by the annotations to table tbl_pushmsg with id as key.
 * The constructor stamps the current time and derives notiid from it; trans then overwrites the
 * record from a PushMsgOrigin, copying title, text, time and object ids, fixing three string
 * fields, and choosing action, para1 to para4, notify and launch from objtype. Both the
 * constructor and trans compute notiid from tstamp with BKDRHash, so two messages with the same
 * timestamp get the same notiid.
 */
package cn.selrilia.android.reslib.persist;

import cc.zuv.android.database.annotation.Id;
import cc.zuv.android.database.annotation.Table;

@Table(name = "tbl_pushmsg")
public class PushMsg {
	@Id
	private long id;
	private String title;
	private String content;
	private String domain;
	private String action;

	private int cataid;
	private int itemid;

	private String para1;
	private String para2;
	private String para3;
	private String para4;

	private String verc;
	private String sign;

	private int notiid;
	private long tstamp;
	private boolean notify;
	private boolean launch;
	
	private boolean readed;

	/**
	 * tstamp is set first because notiid is derived from it; in the other order the hash would be
	 * taken of 0.
	 */
	public PushMsg() {
		this.tstamp = System.currentTimeMillis();
		this.notiid = BKDRHash(tstamp);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getCataid() {
		return cataid;
	}

	public void setCataid(int cataid) {
		this.cataid = cataid;
	}

	public int getItemid() {
		return itemid;
	}

	public void setItemid(int itemid) {
		this.itemid = itemid;
	}

	public String getPara1() {
		return para1;
	}

	public void setPara1(String para1) {
		this.para1 = para1;
	}

	public String getPara2() {
		return para2;
	}

	public void setPara2(String para2) {
		this.para2 = para2;
	}

	public String getPara3() {
		return para3;
	}

	public void setPara3(String para3) {
		this.para3 = para3;
	}

	public String getPara4() {
		return para4;
	}

	public void setPara4(String para4) {
		this.para4 = para4;
	}

	public String getVerc() {
		return verc;
	}

	public void setVerc(String verc) {
		this.verc = verc;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getNotiid() {
		return notiid;
	}

	public void setNotiid(int notiid) {
		this.notiid = notiid;
	}

	public long getTstamp() {
		return tstamp;
	}

	/**
	 * notiid is not recomputed here, so it keeps the value derived from the earlier timestamp.
	 */
	public void setTstamp(long tstamp) {
		this.tstamp = tstamp;
	}
	
	

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public boolean isNotify() {
		return notify;
	}

	public void setLaunch(boolean launch) {
		this.launch = launch;
	}

	public boolean isLaunch() {
		return launch;
	}

	/**
	 * Fills this object in place and returns it for chaining. Fields the chosen case does not set
	 * keep their earlier values, so reusing one PushMsg for several origins carries para values
	 * over from the previous one; an objtype outside 1 to 12 leaves action, para1 to para4, notify
	 * and launch untouched.
	 */
	public PushMsg trans(PushMsgOrigin origin) {
		// Fixed literals, so any domain, verc or sign set before the call is overwritten.
		this.domain = "ysbd";
		this.verc = "verc";
		this.sign = "xbd__edu";

		this.title = origin.locktitle;
		this.content = origin.lockmsg;
		this.tstamp = origin.pushtime;
		this.readed = false;
		
		this.cataid = origin.objtype;
		this.itemid = origin.objid;

		// Recomputed after tstamp takes pushtime, so the id follows the pushed time rather than
		// the construction time.
		this.notiid = BKDRHash(tstamp);

		// Each case reads data only when the map is present, otherwise the para fields it would
		// fill keep their old values. A missing key yields null, and a non-String value under a
		// key makes the cast throw ClassCastException.
		switch (cataid) {
		case 1:
			action = "viewer";
			if (origin.data != null) {
				para1 = (String) origin.data.get("weburl");
				para2 = (String) origin.data.get("title");
				// Cases 1 and 3 differ only in these two values: the text false here, true in case
				// 3.
				para3 = String.valueOf(false);
				para4 = String.valueOf(false);
			}
			this.notify = true;
			this.launch = false;
			break;
		case 2:
			action = "native";
			para1 = "score";
			if (origin.data != null) {
				para2 = (String) origin.data.get("weburl");
				para3 = (String) origin.data.get("extdata");
			}
			this.notify = true;
			this.launch = false;
			break;
		case 3:
			action = "viewer";
			if (origin.data != null) {
				para1 = (String) origin.data.get("weburl");
				para2 = (String) origin.data.get("title");
				para3 = String.valueOf(true);
				para4 = String.valueOf(true);
			}
			this.notify = true;
			this.launch = false;
			break;
		case 4:
			action = "native";
			para1 = "series";
			if (origin.data != null) {
				para2 = (String) origin.data.get("weburl");
				para3 = (String) origin.data.get("title");
			}
			this.notify = true;
			this.launch = false;
			break;
		case 5:
			action = "none";
			this.notify = false;
			this.launch = false;
			break;
		case 6:
			action = "none";
			this.notify = false;
			this.launch = false;
			break;
		case 7:
			action = "native";
			para1 = "message_c";
			this.notify = true;
			this.launch = false;
			break;
		case 8:
			action = "native";
			para1 = "message_p";
			this.notify = true;
			this.launch = false;
			break;
		case 9:
			action = "native";
			para1 = "message_f";
			this.notify = true;
			this.launch = false;
			break;
		case 10:
			action = "native";
			para1 = "message_s";
			this.notify = true;
			this.launch = false;
			break;
		case 11:
			action = "native";
			para1 = "chatroom";
			this.notify = true;
			this.launch = false;
			break;
		case 12:
			action = "native";
			para1 = "message_j";
			// Case 12 reads the key url, not the weburl key used by cases 1 to 4.
			if(origin.data != null) para2 = (String) origin.data.get("url");
			this.notify = true;
			this.launch = false;
			break;
		}

		return this;
	}

	/* BKDR Hash Function */
	private int BKDRHash(long id) {
		String str = String.valueOf(id);
		int seed = 131;// 31 131 1313 13131 131313 etc..
		int hash = 0;

		for (int i = 0; i < str.length(); i++) {
			hash = (hash * seed) + str.charAt(i);
		}

		return (hash & 0x7FFFFFFF);
	}

}

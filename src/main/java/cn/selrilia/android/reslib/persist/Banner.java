/*
 * Plain data holder for one banner entry. It carries a title, a thumbnail file, link fields and
 * resource fields, each with a getter and setter, plus a Cachable identity built from banid.
 */
package cn.selrilia.android.reslib.persist;

import cc.zuv.android.smartcache.Cachable;

/**
 * Under the no-argument constructor every field starts at its Java default (0 or null), so callers
 * using it must fill the fields through the setters.
 */
public class Banner implements Cachable {
	private int banid;
	private String title;
	private String thumbfile;
	private int linktype;
	/**
	 * 存放URL
	 */
	private String weburl;
	private int restype;
	private int resid;
	private String redirect;

	public Banner() {

	}

	public Banner(int banid, String title, String thumbfile, int linktype,
			String weburl, int restype, int resid, String redirect) {
		super();
		this.banid = banid;
		this.title = title;
		this.thumbfile = thumbfile;
		this.linktype = linktype;
		this.weburl = weburl;
		this.restype = restype;
		this.resid = resid;
		this.redirect = redirect;
	}

	public int getBanid() {
		return banid;
	}

	public void setBanid(int banid) {
		this.banid = banid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbfile() {
		return thumbfile;
	}

	public void setThumbfile(String thumbfile) {
		this.thumbfile = thumbfile;
	}

	public int getLinktype() {
		return linktype;
	}

	public void setLinktype(int linktype) {
		this.linktype = linktype;
	}

	public String getWeburl() {
		return weburl;
	}

	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}

	public int getRestype() {
		return restype;
	}

	public void setRestype(int restype) {
		this.restype = restype;
	}

	public int getResid() {
		return resid;
	}

	public void setResid(int resid) {
		this.resid = resid;
	}

	public String getRedirect() {
		return redirect;
	}

	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	/**
	 * Converts banid to its decimal string, so banid 42 gives "42"; two banners with the same
	 * banid report the same identity whatever their other fields hold.
	 */
	@Override
	public String getIdentity() {
		return String.valueOf(banid);
	}
}

/*
 * Public-field value for one list entry, built either with a web icon and link or with a local
 * icon id.
 */
package cn.selrilia.android.reslib.persist;

import cc.zuv.android.smartcache.Cachable;

/**
 * 发现页的一项: 来自接口 (webicon, weblink) 或本地 (iconid). 以 type 和 title 为缓存标识.
 */
public class DiscoverItem implements Cachable {
	public int type;
	public int style;
	public String title;
	public String webicon;
	public String weblink;
	public int iconid;

	public DiscoverItem(int type, int style, String title, String webicon, String weblink) {
		this.type = type;
		this.style = style;
		this.title = title;
		this.webicon = webicon;
		this.weblink = weblink;
	}

	public DiscoverItem(int type, int style, String title, int iconid) {
		this.type = type;
		this.style = style;
		this.title = title;
		this.iconid = iconid;
	}

	@Override
	public String getIdentity() {
		// Joins type and title with "-". For example, type 2 and title News give "2-News", so
		// items with the same type and title share one cache identity.
		return type + "-" + title;
	}
}

/*
 * Row bean for a downloaded resource: its id, user, title, top level and local path. It has
 * getters only, apart from the picture list.
 */
package cn.selrilia.android.reslib.persist;

import cc.zuv.android.database.annotation.Id;
import cc.zuv.android.database.annotation.Table;

import java.util.List;

/**
 * 已下载的资源, 存于表 tbl_resourcecache (按 resId, userId 查询). pics 由缓存目录得来, 不入库.
 */
@Table(name = "tbl_resourcecache")
public class ResourceCache {
	@Id
	private long id;
	private long resId;
	private long userId;
	private String title;
	private String topLevel;
	private String localPath;
	/**
	 * transient keeps pics out of Java serialisation and, by Gson's default, out of JSON. Fill it
	 * with setPics after loading.
	 */
	private transient List<String> pics;

	public ResourceCache() {
	}

	public long getResId() {
		return resId;
	}

	public String getTitle() {
		return title;
	}

	public String getTopLevel() {
		return topLevel;
	}

	public String getLocalPath() {
		return localPath;
	}

	public List<String> getPics() {
		return pics;
	}

	public void setPics(List<String> pics) {
		this.pics = pics;
	}
}

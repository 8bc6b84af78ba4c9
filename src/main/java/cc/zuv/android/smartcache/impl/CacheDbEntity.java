package cc.zuv.android.smartcache.impl;

import cc.zuv.android.database.annotation.Id;
import cc.zuv.android.database.annotation.Table;
import cc.zuv.digest.DigestCoder;

/**
 * 缓存项, 存于表 tbl_cache; key 为 MD5(catalog + "-" + identity), value 为对象的JSON
 */
@Table(name = "tbl_cache")
public class CacheDbEntity {
	@Id
	private long id;
	private String key;
	private String catalog;
	private String value;
	private boolean empired;
	private long timestamp;
	private int sequence;

	public void setKey(String catalog, String identity) {
		this.catalog = catalog;
		this.key = DigestCoder.getDigestStr("MD5", catalog + "-" + identity);
	}

	public String getKey() {
		return key;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setEmpired(boolean empired) {
		this.empired = empired;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
}

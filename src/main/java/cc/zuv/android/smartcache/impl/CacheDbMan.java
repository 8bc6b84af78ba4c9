/*
 * Keeps cache entries as SmartRecord rows, and every lookup loads all rows and filters them in
 * memory by key or catalog. configureCache must run first, because each method uses the
 * smartrecord it stores. The synchronized methods share the instance lock, so the delete-then-save
 * in put never interleaves with another scan.
 */
package cc.zuv.android.smartcache.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import cc.zuv.android.database.SmartRecord;

/**
 * 缓存管理, 缓存项存于 SmartRecord. 按 key/catalog 在读出的行中查找, 删除按行的 id, 不拼接值到SQL里.
 */
public class CacheDbMan {

	private SmartRecord smartrecord;

	public void configureCache(Context context, SmartRecord smartrecord) {
		this.smartrecord = smartrecord;
	}

	/**
	 * 同 key 的旧项被替换
	 */
	public synchronized void put(CacheDbEntity entity) {
		// Removes every row with this key, not only the first, before the new entity is saved.
		for (CacheDbEntity old : smartrecord.findAll(CacheDbEntity.class)) {
			if (old.getKey().equals(entity.getKey())) {
				smartrecord.delete(old);
			}
		}
		smartrecord.save(entity);
	}

	public synchronized void clear(String catalog) {
		for (CacheDbEntity entity : getCatalog(catalog)) {
			smartrecord.delete(entity);
		}
	}

	/**
	 * 目录下的项, 按 sequence 排序
	 */
	public synchronized List<CacheDbEntity> getCatalog(String catalog) {
		List<CacheDbEntity> list = new ArrayList<CacheDbEntity>();
		for (CacheDbEntity entity : smartrecord.findAll(CacheDbEntity.class, "sequence, id")) {
			if (catalog.equals(entity.getCatalog())) {
				list.add(entity);
			}
		}
		return list;
	}

	/**
	 * key 为 MD5(catalog + "-" + identity), 不存在时返回null
	 */
	public synchronized CacheDbEntity get(String key) {
		for (CacheDbEntity entity : smartrecord.findAll(CacheDbEntity.class)) {
			if (entity.getKey().equals(key)) {
				return entity;
			}
		}
		return null;
	}

	public boolean contain(String key) {
		return get(key) != null;
	}
}

/*
 * Bean for one resource catalog, mapped to a table through the Table and Id annotations. Its
 * getters and setters are plain field access, and catalogLevel and parentId have setters only.
 */
package cn.selrilia.android.reslib.persist;

import cc.zuv.android.database.annotation.Id;
import cc.zuv.android.database.annotation.Table;

/**
 * 资源分类, 存于表 tbl_catalog (按 parentId, catalogLevel 查询). showAll 是列表的展开状态.
 */
@Table(name = "tbl_catalog")
public class Catalog {
	/**
	 * Local row id marked by Id. It is distinct from catalogId, which holds the catalog's own id.
	 */
	@Id
	private long id;
	private long catalogId;
	private String catalogName;
	private String catalogIconFile;
	private boolean hasGrade;
	/**
	 * Set only through setCatalogLevel; this class has no getter that reads it back.
	 */
	private int catalogLevel;
	private int parentId;
	private boolean showAll;

	public Catalog() {
	}

	public long getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(long catalogId) {
		this.catalogId = catalogId;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public String getCatalogIconFile() {
		return catalogIconFile;
	}

	public void setCatalogIconFile(String catalogIconFile) {
		this.catalogIconFile = catalogIconFile;
	}

	public boolean isHasGrade() {
		return hasGrade;
	}

	public void setHasGrade(boolean hasGrade) {
		this.hasGrade = hasGrade;
	}

	public void setCatalogLevel(int catalogLevel) {
		this.catalogLevel = catalogLevel;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public boolean isShowAll() {
		return showAll;
	}

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}
}

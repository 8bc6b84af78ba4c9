/*
 * Bean holding one keyword string, kwname, with a getter and setter.
 */
package cn.selrilia.android.reslib.persist;

/**
 * 搜索关键字.
 */
public class SearchKeyWord {
	private String kwname;

	public SearchKeyWord() {
	}

	public String getKwname() {
		return kwname;
	}

	public void setKwname(String kwname) {
		this.kwname = kwname;
	}
}

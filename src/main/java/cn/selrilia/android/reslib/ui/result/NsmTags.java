/*
 * Holds the tag list reply: a total count and Tag entries, which, unlike the Data wrapper, can be
 * built and changed through setters.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * GET apis /pskb/tags, /showfield/tags: 标签 (type=1 为年级).
 */
public class NsmTags extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private int totalcnt;
		private List<Tag> tags;

		public int getTotalcnt() {
			return totalcnt;
		}

		public List<Tag> getTags() {
			return tags;
		}
	}

	public static class Tag {
		private int tagid;
		private String name;
		private int type;

		public Tag() {
		}

		public int getTagid() {
			return tagid;
		}

		public void setTagid(int tagid) {
			this.tagid = tagid;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * type has a setter but no getter, so code here cannot read it back.
		 */
		public void setType(int type) {
			this.type = type;
		}
	}
}

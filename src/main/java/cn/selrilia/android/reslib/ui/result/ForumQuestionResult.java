/*
 * Result whose data is a list of ForumQuestion entries together with a total count and a deadline.
 * Data and ForumQuestion are static nested beans with get and set pairs and no logic, and each
 * question may carry its own list of SubComItem. totalcnt is stored apart from items, so it need
 * not equal the list size.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.SubComItem;
import cn.selrilia.android.reslib.result.Result;

import java.util.ArrayList;
import java.util.List;

public class ForumQuestionResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data {

		private int totalcnt;
		private long deadtime;
		/**
		 * deadtimeexpire is its own flag; it is not computed from deadtime here.
		 */
		private boolean deadtimeexpire;
		/**
		 * items is stored and returned by reference, so changes made through the returned list
		 * show in this object.
		 */
		private List<ForumQuestion> items;

		public int getTotalcnt() {
			return totalcnt;
		}

		public void setTotalcnt(int totalcnt) {
			this.totalcnt = totalcnt;
		}

		public long getDeadtime() {
			return deadtime;
		}

		public void setDeadtime(long deadtime) {
			this.deadtime = deadtime;
		}

		public boolean isDeadtimeexpire() {
			return deadtimeexpire;
		}

		public void setDeadtimeexpire(boolean deadtimeexpire) {
			this.deadtimeexpire = deadtimeexpire;
		}

		public List<ForumQuestion> getItems() {
			return items;
		}

		public void setItems(List<ForumQuestion> items) {
			this.items = items;
		}

	}

	/**
	 * Static nested, so a ForumQuestion can be built without a result around it.
	 */
	public static class ForumQuestion {

		private long id;
		private long ownusrid;
		private String title;
		private String content;
		private boolean ismine;
		private String iconfile;
		private String nickname;
		private long createtime;
		private boolean hasJubao;
		private int flowercnt;
		private long myflowerid;
		/**
		 * subcoms is typed ArrayList rather than List, so setSubcoms accepts only an ArrayList.
		 */
		private ArrayList<SubComItem> subcoms;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public long getOwnusrid() {
			return ownusrid;
		}

		public void setOwnusrid(long ownusrid) {
			this.ownusrid = ownusrid;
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

		/**
		 * This boolean getter is named ismine, with no is or get prefix, unlike the other getters
		 * here.
		 */
		public boolean ismine() {
			return ismine;
		}

		public void setIsmine(boolean ismine) {
			this.ismine = ismine;
		}

		public String getIconfile() {
			return iconfile;
		}

		public void setIconfile(String iconfile) {
			this.iconfile = iconfile;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public long getCreatetime() {
			return createtime;
		}

		public void setCreatetime(long createtime) {
			this.createtime = createtime;
		}

		public boolean isHasJubao() {
			return hasJubao;
		}

		public void setHasJubao(boolean hasJubao) {
			this.hasJubao = hasJubao;
		}

		public int getFlowercnt() {
			return flowercnt;
		}

		public void setFlowercnt(int flowercnt) {
			this.flowercnt = flowercnt;
		}

		public long getMyflowerid() {
			return myflowerid;
		}

		public void setMyflowerid(long myflowerid) {
			this.myflowerid = myflowerid;
		}

		public ArrayList<SubComItem> getSubcoms() {
			return subcoms;
		}

		public void setSubcoms(ArrayList<SubComItem> subcoms) {
			this.subcoms = subcoms;
		}

	}



}

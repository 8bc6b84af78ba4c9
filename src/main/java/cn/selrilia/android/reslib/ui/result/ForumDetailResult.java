/*
 * Result whose data is one nested Data record of flat fields, each with a get and set pair and no
 * logic. With a no-argument constructor and a setter for every field it has the plain bean shape
 * that a parser filling objects by class needs. Unset fields keep Java defaults: 0 for numbers,
 * false for booleans, null for strings and arrays. Nothing here checks values, ranges or how
 * fields relate to each other.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

public class ForumDetailResult extends Result {

	/**
	 * getData returns null until setData is called.
	 */
	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	/**
	 * Static nested, so it can be created without an enclosing ForumDetailResult instance.
	 */
	public static class Data {

		private int id;
		private String huanxinid;
		private String name;
		private String descrip;
		/**
		 * starttime and endtime are plain longs; no unit or order is checked here, so endtime is
		 * not forced to follow starttime.
		 */
		private long starttime;
		private long endtime;
		private String picfile;
		private String shareurl;
		private String bcpicfile;
		private int bcresid;
		private String bcquestionpicfile;
		private String summarypicfile;
		private int summaryresid;
		/**
		 * status is an int and statusmsg a separate string; nothing here ties one to the other.
		 */
		private int status;
		private String statusmsg;
		/**
		 * maxusers and currusers are independent ints; currusers is not capped at maxusers in this
		 * class.
		 */
		private int maxusers;
		private int currusers;

		private int speaker;
		/**
		 * The three id arrays (managers, allmembers, guests) are stored and returned as the same
		 * array objects, so a caller that changes an element changes the data held here.
		 */
		private int[] managers;
		private int[] allmembers;
		private long questiondeadtime;
		private String speakername;
		private String speakericonfile;
		private String statusinfo;
		/**
		 * currtime is another plain long beside the other time fields; no comparison between them
		 * is made here.
		 */
		private long currtime;
		private int[] guests;
		/**
		 * hasvideo and the two stream URLs are set independently; a true hasvideo does not mean
		 * either URL is non-null.
		 */
		private boolean hasvideo;
		private String m3u8url;
		private String mp4url;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getHuanxinid() {
			return huanxinid;
		}

		public void setHuanxinid(String huanxinid) {
			this.huanxinid = huanxinid;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescrip() {
			return descrip;
		}

		public void setDescrip(String descrip) {
			this.descrip = descrip;
		}

		public long getStarttime() {
			return starttime;
		}

		public void setStarttime(long starttime) {
			this.starttime = starttime;
		}

		public long getEndtime() {
			return endtime;
		}

		public void setEndtime(long endtime) {
			this.endtime = endtime;
		}

		public String getPicfile() {
			return picfile;
		}

		public void setPicfile(String picfile) {
			this.picfile = picfile;
		}

		public String getShareurl() {
			return shareurl;
		}

		public void setShareurl(String shareurl) {
			this.shareurl = shareurl;
		}

		public String getBcpicfile() {
			return bcpicfile;
		}

		public void setBcpicfile(String bcpicfile) {
			this.bcpicfile = bcpicfile;
		}

		public int getBcresid() {
			return bcresid;
		}

		public void setBcresid(int bcresid) {
			this.bcresid = bcresid;
		}

		public String getBcquestionpicfile() {
			return bcquestionpicfile;
		}

		public void setBcquestionpicfile(String bcquestionpicfile) {
			this.bcquestionpicfile = bcquestionpicfile;
		}

		public String getSummarypicfile() {
			return summarypicfile;
		}

		public void setSummarypicfile(String summarypicfile) {
			this.summarypicfile = summarypicfile;
		}

		public int getSummaryresid() {
			return summaryresid;
		}

		public void setSummaryresid(int summaryresid) {
			this.summaryresid = summaryresid;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public String getStatusmsg() {
			return statusmsg;
		}

		public void setStatusmsg(String statusmsg) {
			this.statusmsg = statusmsg;
		}

		public int getMaxusers() {
			return maxusers;
		}

		public void setMaxusers(int maxusers) {
			this.maxusers = maxusers;
		}

		public int getCurrusers() {
			return currusers;
		}

		public void setCurrusers(int currusers) {
			this.currusers = currusers;
		}

		public int getSpeaker() {
			return speaker;
		}

		public void setSpeaker(int speaker) {
			this.speaker = speaker;
		}

		public int[] getManagers() {
			return managers;
		}

		public void setManagers(int[] managers) {
			this.managers = managers;
		}

		public int[] getAllmembers() {
			return allmembers;
		}

		public void setAllmembers(int[] allmembers) {
			this.allmembers = allmembers;
		}

		public long getQuestiondeadtime() {
			return questiondeadtime;
		}

		public void setQuestiondeadtime(long questiondeadtime) {
			this.questiondeadtime = questiondeadtime;
		}

		public String getSpeakername() {
			return speakername;
		}

		public void setSpeakername(String speakername) {
			this.speakername = speakername;
		}

		public String getSpeakericonfile() {
			return speakericonfile;
		}

		public void setSpeakericonfile(String speakericonfile) {
			this.speakericonfile = speakericonfile;
		}

		public String getStatusinfo() {
			return statusinfo;
		}

		public void setStatusinfo(String statusinfo) {
			this.statusinfo = statusinfo;
		}

		public long getCurrtime() {
			return currtime;
		}

		public void setCurrtime(long currtime) {
			this.currtime = currtime;
		}

		public int[] getGuests() {
			return guests;
		}

		public void setGuests(int[] guests) {
			this.guests = guests;
		}

		/**
		 * The boolean getter takes the is prefix, giving isHasvideo, while the setter stays
		 * setHasvideo.
		 */
		public boolean isHasvideo() {
			return hasvideo;
		}

		public void setHasvideo(boolean hasvideo) {
			this.hasvideo = hasvideo;
		}

		public String getM3u8url() {
			return m3u8url;
		}

		public void setM3u8url(String m3u8url) {
			this.m3u8url = m3u8url;
		}

		public String getMp4url() {
			return mp4url;
		}

		public void setMp4url(String mp4url) {
			this.mp4url = mp4url;
		}

	}



}

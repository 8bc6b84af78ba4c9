/*
 * Data model for one forum session: a name and description, a time window with a question
 * deadline, picture and resource fields, status fields, a speaker, and member id arrays. It has
 * only the implicit no-argument constructor, so every field starts at 0 or null until a setter
 * runs.
 */
package cn.selrilia.android.reslib.persist;

public class Forum {
	private long id;
	private String huanxinid;
	private String name;
	private String descrip;
	/**
	 * No check ties maxusers to currusers or to the length of allmembers; the setters accept any
	 * value.
	 */
	private int maxusers;
	private long starttime;
	private long endtime;
	/**
	 * starttime, endtime and questiondeadtime are raw longs, and no ordering between them is
	 * enforced.
	 */
	private long questiondeadtime;
	private String picfile;
	/**
	 * Each of these picture and resource fields is set on its own, and nothing keeps them in step
	 * with one another.
	 */
	private int bcresid;
	private String bcpicfile;
	private String bcquestionpicfile;
	private int summaryresid;
	private String summarypicfile;
	private String shareurl;
	/**
	 * status is a plain int, with statusinfo and statusmsg held as separate strings; nothing here
	 * derives one from another.
	 */
	private int status;
	private String statusinfo;
	private String statusmsg;
	/**
	 * speaker is a long while managers and allmembers hold int ids, so a speaker id beyond int
	 * range could not appear in those arrays.
	 */
	private long speaker;
	private String speakername;
	private String speakericonfile;

	/**
	 * The getters and setters pass the array reference through, so writing to the array returned
	 * by getManagers or getAllmembers changes this Forum's data.
	 */
	private int[] managers;
	private int currusers;
	private int[] allmembers;

	public long getId() {
		return id;
	}

	public void setId(long id) {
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

	public int getMaxusers() {
		return maxusers;
	}

	public void setMaxusers(int maxusers) {
		this.maxusers = maxusers;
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

	public long getQuestiondeadtime() {
		return questiondeadtime;
	}

	public void setQuestiondeadtime(long questiondeadtime) {
		this.questiondeadtime = questiondeadtime;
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

	public long getSpeaker() {
		return speaker;
	}

	public void setSpeaker(long speaker) {
		this.speaker = speaker;
	}

	public int[] getManagers() {
		return managers;
	}

	public void setManagers(int[] managers) {
		this.managers = managers;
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

	public String getStatusinfo() {
		return statusinfo;
	}

	public void setStatusinfo(String statusinfo) {
		this.statusinfo = statusinfo;
	}

	public String getStatusmsg() {
		return statusmsg;
	}

	public void setStatusmsg(String statusmsg) {
		this.statusmsg = statusmsg;
	}

	public int getCurrusers() {
		return currusers;
	}

	public void setCurrusers(int currusers) {
		this.currusers = currusers;
	}

	public int[] getAllmembers() {
		return allmembers;
	}

	public void setAllmembers(int[] allmembers) {
		this.allmembers = allmembers;
	}
}

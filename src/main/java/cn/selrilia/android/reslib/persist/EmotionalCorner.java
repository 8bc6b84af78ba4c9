/*
 * Data model for a post with text, pictures, an owner, flower and comment counts, and the lists
 * behind those counts, all exposed through getters and setters. The two nested static classes
 * describe one flower entry and one comment entry, and the post holds them in its flowers and
 * comments lists. No field is initialized, so the three lists stay null until their setters are
 * called.
 */
package cn.selrilia.android.reslib.persist;

import java.util.ArrayList;

public class EmotionalCorner {

	private long id;
	private String content;
	private boolean anonymous;
	private boolean ismine;
	private Owner ownuser;
	private long createtime;
	/**
	 * Stored independently of the flowers list; nothing here links it to any PostFlowerItem's
	 * flowerid.
	 */
	private long myflowerid;
	/**
	 * The counts are set separately from the lists, so flowercnt and commentcnt need not equal
	 * flowers.size() or comments.size().
	 */
	private long flowercnt;
	private long commentcnt;
	private ArrayList<String> pictures;
	private ArrayList<PostFlowerItem> flowers;
	private ArrayList<PostComItem> comments;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	/**
	 * The accessor for ismine is named ismine() rather than isIsmine(), while its setter is
	 * setIsmine.
	 */
	public boolean ismine() {
		return ismine;
	}

	public void setIsmine(boolean ismine) {
		this.ismine = ismine;
	}

	public Owner getOwnuser() {
		return ownuser;
	}

	public void setOwnuser(Owner ownuser) {
		this.ownuser = ownuser;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public long getMyflowerid() {
		return myflowerid;
	}

	public void setMyflowerid(long myflowerid) {
		this.myflowerid = myflowerid;
	}

	public long getFlowercnt() {
		return flowercnt;
	}

	public void setFlowercnt(long flowercnt) {
		this.flowercnt = flowercnt;
	}

	public long getCommentcnt() {
		return commentcnt;
	}

	public void setCommentcnt(long commentcnt) {
		this.commentcnt = commentcnt;
	}

	public ArrayList<String> getPictures() {
		return pictures;
	}

	/**
	 * Stores the caller's list reference as is, and getPictures returns that same object, so a
	 * change made through either side is seen by the other.
	 */
	public void setPictures(ArrayList<String> pictures) {
		this.pictures = pictures;
	}

	public ArrayList<PostFlowerItem> getFlowers() {
		return flowers;
	}

	public void setFlowers(ArrayList<PostFlowerItem> flowers) {
		this.flowers = flowers;
	}

	public ArrayList<PostComItem> getComments() {
		return comments;
	}

	public void setComments(ArrayList<PostComItem> comments) {
		this.comments = comments;
	}

	/**
	 * One flower entry: its id, the Owner who gave it and its creation time.
	 */
	public static class PostFlowerItem {
		private long flowerid;
		private Owner ownuser;
		private long createtime;

		public long getFlowerid() {
			return flowerid;
		}

		public void setFlowerid(long flowerid) {
			this.flowerid = flowerid;
		}

		public Owner getOwnuser() {
			return ownuser;
		}

		public void setOwnuser(Owner ownuser) {
			this.ownuser = ownuser;
		}

		public long getCreatetime() {
			return createtime;
		}

		public void setCreatetime(long createtime) {
			this.createtime = createtime;
		}
	}

	public static class PostComItem {
		private long comid;
		private String content;
		private boolean anonymous;
		private Owner ownuser;
		/**
		 * A second Owner beside ownuser; nothing here requires it to be set, so it stays null
		 * unless setReply2ownuser is called.
		 */
		private Owner reply2ownuser;
		private long createtime;
		private int comtype;

		public long getComid() {
			return comid;
		}

		public void setComid(long comid) {
			this.comid = comid;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public boolean isAnonymous() {
			return anonymous;
		}

		public void setAnonymous(boolean anonymous) {
			this.anonymous = anonymous;
		}

		public Owner getOwnuser() {
			return ownuser;
		}

		public void setOwnuser(Owner ownuser) {
			this.ownuser = ownuser;
		}

		public Owner getReply2ownuser() {
			return reply2ownuser;
		}

		public void setReply2ownuser(Owner reply2ownuser) {
			this.reply2ownuser = reply2ownuser;
		}

		public long getCreatetime() {
			return createtime;
		}

		public void setCreatetime(long createtime) {
			this.createtime = createtime;
		}

		public int getComtype() {
			return comtype;
		}

		public void setComtype(int comtype) {
			this.comtype = comtype;
		}
	}
}

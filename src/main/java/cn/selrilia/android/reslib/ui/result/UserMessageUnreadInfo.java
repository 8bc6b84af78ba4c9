/*
 * Holds my-message replies as public-field classes with no getters: Data has a msglist of Item,
 * and each Item carries a category, an object type, a time and one slot per message kind. The
 * nested info classes share RspBaseUserBrief for the acting user and reuse DocInfo for resource
 * details.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * GET auth /mymsg/msginfo (cattype, pagenum, pagesize): 我的消息. Item.objtype 区分赞/评论的对象:
 * 1 资源, 2 情感角帖子, 3 课堂提问.
 */
public class UserMessageUnreadInfo extends Result {

	/**
	 * Constants for Item.objtype; no code here compares against them, so readers must match
	 * objtype to them themselves.
	 */
	public static final int OBJTYPE_PRAISE_RESOURCE = 1;
	public static final int OBJTYPE_PRAISE_EMOTION = 2;
	public static final int OBJTYPE_PRAISE_FORUM = 3;

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		/**
		 * Public and uninitialised, so msglist is null until assigned.
		 */
		public List<Item> msglist;
	}

	public static class Item {
		/**
		 * cattype has no constants here, unlike objtype.
		 */
		public int cattype;
		public int objtype;
		public long createtime;
		/**
		 * Six slot fields, one per message kind; which are filled is not checked here, so each
		 * must be null-checked before use.
		 */
		public MyMsgUserSubsInfo subsinfo;
		public MyMsgCareerInfo careerinfo;
		public MyMsgDocComInfo doccominfo;
		public MyMsgForumQuesComInfo quescominfo;
		public MyMsgEmotionFlowerInfo emotionflowerinfo;
		public MyMsgDocFavorInfo docfavorinfo;
	}

	public static class MyMsgUserSubsInfo {
		public int subsid;
		public String msg;
		public long createtime;
		public RspBaseUserBrief owner;
		public RspBaseUserBrief author;
	}

	public static class MyMsgCareerInfo {
		public String msgtext;
		public String weburl;
		public long createtime;
		public RspBaseUserBrief owner;
	}

	public static class MyMsgDocComInfo {
		/**
		 * doccominfo can carry both flowerinfo and pcominfo; nothing here says which one is set.
		 */
		public DocInfo resinfo;
		public DocFlowerInfo flowerinfo;
		public DocCommentInfo pcominfo;
	}

	public static class MyMsgDocFavorInfo {
		public DocInfo resinfo;
		public DocFavorInfo favorinfo;
	}

	public static class MyMsgEmotionFlowerInfo {
		public EmotionPostInfo postinfo;
		public EmotionFlowerInfo flowerinfo;
	}

	public static class MyMsgForumQuesComInfo {
		public int forumid;
		public String forumtitle;
		public String bcquestionpic;
		public int quesid;
		public String quescontent;
		public long quescreatetime;
		public QuestionFlowerInfo flowerinfo;
	}

	public static class DocInfo {
		public int doctype;
		public long resid;
		public String restitle;
		public String resiconfile;
		public String url;
	}

	public static class DocFlowerInfo {
		public long flowerid;
		public long createtime;
		public RspBaseUserBrief owner;
	}

	public static class DocCommentInfo {
		public long comid;
		public String content;
		public boolean isdel;
		public long createtime;
		public RspBaseUserBrief owner;
	}

	public static class DocFavorInfo {
		public long favorid;
		public long createtime;
		public RspBaseUserBrief owner;
	}

	public static class EmotionPostInfo {
		public long postid;
		public String postcontent;
		/**
		 * Array of picture names, null when unset.
		 */
		public String[] postpics;
	}

	public static class EmotionFlowerInfo {
		public long flowerid;
		public long createtime;
		public RspBaseUserBrief owner;
	}

	public static class QuestionFlowerInfo {
		public long flowerid;
		public long createtime;
		public RspBaseUserBrief owner;
	}

	/**
	 * Shared user summary used by every info class that has an owner or author field.
	 */
	public static class RspBaseUserBrief {
		public long userid;
		public String nickname;
		public String headfile;
	}
}

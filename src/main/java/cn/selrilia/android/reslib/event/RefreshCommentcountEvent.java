package cn.selrilia.android.reslib.event;

/**
 * 评论数需要刷新.
 */
public class RefreshCommentcountEvent {
}

package cn.selrilia.android.reslib.event;

/**
 * 作者信息需要刷新.
 */
public class RefreshAuthorInfoEvent {
}

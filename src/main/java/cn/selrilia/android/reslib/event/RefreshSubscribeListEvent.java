package cn.selrilia.android.reslib.event;

/**
 * 订阅列表需要刷新.
 */
public class RefreshSubscribeListEvent {
}

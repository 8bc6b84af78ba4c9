package cn.selrilia.android.reslib.event;

/**
 * 请求重新获取帐户资料.
 */
public class SrvUserSyncEvent {
}

package cn.selrilia.android.reslib.event;

/**
 * 需要登录.
 */
public class UserNeedAuthEvent {
}

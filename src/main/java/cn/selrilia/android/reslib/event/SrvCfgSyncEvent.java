package cn.selrilia.android.reslib.event;

/**
 * 请求重新获取服务地址.
 */
public class SrvCfgSyncEvent {
}

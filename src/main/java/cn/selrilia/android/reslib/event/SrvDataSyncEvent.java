package cn.selrilia.android.reslib.event;

/**
 * 请求重新加载分类和年级.
 */
public class SrvDataSyncEvent {
}

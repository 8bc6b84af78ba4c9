/*
 * The tag is Class.getName, the fully qualified name; nested classes include "$".
 */
package cn.selrilia.android.reslib.event;

/**
 * 请求界面重新加载数据: tag 为目标界面的类名, "*" 为全部.
 */
public class UIPostEvent {

	private String tag;

	public UIPostEvent(Class<?> clazz) {
		this.tag = clazz.getName();
	}

	public String getTag() {
		return tag;
	}
}

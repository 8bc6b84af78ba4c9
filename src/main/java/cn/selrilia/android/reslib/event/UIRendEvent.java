/*
 * The tag is the given class's getName value, package included.
 */
package cn.selrilia.android.reslib.event;

/**
 * 请求界面重新绘制: tag 为目标界面的类名, "*" 为全部.
 */
public class UIRendEvent {

	private String tag;

	public UIRendEvent(Class<?> clazz) {
		this.tag = clazz.getName();
	}

	public String getTag() {
		return tag;
	}
}

/*
 * Each constructor sets at most one field; the no-argument form leaves type 0 and readed false.
 */
package cn.selrilia.android.reslib.event;

/**
 * 红点提示需要刷新: type 为消息类别; readed 表示一条推送消息已读.
 */
public class UIHotDotEvent {

	private int type;
	private boolean readed;

	public UIHotDotEvent() {
	}

	public UIHotDotEvent(int type) {
		this.type = type;
	}

	public UIHotDotEvent(boolean readed) {
		this.readed = readed;
	}

	public int getType() {
		return type;
	}
}

/*
 * One chat message held as public fields filled by the constructor.
 */
package cn.selrilia.android.reslib.persist;

public class ChatMsg {
	public String name;
	public int icon;
	public String date;
	public String content;
	public boolean comed;
	public static final int RECV_MSG = 0;
	public static final int SEND_MSG = 1;

	/**
	 * Arguments come in the order icon, name, content, date, comed, which differs from the field
	 * declaration order.
	 */
	public ChatMsg(int icon, String name, String content, String date,
			boolean comed) {
		this.icon = icon;
		this.name = name;
		this.content = content;
		this.date = date;
		this.comed = comed;
	}
}

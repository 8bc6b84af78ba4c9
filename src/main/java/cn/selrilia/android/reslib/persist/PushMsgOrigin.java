/*
 * Public-field carrier of a raw push payload that PushMsg.trans maps onto a PushMsg.
 */
package cn.selrilia.android.reslib.persist;

import java.util.Map;

public class PushMsgOrigin {
	public String locktitle;
	public String lockmsg;
	public int op;
	public long pushtime;
	public int objtype;
	public int objid;
	public Map<String, Object> data;
}

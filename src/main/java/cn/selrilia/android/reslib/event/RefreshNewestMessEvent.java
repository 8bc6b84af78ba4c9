/*
 * Carries the newest chat message as given to the constructor, read back through its getter.
 */
package cn.selrilia.android.reslib.event;

import com.hyphenate.chat.EMMessage;

/**
 * 最新消息需要刷新.
 */
public class RefreshNewestMessEvent {

	private EMMessage newstmess;

	public RefreshNewestMessEvent(EMMessage newstmess) {
		this.newstmess = newstmess;
	}

	public EMMessage getNewstmess() {
		return newstmess;
	}
}

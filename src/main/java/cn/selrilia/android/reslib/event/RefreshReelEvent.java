/*
 * Pairs the flag with the chosen strings. The list is kept by reference, so later changes by the
 * sender are seen by receivers.
 */
package cn.selrilia.android.reslib.event;

import java.util.List;

/**
 * 作品的标签 (flag 1) 或年级 (flag 2) 已选定.
 */
public class RefreshReelEvent {

	private int flag;
	private List<String> tags;

	public RefreshReelEvent(int flag, List<String> tags) {
		this.flag = flag;
		this.tags = tags;
	}

	public int getFlag() {
		return flag;
	}

	public List<String> getTags() {
		return tags;
	}
}

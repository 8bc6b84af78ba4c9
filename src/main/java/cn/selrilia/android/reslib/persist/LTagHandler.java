/*
 * Holds the settings for one tag: the tag string, a color int, a size int and an
 * MTextView.OnLClickListener, all passed to the constructor and replaceable by setters. No value
 * is checked, so the string or listener may be null.
 */
package cn.selrilia.android.reslib.persist;

import cn.selrilia.android.reslib.ui.view.MTextView;

public class LTagHandler {
	private String		tagStr;
	private int			color;
	private int			size;
	private MTextView.OnLClickListener	onLClickListener;

	/**
	 * Keeps the listener reference itself, not a copy, so whoever holds this object calls the same
	 * listener instance.
	 */
	public LTagHandler(String tagStr, int color, int size, MTextView.OnLClickListener onLClickListener) {
		this.tagStr = tagStr;
		this.color = color;
		this.size = size;
		this.onLClickListener = onLClickListener;
	}

	public String getTagStr() {
		return tagStr;
	}

	public void setTagStr(String tagStr) {
		this.tagStr = tagStr;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public MTextView.OnLClickListener getOnLClickListener() {
		return onLClickListener;
	}

	public void setOnLClickListener(MTextView.OnLClickListener onLClickListener) {
		this.onLClickListener = onLClickListener;
	}

}

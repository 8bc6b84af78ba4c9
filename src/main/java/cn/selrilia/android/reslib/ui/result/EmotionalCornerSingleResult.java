/*
 * Result carrying a single EmotionalCorner as its data, adding only a get and set pair to what
 * Result provides.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.EmotionalCorner;
import cn.selrilia.android.reslib.result.Result;

public class EmotionalCornerSingleResult extends Result {

	private EmotionalCorner data;

	public EmotionalCorner getData() {
		return data;
	}

	public void setData(EmotionalCorner data) {
		this.data = data;
	}

}

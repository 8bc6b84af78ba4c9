/*
 * Bundles the chat message to play with an int position and the View it is shown in. All three are
 * fixed at construction and read through getters.
 */
package cn.selrilia.android.reslib.event;

import android.view.View;

import com.hyphenate.chat.EMMessage;

/**
 * 播放语音消息.
 */
public class PlayVoiceEvent {

	private EMMessage message;
	private int current_pos;
	private View view;

	public PlayVoiceEvent(EMMessage message, int current_pos, View view) {
		this.message = message;
		this.current_pos = current_pos;
		this.view = view;
	}

	public EMMessage getMessage() {
		return message;
	}

	public int getCurrent_pos() {
		return current_pos;
	}

	public View getView() {
		return view;
	}
}

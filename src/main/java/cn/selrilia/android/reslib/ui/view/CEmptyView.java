/*
 * Builds an empty-list placeholder by inflating its own layout into itself and keeping the three
 * text views it fills. Callers set the texts with setMessage, attach a click handler to the action
 * text with setOnRefreshListener, and toggle visibility with show and hide.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;

/**
 * 列表为空时的提示: 文字, 一句引导和可点的操作文字 (R.id.tv_emptyview_click, 点击交给 setOnRefreshListener 的监听).
 * 开始时隐藏.
 */
public class CEmptyView extends LinearLayout {

	private TextView	tv_message;
	private TextView	tv_action;
	private TextView	tv_click;

	public CEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// Being clickable, the placeholder consumes taps itself, so they do not fall through to
		// views behind it.
		setClickable(true);
		// attachToRoot true puts the layout's children directly under this LinearLayout, which is
		// what lets the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.view_empty_view, this, true);
		tv_message = (TextView) findViewById(R.id.emptyview_message);
		tv_action = (TextView) findViewById(R.id.emptyview_action);
		tv_click = (TextView) findViewById(R.id.tv_emptyview_click);
		setVisibility(View.GONE);
	}

	/** message: 提示; action: 引导; button: 可点的操作文字 */
	public void setMessage(String message, String action, String button) {
		tv_message.setText(message);
		tv_action.setText(action);
		tv_click.setText(button);
	}

	public void setOnRefreshListener(View.OnClickListener listener) {
		tv_click.setOnClickListener(listener);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

}

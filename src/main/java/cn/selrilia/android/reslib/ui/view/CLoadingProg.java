/*
 * Implements ILoadingView by inflating its layout into itself. Callers change the caption with
 * setText and toggle the overlay with show and hide.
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
 * 请求进行中的提示: 转圈和一行文字, 盖在界面上. 开始时隐藏.
 */
public class CLoadingProg extends LinearLayout implements ILoadingView {

	private TextView tv_text;

	public CLoadingProg(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// Being clickable, the overlay consumes taps, so they do not reach the screen beneath
		// while it is visible.
		setClickable(true);
		LayoutInflater.from(context).inflate(R.layout.view_loading_prog, this, true);
		tv_text = (TextView) findViewById(R.id.loadingprog_text);
		setVisibility(View.GONE);
	}

	public void setText(String text) {
		tv_text.setText(text);
	}

	@Override
	public void show() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		setVisibility(View.GONE);
	}

}

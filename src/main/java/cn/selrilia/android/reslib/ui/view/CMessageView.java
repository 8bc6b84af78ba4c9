/*
 * Implements IMessageView as an inflated overlay holding an icon, a text and a reload button.
 * message(String) shows text only and hides the icon, while the overloads that take resid set the
 * icon and reveal it. The string-resource overload resolves the string and then reuses the icon
 * overload. The reload button is visible only while a listener is set.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;

/**
 * 盖在列表上的提示: 图片, 文字, 以及"重新加载"按钮 (R.id.bt_reload, 点击交给 setOnRefreshListener 的监听).
 * 开始时隐藏.
 */
public class CMessageView extends LinearLayout implements IMessageView {

	private ImageView	iv_icon;
	private TextView	tv_text;
	private Button		bt_reload;

	public CMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);
		LayoutInflater.from(context).inflate(R.layout.view_message_view, this, true);
		iv_icon = (ImageView) findViewById(R.id.messageview_icon);
		tv_text = (TextView) findViewById(R.id.messageview_text);
		bt_reload = (Button) findViewById(R.id.bt_reload);
		setVisibility(View.GONE);
	}

	public void setOnRefreshListener(View.OnClickListener listener) {
		bt_reload.setOnClickListener(listener);
		// Passing null both clears the handler and hides the button, so a message with nothing to
		// retry shows no button that does nothing.
		bt_reload.setVisibility(listener == null ? View.GONE : View.VISIBLE);
	}

	/** 只显示文字 */
	public void setText(String text) {
		iv_icon.setVisibility(View.GONE);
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

	@Override
	public void message(String message) {
		setText(message);
	}

	@Override
	public void message(String message, int resid) {
		iv_icon.setImageResource(resid);
		iv_icon.setVisibility(View.VISIBLE);
		tv_text.setText(message);
	}

	@Override
	public void message(int strid, int resid) {
		// getString throws Resources.NotFoundException if strid does not name a string resource.
		message(getContext().getString(strid), resid);
	}

}

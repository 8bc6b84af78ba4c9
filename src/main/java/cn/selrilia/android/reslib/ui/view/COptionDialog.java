/*
 * A title-less dialog with its own layout: setCMessage fills the text, and the two setters attach
 * the caller's listeners to the cancel and submit views.
 */
package cn.selrilia.android.reslib.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;

/**
 * 确认对话框: 一段文字, "取消"与"确定"; 按钮的监听由调用者给出, 由调用者关闭对话框
 */
public class COptionDialog extends Dialog {

	private TextView tv_message;

	public COptionDialog(Activity activity) {
		super(activity);
		// requestWindowFeature must run before setContentView, otherwise the platform throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_option_dialog);
		tv_message = (TextView) findViewById(R.id.optiondialog_message);
	}

	public void setCMessage(String message) {
		tv_message.setText(message);
	}

	public void setCCanelListener(View.OnClickListener listener) {
		findViewById(R.id.optiondialog_cancel).setOnClickListener(listener);
	}

	public void setCSubmitListener(View.OnClickListener listener) {
		findViewById(R.id.optiondialog_submit).setOnClickListener(listener);
	}

}

/*
 * A title-less dialog that cannot be cancelled; the caller sets its message, the bar's maximum
 * with setCMax, and the current value with setCProgress.
 */
package cn.selrilia.android.reslib.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;

/**
 * 进度对话框 (下载安装包): 一行文字和进度条; 进行中不能取消, 由调用者关闭
 */
public class CProgDialog extends Dialog {

	private TextView	tv_message;
	private ProgressBar	pb_progress;

	public CProgDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_prog_dialog);
		setCancelable(false);
		tv_message = (TextView) findViewById(R.id.progdialog_message);
		pb_progress = (ProgressBar) findViewById(R.id.progdialog_bar);
	}

	public void setCMessage(String message) {
		tv_message.setText(message);
	}

	/**
	 * Set the maximum before sending progress, because ProgressBar clamps progress to 0..max. With
	 * the default max of 100, a value of 250 shows as a full bar.
	 */
	public void setCMax(int max) {
		pb_progress.setMax(max);
	}

	public void setCProgress(int progress) {
		pb_progress.setProgress(progress);
	}

}

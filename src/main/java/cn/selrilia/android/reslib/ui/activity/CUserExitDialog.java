/*
 * Logout confirmation dialog. The submit button starts logout through _execute_logout(true), while
 * the cancel button, or a touch that no child view consumes, closes the dialog. Both teardown
 * paths stop the logout task.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import cn.selrilia.android.reslib.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CUserExitDialog extends CBaseCommonActivity {
	private static final Logger logger = LoggerFactory
			.getLogger(CUserExitDialog.class);
	private Button bt_submit;
	private Button bt_cancel;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");
		setContentView(R.layout.dialog_user_setting_exit);
	}

	@Override
	public void find() {
		bt_submit = (Button) getView(R.id.bt_exit_submit);
		bt_cancel = (Button) getView(R.id.bt_exit_cancel);
	}

	@Override
	public void bind() {

		bt_submit.setOnClickListener(listener);
		bt_cancel.setOnClickListener(listener);
	}

	@Override
	public void rend() {

	}

	@Override
	public void post() {

	}

	@Override
	public void _destroy() {
		super._destroy();
		_destroy_logout();
	}

	@Override
	public void cancel_loaddata() {
		_destroy_logout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_exit_submit:
				_execute_logout(true);
				break;
			case R.id.bt_exit_cancel:
				finish();
				break;
			}
		}
	};

}

/*
 * Shows the logged-in user's mobile number in masked form and opens the change-phone and
 * change-password screens. The title back button and the back key both post a UIRendEvent for
 * CUserSettingActivity before finishing, so the settings screen re-renders.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UIRendEvent;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.PatternUtils;

public class CUserProfileViewActivity extends CBaseCommonActivity {

	private TitleBar _titlebar_;
	private TextView tv_phonenum;
	private Button bt_chgphone, bt_chgpass;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_user_profileview);
	}

	@Override
	public void find() {
		_titlebar_ = getView(R.id.title_bar);
		tv_phonenum = getView(R.id.tv_phonenum);
		bt_chgphone = getView(R.id.bt_chgphone);
		bt_chgpass = getView(R.id.bt_chgpass);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(listener);
		bt_chgphone.setOnClickListener(listener);
		bt_chgpass.setOnClickListener(listener);
	}

	@Override
	public void rend() {
		// The right title button is hidden because this screen saves nothing.
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(R.string.user_phoneinfo_setting);
		_titlebar_.setBtnLeftImage(R.mipmap.public_title_back);
		// The masked number replaces the layout text only for a logged-in user and only when
		// PatternUtils returns a non-null mask.
		if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
			User user = mapp.getUser_2();
			String mobile = user.getMobilePhone();
			String maskmobile = PatternUtils.getMaskPhoneNum(mobile);
			if (maskmobile != null) tv_phonenum.setText(maskmobile);
		}
	}

	@Override
	public void post() {

	}

	@Override
	public void _destroy() {
		super._destroy();
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.title_left_btn:
				postEvent(new UIRendEvent(CUserSettingActivity.class));
				finish();
				break;
			case R.id.bt_chgphone:
				// Changing the phone starts from the password validation screen.
				startActivity(new Intent(_context_, CUserValidatePassActivity.class));
				break;
			case R.id.bt_chgpass:
				startActivity(new Intent(_context_, CUserChgPassActivity.class));
				break;
			}
		}
	};

	@Override
	public void cancel_loaddata() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		// Unlike the edit screen, repeated back key events are not filtered here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			postEvent(new UIRendEvent(CUserSettingActivity.class));
			finish();
			handle = true;
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}
}

/*
 * Final step of password recovery: with the phone number and SMS code passed in the launching
 * Intent, it takes a new password typed twice and sends its MD5 digest to the reset endpoint in
 * the background. The click listener checks the input and calls execute_resetpass, which digests
 * the password and runs lstn_resetpass through a ProviderConnector task. In that task, preload
 * checks the stored user and the arguments, loading builds and sends the request, and render
 * reports the outcome. On success render shows a message, calls UserLogonShow and closes.
 * destroy_resetpass cancels the task when the screen is destroyed or loading is cancelled.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.digest.DigestCoder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.view.CMessageToast;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.PatternUtils;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>package:</b> cn.selrilia.android.reslib.ui.activity <br>
 * <b>file:</b> CUserRetrievePassActivity.java <br>
 * 
 * <b>desc:</b><br>找回密码 <br>
 */
public class CUserRetrievePassActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CUserRetrievePassActivity.class);

	// layout
	private TitleBar _titlebar_;

	private EditText et_password1;
	private EditText et_password2;
	private Button bt_process;

	// message
	private CMessageToast _message_;

	// smscode
	private String _phonenum_, _smscode_;

	// process
	AsyncTask<Object, Void, Result> task_resetpass;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);

		logger.trace("prev");

		// Reuses the sign-up password layout, so the field and button ids are the same as on that
		// screen; only the title set in rend differs.
		setContentView(R.layout.activity_user_registerpass);

		_phonenum_ = getIntent().getStringExtra("phonenum");
		// Both extras are checked only on submit; if either is missing, the screen closes at that
		// point.
		_smscode_ = getIntent().getStringExtra("smscode");

	}

	@Override
	public void find() {

		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		_message_ = new CMessageToast(_context_);

		et_password1 = (EditText) getView(R.id.et_setpsd_password1);
		et_password2 = (EditText) getView(R.id.et_setpsd_password2);
		bt_process = (Button) getView(R.id.bt_process);
	}

	@Override
	public void bind() {

		_titlebar_.setBtnLeftOnclickListener(listener);
		bt_process.setOnClickListener(listener);

	}

	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(R.string.label_title_user_getpass);
		_titlebar_.setBtnLeftImage(R.mipmap.public_title_back);
	}

	@Override
	public void post() {

	}

	@Override
	public void _destroy() {
		super._destroy();
		destroy_resetpass();
	}

	@Override
	public void cancel_loaddata() {
		destroy_resetpass();
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.title_left_btn:
				finish();
				break;
			case R.id.bt_process:

				// Without both Intent values the reset request cannot be built, so the screen
				// closes before the password is checked.
				if (StringUtils.IsEmpty(_phonenum_) || StringUtils.IsEmpty(_smscode_)) {
					toast("非法调用");
					finish();
					break;
				}

				String pass1 = et_password1.getText().toString();
				String pass2 = et_password2.getText().toString();

				if (StringUtils.IsEmpty(pass1) || !PatternUtils.isValidPassword(pass1)) {
					toast("请输入合法的密码");
					et_password1.selectAll();
					break;
				}
				// An exact match is required; on a mismatch the confirmation text is selected for
				// retyping and nothing is sent.
				if (!pass1.equals(pass2)) {
					toast("密码不一致");
					et_password2.selectAll();
					break;
				}

				execute_resetpass(_phonenum_, _smscode_, pass1);

				break;
			}
		}
	};

	protected void execute_resetpass(String mobilephone, String smscode, String newpass) {
		// Only the MD5 digest string is passed on from here; the listener and the request never
		// receive the typed password.
		String _newpass = DigestCoder.getDigestStr("MD5", newpass);
		lstn_resetpass.setMessageView(_message_);
		task_resetpass = (new ProviderConnector<Result>(_context_, lstn_resetpass)).execute(mobilephone, smscode, _newpass);
	}

	protected void destroy_resetpass() {
		if (null != task_resetpass)
			task_resetpass.cancel(true);
	}

	private Listener<Result> lstn_resetpass = new Listener<Result>() {

		private String mobilephone;
		private String newpass;
		private String smscode;

		@Override
		public void preload(Object... params) throws ZuvException {

			// The request is refused with error code 20737 unless getUser_2 returns a user, and
			// this check comes before the argument count check.
			if (mapp.getUser_2() == null) {
				throw new ZuvException("用户尚未登录.", 20737);
			}

			if (params == null || params.length != 3) {
				// Exactly three positional arguments are required, in the order phone, code and
				// digested password, as execute_resetpass passes them.
				throw new ZuvException("参数错误.", 101);
			}
			mobilephone = (String) params[0];
			smscode = (String) params[1];
			newpass = (String) params[2];
		}

		@Override
		public Result loading() throws ZuvException {
			String _url = mapp.getAuthURL("/um/login/resetpwd");

			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("usertype", mapp.PropertyLoad("router.usertype"));
			_params.put("mobilephone", mobilephone);
			_params.put("smscode", smscode);
			// newpassword carries the digest computed in execute_resetpass, not the typed text.
			_params.put("newpassword", newpass);

			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.post_json(_url, _params, Result.class);
		}

		@Override
		public void render(Result result) {
			// The loading indicator is hidden on every outcome; a null result shows nothing
			// further and keeps the screen open.
			loading_hide();

			if (result != null) {
				if (!result.isSuccess()) {
					message(result.getDescription());
				} else {

					// Success needs no data from the reply: it shows a message, calls
					// UserLogonShow and then finishes this screen.
					message("密码修改成功, 请使用新密码登录");

					UserLogonShow();
					finish();
				}
			}
		}

	};

}

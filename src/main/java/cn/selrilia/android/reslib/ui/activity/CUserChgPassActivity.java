/*
 * Lets a logged-in user change their password. Clicking the button checks three fields, hashes the
 * old and new passwords with MD5, and starts a ProviderConnector task driven by lstn_chgpass. The
 * listener's preload checks login and argument count. Its loading posts the username and both
 * digests to "/um/login/updatepwd". Its render hides the loading view and then logs out on an
 * invalid token, shows the server's description on failure, or confirms and closes on success.
 * _destroy and cancel_loaddata both cancel the pending logout and the password task.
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
 * 修改密码.
 *
 *
 */
public class CUserChgPassActivity extends CBaseFragmentActivity {

	private static final Logger logger = LoggerFactory.getLogger(CUserChgPassActivity.class);
	private CMessageToast _message_;
	private TitleBar _titlebar_;
	private EditText et_password_old;
	private EditText et_password_new1;
	private EditText et_password_new2;
	private Button bt_process;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");
		setContentView(R.layout.activity_user_chgpass);
		setStopLoadDataOnPause(true);
	}

	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		// One message view is created here and attached to the listener before each request.
		_message_ = new CMessageToast(_context_);
		et_password_old = (EditText) getView(R.id.et_password_old);
		et_password_new1 = (EditText) getView(R.id.et_password_new1);
		et_password_new2 = (EditText) getView(R.id.et_password_new2);
		bt_process = (Button) getView(R.id.bt_process);
	}

	@Override
	public void bind() {
		// The same listener handles both the title bar back button and the submit button, telling
		// them apart by view id.
		_titlebar_.setBtnLeftOnclickListener(listener);
		bt_process.setOnClickListener(listener);
	}

	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(R.string.user_setpsd);
		_titlebar_.setBtnLeftImage(R.mipmap.public_title_back);
	}

	@Override
	public void post() {
	}

	@Override
	public void _destroy() {
		super._destroy();
		_destroy_logout();
		destroy_chgpass();
	}

	@Override
	public void cancel_loaddata() {
		_destroy_logout();
		destroy_chgpass();
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_left_btn:
				finish();
				break;
			case R.id.bt_process:
				String oldpass = et_password_old.getText().toString();
				String newpass1 = et_password_new1.getText().toString();
				String newpass2 = et_password_new2.getText().toString();
				// The checks stop at the first failure, each through break, so only one toast is
				// shown, and selectAll highlights the field to retype.
				if (StringUtils.IsEmpty(oldpass) || !PatternUtils.isValidPassword(oldpass)) {
					toast("请输入原密码");
					et_password_old.selectAll();
					break;
				}
				if (StringUtils.IsEmpty(newpass1) || !PatternUtils.isValidPassword(newpass1)) {
					toast("请输入新密码");
					et_password_new1.selectAll();
					break;
				}
				// The confirmation field gets no pattern check of its own; being equal to the
				// already validated new password is enough.
				if (!newpass1.equals(newpass2)) {
					toast("密码输入不一致");
					et_password_new2.selectAll();
					break;
				}
				execute_chgpass(oldpass, newpass1);
				break;
			}
		}
	};

	/**
	 * Holds the most recently started task so destroy_chgpass can cancel it; a second submit
	 * replaces the reference.
	 */
	AsyncTask<Object, Void, Result> task_chgpass;

	protected void execute_chgpass(String oldpass, String newpass) {
		// The digests replace the typed values here, so the listener and the request body only
		// ever see the hashed forms.
		oldpass = DigestCoder.getDigestStr("MD5", oldpass);
		newpass = DigestCoder.getDigestStr("MD5", newpass);

		lstn_chgpass.setMessageView(_message_);
		// Arguments go in the order old, new, matching params[0] and params[1] in preload.
		task_chgpass = new ProviderConnector<Result>(_context_, lstn_chgpass).execute(oldpass, newpass);
	}

	protected void destroy_chgpass() {
		if (task_chgpass != null)
			task_chgpass.cancel(true);
	}

	/**
	 * 监听器：修改密码
	 */
	private Listener<Result> lstn_chgpass = new Listener<Result>() {
		// Filled by preload and read by loading; the listener object is reused, so each new submit
		// overwrites them.
		private String oldpass;
		private String newpass;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (null == mapp.getUser_2()) {
				throw new ZuvException("用户尚未登录.", 20737);
			}
			// Anything other than exactly two arguments is rejected before any network call.
			if (null == params || params.length != 2) {
				throw new ZuvException("参数错误.", 101);
			}
			this.oldpass = (String) params[0];
			this.newpass = (String) params[1];
		}

		@Override
		public Result loading() throws ZuvException {
			final String _url = mapp.getAuthURL("/um/login/updatepwd");
			// A TreeMap sorts keys, so the body is built in the order newpassword, oldpassword,
			// username.
			final Map<String, Object> _params = new TreeMap<String, Object>(); // 有序Map
			_params.put("username", mapp.getUser_2().getUserName());
			_params.put("oldpassword", oldpass);
			_params.put("newpassword", newpass);
			final ProviderCaller<Result> caller = mapp.getCaller();
			return caller.post_json(_url, _params, Result.class);
		}

		@Override
		public void render(Result result) {
			loading_hide();
			if (null != result) {
				// Logout runs only when the token is invalid and UserLogonShow() returns true;
				// otherwise the normal success check follows. A null result only hides the loading
				// view.
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					message(result.getDescription());
				} else {
					toast("修改成功");
					finish();
				}
			}
		}
	};

}

/*
 * Lets a signed-in user set a password and bind a verified phone number to their account. The
 * phone number and SMS code arrive as intent extras in prev. find must run before bind and rend,
 * because those methods use the views it looks up. A click on the process button validates the two
 * password fields and passes phone, code and password to execute_third_register. That method runs
 * lstn_third_signup in a ProviderConnector task: preload checks and stores the arguments, loading
 * posts them, and render reports the outcome, updates the stored user and closes the screen.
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
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UIRendEvent;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.view.CMessageToast;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.PatternUtils;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CUserInitPassActivity extends CBaseCommonActivity {
	private static final Logger	logger			= LoggerFactory.getLogger(CUserInitPassActivity.class);

	private TitleBar			_titlebar_;
	private CMessageToast		_message_;
	private String				_phonenum_;
	private String				_smscode_;

	private EditText			et_password1;
	private EditText			et_password2;
	private Button				bt_process;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");

		this.setContentView(R.layout.activity_user_registerpass);

		// Either extra is null when the activity is started without it; the click handler checks
		// for this before any request is sent.
		this._phonenum_ = this.getIntent().getStringExtra("phonenum");
		this._smscode_ = this.getIntent().getStringExtra("smscode");
	}

	@Override
	public void find() {
		this._titlebar_ = (TitleBar) this.getView(R.id.title_bar);
		this._message_ = new CMessageToast(this._context_);
		this.et_password1 = (EditText) this.getView(R.id.et_setpsd_password1);
		this.et_password2 = (EditText) this.getView(R.id.et_setpsd_password2);
		this.bt_process = (Button) this.getView(R.id.bt_process);
	}

	@Override
	public void bind() {
		this._titlebar_.setBtnLeftOnclickListener(this.listener);
		this.bt_process.setOnClickListener(this.listener);
	}

	@Override
	public void rend() {
		this._titlebar_.setVisibility(View.VISIBLE, View.GONE);
		this._titlebar_.setTitleText(R.string.user_setpsd);
		this._titlebar_.setBtnLeftImage(R.mipmap.public_title_back);
	}

	@Override
	public void post() {

	}

	@Override
	public void _destroy() {
		super._destroy();

		// Cancels any pending logout and signup tasks when the activity is torn down;
		// cancel_loaddata below does the same.
		this._destroy_logout();
		this.destroy_third_register();
	}

	@Override
	public void cancel_loaddata() {
		this._destroy_logout();
		this.destroy_third_register();
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.title_left_btn:
					CUserInitPassActivity.this.finish();
					break;
				case R.id.bt_process: {
					// Without both extras there is nothing to bind, so the screen reports an
					// illegal call and closes instead of sending a request.
					if (StringUtils.IsEmpty(CUserInitPassActivity.this._phonenum_) || StringUtils.IsEmpty(CUserInitPassActivity.this._smscode_)) {
						CUserInitPassActivity.this.toast("非法调用");
						CUserInitPassActivity.this.finish();
						return;
					}
					String pass1 = CUserInitPassActivity.this.et_password1.getText().toString();
					String pass2 = CUserInitPassActivity.this.et_password2.getText().toString();
					// The first field must be non-empty and pass PatternUtils.isValidPassword; the
					// second only has to equal it exactly, so it needs no pattern check of its
					// own.
					if (StringUtils.IsEmpty(pass1) || !PatternUtils.isValidPassword(pass1)) {
						CUserInitPassActivity.this.toast("请输入合法的密码");
						CUserInitPassActivity.this.et_password1.selectAll();
						return;
					}
					if (!pass1.equals(pass2)) {
						CUserInitPassActivity.this.toast("密码不一致");
						CUserInitPassActivity.this.et_password2.selectAll();
						return;
					}
					CUserInitPassActivity.this.execute_third_register(CUserInitPassActivity.this._phonenum_, CUserInitPassActivity.this._smscode_, pass1);
				}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * This single listener instance keeps the three arguments from preload in its fields, where
	 * loading and render read them; a second execute overwrites them.
	 */
	private Listener<Result> lstn_third_signup = new Listener<Result>() {
		private String mobilephone;
		private String smscode;
		private String userpass;

		@Override
		public void preload(Object... params) throws ZuvException {
			// A signed-in user is required because loading reads the user name and render writes
			// the phone number back to that user; otherwise it throws with code 20737, and with
			// 101 unless exactly three arguments were passed.
			if (CUserInitPassActivity.this.mapp.getUser_2() == null) {
				throw new ZuvException("用户尚未登录.", 20737);
			} else if (params == null || params.length != 3) {
				throw new ZuvException("参数错误.", 101);
			}

			this.mobilephone = (String) params[0];
			this.smscode = (String) params[1];
			this.userpass = (String) params[2];
		}

		@Override
		public Result loading() throws ZuvException {
			String _url = CUserInitPassActivity.this.mapp.getAuthURL("/um/login/third/signup");

			// TreeMap orders the request keys alphabetically: mobilephone, password, smscode,
			// username, usertype.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("username", CUserInitPassActivity.this.mapp.getUser_2().getUserName());
			_params.put("usertype", CUserInitPassActivity.this.mapp.PropertyLoad("router.usertype"));

			_params.put("mobilephone", this.mobilephone);
			_params.put("smscode", this.smscode);
			_params.put("password", this.userpass);

			ProviderCaller<Result> caller = CUserInitPassActivity.this.mapp.getCaller();
			return caller.post_json(_url, _params, Result.class);
		}

		@Override
		public void render(Result result) {
			// Hides the loading indicator before any branch; a null result then changes nothing
			// else.
			this.loading_hide();

			if (null != result) {
				// An invalid token leads to logout only when UserLogonShow returns true; otherwise
				// the result falls through to the success check and its description is shown.
				if (this.isTokenInvalid(result) && CUserInitPassActivity.this.UserLogonShow()) {
					CUserInitPassActivity.this._execute_logout();
				} else if (!result.isSuccess()) {
					this.message(result.getDescription());
				} else {
					this.message("绑定手机号码成功");

					// Only the phone number on the stored user changes, and the user is handed
					// back through setUser before a UIRendEvent naming CUserSettingActivity is
					// posted.
					User user = CUserInitPassActivity.this.mapp.getUser_2();
					user.setMobilePhone(this.mobilephone);
					CUserInitPassActivity.this.mapp.setUser(user);

					CUserInitPassActivity.this.postEvent(new UIRendEvent(CUserSettingActivity.class));

					CUserInitPassActivity.this.finish();
				}
			}
		}

	};

	/**
	 * Null until the first valid click, which is why destroy_third_register checks it.
	 */
	AsyncTask<Object, Void, Result>	task_third_signup;

	protected void execute_third_register(String mobilephone, String smscode, String userpass) {
		// Gives the listener the CMessageToast created in find, so find must have run before any
		// click.
		this.lstn_third_signup.setMessageView(this._message_);
		this.task_third_signup = new ProviderConnector<Result>(this._context_, this.lstn_third_signup).execute(mobilephone, smscode, userpass);
	}

	protected void destroy_third_register() {
		if (null != this.task_third_signup) {
			this.task_third_signup.cancel(true);
		}
	}

}

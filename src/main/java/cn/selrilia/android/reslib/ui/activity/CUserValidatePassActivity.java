/*
 * Asks a logged-in user to re-enter their password, checks it with the server, and on success
 * opens CUserChgPhoneActivity and closes itself. The click handler rejects empty input and starts
 * a ProviderConnector task. The listener's preload checks the login and the argument count,
 * loading builds timestamped digest credentials and posts them to /um/login/checkpwd, and render
 * routes the result. Pausing or destroying the screen cancels both this task and the base class's
 * logout task.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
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

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class CUserValidatePassActivity extends CBaseCommonActivity
{

	private TitleBar _titlebar_;
	private EditText et_password;
	private Button bt_validate;

	private CMessageToast _message_;

	@Override
	public void prev(Bundle savedInstanceState)
	{
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_user_validatepass);
	}

	@Override
	public void find()
	{
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		_message_ = new CMessageToast(_context_);

		et_password = (EditText) getView(R.id.et_password);
		bt_validate = (Button) getView(R.id.bt_validate);
	}

	@Override
	public void bind()
	{
		_titlebar_.setBtnLeftOnclickListener(listener);
		bt_validate.setOnClickListener(listener);
	}

	@Override
	public void rend()
	{
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(R.string.user_validate_password);
		_titlebar_.setBtnLeftImage(R.mipmap.public_title_back);
	}

	@Override
	public void post()
	{

	}

	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.bt_validate:
					String password = et_password.getText().toString();
					if (StringUtils.IsEmpty(password))
					{
						et_password.selectAll();
						toast("请输入密码");
						break;
					}
					execute_validatepass(password);
					break;
				case R.id.title_left_btn:
					finish();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void _destroy()
	{
		super._destroy();
		_destroy_logout();
		destroy_dalidatepass();
	}

	@Override
	public void cancel_loaddata()
	{
		_destroy_logout();
		destroy_dalidatepass();
	}

	AsyncTask<Object, Void, Result> task_validatepass;

	private Listener<Result> lstn_validatepass = new Listener<Result>()
	{
		private String userpass;

		@Override
		public void preload(Object... params) throws ZuvException
		{
			if (mapp.getUser_2() == null)
				throw new ZuvException("用户尚未登录.", 20737);
			// Exactly one argument, the typed password, is expected, as execute_validatepass
			// passes it.
			if (params == null || params.length != 1)
				throw new ZuvException("参数错误.", 101);
			this.userpass = (String) params[0];
		}

		@Override
		public Result loading() throws ZuvException
		{
			// The password is sent only as a digest. First it is hashed with MD5, then
			// "username:timestamp:hash" is hashed again, and the timestamp is posted alongside so
			// the server can redo the calculation. For example, user "u" at timestamp 1000 with
			// hash H digests "u:1000:H".
			long timestamp = new Date().getTime();
			String username = mapp.getUser_2().getUserName();
			String encpass = DigestCoder.getDigestStr("MD5", userpass);
			String credentials = DigestCoder.getDigestStr("MD5", username + ":" + timestamp + ":" + encpass);
			String _url = mapp.getAuthURL("/um/login/checkpwd");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("username", username);
			_params.put("timestamp", timestamp);
			_params.put("credentials", credentials);
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.post_json(_url, _params, Result.class);
		}

		@Override
		public void render(Result result)
		{
			loading_hide();
			if (result != null)
			{
				// A token-invalid result is checked before success. When the login prompt is
				// shown, the base logout runs instead of an error message.
				if (isTokenInvalid(result) && UserLogonShow())
				{
					_execute_logout();
				} else if (!result.isSuccess())
				{
					message(result.getDescription());
				} else
				{
					startActivity(new Intent(_context_, CUserChgPhoneActivity.class));
					// Finishing means going back from the phone-change screen does not return to
					// the password prompt.
					finish();
				}
			}
		}
	};

	protected void execute_validatepass(String userpass)
	{
		this.lstn_validatepass.setMessageView(_message_);
		task_validatepass = new ProviderConnector<Result>(_context_, lstn_validatepass).execute(userpass);
	}

	protected void destroy_dalidatepass()
	{
		// task_validatepass stays null until the first validation; cancel(true) also allows an
		// in-flight request thread to be interrupted.
		if (task_validatepass != null)
			task_validatepass.cancel(true);
	}

}

/*
 * Lets a logged-in user move the account to a new phone number in two network steps. The validate
 * button requests an SMS code for the entered number and starts a 60-second countdown, and the
 * process button submits the new number together with the code. Both requests run through
 * ProviderConnector with a Listener whose preload, loading and render steps check login and
 * arguments, post a JSON body built from a sorted map, and show the outcome. The code returned by
 * the first request is kept in _smscode_ and must match the typed code before the second request
 * is sent.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.ViewRenderFragmentActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UIRendEvent;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.SmsCode;
import cn.selrilia.android.reslib.ui.view.CMessageToast;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.PatternUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 修改手机：
 *
 *
 */
public class CUserChgPhoneActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CUserChgPhoneActivity.class);
	protected Handler _handler_;
	private CMessageToast _message_;
	private TitleBar _titlebar_;
	private EditText et_phonenum;
	private EditText et_smscode;
	private Button bt_validate;
	private Button bt_process;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");
		setContentView(R.layout.activity_user_chgphone);
		setStopLoadDataOnPause(true);
	}

	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		_message_ = new CMessageToast(_context_);
		et_phonenum = (EditText) getView(R.id.et_phonenum);
		et_smscode = (EditText) getView(R.id.et_smscode);
		bt_validate = (Button) getView(R.id.bt_validate);
		bt_process = (Button) getView(R.id.bt_process);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(listener);
		bt_validate.setOnClickListener(listener);
		bt_process.setOnClickListener(listener);
	}

	@Override
	public void rend() {
		_handler_ = new ViewRenderFragmentActivity.SafeHandler(_container_, _handlerlistener_);
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(R.string.user_bindnewphone);
		_titlebar_.setBtnLeftImage(R.mipmap.public_title_back);
	}

	@Override
	public void post() {
	}

	/**
	 * The timer is cancelled here so that no tick posts to _handler_ after teardown; pending
	 * requests and any logout call are cancelled as well.
	 */
	@Override
	public void _destroy() {
		super._destroy();
		if (_timer_ != null)
			_timer_.cancel();
		_destroy_logout();
		destroy_smscode();
		destroy_chgmobile();
	}

	@Override
	public void cancel_loaddata() {
		_destroy_logout();
		destroy_smscode();
		destroy_chgmobile();
	}

	private static long countdown_count = 60l;
	private static long countdown_interval = 1000l;
	private String _smscode_;
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String phonenum = et_phonenum.getText().toString();
			String smscode = et_smscode.getText().toString();
			switch (v.getId()) {
			case R.id.title_left_btn:
				finish();
				break;
			case R.id.bt_process:
				// The checks run in order and stop at the first failure with a toast. A code must
				// have been received, one must be typed, the number must pass PatternUtils, and
				// the typed code must equal the received one ignoring case, so typing 4a2b when
				// 4A2B was received passes.
				if (StringUtils.IsEmpty(_smscode_)) {
					toast("请先获取验证码");
					break;
				}
				if (StringUtils.IsEmpty(smscode)) {
					toast("请输入验证码");
					break;
				}
				if (StringUtils.IsEmpty(phonenum) || !PatternUtils.isPhoneNum(phonenum)) {
					toast("请输入合法的手机号码");
					break;
				}
				if (!smscode.equalsIgnoreCase(_smscode_)) {
					toast("验证码不正确");
					break;
				}
				execute_chgmobile(phonenum, smscode);
				break;
			case R.id.bt_validate:
				if (StringUtils.IsEmpty(phonenum) || !PatternUtils.isPhoneNum(phonenum)) {
					toast("请输入合法的手机号码");
					break;
				}
				// While a countdown is running (timer_count above zero), a further request is
				// refused, so repeated taps do not send several codes.
				if (timer_count > 0) {
					break;
				}
				execute_smscode(phonenum);
				execute_countdown();
				break;
			}
		}
	};
	private ViewRenderHandlerListener _handlerlistener_ = new ViewRenderHandlerListener() {
		@Override
		public void handleMessage(Message msg) {
			// While the count is positive, the remaining seconds show on a disabled validate
			// button. At zero, the button becomes clickable again and gets back its original
			// label.
			switch (msg.what) {
			case MSG_TIMER_HIT:
				if (timer_count > 0) {
					bt_validate.setClickable(false);
					bt_validate.setFocusable(false);
					bt_validate.setText("" + timer_count);
				} else {
					bt_validate.setClickable(true);
					bt_validate.setFocusable(true);
					bt_validate.setText(R.string._validation_);
				}
				break;
			}
		}
	};
	private static final int MSG_TIMER_HIT = 0x1001;
	/**
	 * Marked volatile because the Timer thread decrements it while the click and handler code read
	 * it.
	 */
	private volatile long timer_count = 0l;
	private Timer _timer_;

	/**
	 * The count starts at 60 and the first tick runs at once, then one every second. Each tick
	 * posts MSG_TIMER_HIT before decrementing, so the button shows 60, 59 and so on down to 1. The
	 * tick that finds 0 cancels the timer, and its message restores the button.
	 */
	private void execute_countdown() {
		timer_count = countdown_count;
		Timer timer = new Timer();
		_timer_ = timer;
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				_handler_.obtainMessage(MSG_TIMER_HIT).sendToTarget();
				if (timer_count > 0) {
					timer_count--;
				} else {
					timer.cancel();
				}
			}
		};
		timer.scheduleAtFixedRate(timerTask, 0, countdown_interval);
	}

	AsyncTask<Object, Void, SmsCode> task_smscode;

	protected void execute_smscode(String mobilephone) {
		String reason = "updatephone";
		lstn_smscode.setMessageView(_message_);
		task_smscode = new ProviderConnector<SmsCode>(_context_, lstn_smscode).execute(mobilephone, reason);
	}

	protected void destroy_smscode() {
		if (task_smscode != null)
			task_smscode.cancel(true);
	}

	/**
	 * 监听器：获取短信验证码
	 */
	private Listener<SmsCode> lstn_smscode = new Listener<SmsCode>() {
		private String mobilephone;
		private String reason;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (null == mapp.getUser_2()) {
				throw new ZuvException("用户尚未登录.", 20737);
			}
			if (null == params || params.length != 2) {
				throw new ZuvException("参数错误.", 101);
			}
			this.mobilephone = (String) params[0];
			this.reason = (String) params[1];
		}

		@Override
		public SmsCode loading() throws ZuvException {
			final String _url = mapp.getApisURL("/sms/smscode");
			final Map<String, Object> _params = new TreeMap<String, Object>(); // 有序Map
			_params.put("usertype", mapp.PropertyLoad("router.usertype"));
			_params.put("mobilephone", mobilephone);
			_params.put("reason", reason);
			final ProviderCaller<SmsCode> caller = mapp.getCaller();
			return caller.post_json(_url, _params, SmsCode.class);
		}

		@Override
		public void render(SmsCode result) {
			// A null result only hides the loading indicator. An invalid token triggers logout
			// only when UserLogonShow returns true, and a failed result shows the server's
			// description. A successful result with data stores the code that the process branch
			// compares against.
			loading_hide();
			if (null != result) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					message(result.getDescription());
				} else if (null != result.getData()) {
					_smscode_ = result.getData().getSmscode();
					logger.trace("smscode received");
					message("验证码已通过短信方式发送到您手机，请注意查收");
				}
			}
		}
	};

	AsyncTask<Object, Void, Result> task_chgmobile;

	protected void execute_chgmobile(String mobilephone, String smscode) {
		lstn_chgmobile.setMessageView(_message_);
		task_chgmobile = new ProviderConnector<Result>(_context_, lstn_chgmobile).execute(mobilephone, smscode);
	}

	protected void destroy_chgmobile() {
		if (task_chgmobile != null)
			task_chgmobile.cancel(true);
	}

	/**
	 * 监听器：更改手机号码
	 */
	private Listener<Result> lstn_chgmobile = new Listener<Result>() {
		private String mobilephone;
		private String smscode;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (null == mapp.getUser_2()) {
				throw new ZuvException("用户尚未登录.", 20737);
			}
			if (null == params || params.length != 2) {
				throw new ZuvException("参数错误.", 101);
			}
			this.mobilephone = (String) params[0];
			this.smscode = (String) params[1];
		}

		@Override
		public Result loading() throws ZuvException {
			final String _url = mapp.getAuthURL("/um/users/updatephone");
			final Map<String, Object> _params = new TreeMap<String, Object>(); // 有序Map
			_params.put("smscode", smscode);
			_params.put("newphone", mobilephone);
			final ProviderCaller<Result> caller = mapp.getCaller();
			return caller.post_json(_url, _params, Result.class);
		}

		@Override
		public void render(Result result) {
			loading_hide();
			if (null != result) {
				// On success, the cached user gets the new number and is saved back through
				// setUser. A UIRendEvent naming CUserProfileViewActivity is then posted before
				// this screen finishes.
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					message(result.getDescription());
				} else {
					User user = mapp.getUser_2();
					user.setMobilePhone(mobilephone);
					mapp.setUser(user);
					message("手机号码更改成功");
					postEvent(new UIRendEvent(CUserProfileViewActivity.class));
					finish();
				}
			}
		}
	};

}

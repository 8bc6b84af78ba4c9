/*
 * Drives phone-number sign-up: the user asks for an SMS code, waits out a countdown on the request
 * button, then types the code to continue to the password step. The request button runs an
 * asynchronous ProviderConnector task whose listener posts the phone number to the SMS endpoint
 * and stores the code it returns in _smscode_. It also starts a Timer that sends ticks through
 * _handler_ to the main thread, where the button shows the remaining seconds. The continue button
 * checks the typed code against the stored one before opening CUserRegisterPassActivity. find must
 * run before bind and rend, and rend must create _handler_ before any countdown starts.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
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
import cn.selrilia.android.reslib.provider.Listener;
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
 * <b>package:</b> cn.selrilia.android.reslib.ui.activity <br>
 * <b>file:</b> CUserRegisterPhoneActivity.java <br>
 * 
 * <b>desc:</b><br>手机号注册 <br>
 */
public class CUserRegisterPhoneActivity extends CBaseFragmentActivity {

	private static final Logger logger = LoggerFactory.getLogger(CUserRegisterPhoneActivity.class);

	// layout
	private TitleBar _titlebar_;

	private EditText et_phonenum;
	private EditText et_smscode;
	private Button bt_validate;
	private Button bt_process;

	// message
	private CMessageToast _message_;

	// smscode
	private String _smscode_;

	// process
	AsyncTask<Object, Void, SmsCode> task_smscode;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);

		logger.trace("prev");

		setContentView(R.layout.activity_user_registerphone);
		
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
		// The timer task posts to this handler from a background thread, so the button is only
		// changed here on the main thread.
		_handler_ = new ViewRenderFragmentActivity.SafeHandler(_container_, _handlerlistener_);
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(R.string.label_action_user_register);
		_titlebar_.setBtnLeftImage(R.mipmap.public_title_back);
	}

	@Override
	public void post() {

	}

	@Override
	public void _destroy() {
		super._destroy();
		// Stops a pending SMS request and the countdown timer, so neither touches views after the
		// screen is gone.
		destroy_smscode();
		if (null != timer_countdown)
			timer_countdown.cancel();
	}

	@Override
	public void cancel_loaddata() {
		// Only the SMS request is cancelled here; the countdown keeps running.
		destroy_smscode();
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String phonenum = et_phonenum.getText().toString();
			String smscode = et_smscode.getText().toString();

			switch (v.getId()) {
			case R.id.title_left_btn:
				finish();
				break;
			case R.id.bt_validate:
				// Empty or malformed numbers are rejected before any request is sent or the
				// countdown starts.
				if (StringUtils.IsEmpty(phonenum) || !PatternUtils.isPhoneNum(phonenum)) {
					toast("请输入合法的手机号码");
					break;
				}

				execute_smscode(phonenum);

				// 计时器开始计时
				execute_countdown();

				break;

			case R.id.bt_process:
				
				// The checks run in this order: a code must have been received, a code must have
				// been typed, the number must be valid, and then the two codes must match.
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

				// The match ignores case, so a typed "ab12" is accepted for a stored "AB12".
				if( !smscode.equalsIgnoreCase(_smscode_) ){
					toast("验证码不正确");
					break;
				}
				
				// The next screen receives the phone number and the typed code, and finish removes
				// this screen from the back stack.
				Intent intent = new Intent(_context_, CUserRegisterPassActivity.class);
				intent.putExtra("phonenum", phonenum);
				intent.putExtra("smscode", smscode);
				startActivity(intent);
				
				finish();

				break;
			}
		}
	};

	private static final int MSG_TIMER_HIT = 0x1001;

	protected Handler _handler_;
	private ViewRenderHandlerListener _handlerlistener_ = new ViewRenderHandlerListener() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIMER_HIT:
				// While the count is above zero, the button is disabled and shows the number. At
				// zero, it is enabled again with its original label.
				if (timer_count > 0) {
					bt_validate.setClickable(false);
					bt_validate.setFocusable(false);
					bt_validate.setText(timer_count + "");
				} else {
					bt_validate.setClickable(true);
					bt_validate.setFocusable(true);
					bt_validate.setText(R.string._validation_);
				}

				break;
			}
		}
	};

	/**
	 * With 60 ticks at 1000 ms each, the button stays locked for about a minute.
	 */
	private static long countdown_count = 60;
	private static long countdown_interval = 1000;
	private long timer_count = 0;
	private Timer timer_countdown;

	private void execute_countdown() {
		timer_count = countdown_count;
		final Timer timer = new Timer();
		timer_countdown = timer;
		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// update display data
				_handler_.obtainMessage(MSG_TIMER_HIT).sendToTarget();

				// The tick at zero has already been posted, which restores the button, and then
				// the timer stops. From 60 that is 61 ticks, including the first one at delay 0.
				if (timer_count > 0)
					timer_count--;
				else
					timer.cancel();
			}
		};
		// Each click creates a new Timer, and timer_countdown keeps only the latest one for
		// _destroy to cancel.
		timer.scheduleAtFixedRate(timerTask, 0, countdown_interval);
	}

	protected void execute_smscode(String mobilephone) {
		String reason = "signup";
		lstn_smscode.setMessageView(_message_);
		// The two arguments reach preload in this order: number first, then reason.
		task_smscode = (new ProviderConnector<SmsCode>(_context_, lstn_smscode)).execute(mobilephone, reason);
	}

	protected void destroy_smscode() {
		if (null != task_smscode)
			task_smscode.cancel(true);
	}

	private Listener<SmsCode> lstn_smscode = new Listener<SmsCode>() {

		private String mobilephone;
		private String reason;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Any other argument count fails with error 101 before a network call is made.
			if (params == null || params.length != 2) {
				throw new ZuvException("参数错误.", 101);
			}
			mobilephone = (String) params[0];
			reason = (String) params[1];
		}

		@Override
		public SmsCode loading() throws ZuvException {
			String _url = mapp.getApisURL("/sms/smscode");

			// A TreeMap sends the keys in sorted order: mobilephone, reason, usertype.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("usertype", mapp.PropertyLoad("router.usertype"));
			_params.put("mobilephone", mobilephone);
			_params.put("reason", reason);

			ProviderCaller<SmsCode> caller = mapp.getCaller();
			return caller.post_json(_url, _params, SmsCode.class);
		}

		@Override
		public void render(SmsCode result) {
			loading_hide();

			// A null result or a successful result without data leaves _smscode_ unchanged, so the
			// continue button keeps refusing.
			if (result != null) {
				if (!result.isSuccess()) {
					message(result.getDescription());
				} else {
					if (result.getData() != null) {

						_smscode_ = result.getData().getSmscode();
						
						logger.trace("smscode received");

						message("验证码已通过短信方式发送到您手机，请注意查收");
					}
				}
			}
		}

	};

}

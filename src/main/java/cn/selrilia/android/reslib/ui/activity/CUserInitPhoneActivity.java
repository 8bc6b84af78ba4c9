/*
 * Runs a phone-binding screen where the user enters a phone number, asks for an SMS code, and
 * submits the code to move on to the password step. Tapping the validate button checks the number,
 * sends a code request through a provider connector that drives the lstn_smscode listener, and
 * starts a countdown. The countdown's timer thread posts messages to _handler_, which disables and
 * relabels the validate button until the count reaches zero. When the server answers, the code is
 * stored in _smscode_. The process button compares the typed code with _smscode_, ignoring case,
 * before it launches the password activity.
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

public class CUserInitPhoneActivity extends CBaseCommonActivity {
	private static final Logger	logger						= LoggerFactory.getLogger(CUserInitPhoneActivity.class);
	/**
	 * Message id the countdown task posts once per tick; the handler listener acts on no other id.
	 */
	private static final int	MSG_TIMER_HIT				= 4097;

	private TitleBar			_titlebar_;
	protected Handler			_handler_;
	private CMessageToast		_message_;
	/**
	 * Stays null until a code request succeeds, so the process button refuses to continue until
	 * then.
	 */
	private String				_smscode_;

	private EditText			et_phonenum;
	private EditText			et_smscode;
	private Button				bt_validate;
	private Button				bt_process;

	/**
	 * Static and non-final, so every instance shares these values: 60 ticks at 1000 ms each is
	 * about one minute before the button is enabled again.
	 */
	private static long			countdown_count				= 60;
	private static long			countdown_interval			= 1000;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");

		this.setContentView(R.layout.activity_user_initphone);
		this.setStopLoadDataOnPause(true);
	}

	@Override
	public void find() {
		this._titlebar_ = (TitleBar) this.getView(R.id.title_bar);
		this._message_ = new CMessageToast(this._context_);
		this.et_phonenum = (EditText) this.getView(R.id.et_phonenum);
		this.et_smscode = (EditText) this.getView(R.id.et_smscode);
		this.bt_validate = (Button) this.getView(R.id.bt_validate);
		this.bt_process = (Button) this.getView(R.id.bt_process);
	}

	@Override
	public void bind() {
		this._titlebar_.setBtnLeftOnclickListener(this.listener);
		this.bt_validate.setOnClickListener(this.listener);
		this.bt_process.setOnClickListener(this.listener);
	}

	@Override
	public void rend() {
		// The countdown task posts through _handler_, so execute_countdown relies on rend having
		// run first.
		this._handler_ = new ViewRenderFragmentActivity.SafeHandler(this._container_, this._handlerlistener_);

		this._titlebar_.setVisibility(View.VISIBLE, View.GONE);
		this._titlebar_.setTitleText(R.string.user_bindphone);
		this._titlebar_.setBtnLeftImage(R.mipmap.public_title_back);
	}

	@Override
	public void post() {

	}

	@Override
	public void _destroy() {
		super._destroy();

		// Cancels the pending request and the timer so that neither keeps driving this screen's
		// views after it is destroyed.
		this.destroy_smscode();
		if (null != this.countdown_timer) {
			this.countdown_timer.cancel();
		}
	}

	@Override
	public void cancel_loaddata() {
		// Only the SMS request is cancelled here; a running countdown keeps ticking.
		this.destroy_smscode();
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both fields are read before the switch, even when the back button is tapped.
			final String phonenum = CUserInitPhoneActivity.this.et_phonenum.getText().toString();
			final String smscode = CUserInitPhoneActivity.this.et_smscode.getText().toString();

			switch (v.getId()) {
				case R.id.title_left_btn:
					CUserInitPhoneActivity.this.finish();
					break;
				case R.id.bt_validate: {
					// A bad number returns early, so neither the request nor the countdown starts.
					if (StringUtils.IsEmpty(phonenum) || !PatternUtils.isPhoneNum(phonenum)) {
						CUserInitPhoneActivity.this.toast("请输入合法的手机号码");
						return;
					}
					CUserInitPhoneActivity.this.execute_smscode(phonenum);
					// The countdown starts without waiting for the request's outcome; its first
					// tick runs at once and makes the button unclickable.
					CUserInitPhoneActivity.this.execute_countdown();
				}
					break;
				case R.id.bt_process: {
					// Checks run in order: a code was received, a code was typed, the number is
					// valid, then the codes match. The number is checked again because it can be
					// edited after the code was requested.
					if (StringUtils.IsEmpty(CUserInitPhoneActivity.this._smscode_)) {
						CUserInitPhoneActivity.this.toast("请先获取验证码");
						return;
					}
					if (StringUtils.IsEmpty(smscode)) {
						CUserInitPhoneActivity.this.toast("请输入验证码");
						return;
					}
					if (StringUtils.IsEmpty(phonenum) || !PatternUtils.isPhoneNum(phonenum)) {
						CUserInitPhoneActivity.this.toast("请输入合法的手机号码");
						return;
					}
					if (!smscode.equalsIgnoreCase(CUserInitPhoneActivity.this._smscode_)) {
						CUserInitPhoneActivity.this.toast("验证码不正确");
						return;
					}
					// Hands the number and code to the password step and finishes this screen so
					// that Back does not return to it.
					Intent intent = new Intent(CUserInitPhoneActivity.this._context_, CUserInitPassActivity.class);
					intent.putExtra("phonenum", phonenum);
					intent.putExtra("smscode", smscode);
					CUserInitPhoneActivity.this.startActivity(intent);
					CUserInitPhoneActivity.this.finish();

				}
					break;
				default:
					break;
			}
		}
	};

	private ViewRenderHandlerListener	_handlerlistener_	= new ViewRenderHandlerListener() {

																@Override
																public void handleMessage(Message msg) {
																	switch (msg.what) {
																		case MSG_TIMER_HIT: {
																			// Shows the count as it was when the message was
																			// handled. For example, the first tick at count 60
																			// shows "60", and the task then lowers the count to
																			// 59.
																			if (CUserInitPhoneActivity.this.timer_count > 0) {
																				// count down
																				CUserInitPhoneActivity.this.bt_validate.setClickable(false);
																				CUserInitPhoneActivity.this.bt_validate.setFocusable(false);
																				CUserInitPhoneActivity.this.bt_validate.setText((CUserInitPhoneActivity.this.timer_count) + "");
																			} else {
																				// countdown finished, re-enable the button
																				CUserInitPhoneActivity.this.bt_validate.setClickable(true);
																				CUserInitPhoneActivity.this.bt_validate.setFocusable(true);
																				CUserInitPhoneActivity.this.bt_validate.setText(R.string._validation_);
																			}

																		}
																			break;
																		default:
																			break;
																	}
																}
															};

	/**
	 * Volatile because the timer thread writes it while the handler reads it.
	 */
	private volatile long				timer_count					= 0;
	private Timer						countdown_timer;

	private void execute_countdown() {
		// The task posts a message and then decrements, so the button shows 60 down to 1. At 0 it
		// posts one more message, which restores the button, and then cancels the timer: 61
		// messages in about 60 seconds.
		this.timer_count = countdown_count;

		final Timer timer = new Timer();
		this.countdown_timer = timer;
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				CUserInitPhoneActivity.this._handler_.obtainMessage(MSG_TIMER_HIT).sendToTarget();

				if (CUserInitPhoneActivity.this.timer_count > 0) {
					CUserInitPhoneActivity.this.timer_count--;
				} else {
					// Cancelling from inside the task stops any further runs of this timer.
					timer.cancel();
				}
			}
		};
		timer.scheduleAtFixedRate(timerTask, 0, countdown_interval);
	}

	private Listener<SmsCode>	lstn_smscode	= new Listener<SmsCode>() {
													private String	mobilephone;
													private String	reason;

													@Override
													public void preload(Object... params) throws ZuvException {
														// The request needs a logged-in user and exactly two
														// parameters: the phone number and the reason, in
														// that order.
														if (CUserInitPhoneActivity.this.mapp.getUser_2() == null) {
															throw new ZuvException("用户尚未登录.", 20737);
														} else if (params == null || params.length != 2) {
															throw new ZuvException("参数错误.", 101);
														}

														this.mobilephone = (String) params[0];
														this.reason = (String) params[1];
													}

													@Override
													public SmsCode loading() throws ZuvException {
														String _url = CUserInitPhoneActivity.this.mapp.getApisURL("/sms/smscode");

														Map<String, Object> _params = new TreeMap<String, Object>();
														// The TreeMap keeps the request parameters sorted by
														// key.
														_params.put("usertype", CUserInitPhoneActivity.this.mapp.PropertyLoad("router.usertype"));

														_params.put("mobilephone", this.mobilephone);
														_params.put("reason", this.reason);

														ProviderCaller<SmsCode> caller = CUserInitPhoneActivity.this.mapp.getCaller();
														return caller.post_json(_url, _params, SmsCode.class);
													}

													@Override
													public void render(SmsCode result) {
														// An invalid token while the logon screen is shown
														// leads to logout. Otherwise the code is stored only
														// on success with data, and a failed reply leaves
														// _smscode_ as it was.
														if (this.isTokenInvalid(result) && CUserInitPhoneActivity.this.UserLogonShow()) {
															CUserInitPhoneActivity.this._execute_logout();
														} else if (null != result && result.isSuccess() && null != result.getData()) {
															CUserInitPhoneActivity.this._smscode_ = result.getData().getSmscode();
															logger.trace("smscode received");

															this.message("验证码已通过短信方式发送到您手机，请注意查收");
														}
													}

												};

	AsyncTask<Object, Void, SmsCode>	task_smscode;

	protected void execute_smscode(String mobilephone) {
		// The fixed reason becomes params[1] in preload, next to the phone number in params[0].
		final String reason = "updatephone";
		this.lstn_smscode.setMessageView(this._message_);
		this.task_smscode = new ProviderConnector<SmsCode>(this._context_, this.lstn_smscode).execute(mobilephone, reason);
	}

	protected void destroy_smscode() {
		if (null != this.task_smscode) {
			// Passing true lets a request that is already running be interrupted.
			this.task_smscode.cancel(true);
		}
	}
}

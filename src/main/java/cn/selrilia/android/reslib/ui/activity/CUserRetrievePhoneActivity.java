/*
 * Lets the user confirm a phone number by SMS code before resetting a password. Tapping the
 * validate button does two things: it starts an async request through lstn_smscode, and it starts
 * a Timer countdown that posts MSG_TIMER_HIT ticks to _handler_ to lock the button. On success the
 * code returned by the server is kept in _smscode_. The process button compares the typed code
 * against it on the device before opening CUserRetrievePassActivity. _handler_ is only created in
 * rend, so the countdown depends on rend having run first.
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

public class CUserRetrievePhoneActivity extends CBaseFragmentActivity
{
	private static final Logger logger = LoggerFactory.getLogger(CUserRetrievePhoneActivity.class);

	/**
	 * Countdown tick message; arg1 carries the seconds left, and zero means the button should
	 * unlock.
	 */
	private static final int MSG_TIMER_HIT = 4097;

	/**
	 * Start value of 60 and a 1000 ms period, so the validate button stays locked for about sixty
	 * seconds.
	 */
	private static long countdown_count = 60;
	private static long countdown_interval = 1000;

	protected Handler _handler_;

	private TitleBar _titlebar_;
	private EditText et_phonenum;
	private EditText et_smscode;
	private Button bt_validate;
	private Button bt_process;
	/**
	 * Empty until a successful SMS response arrives; the process button refuses to continue while
	 * it is empty.
	 */
	private String _smscode_;
	private CMessageToast _message_;

	@Override
	public void prev(Bundle savedInstanceState)
	{
		super.prev(savedInstanceState);
		logger.trace("prev");
		setContentView(R.layout.activity_user_registerphone);
		setStopLoadDataOnPause(true);
	}

	@Override
	public void find()
	{
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		_message_ = new CMessageToast(_context_);
		et_phonenum = (EditText) getView(R.id.et_phonenum);
		et_smscode = (EditText) getView(R.id.et_smscode);
		bt_validate = (Button) getView(R.id.bt_validate);
		bt_process = (Button) getView(R.id.bt_process);
	}

	@Override
	public void bind()
	{
		_titlebar_.setBtnLeftOnclickListener(listener);
		bt_validate.setOnClickListener(listener);
		bt_process.setOnClickListener(listener);
	}

	@Override
	public void rend()
	{
		// Time Out Updater Proxy
		this._handler_ = new ViewRenderFragmentActivity.SafeHandler(this._container_, this._handlerlistener_);

		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(R.string.label_title_user_getpass);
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
			String phonenum = et_phonenum.getText().toString();
			String smscode = et_smscode.getText().toString();
			switch (view.getId())
			{
				// Checks run in this order: a code was requested, a code was typed, the phone
				// number is valid, and the codes match. The first check that fails shows its toast
				// and stops.
				case R.id.bt_process:
					if (StringUtils.IsEmpty(_smscode_))
					{
						toast("请先获取验证码");
						break;
					}
					if (StringUtils.IsEmpty(smscode))
					{
						toast("请输入验证码");
						break;
					}
					if (StringUtils.IsEmpty(phonenum) || !PatternUtils.isPhoneNum(phonenum))
					{
						toast("请输入合法的手机号码");
						break;
					}
					// The comparison ignores case, so "ab12" typed by the user matches "AB12" from
					// the server.
					if (!smscode.equalsIgnoreCase(_smscode_))
					{
						toast("验证码不正确");
						break;
					}
					// Hands the phone and code to the next screen, and finish() drops this screen
					// from the back stack.
					Intent intent = new Intent(_context_, CUserRetrievePassActivity.class);
					intent.putExtra("phonenum", phonenum);
					intent.putExtra("smscode", smscode);
					startActivity(intent);
					finish();
					break;
				case R.id.bt_validate:
					if (StringUtils.IsEmpty(phonenum) || !PatternUtils.isPhoneNum(phonenum))
					{
						toast("请输入合法的手机号码");
						break;
					}
					// The request and the countdown start together, so the button locks even if
					// the request later fails.
					execute_smscode(phonenum);
					execute_countdown();
					break;
				case R.id.title_left_btn:
					finish();
					break;

				default:
					break;
			}
		}
	};

	private ViewRenderHandlerListener _handlerlistener_ = new ViewRenderHandlerListener()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_TIMER_HIT:
					// A positive count disables the button and shows the number; zero restores
					// clicking and the default label.
					if (msg.arg1 > 0)
					{
						bt_validate.setClickable(false);
						bt_validate.setFocusable(false);
						bt_validate.setText("" + msg.arg1);
					} else
					{
						bt_validate.setClickable(true);
						bt_validate.setFocusable(true);
						bt_validate.setText(R.string._validation_);
					}
					break;
			}
		}
	};

	@Override
	public void _destroy()
	{
		super._destroy();
		destroy_smscode();
		// countdown_timer stays null until validate has been tapped at least once.
		if (countdown_timer != null)
			countdown_timer.cancel();
	}

	@Override
	public void cancel_loaddata()
	{
		destroy_smscode();
	}

	private long timer_count = 0L;
	private Timer countdown_timer;

	private void execute_countdown()
	{
		// Resets the count shared with the task. The task runs at once and then every second,
		// posting 60, 59, …, 0, which is 61 messages, and cancels itself after posting 0.
		this.timer_count = countdown_count;
		final Timer timer = new Timer();
		countdown_timer = timer;
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// The message is posted before the decrement, so the first label shown is the full
				// count.
				_handler_.obtainMessage(MSG_TIMER_HIT, (int) timer_count, 0).sendToTarget();
				if (timer_count > 0)
				{
					timer_count--;
				} else
				{
					timer.cancel();
				}
			}
		};
		timer.scheduleAtFixedRate(timerTask, 0, countdown_interval);
	}

	AsyncTask<Object, Void, SmsCode> task_smscode;

	private Listener<SmsCode> lstn_smscode = new Listener<SmsCode>()
	{
		private String mobilephone;
		private String reason;

		@Override
		public void preload(Object... params) throws ZuvException
		{
			// Requires mapp.getUser_2() to be non-null, otherwise it fails with code 20737. It
			// also requires exactly two params, the phone number and the reason, in that order.
			if (mapp.getUser_2() == null)
				throw new ZuvException("用户尚未登录.", 20737);
			if (params == null || params.length != 2)
				throw new ZuvException("参数错误.", 101);
			this.mobilephone = (String) params[0];
			this.reason = (String) params[1];
		}

		@Override
		public SmsCode loading() throws ZuvException
		{
			String _url = mapp.getApisURL("/sms/smscode");
			// TreeMap sends the parameters in sorted key order and includes the usertype read from
			// the router.usertype property.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("usertype", mapp.PropertyLoad("router.usertype"));
			_params.put("mobilephone", mobilephone);
			_params.put("reason", reason);
			ProviderCaller<SmsCode> caller = mapp.getCaller();
			return caller.post_json(_url, _params, SmsCode.class);
		}

		@Override
		public void render(SmsCode result)
		{
			// A null result only hides loading. A failed result shows the server's description. A
			// success without data leaves _smscode_ unchanged.
			loading_hide();
			if (result != null)
				if (!result.isSuccess())
				{
					message(result.getDescription());
				} else
				{
					if (result.getData() != null)
					{
						_smscode_ = result.getData().getSmscode();
						logger.trace("smscode received");
						message("验证码已通过短信方式发送到您手机，请注意查收");
					}
				}
		}
	};

	protected void execute_smscode(String mobilephone)
	{
		// The fixed reason is passed as the second execute argument, which preload reads as
		// params[1].
		String reason = "resetpwd";
		this.lstn_smscode.setMessageView(_message_);
		task_smscode = new ProviderConnector<SmsCode>(_context_, lstn_smscode).execute(mobilephone, reason);
	}

	protected void destroy_smscode()
	{
		// Cancelling with true also allows an in-flight request to be interrupted; nothing happens
		// if no request was started.
		if (task_smscode != null)
			task_smscode.cancel(true);
	}
}

/*
 * Lets the user switch four kinds of message notification on or off. post fetches the current
 * settings from "/um/users/notifysetting" and render applies them to the toggles. After that, each
 * toggle change posts a one-key JSON body to the same path. The _initstate_ flag keeps toggle
 * changes from being sent until a successful load has set the toggles. Both request tasks are kept
 * in fields so they can be cancelled on destroy or cancel_loaddata.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.UserNotifySetting;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设置-消息设置
 * 
 */
public class CUserMessageSettingActivity extends CBaseCommonActivity {
	private final static Logger logger = LoggerFactory.getLogger(CUserMessageSettingActivity.class);

	// 标题栏
	private TitleBar _titlebar_;
	private ToggleButton tb_setting_comment;
	private ToggleButton tb_setting_praise;
	private ToggleButton tb_setting_favorite;
	private ToggleButton tb_setting_subscribe;
	/**
	 * 消息通知设置初始化状态
	 */
	private boolean _initstate_;

	// 页面布局
	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");
		setContentView(R.layout.activity_usermessage_setting);
		_initstate_ = true;
	}

	// 查找控件
	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		tb_setting_comment = (ToggleButton) getView(R.id.tb_message_setting_comment);
		tb_setting_praise = (ToggleButton) getView(R.id.tb_message_setting_praise);
		tb_setting_favorite = (ToggleButton) getView(R.id.tb_message_setting_favorite);
		tb_setting_subscribe = (ToggleButton) getView(R.id.tb_message_setting_subscribe);
	}

	// 绑定控件行为
	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(listener);
		// One listener serves all four toggles and tells them apart by view id.
		tb_setting_comment.setOnCheckedChangeListener(checklistener);
		tb_setting_praise.setOnCheckedChangeListener(checklistener);
		tb_setting_favorite.setOnCheckedChangeListener(checklistener);
		tb_setting_subscribe.setOnCheckedChangeListener(checklistener);
	}

	// 渲染元素
	@Override
	public void rend() {
		// Only the back button is shown; the right title button is hidden.
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		_titlebar_.setTitleText(R.string.user_message_setting);
	}

	// 装载数据
	@Override
	public void post() {
		execute_getnotifysetting();
	}

	@Override
	public void _destroy() {
		super._destroy();
		destroy_getnotifysetting();
		destroy_setnotifysetting();
	}

	@Override
	public void cancel_loaddata() {
		destroy_getnotifysetting();
		destroy_setnotifysetting();
	}

	// 事件行为
	private CompoundButton.OnCheckedChangeListener checklistener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// For example, render's setChecked(true) calls arrive while the flag is still true and
			// send nothing. Once it is false, switching praise off posts {"notifyflower": false}.
			if (!_initstate_) {
				switch (buttonView.getId()) {
				case R.id.tb_message_setting_comment:
					logger.info("comment : " + isChecked);
					// Each toggle sends the same key that render reads: notifycomment,
					// notifyflower, notifyfavor and notifysubs.
					execute_setnotifysetting("notifycomment",isChecked);
					break;
				case R.id.tb_message_setting_praise:
					logger.info("praise : " + isChecked);
					execute_setnotifysetting("notifyflower",isChecked);
					break;
				case R.id.tb_message_setting_favorite:
					logger.info("favorite : " + isChecked);
					execute_setnotifysetting("notifyfavor",isChecked);
					break;
				case R.id.tb_message_setting_subscribe:
					logger.info("subscribe : " + isChecked);
					execute_setnotifysetting("notifysubs",isChecked);
					break;
				}
			}
		}
	};

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_left_btn:
				action_exec_back();
				break;
			}
		}
	};

	private Listener<UserNotifySetting> lstn_getnotifysetting = new Listener<UserNotifySetting>() {

		// The fetch has no parameters, and execute_getnotifysetting calls execute with no
		// arguments.
		@Override
		public void preload(Object... params) throws ZuvException {
		}

		@Override
		public UserNotifySetting loading() throws ZuvException {
			final String _url = mapp.getApisURL("/um/users/notifysetting");
			ProviderCaller<UserNotifySetting> caller = mapp.getCaller();
			return caller.get(_url, null, UserNotifySetting.class);
		}

		@Override
		public void render(UserNotifySetting result) {
			// Needs a non-null, successful result with data. Otherwise the toggles keep their
			// layout state and _initstate_ stays true.
			if (result != null && result.isSuccess() && result.getData() != null) {
					boolean iscomment = result.getData().isNotifycomment();
					boolean ispraise = result.getData().isNotifyflower();
					boolean isfavorite = result.getData().isNotifyfavor();
					boolean issubscribe = result.getData().isNotifysubs();
					tb_setting_comment.setChecked(iscomment);
					tb_setting_praise.setChecked(ispraise);
					tb_setting_favorite.setChecked(isfavorite);
					tb_setting_subscribe.setChecked(issubscribe);
					// Cleared only after all four setChecked calls, so those programmatic changes
					// are not posted back.
					_initstate_ = false;
			}
		}
	};
	AsyncTask<Object, Void, UserNotifySetting> task_getnotifysetting;

	protected void execute_getnotifysetting() {
		task_getnotifysetting = new ProviderConnector<UserNotifySetting>(_context_, lstn_getnotifysetting).execute();
	}

	protected void destroy_getnotifysetting() {
		if (task_getnotifysetting != null) {
			logger.trace("runing : " + (task_getnotifysetting.getStatus() == AsyncTask.Status.RUNNING) + "");
			task_getnotifysetting.cancel(true);
		}
	}

	private Listener<Result> lstn_setnotifysetting = new Listener<Result>() {
		private String kind;
		private boolean flag;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Needs exactly (kind, flag) from execute_setnotifysetting, or it throws code 101.
			if (params == null || params.length != 2)
				throw new ZuvException("参数错误.", 101);
			kind = (String) params[0];
			flag = (boolean) params[1];
		}

		@Override
		public Result loading() throws ZuvException {
			final String _url = mapp.getApisURL("/um/users/notifysetting");
			final Map<String, Object> _params = new TreeMap<>();
			// A one-entry map, so each request changes only the setting that was toggled.
			_params.put(kind, flag);
			ProviderCaller<UserNotifySetting> caller = mapp.getCaller();
			return caller.post_json(_url, _params, UserNotifySetting.class);
		}

		@Override
		public void render(Result result) {
			// Only a successful result shows the toast; other results show nothing.
			if (result != null && result.isSuccess()) {
					toast("修改成功");
			}
		}
	};
	AsyncTask<Object, Void, Result> task_setnotifysetting;

	protected void execute_setnotifysetting(String kind, boolean flag) {
		// Each toggle change starts its own task, and this field references only the most recent
		// one.
		task_setnotifysetting = new ProviderConnector<Result>(_context_, lstn_setnotifysetting).execute(kind, flag);
	}

	protected void destroy_setnotifysetting() {
		if (task_setnotifysetting != null) {
			logger.trace("runing : " + (task_setnotifysetting.getStatus() == AsyncTask.Status.RUNNING) + "");
			task_setnotifysetting.cancel(true);
		}
	}

	public void action_exec_back() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key finishes the screen directly and is consumed; other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			action_exec_back();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}

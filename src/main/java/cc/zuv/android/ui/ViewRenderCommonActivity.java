/*
 * Base activity that captures the launching intent's data, action, scheme and referer extra, and
 * listens for five custom event broadcasts for as long as it exists. It drives subclass hooks
 * through the lifecycle. onCreate registers the receiver and then runs prev, find, bind and rend
 * once. The first onResume after creation, or every onResume when refreshUiOnResume is set, calls
 * post. onPause reports how long the page was shown, measured from the latest start, restart or
 * resume, and can cancel loading. Activities started from here receive this class name as their
 * referer, and an app-quit event finishes the activity.
 */
package cc.zuv.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cc.zuv.android.receiver.EventReceiver;
import cc.zuv.android.ui.compent.UIToast;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ViewRenderCommonActivity extends Activity implements IViewRender, EventReceiver.Listener {

	private final static Logger logger = LoggerFactory.getLogger(ViewRenderCommonActivity.class.getSimpleName());

	protected Activity _container_;
	protected Context _context_;
	/**
	 * Filled in onCreate from the launching intent; any of these may be null when the intent
	 * carries no data, scheme or referer extra.
	 */
	protected String _datastr_;
	protected String _action_;
	protected String _referer_;
	protected String _scheme_;
	protected Uri _datauri_;
	private BroadcastReceiver _recevier_;
	/**
	 * _create_ marks that setup has just run, so the next onResume loads data once; _remain_ holds
	 * the millisecond time of the latest start, restart or resume, and is 0 before the first.
	 */
	private boolean _create_ = false;
	private long _remain_ = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate");
		super.onCreate(savedInstanceState);
		_container_ = this;
		_context_ = getApplicationContext();
		_datastr_ = getIntent().getDataString();
		_action_ = getIntent().getAction();
		_referer_ = getIntent().getStringExtra(EXTRA_REFERER);
		_scheme_ = getIntent().getScheme();
		_datauri_ = getIntent().getData();
		// Registered for the activity's whole life and removed only in onDestroy, so event
		// callbacks can arrive while the activity is paused or stopped.
		_recevier_ = new EventReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("EVENT_NET_CONNECT");
		filter.addAction("EVENT_NET_DISCONN");
		filter.addAction("EVENT_SYS_LOWBAT");
		filter.addAction("EVENT_APP_LAUNCH");
		filter.addAction("EVENT_APP_QUIT");
		registerReceiver(_recevier_, filter);
		// Setup runs after the intent fields are set and the receiver is registered, so prev and
		// the later hooks can read those fields.
		_create(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		logger.trace("onDestroy");
		super.onDestroy();
		if (_recevier_ != null) {
			unregisterReceiver(_recevier_);
		}
		_destroy();
	}

	@Override
	public void finish() {
		logger.trace("finish");
		super.finish();
	}

	@Override
	public void _create(Bundle savedInstanceState) {
		// ******************************************************************
		// 各函数的加载时间 Create > OnStart > OnResume
		// OnPause > OnStop > OnDestroy > OnCreate > OnStart > OnResume >
		// OnPause
		// ******************************************************************
		_create_ = true;
		// prev receives the saved state first, and find, bind and rend then run in that fixed
		// order each time the activity is created.
		prev(savedInstanceState);
		find();
		bind();
		rend();
		
	}

	@Override
	protected void onRestart() {
		logger.trace("onRestart");
		super.onRestart();
		_remain_ = System.currentTimeMillis();
	}

	@Override
	protected void onStart() {
		logger.trace("onStart");
		super.onStart();
		_remain_ = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		logger.trace("onResume");
		super.onResume();
		_remain_ = System.currentTimeMillis();
		// The parameterless restore hook runs on every resume, unlike the bundle version, which
		// only runs when the system restores saved state.
		on_restore_state();
		// 初始化加载数据
		if (_create_ || isRefreshUiOnResume()) {
			post();
			_create_ = false;
		}
	}

	@Override
	protected void onPause() {
		logger.trace("onPause");
		super.onPause();
		on_save_state();
		if (isStopLoadDataOnPause()) {
			cancel_loaddata();
		}
		// Cleared here as well, so only a resume that directly follows creation counts as the
		// first one.
		_create_ = false;
		// Example: resumed at 10000 ms and paused at 13500 ms reports 3500; nothing is reported
		// before any time has been recorded or when the clock has not advanced.
		if (_remain_>0 && System.currentTimeMillis() - _remain_ > 0) {
			on_page_remain(System.currentTimeMillis() - _remain_);
		}
	}

	@Override
	protected void onStop() {
		logger.trace("onStop");
		super.onStop();
	}

	protected void on_page_remain(long time) {
		//
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		logger.trace("onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		logger.trace("onSaveInstanceState");
		on_save_state(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		logger.trace("onRestoreInstanceState");
		on_restore_state(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 保存数据
	 * 
	 * @param outState
	 */
	protected void on_save_state(Bundle outState) {
		// Only the int state is written, under the key "state"; a subclass that overrides this
		// without calling super drops it.
		outState.putInt(TAG_STATE, state);
	}

	/**
	 * 保存状态
	 * 
	 */
	protected void on_save_state() {
		//
	}

	/**
	 * 回复数据
	 * 
	 * @param savedInstanceState
	 */
	protected void on_restore_state(Bundle savedInstanceState) {
		// Leaves state at its current value, -1 by default, when the bundle is null or lacks the
		// key.
		if (savedInstanceState != null && savedInstanceState.containsKey(TAG_STATE)) {
			state = savedInstanceState.getInt(TAG_STATE);
		}
	}

	/**
	 * 恢复状态
	 * 
	 */
	protected void on_restore_state() {
		//
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			break;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Tags every outgoing intent with this activity's class name, which a started activity
		// extending this class reads into _referer_ in onCreate.
		intent.putExtra(EXTRA_REFERER, this.getClass().getName());
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra(EXTRA_REFERER, this.getClass().getName());
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finds a view in the layout by its id.
	 * 
	 * @param viewId
	 * @return View, TextView, Button
	 */
	public final <T extends View> T getView(int viewId) {
		try {
			// The cast is unchecked, so the returned type follows the caller's target variable; a
			// ClassCastException caught here is logged and rethrown.
			return (T) findViewById(viewId);
		} catch (ClassCastException ex) {
			logger.error("fail find view : {}" , ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Finds a view inside the given view by its id.
	 * 
	 * @param viewId
	 * @return View, TextView, Button
	 */
	public final <T extends View> T getView(View view, int viewId) {
		try {
			return (T) view.findViewById(viewId);
		} catch (ClassCastException ex) {
			logger.error("fail find view : {}" , ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		on_low_memory();
	}

	protected void on_low_memory() {
		//
	}

	// -------------------------------------------------------------------------
	// 子类覆盖方法！！！
	// -------------------------------------------------------------------------

	protected void toggleFullScreen(boolean enable) {
		if (enable) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	protected void toggleTitleVisible(boolean visible) {
		if (!visible) {
			// Passing true does nothing; requestWindowFeature only takes effect when called before
			// the content view is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}

	protected void setScreenPortait() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	protected void setScreenLandscape() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	protected void toast(String message) {
		UIToast.showToastShort(this, message);
	}

	protected void toast(int resid) {
		UIToast.showToastShort(this, resid);
	}

	// -------------------------------------------------------------------------
	// 可选择性覆盖的方法！！！
	// -------------------------------------------------------------------------

	@Override
	public void on_net_connect(boolean mobile, boolean wifi) {
	}

	@Override
	public void on_net_disconn() {
	}

	@Override
	public void on_sys_lowbat(int batval) {
	}

	@Override
	public void on_app_launch() {
	}

	@Override
	public void on_app_quit() {
		// Any app-quit event finishes this activity unless a subclass overrides this hook.
		finish();
	}

	// -------------------------------------------------------------------------
	// 内部类定义
	// -------------------------------------------------------------------------

	public static class SafeHandler extends Handler {
		/**
		 * Holds the activity weakly so queued messages do not keep it alive; once it is collected,
		 * handleMessage drops messages instead of calling the listener.
		 */
		private final WeakReference<Activity> _activity_;
		private final ViewRenderHandlerListener _listener_;

		public SafeHandler(Activity activity, ViewRenderHandlerListener listener) {
			_activity_ = new WeakReference<Activity>(activity);
			_listener_ = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			if (_activity_.get() != null) {
				_listener_.handleMessage(msg);
			}
		}
	}

	// -------------------------------------------------------------------------
	// 属性定义
	// -------------------------------------------------------------------------

	private String TAG_STATE = "state";
	/**
	 * Saved to and restored from instance-state bundles; -1 means no value has been restored.
	 */
	private int state = -1;

	/**
	 * Exposed through the IViewRender setters and getters; of these flags, only the first two are
	 * read in this class, by onResume and onPause.
	 */
	private boolean refreshUiOnResume = false;
	private boolean stopLoadDataOnPause = false;
	private boolean canLoadmore = false;
	private boolean canRefresh = false;

	@Override
	public void setRefreshUiOnResume(boolean state) {
		refreshUiOnResume = state;
	}

	@Override
	public boolean isRefreshUiOnResume() {
		return refreshUiOnResume;
	}

	@Override
	public void setStopLoadDataOnPause(boolean state) {
		stopLoadDataOnPause = state;
	}

	@Override
	public boolean isStopLoadDataOnPause() {
		return stopLoadDataOnPause;
	}

	@Override
	public void setCanLoadmore(boolean state) {
		canLoadmore = state;
	}

	@Override
	public boolean isCanLoadmore() {
		return canLoadmore;
	}

	@Override
	public void setCanRefresh(boolean state) {
		canRefresh = state;
	}

	@Override
	public boolean isCanRefresh() {
		return canRefresh;
	}

}

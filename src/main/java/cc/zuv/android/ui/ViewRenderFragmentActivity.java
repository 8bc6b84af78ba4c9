/*
 * Runs a fixed sequence of hook calls for activities. onCreate reads the launch intent's data
 * string, action, scheme, data URI and referer extra, registers an EventReceiver on the activity
 * itself, and then calls _create, which runs prev, find, bind and rend in that order. onResume
 * calls post once after creation, or on every resume while refreshUiOnResume is set. onPause
 * optionally cancels loading and reports the time since resume through on_page_remain. onDestroy
 * unregisters the receiver and calls _destroy. Helpers wrap support-library fragment transactions,
 * where allowloss chooses a commit that tolerates a saved state. Outgoing intents carry this class
 * name as the referer, and an app-quit event finishes the activity.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cc.zuv.android.receiver.EventReceiver;
import cc.zuv.android.ui.compent.UIToast;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 页面渲染继承类
 */
public abstract class ViewRenderFragmentActivity extends FragmentActivity implements IViewRender,
		EventReceiver.Listener {

	/**
	 * The logger is named by the simple class name, so every subclass logs under
	 * "ViewRenderFragmentActivity".
	 */
	private static final Logger logger = LoggerFactory.getLogger(ViewRenderFragmentActivity.class.getSimpleName());

	/**
	 * Always this activity once onCreate runs; it is kept so the code matches the fragment
	 * variant.
	 */
	protected Activity _container_ = null; // 容器节点
	protected Context _context_ = null; // 全局上下文

	private BroadcastReceiver _recevier_ = null;

	/** APP分享包数据模块 **/
	protected String _datastr_ = null;
	/**
	 * These intent fields are null when the launch intent lacks the matching part.
	 */
	protected Uri _datauri_ = null;
	protected String _scheme_ = null;
	protected String _action_ = null;
	protected String _referer_ = null;

	/** 是否初始化数据 ***/
	private boolean _create_ = false;

	/** 页面停留时间 **/
	private long _remain_ = 0;

	// 状态恢复属性
	private String TAG_STATE = "state";
	/**
	 * Stays -1 unless onRestoreInstanceState finds the "state" key.
	 */
	private int state = -1;

	/**
	 * When true, every onResume calls post, not just the first one after onCreate.
	 */
	private boolean refreshUiOnResume = false; // OnResume时是否刷新UI
	/**
	 * When true, onPause calls cancel_loaddata.
	 */
	private boolean stopLoadDataOnPause = false; // OnPause时是否取消执行的线程加载数据
	/**
	 * This flag and canRefresh are only stored and returned by their accessors in this class.
	 */
	private boolean canLoadmore = false; // 是否具备加载更多的功能
	private boolean canRefresh = false; // 是否具备刷新功能的功能

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate");
		super.onCreate(savedInstanceState);

		// Must be set before registerReceiver below, which goes through _container_.
		this._container_ = this;
		this._context_ = this.getApplicationContext();

		this._datastr_ = getIntent().getDataString();
		this._action_ = getIntent().getAction();
		// Filled when the launching page used a startActivity override that adds this key;
		// otherwise null.
		this._referer_ = getIntent().getStringExtra("_EXTRA_REFERER_");
		this._scheme_ = getIntent().getScheme();
		this._datauri_ = getIntent().getData();

		// 广播动作
		this._recevier_ = new EventReceiver(this);
		final IntentFilter filter = new IntentFilter();
		filter.addAction("EVENT_NET_CONNECT");
		filter.addAction("EVENT_NET_DISCONN");
		filter.addAction("EVENT_SYS_LOWBAT");
		filter.addAction("EVENT_APP_LAUNCH");
		filter.addAction("EVENT_APP_QUIT");
		// Registered on the activity itself; onDestroy unregisters on the same object.
		_container_.registerReceiver(_recevier_, filter);

		// create
		_create(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		logger.trace("onDestroy");
		super.onDestroy();

		// 注销系统广播监听
		if (_recevier_ != null)
			_container_.unregisterReceiver(_recevier_);
		// Teardown runs after the receiver is gone.
		_destroy();
	}

	@Override
	public void finish() {
		logger.trace("finish");
		super.finish();
	}

	@Override
	public void _create(Bundle savedInstanceState) {
		// All four setup hooks run inside onCreate here, unlike the fragment, which defers find,
		// bind and rend to onActivityCreated.
		_create_ = true;
		prev(savedInstanceState);
		find();
		bind();
		rend();
	}

	@Override
	protected void onRestart() {
		logger.trace("onRestart");
		super.onRestart();
		// onStart follows onRestart and onResume follows onStart, and each resets the timestamp,
		// so the value that counts is the one set at resume.
		_remain_ = System.currentTimeMillis();// 用来统计页面停留时间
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
		on_restore_state();
		// post runs on the first resume after creation; later resumes run it only if
		// refreshUiOnResume is set.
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
		// Cleared so that a later resume does not post again unless refreshUiOnResume is set.
		_create_ = false;

		// Resume at 5000 and pause at 9200 reports 4200 ms; a zero difference reports nothing.
		if (_remain_ > 0 && System.currentTimeMillis() - _remain_ > 0) {
			on_page_remain(System.currentTimeMillis() - _remain_);
		}
	}

	@Override
	protected void onStop() {
		logger.trace("onStop");
		super.onStop();
	}

	/**
	 * App页面停留时间
	 * 
	 * @param venture
	 */
	protected void on_page_remain(long venture) {
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		logger.trace("onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		logger.trace("onSaveInstanceState");
		// 保存状态到指定方法
		on_save_state(outState);
		// The custom state is written before super saves the view hierarchy.
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		logger.trace("onRestoreInstanceState");
		// 恢复装入已保存的参数到指定方法
		on_restore_state(savedInstanceState);
		// The platform calls this after onStart, so the state restored here is not yet visible to
		// prev during onCreate.
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void on_save_state(Bundle outState) {
		outState.putInt(TAG_STATE, state);
	}

	protected void on_restore_state(Bundle savedInstanceState) {
		// A missing key keeps the current value.
		if (null != savedInstanceState && savedInstanceState.containsKey(TAG_STATE)) {
			state = savedInstanceState.getInt(TAG_STATE);
		}
	}

	/**
	 * Empty hooks, called from onPause and onResume respectively.
	 */
	protected void on_save_state() {
	}

	protected void on_restore_state() {
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only landscape takes the first branch; portrait and any other orientation fall to
		// default.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			// 处理当前屏幕是横屏状态的逻辑
			break;
		default:
			// 处理当前屏幕是正常竖屏个状态的逻辑
			break;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/** 通过fragment的id直接查找Fragment控件 **/
	public ViewRenderFragment findFragmentById(int resid) {
		// A found fragment that is not a ViewRenderFragment throws ClassCastException; a missing
		// one returns null.
		Fragment fragment = getSupportFragmentManager().findFragmentById(resid);
		fragment = (null != fragment) ? (ViewRenderFragment) fragment : null;
		return (ViewRenderFragment) fragment;
	}

	/** 通过Tag查找Fragment控件 **/
	public ViewRenderFragment findFragmentByTag(String tag) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		fragment = (null != fragment) ? (ViewRenderFragment) fragment : null;
		return (ViewRenderFragment) fragment;
	}

	/** 替换Fragment控件 **/
	public void replaceFragment(int resid, ViewRenderFragment fragment) {
		// Delegates with allowloss false, which is a normal commit.
		replaceFragment(resid, fragment, false);
	}

	/** 替换Fragment控件 **/
	public void replaceFragment(int resid, ViewRenderFragment fragment, boolean allowloss) {
		final FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction trans = manager.beginTransaction();
		trans.replace(resid, fragment);
		// commit throws IllegalStateException after the state is saved; commitAllowingStateLoss
		// does not.
		if (allowloss) {
			trans.commitAllowingStateLoss();
		} else {
			trans.commit();
		}
	}

	/** 替换Fragment控件 **/
	public void replaceFragment(int resid, ViewRenderFragment fragment, int enter, int exit, boolean allowloss) {
		final FragmentManager manager = getSupportFragmentManager();
		// Animations are set on the transaction before replace so they apply to it.
		final FragmentTransaction trans = manager.beginTransaction().setCustomAnimations(enter, exit);
		trans.replace(resid, fragment);
		if (allowloss) {
			trans.commitAllowingStateLoss();
		} else {
			trans.commit();
		}
	}

	/** 替换Fragment控件 **/
	public void replaceFragment(int resid, ViewRenderFragment fragment, String tag) {
		replaceFragment(resid, fragment, tag, false);
	}

	/** 替换Fragment控件 **/
	public void replaceFragment(int resid, ViewRenderFragment fragment, String tag, boolean allowloss) {
		final FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction trans = manager.beginTransaction();
		trans.replace(resid, fragment, tag);
		if (allowloss) {
			trans.commitAllowingStateLoss();
		} else {
			trans.commit();
		}
	}

	/** 替换Fragment控件 **/
	public void replaceFragment(int resid, ViewRenderFragment fragment, String tag, int enter, int exit,
			boolean allowloss) {
		final FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction trans = manager.beginTransaction().setCustomAnimations(enter, exit);
		trans.replace(resid, fragment, tag);
		if (allowloss) {
			trans.commitAllowingStateLoss();
		} else {
			trans.commit();
		}
	}

	/** 绑定fragment (绑定之前必须有调用detach) **/
	public void attachFragment(ViewRenderFragment fragment) {
		final FragmentManager manager = getSupportFragmentManager();
		// Attach and detach always use a plain commit.
		manager.beginTransaction().attach(fragment).commit();
	}

	/** 解除绑定fragment活动 **/
	public void detachFragment(ViewRenderFragment fragment) {
		final FragmentManager manager = getSupportFragmentManager();
		manager.beginTransaction().detach(fragment).commit();
	}

	/** 添加Fragment控件 (不能重复添加到相同的容器里，否则会崩溃) **/
	public void addFragment(int resid, ViewRenderFragment fragment, String tag) {
		addFragment(resid, fragment, tag, false);
	}

	/** 添加Fragment控件 (不能重复添加到相同的容器里，否则会崩溃) **/
	public void addFragment(int resid, ViewRenderFragment fragment, String tag, boolean allowloss) {
		final FragmentManager manager = getSupportFragmentManager();
		// The tag lets findFragmentByTag locate the fragment later.
		final FragmentTransaction trans = manager.beginTransaction().add(resid, fragment, tag);
		if (allowloss) {
			trans.commitAllowingStateLoss();
		} else {
			trans.commit();
		}
	}

	/** 删除Fragment控件 **/
	public void removeFragment(ViewRenderFragment fragment) {
		removeFragment(fragment, false);
	}

	/** 删除Fragment控件 **/
	public void removeFragment(ViewRenderFragment fragment, boolean allowloss) {
		final FragmentManager manager = getSupportFragmentManager();
		// Builds the removal; the chosen commit form decides behaviour after the state is saved.
		final FragmentTransaction trans = manager.beginTransaction().remove(fragment);
		if (allowloss) {
			trans.commitAllowingStateLoss();
		} else {
			trans.commit();
		}
	}

	/** 显示Fragment控件 **/
	public void showFragment(ViewRenderFragment fragment) {
		showFragment(fragment, false);
	}

	/** 显示Fragment控件 **/
	public void showFragment(ViewRenderFragment fragment, boolean allowloss) {
		final FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction trans = manager.beginTransaction().show(fragment);
		if (allowloss) {
			trans.commitAllowingStateLoss();
		} else {
			trans.commit();
		}
	}

	/** 隐藏Fragment控件 **/
	public void hideFragment(ViewRenderFragment fragment) {
		hideFragment(fragment, false);
	}

	/** 隐藏Fragment控件 **/
	public void hideFragment(ViewRenderFragment fragment, boolean allowloss) {
		final FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction trans = manager.beginTransaction().hide(fragment);
		if (allowloss) {
			trans.commitAllowingStateLoss();
		} else {
			trans.commit();
		}
	}

	/** 为Intent数据添加自身引用 **/
	@Override
	public void startActivity(Intent intent) {
		// Writes the key that onCreate reads, so the started activity learns which class opened
		// it.
		intent.putExtra("_EXTRA_REFERER_", this.getClass().getName());
		super.startActivity(intent);
	}

	/** 为Intent数据添加自身引用 **/
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("_EXTRA_REFERER_", this.getClass().getName());
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 查找view
	 * 
	 * @param id
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public final <T extends View> T getView(int id) {
		T retval = null;
		try {
			// Searches this activity's content view; returns null if the id is absent.
			retval = (T) findViewById(id);
		} catch (ClassCastException ex) {
			logger.error("fail find view : ", ex.getMessage());
			throw ex;
		}
		return retval;
	}

	/**
	 * 查找view
	 * 
	 * @param view
	 * @param id
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public final <T extends View> T getView(View view, int id) {
		T retval = null;
		try {
			retval = (T) view.findViewById(id);
		} catch (ClassCastException ex) {
			logger.error("fail find view : ", ex.getMessage());
			throw ex;
		}
		return retval;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onLowMemory() {
		// The platform callback runs first, then the subclass hook.
		super.onLowMemory();
		on_low_memory();
	}

	/**
	 * 内存不足处理
	 */
	protected void on_low_memory() {
	};

	/**
	 * 全屏开关
	 * 
	 * @param fullscreen
	 */
	protected void toggleFullScreen(boolean fullscreen) {
		if (fullscreen) {
			// Toggles only the fullscreen window flag; other window flags are untouched.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * 标题显示开关
	 * 
	 * @param visiable
	 */
	protected void toggleTitleVisible(boolean visiable) {
		if (!visiable) {
			// Passing true does nothing. requestWindowFeature has to be called before content is
			// set, or the platform throws.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}

	/**
	 * 设置竖屏显示
	 */
	protected void setScreenPortait() {
		// This request replaces any orientation given in the manifest for this activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * 设置横屏显示
	 */
	protected void setScreenLandscape() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * 短时间显示
	 * 
	 * @param message
	 */
	protected void toast(final String message) {
		// Short-duration toast with this activity as its context.
		UIToast.showToastShort(this, message);
	}

	/**
	 * 短时间显示
	 * 
	 * @param resid
	 */
	protected void toast(final int resid) {
		UIToast.showToastShort(this, resid);
	}

	// ///////////////////////////////////////////////////////////////////////////////

	public static class SafeHandler extends Handler {

		/**
		 * A weak reference, so queued messages do not keep the activity alive.
		 */
		private final WeakReference<Activity> _activity_; // WeakReference
		private final ViewRenderHandlerListener _listener_;

		public SafeHandler(Activity activity, ViewRenderHandlerListener listener) {
			this._activity_ = new WeakReference<Activity>(activity);
			this._listener_ = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			// After the activity is collected, messages are silently discarded.
			if (this._activity_.get() == null) {
				// there is no reference to the activity, exit
				return;
			}

			_listener_.handleMessage(msg);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////

	@Override
	public void on_net_connect(boolean mobile, boolean wifi) {
	}

	@Override
	public void on_net_disconn() {
	}

	@Override
	public void on_sys_lowbat(int batteryVal) {
	}

	@Override
	public void on_app_launch() {
	}

	@Override
	public void on_app_quit() {
		// An app-quit event closes this activity; the fragment variant's default ignores it.
		finish();
	}

	/**
	 * Plain accessors; only refreshUiOnResume and stopLoadDataOnPause affect the lifecycle code
	 * here.
	 */
	@Override
	public void setRefreshUiOnResume(boolean state) {
		this.refreshUiOnResume = state;
	}

	@Override
	public boolean isRefreshUiOnResume() {
		return refreshUiOnResume;
	}

	@Override
	public void setStopLoadDataOnPause(boolean state) {
		this.stopLoadDataOnPause = state;
	}

	@Override
	public boolean isStopLoadDataOnPause() {
		return this.stopLoadDataOnPause;
	}

	@Override
	public void setCanLoadmore(boolean state) {
		this.canLoadmore = state;
	}

	@Override
	public boolean isCanLoadmore() {
		return this.canLoadmore;
	}

	@Override
	public void setCanRefresh(boolean state) {
		this.canRefresh = state;
	}

	@Override
	public boolean isCanRefresh() {
		return canRefresh;
	}

}

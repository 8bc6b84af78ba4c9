/*
 * Runs a fixed sequence of hook calls across the fragment lifecycle for its subclasses. onCreate
 * calls _create, which calls prev. onActivityCreated calls find, bind and rend, and onResume calls
 * post: once after creation, or on every resume while refreshUiOnResume is set. Between onCreate
 * and onDestroy an EventReceiver stays registered on the host activity's base context and routes
 * five event actions to the on_* callbacks. The time from resume to pause is reported through
 * on_page_remain. Outgoing intents are stamped with this class name under "_EXTRA_REFERER_", and
 * onCreate reads that same key back from the fragment arguments.
 */
package cc.zuv.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.zuv.android.receiver.EventReceiver;
import cc.zuv.android.ui.compent.UIToast;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment页面渲染继承类
 */
public abstract class ViewRenderFragment extends Fragment implements IViewRender, EventReceiver.Listener {

	/**
	 * The logger is named by the simple class name, so every subclass logs under
	 * "ViewRenderFragment".
	 */
	private static final Logger logger = LoggerFactory.getLogger(ViewRenderFragment.class.getSimpleName());

	/**
	 * Set in onAttach and null before it; setResult and toast dereference it, so calling them
	 * before attach throws NullPointerException.
	 */
	protected Activity _container_ = null;
	/**
	 * The application context rather than the activity, so holding it does not keep the activity
	 * alive.
	 */
	protected Context _context_ = null;

	/**
	 * Created in onAttach so that onCreate finds it non-null and registers it; onDestroy
	 * unregisters it.
	 */
	private BroadcastReceiver _recevier_ = null;

	/** 用户来源段 **/
	protected String _referer_;

	/** 是否初始化数据 ***/
	private boolean _create_ = false;

	/** 页面停留时间 **/
	private long _remain_ = 0;

	// 状态恢复属性
	private String TAG_STATE = "state";
	/**
	 * Stays -1 unless a saved bundle carries the "state" key; it is written back in
	 * onSaveInstanceState.
	 */
	private int state = -1;

	/**
	 * When true, onResume calls post on every resume instead of only on the first resume after
	 * _create.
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
	public void onAttach(Activity activity) {
		logger.trace("onAttach");
		// Activity is stored only after super.onAttach completes.
		super.onAttach(activity);
		_container_ = activity;
		_context_ = activity.getApplicationContext();

		// 广播动作
		_recevier_ = new EventReceiver(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate");
		super.onCreate(savedInstanceState);

		// Registration is skipped if onAttach did not run, which keeps it paired with the guarded
		// unregister in onDestroy.
		if (_container_ != null && _recevier_ != null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("EVENT_NET_CONNECT");
			filter.addAction("EVENT_NET_DISCONN");
			filter.addAction("EVENT_SYS_LOWBAT");
			filter.addAction("EVENT_APP_LAUNCH");
			filter.addAction("EVENT_APP_QUIT");
			// Registered on the base context; onDestroy must unregister on the same context, and
			// it does.
			_container_.getBaseContext().registerReceiver(_recevier_, filter);
		}

		// 恢复状态
		Bundle bundle = getArguments();
		if (null != bundle) {
			// Reads the key that startActivity writes, so the value is the class name of the
			// launching page, or null if the arguments lack it.
			_referer_ = bundle.getString("_EXTRA_REFERER_");
		}
		// The bundled state is restored before _create, so prev already sees the restored value.
		on_restore_state(savedInstanceState);
		// _create sets _create_, which makes the first onResume call post.
		_create(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.trace("onCreateView");
		// By default the call reaches Fragment.onCreateView, which returns null, so a fragment
		// that does not override create_view has no view.
		return create_view(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		logger.trace("onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// find, bind and rend run here rather than in onCreate, so the view from create_view
		// already exists.
		activity_create(savedInstanceState);
	}

	@Override
	public void onStart() {
		logger.trace("onStart");
		super.onStart();
		// onResume resets this timestamp again, so the reported interval runs from resume to
		// pause.
		_remain_ = System.currentTimeMillis();
	}

	@Override
	public void onResume() {
		logger.trace("onResume");
		super.onResume();
		_remain_ = System.currentTimeMillis();
		on_restore_state();
		// _create_ is true only between _create and the next resume or pause, so post runs once
		// per creation unless refreshUiOnResume forces it.
		if (_create_ || isRefreshUiOnResume()) {
			post();
			_create_ = false;
		}
	}

	@Override
	public void onPause() {
		logger.trace("onPause");
		super.onPause();
		on_save_state();
		if (isStopLoadDataOnPause()) {
			cancel_loaddata();
		}
		// Cleared here as well, so a pause before the first resume also stops the creation-time
		// post.
		_create_ = false;

		// A zero timestamp means no start was recorded; a pause in the same millisecond gives 0
		// and reports nothing. Resume at 10000 and pause at 12500 reports 2500 ms.
		if (_remain_ > 0 && System.currentTimeMillis() - _remain_ > 0) {
			on_page_remain(System.currentTimeMillis() - _remain_);
		}
	}

	@Override
	public void onStop() {
		logger.trace("onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		logger.trace("onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		logger.trace("onDestroy");
		super.onDestroy();

		// 注销系统广播监听
		if (_container_ != null && _recevier_ != null) {
			// The same guard as registration, so the receiver is unregistered only when it was
			// registered.
			_container_.getBaseContext().unregisterReceiver(_recevier_);
		}

		// _destroy runs after broadcasts are unregistered, so no event callback can arrive during
		// teardown.
		_destroy();
	}

	@Override
	public void onDetach() {
		logger.trace("onDetach");
		super.onDetach();
	}

	/**
	 * App页面停留时间
	 * 
	 * @param venture
	 */
	protected void on_page_remain(long venture) {
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		logger.trace("onSaveInstanceState");

		// 保存状态到指定方法
		on_save_state(outState);
		// State is written before super saves the fragment's own state.
		super.onSaveInstanceState(outState);
	}

	// ////////////////////////////////////////////////////////
	// 装载fragment过程

	/**
	 * 初始化fragment
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void _create(Bundle savedInstanceState) {
		// Marks a fresh creation for onResume.
		_create_ = true;
		prev(savedInstanceState);
	}

	/**
	 * 初始化视图
	 * 
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return
	 */
	public View create_view(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The default path that subclasses replace by overriding create_view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * 初始化activty控件
	 * 
	 * @param savedInstanceState
	 */
	private void activity_create(Bundle savedInstanceState) {
		// The order is fixed: views are found before listeners are bound, and both happen before
		// rendering.
		find();
		bind();
		rend();
	}

	// ///////////////////////////////////////////////////////////////////////////////////

	protected void on_save_state(Bundle outState) {
		outState.putInt(TAG_STATE, state);
	}

	protected void on_restore_state(Bundle savedInstanceState) {
		// A null bundle or a missing key leaves state at its current value, -1 on a fresh start.
		if (null != savedInstanceState && savedInstanceState.containsKey(TAG_STATE)) {
			state = savedInstanceState.getInt(TAG_STATE);
		}
	}

	/**
	 * An empty hook called from onPause; on_restore_state() is its counterpart, called from
	 * onResume.
	 */
	protected void on_save_state() {
	}

	protected void on_restore_state() {
	}

	/** 通过fragment的id直接查找Fragment控件 **/
	public ViewRenderFragment findFragmentById(int resid) {
		// Uses the manager that holds this fragment, not a child manager. A found fragment that is
		// not a ViewRenderFragment throws ClassCastException; a missing one returns null.
		Fragment fragment = getFragmentManager().findFragmentById(resid);
		fragment = (null != fragment) ? (ViewRenderFragment) fragment : null;
		return (ViewRenderFragment) fragment;
	}

	/** 通过Tag查找Fragment控件 **/
	public ViewRenderFragment findFragmentByTag(String tag) {
		Fragment fragment = getFragmentManager().findFragmentByTag(tag);
		fragment = (null != fragment) ? (ViewRenderFragment) fragment : null;
		return (ViewRenderFragment) fragment;
	}

	/** 替换Fragment控件 **/
	public void replaceFragment(int resid, ViewRenderFragment fragment) {
		// Delegates with allowloss false, so a normal commit is used.
		replaceFragment(resid, fragment, false);
	}

	/** 替换Fragment控件 **/
	public void replaceFragment(int resid, ViewRenderFragment fragment, boolean allowloss) {
		final FragmentManager manager = getFragmentManager();
		final FragmentTransaction trans = manager.beginTransaction();
		trans.replace(resid, fragment);
		// commitAllowingStateLoss does not throw when the host state is already saved; commit
		// throws IllegalStateException in that case.
		if (allowloss) {
			trans.commitAllowingStateLoss();
		} else {
			trans.commit();
		}
	}

	/** 替换Fragment控件 **/
	public void replaceFragment(int resid, ViewRenderFragment fragment, int enter, int exit, boolean allowloss) {
		final FragmentManager manager = getFragmentManager();
		// Animations are set before replace so that they apply to this operation.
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
		final FragmentManager manager = getFragmentManager();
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
		final FragmentManager manager = getFragmentManager();
		final FragmentTransaction trans = manager.beginTransaction().setCustomAnimations(enter, exit);
		trans.replace(resid, fragment, tag);
		if (allowloss) {
			trans.commitAllowingStateLoss();
		} else {
			trans.commit();
		}
	}

	/** 添加Fragment控件 (不能重复添加到相同的容器里，否则会崩溃) **/
	public void addFragment(int resid, ViewRenderFragment fragment) {
		final FragmentManager manager = getFragmentManager();
		// Always a plain commit, so calling this after the state is saved throws.
		manager.beginTransaction().add(resid, fragment).commit();
	}

	/** 添加Fragment控件 (不能重复添加到相同的容器里，否则会崩溃) **/
	public void addFragment(int resid, ViewRenderFragment fragment, String tag) {
		final FragmentManager manager = getFragmentManager();
		manager.beginTransaction().add(resid, fragment, tag).commit();
	}

	/** 删除Fragment控件 **/
	public void removeFragment(ViewRenderFragment fragment) {
		final FragmentManager manager = getFragmentManager();
		// A null fragment is ignored and no transaction is started.
		if (null != fragment) {
			manager.beginTransaction().remove(fragment).commit();
		}
	}

	/** 显示Fragment控件 **/
	public void showFragment(ViewRenderFragment fragment) {
		final FragmentManager manager = getFragmentManager();
		if (null != fragment) {
			manager.beginTransaction().show(fragment).commit();
		}
	}

	/** 隐藏Fragment控件 **/
	public void hideFragment(ViewRenderFragment fragment) {
		final FragmentManager manager = getFragmentManager();
		if (null != fragment) {
			manager.beginTransaction().hide(fragment).commit();
		}
	}

	/** 为Intent数据添加自身引用 **/
	@Override
	public void startActivity(Intent intent) {
		// Stores the launching class name, which the started page reads back as its referer.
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

	public void setResult(int resultCode) {
		// Forwards to the host activity.
		_container_.setResult(resultCode);
	}

	public void setResult(int resultCode, Intent data) {
		_container_.setResult(resultCode, data);
	}

	protected void toast(final String message) {
		// The toast uses the host activity as its context.
		UIToast.showToastShort(_container_, message);
	}

	protected void toast(final int resid) {
		UIToast.showToastShort(_container_, resid);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////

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
			// Returns null when no view under the given root has this id.
			retval = (T) view.findViewById(id);
		} catch (ClassCastException ex) {
			logger.error("fail find view : ", ex.getMessage());
			throw ex;
		}
		return retval;
	}

	// //////////////////////////////////////////////////////////////////

	public static class SafeHandler extends Handler {

		/**
		 * A weak reference, so pending messages do not keep the activity from being collected.
		 */
		private final WeakReference<Activity> _activity_; // WeakReference
		private final ViewRenderHandlerListener _listener_;

		public SafeHandler(Activity activity, ViewRenderHandlerListener listener) {
			this._activity_ = new WeakReference<Activity>(activity);
			this._listener_ = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the activity is collected, messages are dropped and never reach the listener.
			if (this._activity_.get() == null) {
				// there is no reference to the activity, exit
				return;
			}

			// The listener itself is held strongly.
			_listener_.handleMessage(msg);
		}
	}

	/**
	 * Event callbacks do nothing by default; EventReceiver invokes them for the registered
	 * actions.
	 */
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
	}

	/**
	 * Plain accessors for the behaviour flags; only refreshUiOnResume and stopLoadDataOnPause are
	 * read by the lifecycle code.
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

/*
 * Base fragment for the app's screens. prev fetches the MainerApplication and registers with
 * EventBus, and _destroy unregisters, so subscriptions last for the fragment's life. It reports
 * page start and end to MobclickAgent and wraps statistics and page-tracking events that it posts
 * on the bus. It opens other screens through MainerIntentCaller intents, and NativeShow routes
 * redirect names to those launchers. Logout runs as a ProviderConnector task: the listener's
 * preload checks the login, loading posts the signout request, and render clears the token and
 * posts the logoff. Static helpers recolor list-row titles as read, using the same type rules as
 * ResourceAdapter.
 */
package cn.selrilia.android.reslib.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.ViewRenderFragment;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.event.StatDataEvent;
import cn.selrilia.android.reslib.event.StatPageEvent;
import cn.selrilia.android.reslib.event.UIPostEvent;
import cn.selrilia.android.reslib.event.UIRendEvent;
import cn.selrilia.android.reslib.event.UserLogoffedEvent;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.event.UserNeedAuthEvent;
import cn.selrilia.android.reslib.persist.Favorite;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.persist.ResourceRead;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.MainerIntentCaller;

import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.TreeMap;

public abstract class CBaseFragment extends ViewRenderFragment implements MainerConfig {

	/**
	 * Set in prev; every member that reads mapp depends on prev having run first.
	 */
	protected MainerApplication					mapp					= null;

	/**
	 * Kept so that _destroy_logout can cancel a logout that is still running.
	 */
	AsyncTask<Object, Void, Result>			_task_logout	= null;
	private Listener<Result>						_lstn_logout	= new Listener<Result>() {

															// Decides whether render also broadcasts the
															// app-quit intent; set from the boolean that
															// _execute_logout passes.
															private boolean	exit	= false;

															@Override
															public void preload(Object... params)
																																			throws ZuvException {
																// A null user or login type 3 is rejected with code
																// 20737 before any request is made.
																if (mapp.getUser_2() == null
																	|| mapp.getUser_2().getLoginType() == 3) {
																	throw new ZuvException("用户尚未登录.",
																		20737);
																}
																// The exit flag arrives as the only task parameter;
																// any other parameter shape leaves exit unchanged.
																if (params != null && params.length == 1) {
																	exit = (boolean) params[0];
																}
															}

															@Override
															public Result loading() throws ZuvException {
																// Posts the user name and the router.apptype
																// property as JSON to the auth signout path; TreeMap
																// keeps the keys in sorted order.
																String _url = mapp.getAuthURL("/um/login/signout");
																Map<String, Object> _params = new TreeMap<String, Object>();
																_params.put("username", mapp.getUser_2().getUserName());
																_params.put("apptype", mapp.PropertyLoad("router.apptype"));
																ProviderCaller<Result> caller = mapp.getCaller();
																Result result = caller.post_json(_url, _params, Result.class);
																return result;
															}

															@Override
															public void render(Result result) {
																// The token is cleared and the logoff event posted
																// whatever the result, including a null or failed
																// result.
																if (result != null && result.isSuccess()) {
																}
																mapp.clearTokenKey();
																postEvent(new UserLogoffedEvent(mapp.getUser_2()));
																if (exit) {
																	execute_exit();
																}
															}
														};

	@Override
	public void prev(Bundle savedInstanceState) {
		mapp = (MainerApplication) _container_.getApplication();
		// Subscribes the onEventMainThread methods below; _destroy unregisters to match.
		EventBus.getDefault().register(this);
	}

	@Override
	public void _destroy() {
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void cancel_loaddata() {

	}

	@Override
	public void on_net_connect(boolean mobile, boolean wifi) {

	}

	@Override
	public void on_net_disconn() {

	}

	@Override
	protected void on_page_remain(long remain) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name is the concrete subclass's simple name, so each screen is tracked
		// separately.
		MobclickAgent.onPageStart(getClass().getSimpleName()); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}

	protected void postEvent(Object event) {
		EventBus.getDefault().post(event);
	}

	/**
	 * Shared by the postStat helpers: the data id names the action, and the current user id and
	 * device id travel with the payload.
	 */
	private void postStatDataEvent(String dataid, String data) {
		String userid = String.valueOf(mapp.getUserId_2());
		String devcid = mapp.getDeviceId_2();
		postEvent(new StatDataEvent(dataid, userid, devcid, data));
	}

	/** 统计资讯转发 */
	protected void postStatShareEvent(String data) {
		postStatDataEvent("share", data);
	}

	/** 统计资讯收藏 */
	protected void postStatFavoriteEvent(String data) {
		postStatDataEvent("favorite", data);
	}

	/** 统计点赞事件 */
	protected void postStatPraiseEvent(String data) {
		postStatDataEvent("praise", data);
	}

	/** 统计评论事件 */
	protected void postStatCommentEvent(String data) {
		postStatDataEvent("comment", data);
	}

	/** 统计关注事件 */
	protected void postStatSubscribeEvent(String data) {
		postStatDataEvent("subscribe", data);
	}

	/** 统计文件下载 */
	protected void postStatDownloadEvent(String data) {
		postStatDataEvent("download", data);
	}

	/**
	 * Page ids carry a kind prefix: 0_ for entry, 1_ for time spent and 2_ for clicks. For
	 * example, entering MainActivity gives 0_MainActivity, with the current time in milliseconds
	 * as data.
	 */
	private void postPageDataEvent(String pageid, String data) {
		String userid = String.valueOf(mapp.getUserId_2());
		String devcid = mapp.getDeviceId_2();
		postEvent(new StatPageEvent(pageid, userid, devcid, data));
	}

	/** Activity进入 */
	protected void postPageInterEvent(Activity activity) {
		String pageid = "0_" + activity.getClass().getSimpleName();
		String data = String.valueOf(System.currentTimeMillis());
		postPageDataEvent(pageid, data);
	}

	/** Activity停留时间 */
	protected void postPageRemainEvent(Activity activity, long remain) {
		String pageid = "1_" + activity.getClass().getSimpleName();
		String data = String.valueOf(remain);
		postPageDataEvent(pageid, data);
	}

	/** 点击页面UI事件 */
	protected void postPageClickEvent(View view) {
		// The id is the view's numeric id, and the data is the click time in milliseconds.
		String pageid = "2_" + view.getId();
		String data = String.valueOf(System.currentTimeMillis());
		postPageDataEvent(pageid, data);
	}

	/** 点击页面UI事件 */
	protected void postPageClickEvent(String id, String data) {
		String pageid = "2_" + id;
		postPageDataEvent(pageid, data);
	}

	/* UI刷新消息监测方法 */
	@SuppressLint("DefaultLocale")
	public void onEventMainThread(UIRendEvent event) {
		// Acts when the tag equals this fragment's full class name, ignoring case, or the wildcard
		// *; a null tag is ignored.
		if (event.getTag() != null) {
			if (event.getTag().equalsIgnoreCase(getClass().getName()) || event.getTag().equals("*")) {
				rend();
			}
		}
	}

	/* UI同步消息监测方法 */
	@SuppressLint("DefaultLocale")
	public void onEventMainThread(UIPostEvent event) {
		// Matches tags the same way as the UIRendEvent handler but calls post instead of rend.
		if (event.getTag() != null) {
			if (event.getTag().equalsIgnoreCase(getClass().getName()) || event.getTag().equals("*")) {
				post();
			}
		}
	}

	/* 用户登录消息监测方法 UserLogon */
	public void onEventMainThread(UserLogonedEvent event) {

	}

	/* 用户登出消息监测方法 UserLogoff */
	public void onEventMainThread(UserLogoffedEvent event) {

	}

	/* 用户验证消息监测方法 UserNeedAuth */
	public void onEventMainThread(UserNeedAuthEvent event) {

	}

	protected void execute_exit() {
		// Broadcast through the container with the action EVENT_APP_QUIT.
		_container_.sendBroadcast(new Intent("EVENT_APP_QUIT"));
	}

	/** 容器页面未显示时打开，返回是否已打开 */
	protected boolean ContainerShow() {
		// visiable stays false when no flag was stored, so the container opens; returns true only
		// when an activity was started here.
		boolean visiable = false, result = false;
		if (mapp.VarLoad("_VAR_CATALOG_UI_CONTAINER_", "visiable") != null) {
			visiable = (boolean) mapp.VarLoad("_VAR_CATALOG_UI_CONTAINER_", "visiable");
		}
		if (!visiable) {
			result = true;
			Intent intent = MainerIntentCaller.getContainerIntent(_context_);
			startActivity(intent);
		}
		return result;
	}

	/** 登录页面未显示时打开，返回是否已打开 */
	protected boolean UserLogonShow() {
		// Same check as ContainerShow, using the logon screen's flag and intent.
		boolean visiable = false, result = false;
		if (mapp.VarLoad("_VAR_CATALOG_UI_USERLOGON_", "visiable") != null) {
			visiable = (boolean) mapp.VarLoad("_VAR_CATALOG_UI_USERLOGON_", "visiable");
		}
		if (!visiable) {
			result = true;
			Intent intent = MainerIntentCaller.getLogonIntent();
			startActivity(intent);
		}
		return result;
	}

	protected void ViewerShow(String url, boolean pre, String title, boolean shownavbar, boolean showheader,
		long itemid, int msgtype) {
		// The flags are turned into the strings "true" or "false" because the intent builder takes
		// string arguments.
		String s_pre = "";
		if (pre) {
			s_pre = String.valueOf(Boolean.TRUE);
		} else {
			s_pre = String.valueOf(Boolean.FALSE);
		}
		String s_shownavbar = "";
		if (shownavbar) {
			s_shownavbar = String.valueOf(Boolean.TRUE);
		} else {
			s_shownavbar = String.valueOf(Boolean.FALSE);
		}

		Intent intent = MainerIntentCaller.getViewerIntent("ysbd", "viewer", "verc", "xbd__edu", url, s_pre, title,
			s_shownavbar, (showheader ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE)), itemid, msgtype);
		startActivity(intent);
	}

	/**
	 * 方法描述：打开详情页面
	 * 
	 * @param url
	 */
	protected void ViewerShow(String url) {
		// Defaults: pre, navbar and header are false, there is no title, and item id and message
		// type are -1.
		Intent intent = MainerIntentCaller.getViewerIntent("ysbd", "viewer", "verc", "xbd__edu", url,
			String.valueOf(Boolean.FALSE), null, String.valueOf(Boolean.FALSE), String.valueOf(Boolean.FALSE), -1, -1);
		startActivity(intent);
	}

	protected void ViewerShow(String url, boolean pre) {
		Intent intent = MainerIntentCaller.getViewerIntent("ysbd", "viewer", "verc", "xbd__edu", url,
			(pre ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE)), null,
			String.valueOf(Boolean.FALSE), String.valueOf(Boolean.FALSE), -1, -1);
		startActivity(intent);
	}

	protected void ShareShow() {
		Intent intent = MainerIntentCaller.getShareIntent();
		startActivity(intent);
	}

	protected void SeriesShow(String title, long itemid, int msgtype) {
		Intent intent = MainerIntentCaller.getSeriesIntent(_context_, title, itemid, msgtype);
		startActivity(intent);
	}

	protected void ScoreShow(String redirect, int msgtype) {
		// Does nothing while the token is reported expired. Otherwise the URL carries the token,
		// the current time in milliseconds and, when given, an encoded redirect; e.g. a/b becomes
		// &redirect=a%2Fb.
		if (!mapp.isTokenEmpired()) {
			String s = (StringUtils.IsEmpty(redirect) ? "" : ("&redirect=" + Uri.encode(redirect)));
			String url = mapp.getApisURL("") + "/credits/storehome/index?accesstoken=" + mapp.getTokenKey()
				+ "&timestamp=" + System.currentTimeMillis() + s;
			startActivity(MainerIntentCaller.getScoreIntent(_context_, url, msgtype));
		}
	}

	protected void ForumDetailShow(int chatroomId, int msgType) {
		Intent intent = MainerIntentCaller.getChatroomIntent(_context_, chatroomId, msgType);
		startActivity(intent);
	}

	/**
	 * 方法描述：
	 * 
	 * @param redirectpage
	 *            : 跳转页面
	 */
	protected void NativeShow(String redirectpage, long regbind, int msgtype, String redirectarg1) {
		// In this short form only score and series open a screen, and every other name does
		// nothing; a null page name makes the string switch throw NullPointerException.
		switch (redirectpage) {
		case "viewer":
			break;
		case "share":
			break;
		case "score":
			ScoreShow(redirectarg1, msgtype);
			break;
		case "series":
			SeriesShow(redirectarg1, regbind, msgtype);
			break;
		case "about":
			break;
		case "config":
			break;
		case "comment":
			break;
		case "chatroom":
			break;
		}
	}

	protected void NativeShow(String redirectpage, long regbind, int msgtype, String redirectarg1,
		String redirectargs, String redirectmore, String redirectmore2, String redirectmore3) {
		// viewer parses its flags with Boolean.valueOf, so any text other than true (in any case)
		// gives false. redirectmore becomes the title and regbind the item id.
		switch (redirectpage) {
		case "viewer":
			boolean pre = Boolean.valueOf(redirectargs);
			boolean shownavbar = Boolean.valueOf(redirectmore2);
			boolean showheader = Boolean.valueOf(redirectmore3);
			ViewerShow(redirectarg1, pre, redirectmore, shownavbar, showheader, regbind, msgtype);
			break;
		case "share":
			ShareShow();
			break;
		case "score":
			ScoreShow(redirectarg1, msgtype);
			break;
		case "series":
			SeriesShow(redirectarg1, regbind, msgtype);
			break;
		case "about":
			break;
		case "config":
			break;
		case "comment":
			break;
		case "chatroom":
			break;
		}
	}

	protected void setResRead(long resId, long readId) {
		// A zero for either id skips the save.
		if (resId != 0 && readId != 0) {
			mapp.DbSave(new ResourceRead(resId, readId));
		}
	}

	/**
	 * Classifies with the same precedence as ResourceAdapter's view types. Special rows recolor
	 * item_special_title, and every other type recolors item_bottom_title; a null resource changes
	 * nothing.
	 */
	public static void setReadedColor(Context context, View view, Resource resource) {
		if (resource != null) {
			int res = 0;
			if (resource.getDoctype() == 2) {
				res = 3;// 专题
			} else if (resource.getVideocnt() != 0) {
				res = 4;// 视频
			} else {
				if (resource.getPictures() != null && !resource.getPictures().isEmpty()) {
					res = 2;// 图文
				} else {
					res = 1;// 文章
				}
			}
			switch (res) {
			case 1:
			case 2:
			case 4:
				// 根据Item类型选择对应Item布局资源文件
				// 文章,图文,视频
				TextView tv_txt_title = (TextView) view.findViewById(R.id.item_bottom_title);
				tv_txt_title.setTextColor(context.getResources().getColor(R.color.res_readed_color));
				break;
			case 3:
				// 专题
				TextView tv_spec_title = (TextView) view.findViewById(R.id.item_special_title);
				tv_spec_title.setTextColor(context.getResources().getColor(R.color.res_readed_color));
				break;
			}
		}
	}

	/**
	 * Same as the Resource overload, but reads the picture list from getPics.
	 */
	public static void setReadedColor(Context context, View view, Favorite favorite) {
		if (favorite != null) {
			int res = 0;
			if (favorite.getDoctype() == 2) {
				res = 3;// 专题
			} else if (favorite.getVideocnt() != 0) {
				res = 4;// 视频
			} else {
				if (favorite.getPics() != null && !favorite.getPics().isEmpty()) {
					res = 2;// 图文
				} else {
					res = 1;// 文章
				}
			}

			switch (res) {
			case 1:
			case 2:
			case 4:
				// 根据Item类型选择对应Item布局资源文件
				// 文章,图文,视频
				TextView tv_txt_title = (TextView) view.findViewById(R.id.item_bottom_title);
				tv_txt_title.setTextColor(context.getResources().getColor(R.color.res_readed_color));
				break;
			case 3:
				// 专题
				TextView tv_spec_title = (TextView) view.findViewById(R.id.item_special_title);
				tv_spec_title.setTextColor(context.getResources().getColor(R.color.res_readed_color));
				break;
			}
		}
	}

	protected void _execute_logout(boolean exit) {
		// exit becomes the single task parameter that the listener's preload reads.
		_task_logout = new ProviderConnector<Result>(_context_, _lstn_logout).execute(exit);
	}

	protected void _execute_logout() {
		_execute_logout(false);
	}

	protected void _destroy_logout() {
		// Cancels only when a logout was started; cancel(true) allows the running worker thread to
		// be interrupted.
		if (_task_logout != null) {
			_task_logout.cancel(true);
		}
	}
}

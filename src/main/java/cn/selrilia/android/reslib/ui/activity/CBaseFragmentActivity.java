/*
 * Base activity for the app's screens: prev stores the application object and registers with
 * EventBus, and _destroy unregisters, so every bus handler here is live only between those two
 * calls. Resume and pause are reported to MobclickAgent, and the stat helpers build action and
 * page events and post them on the same bus. UIRendEvent and UIPostEvent drive rend() and post()
 * when their tag targets this class. The navigation helpers build intents through
 * MainerIntentCaller and start them. Logout runs as a background task through a listener whose
 * preload, loading and render stages check the user, call the sign-out API, then clear the token
 * and announce the logoff.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.ViewRenderFragmentActivity;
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

public abstract class CBaseFragmentActivity extends
		ViewRenderFragmentActivity implements MainerConfig {

	/**
	 * Set in prev and null before it; stat posting, the visibility checks, ScoreShow, setResRead
	 * and logout all read it, so they must not run before prev.
	 */
	protected MainerApplication mapp;

	@Override
	public void prev(Bundle savedInstanceState) {
		setScreenPortait();
		mapp = (MainerApplication) getApplication();
		// Pairs with the unregister in _destroy; the default bus keeps a reference to each
		// registered subscriber, so without it a finished activity would keep receiving events.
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
	public void on_net_connect(boolean wwan, boolean wifi) {
	}

	@Override
	public void on_net_disconn() {
	}

	@Override
	protected void on_page_remain(long seconds) {
	}

	@Override
	protected void on_low_memory() {
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	/**
	 * 
	 * 数据事件上报
	 *
	 */
	protected void postEvent(Object event){
		EventBus.getDefault().post(event);
	}
	
	/**
	 * contype names the action, and each wrapper below fixes one value and passes the caller's
	 * digest as data; user and device ids come from the application at posting time.
	 */
	private void postStatDataEvent(String contype,String data){
    	String userid=String.valueOf(mapp.getUserId_2());
		String devcid=mapp.getDeviceId_2();
    	postEvent(new StatDataEvent(contype,userid,devcid,data));
	}
	
	protected void postStatShareEvent(String digest){
		postStatDataEvent("share", digest);
	}
	protected void postStatFavoriteEvent(String digest){
		postStatDataEvent("favorite", digest);
	}
	protected void postStatPraiseEvent(String digest){
		postStatDataEvent("praise", digest);
	}
	protected void postStatCommentEvent(String digest){
		postStatDataEvent("comment", digest);
	}
	protected void postStatSubscribeEvent(String digest){
		postStatDataEvent("subscribe", digest);
	}
	protected void postStatDownloadEvent(String digest){
		postStatDataEvent("download", digest);
	}
	
	/**
	 * Page events use a prefixed pageid: 0_ for entering a page, 1_ for time on a page, 2_ for a
	 * click.
	 */
	private void postPageDataEvent(String pageid,String data){
    	String userid=String.valueOf(mapp.getUserId_2());
		String devcid=mapp.getDeviceId_2();
    	postEvent(new StatPageEvent(pageid,userid,devcid,data));
	}
	
	protected void postPageInterEvent(Activity a){
		// An activity class named MainActivity gives "0_MainActivity", with the current time in
		// milliseconds as data.
		String pageid= "0_"+ a.getClass().getSimpleName();
		String data=String.valueOf(System.currentTimeMillis());
		postPageDataEvent(pageid, data);
	}
	
	protected void postPageRemainEvent(Activity a,long remaining){
		// Here data is the caller's remaining value, not a timestamp.
		String pageid= "1_"+ a.getClass().getSimpleName();
		String data=String.valueOf(remaining);
		postPageDataEvent(pageid, data);
	}
	
	protected void postPageClickEvent(View v){
		// Uses the numeric view id, so a view without an id gives "2_-1" because View.NO_ID is -1.
		String pageid="2_"+v.getId();
		String data=String.valueOf(System.currentTimeMillis());
		postPageDataEvent(pageid, data);
	}
	
	/**
	 * Lets callers supply their own id and data instead of a view id and a timestamp.
	 */
	protected void postPageClickEvent(String id,String data){
		String pageid="2_"+id;
		postPageDataEvent(pageid, data);
	}

	
	/**
	 * 
	 * EventBus: 异步消息
	 *
	 */
	
	public void onEventMainThread(UIRendEvent event) {
		// A null tag is ignored; a tag equal to this activity's full class name, compared ignoring
		// case, or the literal "*" triggers rend().
		if(event.getTag()!=null){
			if(event.getTag().equalsIgnoreCase(getClass().getName()))
				rend();
			else if(event.getTag().equals("*"))//全部生效
				rend();
		}
	}
	
	/**
	 * Same tag rule as the render event, but it triggers post().
	 */
	public void onEventMainThread(UIPostEvent event) {
		if(event.getTag()!=null){
			if(event.getTag().equalsIgnoreCase(getClass().getName()))
				post();
			else if(event.getTag().equals("*"))//全部生效
				post();
		}
	}

	/**
	 * Empty so subclasses can override them; they receive these events through the registration
	 * done in prev.
	 */
	public void onEventMainThread(UserLogonedEvent event) {
	}

	public void onEventMainThread(UserLogoffedEvent event) {
	}
	
	public void onEventMainThread(UserNeedAuthEvent event) {
	}
	
	/**
	 * 
	 * 退出应用,通过广播的intent通知
	 *
	 */
	protected void execute_exit(){
		// Only broadcasts the action; receivers registered for it do the quitting, and this
		// activity does not finish itself here.
		Intent _intent=new Intent("EVENT_APP_QUIT");
		sendBroadcast(_intent);
	}
	
	/**
	 * 
	 * 退到后台,相当于按home键
	 *
	 */
	protected void execute_hide(){
        // Starting the home screen puts the app in the background while leaving this activity in
        // its task.
        Intent _intent=new Intent(Intent.ACTION_MAIN);
        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(_intent);  
       
	}		
	
    /**
     * 页面跳转实现
     */
    
	protected boolean ContainerShow(){
		// An absent flag counts as not visible; a stored value must be a Boolean for the cast.
		// Returns true only when it started the container screen.
		boolean _visiable=false;
		if(mapp.VarLoad("_VAR_CATALOG_UI_CONTAINER_", "visiable")!=null)
			_visiable = (Boolean) mapp.VarLoad("_VAR_CATALOG_UI_CONTAINER_", "visiable");
		if(!_visiable){
			Intent intent=MainerIntentCaller.getContainerIntent(_context_);
			startActivity(intent);	
			return true;
		}
		return false;
	}		
    
	protected boolean UserLogonShow(){
		boolean _visiable=false;
		// Same rule as ContainerShow, under the logon key, so the login screen is not started
		// while its flag says it is already visible.
		if(mapp.VarLoad("_VAR_CATALOG_UI_USERLOGON_", "visiable")!=null)
			_visiable = (Boolean) mapp.VarLoad("_VAR_CATALOG_UI_USERLOGON_", "visiable");
		if(!_visiable){
			Intent _intent=MainerIntentCaller.getLogonIntent();
			startActivity(_intent);
			return true;
		}	
		return false;
	}		

	/**
	 * A chat send that failed with 201: the account signed in elsewhere. The chat client calls back on its own
	 * thread, so the user is sent to log in and the screen closes on the UI thread.
	 */
	protected void UserLogonElsewhere(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toast("您的账号已在其他地方登录，请重新登录");
				// Login is started only if its visibility flag is not set, but finish runs either
				// way.
				UserLogonShow();
				finish();
			}
		});
	}
	
	/**
     * 打开网页浏览界面
     */
    protected void ViewerShow(String url,boolean pre,String title,boolean shownavbar,boolean showheader,long itemid,int notiid){
    	// Flags travel as the strings "true" or "false"; NativeShow turns them back with
    	// Boolean.parseBoolean, so both ends must keep this form.
    	String t=pre?String.valueOf(Boolean.TRUE):String.valueOf(Boolean.FALSE);
    	String n=shownavbar?String.valueOf(Boolean.TRUE):String.valueOf(Boolean.FALSE);
    	Intent _viewer=MainerIntentCaller.getViewerIntent("ysbd","viewer","verc",
    			"xbd__edu",
    			url, 
    			t, 
    			title,
    			n,    			
    			showheader?String.valueOf(Boolean.TRUE):String.valueOf(Boolean.FALSE),
    			itemid, 
    			notiid);
    	startActivity(_viewer);		
    }
    
    /**
     * Defaults: every flag false, no title, and -1 for both the item id and the notice id.
     */
    protected void ViewerShow(String _url){
    	Intent _viewer=MainerIntentCaller.getViewerIntent("ysbd","viewer","verc",
    			"xbd__edu",
    			_url, 
    			String.valueOf(Boolean.FALSE),
    			null,
    			String.valueOf(Boolean.FALSE),    			
    			String.valueOf(Boolean.FALSE),
    			-1L, 
    			-1);
    	startActivity(_viewer);	
    }    
    
    /**
     * The install flag fills the slot that the full overload fills with pre.
     */
    protected void ViewerShow(String _url,boolean install){
    	Intent _viewer=MainerIntentCaller.getViewerIntent("ysbd","viewer","verc",
    			"xbd__edu",
    			_url, 
    			install?String.valueOf(Boolean.TRUE):String.valueOf(Boolean.FALSE),
    			null,
    			String.valueOf(Boolean.FALSE),    			
    			String.valueOf(Boolean.FALSE),
    			-1L, 
    			-1);
    	startActivity(_viewer);	
    }
    
    protected void ShareShow(){
    	Intent _wxapi=MainerIntentCaller.getShareIntent();
		startActivity(_wxapi);
    }   

    
    protected void SeriesShow(String serialid,long resourceId,int noticefrom){
    	Intent _series=MainerIntentCaller.getSeriesIntent(_context_,serialid,resourceId,noticefrom);
		startActivity(_series);    	
    }
    
    protected void ScoreShow(String redirect,int noticeid){
    	// Opens the page only when isTokenEmpired returns false; otherwise the call does nothing.
    	if(!mapp.isTokenEmpired()){
    		// An empty redirect adds no parameter; "a b" becomes "&redirect=a%20b" through
    		// Uri.encode, appended after the token and millisecond timestamp.
    		String _redirect=StringUtils.IsEmpty(redirect)?"":"&redirect="+android.net.Uri.encode(redirect);
	    	String _wwwurl=mapp.getApisURL("")+		                
					"/credits/storehome/index?"+
	                "accesstoken="+mapp.getTokenKey()+"&"+
					"timestamp="+System.currentTimeMillis()+
					_redirect;
	    	Intent _score=MainerIntentCaller.getScoreIntent(_context_, _wwwurl,noticeid);
	    	startActivity(_score);
    	}		
    }
    
    protected void ForumDetailShow(int forumId,int noticeid){
    	Intent _forum=MainerIntentCaller.getChatroomIntent(_context_,forumId,noticeid);
    	startActivity(_forum);
    }
    
    protected void NativeShow(String pageid,long resourceId,int noticeid,
    		String p1){
    	// p1 is the serial id for series and the redirect for score; a pageid matching no case
    	// starts nothing, and a null pageid throws in a string switch.
    	switch(pageid){
    	case "series":
    		SeriesShow(p1,resourceId,noticeid);
    		break;
    	case "config":
    		
    		break;    
    	case "chatroom":
    		
    		break;    		
    	case "score":
    		ScoreShow(p1,noticeid);
    		break;
    	case "comment":
    		
    		break; 
    	case "about":
    		
    		break; 
    	}
    }
    
    protected void NativeShow(String pageid,long resourceId,int noticeid,
    		String p1,String p2,String p3,
    		String p4,String p5){
    	// For viewer, p1 is the url, p3 the title and p2, p4, p5 the pre, nav bar and header
    	// flags; parseBoolean is true only for "true" in any case, so null or other text gives
    	// false.
    	switch(pageid){
    	case "viewer":
    		boolean pre=Boolean.parseBoolean(p2);
    		boolean shownavbar=Boolean.parseBoolean(p4);
    		boolean showheader=Boolean.parseBoolean(p5);
    		ViewerShow(p1,pre,p3,shownavbar,showheader,resourceId,noticeid);
    		break;
    	case "share":
    		ShareShow();
			break;
    	case "series":
    		SeriesShow(p1,resourceId,noticeid);
    		break;
    	case "config":
    		
    		break;    
    	case "chatroom":
    		
    		break;    		
    	case "score":
    		ScoreShow(p1,noticeid);
    		break;
    	case "comment":
    		
    		break; 
    	case "about":
    		
    		break; 
    	}
    }
    
    protected void setResRead(long resourceId,long accountId){
    	// Nothing is saved when either id is 0.
    	if(resourceId!=0 && accountId!=0){
    		ResourceRead _rr=new ResourceRead(resourceId,accountId);
    		mapp.DbSave(_rr);
    	}
    }
    
    /**
     * 设置阅读过的颜色(资源已阅读变灰)
     */
    public static void setReadedColor(Context context,View convertView,Resource resource){
    	if(resource!=null){
    		// Doctype 2 is an album (3); otherwise any video count gives 4, no pictures gives 1
    		// and pictures give 2. For example doctype 1, videocnt 0 and an empty list give 1,
    		// which greys item_bottom_title.
    		int _type=0;
    		if(resource.getDoctype()==2)//专辑
    			_type=3;
    		else{
    			if(resource.getVideocnt()!=0)//视频
    				_type=4;
    			else{
    				if(resource.getPictures()==null || resource.getPictures().isEmpty())//文章
    					_type=1;
    				else
    					_type=2;//图文
    			}
    		}
    		// Types 1, 2 and 4 grey the bottom title and type 3 greys the special title, so the
    		// row layout must contain the matching view.
    		switch(_type){
    		case 1:		
    		case 2:
    		case 4:
			    TextView tv_txt_title=(TextView)convertView.findViewById(R.id.item_bottom_title);
			    tv_txt_title.setTextColor(context.getResources().getColor(R.color.res_readed_color));
				break;
    		case 3:
    			TextView tv_spec_title=(TextView)convertView.findViewById(R.id.item_special_title);
        		tv_spec_title.setTextColor(context.getResources().getColor(R.color.res_readed_color));
				break;
    		}
    	}    	
    }
    
    /**
     * 设置阅读过的颜色(我的收藏变灰)
     */
    public static void setReadedColor(Context context,View convertView,Favorite fav){
    	// Same classification as the Resource overload, reading the favorite's picture list
    	// through getPics.
    	if(fav!=null){
    		int _type=0;
    		if(fav.getDoctype()==2)//专辑
    			_type=3;
    		else{
    			if(fav.getVideocnt()!=0)//视频
    				_type=4;
    			else{
    				if(fav.getPics()==null || fav.getPics().isEmpty())//文章
    					_type=1;
    				else
    					_type=2;//图文
    			}
    		}
    		switch(_type){
    		case 1:		
    		case 2:
    		case 4:
			    TextView tv_txt_title=(TextView)convertView.findViewById(R.id.item_bottom_title);
			    tv_txt_title.setTextColor(context.getResources().getColor(R.color.res_readed_color));
			    break;
    		case 3:
    			TextView tv_spec_title=(TextView)convertView.findViewById(R.id.item_special_title);
    			tv_spec_title.setTextColor(context.getResources().getColor(R.color.res_readed_color));
				break;
    		}
    	}    	
    }
    
    /**
     * 处理后台请求任务
     */

    AsyncTask<Object,Void, Result> _task_logout;
    private Listener<Result> _lstn_logout=new Listener<Result>(){
    	// Set from the task argument in preload and read in render; it is a field of the one
    	// listener, so each run overwrites it.
    	private boolean exit=false;
		@Override
		public void preload(Object... args) throws ZuvException {
			// 登录类型 3: 未登录用户
			if(mapp.getUser_2()==null || mapp.getUser_2().getLoginType()==3) 
				throw new  ZuvException("用户尚未登录.",20737);
			// Only a single argument is read, as a Boolean; _execute_logout always passes one.
			if(args!=null && args.length==1)
				exit=(Boolean) args[0];
		}

		@Override
		public Result loading() throws ZuvException {
			String _url=mapp.getAuthURL("/um/login/signout");
			// A TreeMap sends the parameters in key order, apptype before username.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("username",		mapp.getUser_2().getUserName());
			_params.put("apptype",		mapp.PropertyLoad("router.apptype"));
			ProviderCaller<Result> pc=mapp.getCaller();
			return pc.post_json(_url, _params, Result.class);
		}

		@Override
		public void render(Result obj) {
			if(obj!=null && obj.isSuccess()){
			}
			// The token is cleared and the logoff event posted whatever the server answered,
			// including a null result.
			mapp.clearTokenKey();		
			postEvent(new UserLogoffedEvent(mapp.getUser_2()));			
			if(exit)
				execute_exit();
		}
    };
    
    /**
     * 事件:logout
     * @param exit 注销后是否退出应用
     */
    protected void _execute_logout(boolean exit){
       // The exit flag becomes the task's only argument, which preload reads back.
       _task_logout=new ProviderConnector<Result>(_context_,_lstn_logout).execute(exit);
    }
    
    protected void _execute_logout(){
    	_execute_logout(false);
    }
    
    protected void _destroy_logout(){
    	// cancel(true) may interrupt a request already in progress; with no task started this does
    	// nothing.
    	if (_task_logout!=null)
    		_task_logout.cancel(true);    	
    }
}

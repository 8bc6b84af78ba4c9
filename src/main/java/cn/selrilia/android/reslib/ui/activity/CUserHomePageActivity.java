/*
 * Shows another user's home page: profile, follower and fan counts, content counts, a
 * follow/unfollow button and a share action. post starts a background load of the author info, and
 * its render callback fills the views, stores the share fields and wires the follow button. Follow
 * and unfollow requests run as separate tasks whose results reach subscribehandlerListener, which
 * restyles the button and updates the fan count. Sharing first checks the image URL on a worker
 * thread, then opens the share dialog through shareHandler. The subscribestate and
 * subscribeChanged flags are shared by the click handlers, the render callbacks and the back
 * navigation.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.ViewRenderCommonActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.ios.support.httpconn.HttpConn;
import cc.zuv.ios.support.httpconn.IHttpConn;
import cc.zuv.lang.StringUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.RefreshSubscribeEvent;
import cn.selrilia.android.reslib.event.UIPostEvent;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.result.SubscribeAuthorInfo;
import cn.selrilia.android.reslib.ui.result.SubscribeResult;
import cn.selrilia.android.reslib.ui.view.EllipsizeTextView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.ShareSDKUtils;

import com.bumptech.glide.Glide;
import com.mob.tools.utils.UIHandler;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户主页
 *
 */

public class CUserHomePageActivity extends CBaseCommonActivity {

    private static final Logger logger = LoggerFactory.getLogger(CUserHomePageActivity.class);

    private TitleBar tb_homepage;
    private CircleImageView ci_homepage_avatar;
    private TextView tv_homepage_name;
    private TextView tv_homepage_fllowcount;
    private TextView tv_homepage_fanscount;
    private TextView tv_homepage_fllow;
    private EllipsizeTextView tv_homepage_profile;
    private LinearLayout ll_homepage_fllow;
    private LinearLayout ll_homepage_fans;
    private RelativeLayout rl_homepage_article;
    private RelativeLayout rl_homepage_work;
    private RelativeLayout rl_homepage_emotional;
    private TextView tv_homepage_article;
    private TextView tv_homepage_work;
    private TextView tv_homepage_emotional;
    private TextView tv_homepage_arcount;
    private TextView tv_homepage_wkcount;
    private TextView tv_homepage_emcount;
    /**
     * Whether the logged-in user currently follows the page's author; it decides whether a click
     * on the follow button unfollows or follows.
     */
    private boolean subscribestate=false;
    /**
     * Set once any follow or unfollow result arrives; both back paths read it to decide whether to
     * post a UIPostEvent before leaving.
     */
    private boolean subscribeChanged=false;
    /**
     * Id of the user whose page is shown, read from the "userid" extra in rend; 0 when the extra
     * is missing, which the self checks never treat as the current user.
     */
    private long _userId=0;

    /**
     * One listener serves the count labels, their containers, the three content tiles and both
     * title-bar buttons; each case except back and share forwards _userId to the opened list page
     * under the "userid" key.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch(v.getId()){
                //点击跳转到关注列表页面
                case R.id.tv_homepage_fllowcount:
                // The count label and its surrounding layout share a case, so a tap on either
                // opens the same list.
                case R.id.ll_homepage_fllow:
                    intent=new Intent(_context_,CUserFollowListActivity.class);
                    intent.putExtra("userid",_userId);
                    startActivity(intent);
                    break;
                case R.id.tv_homepage_fanscount:
                case R.id.ll_homepage_fans:
                    intent=new Intent(_context_,CUserFansListActivity.class);
                    intent.putExtra("userid",_userId);
                    startActivity(intent);
                    break;
                case R.id.rl_homepage_article:
                    intent=new Intent(_context_,MyArticlesActivity.class);
                    intent.putExtra("userid",_userId);
                    startActivity(intent);
                    break;
                case R.id.rl_homepage_work:
                    // The `_userId>0` guard keeps a missing id (0) from matching the current user;
                    // on your own page the works tile opens CPersonalReelsActivity without an id,
                    // otherwise CUserReelShowActivity with the id.
                    if(_userId>0&&_userId==mapp.getUserId_2()) {
                        intent = new Intent(_context_, CPersonalReelsActivity.class);
                        startActivity(intent);
                    }else{
                        intent=new Intent(_context_,CUserReelShowActivity.class);
                        intent.putExtra("userid",_userId);
                        startActivity(intent);
                    }
                    break;
                case R.id.rl_homepage_emotional:
                    intent=new Intent(_context_,CUserEmotionCornerActivity.class);
                    intent.putExtra("userid",_userId);
                    startActivity(intent);
                    break;
                case R.id.title_left_btn:
                	// A UIPostEvent carrying CViewerActivity.class is posted only after a follow
                	// state change, so an unchanged visit leaves without an event; onKeyDown does
                	// the same for the hardware back key.
                	if(subscribeChanged){
                		postEvent(new UIPostEvent(CViewerActivity.class));
                	}
                	finish();
                	break;
                case R.id.title_right_btn:
                	action_exec_share();
                	break;
            }
        }
    };

    /**
     * Message codes for the three dispatch paths: the SHARE_CALLBACK codes go through UIHandler to
     * PlatListener, the SHARE_IMAGE codes to shareHandler, and the SUBSCRIBE codes to
     * subscribeHandler.
     */
    private static final int SHARE_CALLBACK_MSG_CANCEL		= 17;
	private static final int SHARE_CALLBACK_MSG_COMPLETE	= 18;
	private static final int SHARE_CALLBACK_MSG_ERROR		= 19;
	private static final int SHARE_IMAGE_CALLBACK_MSG_SUCCESS		= 4113;
	private static final int SHARE_IMAGE_CALLBACK_MSG_FAILURE		= 4114;
	private static final int   SUBSCRIBE_EXECUTE  =1638;
	private static final int   SUBSCRIBE_CANCEL   =2184;
	/**
	 * Fallback share values that action_exec_share uses whenever the matching field from the
	 * author info is empty.
	 */
	private static final String SHARE_TITLE="TA的个人主页";
	private static final String SHARE_CONTENT="幼师宝典用户";
	private static final String SHARE_URL="http://www.share.example";
	private static final String SHARE_IAMGE_URL="http://files.example/2015/11/DBCC044F-A2E6-3C8A-7A3E-FB179B66FBB7.png";
	private ViewRenderCommonActivity.SafeHandler shareHandler;
	private ViewRenderCommonActivity.SafeHandler subscribeHandler;
	/**
	 * Share fields filled by the author-info render; they stay null if the load fails, in which
	 * case only the fallbacks are shared.
	 */
	private String _share_title;
	private String _share_content;
	private String _share_url;
	private String _share_imageurl;
	
    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_user_homepage);
        // ShareSDK is initialised here, before action_exec_share can open the share dialog.
        ShareSDK.initSDK(this);
    }

    @Override
    public void find() {
        // Every view field is assigned here; bind and rend dereference these fields, so they fail
        // if find has not run first.
        tb_homepage=(TitleBar)getView(R.id.title_bar);
        ci_homepage_avatar=(CircleImageView)getView(R.id.ci_homepage_avatar);
        tv_homepage_name=(TextView)getView(R.id.tv_homepage_name);
        tv_homepage_fllowcount=(TextView)getView(R.id.tv_homepage_fllowcount);
        tv_homepage_fanscount=(TextView)getView(R.id.tv_homepage_fanscount);
        tv_homepage_fllow=(TextView)getView(R.id.tv_homepage_fllow);
        tv_homepage_profile=(EllipsizeTextView)getView(R.id.tv_homepage_profile);
        ll_homepage_fllow=(LinearLayout)getView(R.id.ll_homepage_fllow);
        ll_homepage_fans=(LinearLayout)getView(R.id.ll_homepage_fans);
        rl_homepage_article=(RelativeLayout)getView(R.id.rl_homepage_article);
        rl_homepage_work=(RelativeLayout)getView(R.id.rl_homepage_work);
        rl_homepage_emotional=(RelativeLayout)getView(R.id.rl_homepage_emotional);
        tv_homepage_article=(TextView)getView(R.id.tv_homepage_article);
        tv_homepage_work=(TextView)getView(R.id.tv_homepage_work);
        tv_homepage_emotional=(TextView)getView(R.id.tv_homepage_emotional);
        tv_homepage_arcount=(TextView)getView(R.id.tv_homepage_articlecount);
        tv_homepage_wkcount=(TextView)getView(R.id.tv_homepage_workcount);
        tv_homepage_emcount=(TextView)getView(R.id.tv_homepage_emotionalcount);
    }

    @Override
    public void bind() {
        //控件点击事件
        rl_homepage_article.setOnClickListener(onClickListener);
        rl_homepage_work.setOnClickListener(onClickListener);
        rl_homepage_emotional.setOnClickListener(onClickListener);
        tv_homepage_fllowcount.setOnClickListener(onClickListener);
        ll_homepage_fllow.setOnClickListener(onClickListener);
        tv_homepage_fanscount.setOnClickListener(onClickListener);
        ll_homepage_fans.setOnClickListener(onClickListener);
        // Both handlers wrap _container_ and a listener; background code sends messages to them,
        // and the listeners do the view work.
        shareHandler = new ViewRenderCommonActivity.SafeHandler(_container_,sharehandlerlistener);
        subscribeHandler=new ViewRenderCommonActivity.SafeHandler(_container_,subscribehandlerListener);
    }

    @Override
    public void rend() {
        tb_homepage.setVisibility(View.VISIBLE,View.VISIBLE);
        tb_homepage.setTitleText(R.string.homepage);
        tb_homepage.setBtnLeftOnclickListener(onClickListener);
        // The id is read here rather than in find, so onClickListener and the author-info request
        // both depend on rend having run.
        _userId=getIntent().getLongExtra("userid", 0);
        // On your own page the tile labels switch to the personal strings; other users keep the
        // layout's defaults.
        if(_userId>0&&_userId==mapp.getUserId_2()) {
            tv_homepage_article.setText(R.string.user_articles);
            tv_homepage_work.setText(R.string.user_reels);
            tv_homepage_emotional.setText(R.string.user_emotional);
        }
    }

    @Override
    public void post() {
        // Starts the only automatic network request; all further data on this page comes from its
        // render callback.
        execute_getAuthorInfo();
    }
    
    @Override
    public void _destroy() {
    	super._destroy();
    	// All three tasks are cancelled both on destroy and on cancel_loaddata, so no render
    	// callback touches views after teardown.
    	destory_geteAuthorInfo();
    	 destory_cancelsubscribe();
    	destory_subscribe();
    }
    
    @Override
    public void cancel_loaddata() {
    	super.cancel_loaddata();
        destory_geteAuthorInfo();
        destory_cancelsubscribe();
        destory_subscribe();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	 if(keyCode==KeyEvent.KEYCODE_BACK){
    		 if(subscribeChanged){
     			postEvent(new UIPostEvent(CViewerActivity.class));	
     		}
             
         }
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     *获取用户基本信息和关注信息
     */
    
    AsyncTask<Object,Void,SubscribeAuthorInfo> task_getSubscribeAuthorInfo;
    /**
     * Keeps the task so that destory_geteAuthorInfo can cancel it; each call replaces the previous
     * reference.
     */
    private void execute_getAuthorInfo(){
    	task_getSubscribeAuthorInfo= new ProviderConnector<SubscribeAuthorInfo>(_context_, listener).execute();
    }
    protected void destory_geteAuthorInfo(){
		// The task is null until post has run, hence the check; cancel(true) also allows a running
		// load to be interrupted.
		if (task_getSubscribeAuthorInfo != null) {
			logger.debug("runing : " + (task_getSubscribeAuthorInfo.getStatus() == AsyncTask.Status.RUNNING));
			task_getSubscribeAuthorInfo.cancel(true);
		}
	}
    /**
     * Loads the author info with a GET and, in render, fills every profile view; preload does
     * nothing because the request needs no arguments.
     */
    private Listener<SubscribeAuthorInfo> listener = new Listener<SubscribeAuthorInfo>() {

        @Override
        public void preload(Object... params) throws ZuvException {

        }

        @Override
        public SubscribeAuthorInfo loading() throws ZuvException {
            // The path embeds _userId, so a page opened without the "userid" extra requests user
            // 0.
            String _url = mapp.getApisURL("/um/users/"+_userId+"/authorinfo");

            ProviderCaller<SubscribeAuthorInfo> caller = mapp.getCaller();

            return caller.get(_url, null, SubscribeAuthorInfo.class);
        }

        @Override
        public void render(SubscribeAuthorInfo result) {
            if (result == null) {
                return;
            }
            // An invalid token logs out at once, unlike the follow listeners, which log out only
            // when UserLogonShow returns true.
            if (isTokenInvalid(result)) {
                _execute_logout();
                return;
            }
            if (!result.isSuccess()) {
                toast(result.getDescription());
                return;
            }
            if (result.getData() == null) {

                return;
            }
            final SubscribeAuthorInfo.Data  authorInfo=result.getData();
            boolean showSUbscribeButton=true;
            // The share button is shown only when the server supplies a share URL; without one,
            // the title bar keeps no right-button listener and sharing can't start.
            if(StringUtils.NotEmpty(authorInfo.getShareurl())){
            	 tb_homepage.setBtnRightImage(R.mipmap.icon_share_white);
            	tb_homepage.setBtnRightOnclickListener(onClickListener);
            	hide();
            }
            // Example: nickname "Ann" gives "Ann的个人主页"; an empty nickname is kept as is, so
            // action_exec_share later replaces it with SHARE_TITLE.
            _share_title=StringUtils.NotEmpty(authorInfo.getNickname())?authorInfo.getNickname()+"的个人主页":authorInfo.getNickname();
		_share_content=authorInfo.getDescription();
		_share_imageurl=mapp.getImageURL(authorInfo.getIconfile(), 1, 96, 96);
		_share_url=authorInfo.getShareurl();
            // With an icon file the avatar loads from the server and falls back to the default
            // logo on error; without one, the default logo is loaded directly.
            if(StringUtils.NotEmpty(authorInfo.getIconfile())){
                Glide.with((_container_)).
                        load(mapp.getImageURL(authorInfo.getIconfile(), 1))
                        .error(R.mipmap.icon_logo_user_default)
                        .into(ci_homepage_avatar);
            }else{
                Glide.with((_container_)).
                        load(R.mipmap.icon_logo_user_default)
                        .into(ci_homepage_avatar);
            }

            tv_homepage_name.setText(authorInfo.getNickname());
            // Fans come from getSubcount and follows from getSubtocount; subscribehandlerListener
            // later overwrites the fan count with the count returned by a follow or unfollow.
            tv_homepage_fanscount.setText(String.valueOf(authorInfo.getSubcount()));
            tv_homepage_fllowcount.setText(String.valueOf(authorInfo.getSubtocount()));
            tv_homepage_profile.setText(StringUtils.NotEmpty(authorInfo.getDescription())?authorInfo.getDescription():getString(R.string.homepage_nodescription));

            //个人主页标签下面文字数目
            tv_homepage_arcount.setText(String.valueOf(authorInfo.getCmsdoccount()));
            tv_homepage_emcount.setText(String.valueOf(authorInfo.getEzpostcount()));
            tv_homepage_wkcount.setText(String.valueOf(authorInfo.getShowfielddoccount()));

                // The button is shown only for other authors; for yourself it becomes INVISIBLE,
                // which keeps its layout space.
                if(authorInfo.getUserid()==mapp.getUserId_2()){
                    showSUbscribeButton=false;
                }

                // Button text, colour and background are chosen from the subscribed flag;
                // subscribehandlerListener repeats the same mapping, so the two must change
                // together.
                tv_homepage_fllow.setVisibility(View.VISIBLE);
                if (showSUbscribeButton) {
                        subscribestate=authorInfo.issubscribed();
                        tv_homepage_fllow.setText(getString(subscribestate ? R.string.homepage_followed : R.string.homepage_willfollow));
                        int color= ContextCompat.getColor(_context_,subscribestate? R.color.subscribe_cancel_textcolor:R.color.subscribe_add_textcolor);
                        tv_homepage_fllow.setTextColor(color);
                        tv_homepage_fllow.setBackgroundResource(subscribestate ? R.drawable.selector_subscribebutton_default : R.drawable.selector_subscribebutton_pressed);
                        tv_homepage_fllow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	// Anonymous and logged-out users are sent to the login prompt
                            	// instead of sending a request; the click reads subscribestate at
                            	// tap time, so it follows any earlier toggle.
                            	if(mapp.isLogin()&&!mapp.isAnonyLogin()){
                            		if(subscribestate){
                                        execute_cancelsubscribe(authorInfo.getUserid());
                            		}
                                    else{
                                        execute_subscribe(authorInfo.getUserid());
                                        // The stat event is posted as soon as the follow request
                                        // starts, whatever its result; unfollowing posts none.
                                        postStatSubscribeEvent(""+authorInfo.getUserid());
                                    }
                            	}else{
                            		UserLogonShow();
                            	}
                            	


                            }
                        });
                }
                tv_homepage_fllow.setVisibility(showSUbscribeButton ? View.VISIBLE : View.INVISIBLE);

        }
    };
    /**
     * 点击分享键弹出分享窗口
     */
    private void action_exec_share() {
	    // Empty fields are replaced with the defaults and written back, so later shares reuse the
	    // same values without recomputing them.
	    _share_title = StringUtils.IsEmpty(_share_title)?SHARE_TITLE:_share_title;
	    _share_content = StringUtils.IsEmpty(_share_content)?SHARE_CONTENT:_share_content;
	    _share_url = StringUtils.IsEmpty(_share_url)?SHARE_URL:_share_url;
	    _share_imageurl = StringUtils.IsEmpty(_share_imageurl)?SHARE_IAMGE_URL:_share_imageurl;
	    new Thread() {
			@Override
			public void run() {
				try {
					// A HEAD request with redirects disabled is sent so that a redirect target can
					// be read from the response instead of being followed.
					IHttpConn.Response re = HttpConn.connect(_share_imageurl).followRedirects(false).head();
					int status = re.statusCode();
					// Only a 301 or 302 yields a new image URL, taken from the Location header;
					// any other status, or an IOException, sends the failure code, and the stored
					// URL is shared unchanged.
					if (status == HttpURLConnection.HTTP_MOVED_PERM
							|| status == HttpURLConnection.HTTP_MOVED_TEMP) {
						String location = re.header("Location");
						shareHandler.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_SUCCESS,location).sendToTarget();
					}else{
						shareHandler.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_FAILURE).sendToTarget();
					}
				} catch (IOException e) {
					shareHandler.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_FAILURE).sendToTarget();
				}
			};
		}.start();
	}
    //根据分享图片地址的解析结果弹出分享窗口
    private ViewRenderHandlerListener sharehandlerlistener = new ViewRenderHandlerListener() {
		@Override
		public void handleMessage(Message msg) {
			// Both outcomes open the same share dialog, with the same title, text and link; they
			// differ only in which image URL is passed.
			switch (msg.what) {
				case SHARE_IMAGE_CALLBACK_MSG_FAILURE:{
					ShareSDKUtils.showShare(new PlatListener(),
							_context_, _share_title,
							_share_content, _share_imageurl,
							_share_url);
				}
					break;
				case SHARE_IMAGE_CALLBACK_MSG_SUCCESS:{
					String imageurl = (String)msg.obj;
					ShareSDKUtils.showShare(new PlatListener(),
							_context_, _share_title,
							_share_content, imageurl,
							_share_url);
				}
					break;
			}
		};
	};    
	//分享平台回调监听
	private class PlatListener implements PlatformActionListener,Handler.Callback{
		/**
		 * Receives ShareSDK's outcome callbacks, wraps each in a Message with the platform as obj,
		 * and passes this object as the callback to UIHandler, so every outcome ends in
		 * handleMessage below.
		 */
		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> hashMap) {
			logger.info("onComplete");
			Message msg = new Message();
			msg.what = SHARE_CALLBACK_MSG_COMPLETE;
			msg.obj = platform;
			UIHandler.sendMessage(msg, this);
		}
		@Override
		public void onError(Platform platform, int action,
				Throwable throwable) {
			logger.info("onError");
			logger.error(throwable.getMessage());
			Message msg = new Message();
			msg.what = SHARE_CALLBACK_MSG_ERROR;
			msg.obj = platform;
			UIHandler.sendMessage(msg, this);
		}
		@Override
		public void onCancel(Platform platform, int action) {
			logger.info("onCancel");
			Message msg = new Message();
			msg.what = SHARE_CALLBACK_MSG_CANCEL;
			msg.obj = platform;
			UIHandler.sendMessage(msg, this);
		}
		@Override
		public boolean handleMessage(Message msg) {
			logger.info("handleMessage");
			switch (msg.what) {
			case SHARE_CALLBACK_MSG_CANCEL:
				toast("用户取消");
				break;
			case SHARE_CALLBACK_MSG_COMPLETE:
				toast("分享成功");
				break;
			case SHARE_CALLBACK_MSG_ERROR:
				toast("分享失败");
				break;
			}
			// Returning true reports the message as handled, including codes with no toast.
			return true;
		}
	}
	
    

	
	/**
	 * 点击关注来关注用户
	 */
	
	AsyncTask<Object,Void,SubscribeResult> task_subscribe;
	 /**
	  * The author id is passed to execute and reaches preload as its single argument; the task is
	  * kept so destory_subscribe can cancel it.
	  */
	 private void execute_subscribe(long authoruserid){
	    	task_subscribe= new ProviderConnector<SubscribeResult>(_context_, subscribelistener).execute(authoruserid);
	    }
	 protected void destory_subscribe(){
			if (task_subscribe != null) {
				logger.debug("runing : " + (task_subscribe.getStatus() == AsyncTask.Status.RUNNING));
				task_subscribe.cancel(true);
			}
		}
	 private Listener<SubscribeResult> subscribelistener = new Listener<SubscribeResult>() {
		 	// A single listener instance serves every follow request, so each new execute
		 	// overwrites this id before loading and render read it.
		 	private long authoruserid;
	        @Override
	        public void preload(Object... args) throws ZuvException {
	        	 // Any other argument count fails with error code 101 before a request is sent.
	        	 if(args==null||args.length!=1){
	    				throw new ZuvException("参数错误.", 101);
	    			}
	         authoruserid=(Long)args[0];
	        }

	        @Override
	        public SubscribeResult loading() throws ZuvException {
	            String _url = mapp.getApisURL("/pskb/subscribe/authors");
	            Map<String, Object> _params = new TreeMap<String, Object>();
	            ArrayList<Long> authoruseridlist=new ArrayList<Long>();
	            authoruseridlist.add(authoruserid);
	            // The body is a one-element list under "authoruseridlist", e.g.
	            // {"authoruseridlist":[42]}; post_json sends the map as JSON.
	            _params.put("authoruseridlist", authoruseridlist);
	            ProviderCaller<SubscribeResult> caller = mapp.getCaller();

	            return caller.post_json(_url, _params, SubscribeResult.class);
	        }

	        @Override
	        public void render(SubscribeResult result) {
	            if (result == null) {
	                return;
	            }
	            if (isTokenInvalid(result)) {
	            	// If UserLogonShow returns false, the code does not log out and goes on to the
	            	// success check with the same result.
	            	if(UserLogonShow()){
	            		 _execute_logout();
		                 return;
	            	}
	               
	            }
	            if (!result.isSuccess()) {
	                toast(result.getDescription());
	                return;
	            }
	            if (result.getData() == null) {

	                return;
	            }
	            ArrayList<SubscribeResult.subscribeditem>  subitem=	result.getData().getItems();
	            // The response lists items per author; only the item for the requested id sends
	            // its fan count to subscribeHandler, so a response without that item changes
	            // nothing.
	            for(SubscribeResult.subscribeditem item:subitem){
	            	if(item.getAuthoruserid()==authoruserid){
	            		subscribeHandler.obtainMessage(SUBSCRIBE_EXECUTE,item.getFanscount()).sendToTarget();
	            	}
	            }
	        }
	    };
	    //cancelsubscribelistener
	    AsyncTask<Object,Void,SubscribeResult> task_cancelsubscribe;
	    /**
	     * Unfollow mirrors follow: the id goes through execute into preload, and the task is kept
	     * for destory_cancelsubscribe.
	     */
	    private void execute_cancelsubscribe(long authoruserid){
	    	task_cancelsubscribe= new ProviderConnector<SubscribeResult>(_context_, cancelsuscribelistener).execute(authoruserid);
	    }
	    protected void destory_cancelsubscribe(){
			if (task_cancelsubscribe != null) {
				logger.debug("runing : " + (task_cancelsubscribe.getStatus() == AsyncTask.Status.RUNNING));
				task_cancelsubscribe.cancel(true);
			}
		}
	    /**
	     * Like the follow listener, but it sends a DELETE to the author's path and, on a match,
	     * posts SUBSCRIBE_CANCEL with the new fan count.
	     */
	    private Listener<SubscribeResult> cancelsuscribelistener = new Listener<SubscribeResult>() {
	    	private long authoruserid;
	        @Override
	        public void preload(Object... args) throws ZuvException {
	        	 if(args==null||args.length!=1){
	    				throw new ZuvException("参数错误.", 101);
	    			}
	        	 authoruserid=(Long)args[0];
	        }
	        @Override
	        public SubscribeResult loading() throws ZuvException {
	            // The id is part of the path, e.g. /pskb/subscribe/authors/42, so no body is sent.
	            String _url = mapp.getApisURL("/pskb/subscribe/authors/"+authoruserid);
	            ProviderCaller<SubscribeResult> caller = mapp.getCaller();

	            return caller.delete(_url, null, SubscribeResult.class);
	        }

	        @Override
	        public void render(SubscribeResult result) {
	            if (result == null) {
	                return;
	            }
	            if (isTokenInvalid(result)) {
	            	if(UserLogonShow()){
	            		_execute_logout();
		                return;
	            	}
	                
	            }
	            if (!result.isSuccess()) {
	                toast(result.getDescription());
	                return;
	            }
	            if (result.getData() == null) {
	                return;
	            }
	            ArrayList<SubscribeResult.subscribeditem>  subitem=	result.getData().getItems();
	            for(SubscribeResult.subscribeditem item:subitem){
	            	// The same per-author matching as the follow listener; only the matching
	            	// item's fan count reaches the handler.
	            	if(item.getAuthoruserid()==authoruserid){
	            		subscribeHandler.obtainMessage(SUBSCRIBE_CANCEL,item.getFanscount()).sendToTarget();
	            	}
	            }
	        }
	    };
	    /**
	     * Applies a follow or unfollow result on the handler: it sets the flag from the message
	     * code, then restyles the button as the author-info render does.
	     */
	    private ViewRenderHandlerListener subscribehandlerListener = new ViewRenderHandlerListener() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case SUBSCRIBE_EXECUTE:{
						subscribestate=true;
					}
						break;
					case SUBSCRIBE_CANCEL:{
						subscribestate=false;
					}
						break;
				}
				// From here on, leaving the page posts the UIPostEvent for CViewerActivity, and
				// RefreshSubscribeEvent announces the new state for _userId to other subscribers.
				subscribeChanged=true;
				postEvent(new RefreshSubscribeEvent(_userId,subscribestate));
				tv_homepage_fllow.setText(getString(subscribestate ? R.string.homepage_followed : R.string.homepage_willfollow));
	            int color= ContextCompat.getColor(_context_,subscribestate? R.color.subscribe_cancel_textcolor:R.color.subscribe_add_textcolor);
	            tv_homepage_fllow.setTextColor(color);
	            tv_homepage_fllow.setBackgroundResource(subscribestate ? R.drawable.selector_subscribebutton_default : R.drawable.selector_subscribebutton_pressed);
	            // msg.obj holds the fan count boxed by the listeners; it is unboxed here to long
	            // and shown as the new fan total.
	            tv_homepage_fanscount.setText(String.valueOf((long)msg.obj));
			};
		};
	    
}

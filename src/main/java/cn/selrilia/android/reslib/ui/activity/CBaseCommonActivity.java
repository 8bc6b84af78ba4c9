/*
 * Base activity for the app's screens. prev locks portrait orientation, caches the application
 * object and registers on the EventBus, and _destroy unregisters it. Resume and pause are reported
 * to MobclickAgent, and statistic events are built from the application's user and device ids and
 * posted on the bus. UIRendEvent and UIPostEvent trigger rend or post when their tag matches this
 * class or is "*". Helpers open other screens through MainerIntentCaller, mark resources as read,
 * and run logout through a ProviderConnector task whose listener clears the token and posts
 * UserLogoffedEvent.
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
import cc.zuv.android.ui.ViewRenderCommonActivity;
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

abstract public class CBaseCommonActivity extends ViewRenderCommonActivity implements MainerConfig {

  /**
   * Stays null until prev runs; the statistic, screen, read-marking and logout helpers all
   * dereference it.
   */
  protected MainerApplication mapp;

  @Override
  public void prev(Bundle savedInstanceState) {
    setScreenPortait();
    mapp = (MainerApplication) getApplication();
    // Registration lets the onEventMainThread handlers below receive events. It must be paired
    // with the unregister in _destroy, or the bus keeps a reference to this activity after it is
    // destroyed.
    EventBus.getDefault().register(this);
  }

    @Override
    public void _destroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Empty overrides of the parent's lifecycle and network hooks, so subclasses only override the
     * ones they need.
     */
    @Override
  protected void on_page_remain(long remainSeconds) { }

  @Override
  protected void on_low_memory() { }

  @Override
  public void cancel_loaddata() { }

  @Override
  public void on_net_connect(boolean connectMobile, boolean connectWifi) { }

  @Override
  public void on_net_disconn() { }

    @Override
    public void onResume() {
        super.onResume();
        // The page name is the simple class name, so each subclass reports under its own name.
        // onPause ends the page with the same name, so the start and end calls match.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

  protected void postEvent(java.lang.Object event){
    EventBus.getDefault().post(event);
  }

    /**
     * The dataid names the statistic category. The user id goes through String.valueOf, and the
     * device id is sent as the application returns it.
     */
    private void postStatDataEvent(String dataid, String data) {
        String userid = String.valueOf(mapp.getUserId_2());
        String devcid = mapp.getDeviceId_2();
        postEvent(new StatDataEvent(dataid, userid, devcid, data));
    }

    /**
     * Each of these wrappers fixes one category string for postStatDataEvent and passes the
     * caller's data through unchanged.
     */
    protected void postStatShareEvent(String data){
        postStatDataEvent("share", data);
    }

    protected void postStatFavoriteEvent(String data){
        postStatDataEvent("favorite", data);
    }

    protected void postStatPraiseEvent(String data){
        postStatDataEvent("praise", data);
    }

    protected void postStatCommentEvent(String data){
        postStatDataEvent("comment", data);
    }

    protected void postStatSubscribeEvent(String data){
        postStatDataEvent("subscribe", data);
    }

    protected void postStatDownloadEvent(String data){
        postStatDataEvent("download", data);
    }

    /**
     * Builds the same user and device fields as postStatDataEvent, but wraps them in a
     * StatPageEvent keyed by page id.
     */
    private void postPageDataEvent(String pageid, String data){
        String userid = String.valueOf(mapp.getUserId_2());
        String devcid = mapp.getDeviceId_2();
        postEvent(new StatPageEvent(pageid, userid, devcid, data));
    }

    protected void postPageInterEvent(Activity activity){
        // The numeric prefix encodes the kind of page event: "0_" for entering, "1_" for time
        // spent and "2_" for clicks. For example, a class named MainActivity yields
        // "0_MainActivity", with the current time in milliseconds as data.
        String pageid = "0_" + activity.getClass().getSimpleName();
        String data = String.valueOf(System.currentTimeMillis());
        postPageDataEvent(pageid, data);
    }

    protected void postPageRemainEvent(Activity activity, long remain){
        String pageid = "1_" + activity.getClass().getSimpleName();
        String data = String.valueOf(remain);
        postPageDataEvent(pageid, data);
    }

    protected void postPageClickEvent(View view){
        // Uses the view's integer id. A view without an id returns View.NO_ID (-1), giving the
        // page id "2_-1".
        String pageid = "2_" + view.getId();
        String data = String.valueOf(System.currentTimeMillis());
        postPageDataEvent(pageid, data);
    }

    protected void postPageClickEvent(String id, String data){
        // Lets the caller supply both the click id and the data, instead of a view id and the
        // current time.
        String pageid = "2_" + id;
        postPageDataEvent(pageid, data);
    }

    public void onEventMainThread(UIRendEvent event) {
        // The tag is compared case-insensitively with the fully qualified class name, or must
        // equal "*" to reach every registered activity. A null tag is ignored. rend is invoked on
        // the main thread.
        if (event.getTag() != null && (event.getTag().equalsIgnoreCase(getClass().getName()) || event.getTag().equals("*")))
        rend();
    }

  public void onEventMainThread(UIPostEvent event) {
    if (event.getTag() != null && (event.getTag().equalsIgnoreCase(getClass().getName()) || event.getTag().equals("*")))
        post();
  }

  /**
   * Empty handlers that subclasses can override to react to logon, logoff and authentication
   * requests.
   */
  public void onEventMainThread(UserLogonedEvent event) { }

  public void onEventMainThread(UserLogoffedEvent event) { }

  public void onEventMainThread(UserNeedAuthEvent event) { }

  /*-------------------------原生功能-------------------------*/
    protected void execute_exit() {
        // Only sends a broadcast with the action "EVENT_APP_QUIT". Receivers registered for that
        // action do the actual quitting; this activity is not finished here.
        sendBroadcast(new Intent("EVENT_APP_QUIT"));
    }

    protected void execute_hide(){
        // Launching the home screen puts the app in the background without finishing any activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    protected boolean ContainerShow(){
        boolean visiable = false;
        // A missing flag (null) counts as not visible. A stored value must be a Boolean, or the
        // cast below throws ClassCastException.
        if(mapp.VarLoad("_VAR_CATALOG_UI_CONTAINER_", "visiable") != null){
            visiable = (Boolean) mapp.VarLoad("_VAR_CATALOG_UI_CONTAINER_", "visiable");
        }
        // Opens the container and returns true only when it is not already shown; otherwise
        // returns false without starting anything.
        if(!visiable) {
            Intent intent = MainerIntentCaller.getContainerIntent(_context_);
            this.startActivity(intent);
            return true;
        }else {
            return false;
        }
    }

    protected boolean UserLogonShow(){
        boolean visiable = false;
        // Same pattern as ContainerShow, using the logon flag: a missing flag opens the logon
        // screen.
        if(mapp.VarLoad("_VAR_CATALOG_UI_USERLOGON_", "visiable") != null){
            visiable = (Boolean) mapp.VarLoad("_VAR_CATALOG_UI_USERLOGON_", "visiable");
        }
        if (!visiable) {
            Intent intent = MainerIntentCaller.getLogonIntent();
            this.startActivity(intent);
            return true;
        }else {
            return false;
        }
    }

    protected void ViewerShow(String url, boolean pre, String title, boolean shownavbar, boolean showheader, long itemid, int notiid){
        // Booleans become "true"/"false" strings for the intent. For example, pre=true,
        // shownavbar=false, showheader=true yields "true", "false", "true".
        String s_pre = String.valueOf(false);
        if(pre) s_pre = String.valueOf(true);
        String s_shownavbar = String.valueOf(false);
        if(shownavbar) s_shownavbar = String.valueOf(true);
        String s_showheader = String.valueOf(true);
        if(!showheader) s_showheader = String.valueOf(false);
        Intent intent = MainerIntentCaller.getViewerIntent("ysbd", "viewer", "verc", "xbd__edu", url, s_pre, title, s_shownavbar, s_showheader, itemid, notiid);
        this.startActivity(intent);
    }

    protected void ViewerShow(String url){
        // Short form with no title and with pre, nav bar and header all "false", passing -1L for
        // itemid and -1 for notiid.
        Intent intent = MainerIntentCaller.getViewerIntent("ysbd", "viewer", "verc", "xbd__edu", url, String.valueOf(false), null, String.valueOf(false), String.valueOf(false), -1L, -1);
        this.startActivity(intent);
    }

  protected void ViewerShow(String url, boolean pre){
    // Same as the one-argument form, except that pre is forwarded as "true" or "false".
    Intent intent = MainerIntentCaller.getViewerIntent("ysbd", "viewer", "verc", "xbd__edu", url, pre?String.valueOf(true):String.valueOf(false), null, String.valueOf(false), String.valueOf(false), -1L, -1);
    this.startActivity(intent);
  }

  protected void ShareShow(){
    Intent intent = MainerIntentCaller.getShareIntent();
    this.startActivity(intent);
  }

  protected void SeriesShow(String title, long itemid, int notiid) {
    Intent intent = MainerIntentCaller.getSeriesIntent(_context_, title, itemid, notiid);
    this.startActivity(intent);
  }

  protected void ScoreShow(String column, int notiid) {
    // When the token has expired, nothing is opened and the caller gets no signal.
    if(!mapp.isTokenEmpired()) {
      // An empty column adds no redirect parameter. Otherwise the value is URI-encoded; for
      // example, "a b" becomes "&redirect=a%20b".
      String _column = StringUtils.IsEmpty(column)?"":"&redirect=" + android.net.Uri.encode(column);
      // The API base URL, store path, access token, current time in milliseconds and optional
      // redirect are joined into one query string.
      String _url = mapp.getApisURL("") + "/credits/storehome/index?accesstoken=" + mapp.getTokenKey() + "&timestamp=" + System.currentTimeMillis() + _column;
      this.startActivity(MainerIntentCaller.getScoreIntent(_context_, _url, notiid));
    }
  }

  protected void ForumDetailShow(int threadid, int notiid) {
      Intent intent = MainerIntentCaller.getChatroomIntent(_context_, threadid, notiid);
      this.startActivity(intent);
  }

    protected void NativeShow(String type, long itemid, int notiid, String para2){
        // Only "score" and "series" act; every other type does nothing. para2 is the column for
        // score and the title for series. A null type throws NullPointerException at the switch.
        switch (type){
            case "score" :
                ScoreShow(para2, notiid);
                break;
            case "series" :
                SeriesShow(para2, itemid, notiid);
                break;
            case "about" :
            case "config" :
            case "comment" :
            case "chatroom" :
            default: break;
        }
    }

    protected void NativeShow(String type, long itemid, int notiid, String para2, String para3, String para4, String para5, String para6){
        // These defaults are overwritten in the "viewer" branch and unused by the others.
        boolean pre = true, shownavbar = true, showheader = true;
        switch (type){
            case "viewer" :
                // Boolean.parseBoolean gives true only for a case-insensitive "true"; null or any
                // other text gives false. para2 is the URL and para4 is the title.
                pre = Boolean.parseBoolean(para3);
                shownavbar = Boolean.parseBoolean(para5);
                showheader = Boolean.parseBoolean(para6);
                ViewerShow(para2, pre, para4, shownavbar, showheader, itemid, notiid);
                break;
            case "share" :
                ShareShow();
                break;
            case "score" :
                ScoreShow(para2, notiid);
                break;
            case "series" :
                SeriesShow(para2, itemid, notiid);
                break;
            case "about" :
            case "config" :
            case "comment" :
            case "chatroom" :
            default: break;
        }
    }


    protected void setResRead(long resid, long userid){
        // Nothing is saved when either id is 0.
        if(resid != 0 && userid != 0) {
            ResourceRead _read = new ResourceRead(resid, userid);
            mapp.DbSave(_read);
        }
    }

    public static void setReadedColor(Context context, View view, Resource entity){
        if (entity != null){
            // 1: plain text, 2: with pictures, 3: special, 4: with video
            int item_doctype;
            // The order of checks decides the category: doctype 2 wins even if the item has video,
            // then a nonzero video count, then a non-empty picture list. For example, doctype 1,
            // videocnt 0 and one picture give 2, which recolors the bottom title.
            if (entity.getDoctype() == 2) {
                item_doctype = 3;
            } else if (entity.getVideocnt() != 0) {
                item_doctype = 4;
            } else if (entity.getPictures() != null && !entity.getPictures().isEmpty()) {
                item_doctype = 2;
            } else {
                item_doctype = 1;
            }
            switch (item_doctype) {
                case 1:
                case 2:
                case 4:
                    // The view must contain this id, or findViewById returns null and setTextColor
                    // throws.
                    TextView tv_txt_title = (TextView) view.findViewById(R.id.item_bottom_title);
                    tv_txt_title.setTextColor(context.getResources().getColor(R.color.res_readed_color));
                    break;
                case 3:
                    TextView tv_spec_title = (TextView) view.findViewById(R.id.item_special_title);
                    tv_spec_title.setTextColor(context.getResources().getColor(R.color.res_readed_color));
                    break;
                default: break;
            }
        }
    }

    public static void setReadedColor(Context context, View view, Favorite entity){
        if (entity != null){
            // 1: plain text, 2: with pictures, 3: special, 4: with video
            int item_doctype;
            // Same classification as the Resource overload, but the picture list comes from
            // getPics.
            if (entity.getDoctype() == 2) {
                item_doctype = 3;
            } else if (entity.getVideocnt() != 0) {
                item_doctype = 4;
            } else if (entity.getPics() != null && !entity.getPics().isEmpty()) {
                item_doctype = 2;
            } else {
                item_doctype = 1;
            }
            switch (item_doctype) {
                case 1:
                case 2:
                case 4:
                    TextView tv_txt_title = (TextView) view.findViewById(R.id.item_bottom_title);
                    tv_txt_title.setTextColor(context.getResources().getColor(R.color.res_readed_color));
                    break;
                case 3:
                    TextView tv_spec_title = (TextView) view.findViewById(R.id.item_special_title);
                    tv_spec_title.setTextColor(context.getResources().getColor(R.color.res_readed_color));
                    break;
                default: break;
            }
        }
    }

    /*-------------------------登出功能-------------------------*/

    AsyncTask<java.lang.Object, Void, Result> _task_logout = null;
    /**
     * A single listener instance is shared by every logout run, so its exit field carries over
     * between runs.
     */
    private Listener<Result> _lstn_logout = new Listener<Result>() {

        private boolean exit = false;

        @Override
        public void preload(java.lang.Object... params) throws ZuvException {
            // A missing user and login type 3 are both rejected, which stops the logout before any
            // request is made.
            if(null == mapp.getUser_2() || mapp.getUser_2().getLoginType() == 3) {
                throw new ZuvException("用户尚未登录.", 20737);
            }

            if(null != params && 1 == params.length){
                // params[0] is the boolean that _execute_logout passed to execute.
                exit = (Boolean)params[0];
            }

        }

        @Override
        public Result loading() throws ZuvException {
            String _url = mapp.getAuthURL("/um/login/signout");

            // TreeMap keeps the keys sorted, so apptype precedes username in the request body.
            Map<String, java.lang.Object> _params = new TreeMap<String, java.lang.Object>();
            _params.put("username", mapp.getUser_2().getUserName());
            _params.put("apptype", mapp.PropertyLoad("router.apptype"));

            ProviderCaller<Result> caller = mapp.getCaller();
            return caller.post_json(_url, _params, Result.class);
        }

        @Override
        public void render(Result result) {
            if(null != result && result.isSuccess()){
            }
            // The token is cleared and the logoff event posted whether the server reported
            // success, failure or returned null.
            mapp.clearTokenKey();
            // Every registered activity's UserLogoffedEvent handler receives the user read from
            // the application at this point.
            CBaseCommonActivity.this.postEvent(new UserLogoffedEvent(mapp.getUser_2()));

            // When logout was started with exit true, the app-quit broadcast is sent after logoff.
            if(exit)
            execute_exit();
        }
    };

    protected void _execute_logout(boolean exit){
        // The task is stored so that _destroy_logout can cancel it. Starting another logout
        // replaces the reference, so an earlier task can no longer be cancelled through this
        // field.
        _task_logout = new ProviderConnector<Result>(_context_, _lstn_logout).execute(exit);
    }

    protected void _execute_logout(){
        // Logs out without quitting the app.
        _execute_logout(false);
    }

    protected void _destroy_logout(){
        // cancel(true) also interrupts the worker thread if the request is already running.
        if(null != _task_logout)
            _task_logout.cancel(true);
    }
}

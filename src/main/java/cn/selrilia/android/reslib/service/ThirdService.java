/*
 * Runs the app's push and chat plumbing as a started service that is never bound. A broadcast
 * receiver takes push client ids and push payloads; each payload becomes a PushMsg, is saved, and
 * is dispatched by its action into an Intent that is either started at once or shown as a
 * notification, while hot-dot preferences and UIHotDotEvent keep badges current. onCreate wires
 * things in a fixed order (initial, register, startup) and onDestroy undoes them in reverse before
 * sending a delayed broadcast. As an EventBus subscriber it also logs the user into and out of
 * EMClient chat, and it offers helpers that post statistics events.
 */
package cn.selrilia.android.reslib.service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.view.View;

import cc.zuv.android.IntentCaller;
import cc.zuv.digest.DigestCoder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.Manifest;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.event.LoginHuanXinReqEvent;
import cn.selrilia.android.reslib.event.LoginHuanXinResEvent;
import cn.selrilia.android.reslib.event.StatDataEvent;
import cn.selrilia.android.reslib.event.StatPageEvent;
import cn.selrilia.android.reslib.event.UIHotDotEvent;
import cn.selrilia.android.reslib.event.UserLogoffedEvent;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.persist.PushMsg;
import cn.selrilia.android.reslib.persist.PushMsgOrigin;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.ui.MainerIntentCaller;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.igexin.sdk.PushManager;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdService extends Service implements MainerConfig{
    private static final Logger logger = LoggerFactory.getLogger(ThirdService.class.getName());

    /**
     * Set in initial() and read by the receiver and every handler, so nothing here works before
     * onCreate has run.
     */
    private MainerApplication mapp;
    private Context _context_;

    /**
     * 派发事件广播(通知和UI事件)
     */
    private BroadcastReceiver m_event_receiver = new BroadcastReceiver() {
        // Runs on the main thread for each broadcast that passes the filter built in register(),
        // so actionname is one of the two cases handled below.
        @Override
        public void onReceive(Context context, Intent intent) {

            String actionname = intent.getAction();
            String datastring = intent.getDataString();

            logger.info("Action : {}, Data : {}", actionname, datastring);

            final  IntentCaller caller = new IntentCaller();

            switch (actionname) {
                case "GETUI_ACTION_GETMSG" :
                    //在此处接收透传的消息
                    String appid = intent.getStringExtra("_appid_");
                    String data = intent.getStringExtra("_data_");
                    logger.info("appid=" + appid + ",data=" + data);

                    PushMsg message = null;
                    try {
                        // The payload format is picked by a plain substring test. For example,
                        // {"meta":true,"action":"viewer"} is read straight into PushMsg, while
                        // {"meta": true} (with a space) or a payload without meta is read as
                        // PushMsgOrigin and converted by trans(). Gson returns null for null or
                        // empty input, so such a payload skips all handling.
                        if(StringUtils.NotEmpty(data) && data.indexOf("\"meta\":true") > -1){
                            message = new Gson().fromJson(data, PushMsg.class);
                        }else {
                            PushMsgOrigin origin = new Gson().fromJson(data, PushMsgOrigin.class);
                            if(origin != null){
                                message = new PushMsg().trans(origin);
                            }
                        }
                        if(message != null){
                            boolean notify = message.isNotify();
                            boolean launch = message.isLaunch();

                            String title = message.getTitle();
                            String content = message.getContent();

                            int notiid = message.getNotiid();
                            String ticker = "新消息";
                            String domain = message.getDomain();
                            String action = message.getAction();
                            String verc = message.getVerc();
                            String sign = message.getSign();

                            // This package context, not an Activity, is the context execute()
                            // later starts activities from. The launch flag below opens the app's
                            // own launch intent separately from the action dispatch that follows.
                            Context c_launch = caller.get_context(_context_, _context_.getPackageName());
                            if(launch){
                                Intent i_launch = caller.open_package(_context_, _context_.getPackageName());
                                if(i_launch != null && c_launch != null){
                                    c_launch.startActivity(i_launch);
                                }
                            }

                            // Only messages that carry an action are saved to the database; an
                            // unknown action is saved and then falls through the default branch
                            // with no other effect.
                            if(action != null){
                                mapp.DbSave(message);

                                switch (action){
                                    case "viewer":
                                        logger.info("Viewer : ");
                                        String _url1 = message.getPara1();
                                        String _shownavbar = message.getPara3();
                                        String _showheader = message.getPara4();
                                        // A non-null para2 overrides the message title shown on
                                        // the viewer screen; the notification itself still uses
                                        // title.
                                        String _title = (message.getPara2() == null) ? title : message.getPara2();
                                        Intent iv = MainerIntentCaller.getViewerIntent(domain, action, verc, sign,
                                                _url1, String.valueOf(true), _title, _shownavbar, _showheader, message.getItemid(), notiid);
                                        execute(c_launch, iv, notify, notiid, title, content, ticker);

                                        int cataid = message.getCataid();
                                        // Each branch sets its own hot-dot preference for certain
                                        // category ids (viewer: 1 or 3; native: 2 or 4; none: 5,
                                        // 6, 11), yet UIHotDotEvent is posted for every cataid, so
                                        // listeners see categories that set no preference too.
                                        if(cataid == 1 || cataid == 3){
                                            mapp.SharePrefSave("_SPREF_HOTDOT_COMMON_", true);
                                        }
                                        postEvent(new UIHotDotEvent(cataid));
                                        // Records a click stat with page id "2_notification" and
                                        // the viewer URL as its data.
                                        postPageClickEvent("notification", _url1);
                                        break;
                                    case "native":
                                        logger.info("Native : ");
                                        String _page = message.getPara1();
                                        String _para2 = message.getPara2();
                                        String _para3 = message.getPara3();
                                        String _para4 = message.getPara4();
                                        // getNativeIntent can return null (unknown page, "about",
                                        // expired token for "score"); execute then starts nothing
                                        // and at most shows a notification.
                                        Intent in = getNativeIntent(_context_, _page, notiid, message.getItemid(), _para2, _para3, _para4);
                                        execute(c_launch, in, notify, notiid, title, content, ticker);

                                        int cataid1 = message.getCataid();
                                        if(cataid1 == 2 || cataid1 == 4){
                                            mapp.SharePrefSave("_SPREF_HOTDOT_COMMON_", true);
                                        }
                                        postEvent(new UIHotDotEvent(cataid1));
                                        break;
                                    case "share":
                                        logger.info("Share : ");
                                        Intent is = MainerIntentCaller.getShareIntent();
                                        execute(c_launch, is, notify, notiid, title, content, ticker);
                                        break;
                                    case "none":
                                        // A null intent means no screen is opened; with notify
                                        // set, the notification is shown carrying a null intent.
                                        execute(c_launch, null, notify, notiid, title, content, ticker);

                                        int cataid2 = message.getCataid();
                                        if(cataid2 == 5){
                                            mapp.SharePrefSave("_SPREF_HOTDOT_SUBSCRIBE_", true);
                                        }
                                        if(cataid2 == 6){
                                            mapp.SharePrefSave("_SPREF_HOTDOT_CHATROOM_ADDED_", true);
                                        }
                                        if(cataid2 == 11){
                                            mapp.SharePrefSave("_SPREF_HOTDOT_CHATROOM_OPENING_", true);
                                        }
                                        postEvent(new UIHotDotEvent(cataid2));
                                        break;
                                    case "mail":
                                        String _email = message.getPara1();
                                        String _msubject = message.getPara2();
                                        String _mcontent = message.getPara3();
                                        Intent i1 = caller.send_mail(_email, _msubject, _mcontent);
                                        execute(c_launch, i1, notify, notiid, title, content, ticker);
                                        break;
                                    case "sms":
                                        String _sphone = message.getPara1();
                                        String _smessage = message.getPara2();
                                        Intent i2 = caller.send_sms(_sphone, _smessage);
                                        execute(c_launch, i2, notify, notiid, title, content, ticker);
                                        break;
                                    case "tel":
                                        String _cphone = message.getPara1();
                                        Intent i3 = caller.make_call(_cphone);
                                        execute(c_launch, i3, notify, notiid, title, content, ticker);
                                        break;
                                    case "geo":
                                        // para1 and para2 hold latitude and longitude as decimal
                                        // strings, for example "31.2" and "121.5".
                                        double lat = Double.parseDouble(message.getPara1());
                                        double lon = Double.parseDouble(message.getPara2());
                                        Intent i4 = caller.open_geo(lat, lon);
                                        execute(c_launch, i4, notify, notiid, title, content, ticker);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        logger.error("Recevie Message Parsing Error ", e);
                    }
                    break;
                case "GETUI_ACTION_GETCID" :
                    //在此处接收CID
                    String cid = intent.getStringExtra("_cid_");
                    logger.info("cid=" + cid);
                    // The CID is handed to the application so later code can read it there;
                    // restart() keeps it in step as well.
                    mapp.setPusherClientId(cid);
                    break;
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        logger.trace("bind");
        // Returning null refuses binding; the service is used only through start commands.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.trace("unbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        logger.trace("create");

        // initial must come first because the receiver and handlers use mapp and _context_;
        // register comes before startup so the receiver and EventBus subscription are in place
        // before the push SDK is initialized.
        initial();
        register();
        startup();
    }

    @Override
    public void onDestroy() {
        logger.trace("destory");

        // Teardown runs in reverse of onCreate: the push SDK is stopped, then EventBus and the
        // receiver are dropped, and only then is the delayed broadcast scheduled.
        shutdown();
        unregister();
        self_restart();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.trace("start-command");

        // Each start command only refreshes the stored client id. START_STICKY asks the system to
        // recreate the service after it has been killed, which goes through onCreate again.
        restart();
        return START_STICKY;
    }

    private void self_restart(){
        // A one-shot Timer sends the thirdservice.message broadcast 1000 ms later from the Timer
        // thread; by then this instance's receivers are already unregistered.
        new Timer().schedule(new TimerTask() {
            public void run() {
                logger.trace("startup_thirdservice-run");
                sendBroadcast(new Intent("cn.selrilia.android.reslib.action.thirdservice.message"));
            }
        }, 1000);
    }

    /**
     * 初始化
     */
    private void initial(){
        logger.debug("initial");
        mapp = (MainerApplication)getApplication();
        _context_ = getApplicationContext();
    }

    /**
     * 注册
     */
    private void register(){
        logger.debug("register");

        EventBus.getDefault().register(this);

        IntentFilter if_event = new IntentFilter();
        if_event.addAction("GETUI_ACTION_GETCID");
        if_event.addAction("GETUI_ACTION_GETMSG");
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // deliver these actions to it. Older releases instead require the sender to hold
        // PUSHER_BROADCAST_PERMISSION.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(m_event_receiver, if_event, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_event_receiver, if_event, Manifest.permission.PUSHER_BROADCAST_PERMISSION, null);
        }

    }

    /**
     * 取消注册
     */
    private void unregister(){
        logger.debug("unregister");

        EventBus.getDefault().unregister(this);

        unregisterReceiver(m_event_receiver);
    }

    /**
     * 启动服务
     */
    private void startup(){
        logger.debug("startup");
        PushManager.getInstance().initialize(_context_);
    }


    /**
     * 停止服务
     */
    private void shutdown(){
        logger.debug("shutdown");
        PushManager.getInstance().stopService(_context_);
    }

    /**
     * 重新启动
     */
    protected void restart(){
        logger.debug("restart");
        String cid = PushManager.getInstance().getClientid(_context_);
        // Only a non-empty id replaces the stored one, so an empty id from the SDK leaves the last
        // known CID in place.
        if(StringUtils.NotEmpty(cid)){
            mapp.setPusherClientId(cid);
        }
    }

    /**
     * 事件
     * @param event
     */
    protected void postEvent(Object event){
        // Posts to the default EventBus; subscribers named onEventBackgroundThread, like the ones
        // in this class, receive events on a background thread.
        EventBus.getDefault().post(event);
    }


    /**
     * Tags the payload with the current user id as a string and the device id; for example,
     * postStatShareEvent("x") yields StatDataEvent("share", userid, devcid, "x").
     */
    private void postStatDataEvent(String dataid, String data){
        String userid = String.valueOf(mapp.getUserId_2());
        String devcid = mapp.getDeviceId_2();
        postEvent(new StatDataEvent(dataid, userid, devcid, data));
    }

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
     * Page ids carry a prefix for the kind of record: "0_" entry, "1_" time remained, "2_" click.
     */
    private void postPageDataEvent(String pageid, String data){
        String userid = String.valueOf(mapp.getUserId_2());
        String devcid = mapp.getDeviceId_2();
        postEvent(new StatPageEvent(pageid, userid, devcid, data));
    }

    protected void postPageInterEvent(final Activity activity){
        // An Activity named MainActivity gives page id "0_MainActivity" with the current epoch
        // milliseconds as data.
        String pageid = "0_".concat(activity.getClass().getSimpleName());
        String data = String.valueOf(System.currentTimeMillis());
        postPageDataEvent(pageid, data);
    }

    protected void postPageRemainEvent(final Activity activity, long remain){
        String pageid = "1_".concat(activity.getClass().getSimpleName());
        // remain is passed through unchanged as a decimal string; this method does no unit
        // conversion.
        String data = String.valueOf(remain);
        postPageDataEvent(pageid, data);
    }

    protected void postPageClickEvent(final View view){
        // The numeric view id is used, so a view without an id gives "2_-1", since View.NO_ID is
        // -1.
        String pageid = "2_".concat(String.valueOf(view.getId()));
        String data = String.valueOf(System.currentTimeMillis());
        postPageDataEvent(pageid, data);
    }

    protected void postPageClickEvent(final String id, final String data){
        // String.valueOf on a null id gives "2_null" rather than throwing.
        String pageid = "2_".concat(String.valueOf(id));
        postPageDataEvent(pageid, data);
    }

    /**
     * There are three outcomes: notify false with an intent starts it at once, notify true shows a
     * notification wrapping the intent (possibly null) without starting it, and notify false with
     * a null intent does nothing. NEW_TASK is added because the context is not an Activity, and
     * Android requires that flag to start an activity from such a context.
     */
    private void execute(Context context, Intent intent, boolean notify, int notiid, String title, String content, String ticker){
        if(!notify && intent != null){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if(notify){
            mapp.notifierShow(notiid, intent, title, content, ticker, null);
        }
    }

    /**
     * Maps a native page name to an Intent. A null page, "comment", "config", "about" and any
     * unlisted name all return null.
     */
    private Intent getNativeIntent(Context context, String page, int notiid, long itemid, String para2, String para3, String para4){
        Intent intent = null;
        if(page != null) {
            switch (page) {
                case "message_c":
                    intent = MainerIntentCaller.getMessageCommentIntent(context, itemid, notiid);
                    break;
                case "message_p":
                    intent = MainerIntentCaller.getMessageApproveIntent(context, itemid, notiid);
                    break;
                case "message_f":
                    intent = MainerIntentCaller.getMessageFavoriteIntent(context, itemid, notiid);
                    break;
                case "message_s":
                    intent = MainerIntentCaller.getMessageSubscribeIntent(context, itemid, notiid);
                    break;
                case "message_j":
                    intent = MainerIntentCaller.getMessageJobsIntent(context, para2, itemid, notiid);
                    break;
                case "comment":
                case "config":
                    break;
                case "series":
                    intent = MainerIntentCaller.getSeriesIntent(context, para3, itemid, notiid);
                    break;
                case "score":
                    // The score URL is built only while the token is valid. For example, para3 "/a
                    // b" appends "&redirect=%2Fa%20b", giving base +
                    // "/credits/storehome/index?accesstoken=<token>&timestamp=<millis>&redirect=%2Fa%20b";
                    // an empty para3 adds no redirect.
                    if(!mapp.isTokenEmpired()){
                        String s = StringUtils.IsEmpty(para3) ? "" : "&redirect=" + android.net.Uri.encode(para3);
                        String url = mapp.getApisURL("") + "/credits/storehome/index?accesstoken=" + mapp.getTokenKey()
                                + "&timestamp=" + System.currentTimeMillis() + s;
                        intent = MainerIntentCaller.getScoreIntent(context, url, notiid);
                    }
                    break;
                case "about":
                    break;
                case "chatroom":
                    intent = MainerIntentCaller.getChatroomIntent(context, itemid, notiid);
                    break;
            }
        }

        return intent;
    }

    /**
     * Answers a chat login request with LoginHuanXinResEvent, carrying event.getFrom() so the
     * requester can match the reply, with 1 for success and 0 for failure. A missing user or a
     * user id of zero or less fails at once without contacting EMClient.
     */
    public void onEventBackgroundThread(LoginHuanXinReqEvent event){
        logger.debug("onEventBackgroundThread 环信登录");
        if(event == null || mapp.getUser_2() == null || mapp.getUser_2().getUserId() <= 0){
            postEvent(new LoginHuanXinResEvent(event.getFrom(), 0, "登录环信失败:账号或密码为空"));
            return;
        }

        final String username = String.valueOf(mapp.getUser_2().getUserId());
        // The chat password is the MD5 digest, via DigestCoder, of the decimal user id followed by
        // a fixed suffix, so it is derived on each login and never stored.
        final String userpass = DigestCoder.getDigestStr("MD5", username + "<HUANXIN_PASSWORD_SALT>");

        logger.debug("EventLoginHuanXinReq:" + username);

        EMClient.getInstance().login(username, userpass,new EMCallBack() {
            @Override
            public void onSuccess() {
                logger.debug("登录环信成功");
                // The logged-in flag is set before groups and conversations are loaded and before
                // the success event is posted, so listeners reacting to the event already see it
                // as true.
                mapp.setHuanXinLogoned(true);

                // ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();

                postEvent(new LoginHuanXinResEvent(event.getFrom(), 1, "登录环信成功"));
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String msg) {
                // The error code is dropped; only msg reaches listeners, prefixed with the failure
                // text.
                postEvent(new LoginHuanXinResEvent(event.getFrom(), 0, "登录环信失败:" + msg));
            }
        });
    }

    /********************** 用户状态监听 **********************/
    private boolean notifier_per_user = false;

    /**
     * Only with notifier_per_user set is the user's identity made the notification session key;
     * with it false, logon only logs.
     */
    public void onEventBackgroundThread(UserLogonedEvent event) {
        logger.trace("user logon");

        User user = event.getData();
        if(notifier_per_user && user != null){
            mapp.notifierSessionKey(user.getIdentity());
        }
    }

    /**
     * Clears notifications, cancelling just this user's when notifier_per_user is set and all of
     * them otherwise. It then clears the chat flag before the EMClient logout finishes, so the
     * flag reads false even if logout fails.
     */
    public void onEventBackgroundThread(UserLogoffedEvent event) {
        logger.debug("user logout");

        User user = event.getData();
        if(notifier_per_user){
            if(user != null){
                int notifierid = mapp.notifierIdFromKey(user.getIdentity());
                mapp.notifierCancel(notifierid);
            }
        } else {
            mapp.notifierCancelAll();
        }

        logger.debug("注销环信登录");
        mapp.setHuanXinLogoned(false);
        EMClient.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                logger.debug("注销环信成功");
            }

            @Override
            public void onError(int code, String msg) {
                // A failed logout is only logged; the flag set above stays false.
                logger.debug("注销环信失败：" + code + "," + msg);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }
}

/*
 * Signs a user in either with an account and password or through a WeChat, QQ or Weibo
 * authorization, then saves the returned token and profile and closes the screen. Password login
 * takes two requests: lstn_authorize posts the username and gets a nonce, then its render starts
 * lstn_signin, which posts a credential built from that nonce. Third-party login starts in
 * execThirdLogon; PlatListener moves the platform callback to the main thread, and
 * execute_third_logon then runs lstn_third_signin. The three task fields hold the running requests
 * so that _destroy and cancel_loaddata can cancel them.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.digest.DigestCoder;
import cc.zuv.lang.StringUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.result.AccountLoginAuthorize;
import cn.selrilia.android.reslib.ui.result.AccountLoginSignin;
import cn.selrilia.android.reslib.ui.result.AccountThirdSignin;
import cn.selrilia.android.reslib.ui.view.CLoadingProg;
import cn.selrilia.android.reslib.ui.view.CMessageToast;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import com.bumptech.glide.Glide;
import com.mob.tools.utils.UIHandler;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CUserLogonActivity extends CBaseFragmentActivity {

    private static final Logger logger = LoggerFactory.getLogger(CUserLogonActivity.class);

    /**
     * Message codes used by PlatListener to carry a platform result from its callbacks into
     * handleMessage. The switch there tells them apart only by value, so they must stay distinct.
     */
    private static final int MSG_CANCEL = 0x1001;
    private static final int MSG_COMPLETE = 0x1002;
    private static final int MSG_ERROR = 0x1003;

    /**
     * When either input field gains focus and the container is not yet scrolled, it scrolls the
     * container up by 160 pixels. The getScrollY check stops the offset from building up when
     * focus moves between the two fields.
     */
    private View.OnFocusChangeListener focuslistener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int scrolly = common_container.getScrollY();
            logger.info("focus : " + hasFocus + ", scrolly : " + scrolly);
            if (hasFocus && scrolly == 0) {
                common_container.scrollBy(0, 160);
            }
        }
    };

    /**
     * Applies the same scroll rule on a click. A field that already has focus gets no new focus
     * event, and post relies on this path when it calls performClick on the account field.
     */
    private View.OnClickListener clicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.user_account:
                case R.id.user_password:
                    int scrolly = common_container.getScrollY();
                    logger.info("click  scrolly : " + scrolly);
                    if (scrolly == 0) {
                        common_container.scrollBy(0, 160);
                    }
                    break;
            }
        }
    };

    /**
     * Checks that both inputs are non-empty, account first, so only one toast shows at a time.
     * Only when both are filled does it start the two-request password login.
     */
    private View.OnClickListener execlogonlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String account = et_user_account.getText().toString();
            String password = et_user_password.getText().toString();
            if (StringUtils.IsEmpty(account)) {
                toast("账号不能为空");
            } else if (StringUtils.IsEmpty(password)) {
                toast("密码不能为空");
            } else {
                execute_logon(account, password);
            }
        }
    };

    /**
     * Finishing after starting the registration screen means this login screen does not stay on
     * the back stack. The forgot-password listener below does the same.
     */
    private View.OnClickListener registerlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(_context_, CUserRegisterPhoneActivity.class));
            finish();
        }
    };

    private View.OnClickListener forgetpasslistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(_context_, CUserRetrievePhoneActivity.class));
            finish();
        }
    };

    private View.OnClickListener quitlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * One listener serves all three third-party buttons. It picks the platform from the clicked
     * view's id, and a click on any other id does nothing.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.logon_wechat:
                    execThirdLogon(ShareSDK.getPlatform(_context_, Wechat.NAME));
                    break;
                case R.id.logon_qq:
                    execThirdLogon(ShareSDK.getPlatform(_context_, QQ.NAME));
                    break;
                case R.id.logon_weibo:
                    execThirdLogon(ShareSDK.getPlatform(_context_, SinaWeibo.NAME));
                    break;
            }
        }
    };

    private InputMethodManager imm;

    private RelativeLayout common_container;
    private RelativeLayout third_container;
    private LinearLayout third_logon_wechat;
    private LinearLayout third_logon_qq;
    private LinearLayout third_logon_weibo;
    private Button bt_user_execlogon;
    private TextView tv_user_register;
    private TextView tv_user_forgetpass;
    private EditText et_user_account;
    private EditText et_user_password;
    private CircleImageView iv_user_logo;

    /**
     * Each field holds only the most recently started task, so a later login attempt replaces the
     * reference and cancellation reaches only that latest task. task_signin is assigned from
     * lstn_authorize's render and not from any click.
     */
    AsyncTask<Object, Void, AccountLoginAuthorize> task_authorize;
    AsyncTask<Object, Void, AccountLoginSignin> task_signin;

    AsyncTask<Object, Void, AccountThirdSignin> task_third_signin;

    private TitleBar _titlebar_;
    private CLoadingProg _loading_;
    private CMessageToast _message_;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        ShareSDK.initSDK(this);
        // 暂停时停止加载数据
        setStopLoadDataOnPause(true);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Marks this screen as visible in the app-wide variable store. The overridden finish sets
        // the same key back to false.
        mapp.VarSave("_VAR_CATALOG_UI_USERLOGON_", "visiable", true);
    }

    @Override
    public void find() {
        _titlebar_ = (TitleBar) getView(R.id.title_bar);
        _loading_ = (CLoadingProg) getView(R.id.loading);
        _message_ = new CMessageToast(_context_);
        common_container = (RelativeLayout) getView(R.id.common_container);
        third_container = (RelativeLayout) getView(R.id.third_container);
        third_logon_wechat = (LinearLayout) getView(R.id.logon_wechat);
        third_logon_qq = (LinearLayout) getView(R.id.logon_qq);
        third_logon_weibo = (LinearLayout) getView(R.id.logon_weibo);
        bt_user_execlogon = (Button) getView(R.id.user_execlogin);
        tv_user_register = (TextView) getView(R.id.user_register);
        tv_user_forgetpass = (TextView) getView(R.id.user_forgetpass);
        et_user_account = (EditText) getView(R.id.user_account);
        et_user_password = (EditText) getView(R.id.user_password);
        iv_user_logo = (CircleImageView) getView(R.id.iv_user_logo);
    }

    @Override
    public void bind() {
        bt_user_execlogon.setOnClickListener(execlogonlistener);
        tv_user_register.setOnClickListener(registerlistener);
        tv_user_forgetpass.setOnClickListener(forgetpasslistener);

        third_logon_wechat.setOnClickListener(listener);
        third_logon_qq.setOnClickListener(listener);
        third_logon_weibo.setOnClickListener(listener);

        //随着键盘的弹出和关闭，调整布局的滚动位置
        common_container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scrollView();
            }
        });

        et_user_account.setOnFocusChangeListener(focuslistener);
        et_user_password.setOnFocusChangeListener(focuslistener);
        et_user_account.setOnClickListener(clicklistener);
        et_user_password.setOnClickListener(clicklistener);
    }

    @Override
    public void rend() {
        _titlebar_.setVisibility(View.VISIBLE, View.GONE);
        _titlebar_.setTitleText(R.string.label_title_userlogon);
        _titlebar_.setBtnLeftImage(R.mipmap.public_title_back);
        _titlebar_.setBtnLeftOnclickListener(quitlistener);

        // Only a previous account login (login type 1) pre-fills the phone number and loads the
        // avatar. A third-party login saves type 2 and leaves the form empty. If the image cannot
        // be loaded, Glide shows the default user icon.
        final User user = mapp.getUser_2();
        // 上次为账号登录时，填入保存的手机号并显示头像
        if (user != null && user.getLoginType() == 1) {
            String _usermobile = user.getMobilePhone();
            if (StringUtils.NotEmpty(_usermobile)) {
                et_user_account.setText(_usermobile);
            }
            String _userlogo = user.getHeadFile();
            if (StringUtils.NotEmpty(_userlogo)) {
                String url = mapp.getImageURL(_userlogo);
                Glide.with(_container_)
                        .load(url)
                        .error(R.mipmap.ic_logo_user)
                        .into(iv_user_logo);
            }
        }

        // Each third-party button is hidden when its client app is not valid on the device. When
        // all three are hidden, the whole third-party area is hidden too.
        boolean wechatvalid = ShareSDK.getPlatform(Wechat.NAME).isClientValid();
        boolean qqvalid = ShareSDK.getPlatform(QQ.NAME).isClientValid();
        boolean weibovalid = ShareSDK.getPlatform(SinaWeibo.NAME).isClientValid();

        if (!wechatvalid) {
            third_logon_wechat.setVisibility(View.GONE);
        }
        if (!qqvalid) {
            third_logon_qq.setVisibility(View.GONE);
        }
        if (!weibovalid) {
            third_logon_weibo.setVisibility(View.GONE);
        }
        // 三方登录均不可用时隐藏整个区域
        if (!wechatvalid && !qqvalid && !weibovalid) {
            third_container.setVisibility(View.GONE);
        }
    }

    /**
     * Simulates a click on the account field so that clicklistener applies its scroll. This needs
     * find and bind to have already assigned the field and attached the listener.
     */
    @Override
    public void post() {
        et_user_account.performClick();
    }

    /**
     * Cancels every request this screen may have started, both password-login tasks and the
     * third-party task.
     */
    @Override
    public void _destroy() {
        super._destroy();
        destroy_logon();
        destroy_third_logon();
    }

    /**
     * Clears the visibility flag and hides the keyboard for both fields before closing. This runs
     * on back, on navigation to register or forgot-password, and after a successful login.
     */
    @Override
    public void finish() {
        mapp.VarSave("_VAR_CATALOG_UI_USERLOGON_", "visiable", false);
        imm.hideSoftInputFromWindow(et_user_account.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(et_user_password.getWindowToken(), 0);
        super.finish();
    }

    /**
     * Also cancels both login paths. With setStopLoadDataOnPause(true) in prev, this is presumably
     * reached when the screen pauses.
     */
    @Override
    public void cancel_loaddata() {
        destroy_logon();
        destroy_third_logon();
    }

    /**
     * Runs on every layout change of the container, which includes the keyboard opening or
     * closing. It acts only when the account or password field holds focus, and returns early if
     * nothing in the container is focused.
     */
    private void scrollView() {
        boolean ispasswd = false;
        boolean isaccount = false;
        int scrolly = common_container.getScrollY();
        View view = common_container.findFocus();
        if (view == null) {
            return;
        }
        int focusid = view.getId();
        isaccount = (focusid == R.id.user_account);
        ispasswd = (focusid == R.id.user_password);
        if (isaccount || ispasswd) {
            // A true result is treated as "the keyboard was open". The keyboard is then shown
            // again at once, so this call works as a check, and the layout change that triggered
            // it does not close the keyboard.
            boolean show = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            logger.info("scrolly : " + scrolly + ", imm : " + show);
            if (show) {
                imm.showSoftInput(view, 0);
            } else if (!show && scrolly > 0) {
                common_container.scrollBy(0, -scrolly);
            }
        }
    }

    /**
     * Removes any stored authorization first, so each attempt goes through the platform's
     * authorize flow again and does not reuse an old session. A new PlatListener is attached for
     * each attempt before authorize is called.
     */
    private void execThirdLogon(Platform plat) {
        if (plat.isAuthValid()) {
            plat.removeAccount(true);
        }
        plat.SSOSetting(false);
        plat.setPlatformActionListener(new PlatListener());
        plat.authorize();
    }

    /**
     * Turns a ShareSDK platform name into the opentype code the server expects. Any platform other
     * than these three maps to "NONE".
     */
    private String getApiThirdName(String platname) {
        String platappname = "NONE";
        if (SinaWeibo.NAME.equals(platname)) {
            platappname = "WEIBO";
        } else if (QQ.NAME.equals(platname)) {
            platappname = "QQ";
        } else if (Wechat.NAME.equals(platname)) {
            platappname = "WEIXIN";
        }
        return platappname;
    }

    /**
     * Starts the third-party sign-in request. The five arguments are passed in the order that
     * lstn_third_signin.preload reads them: type, open id, nickname, icon, union id.
     */
    protected void execute_third_logon(String opentype,String openid,String usernick,String usericon,String unionid) {
        // 执行 Loading
        lstn_third_signin.setLoadingView(_loading_);
        lstn_third_signin.setMessageView(_message_);
        task_third_signin = new ProviderConnector<>(_context_, lstn_third_signin)
                .execute(opentype,openid,usernick,usericon,unionid);
    }

    /**
     * Cancels only the third-party sign-in task. A null field means no third-party request has
     * been started yet.
     */
    protected void destroy_third_logon() {
        if (task_third_signin != null) {
            task_third_signin.cancel(true);
        }
    }

    /**
     * Only this digest of the password is passed on; lstn_signin later saves it as the user's
     * password. Both later steps use this digest and never the typed text.
     */
    protected void execute_logon(String username, String userpass) {
        String digestpass = DigestCoder.getDigestStr("MD5", userpass);
        // 执行 Loading
        lstn_authorize.setLoadingView(_loading_);
        lstn_authorize.setMessageView(_message_);
        task_authorize = new ProviderConnector<>(_context_, lstn_authorize)
                .execute(username,digestpass);
    }

    /**
     * Cancels both steps of the password login. task_signin is set only after the authorize step
     * succeeds, so either field may still be null.
     */
    protected void destroy_logon() {
        if (task_authorize != null) {
            task_authorize.cancel(true);
        }
        if (task_signin != null) {
            task_signin.cancel(true);
        }
    }

    /**
     * Receives ShareSDK's authorize callbacks and forwards each one as a Message carrying the
     * action code and the platform. All UI work then happens in handleMessage.
     */
    private class PlatListener implements PlatformActionListener,Handler.Callback {

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
            // 转发消息进入主线程
            Message msg = new Message();
            msg.what = MSG_COMPLETE;
            msg.arg1 = action;
            msg.obj = platform;
            UIHandler.sendMessage(msg, this);
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            logger.error(throwable.getMessage());
            // 转发消息进入主线程
            Message msg = new Message();
            msg.what = MSG_ERROR;
            msg.arg1 = action;
            msg.obj = platform;
            UIHandler.sendMessage(msg, this);
        }

        @Override
        public void onCancel(Platform platform, int action) {
            // 转发消息进入主线程
            Message msg = new Message();
            msg.what = MSG_CANCEL;
            msg.arg1 = action;
            msg.obj = platform;
            UIHandler.sendMessage(msg, this);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COMPLETE:{
                    Platform plat = (Platform)msg.obj;
                    String platname = plat.getName();
                    String opentype = getApiThirdName(platname);
                    String openid = plat.getDb().getUserId();
                    String usernick = plat.getDb().getUserName();
                    String usericon = plat.getDb().getUserIcon();
                    logger.info("plat : " + platname + ", " + openid + ", "+ usernick + ", "+ usericon);
                    // Only WeChat supplies a union id. For QQ and Weibo it stays an empty string,
                    // and lstn_third_signin then leaves it out of the request.
                    String unionid = "";
                    if (Wechat.NAME.equals(platname)) {
                        unionid = plat.getDb().get("unionid");
                        logger.info("unionid : " + unionid);
                    }
                    // Both the open id and the nickname must be present. If either is missing, no
                    // request is sent and the user only sees a failure toast.
                    if (StringUtils.NotEmpty(openid) && StringUtils.NotEmpty(usernick)) {
                        toast("欢迎你\"" + usernick + "\"回来");
                        execute_third_logon(opentype,openid,usernick,usericon,unionid);
                    } else {
                        toast("获取用户信息失败");
                    }
                    break;
                }
                case MSG_CANCEL:{
                    toast("用户取消");
                    break;
                }
                case MSG_ERROR:{
                    toast("登录失败");
                    break;
                }
            }
            return true;
        }
    }

    /**
     * The fields keep the values from the most recent preload, so this shared listener instance
     * serves one request at a time. render later uses nickname and headfile from here and not from
     * the server result.
     */
    private Listener<AccountThirdSignin> lstn_third_signin = new Listener<AccountThirdSignin>() {

        private String opentype;
        private String openid;
        private String nickname;
        private String headfile;
        private String unionid;

        @Override
        public void preload(Object... params) throws ZuvException {
            // Accepts exactly five values, matching the call in execute_third_logon. Any other
            // count or a null array fails with code 101.
            if (params == null || params.length != 5) {
                throw new ZuvException("参数错误.", 101);
            }
            opentype = (String)params[0];
            openid = (String)params[1];
            nickname = (String)params[2];
            headfile = (String)params[3];
            unionid = (String)params[4];
        }

        @Override
        public AccountThirdSignin loading() throws ZuvException {
            // Builds an anonymous device id from an MD5 digest of the MAC address. If the app
            // cannot give a MAC address, it falls back to the Android id.
            String macaddr = mapp.getMacAddress();
            if (macaddr == null) {
                macaddr = mapp.getAndroidId();
            }
            String anonyid = DigestCoder.getDigestStr("MD5",macaddr);
            // 准备执行登录
            final String _url = mapp.getAuthURL("/um/login/third/signin");
            final Map<String, Object> _params = new TreeMap<>();
            _params.put("nickname", nickname);
            // 加入路由参数
            _params.put("usertype", mapp.PropertyLoad("router.usertype"));
            _params.put("apptype", mapp.PropertyLoad("router.apptype"));
            _params.put("ostype", mapp.PropertyLoad("router.ostype"));
            // 推送服务客户端标识
            if (mapp.getPusherClientId() != null) {
                _params.put("getuiclientid", mapp.getPusherClientId());
            }
            _params.put("anonydevid", anonyid);
            _params.put("openid",openid);
            _params.put("opentype",opentype);
            // The union id is omitted when it is empty, which covers every platform except WeChat
            // and also a WeChat result that lacks it.
            if (StringUtils.NotEmpty(unionid)) {
                _params.put("unionid",unionid);
            }
            final ProviderCaller<AccountThirdSignin> caller = mapp.getCaller();
            return caller.post_json(_url, _params, AccountThirdSignin.class);
        }

        // Does nothing when the result is null. A failed result shows the server's description,
        // and a success with no data shows a no-data message. Only a full success saves the token,
        // stores the user, posts UserLogonedEvent and closes the screen.
        @Override
        public void render(AccountThirdSignin result) {
            loading_hide();
            if (result != null){
                if (!result.isSuccess()) {
                    message(result.getDescription());
                } else {
                    if (result.getData() == null) {
                        message("暂无数据");
                    } else {
                        String token = result.getData().getAccesstoken();
                        long expiretime = result.getData().getExpiretime();
                        // The token and its expiry are saved before the User object is built, so
                        // they are in place before the login event is posted.
                        mapp.setTokenKey(token, expiretime);
                        long userid = result.getData().getUserid();
                        String username = result.getData().getUsername();
                        String realname = result.getData().getRealname();
                        String mobile = result.getData().getMobilephone();
                        String gender = result.getData().getGender();
                        int creditcnt = result.getData().getCreditcnt();
                        boolean chgpass = result.getData().isChangepasswd();
                        String qrcode = result.getData().getQrcodefile();
                        String qq = result.getData().getQq();
                        String wx = result.getData().getWx();
                        String wb = result.getData().getWb();
                        String email = result.getData().getEmail();
                        String intro = result.getData().getIntroduce();
                        // 保存用户信息
                        User user = new User();
                        user.setUserId(userid);
                        user.setUserName(username);
                        user.setRealName(realname);
                        // The nickname and avatar come from the third-party platform captured in
                        // preload, unlike the password path, which takes both from the server
                        // response. No password is set for this kind of user.
                        user.setNickName(nickname);
                        user.setMobilePhone(mobile);
                        user.setHeadFile(headfile);
                        user.setGender(gender);
                        user.setCreditCnt(creditcnt);
                        user.setNeedChgpass(chgpass);
                        user.setQrCode(qrcode);
                        user.setQq(qq);
                        user.setWx(wx);
                        user.setWb(wb);
                        user.setEmail(email);
                        user.setIntroduce(intro);
                        // Login type 2 marks a third-party login. rend checks for type 1 before it
                        // pre-fills the form, so type 2 leaves the form empty.
                        user.setLoginType(2);
                        mapp.setUser(user);
                        toast("登录成功");
                        postEvent(new UserLogonedEvent(user));
                        finish();
                    }
                }
            }
        }
    };

    /**
     * The first step of password login only sends the username and routing values, and the
     * password digest is kept in a field. On success, render starts lstn_signin with the same
     * username and digest plus the nonce from the server.
     */
    private Listener<AccountLoginAuthorize> lstn_authorize = new Listener<AccountLoginAuthorize>() {

        private String username;
        private String userpass;

        @Override
        public void preload(Object... params) throws ZuvException {
            // Expects the username and the password digest, in that order, as passed by
            // execute_logon.
            if (params == null || params.length != 2) {
                throw new ZuvException("参数错误.", 101);
            }
            username = (String)params[0];
            userpass = (String)params[1];
        }

        @Override
        public AccountLoginAuthorize loading() throws ZuvException {
            // 准备执行登录
            final String _url = mapp.getAuthURL("/um/login/authorize");
            final Map<String, Object> _params = new TreeMap<>();
            _params.put("username", username);
            // 加入路由参数
            _params.put("usertype", mapp.PropertyLoad("router.usertype"));
            _params.put("apptype", mapp.PropertyLoad("router.apptype"));
            final ProviderCaller<AccountLoginAuthorize> caller = mapp.getCaller();
            return caller.post_json(_url, _params, AccountLoginAuthorize.class);
        }

        @Override
        public void render(AccountLoginAuthorize result) {
            loading_hide();
            if (result != null){
                if (!result.isSuccess()) {
                    message(result.getDescription());
                } else {
                    if (result.getData() == null) {
                        message("暂无数据");
                    } else {
                        // 获取用户验证成功生成的鉴权信息
                        String nonce = result.getData().getNonce();
                        lstn_signin.setLoadingView(_loading_);
                        lstn_signin.setMessageView(_message_);
                        // The new task is kept in task_signin so that destroy_logon can cancel it,
                        // even though it was started from inside this callback.
                        task_signin = new ProviderConnector<>(_context_, lstn_signin)
                                .execute(username,userpass,nonce);
                    }
                }
            }
        }
    };

    /**
     * The second step of password login. Its three values come from lstn_authorize's render in the
     * order username, password digest, nonce.
     */
    private Listener<AccountLoginSignin> lstn_signin = new Listener<AccountLoginSignin>() {

        private String username;
        private String userpass;
        private String nonce;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 3) {
                throw new ZuvException("参数错误.", 101);
            }
            username = (String)params[0];
            userpass = (String)params[1];
            nonce = (String)params[2];
        }

        @Override
        public AccountLoginSignin loading() throws ZuvException {
            // The credential is an MD5 digest of username, nonce and password digest joined by
            // colons. For example, the values u, n and p give the key "u:n:p". The password digest
            // itself is never sent.
            String key = username + ":" + nonce + ":" + userpass;
            String cred = DigestCoder.getDigestStr("MD5", key);
            // 准备执行登录
            final String _url = mapp.getAuthURL("/um/login/signin");
            final Map<String, Object> _params = new TreeMap<>();
            _params.put("username", username);
            // 加入路由参数
            _params.put("usertype", mapp.PropertyLoad("router.usertype"));
            _params.put("apptype", mapp.PropertyLoad("router.apptype"));
            _params.put("ostype", mapp.PropertyLoad("router.ostype"));
            _params.put("credentials", cred);
            // 推送服务客户端标识
            if (mapp.getPusherClientId() != null) {
                _params.put("getuiclientid", mapp.getPusherClientId());
            }
            final ProviderCaller<AccountLoginSignin> caller = mapp.getCaller();
            return caller.post_json(_url, _params, AccountLoginSignin.class);
        }

        // Follows the same result checks as the third-party render, but takes the nickname and
        // avatar from the server data. It also saves the password digest on the user.
        @Override
        public void render(AccountLoginSignin result) {
            loading_hide();
            if (result != null){
                if (!result.isSuccess()) {
                    message(result.getDescription());
                } else {
                    if (result.getData() == null) {
                        message("暂无数据");
                    } else {
                        String token = result.getData().getAccesstoken();
                        long expiretime = result.getData().getExpiretime();
                        mapp.setTokenKey(token, expiretime);
                        long userid = result.getData().getUserid();
                        String username = result.getData().getUsername();
                        String realname = result.getData().getRealname();
                        String nickname = result.getData().getNickname();
                        String mobile = result.getData().getMobilephone();
                        String headfile = result.getData().getHeadfile();
                        String gender = result.getData().getGender();
                        int creditcnt = result.getData().getCreditcnt();
                        boolean chgpass = result.getData().isChangepasswd();
                        String qrcode = result.getData().getQrcodefile();
                        String qq = result.getData().getQq();
                        String wx = result.getData().getWx();
                        String wb = result.getData().getWb();
                        String email = result.getData().getEmail();
                        String intro = result.getData().getIntroduce();
                        // 保存用户信息
                        User user = new User();
                        user.setUserId(userid);
                        user.setUserName(username);
                        // Stores the MD5 digest from execute_logon, not the text the user typed.
                        user.setUserPass(userpass);
                        user.setRealName(realname);
                        user.setNickName(nickname);
                        user.setMobilePhone(mobile);
                        user.setHeadFile(headfile);
                        user.setGender(gender);
                        user.setCreditCnt(creditcnt);
                        user.setNeedChgpass(chgpass);
                        user.setQrCode(qrcode);
                        user.setQq(qq);
                        user.setWx(wx);
                        user.setWb(wb);
                        user.setEmail(email);
                        user.setIntroduce(intro);
                        // Login type 1 is the value rend checks for, so the saved phone number and
                        // avatar will be shown the next time this screen opens.
                        user.setLoginType(1);
                        mapp.setUser(user);
                        toast("登录成功");
                        postEvent(new UserLogonedEvent(user));
                        finish();
                    }
                }
            }
        }
    };
}

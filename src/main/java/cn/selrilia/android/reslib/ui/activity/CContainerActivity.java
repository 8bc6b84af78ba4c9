/*
 * Hosts a tabbed main screen and an in-app update flow. A custom radio group switches among
 * fragments in one container: each fragment is added on first use, all are hidden, and the chosen
 * one is shown. The fourth tab picks a signed-in or anonymous fragment from the login state, and
 * login and logout events swap it while that tab is showing. After start-up the screen asks the
 * server for the latest version and, for a newer build code, offers to reuse a matching APK on
 * storage or download one to a .tmp file, check its MD5 and rename it. Download callbacks post
 * length, progress, errors and results through _handler_, whose listener drives the progress
 * dialog and the install intent.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import cc.zuv.ZuvException;
import cc.zuv.android.IntentCaller;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.httpprovider.ProviderListener;
import cc.zuv.android.httpprovider.impl.FileResult;
import cc.zuv.android.ui.ViewRenderFragment;
import cc.zuv.android.ui.ViewRenderFragmentActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.digest.DigestCoder;
import cc.zuv.ios.support.HttpFileListener;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UIHotDotEvent;
import cn.selrilia.android.reslib.event.UIPostEvent;
import cn.selrilia.android.reslib.event.UserLogoffedEvent;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.persist.PushMsg;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.persist.Version;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.fragment.FirstFragment;
import cn.selrilia.android.reslib.ui.fragment.FourthAnonFragment;
import cn.selrilia.android.reslib.ui.fragment.FourthAuthFragment;
import cn.selrilia.android.reslib.ui.fragment.ThirdFragment;
import cn.selrilia.android.reslib.ui.result.AppVersionLatest;
import cn.selrilia.android.reslib.ui.view.COptionDialog;
import cn.selrilia.android.reslib.ui.view.CProgDialog;
import cn.selrilia.android.widget.radiogroup.CustomRadioGroup;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle hooks from the base class split the work: prev builds the fragments, find and bind
 * wire the tab group, rend creates the handler and selects the first tab, and post starts the
 * version check.
 */
public class CContainerActivity extends CBaseFragmentActivity {

    private final static Logger logger  = LoggerFactory.getLogger(CContainerActivity.class);

    /**
     * Created in rend, so any message sent before rend runs would hit a null field; every download
     * and update path reaches it only after the version check started in post.
     */
    protected Handler           _handler_;

    /**
     * The four fragment instances are created once in prev and reused, so switching tabs hides and
     * shows the same objects instead of recreating them.
     */
    private ViewRenderFragment  frag_first;

    private ViewRenderFragment  frag_third;
    private ViewRenderFragment  frag_forth_anon;
    private ViewRenderFragment  frag_forth_auth;

    /**
     * Its checked-change listener is the only place that shows a tab's fragment; the login events
     * also read its checked id to decide whether to swap the fourth tab.
     */
    private CustomRadioGroup    rg_tab_button_group;

    private RadioButton         rb_tab_button_first;
    private RadioButton         rb_tab_button_third;
    private RadioButton         rb_tab_button_forth;

    /**
     * Badge images on the fourth and third tabs, toggled by the UIHotDotEvent handler.
     */
    private ImageView           iv_tip_fourth;
    private ImageView           iv_tip_third;

    /**
     * Shared by the version listener, the handler listener and onActivityResult; the version
     * render dismisses and nulls both dialogs before building new ones, so repeated checks do not
     * stack dialogs.
     */
    private COptionDialog       optiondialog;
    private CProgDialog         progdialog;

    /**
     * Kept so destroy_getver can cancel the running version request when the screen is torn down
     * or loading is cancelled.
     */
    AsyncTask<Object, Void, AppVersionLatest> task_getversion;

    /**
     * Kept so destroy_download can cancel an APK download in progress.
     */
    AsyncTask<Object, Void, FileResult> task_download;

    /**
     * Set just before execute_download and copied into the download listener by preload, so the
     * expected checksum must be written before the task starts.
     */
    private String                      download_md5;

    /**
     * Every change hides all fragments first, then adds the chosen one to fl_container if it is
     * not yet attached and shows it, so only one tab's fragment is visible at a time.
     */
    private CustomRadioGroup.OnCheckedChangeListener onCheckedChangeListener = new CustomRadioGroup.OnCheckedChangeListener() {

                                                                                 @Override
                                                                                 public void onCheckedChanged(CustomRadioGroup group, int checkedId) {
                                                                                     hide_all();
                                                                                     if (checkedId == R.id.rb_tab_button_first) {
                                                                                         boolean isadded = frag_first.isAdded();
                                                                                         if (!isadded) {
                                                                                             addFragment(R.id.fl_container, frag_first, null);
                                                                                         }
                                                                                         showFragment(frag_first);
                                                                                     } else if (checkedId == R.id.rb_tab_button_third) {
                                                                                         boolean isadded = frag_third.isAdded();
                                                                                         if (!isadded) {
                                                                                             addFragment(R.id.fl_container, frag_third, null);
                                                                                         }
                                                                                         showFragment(frag_third);
                                                                                     } else if (checkedId == R.id.rb_tab_button_forth) {
                                                                                         // The fourth tab shows the anonymous fragment only
                                                                                         // when neither login check is true; either login
                                                                                         // type leads to the signed-in fragment.
                                                                                         if (!mapp.isThirdLogin() && !mapp.isCommonLogin()) {
                                                                                             boolean isadded = frag_forth_anon.isAdded();
                                                                                             if (!isadded) {
                                                                                                 addFragment(R.id.fl_container, frag_forth_anon, null);
                                                                                             }
                                                                                             showFragment(frag_forth_anon);
                                                                                         } else {
                                                                                             boolean isadded = frag_forth_auth.isAdded();
                                                                                             if (!isadded) {
                                                                                                 addFragment(R.id.fl_container, frag_forth_auth, null);
                                                                                             }
                                                                                             showFragment(frag_forth_auth);
                                                                                         }
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Background version check: loading runs the request and render acts on the result, prompting
     * only when the server reports a build code above the running one.
     */
    private Listener<AppVersionLatest>  lstn_getversion    = new Listener<AppVersionLatest>() {

                                                                 @Override
                                                                 public void preload(Object... params) throws ZuvException {
                                                                 }

                                                                 @Override
                                                                 public AppVersionLatest loading() throws ZuvException {
                                                                     String url = mapp.getApisURL("/app/vers/latest");
                                                                     // A TreeMap keeps the query parameters sorted by
                                                                     // key, so they are sent in a fixed order: apptype,
                                                                     // appvercode, osvercode, ostype.
                                                                     Map<String, Object> params = new TreeMap<String, Object>();
                                                                     params.put("apptype", mapp.PropertyLoad("router.apptype"));
                                                                     params.put("appvercode", mapp.getAppVerCode());
                                                                     params.put("ostype", mapp.PropertyLoad("router.ostype"));
                                                                     params.put("osvercode", mapp.PropertyLoad("router.osvercode"));
                                                                     ProviderCaller<AppVersionLatest> caller = mapp.getCaller();
                                                                     return caller.get(url, params, AppVersionLatest.class);
                                                                 }

                                                                 @Override
                                                                 public void render(AppVersionLatest result) {
                                                                     // A null result, a failed response or missing data
                                                                     // ends here silently, with no dialog and no message.
                                                                     if (result != null && result.isSuccess() && result.getData() != null) {
                                                                         Version version = result.getData();
                                                                         final String desc = version.getDescription();
                                                                         final String newvername = version.getAppvername();
                                                                         final int newvercode = version.getAppvercode();
                                                                         final String appurl = version.getAppurl();
                                                                         final String filemd5 = version.getFilemd5();
                                                                         String policy = version.getUpgradetype();
                                                                         logger.trace("code " + newvercode + " : " + appurl + "(" + policy + ")");
                                                                         // Only a strictly higher code prompts: with the
                                                                         // running app at 11, a server code of 12 shows the
                                                                         // dialog, while 11 or lower does nothing. An empty
                                                                         // download URL also skips the prompt.
                                                                         if (newvercode > mapp.getAppVerCode()) {
                                                                             // 版本需要升级
                                                                             if (StringUtils.NotEmpty(appurl)) {
                                                                                 if (optiondialog != null) {
                                                                                     optiondialog.dismiss();
                                                                                     optiondialog = null;
                                                                                 }
                                                                                 if (progdialog != null) {
                                                                                     progdialog.dismiss();
                                                                                     progdialog = null;
                                                                                 }
                                                                                 // 对话框选择下载
                                                                                 StringBuilder sb = new StringBuilder();
                                                                                 // The message joins the version name, build code and
                                                                                 // server description into one text for the option
                                                                                 // dialog.
                                                                                 sb.append("发现新版本 v").append(newvername);
                                                                                 sb.append("(build ").append(newvercode).append("), 是否更新\n");
                                                                                 sb.append(desc);
                                                                                 optiondialog = new COptionDialog(_container_);
                                                                                 optiondialog.setCMessage(sb.toString());
                                                                                 // Cancel just closes the dialog; no download starts
                                                                                 // and nothing else changes.
                                                                                 optiondialog.setCCanelListener(new View.OnClickListener() {
                                                                                     @Override
                                                                                     public void onClick(View v) {
                                                                                         optiondialog.dismiss();
                                                                                     }
                                                                                 });
                                                                                 optiondialog.setCSubmitListener(new View.OnClickListener() {
                                                                                     @Override
                                                                                     public void onClick(View v) {
                                                                                         // The target name joins the storage path, vendor,
                                                                                         // mode and new code; if getStoragePath returned
                                                                                         // /s/update, vendor v, mode release and code 12, the
                                                                                         // file is /s/update/v-release-12.apk.
                                                                                         String baseroot = mapp.getStoragePath("/update");
                                                                                         String newfilepath = baseroot + "/" + mapp.getAppVendor() + "-" + mapp.getAppVerMode() + "-" + newvercode
                                                                                                 + ".apk";
                                                                                         logger.info(newfilepath);
                                                                                         optiondialog.dismiss();
                                                                                         boolean hasdownload = false;
                                                                                         File apkfile = new File(newfilepath);
                                                                                         // An existing APK is reused only when the server
                                                                                         // sent an MD5 and it equals the file's hex MD5,
                                                                                         // ignoring case; with no server MD5 the file is
                                                                                         // always downloaded again.
                                                                                         if (apkfile.exists()) {
                                                                                             String apkmd5 = DigestCoder.getHexString(DigestCoder.FileDigest("MD5", apkfile));
                                                                                             logger.info(apkmd5 + " : " + filemd5);
                                                                                             if (StringUtils.NotEmpty(filemd5) && filemd5.equalsIgnoreCase(apkmd5)) {
                                                                                                 hasdownload = true;
                                                                                             } else {
                                                                                                 hasdownload = false;
                                                                                             }
                                                                                         }
                                                                                         // A reused APK skips the download and goes straight
                                                                                         // to the success branch of the handler, which starts
                                                                                         // the install.
                                                                                         if (hasdownload) {
                                                                                             _handler_.obtainMessage(MSG_SUCCESS, newfilepath).sendToTarget();
                                                                                         } else {
                                                                                             // The checksum is stored before execute_download so
                                                                                             // the download listener's preload can pick it up;
                                                                                             // the progress dialog starts at 0 and is later
                                                                                             // updated by handler messages.
                                                                                             download_md5 = filemd5;
                                                                                             execute_download(appurl, newfilepath);
                                                                                             progdialog = new CProgDialog(_container_);
                                                                                             progdialog.setCMessage("完成0%");
                                                                                             progdialog.show();
                                                                                         }
                                                                                     }
                                                                                 });
                                                                                 optiondialog.show();
                                                                             }
                                                                         }
                                                                     }
                                                                 }

                                                             };

    /**
     * Message codes posted by the download code and the version dialog to _handler_; they only
     * need to differ from each other.
     */
    private final static int            MSG_LENGTH         = 0x1001;
    private final static int            MSG_PROGRESS       = 0x1002;
    private final static int            MSG_ERROR          = 0x1003;
    private final static int            MSG_SUCCESS        = 0x1004;
    private final static int            MSG_CANCEL         = 0x1005;

    /**
     * Receives every download message through _handler_, so dialog and toast updates happen in one
     * place instead of inside the download callbacks.
     */
    private ViewRenderHandlerListener   _handlerlistener_  = new ViewRenderHandlerListener() {

                                                               // Total size from the last MSG_LENGTH message;
                                                               // progress percentages are computed against it, so
                                                               // MSG_LENGTH is expected before MSG_PROGRESS.
                                                               private long length;

                                                               @Override
                                                               public void handleMessage(Message msg) {
                                                                   switch (msg.what) {
                                                                       case MSG_LENGTH :
                                                                           // The total arrives as a boxed Long and is narrowed
                                                                           // to int for the dialog's maximum.
                                                                           length = (Long) msg.obj;
                                                                           logger.debug("length " + length);
                                                                           if (progdialog != null) {
                                                                               progdialog.setCMax((int) length);
                                                                           }
                                                                           break;
                                                                       case MSG_PROGRESS :
                                                                           long progress = (Long) msg.obj;
                                                                           if (progdialog != null) {
                                                                               progdialog.setCProgress((int) progress);
                                                                               // Percent is integer division of bytes done by
                                                                               // total: with length 2000 and progress 500 it is 25,
                                                                               // odd, so the text keeps its last value; at 1000 it
                                                                               // is 50 and the text becomes 50%. Only even
                                                                               // percentages update the text.
                                                                               long incr = 100 * progress / length;
                                                                               if (incr % 2 == 0) {
                                                                                   progdialog.setCMessage("完成" + (int) incr + "%");
                                                                               }
                                                                               // The dialog closes itself once the byte count
                                                                               // reaches the announced total, before the success
                                                                               // message arrives.
                                                                               if (progress == length) {
                                                                                   progdialog.dismiss();
                                                                               }
                                                                           }
                                                                           break;
                                                                       case MSG_ERROR :
                                                                           toast("下载失败");
                                                                           String message = (String) msg.obj;
                                                                           logger.debug("error " + message);
                                                                           if (progdialog != null) {
                                                                               progdialog.dismiss();
                                                                           }
                                                                           break;
                                                                       // A success message carries the final APK path; the
                                                                       // file is checked again because the message may come
                                                                       // from the reuse branch as well as the download.
                                                                       case MSG_SUCCESS :
                                                                           String path = (String) msg.obj;
                                                                           logger.debug("path " + path);
                                                                           File file = new File(path);
                                                                           if (file.exists()) {
                                                                               toast("下载成功");
                                                                               // The install screen is started for a result with
                                                                               // request code 611, which onActivityResult matches
                                                                               // to close the option dialog.
                                                                               Intent intent = new IntentCaller().install(file);
                                                                               startActivityForResult(intent, 611);
                                                                           } else {
                                                                               toast("下载失败");
                                                                           }
                                                                           break;
                                                                       // Cancel covers both a cancelled task and a failed
                                                                       // rename of the temporary file; it only toasts and
                                                                       // closes the progress dialog.
                                                                       case MSG_CANCEL :
                                                                           toast("下载取消");
                                                                           if (progdialog != null) {
                                                                               progdialog.dismiss();
                                                                           }
                                                                           break;
                                                                       default :
                                                                           break;
                                                                   }
                                                               }

                                                           };

    // download
    private ProviderListener<FileResult> lstn_download     = new ProviderListener<FileResult>() {

                                                               // State for one download, filled by preload from the
                                                               // execute arguments and the shared download_md5; a
                                                               // new download overwrites it.
                                                               private String fileurl;
                                                               private String filepath;
                                                               private String filemd5;
                                                               private File   file_tmp;

                                                               @Override
                                                               public void prepare() {
                                                               }

                                                               @Override
                                                               public void preload(Object... params) throws ZuvException {
                                                                   // execute_download passes exactly the URL and the
                                                                   // target path; any other count is rejected with code
                                                                   // 101 before anything is touched.
                                                                   if (params == null || params.length != 2) {
                                                                       throw new ZuvException("参数错误.", 101);
                                                                   }
                                                                   fileurl = (String) params[0];
                                                                   filepath = (String) params[1];
                                                                   // The partial file lives at the target path plus
                                                                   // .tmp, for example /s/update/v-release-12.apk.tmp,
                                                                   // so an unfinished download never has the final
                                                                   // name.
                                                                   file_tmp = new File(filepath + ".tmp");
                                                                   filemd5 = download_md5;
                                                               }

                                                               @Override
                                                               public FileResult loading() throws ZuvException {
                                                                   // Any leftover .tmp file from an earlier attempt is
                                                                   // removed before streaming starts.
                                                                   delete_tmp();
                                                                   // The download writes into the .tmp path and reports
                                                                   // length, progress and errors through the callbacks
                                                                   // below, each forwarded as a message to _handler_.
                                                                   ProviderCaller<FileResult> caller = mapp.getCaller(false);
                                                                   return caller.download_get(fileurl, null, file_tmp.getAbsolutePath(), null, new HttpFileListener() {
                                                                       @Override
                                                                       public void onLength(String title, long total) {
                                                                           _handler_.obtainMessage(MSG_LENGTH, Long.valueOf(total)).sendToTarget();
                                                                       }

                                                                       @Override
                                                                       public void onProgess(String title, long progress) {
                                                                           _handler_.obtainMessage(MSG_PROGRESS, Long.valueOf(progress)).sendToTarget();
                                                                       }

                                                                       @Override
                                                                       public void onError(String title, Throwable e) {
                                                                           // The exception message becomes the handler's error
                                                                           // text; the stack trace goes only to the log.
                                                                           logger.error("download error", e);
                                                                           _handler_.obtainMessage(MSG_ERROR, e.getMessage()).sendToTarget();
                                                                       }
                                                                   });
                                                               }

                                                               @Override
                                                               public void render(FileResult result) {
                                                                   // Only a result with status 200 goes on to checking
                                                                   // and renaming; any other status posts nothing from
                                                                   // here.
                                                                   if (result != null && result.status() == 200) {
                                                                       // The MD5 check runs only when the server supplied a
                                                                       // checksum; on a mismatch the .tmp file is deleted
                                                                       // and an error is posted, so a corrupt APK never
                                                                       // gets the final name.
                                                                       if (StringUtils.NotEmpty(filemd5) && !matches_md5()) {
                                                                           delete_tmp();
                                                                           _handler_.obtainMessage(MSG_ERROR, "md5 mismatch").sendToTarget();
                                                                           return;
                                                                       }
                                                                       // A failed rename is reported as a cancel rather
                                                                       // than an error.
                                                                       boolean state = rename_tmp();
                                                                       if (state) {
                                                                           _handler_.obtainMessage(MSG_SUCCESS, filepath).sendToTarget();
                                                                       } else {
                                                                           _handler_.obtainMessage(MSG_CANCEL).sendToTarget();
                                                                       }
                                                                   }
                                                               }

                                                               @Override
                                                               public void cancel(FileResult result) {
                                                                   delete_tmp();
                                                                   _handler_.obtainMessage(MSG_CANCEL).sendToTarget();
                                                               }

                                                               @Override
                                                               public void error(int status, String message) {
                                                                   delete_tmp();
                                                                   _handler_.obtainMessage(MSG_ERROR, message).sendToTarget();
                                                               }

                                                               // Returns true only when the file existed and was
                                                               // deleted; callers ignore the result.
                                                               private boolean delete_tmp() {
                                                                   return (file_tmp.exists() && file_tmp.delete());
                                                               }

                                                               // A missing .tmp file counts as a mismatch, so
                                                               // render deletes and reports an error instead of
                                                               // renaming nothing.
                                                               private boolean matches_md5() {
                                                                   if (!file_tmp.exists()) {
                                                                       return false;
                                                                   }
                                                                   String tmpmd5 = DigestCoder.getHexString(DigestCoder.FileDigest("MD5", file_tmp));
                                                                   logger.info(tmpmd5 + " : " + filemd5);
                                                                   return filemd5.equalsIgnoreCase(tmpmd5);
                                                               }

                                                               // Any older file at the target path is deleted
                                                               // first, then the .tmp file is renamed onto it; the
                                                               // result is false if the .tmp file is gone or the
                                                               // rename fails.
                                                               private boolean rename_tmp() {
                                                                   File file = new File(filepath);
                                                                   if (file.exists()) {
                                                                       logger.info("delete " + file.delete());
                                                                   }
                                                                   return (file_tmp.exists() && file_tmp.renameTo(file));
                                                               }
                                                           };

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_container);
        mapp.VarSave("_VAR_CATALOG_UI_CONTAINER_", "visiable", true);
        frag_first = new FirstFragment();
        frag_third = new ThirdFragment();
        frag_forth_anon = new FourthAnonFragment();
        frag_forth_auth = new FourthAuthFragment();
    }

    @Override
    public void find() {
        rg_tab_button_group = (CustomRadioGroup) getView(R.id.rg_tab_button_group);
        rb_tab_button_first = (RadioButton) getView(R.id.rb_tab_button_first);
        rb_tab_button_third = (RadioButton) getView(R.id.rb_tab_button_third);
        rb_tab_button_forth = (RadioButton) getView(R.id.rb_tab_button_forth);
        iv_tip_third = (ImageView) getView(R.id.iv_tip_third);
        iv_tip_fourth = (ImageView) getView(R.id.iv_tip_fourth);
    }

    @Override
    public void bind() {
        rg_tab_button_group.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /**
     * The handler must exist before any tab or task can post to it, so it is created first here.
     */
    @Override
    public void rend() {
        _handler_ = new ViewRenderFragmentActivity.SafeHandler(_container_, _handlerlistener_);
        // The position extra picks the first tab: 1 is the third tab, 2 the fourth, and 0, a
        // missing extra or any other value the first. Setting the button checked fires the tab
        // listener, which shows the fragment.
        int position = getIntent().getIntExtra("position", 0);
        switch (position) {
            case 1 :
                rb_tab_button_third.setChecked(true);
                break;
            case 2 :
                rb_tab_button_forth.setChecked(true);
                break;
            default :
                rb_tab_button_first.setChecked(true);
                break;
        }
        // Posts a hot-dot event at start-up so the badge handler below sets both tip images from
        // current data.
        postEvent(new UIHotDotEvent());
    }

    @Override
    public void post() {
        execute_getver();
    }

    /**
     * Both background tasks are cancelled on teardown; a cancelled download runs the listener's
     * cancel, which deletes the .tmp file.
     */
    @Override
    public void _destroy() {
        super._destroy();
        destroy_getver();
        destroy_download();
    }

    @Override
    public void finish() {
        mapp.VarSave("_VAR_CATALOG_UI_CONTAINER_", "visiable", false);
        super.finish();
    }

    /**
     * Same cancellation as _destroy, for when the base class asks to stop loading without
     * destroying the screen.
     */
    @Override
    public void cancel_loaddata() {
        destroy_getver();
        destroy_download();
    }

    @Override
    public void on_net_connect(boolean mobile, boolean wifi) {
        // Wi-Fi takes priority when both flags are true; with neither set no toast is shown.
        if (wifi) {
            toast("切换到WIFI网络");
        } else if (mobile) {
            toast("切换到移动网络");
        }
    }

    @Override
    public void on_net_disconn() {
        toast("网络已经断开");
    }

    @Override
    public void onEventMainThread(UserLogonedEvent event) {
        logger.trace("user logon");
        User user = event.getData();
        if (user != null && user.getLoginType() != 3) {
            if (rg_tab_button_group.getCheckedRadioButtonId() == R.id.rb_tab_button_forth) {
                hideFragment(frag_forth_anon, true);
                if (!frag_forth_auth.isAdded()) {
                    addFragment(R.id.fl_container, frag_forth_auth, null, true);
                }
                showFragment(frag_forth_auth, true);
            }
        }
    }

    @Override
    public void onEventMainThread(UserLogoffedEvent event) {
        logger.trace("user logout");
        User user = event.getData();
        if (user != null && user.getLoginType() != 3) {
            if (rg_tab_button_group.getCheckedRadioButtonId() == R.id.rb_tab_button_forth) {
                hideFragment(frag_forth_auth, true);
                if (!frag_forth_anon.isAdded()) {
                    addFragment(R.id.fl_container, frag_forth_anon, null, true);
                }
                showFragment(frag_forth_anon, true);
            }
        }
    }

    /**
     * Hides every fragment that exists; each call also posts a UIPostEvent naming ThirdFragment,
     * so every tab change sends that event, including a switch to the third tab.
     */
    private void hide_all() {
        if (frag_first != null) {
            hideFragment(frag_first, true);
        }
        if (frag_third != null) {
            hideFragment(frag_third, true);
            postEvent(new UIPostEvent(ThirdFragment.class));
        }
        if (frag_forth_anon != null) {
            hideFragment(frag_forth_anon, true);
        }
        if (frag_forth_auth != null) {
            hideFragment(frag_forth_auth, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            execute_hide();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    protected void execute_getver() {
        task_getversion = new ProviderConnector<AppVersionLatest>(_context_, lstn_getversion).execute();
    }

    /**
     * cancel(true) also interrupts a request already running; the log line records whether it was
     * running at that moment.
     */
    protected void destroy_getver() {
        if (task_getversion != null) {
            logger.trace("runing : " + (task_getversion.getStatus() == AsyncTask.Status.RUNNING));
            task_getversion.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code used when launching the installer; on return, whether the
        // install finished or was cancelled, the option dialog is closed if it still exists.
        if (requestCode == 611) {
            // 安装完成及取消操作
            if (optiondialog != null) {
                optiondialog.dismiss();
            }
        }
    }

    /**
     * Callers must set download_md5 first, because preload reads it when this task starts.
     */
    public void execute_download(String fileurl, String filepath) {
        task_download = new ProviderConnector<FileResult>(_context_, lstn_download).execute(fileurl, filepath);
    }

    public void destroy_download() {
        if (task_download != null) {
            task_download.cancel(true);
        }
    }

    /**
     * The third badge follows a boolean shared preference that defaults to false; the fourth shows
     * when the database query returns at least one PushMsg row, and a null list hides it.
     */
    public void onEventMainThread(UIHotDotEvent event) {
        if (event != null) {
            boolean visiable = mapp.SharePrefLoad("_SPREF_HOTDOT_SUBSCRIBE_", false);
            if (visiable) {
                iv_tip_third.setVisibility(View.VISIBLE);
            } else {
                iv_tip_third.setVisibility(View.GONE);
            }

            List<PushMsg> list = mapp.DbLoad(PushMsg.class, "readed = 0 AND cataid in (1,2,3,4,11)", "id desc");
            visiable = (list != null && list.size() > 0);
            if (visiable) {
                iv_tip_fourth.setVisibility(View.VISIBLE);
            } else {
                iv_tip_fourth.setVisibility(View.GONE);
            }
        }
    }
}

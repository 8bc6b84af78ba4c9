/*
 * Launches the app as a bridge screen that decides where to go and forwards the user there after a
 * short delay. prev reads the intent's scheme and data. A "file" scheme becomes a "viewer" launch
 * carrying the file data. A "selrilia" URI supplies the domain, action and parameters. Anything
 * else becomes a plain "none" launch. post broadcasts "EVENT_APP_LAUNCH" and, after 3 seconds,
 * picks the viewer, share, guide, advertisement or container screen, starts it and finishes.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.ConfigPage;
import cn.selrilia.android.reslib.ui.MainerIntentCaller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * App 启动入口(桥梁页面)
 * 
 */
public class CMainerActivity extends CBaseCommonActivity {

    private static final Logger logger = LoggerFactory.getLogger(CMainerActivity.class);

    private ImageView iv_brand_logo;
    private Runnable task_render;

    /**
     * The action picks the destination in post. `verc`, `sign` and `para1`–`para5` are only
     * forwarded to the viewer intent.
     */
    private String _launch_domain;
    private String _launch_action;

    private String _launch_verc;
    private String _launch_sign;
    private String _launch_para1;
    private String _launch_para2;
    private String _launch_para3;
    private String _launch_para4;
    private String _launch_para5;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        logger.trace("prev");
        setContentView(R.layout.activity_mainer);

        //文件查看打开
        if ("file".equalsIgnoreCase(_scheme_)) {
            logger.info("本地文件" + _datastr_);
            _launch_domain = "ysbd";
            _launch_action = "viewer";

            _launch_verc = "10";
            _launch_sign = "xbd__edu";
            // For a file launch, `para1` is the file's data string and `para2` is "0". The
            // remaining parameters stay null.
            _launch_para1 = _datastr_;
            _launch_para2 = String.valueOf(0);
        }
        //自定义协议查看打开
        else if ("selrilia".equalsIgnoreCase(_scheme_)) {
            logger.info("自定义协议" + _datastr_);
            if (_datauri_ != null) {
                String qstr = _datauri_.getQuery();
                logger.info("query string : " + qstr);

                _launch_domain = _datauri_.getHost();
                _launch_action = _datauri_.getPath();
                //去掉路径开头的 /
                if (_launch_action.startsWith("/")) {
                     _launch_action = _launch_action.substring(1);
                }

                // A query parameter that is absent leaves its field null.
                _launch_verc = _datauri_.getQueryParameter("verc");
                _launch_sign = _datauri_.getQueryParameter("sign");
                _launch_para1 = _datauri_.getQueryParameter("para1");
                _launch_para2 = _datauri_.getQueryParameter("para2");
                _launch_para3 = _datauri_.getQueryParameter("para3");
                _launch_para4 = _datauri_.getQueryParameter("para4");
                _launch_para5 = _datauri_.getQueryParameter("para5");

                logger.info("params : " + _launch_para1 + ","
                        + _launch_para2 + "," + _launch_para3 + ","
                        + _launch_para4 + "," + _launch_para5);
            }
        }
        //正常打开
        else {
            logger.info("正常启动" + _datastr_);
            _launch_domain = "ysbd";
            _launch_action = "none";
        }
    }

    @Override
    public void find() {
        iv_brand_logo = getView(R.id.iv_brand_logo);
    }

    @Override
    public void bind() {
    }

    @Override
    public void rend() {
    }

    @Override
    public void post() {
        //发送启动app广播
        sendBroadcast(new Intent("EVENT_APP_LAUNCH"));

        task_render = new Runnable() {
            @Override
            public void run() {
                Intent _intent = null;
                // Any action not listed, such as an unknown path from the custom scheme, takes the
                // same branch as "none".
                switch (_launch_action) {
                // 文件查看打开
                case "viewer":
                    logger.info("Viewer : ");
                    _intent = MainerIntentCaller.getViewerIntent(
                            _launch_domain, _launch_action, _launch_verc,
                            _launch_sign, _launch_para1, _launch_para2,
                            _launch_para3, _launch_para4, _launch_para5,
                            -1L, -1);
                    break;
                case "share":
                    logger.info("Share : ");
                    _intent = MainerIntentCaller.getShareIntent();
                    break;
                case "none":
                case "launch":
                case "native":
                default:
                {
                    // 是否是首次运行
                    boolean first = mapp.isFirstRun();
                    logger.trace("FirstRun {}", first);

                    String filename = loadImageFile();
                    // The first run opens the guide. Later, when an active config page has a photo file, the
                    // advertisement screen opens with its full path. Otherwise the app goes straight to the container.
                    if (first) {
                        _intent = new Intent(_context_, CGuidActivity.class);
                    } else if (StringUtils.NotEmpty(filename)) {
                        String configimage = mapp.getStoragePath("/cache/cfgpage")
                            + "/" + filename;
                        logger.info("filepath = " + configimage);
                        _intent = new Intent(_context_, CAdvertisementActivity.class);
                        _intent.putExtra("configimage", configimage);
                    }
                    else {
                        _intent = new Intent(_context_, CContainerActivity.class);
                    }
                    break;
                }
                }
                if (_intent != null) {
                    startActivity(_intent);
                }
                // Finishes even when no intent was built, so the bridge screen never stays on the
                // back stack.
                finish();
            }
        };
        // Posting on the logo view lets `_destroy` cancel the pending navigation through the same
        // view.
        iv_brand_logo.postDelayed(task_render, 3000);
    }

    @Override
    public void _destroy() {
        if (iv_brand_logo != null && task_render != null) {
            // Removing the runnable stops it from starting a screen after the bridge has been
            // destroyed.
            iv_brand_logo.removeCallbacks(task_render);
        }
        super._destroy();
    }

    @Override
    public void cancel_loaddata() {
    }

    /**
     * Finds the config pages whose begin and end times include the current time and returns the
     * photo file of the one with the highest id. It returns null when none match or the query
     * result is null. For example, if pages with id 3 and id 5 are both active, page 5's photo is
     * used.
     */
    private String loadImageFile() {
        String imagefile = null;
        long timestamp = System.currentTimeMillis();
        List<ConfigPage> configpages = mapp.DbLoad(
            ConfigPage.class,
            "begintime<=" + timestamp + " and endtime>=" + timestamp,
            "id desc");
        if (configpages != null && configpages.size() > 0) {
            ConfigPage page = configpages.get(0);
            imagefile = page.getPhotofile();
        }
        return imagefile;
    }
}

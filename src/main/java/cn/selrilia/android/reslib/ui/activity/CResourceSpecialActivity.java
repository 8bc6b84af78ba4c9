/*
 * Shows one collection ("special") resource and its sub-documents. The resource id comes from the
 * launching intent. `loadData` fetches the details, which fill the header image, brief, article
 * count, bottom-bar counts and a `ResourceAdapter` list of sub-documents converted to `Resource`
 * items. The praise and favorite buttons are toggles built on the shared `flowerId` and
 * `favoriteId` fields: zero sends a create request, while a non-zero value is the server id that
 * the delete request removes. Fav, comment and login events re-run the same details request to
 * refresh counts and icons. Sharing first resolves the share image's redirect on a background
 * thread, then opens the share dialog through `safeHandler`.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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
import cn.selrilia.android.reslib.event.RefreshCommentcountEvent;
import cn.selrilia.android.reslib.event.RefreshFavsEvent;
import cn.selrilia.android.reslib.event.UIHotDotEvent;
import cn.selrilia.android.reslib.event.UserLogoffedEvent;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.persist.PushMsg;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.adapter.ResourceAdapter;
import cn.selrilia.android.reslib.ui.result.FavorFolderResult;
import cn.selrilia.android.reslib.ui.result.ResDelFavoriteResult;
import cn.selrilia.android.reslib.ui.result.ResDelPraiseResult;
import cn.selrilia.android.reslib.ui.result.ResPraiseIDResult;
import cn.selrilia.android.reslib.ui.result.ResourceSpecial;
import cn.selrilia.android.reslib.ui.result.RspFavoriteIDResult;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.PlayerTimeUtils;
import cn.selrilia.android.reslib.utility.ShareSDKUtils;

import com.bumptech.glide.Glide;
import com.mob.tools.utils.UIHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each network call follows one pattern: an `AsyncTask` field, a `Listener` that builds the
 * request in `loading` and updates views in `render`, an `execute_` method that starts a
 * `ProviderConnector`, and a `destroy_` method that cancels it.
 */
public class CResourceSpecialActivity extends CBaseCommonActivity {
    private static final Logger logger = LoggerFactory.getLogger(CResourceSpecialActivity.class);
    private TitleBar tb_special;
    private ListView lv_special;
    private CMessageView ld_special;
    private ImageView iv_special_top;
    private ImageView iv_special;
    /**
     * The ccount, pcount and fcount views show the comment, praise and favorite totals, formatted
     * by `getCount`, so a zero total leaves the label empty.
     */
    private TextView tv_special_content, tv_special_count,
            tv_special_comment, tv_special_praise, tv_special_favorite,
            tv_special_share, tv_special_ccount, tv_special_pcount, tv_special_fcount;
    private ResourceAdapter m_adapter;
    /**
     * Pixel size requested for the header image; `rend` sets the width to 2.5 times the height, so
     * a 200 px banner height asks for a 500 x 200 image.
     */
    private int image_width, image_height;
    /**
     * Taken from the "itemid" extra and defaulting to 0; the comment button and the share
     * statistics only act when it is positive.
     */
    private long specialId;

    /**
     * Message codes that the share-redirect thread sends to `safeHandler`; defining failure as
     * success + 1 keeps the two values distinct.
     */
    private static final int SHARE_IMAGE_CALLBACK_MSG_SUCCESS = 0x1011;
    private static final int SHARE_IMAGE_CALLBACK_MSG_FAILURE = SHARE_IMAGE_CALLBACK_MSG_SUCCESS + 1;
    /**
     * Maximum number of title characters copied into the share content.
     */
    private static final int DEFAULT_SHARE_LENGTH = 30;
    private static final String SHARE_TITLE = "我的分享";
    private static final String SHARE_URL = "http://www.share.example";
    private static final String SHARE_IAMGE_URL = "http://www.share.example/img/logo.png";
    /**
     * Share fields are filled when the details load, and `action_exec_share` replaces any that are
     * still empty with the constants above.
     */
    private String _share_title;
    private String _share_content;
    private String _share_imageurl;
    private String _share_url;
    /**
     * Created in `bind` and used by the share thread to get its result back to `handlerlistener`,
     * where the share dialog is opened.
     */
    private ViewRenderCommonActivity.SafeHandler safeHandler;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_resource_special);
        // The share SDK is initialised here, before any share button can be tapped.
        ShareSDK.initSDK(this);
    }

    @Override
    public void find() {
        tb_special = (TitleBar) getView(R.id.title_bar);
        lv_special = (ListView) getView(R.id.lv_special);
        tv_special_comment = (TextView) getView(R.id.tv_special_comment);
        tv_special_praise = (TextView) getView(R.id.tv_special_praise);
        tv_special_favorite = (TextView) getView(R.id.tv_special_favorite);
        tv_special_share = (TextView) getView(R.id.tv_special_share);
        ld_special = (CMessageView) getView(R.id.loading);
        iv_special_top = (ImageView) getView(R.id.iv_special_top);
        tv_special_ccount = (TextView) getView(R.id.tv_special_ccount);
        tv_special_pcount = (TextView) getView(R.id.tv_special_pcount);
        tv_special_fcount = (TextView) getView(R.id.tv_special_fcount);

        // The header is inflated against the list, without attaching, so it gets list layout
        // params; it is added here, before `rend` calls `setAdapter`.
        View headView = getLayoutInflater().inflate(R.layout.head_special, lv_special, false);
        iv_special = (ImageView) getView(headView, R.id.iv_special);
        tv_special_content = (TextView) getView(headView, R.id.tv_special_content);
        tv_special_count = (TextView) getView(headView, R.id.tv_special_count);
        lv_special.addHeaderView(headView);
    }

    @Override
    public void bind() {
        tb_special.setBtnLeftOnclickListener(onClickListener);
        iv_special_top.setOnClickListener(onClickListener);
        tv_special_comment.setOnClickListener(onClickListener);
        tv_special_praise.setOnClickListener(onClickListener);
        tv_special_favorite.setOnClickListener(onClickListener);
        tv_special_share.setOnClickListener(onClickListener);
        // The loading view's refresh action goes to the same click listener, where the `bt_reload`
        // case calls `loadData` again.
        ld_special.setOnRefreshListener(onClickListener);
        lv_special.setOnScrollListener(onScrollListener);
        lv_special.setOnItemClickListener(onItemClickListener);
        // `handlerlistener` receives every message sent to this handler, including the share image
        // result.
        safeHandler = new ViewRenderCommonActivity.SafeHandler(_container_, handlerlistener);
    }

    @Override
    public void rend() {
        String title = getIntent().getStringExtra("title");
        // A notification id of 0 means the screen was not opened from a notification, so no
        // notification cleanup is done.
        final int notiid = getIntent().getIntExtra("notiid", 0);
        specialId = getIntent().getLongExtra("itemid", 0);
        tb_special.setVisibility(View.VISIBLE, View.GONE);
        tb_special.setTitleText(title);
        tb_special.setBtnLeftImage(R.mipmap.public_title_back);
        // The banner height comes from a dimension resource and the width is derived from it.
        image_height = getResources().getDimensionPixelSize(R.dimen.resource_index_banner_height);
        image_width = (int) (image_height * 2.5);
        //取消标题栏消息
        if (notiid > 0) {
            mapp.notifierCancel(notiid);
            // Marks the stored `PushMsg` rows with this notification id as read, then posts a
            // hot-dot event so that indicator can refresh.
            mapp.DbSave(PushMsg.class, "readed = 1", "notiid = " + notiid); //修改标题栏消息状态为已读
            postEvent(new UIHotDotEvent(4));
        }
        // The adapter starts with an empty list; `reslistener.render` later replaces its contents
        // with the sub-documents.
        List<Resource> m_list = new ArrayList<Resource>();
        m_adapter = new ResourceAdapter(_context_, _container_, mapp, m_list, false, false);
        lv_special.setAdapter(m_adapter);
    }

    @Override
    public void post() {
        loadData();
    }

    @Override
    public void _destroy() {
        super._destroy();
        // Every task this screen can start is cancelled, so no `render` callback touches views
        // after destruction.
        destory_getSpecialResources();
        destory_getSpecialCommentCount();
        destroy_postfavdirs();
        destroy_favorite();
        destroy_unfavorite();
        destroy_praise();
        destroy_unpraise();
        _destroy_logout();
    }

    @Override
    public void cancel_loaddata() {
        // Cancels the same set of tasks as `_destroy`.
        super.cancel_loaddata();
        destory_getSpecialResources();
        destory_getSpecialCommentCount();
        destroy_postfavdirs();
        destroy_favorite();
        destroy_unfavorite();
        destroy_praise();
        destroy_unpraise();
        _destroy_logout();
    }

    private void loadData() {
        // Favorite folders are only fetched for a common or third-party login;
        // `action_exec_favorite` uses the cached folders to choose between favoriting directly and
        // opening the folder chooser.
        if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
            execute_postfavdirs();
        }
        execute_getSpecialResources(specialId);
    }

    @SuppressWarnings("deprecation")
    private void setBottomIcon(TextView tv_bottom, int imgId) {
        // `setCompoundDrawables` uses the drawable's existing bounds, so they are set to its
        // minimum size first; otherwise the icon could draw at zero size. The icon goes in the top
        // slot, above the label text.
        Drawable drawable = ContextCompat.getDrawable(_context_, imgId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            tv_bottom.setCompoundDrawables(null, drawable, null, null);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rapid repeat taps on the same view are dropped, which keeps a double tap from
            // sending two praise or favorite requests.
            if (PlayerTimeUtils.isFastDoubleClick(v)) return;
            switch (v.getId()) {
                case R.id.title_left_btn: /* 返回按钮 */
                    finish();
                    break;
                case R.id.bt_reload: /* 重新加载 */
                    loadData();
                    break;
                case R.id.iv_special_top: /* 回顶部 */
                    // Switching stack-from-bottom on and then off makes the list lay out again
                    // from its first row, which jumps it to the top; the button is then hidden.
                    if (!lv_special.isStackFromBottom()) {
                        lv_special.setStackFromBottom(true);
                    }
                    lv_special.setStackFromBottom(false);
                    iv_special_top.setVisibility(View.GONE);
                    break;
                case R.id.tv_special_comment:
                    // The comment screen only opens when a real resource id was passed in.
                    if (specialId > 0) {
                        Intent intent_comment = new Intent(_context_, CResourceCommentActivity.class);
                        intent_comment.putExtra("res_id", specialId);
                        startActivity(intent_comment);
                    }
                    break;
                case R.id.tv_special_praise:
                    action_exec_praise();
                    break;
                case R.id.tv_special_favorite:
                    action_exec_favorite();
                    break;
                case R.id.tv_special_share:
                    action_exec_share();
                    break;
                default:
                    break;
            }
        }

    };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Position 0 is the header view, so the top button hides whenever the header is
            // visible. It only appears once the adapter holds at least four items, so short lists
            // never show it.
            if (lv_special.getFirstVisiblePosition() == 0) {
                iv_special_top.setVisibility(View.GONE);
            } else if (m_adapter.getCount() >= 4) {
                iv_special_top.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The header was added without data, so tapping it returns null here and the tap is
            // ignored; only sub-document rows are handled.
            Object object = parent.getItemAtPosition(position);
            if (object != null) {
                Resource resource = (Resource) object;
                //保存阅读记录
                setResRead(resource.getResid(), mapp.getUserId_2());
                //修改已阅读样式
                CResourceSpecialActivity.setReadedColor(_context_, view, resource);
                // Type 0 opens the viewer with the author flag set when the author id is non-zero,
                // type 5 opens it without that flag, and type 2 opens a series screen. Any other
                // type opens the viewer only when it has a non-empty web URL.
                switch (resource.getDoctype()) {
                    case 0:
                        //原创文章
                        ViewerShow(resource.getWeburl(), false, resource.getTitle(),
                                true, resource.getAuthoruserid() != 0, resource.getResid(), -1);
                        break;
                    case 5:
                        ViewerShow(resource.getWeburl(), false, resource.getTitle(), true, false, resource.getResid(), -1);
                        break;
                    case 2:
                        //专题
                        SeriesShow(resource.getTitle(), resource.getResid(), -1);
                        break;
                    default:
                        //其他文档类型
                        if (StringUtils.NotEmpty(resource.getWeburl()))
                            ViewerShow(resource.getWeburl());
                        break;
                }
                //资源统计
                postPageClickEvent(view);
            }
        }
    };
    //获取收藏目录列表
    private AsyncTask<Object, Void, FavorFolderResult> task_favdirpager;
    /**
     * True while no folder request is in flight; `execute_postfavdirs` clears it before starting,
     * and `render` sets it again, so overlapping requests are not started.
     */
    private boolean m_is_dir_loaded = true;
    private Listener<FavorFolderResult> lstn_favdirpager = new Listener<FavorFolderResult>() {

        @Override
        public void preload(Object... params) throws ZuvException {
        }

        @Override
        public FavorFolderResult loading() throws ZuvException {
            // Asks for page 0 with up to 200 folders, so only the first 200 folders reach the
            // cache.
            String _url = mapp.getApisURL("/pskb/users/favorfolders");
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("pagenum", 0);
            _params.put("pagesize", 200);
            ProviderCaller<FavorFolderResult> caller = mapp.getCaller();
            return caller.get(_url, _params, FavorFolderResult.class);
        }

        @Override
        public void render(FavorFolderResult result) {
            // The flag is reset before any result check, so a null or failed response still allows
            // a later retry.
            m_is_dir_loaded = true;
            if (result != null) {
                // An invalid token logs the user out only when `UserLogonShow` also returns true;
                // otherwise a successful result is cached.
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (result != null && result.isSuccess() && result.getData() != null) {
                    // `action_exec_favorite` reads this cache back under the same two keys.
                    mapp.VarSave("fav_dirs", "fav_dirs_identity", result.getData().getItems());
                }
            }
        }
    };

    protected void execute_postfavdirs() {
        // The request only starts when no earlier one is still pending.
        if (m_is_dir_loaded) {
            m_is_dir_loaded = false;
            task_favdirpager = new ProviderConnector<FavorFolderResult>(_context_, lstn_favdirpager).execute();
        }
    }

    protected void destroy_postfavdirs() {
        if (task_favdirpager != null) {
            // The log records whether the task was still running; `cancel(true)` also interrupts
            // its worker thread.
            logger.debug("runing : " + (task_favdirpager.getStatus() == AsyncTask.Status.RUNNING));
            task_favdirpager.cancel(true);
        }
    }

    //获取专题详情
    AsyncTask<Object, Void, ResourceSpecial> task_getSpecialResources;
    private Listener<ResourceSpecial> reslistener = new Listener<ResourceSpecial>() {
        // Shadows the activity field; `preload` sets it from the single argument that
        // `execute_getSpecialResources` passes.
        private long specialId; //resid

        @Override
        public void preload(Object... params) throws ZuvException {
            // Exactly one `Long` argument is required; any other count raises error code 101
            // before the request is made.
            if (params == null || params.length != 1) throw new ZuvException("参数错误.", 101);
            specialId = (Long) params[0];
        }

        @Override
        public ResourceSpecial loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/docs/details");
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("resid", specialId);
            ProviderCaller<ResourceSpecial> caller = mapp.getCaller();
            return caller.get(_url, _params, ResourceSpecial.class);
        }

        @Override
        public void render(ResourceSpecial result) {
            // When rows already exist, the loading or message view is hidden so a reload does not
            // cover the current list.
            if (m_adapter.getCount() > 0) this.hide();
            if (result != null) {
                if (!result.isSuccess()) {
                    CResourceSpecialActivity.this.toast(result.getDescription());
                } else {
                    if (result.getData() == null) {
                        this.message(getString(R.string.special_nodata), R.mipmap.icon_emptyview_null);
                    } else {
                        String title = result.getData().getTitle();
                        String iconfile = result.getData().getIconfile();
                        String brief = result.getData().getBrief();
                        _share_title = title;
                        // The share content is the title cut to 30 characters: a 45-character
                        // title keeps its first 30, a 12-character title stays whole, and an empty
                        // title becomes a single space.
                        _share_content = StringUtils.NotEmpty(_share_title) ? _share_title.substring(0, DEFAULT_SHARE_LENGTH > _share_title.length() ? _share_title.length() : DEFAULT_SHARE_LENGTH) : " ";
                        // The share thumbnail is requested at 96 x 96; with no icon file it stays
                        // null, so `action_exec_share` falls back to the default image URL.
                        _share_imageurl = StringUtils.NotEmpty(iconfile) ? mapp.getImageURL(iconfile, 1, 96, 96) : null;
                        _share_url = result.getData().getShareurl();

                        if (StringUtils.NotEmpty(iconfile)) {
                            // The banner is requested at the size computed in `rend`, and Glide
                            // shows the default special background if the load fails.
                            String filepath = mapp.getImageURL(iconfile, 1, image_width, image_height);
                            Glide.with(_container_).load(filepath).error(R.mipmap.bg_special_default).into(iv_special);
                        } else {
                            Glide.with(_container_).load(R.mipmap.bg_special_default).into(iv_special);
                        }
                        if (StringUtils.NotEmpty(title)) {
                            tb_special.setTitleText(title);
                        }
                        tv_special_content.setText(brief);
                        tv_special_ccount.setText(getCount(result.getData().getCommentcnt()));

                        // A non-zero id means the current user has already praised the item. Only
                        // then does the icon switch to its clicked state; a zero id leaves the
                        // icon as it was.
                        flowerId = result.getData().getMyflowerid();
                        if (flowerId != 0) {
                            setBottomIcon(tv_special_praise, R.mipmap.icon_res_praise_click);
                        }

                        tv_special_pcount.setText(getCount(result.getData().getFlowercnt()));

                        favoriteId = result.getData().getMyfavorid();
                        if (favoriteId != 0) {
                            setBottomIcon(tv_special_favorite, R.mipmap.icon_res_favorite_click);
                        }

                        tv_special_fcount.setText(getCount(result.getData().getFavorcnt()));

                        // Each sub-document is copied field by field into a `Resource` for the
                        // shared adapter, with an empty string passed for one constructor
                        // argument.
                        List<ResourceSpecial.Data> s_list = result.getData().getSubdocs();
                        List<Resource> reslist = new ArrayList<Resource>();
                        if (s_list != null && s_list.size() > 0) {
                            // The article count text is only set when there are sub-documents.
                            tv_special_count.setText(
                                    "本专题共有" + s_list.size() + "篇文章");
                            for (ResourceSpecial.Data m_data : s_list) {
                                m_data.getAllcats();
                                Resource item = new Resource(m_data.getReadcnt(), m_data.getFavorcnt(), m_data.getResid(),
                                        m_data.getAlltags(), m_data.getFlowercnt(), m_data.getCommentcnt(), m_data.getSharecnt(),
                                        m_data.getTitle(), m_data.getUpdatetime(), m_data.getWeburl(), m_data.getBrief(), m_data.getAllcats(),
                                        m_data.getIconfile(), m_data.getFormat(), m_data.getContent(), m_data.getMyfavorid(),
                                        m_data.getMyflowerid(), m_data.getType(), m_data.getShareurl(),
                                        m_data.getDoctype(), m_data.getRedirect(), m_data.getShowstyle(),
                                        m_data.getAuthoruserid(), m_data.getAuthorname(),
                                        m_data.getAuthordescription(), m_data.getAuthoriconfile(),
                                        m_data.issubscribed(), m_data.getPictures(), m_data.getAuthorschool(),
                                        m_data.getVideocnt(), m_data.getSrctype(), m_data.getResobjid(),
                                        m_data.getPoststatus(), m_data.getPoststatusmsg(), "", m_data.getQualitystatus(), m_data.getViplevel(),
                                        m_data.getChargeflag());
                                reslist.add(item);
                            }
                        }
                        // The adapter contents are always replaced, even with an empty list, and
                        // the message view is hidden only when rows exist.
                        m_adapter.replaceAll(reslist);
                        m_adapter.notifyDataSetChanged();
                        if (m_adapter.getCount() > 0) this.hide();

                    }
                }
            }
        }
    };

    protected void execute_getSpecialResources(long specialId) {
        // The message view is attached before starting, so the listener's `hide` and `message`
        // calls in `render` act on `ld_special`.
        reslistener.setMessageView(ld_special);
        task_getSpecialResources = new ProviderConnector<ResourceSpecial>(
                _context_, reslistener)
                .execute(Long.valueOf(specialId));
    }

    protected void destory_getSpecialResources() {
        if (task_getSpecialResources != null) {
            logger.debug("runing : " + (task_getSpecialResources.getStatus() == AsyncTask.Status.RUNNING));
            task_getSpecialResources.cancel(true);
        }
    }

    /**
     * On success the image URL is the redirect target read by the share thread. On failure the
     * unresolved `_share_imageurl` is used. Either way the share dialog opens with a new
     * `PlatListener`.
     */
    private ViewRenderHandlerListener handlerlistener = new ViewRenderHandlerListener() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHARE_IMAGE_CALLBACK_MSG_SUCCESS:
                    String imageurl = (String) msg.obj;
                    ShareSDKUtils.showShare(new PlatListener(), _context_, _share_title, _share_content, imageurl, _share_url);
                    break;
                case SHARE_IMAGE_CALLBACK_MSG_FAILURE:
                    ShareSDKUtils.showShare(new PlatListener(), _context_, _share_title, _share_content, _share_imageurl, _share_url);
                    break;
            }
        }
    };

    private void action_exec_share() {
        // Each empty share field gets a fallback: the content falls back to the title, which has
        // already received its own default.
        if (StringUtils.IsEmpty(_share_title)) {
            _share_title = SHARE_TITLE;
        }
        if (StringUtils.IsEmpty(_share_content)) {
            _share_content = _share_title;
        }
        if (StringUtils.IsEmpty(_share_url)) {
            _share_url = SHARE_URL;
        }
        if (StringUtils.IsEmpty(_share_imageurl)) {
            _share_imageurl = SHARE_IAMGE_URL;
        }
        // 解析分享图片的重定向地址后再分享
        new Thread() {
            @Override
            public void run() {
                try {
                    IHttpConn.Response response = HttpConn.connect(_share_imageurl).followRedirects(false).head();
                    final int status = response.statusCode();
                    if (status == 301 || status == 302) {
                        final String url = response.header("Location");
                        // The message goes through `safeHandler`, so the share dialog is opened
                        // from `handlerlistener` rather than from this worker thread.
                        safeHandler.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_SUCCESS, url).sendToTarget();
                    } else {
                        safeHandler.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_FAILURE).sendToTarget();
                    }
                } catch (IOException e) {
                    safeHandler.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_FAILURE).sendToTarget();
                }
            }
        }.start();
    }

    //favorite resource
    private long flowerId = 0, favoriteId = 0;
    /**
     * Handle for the favorite request; `destroy_favorite` cancels it.
     */
    private AsyncTask<Object, Void, RspFavoriteIDResult> task_favorite;
    /**
     * Favorites one resource with a JSON POST of its id. On success it posts `RefreshFavsEvent`, a
     * type this class also handles by re-fetching the details, then records the new favorite id
     * and count.
     */
    private Listener<RspFavoriteIDResult> lstn_favorite = new Listener<RspFavoriteIDResult>() {
        private long _resid_;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) throw new ZuvException("参数错误.", 101);
            // The resource id comes from the single `Long` argument passed by `execute_favorite`.
            _resid_ = (Long) params[0];
        }

        @Override
        public RspFavoriteIDResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/users/favors");
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("resid", _resid_);
            ProviderCaller<RspFavoriteIDResult> caller = mapp.getCaller();
            return caller.post_json(_url, _params, RspFavoriteIDResult.class);
        }

        @Override
        public void render(RspFavoriteIDResult result) {
            if (result != null) {
                // Same order of checks as the other listeners: token expiry first, then a server
                // error toast, then the success path.
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    CResourceSpecialActivity.this.toast(result.getDescription());
                } else {
                    if (result.getData() != null) {
                        postEvent(new RefreshFavsEvent(0, true, result.getData().getFavorid(), result.getData().getNewcount()));
                        favoriteId = result.getData().getFavorid();
                        logger.debug("favoriteId=" + favoriteId);
                        tv_special_fcount.setText(getCount(result.getData().getNewcount()));
                        setBottomIcon(tv_special_favorite, R.mipmap.icon_res_favorite_click);
                    }
                }
            }
        }
    };

    @SuppressWarnings("unchecked")
    private void action_exec_favorite() {
        // Users who are not logged in, or logged in anonymously, get the login prompt instead of a
        // request.
        if (!mapp.isLogin() || mapp.isAnonyLogin()) {
            this.UserLogonShow();
        } else {
            logger.info("[favoriteId]:" + favoriteId);
            // With no favorite yet, cached folders send the user to the folder chooser with this
            // resource id and source 0; an empty cache favorites directly. An existing favorite is
            // removed by its id.
            if (favoriteId == 0) {
                // This cast relies on the cache holding the folder item list that
                // `lstn_favdirpager` stores.
                List<FavorFolderResult.FavorFolderItem> dirs_cache = (List<FavorFolderResult.FavorFolderItem>) mapp.VarLoad("fav_dirs", "fav_dirs_identity");
                if (dirs_cache == null || dirs_cache.isEmpty()) {
                    execute_favorite(specialId);
                } else {
                    Intent intent = new Intent(this, FavDirsChooserActivity.class);
                    intent.putExtra("res_id", specialId);
                    intent.putExtra("fav_from", 0);
                    this.startActivity(intent);
                }
            } else {
                execute_unfavorite(favoriteId);
            }
        }
    }

    protected void execute_favorite(long resid) {
        // A new task is created on each call, and the field keeps only the latest one for
        // cancellation.
        task_favorite = new ProviderConnector<RspFavoriteIDResult>(_context_, lstn_favorite)
                .execute(Long.valueOf(resid));
    }

    protected void destroy_favorite() {
        if (task_favorite != null) {
            logger.debug("runing : " + (task_favorite.getStatus() == AsyncTask.Status.RUNNING));
            task_favorite.cancel(true);
        }
    }

    //unfavorite resource
    private AsyncTask<Object, Void, ResDelFavoriteResult> task_unfavorite;
    /**
     * Removes a favorite by sending DELETE to the favors URL with the favorite id appended.
     */
    private Listener<ResDelFavoriteResult> lstn_unfavorite = new Listener<ResDelFavoriteResult>() {
        private long _favoriteid_;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) throw new ZuvException("参数错误.", 101);
            _favoriteid_ = (Long) params[0];
        }

        @Override
        public ResDelFavoriteResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/users/favors/" + _favoriteid_);
            ProviderCaller<ResDelFavoriteResult> caller = mapp.getCaller();
            return caller.delete(_url, null, ResDelFavoriteResult.class);
        }

        @Override
        public void render(ResDelFavoriteResult result) {
            if (result != null) {
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    CResourceSpecialActivity.this.toast(result.getDescription());
                } else {
                    // The id is cleared before the event is posted, so the event carries 0 as the
                    // favorite id.
                    favoriteId = 0;
                    postEvent(new RefreshFavsEvent(0, true, favoriteId, result.getData().getNewcount()));
                    tv_special_fcount.setText(getCount(result.getData().getNewcount()));
                    // The icon returns to its normal state, so the next tap favorites again.
                    setBottomIcon(tv_special_favorite, R.mipmap.icon_res_favorite_normal);
                }
            }
        }
    };

    protected void execute_unfavorite(long favoriteid) {
        task_unfavorite = new ProviderConnector<ResDelFavoriteResult>(_context_, lstn_unfavorite)
                .execute(Long.valueOf(favoriteid));
    }

    protected void destroy_unfavorite() {
        if (task_unfavorite != null) {
            logger.debug("runing : " + (task_unfavorite.getStatus() == AsyncTask.Status.RUNNING));
            task_unfavorite.cancel(true);
        }
    }

    //praise resource
    private AsyncTask<Object, Void, ResPraiseIDResult> task_praise;
    /**
     * A praise is posted to the comments endpoint as an empty comment flagged as a flower. The
     * returned comment id becomes `flowerId`, which unpraise later deletes.
     */
    private Listener<ResPraiseIDResult> lstn_praise = new Listener<ResPraiseIDResult>() {
        private long _resid_;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) throw new ZuvException("参数错误.", 101);
            _resid_ = (Long) params[0];
        }

        @Override
        public ResPraiseIDResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/docs/comments");
            Map<String, Object> _params = new TreeMap<>();
            _params.put("resid", _resid_);
            _params.put("content", "");
            _params.put("isflower", true);
            ProviderCaller<ResPraiseIDResult> caller = mapp.getCaller();
            return caller.post_json(_url, _params, ResPraiseIDResult.class);
        }

        @Override
        public void render(ResPraiseIDResult result) {
            if (result != null) {
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    CResourceSpecialActivity.this.toast(result.getDescription());
                } else {
                    if (result.getData() != null) {
                        // Saving the comment id here is what turns the next tap on the praise
                        // button into an unpraise.
                        flowerId = result.getData().getComid();
                        logger.debug("flowerId=" + flowerId);
                        tv_special_pcount.setText(getCount(result.getData().getNewcount()));
                        setBottomIcon(tv_special_praise, R.mipmap.icon_res_praise_click);
                    }
                }
            }
        }
    };

    /**
     * Same login check as favoriting. A zero `flowerId` praises the resource, and any other value
     * deletes that praise.
     */
    private void action_exec_praise() {
        if (!mapp.isLogin() || mapp.isAnonyLogin()) {
            this.UserLogonShow();
        } else {
            logger.info("[flowerId]:" + flowerId);
            if (flowerId == 0) {
                execute_praise(specialId);
            } else {
                execute_unpraise(flowerId);
            }
        }
    }

    protected void execute_praise(long resid) {
        task_praise = new ProviderConnector<ResPraiseIDResult>(_context_, lstn_praise)
                .execute(Long.valueOf(resid));
    }

    protected void destroy_praise() {
        if (task_praise != null) {
            logger.debug("runing : " + (task_praise.getStatus() == AsyncTask.Status.RUNNING));
            task_praise.cancel(true);
        }
    }

    //unpraise resource
    private AsyncTask<Object, Void, ResDelPraiseResult> task_unpraise;
    /**
     * Removes a praise by sending DELETE to the comments URL with the flower (comment) id
     * appended.
     */
    private Listener<ResDelPraiseResult> lstn_unpraise = new Listener<ResDelPraiseResult>() {
        private long _flowerid_;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) throw new ZuvException("参数错误.", 101);
            _flowerid_ = (Long) params[0];
        }

        @Override
        public ResDelPraiseResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/docs/comments/" + _flowerid_);
            ProviderCaller<ResDelPraiseResult> caller = mapp.getCaller();
            return caller.delete(_url, null, ResDelPraiseResult.class);
        }

        @Override
        public void render(ResDelPraiseResult result) {
            if (result != null) {
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    CResourceSpecialActivity.this.toast(result.getDescription());
                } else {
                    // Clearing the id makes the next tap praise again.
                    flowerId = 0;
                    tv_special_pcount.setText(getCount(result.getData().getNewcount()));
                    setBottomIcon(tv_special_praise, R.mipmap.icon_res_praise_normal);
                }
            }
        }
    };

    protected void execute_unpraise(long flowerid) {
        task_unpraise = new ProviderConnector<ResDelPraiseResult>(_context_, lstn_unpraise)
                .execute(Long.valueOf(flowerid));
    }

    protected void destroy_unpraise() {
        if (task_unpraise != null) {
            logger.debug("runing : " + (task_unpraise.getStatus() == AsyncTask.Status.RUNNING));
            task_unpraise.cancel(true);
        }
    }

    //获取专题评论数及点赞、收藏状态
    private AsyncTask<Object, Void, ResourceSpecial> task_getSpecialCommentCount;
    /**
     * Calls the same details endpoint as `reslistener` but only refreshes the bottom bar. Both
     * icons are set explicitly to clicked or normal, so they can also revert after a change made
     * on another screen.
     */
    private Listener<ResourceSpecial> getCommentCountListener = new Listener<ResourceSpecial>() {
        private long _specialId;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) throw new ZuvException("参数错误.", 101);
            _specialId = (Long) params[0];
        }

        @Override
        public ResourceSpecial loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/docs/details");
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("resid", _specialId);
            ProviderCaller<ResourceSpecial> caller = mapp.getCaller();
            return caller.get(_url, _params, ResourceSpecial.class);
        }

        @Override
        public void render(ResourceSpecial result) {
            if (result != null) {
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    CResourceSpecialActivity.this.toast(result.getDescription());
                } else {
                    if (result.getData() != null) {
                        tv_special_ccount.setText(getCount(result.getData().getCommentcnt()));
                        // Both ids are overwritten from the server, so local toggle state follows
                        // the latest details response.
                        flowerId = result.getData().getMyflowerid();
                        setBottomIcon(tv_special_praise,
                                flowerId > 0 ? R.mipmap.icon_res_praise_click : R.mipmap.icon_res_praise_normal);
                        tv_special_pcount.setText(getCount(result.getData().getFlowercnt()));
                        favoriteId = result.getData().getMyfavorid();
                        setBottomIcon(tv_special_favorite,
                                favoriteId > 0 ? R.mipmap.icon_res_favorite_click : R.mipmap.icon_res_favorite_normal);
                        tv_special_fcount.setText(getCount(result.getData().getFavorcnt()));
                    }
                }
            }
        }
    };

    protected void execute_getSpecialCommentCount(long specialId) {
        // Each call starts a fresh task, and the field keeps the latest one for cancellation.
        task_getSpecialCommentCount = new ProviderConnector<ResourceSpecial>(_context_, getCommentCountListener)
                .execute(Long.valueOf(specialId));
    }

    protected void destory_getSpecialCommentCount() {
        if (task_getSpecialCommentCount != null) {
            logger.debug("runing : " + (task_getSpecialCommentCount.getStatus() == AsyncTask.Status.RUNNING));
            task_getSpecialCommentCount.cancel(true);
        }
    }

    public void onEventMainThread(RefreshFavsEvent event) {
        // Favorite changes, including the ones this screen posts, re-fetch the counts and icon
        // states.
        execute_getSpecialCommentCount(specialId);
    }

    public void onEventMainThread(RefreshCommentcountEvent event) {
        // A comment count change re-fetches the details so the comment total updates.
        execute_getSpecialCommentCount(specialId);
    }

    @Override
    public void onEventMainThread(UserLogonedEvent event) {
        logger.trace("user logon");
        User user = event.getData();
        // Events for login type 3 are ignored. For any other login type, the folder cache and the
        // bottom-bar state are both reloaded.
        if (user != null && user.getLoginType() != 3) {
            execute_postfavdirs();
            execute_getSpecialCommentCount(specialId);
        }
    }

    @Override
    public void onEventMainThread(UserLogoffedEvent event) {
        logger.trace("user logout");
        User user = event.getData();
        // Logout uses the same refresh path; here `execute_postfavdirs` runs without the login
        // check that `loadData` applies.
        if (user != null && user.getLoginType() != 3) {
            execute_postfavdirs();
            execute_getSpecialCommentCount(specialId);
        }
    }

    //点赞、收藏显示
    private String getCount(int count) {
        // 0 becomes an empty string, values up to 999 are shown as-is, and anything larger is
        // capped: 1500 shows "999". Negative values pass through as numbers.
        String scount = "";
        if (count != 0) {
            if (count > 999) {
                scount = "999";
            } else {
                scount = String.valueOf(count);
            }
        }
        return scount;
    }

    /**
     * Forwards each share SDK callback through `UIHandler.sendMessage` to its own `handleMessage`,
     * so the result toasts are shown from there rather than inside the callback.
     */
    private class PlatListener implements PlatformActionListener, Handler.Callback {
        /**
         * These codes are only read by this listener's `handleMessage`, separate from the
         * activity's share-image codes.
         */
        private static final int SHARE_CALLBACK_MSG_CANCEL = 0x11;
        private static final int SHARE_CALLBACK_MSG_COMPLETE = 0x12;
        private static final int SHARE_CALLBACK_MSG_ERROR = 0x13;

        @Override
        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
            logger.info("onComplete");
            Message msg = new Message();
            msg.what = SHARE_CALLBACK_MSG_COMPLETE;
            msg.obj = plat;
            UIHandler.sendMessage(msg, this);
        }

        @Override
        public void onError(Platform plat, int action, Throwable t) {
            logger.info("onError");
            logger.error(t.getMessage());
            Message msg = new Message();
            msg.what = SHARE_CALLBACK_MSG_ERROR;
            msg.obj = plat;
            UIHandler.sendMessage(msg, this);
        }

        @Override
        public void onCancel(Platform plat, int action) {
            logger.info("onCancel");
            Message msg = new Message();
            msg.what = SHARE_CALLBACK_MSG_CANCEL;
            msg.obj = plat;
            UIHandler.sendMessage(msg, this);
        }

        @Override
        public boolean handleMessage(Message msg) {
            logger.info("handleMessage");
            switch (msg.what) {
                case SHARE_CALLBACK_MSG_CANCEL:
                    CResourceSpecialActivity.this.toast("用户取消");
                    break;
                case SHARE_CALLBACK_MSG_COMPLETE:
                    CResourceSpecialActivity.this.toast("分享成功");
                    // A share statistic is posted only for a real resource id.
                    if (specialId > 0)
                        postStatShareEvent(String.valueOf(specialId));
                    break;
                case SHARE_CALLBACK_MSG_ERROR:
                    CResourceSpecialActivity.this.toast("分享失败");
                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled, including unknown codes.
            return true;
        }
    }
}

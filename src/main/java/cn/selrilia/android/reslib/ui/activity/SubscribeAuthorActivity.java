/*
 * Shows one author's subscription page: a list header with avatar, name, subscriber count,
 * description and a subscribe toggle, above a paged list of that author's resources. The author id
 * comes from the launching intent, and loadData starts two background requests through
 * ProviderConnector: one for the author info and one for a page of resources. Each Listener checks
 * its parameters in preload, builds the request in loading and updates the views in render.
 * Subscribe and unsubscribe results go through subscribeHandler, which sets subscribestate and
 * subscribeChanged; leaving by either back path then posts refresh events for other screens.
 * Sharing resolves the image URL on a worker thread and opens the share dialog through
 * shareHandler.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import cn.selrilia.android.reslib.event.RefreshAuthorInfoEvent;
import cn.selrilia.android.reslib.event.RefreshAuthorListEvent;
import cn.selrilia.android.reslib.event.RefreshSubscribeListEvent;
import cn.selrilia.android.reslib.event.StatEvent;
import cn.selrilia.android.reslib.event.UIPostEvent;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.adapter.ResourceAdapter;
import cn.selrilia.android.reslib.ui.result.ResourcePager;
import cn.selrilia.android.reslib.ui.result.SubscribeAuthorInfo;
import cn.selrilia.android.reslib.ui.result.SubscribeResult;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.ShareSDKUtils;
import cn.selrilia.android.widget.clistview.CListView;
import cn.selrilia.android.widget.extextview.ExpandableTextView;

import com.bumptech.glide.Glide;
import com.mob.tools.utils.UIHandler;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 订阅号主页
 */
public class SubscribeAuthorActivity extends CBaseCommonActivity{
    private final static Logger logger = LoggerFactory.getLogger(SubscribeAuthorActivity.class);
    /**
     * Fallback share values; action_exec_share uses each one only when the matching _share_ field
     * is still empty after the author info has loaded.
     */
    private static final String SHARE_TITLE = "TA的订阅号";
    private static final String SHARE_CONTENT = "幼师宝典作者";
    private static final String SHARE_URL = "http://www.share-site.example";
    private static final String SHARE_IAMGE_URL = "http://files.share-site.example/2015/11/DBCC044F-A2E6-3C8A-7A3E-FB179B66FBB7.png";

    /**
     * What codes for shareHandler: success carries the resolved image URL in obj, and failure
     * carries nothing.
     */
    private static final int SHARE_IMAGE_CALLBACK_MSG_SUCCESS = 4113;
    private static final int SHARE_IMAGE_CALLBACK_MSG_FAILURE = 4114;

    /**
     * What codes that PlatListener sends to itself through UIHandler; each one picks a toast in
     * its handleMessage.
     */
    private static final int SHARE_CALLBACK_MSG_CANCEL = 17;
    private static final int SHARE_CALLBACK_MSG_COMPLETE = 18;
    private static final int SHARE_CALLBACK_MSG_ERROR = 19;

    /**
     * What codes for subscribeHandler. SUBSCRIBE_FAIL is sent after a successful unsubscribe and
     * means "not subscribed now", not a failed request.
     */
    private static final int SUBSCRIBE_SUCCESS = 1638;
    private static final int SUBSCRIBE_FAIL = 2184;

    /**
     * Longest title kept whole; longer titles are cut to MAX_TITLE_LEN - 3 characters plus "...",
     * so they come out at exactly this length.
     */
    private static final int MAX_TITLE_LEN = 10;

    /**
     * Handles to the last task started of each kind, kept only so that _destroy and
     * cancel_loaddata can cancel them; each one stays null until its first execute.
     */
    AsyncTask<Object, Void, SubscribeAuthorInfo> task_getSubscribeAuthorInfo;
    AsyncTask<Object, Void, ResourcePager> task_getAuthorResources;
    AsyncTask<Object, Void, SubscribeResult> task_subscribe;
    AsyncTask<Object, Void, Result> task_cancelsubscribe;

    private TitleBar tb_subscribeauthor;
    private CListView lv_subscribeauthor;
    private CMessageView ld_subscribeauthor;
    private ImageView iv_subscribeauthor_top;

    private CircleImageView ci_subscribeauthor_avatar;
    private TextView tv_subscribeauthor_subcount;
    private TextView tv_subscribeauthor_subscribe;
    private TextView tv_subscribeauthor_name;
    private ExpandableTextView expand_text_view;

    // 分享内容
    private String _share_title;
    /**
     * Filled by the author-info render and defaulted in action_exec_share; they are read later, on
     * the handler thread, when the share dialog opens.
     */
    private String _share_content;
    private String _share_url;
    private String _share_imageurl;

    private ResourceAdapter madapter;
    private long authoruserid;
    /**
     * Number of pages already shown, recomputed from the adapter count after each successful load;
     * a load-more asks for this page index next.
     */
    private int pageNum = 0;
    private int pageSize = 10;
    /**
     * Whether the signed-in user follows this author, as last reported by the server; it decides
     * the button label, its colours and which request a click sends.
     */
    private boolean subscribestate = false;
    /**
     * Set once any subscription change or author refresh happens; both back paths post refresh
     * events only when it is true.
     */
    private boolean subscribeChanged = false;

    private ViewRenderCommonActivity.SafeHandler subscribeHandler;
    private ViewRenderCommonActivity.SafeHandler shareHandler;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves the title bar buttons, the reload button of the loading view and
            // the back-to-top image, dispatched by view id.
            switch (v.getId()) {
                case R.id.title_left_btn: // 返回
                    // Other screens are told to refresh only if the subscription changed here, so
                    // an unchanged visit costs no reloads.
                    if (subscribeChanged) {
                        postEvent(new RefreshAuthorListEvent(authoruserid, subscribestate, false));
                        postEvent(new RefreshSubscribeListEvent());
                        postEvent(new UIPostEvent(CViewerActivity.class));
                    }
                    finish();
                    break;
                case R.id.title_right_btn: // 分享
                    action_exec_share();
                    break;
                case R.id.bt_reload: // 重新加载
                    loadData();
                    break;
                case R.id.iv_subscribeauthor_top: //列表回顶部
                    // Turning stack-from-bottom on and then off forces the list to lay itself out
                    // again from its start; the code relies on this to jump to the top instead of
                    // scrolling there.
                    if (!lv_subscribeauthor.isStackFromBottom()) {
                        lv_subscribeauthor.setStackFromBottom(true);
                    }
                    lv_subscribeauthor.setStackFromBottom(false);
                    iv_subscribeauthor_top.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView pView, int pScrollState) {
            // The back-to-top image is hidden at the first position, and shown only once at least
            // one full page (pageSize items, 10) has been loaded. In between, its visibility is
            // left as it was.
            if(lv_subscribeauthor.getFirstVisiblePosition() == 0){
                iv_subscribeauthor_top.setVisibility(View.GONE);
            }
            else if(madapter.getCount() >= pageSize){
                iv_subscribeauthor_top.setVisibility(View.VISIBLE);
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position counts the list's header view, so getItemAtPosition gives null for rows
            // that are not resources, and such clicks are ignored.
            Object object = parent.getItemAtPosition(position);
            if(object != null){
                Resource resource = (Resource) object;
                // The item is marked read and recoloured before opening, so the row already looks
                // read when the user returns.
                setResRead(resource.getResid(), mapp.getUserId_2());
                setReadedColor(_context_, view, resource);
                // doctype 0 and 5 open the web viewer, and only type 0 passes whether the resource
                // has an author (authoruserid != 0). Type 2 opens the series screen. Any other
                // type opens the plain viewer only if it has a non-empty web URL.
                switch (resource.getDoctype()) {
                    case 0:
                        ViewerShow(resource.getWeburl(), false, resource.getTitle(), true,
                                resource.getAuthoruserid() != 0, resource.getResid(), -1);
                        break;
                    case 5:
                        ViewerShow(resource.getWeburl(), false, resource.getTitle(), true, false, resource.getResid(), -1);
                        break;
                    case 2:
                        SeriesShow(resource.getTitle(), resource.getResid(), -1);
                        break;
                    default:
                        if (StringUtils.NotEmpty(resource.getWeburl())) {
                            ViewerShow(resource.getWeburl());
                        }
                        break;
                }

                // Statistics and click events are posted for every resource clicked, even a
                // default-type item with no URL that opened nothing.
                postEvent(new StatEvent(5, 10, 0, resource.getResid(), null, 0, 0));
                postPageClickEvent(view);
            }
        }
    };

    private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Pull-to-refresh starts again from page 0 and lets loading more work again, since the
            // last page may have turned it off; refresh=true makes render replace the list instead
            // of appending.
            lv_subscribeauthor.setCanLoadMore(true);
            pageNum = 0;
            execute_getAuthorResources(authoruserid, pageNum, true);
        }
    };

    private CListView.OnLoadMoreListener onLoadMoreListener = new CListView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Asks for the page index held in pageNum. Example: after 20 items that is page 2,
            // while refresh=false makes render append the results.
            execute_getAuthorResources(authoruserid, pageNum, false);
        }
    };

    private ViewRenderHandlerListener subscribehandlerListener = new ViewRenderHandlerListener() {
        @Override
        public void handleMessage(Message message) {
            // Runs for messages from the subscribe and cancel renders. Any other what keeps the
            // state as it is, yet still marks it changed and redraws the button.
            switch (message.what) {
                case SUBSCRIBE_FAIL: // 取消订阅
                    subscribestate = false;
                    break;
                case SUBSCRIBE_SUCCESS: // 订阅
                    subscribestate = true;
                    break;
                default:
                    break;
            }
            subscribeChanged = true;
            // Not subscribed shows the add label and colour, and subscribed shows the cancel ones.
            // This block repeats the styling in the author-info render, so the two must be kept in
            // step.
            tv_subscribeauthor_subscribe.setText(getString(!subscribestate ? R.string.subscribe_add : R.string.subscribe_cancel));
            int bg = ContextCompat.getColor(_context_,!subscribestate ? R.color.subscribe_add_textcolor : R.color.subscribe_cancel_textcolor);
            tv_subscribeauthor_subscribe.setTextColor(bg);
            tv_subscribeauthor_subscribe.setBackgroundResource(subscribestate ? R.drawable.selector_subscribebutton_default
                    : R.drawable.selector_subscribebutton_pressed);
        }
    };

    private Listener<SubscribeAuthorInfo> listener = new Listener<SubscribeAuthorInfo>() {

        @Override
        public void preload(Object... params) throws ZuvException {

        }

        @Override
        public SubscribeAuthorInfo loading() throws ZuvException {
            // Only the activity's authoruserid is used, so this listener needs no parameters and
            // preload does nothing.
            String _url = mapp.getApisURL("/um/users/" + authoruserid + "/authorinfo");
            ProviderCaller<SubscribeAuthorInfo> caller = mapp.getCaller();
            return caller.get(_url, null, SubscribeAuthorInfo.class);
        }

        @Override
        public void render(final SubscribeAuthorInfo result) {
            boolean showSUbscribeButton = true;
            if (result != null) {
                // The checks run in order: an invalid token logs out, a failed result shows its
                // description, and only successful data fills the header. A null result changes
                // nothing.
                if (isTokenInvalid(result)) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else if (result.getData() != null) {
                    final SubscribeAuthorInfo.Data authorInfo = result.getData();
                    // 设置顶部分享按钮
                    if (StringUtils.NotEmpty(authorInfo.getShareurl())) {
                        tb_subscribeauthor.setBtnRight(getString(R.string.public_share));
                        tb_subscribeauthor.setBtnRightOnclickListener(onClickListener);
                        hide();
                    }
                    // Example: nickname "Lin" gives the title "Lin的订阅号". The content is the school
                    // name, or the description when the school name is empty.
                    _share_title = StringUtils.NotEmpty(authorInfo.getNickname()) ? authorInfo.getNickname() + "的订阅号": SHARE_TITLE;
                    _share_content = StringUtils.NotEmpty(authorInfo.getSchoolname()) ? authorInfo.getSchoolname() : authorInfo.getDescription();
                    _share_imageurl = mapp.getImageURL(authorInfo.getIconfile(), 1, 96, 96);
                    _share_url = authorInfo.getShareurl();

                    // 头像
                    if (StringUtils.NotEmpty(authorInfo.getIconfile())) {
                        // Glide loads the avatar into the circular view and falls back to the
                        // default user icon if the load fails; an empty icon file loads that icon
                        // directly.
                        Glide.with(_container_)
                                .load(mapp.getImageURL(authorInfo.getIconfile(), 1))
                                .error(R.mipmap.icon_logo_user_default)
                                .into(ci_subscribeauthor_avatar);
                    } else {
                        Glide.with(_container_)
                                .load(R.mipmap.icon_logo_user_default)
                                .into(ci_subscribeauthor_avatar);
                    }
                    // 姓名
                    tv_subscribeauthor_name.setText(authorInfo.getNickname());
                    // 订阅数
                    tv_subscribeauthor_subcount.setText(String.valueOf(authorInfo.getSubcount()));
                    // 描述
                    StringBuilder sb = new StringBuilder();
                    // The school name and the contact lines are shown only when ispub() is true.
                    // Example: school "A", ispub true, empty description, QQ "123" gives "A", then
                    // the no-description string, then "QQ: 123", on three lines.
                    String schoolname = authorInfo.getSchoolname();
                    if (StringUtils.NotEmpty(schoolname) && authorInfo.ispub()) {
                        sb.append(schoolname);
                        sb.append("\n");
                    }
                    String description = authorInfo.getDescription();
                    if (StringUtils.NotEmpty(description)) {
                        sb.append(description);
                    } else {
                        sb.append(getString(R.string.subscribe_author_description_null));
                    }

                    if (authorInfo.ispub()) {
                        if (StringUtils.NotEmpty(authorInfo.getQq())) {
                            sb.append("\n");
                            sb.append("QQ: ").append(authorInfo.getQq());
                        }
                        if (StringUtils.NotEmpty(authorInfo.getWx())) {
                            sb.append("\n");
                            sb.append("微信: ").append(authorInfo.getWx());
                        }
                        if (StringUtils.NotEmpty(authorInfo.getEmail())) {
                            sb.append("\n");
                            sb.append("E-mail: ").append(authorInfo.getEmail());
                        }
                    }
                    expand_text_view.setText(sb.toString());

                    // 当前登录用户id
                    User mUser = mapp.getUser_2();
                    // 是否显示订阅按钮
                    showSUbscribeButton = authorInfo.getUserid() == mUser.getUserId() ? false : true;
                    if (showSUbscribeButton) {
                        // 订阅状态
                        subscribestate = authorInfo.issubscribed();
                        // 按钮内容
                        tv_subscribeauthor_subscribe.setText(getString(!subscribestate ? R.string.subscribe_add : R.string.subscribe_cancel));
                        // 按钮前景色
                        int bg = ContextCompat.getColor(_context_,!subscribestate ? R.color.subscribe_add_textcolor : R.color.subscribe_cancel_textcolor);
                        tv_subscribeauthor_subscribe.setTextColor(bg);
                        // 按钮背景
                        tv_subscribeauthor_subscribe.setBackgroundResource(subscribestate ? R.drawable.selector_subscribebutton_default
                                : R.drawable.selector_subscribebutton_pressed);
                        // 按钮事件
                        tv_subscribeauthor_subscribe.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only a real, non-anonymous login may subscribe; anyone else is
                                // sent to the login screen and no request is made.
                                if (mapp.isLogin() && !mapp.isAnonyLogin()) {
                                    if (subscribestate) {
                                        logger.info("execute_cancelsubscribe");
                                        // The click only starts a request; subscribestate changes
                                        // later, when the render posts to subscribeHandler.
                                        execute_cancelsubscribe(authorInfo.getUserid());
                                    } else {
                                        logger.info("execute_subscribe");
                                        execute_subscribe(authorInfo.getUserid());
                                        // The statistics event goes with subscribe clicks only,
                                        // not with cancels, and is posted before the request has
                                        // any result.
                                        postStatSubscribeEvent(authorInfo.getUserid() + "");
                                    }
                                } else {
                                    UserLogonShow();
                                }
                            }
                        });
                    }
                    // Runs only for successful author data, so an error or a null result leaves
                    // the button's visibility as the layout set it.
                    tv_subscribeauthor_subscribe.setVisibility(showSUbscribeButton ? View.VISIBLE : View.INVISIBLE); //显示或隐藏订阅按钮
                }
            }
        }

    };

    /**
     * The empty-list view, inflated from its ViewStub the first time the list is empty and kept
     * here; a ViewStub can be inflated only once, so later times just make this view visible
     * again.
     */
    private View noDataView = null;
    private Listener<ResourcePager> reslistener = new Listener<ResourcePager>() {
        // These fields shadow the activity's own authoruserid and hold the values of the request
        // in progress, so render knows whether it was a refresh.
        private long authoruserid;
        private int pagenum;
        private boolean refresh;

        @Override
        public void preload(Object... params) throws ZuvException {
            // Expects exactly three values in execute order: Long author id, Integer page, Boolean
            // refresh; any other count throws ZuvException with code 101, and a wrong type fails
            // its cast.
            if (params == null || params.length != 3) {
                throw new ZuvException("参数错误.", 101);
            }
            authoruserid = ((Long) params[0]).longValue();
            pagenum = ((Integer) params[1]).intValue();
            refresh = ((Boolean) params[2]).booleanValue();
        }

        @Override
        public ResourcePager loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/docs/byauthor");
            // The TreeMap keeps the query keys in sorted order: pagenum, pagesize, sort, userid.
            // The request asks for the newest resources first.
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("userid", authoruserid);
            _params.put("pagenum", pagenum);
            _params.put("pagesize", pageSize);
            _params.put("sort", "new");
            ProviderCaller<ResourcePager> caller = mapp.getCaller();
            return caller.get(_url, _params, ResourcePager.class);
        }

        @Override
        public void render(final ResourcePager result) {

            // If the list already has items, the empty view and the loading view are hidden before
            // the result is checked.
            if (madapter.getCount() > 0) {
                if (noDataView != null) {
                    noDataView.setVisibility(View.GONE);
                }
                hide();
            }

            // The pull or load-more indicator that started this request is finished before the
            // result is checked, so it stops even on null or failed results.
            if (refresh) {
                lv_subscribeauthor.onRefreshComplete();
            } else {
                lv_subscribeauthor.onLoadMoreComplete();
            }

            if (result != null) {
                if (isTokenInvalid(result)) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else if (result.getData() == null) {
                    toast(getString(R.string.subscribe_author_nodata));
                } else {
                    List<Resource> docs = result.getData().getDocs();
                    if (refresh) {
                        // 刷新
                        madapter.replaceAll(docs);
                        madapter.notifyDataSetChanged();
                    } else {
                        // 分页数据
                        madapter.addAll(docs);
                        madapter.notifyDataSetChanged();

                    }

                    int listCount = madapter.getCount();
                    // Page count rounded up. Example: 25 items with pageSize 10 give 25 % 10 = 5,
                    // so 25 / 10 + 1 = 3; 20 items give exactly 2.
                    pageNum = listCount%pageSize == 0 ? listCount/pageSize : listCount/pageSize+1;

                    // An empty list after a successful load shows the empty view with the no-data
                    // text; the ViewStub is looked up only on the first inflate.
                    if (madapter.getCount() == 0) {
                        if (noDataView == null) {
                            ViewStub ev_subscribeauthor_list = (ViewStub) getView(R.id.ev_subscribeauthor_list);
                            noDataView = ev_subscribeauthor_list.inflate();
                        } else {
                            noDataView.setVisibility(View.VISIBLE);
                        }
                        TextView tv_emptyview = (TextView) getView(R.id.tv_emptyview);
                        tv_emptyview.setText(getString(R.string.subscribe_author_nodata));
                    }

                    // A short page means the author has no more. Example: 7 docs turn loading more
                    // off, while exactly 10 leave it on, and the next request may come back empty.
                    lv_subscribeauthor.setCanLoadMore(docs.size() >= pageSize);

                }
            }
        }
    };

    private Listener<SubscribeResult> subscribelistener = new Listener<SubscribeResult>() {
        private long authoruserid;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) {
                throw new ZuvException("参数错误.", 101);
            }
            // Expects exactly one Long author id; the id is stored for the render to match
            // against.
            authoruserid = ((Long) params[0]).longValue();
        }

        @Override
        public SubscribeResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/subscribe/authors");
            Map<String, Object> _params = new TreeMap<String, Object>();
            // The body is JSON with a one-element list, {"authoruseridlist":[id]}, posted with
            // post_json.
            ArrayList<Long> authoruseridlist = new ArrayList<Long>();
            authoruseridlist.add(authoruserid);
            _params.put("authoruseridlist", authoruseridlist);
            ProviderCaller<SubscribeResult> caller = mapp.getCaller();
            return caller.post_json(_url, _params, SubscribeResult.class);
        }

        @Override
        public void render(final SubscribeResult result) {
            if (result != null) {
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else if (result.getData() != null) {
                    ArrayList<SubscribeResult.subscribeditem> subitem = result.getData().getItems();
                    // The button turns to subscribed only if the returned items name this author;
                    // a success without a match leaves subscribestate unchanged.
                    for (SubscribeResult.subscribeditem item : subitem) {
                        if (item.getAuthoruserid() == authoruserid) {
                            // The state change goes through subscribeHandler, so the cancel path
                            // and this path share one place that updates the button and sets
                            // subscribeChanged.
                            subscribeHandler.obtainMessage(SUBSCRIBE_SUCCESS, authoruserid).sendToTarget();
                        }
                    }
                }
            }
        }
    };

    private Listener<Result> cancelsuscribelistener = new Listener<Result>() {
        private long authoruserid;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) {
                throw new ZuvException("参数错误.", 101);
            }
            // The id is stored for the delete URL path and for the message sent on success.
            authoruserid = ((Long) params[0]).longValue();
        }

        @Override
        public Result loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/subscribe/authors/" + authoruserid);
            ProviderCaller<Result> caller = mapp.getCaller();
            // Sends DELETE to the author's subscription with no parameters; the body of a
            // successful Result is not read.
            return caller.delete(_url, null, Result.class);
        }

        @Override
        public void render(final Result result) {
            if (result != null) {
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    // A successful cancel sends SUBSCRIBE_FAIL, which the handler reads as "not
                    // subscribed".
                    subscribeHandler.obtainMessage(SUBSCRIBE_FAIL, authoruserid).sendToTarget();
                }
            }
        }
    };

    // 分享回调
    private ViewRenderHandlerListener sharehandlerlistener = new ViewRenderHandlerListener() {
        @Override
        public void handleMessage(Message msg) {
            // Runs after the worker thread in action_exec_share has checked the image URL. On
            // success, the URL it found by following the redirect becomes the share image.
            switch (msg.what) {
                case SHARE_IMAGE_CALLBACK_MSG_SUCCESS:
                    String imageurl = (String) msg.obj;
                    ShareSDKUtils.showShare(new PlatListener(), _context_, _share_title, _share_content, imageurl, _share_url);
                    break;
                case SHARE_IMAGE_CALLBACK_MSG_FAILURE:
                    // Without a resolved image, the share dialog still opens, with _share_imageurl
                    // passed in the image argument.
                    ShareSDKUtils.showShare(new PlatListener(), _context_, _share_title, _share_content, _share_imageurl, _share_url);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        // The share SDK is set up here, before any share button can be pressed.
        setContentView(R.layout.activity_subscribeauthor);
        // 分享初始化
        ShareSDK.initSDK(this);
    }

    @Override
    public void find() {
        tb_subscribeauthor = (TitleBar) getView(R.id.title_bar);
        lv_subscribeauthor = (CListView) getView(R.id.lv_subscribeauthor);

        ld_subscribeauthor = (CMessageView) getView(R.id.loading);
        iv_subscribeauthor_top = (ImageView) getView(R.id.iv_subscribeauthor_top);

        // The header is inflated with the list as parent but not attached, so it gets list layout
        // params, and its child views are looked up inside the header, not in the activity.
        View headview = getLayoutInflater().inflate(R.layout.head_subscribeauthor, lv_subscribeauthor, false);
        ci_subscribeauthor_avatar = (CircleImageView) getView(headview, R.id.ci_subscribeauthor_avatar);
        tv_subscribeauthor_subcount = (TextView) getView(headview, R.id.tv_subscribeauthor_subcount);
        tv_subscribeauthor_subscribe = (TextView) getView(headview, R.id.tv_subscribeauthor_subscribe);
        tv_subscribeauthor_name = (TextView) getView(headview, R.id.tv_subscribeauthor_name);
        expand_text_view = (ExpandableTextView) getView(headview, R.id.expand_text_view);
        lv_subscribeauthor.addHeaderView(headview);
    }

    @Override
    public void bind() {
        tb_subscribeauthor.setBtnLeftOnclickListener(onClickListener); // 标题栏点击监听器
        // The right title button gets its listener now, but it shows the share label only once the
        // author info has a share URL.
        tb_subscribeauthor.setBtnRightOnclickListener(onClickListener);

        lv_subscribeauthor.setOnItemClickListener(onItemClickListener);
        lv_subscribeauthor.setOnRefreshListener(onRefreshListener); // 刷新监听器
        lv_subscribeauthor.setOnLoadListener(onLoadMoreListener);
        lv_subscribeauthor.setOnCustomScrollListener(onCustomScrollListener);
        iv_subscribeauthor_top.setOnClickListener(onClickListener);
        ld_subscribeauthor.setOnRefreshListener(onClickListener);

        // Both handlers are bound to _container_, and messages from worker threads and task
        // renders reach the listeners through them.
        subscribeHandler = new ViewRenderCommonActivity.SafeHandler(_container_, subscribehandlerListener);
        shareHandler = new ViewRenderCommonActivity.SafeHandler(_container_, sharehandlerlistener);
    }

    @Override
    public void rend() {

        // 接收订阅号名称
        String authorname = getIntent().getStringExtra("authorname");
        // The author id defaults to 0 when the intent has none, and every request is built from
        // this value.
        authoruserid = getIntent().getLongExtra("authoruserid", 0);

        tb_subscribeauthor.setVisibility(0, 0);
        // 设置标题
        action_exec_title(authorname);
        tb_subscribeauthor.setBtnLeftImage(R.mipmap.public_title_back);

        List<Resource> mlist = new ArrayList<Resource>();
        // The adapter starts with an empty list, which the resource render later replaces or
        // appends to.
        madapter = new ResourceAdapter(_context_, _container_, mapp, mlist, false, false);
        lv_subscribeauthor.setAdapter(madapter);
    }

    @Override
    public void post() {
        // 数据加载
        loadData();
    }

    @Override
    public void _destroy() {
        super._destroy();
        // Every task kind is cancelled, whether or not it is still running; the destory_ methods
        // skip tasks never started.
        destory_getSubscribeAuthorInfo();
        destory_getAuthorResources();
        destory_subscribe();
        destory_cancelsubscribe();
        _destroy_logout();
    }

    @Override
    public void cancel_loaddata() {
        super.cancel_loaddata();
        destory_getSubscribeAuthorInfo();
        destory_getAuthorResources();
        destory_subscribe();
        destory_cancelsubscribe();
        _destroy_logout();
    }

    private void loadData() {
        execute_getSubscribeAuthorInfo();
        // Both requests start together and finish in any order. The page passed is the current
        // pageNum, which is 0 on the first load.
        execute_getAuthorResources(authoruserid, pageNum, true);
    }


    /**
     * 标题
     *
     * @param title
     */
    private void action_exec_title(String title) {
        if (StringUtils.NotEmpty(title)) {
            // Example: a 12-character name becomes its first 7 characters plus "...". An empty or
            // null title leaves the title bar unchanged.
            String s = title.length() > MAX_TITLE_LEN ? title.substring(0, MAX_TITLE_LEN -3) + "..." : title;
            tb_subscribeauthor.setTitleText(s);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key posts the same three refresh events as the title back button, then
        // leaves the normal back handling to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK && subscribeChanged){
            postEvent(new RefreshAuthorListEvent(authoruserid, subscribestate, false));
            postEvent(new RefreshSubscribeListEvent());
            postEvent(new UIPostEvent(CViewerActivity.class));
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 订阅主页信息
     */
    private void execute_getSubscribeAuthorInfo() {
        // A new connector is made on each call; the handle is replaced, so only the latest task
        // can be cancelled later.
        task_getSubscribeAuthorInfo = new ProviderConnector<SubscribeAuthorInfo>(_context_, listener).execute();
    }

    /**
     * 订阅主页信息
     */
    protected void destory_getSubscribeAuthorInfo() {
        if (task_getSubscribeAuthorInfo != null) {
            logger.debug("runing : " + (task_getSubscribeAuthorInfo.getStatus() == AsyncTask.Status.RUNNING));
            // cancel(true) may interrupt the worker thread. The status log shows whether the task
            // was still running when it was cancelled.
            task_getSubscribeAuthorInfo.cancel(true);
        }
    }

    /**
     * 作者下资源信息
     *
     * @param authoruserid
     * @param pagenum
     */
    protected void execute_getAuthorResources(long authoruserid, int pagenum, boolean refresh) {
        // The loading view is given to the listener on each call, so it can show loading and error
        // states for this request.
        reslistener.setMessageView(ld_subscribeauthor);
        // The three values must match reslistener.preload in order and type: a long boxed as Long,
        // an int as Integer and a boolean as Boolean.
        task_getAuthorResources = new ProviderConnector<ResourcePager>(_context_, reslistener).execute(authoruserid, pagenum, refresh);
    }

    /**
     * 作者下资源信息
     */
    protected void destory_getAuthorResources() {
        if (task_getAuthorResources != null) {
            logger.debug("runing : " + (task_getAuthorResources.getStatus() == AsyncTask.Status.RUNNING));
            task_getAuthorResources.cancel(true);
        }
    }

    /**
     * 订阅接口
     */
    private void execute_subscribe(long authoruserid) {
        task_subscribe = new ProviderConnector<SubscribeResult>(_context_, subscribelistener).execute(authoruserid);
    }

    /**
     * 订阅接口
     */
    protected void destory_subscribe() {
        if (task_subscribe != null) {
            logger.debug("runing : " + (task_subscribe.getStatus() == AsyncTask.Status.RUNNING));
            task_subscribe.cancel(true);
        }
    }

    /**
     * 取消订阅接口
     */
    private void execute_cancelsubscribe(long authoruserid) {
        task_cancelsubscribe = new ProviderConnector<Result>(_context_, cancelsuscribelistener).execute(authoruserid);
    }

    /**
     * 取消订阅接口
     */
    protected void destory_cancelsubscribe() {
        if (task_cancelsubscribe != null) {
            logger.debug("runing : " + (task_cancelsubscribe.getStatus() == AsyncTask.Status.RUNNING));
            task_cancelsubscribe.cancel(true);
        }
    }

    /**
     * 顶部按钮事件: 分享
     */
    private void action_exec_share() {
        // The fallbacks cover a share made before the author info arrived, or with empty fields
        // from the server.
        if (StringUtils.IsEmpty(_share_title)) {
            _share_title = SHARE_TITLE;
        }
        if (StringUtils.IsEmpty(_share_content)) {
            _share_content = SHARE_CONTENT;
        }
        if (StringUtils.IsEmpty(_share_url)) {
            _share_url = SHARE_URL;
        }
        if (StringUtils.IsEmpty(_share_imageurl)) {
            _share_imageurl = SHARE_IAMGE_URL;
        }
        // The HEAD request runs on its own thread because Android forbids network calls on the
        // main thread; its result goes back through shareHandler.
        new Thread(){
            @Override
            public void run() {
                try {
                    // Redirects are not followed, so a 301 or 302 Location header can be read
                    // directly; any other status or an IOException leads to the failure message.
                    IHttpConn.Response response = HttpConn
                            .connect(_share_imageurl)
                            .followRedirects(false)
                            .head();
                    int status = response.statusCode();
                    if (status == 301 || status == 302){
                        String url = response.header("Location");
                        shareHandler.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_SUCCESS, url).sendToTarget();
                    }else{
                        shareHandler.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_FAILURE).sendToTarget();
                    }
                } catch (IOException e) {
                    shareHandler.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_FAILURE).sendToTarget();
                }
            }
        }.start();
    }

    // 监听器
    public void onEventMainThread(final RefreshAuthorInfoEvent refresh) {
        // Marks the page changed so that leaving posts refresh events, then fetches the header
        // data again; the resource list is not reloaded.
        subscribeChanged = true;
        execute_getSubscribeAuthorInfo();
    }

    /**
     * 分享平台监听
     */
    private class PlatListener implements PlatformActionListener, Handler.Callback {

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            logger.info("onComplete");
            // Each callback sends the platform as obj with a distinct what; the int argument and
            // the result map are not used.
            Message msg = new Message();
            msg.what = SHARE_CALLBACK_MSG_COMPLETE;
            msg.obj = platform;
            UIHandler.sendMessage(msg, this);
        }

        @Override
        public void onError(Platform platform, int i, final Throwable throwable) {
            logger.info("onError");
            logger.error(throwable.getMessage());
            Message msg = new Message();
            msg.what = SHARE_CALLBACK_MSG_ERROR;
            msg.obj = platform;
            UIHandler.sendMessage(msg, this);
        }

        @Override
        public void onCancel(Platform platform, int i) {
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
                case SHARE_CALLBACK_MSG_COMPLETE:
                    toast("分享成功");
                    break;
                case SHARE_CALLBACK_MSG_ERROR:
                    toast("分享失败");
                    break;
                case SHARE_CALLBACK_MSG_CANCEL:
                    toast("用户取消");
                    break;
            }
            // Returns true so the message counts as handled, for unknown codes as well.
            return true;
        }

    }
}

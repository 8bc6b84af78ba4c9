/*
 * Shows a paged list of the users who follow a given user, and lets the viewer follow or unfollow
 * each of them from the list. The lifecycle hooks run in order: prev sets the layout, find looks
 * up the views, bind attaches listeners and the handler, rend builds the adapter, and post loads
 * the first page. Each network call runs in a ProviderConnector task whose Listener parses its
 * arguments in preload, calls the API in loading and updates the UI in render. Follow and unfollow
 * results go through safeHandler, which patches the matching rows in mList and sets
 * subscribeChanged so that leaving the screen notifies CUserHomePageActivity.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.ViewRenderCommonActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.RefreshSubscribeEvent;
import cn.selrilia.android.reslib.event.UIPostEvent;
import cn.selrilia.android.reslib.persist.Fans;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.FansList;
import cn.selrilia.android.reslib.ui.result.SubscribeResult;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户的粉丝列表
 */
public class CUserFansListActivity extends CBaseCommonActivity {
    private static final Logger logger = LoggerFactory.getLogger(CUserFansListActivity.class);

    /**
     * The view fields are filled by find(), so any code that touches them must run after find().
     */
    private TitleBar tb_fans;// 头
    private CMessageView ld_fans;
    private CListView lv_fans;
    private ImageView iv_fans;
    private ArrayList<Fans> mList;
    private ZuvAdapter<Fans> madapter;
    private ViewRenderCommonActivity.SafeHandler safeHandler;
    /**
     * What codes the handler switches on: one is sent after a follow succeeds, the other after an
     * unfollow succeeds.
     */
    private static final int SUBSCRIBE_SUCCESS = 1638;
    private static final int SUBSCRIBE_FAIL = 2184;
    /**
     * Id of the user whose followers are listed; it is read from the "userid" extra in rend() and
     * is 0 when the extra is missing.
     */
    private long uuserid;
    /**
     * Index of the next page to request. It is reset to 0 on refresh and recomputed from the
     * adapter's count after each successful page load.
     */
    private int pageNum = 0;
    private int pageSize = 10;
    /**
     * Set once any follow or unfollow has succeeded here; both exit paths check it to decide
     * whether to post a UIPostEvent.
     */
    private boolean subscribeChanged = false;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_user_fanslist);
    }

    @Override
    public void find() {
        tb_fans = (TitleBar) getView(R.id.title_bar);
        ld_fans = (CMessageView) getView(R.id.loading);
        lv_fans = (CListView) getView(R.id.lv_fans);
        iv_fans = (ImageView) getView(R.id.iv_fans);

    }

    @Override
    public void bind() {
        tb_fans.setBtnLeftOnclickListener(onClickListener);
        iv_fans.setOnClickListener(onClickListener);
        ld_fans.setOnRefreshListener(onClickListener);
        lv_fans.setOnRefreshListener(onRefreshListener);
        lv_fans.setOnLoadListener(onLoadMoreListener);
        lv_fans.setOnCustomScrollListener(onScrollListener);
        safeHandler = new ViewRenderCommonActivity.SafeHandler(_container_, handlerListener);
    }

    @Override
    public void rend() {
        uuserid = getIntent().getLongExtra("userid", 0L);
        tb_fans.setVisibility(View.VISIBLE, View.GONE);
        // The title differs depending on whether the listed user is the logged-in user.
        tb_fans.setTitleText(uuserid == mapp.getUserId_2() ? R.string.user_fans : R.string.homepage_fansList);
        mList = new ArrayList<Fans>();
        // Every row is rebound from its Fans item, so the follow button's look and click action
        // always follow the item's current isSubcribed flag.
        madapter = new ZuvAdapter<Fans>(_context_, mList, R.layout.item_user_fanslist) {
            @Override
            public void convert(ZuvViewHolder zuvViewHolder, final Fans fans) {
                // Only a non-empty icon file is loaded through Glide; otherwise the default avatar
                // is set directly, which also clears any image left over from a recycled row.
                if (StringUtils.NotEmpty(fans.getIconfile())) {
                    CircleImageView imageView = zuvViewHolder.getView(R.id.ci_fans_avatar);
                    Glide.with((_container_))
                            .load(mapp.getImageURL(fans.getIconfile(), 1))
                            .placeholder(R.mipmap.icon_logo_user_default)
                            .error(R.mipmap.icon_logo_user_default)
                            .dontAnimate()
                            .into(imageView);
                } else {
                    zuvViewHolder.setImageResource((_container_), R.id.ci_fans_avatar, R.mipmap.icon_logo_user_default);
                }
                zuvViewHolder.setText(R.id.tv_fans_name, fans.getAuthorname());
                // The avatar and the name both open the fan's home page and pass the fan's id
                // under the same "userid" extra that this screen reads.
                zuvViewHolder.setOnClickListener(R.id.ci_fans_avatar, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                        intent.putExtra("userid", fans.getAuthoruserid());
                        startActivity(intent);
                    }
                });
                zuvViewHolder.setOnClickListener(R.id.tv_fans_name, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                        intent.putExtra("userid", fans.getAuthoruserid());
                        startActivity(intent);
                    }
                });
                zuvViewHolder.setBackgroundResource(R.id.tv_fans_will, fans.isSubcribed() ? R.drawable.selector_subscribebutton_default : R.drawable.selector_subscribebutton_pressed);
                zuvViewHolder.setText(R.id.tv_fans_will, getResources().getString(fans.isSubcribed() ? R.string.homepage_followed : R.string.homepage_willfollow));
                // The follow button is hidden on the row for the logged-in user, so nobody can
                // follow themselves from this list.
                zuvViewHolder.setVisible(R.id.tv_fans_will, fans.getAuthoruserid() != mapp.getUserId_2());// 排除自己
                int color = ContextCompat.getColor(_context_, fans.isSubcribed() ? R.color.subscribe_cancel_textcolor : R.color.subscribe_add_textcolor);
                zuvViewHolder.setTextColor(R.id.tv_fans_will, color);
                zuvViewHolder.setOnClickListener(R.id.tv_fans_will, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Following needs a non-anonymous login; otherwise the login prompt is
                        // shown and no request is sent. A subscribed fan gets an unfollow request,
                        // any other fan a follow request plus a stat event carrying the id as a
                        // string.
                        if (mapp.isLogin() && !mapp.isAnonyLogin()) {
                            if (fans.isSubcribed()) {
                                execute_cancelsubscribe(fans.getAuthoruserid());
                            } else {
                                execute_subscribe(fans.getAuthoruserid());
                                postStatSubscribeEvent("" + fans.getAuthoruserid());

                            }
                        } else {
                            UserLogonShow();
                        }
                    }
                });
            }
        };
        lv_fans.setAdapter(madapter);
    }

    @Override
    public void post() {
        loadData();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                /**
                 * 返回顶部
                 */
                case R.id.iv_fans:
                    // setStackFromBottom only relayouts when the value changes, so the list is
                    // first switched to true if needed and then back to false, which makes the
                    // false call always take effect.
                    if (!lv_fans.isStackFromBottom()) {
                        lv_fans.setStackFromBottom(true);
                    }
                    lv_fans.setStackFromBottom(false);
                    iv_fans.setVisibility(View.GONE);
                    break;
                /**
                 * 重新加载
                 */
                case R.id.bt_reload:
                    loadData();
                    break;
                /**
                 * 返回
                 */
                case R.id.title_left_btn:
                    // This path and the hardware back key in onKeyDown make the same check, so the
                    // home page is told to refresh whichever way the user leaves.
                    if (subscribeChanged) {
                        postEvent(new UIPostEvent(CUserHomePageActivity.class));
                    }
                    finish();
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * When scrolling stops, the back-to-top button is hidden at the top of the list. Elsewhere it
     * is shown only once the adapter holds at least one full page, for example 10 or more rows
     * with pageSize 10.
     */
    private CListView.OnCustomScrollListener onScrollListener = new CListView.OnCustomScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView pView, int pScrollState) {
            //判断顶部
            if (lv_fans.getFirstVisiblePosition() == 0) {
                iv_fans.setVisibility(View.GONE);
            } else if (madapter.getCount() >= pageSize) {
                iv_fans.setVisibility(View.VISIBLE);
            }
        }
    };


    private void loadData() {
        // A call with pageNum 0 counts as a refresh, so the reply replaces the adapter's content
        // instead of being appended.
        execute_getSubscribeAuthorList(uuserid, pageNum, pageNum == 0);
    }

    /**
     * Cancels all three kinds of request when the screen is destroyed; each destory_ method skips
     * a task that was never started.
     */
    @Override
    public void _destroy() {
        super._destroy();
        destory_getSubscribeAuthorList();
        destory_subscribe();
        destory_cancelsubscribe();
    }

    @Override
    public void cancel_loaddata() {
        super.cancel_loaddata();
        destory_getSubscribeAuthorList();
        destory_subscribe();
        destory_cancelsubscribe();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses only post the event. The key is still passed to super, and its return value
        // decides whether the event is consumed.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if (subscribeChanged) {
                postEvent(new UIPostEvent(CUserHomePageActivity.class));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

/**
 * 用户的粉丝列表
 * **/
AsyncTask<Object, Void, FansList> task_getSubscribeAuthorList;
/**
 * Guards execute_getSubscribeAuthorList: while a page request is in flight, any further refresh or
 * load-more request is dropped. It is cleared at the start of render.
 */
private boolean loading = false;
/**
 * Loads one page of followers. preload copies the three execute arguments into fields, loading
 * makes the GET call, and render merges the page into the adapter.
 */
private Listener<FansList> listener = new Listener<FansList>() {

    private long _uuserid;
    private int _pagenum;
    private boolean _refresh;

    @Override
    public void preload(Object... params) throws ZuvException {
        // The arguments arrive autoboxed from execute(uuserid, pagenum, refresh) as Long, Integer
        // and Boolean in that order. Any other count fails with code 101.
        if (params == null || params.length != 3) {
            throw new ZuvException("参数错误.", 101);
        } else {
            this._uuserid = ((Long) params[0]).longValue();
            this._pagenum = ((Integer) params[1]).intValue();
            this._refresh = ((Boolean) params[2]).booleanValue();
        }
    }

    @Override
    public FansList loading() throws ZuvException {
        // The TreeMap keeps the query parameters sorted by key. The page size comes from the
        // activity's pageSize, not from the arguments.
        String _url = mapp.getApisURL("/pskb/subscribe/userfans");
        Map<String, Object> _params = new TreeMap<String, Object>();
        _params.put("userid", _uuserid);
        _params.put("pagenum", _pagenum);
        _params.put("pagesize", pageSize);
        ProviderCaller<FansList> caller = mapp.getCaller();
        FansList rm = caller.get(_url, _params, FansList.class);
        return rm;
    }

    @Override
    public void render(FansList result) {
        loading = false;
        // The message view is hidden before the result is checked if rows are already on screen,
        // so a failed load-more leaves the existing list visible.
        if (madapter.getCount() > 0) {
            this.hide();
        }
        // The pull-to-refresh or load-more indicator is stopped before the result is checked, so
        // it also stops when the result is null or an error.
        if (_refresh) {
            lv_fans.onRefreshComplete();
        } else {
            lv_fans.onLoadMoreComplete();
        }
        if (result != null) {
            // An invalid token logs the user out; any other failure only shows the server's
            // description as a toast.
            if (isTokenInvalid(result)) {
                _execute_logout();
            } else if (!result.isSuccess()) {
                toast(result.getDescription());
            } else {
                // A missing data block shows the empty-list message only for the first page; a
                // later page with no data leaves the list as it is.
                if (result.getData() == null) {
                    if (_pagenum == 0)
                        this.message(getString(R.string.homepage_nofans), R.mipmap.icon_emptyview_null);
                } else {
                    ArrayList<Fans> m_list = result.getData().getItems();
                    // Refresh replaces all rows and load-more appends them; either way the adapter
                    // is notified right after.
                    if (_refresh) {
                        madapter.replaceAll(m_list);
                        madapter.notifyDataSetChanged();
                    } else {
                        madapter.addAll(m_list);
                        madapter.notifyDataSetChanged();
                    }
                    int listCount = madapter.getCount();
                    if (listCount > 0) {
                        this.hide();
                    }
                    // The next page index is the number of pages already held, rounded up. For
                    // example, 20 rows give 20/10 = 2, and 25 rows give 25/10 + 1 = 3.
                    pageNum = listCount % pageSize == 0 ? listCount / pageSize : listCount / pageSize + 1;
                    if (_pagenum == 0 && madapter.getCount() == 0) {
                        this.message(getString(R.string.homepage_nofans), R.mipmap.icon_emptyview_null);
                    } else {
                        // A page shorter than pageSize is taken as the last one, so load-more is
                        // turned off. For example, 7 rows with pageSize 10 disable it.
                        lv_fans.setCanLoadMore(m_list.size() >= pageSize);
                    }
                }
            }
        }
    }
};
    /**
     * Pull-to-refresh re-enables load-more and starts again from page 0.
     */
    private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {

        public void onRefresh() {
            lv_fans.setCanLoadMore(true);
            pageNum = 0;
            execute_getSubscribeAuthorList(uuserid, pageNum, true);
        }
    };
    private CListView.OnLoadMoreListener onLoadMoreListener = new CListView.OnLoadMoreListener() {

        public void onLoadMore() {
            // Requests the page at pageNum, which the last successful render computed.
            execute_getSubscribeAuthorList(uuserid, pageNum, false);
        }
    };


    private void execute_getSubscribeAuthorList(long uuserid, int pagenum, boolean refresh) {
        if (!loading) {
            loading = true;
            listener.setMessageView(ld_fans);
            task_getSubscribeAuthorList = new ProviderConnector<FansList>(_context_, listener).execute(uuserid, pagenum, refresh);
        }
    }

    /**
     * cancel(true) allows the running worker thread to be interrupted; the debug line logs whether
     * the task was still running.
     */
    protected void destory_getSubscribeAuthorList() {
        if (task_getSubscribeAuthorList != null) {
            logger.debug("runing : " + (task_getSubscribeAuthorList.getStatus() == AsyncTask.Status.RUNNING));
            task_getSubscribeAuthorList.cancel(true);
        }
    }

    AsyncTask<Object, Void, SubscribeResult> task_subscribe;
    /**
     * Follows one author. The single execute argument is the author's id, and it is sent as a
     * one-element list in a JSON POST.
     */
    private Listener<SubscribeResult> subscribelistener = new Listener<SubscribeResult>() {

        private long authoruserid;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) {
                throw new ZuvException("参数错误.", 101);
            } else {
                this.authoruserid = ((Long) params[0]).longValue();
            }
        }

        @Override
        public SubscribeResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/subscribe/authors");
            Map<String, Object> _params = new TreeMap<String, Object>();
            ArrayList<Long> authoruseridlist = new ArrayList<Long>();
            authoruseridlist.add(authoruserid);
            _params.put("authoruseridlist", authoruseridlist);
            ProviderCaller<SubscribeResult> caller = mapp.getCaller();
            SubscribeResult rm = caller.post_json(_url, _params, SubscribeResult.class);
            return rm;
        }

        @Override
        public void render(SubscribeResult result) {
            if (result != null) {
                // Logout happens only when the token is invalid and UserLogonShow() returns true.
                // Otherwise the check falls through to the success test.
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    if (result.getData() != null) {
                        ArrayList<SubscribeResult.subscribeditem> subitem = result.getData().getItems();
                        // The success message is posted only for the returned item whose id equals
                        // the requested one, so a reply that lacks it changes no row. The id
                        // travels as an autoboxed Long in msg.obj.
                        for (SubscribeResult.subscribeditem item : subitem) {
                            if (item.getAuthoruserid() == authoruserid)
                                safeHandler.obtainMessage(SUBSCRIBE_SUCCESS, authoruserid).sendToTarget();
                        }

                    }
                }
            }
        }
    };


    private void execute_subscribe(long authoruserid) {
        // Each call replaces task_subscribe, so destory_subscribe can only cancel the most recent
        // follow request.
        task_subscribe = new ProviderConnector<SubscribeResult>(_context_, subscribelistener).execute(authoruserid);
    }

    protected void destory_subscribe() {
        if (task_subscribe != null) {
            logger.debug("runing : " + (task_subscribe.getStatus() == AsyncTask.Status.RUNNING));
            task_subscribe.cancel(true);
        }
    }


    AsyncTask<Object, Void, Result> task_cancelsubscribe;
    /**
     * Unfollows one author with a DELETE request that carries the author's id in the path and no
     * parameters.
     */
    private Listener<Result> cancelsuscribelistener = new Listener<Result>() {

        private long authoruserid;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) {
                throw new ZuvException("参数错误.", 101);
            } else {
                this.authoruserid = ((Long) params[0]).longValue();
            }
        }

        @Override
        public Result loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/subscribe/authors/" + authoruserid);
            ProviderCaller<Result> caller = mapp.getCaller();
            Result rm = caller.delete(_url, null, Result.class);
            return rm;
        }

        @Override
        public void render(Result result) {
            if (result != null) {
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    // On success the row is marked as not followed through the SUBSCRIBE_FAIL
                    // code, the same handler route the follow path uses for its own code.
                    safeHandler.obtainMessage(SUBSCRIBE_FAIL, authoruserid).sendToTarget();
                }
            }
        }
    };

    private void execute_cancelsubscribe(long authoruserid) {
        task_cancelsubscribe = new ProviderConnector<Result>(_context_, cancelsuscribelistener).execute(authoruserid);
    }

    protected void destory_cancelsubscribe() {
        if (task_cancelsubscribe != null) {
            logger.debug("runing : " + (task_cancelsubscribe.getStatus() == AsyncTask.Status.RUNNING));
            task_cancelsubscribe.cancel(true);
        }
    }

    /**
     * Runs on the UI thread through safeHandler. Both cases mark every row in mList with the
     * matching author id, post a RefreshSubscribeEvent with the new state and redraw the adapter.
     */
    private ViewRenderHandlerListener handlerListener = new ViewRenderHandlerListener() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUBSCRIBE_SUCCESS: {
                    subscribeChanged = true;
                    // Casting msg.obj to long unboxes the Long that the listeners put there.
                    long authoruserid = (long) msg.obj;
                    int size = mList.size();
                    for (int i = 0; i < size; i++) {
                        if (mList.get(i).getAuthoruserid() == authoruserid) {
                            mList.get(i).setSubcribed(true);
                        }
                    }
                    postEvent(new RefreshSubscribeEvent(authoruserid, true));

                    madapter.notifyDataSetChanged();
                }
                break;

                case SUBSCRIBE_FAIL: {
                    subscribeChanged = true;
                    long authoruserid = (long) msg.obj;
                    int size = mList.size();
                    for (int i = 0; i < size; i++) {
                        if (mList.get(i).getAuthoruserid() == authoruserid) {
                            mList.get(i).setSubcribed(false);
                        }
                    }
                    postEvent(new RefreshSubscribeEvent(authoruserid, false));
                    madapter.notifyDataSetChanged();
                }
                break;
            }
        }
    };

}

/*
 * Shows a paged list of the users followed by the user whose id arrives in the "userid" intent
 * extra, with a follow or unfollow button on each row. The lifecycle hooks run in order: prev sets
 * the layout, find looks up views, bind wires listeners and creates safeHandler, rend builds the
 * adapter, and post starts the first page load. Each network call goes through a Listener handed
 * to a ProviderConnector: preload unpacks the call arguments, loading performs the HTTP request,
 * and render applies the result. Follow and unfollow results reach safeHandler as messages, which
 * flip the matching rows and set subscribeChanged, so that leaving the screen posts a UIPostEvent
 * for CUserHomePageActivity.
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

public class CUserFollowListActivity extends CBaseCommonActivity {

    private static final Logger logger = LoggerFactory.getLogger(CUserFollowListActivity.class);

    private TitleBar tb_fans;
    private CMessageView ld_fans;
    private CListView lv_fans;
    private ImageView iv_fans;

    /**
     * Next page to request. render recomputes it from the adapter count and onRefresh resets it to
     * 0.
     */
    private int pageNum = 0;
    /**
     * Sent as the "pagesize" query value. It also decides whether load-more stays enabled and
     * whether the back-to-top button may appear.
     */
    private int pageSize = 10;
    /**
     * Falls back to 0 when the intent carries no "userid" extra.
     */
    private long uuserid;

    private ArrayList<Fans> mList;
    private ZuvAdapter<Fans> madapter;

    /**
     * Set by both handler cases after any follow or unfollow. The back key and the title's left
     * button check it to tell CUserHomePageActivity to refresh.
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
        Intent intent = getIntent();
        uuserid = intent.getLongExtra("userid", 0L);
        tb_fans.setVisibility(View.VISIBLE, View.GONE);
        // Compares the listed user with the logged-in user to pick the title for one's own follow
        // list or someone else's.
        tb_fans.setTitleText(uuserid == mapp.getUserId_2() ? R.string.user_follow : R.string.homepage_followlist);
        mList = new ArrayList<Fans>();
        madapter = new ZuvAdapter<Fans>(_context_, mList, R.layout.item_user_fanslist) {
            @Override
            public void convert(ZuvViewHolder zuvViewHolder, final Fans fans) {
                // An empty icon file name skips Glide and sets the default avatar directly. Glide
                // uses the same default as its placeholder and error image.
                if (StringUtils.NotEmpty(fans.getIconfile())) {
                    CircleImageView imageView = zuvViewHolder.getView(R.id.ci_fans_avatar);
                    Glide.with(_container_)
                            .load(mapp.getImageURL(fans.getIconfile(), 1))
                            .placeholder(R.mipmap.icon_logo_user_default)
                            .error(R.mipmap.icon_logo_user_default)
                            .dontAnimate()
                            .into(imageView);
                } else {
                    zuvViewHolder.setImageResource(_container_, R.id.ci_fans_avatar, R.mipmap.icon_logo_user_default);
                }
                zuvViewHolder.setText(R.id.tv_fans_name, fans.getAuthorname());

                // The avatar and the name both open the author's home page. They pass the id under
                // "userid", the same extra this activity reads.
                zuvViewHolder.setOnClickListener(R.id.ci_fans_avatar, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                        intent.putExtra("userid", fans.getAuthoruserid());
                        startActivity(intent);
                    }
                });
                zuvViewHolder.setOnClickListener(R.id.tv_fans_name, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                        intent.putExtra("userid", fans.getAuthoruserid());
                        startActivity(intent);
                    }
                });
                // Hides the follow button on the row of the logged-in user, so users cannot follow
                // themselves from here.
                zuvViewHolder.setVisible(R.id.tv_fans_will, fans.getAuthoruserid() != mapp.getUserId_2());
                // Background, label and text colour all come from the row's isSubcribed flag, so
                // the three always agree.
                zuvViewHolder.setBackgroundResource(R.id.tv_fans_will, fans.isSubcribed() ? R.drawable.selector_subscribebutton_default : R.drawable.selector_subscribebutton_pressed);
                zuvViewHolder.setText(R.id.tv_fans_will, getResources().getString(fans.isSubcribed() ? R.string.homepage_followed : R.string.homepage_willfollow));
                int color = ContextCompat.getColor(_context_, fans.isSubcribed() ? R.color.subscribe_cancel_textcolor : R.color.subscribe_add_textcolor);
                zuvViewHolder.setTextColor(R.id.tv_fans_will, color);
                zuvViewHolder.setOnClickListener(R.id.tv_fans_will,new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a logged-in, non-anonymous user can follow or unfollow; anyone else
                        // gets the login prompt. A follow also posts a stat event, while an
                        // unfollow does not.
                        if (mapp.isLogin() && !mapp.isAnonyLogin()) {
                            if (fans.isSubcribed()) {
                                execute_cancelsubscribe(fans.getAuthoruserid());
                            } else {
                                execute_subscribe(fans.getAuthoruserid());
                                postStatSubscribeEvent(fans.getAuthoruserid() + "");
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

    private void loadData() {
        // refresh is true only while pageNum is 0. The first load and a reload from the empty view
        // therefore replace the list, and later loads append to it.
        execute_getSubscribeAuthorList(uuserid, pageNum, pageNum == 0);
    }

    @Override
    public void _destroy() {
        super._destroy();
        // Cancels all three kinds of request so no result arrives after the screen is torn down.
        // cancel_loaddata does the same.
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
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Posts the refresh event only if something changed, then still defers to super so
                // the key keeps its default handling.
                if(subscribeChanged){
                    postEvent(new UIPostEvent(CUserHomePageActivity.class));
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_fans:
                    // toggling stack-from-bottom jumps the list back to the top
                    if (!lv_fans.isStackFromBottom()) {
                        lv_fans.setStackFromBottom(true);
                    }
                    lv_fans.setStackFromBottom(false);
                    // After the jump the list is at the top, so the back-to-top button is hidden.
                    iv_fans.setVisibility(View.GONE);
                    break;
                // The id of the reload button inside ld_fans, which bind registers with this
                // listener through setOnRefreshListener.
                case R.id.bt_reload:
                    loadData();
                    break;
                case R.id.title_left_btn:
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

    private CListView.OnCustomScrollListener onScrollListener = new CListView.OnCustomScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView pView, int pScrollState) {
            // At the first row the button is hidden. Elsewhere it is shown only once the adapter
            // holds at least pageSize rows, and otherwise its visibility is left unchanged.
            if (lv_fans.getFirstVisiblePosition() == 0) {
                iv_fans.setVisibility(View.GONE);
            } else if (madapter.getCount() >= pageSize) {
                iv_fans.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Sent once per author id returned by a successful follow. It marks the matching rows as
     * followed.
     */
    private static final int SUBSCRIBE_SUCCESS = 0x666;

    /**
     * Sent after a successful unfollow. It marks the matching rows as not followed.
     */
    private static final int SUBSCRIBE_FAIL = 0x888;

    /**
     * Created in bind. Both subscribe listeners post to it, so bind must run before any follow
     * result can arrive.
     */
    private ViewRenderCommonActivity.SafeHandler safeHandler;

    private ViewRenderHandlerListener handlerListener = new ViewRenderHandlerListener() {
        @Override
        public void handleMessage(Message message) {
            // Each case updates every row whose author id matches, including duplicates, then
            // broadcasts a RefreshSubscribeEvent and redraws the list.
            switch (message.what) {
                case SUBSCRIBE_SUCCESS:
                    subscribeChanged = true;
                    long authoruserid = (long) message.obj;
                    int size = mList.size();
                    for (int i = 0; i < size; i++) {
                        if (mList.get(i).getAuthoruserid() == authoruserid) {
                            mList.get(i).setSubcribed(true);
                        }
                    }
                    postEvent(new RefreshSubscribeEvent(authoruserid,true));
                    madapter.notifyDataSetChanged();
                    break;
                case SUBSCRIBE_FAIL:
                    subscribeChanged = true;
                    long m_authoruserid = (long) message.obj;
                    int m_size = mList.size();
                    for (int i = 0; i < m_size; i++) {
                        if (mList.get(i).getAuthoruserid() == m_authoruserid) {
                            mList.get(i).setSubcribed(false);
                        }
                    }
                    postEvent(new RefreshSubscribeEvent(m_authoruserid,false));
                    madapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Kept so destory_getSubscribeAuthorList can cancel the request in flight.
     */
    AsyncTask<Object, Void, FansList> task_getSubscribeAuthorList;
    /**
     * Guards against overlapping page loads. It is set in execute_getSubscribeAuthorList and
     * cleared at the start of render.
     */
    private boolean loading = false;

    /**
     * One shared instance serves every page load and keeps the current request's arguments in its
     * fields. The loading flag stops a second request from overwriting them mid-flight.
     */
    private Listener<FansList> listener = new Listener<FansList>() {

        private long _uuserid;
        private int _pagenum;
        private boolean _refresh;

        @Override
        public void preload(Object... params) throws ZuvException {
            // Expects exactly three arguments in the order user id, page number, refresh flag,
            // matching the execute call in execute_getSubscribeAuthorList.
            if (params == null || params.length != 3)
                throw new ZuvException("参数错误.", 101);
            _uuserid = (long) params[0];
            _pagenum = (int) params[1];
            _refresh = (boolean) params[2];
        }

        @Override
        public FansList loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/subscribe/usersubs");

            // The TreeMap keeps the query parameters ordered by key.
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("userid", _uuserid);
            _params.put("pagenum", _pagenum);
            _params.put("pagesize", pageSize);

            ProviderCaller<FansList> caller = mapp.getCaller();
            return caller.get(_url, _params, FansList.class);
        }

        @Override
        public void render(FansList result) {
            loading = false;
            // Clears the loading or message view early whenever rows are already shown, before the
            // result is checked.
            if (madapter.getCount() > 0) {
                this.hide();
            }
            // Ends whichever indicator started this request, pull-to-refresh or load-more, even
            // when the result is null or failed.
            if (_refresh)
                lv_fans.onRefreshComplete();
            else
                lv_fans.onLoadMoreComplete();
            if (result != null) {
                // An invalid token logs the user out and skips every list update.
                if (this.isTokenInvalid(result)) {
                    _execute_logout();
                } else {
                    if (!result.isSuccess()) {
                        toast(result.getDescription());
                    } else {
                        // Null data counts as empty only on the first page; on later pages it
                        // changes nothing.
                        if (result.getData() == null) {
                            if (_pagenum == 0)
                                this.message(getString(R.string.homepage_nofllow), R.mipmap.icon_emptyview_null);
                        } else {
                            ArrayList<Fans> m_list = result.getData().getItems();
                            if (_refresh) {
                                madapter.replaceAll(m_list);
                                madapter.notifyDataSetChanged();
                            } else {
                                madapter.addAll(m_list);
                                madapter.notifyDataSetChanged();
                            }
                            int listCount = madapter.getCount();
                            // Rounds the row count up to whole pages. For example, 20 rows gives
                            // 20 % 10 == 0, so pageNum is 2; 23 rows gives 2 + 1 = 3.
                            pageNum = listCount % pageSize == 0 ? listCount / pageSize : (listCount / pageSize + 1);
                            // A first page that leaves the adapter empty shows the "no follows"
                            // message instead of the list.
                            if (_pagenum == 0 && madapter.getCount() == 0) {
                                this.message(getString(R.string.homepage_nofllow), R.mipmap.icon_emptyview_null);
                            } else {
                                if (madapter.getCount() > 0) {
                                    this.hide();
                                }
                                // Load-more stays enabled only if this page came back full. For
                                // example, 7 items with pageSize 10 disables it.
                                lv_fans.setCanLoadMore(m_list.size() >= pageSize);
                            }
                        }
                    }
                }
            }
        }
    };

    private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Re-enables load-more and restarts at page 0. If a load is already running, the
            // execute call below is ignored.
            lv_fans.setCanLoadMore(true);
            pageNum = 0;
            execute_getSubscribeAuthorList(uuserid, pageNum, true);
        }
    };

    private CListView.OnLoadMoreListener onLoadMoreListener = new CListView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Requests the page that the last render computed into pageNum.
            execute_getSubscribeAuthorList(uuserid, pageNum, false);
        }
    };

    /**
     * Calls made while a load is running are dropped without notice rather than queued.
     */
    private void execute_getSubscribeAuthorList(long uuserid, int pagenum, boolean refresh) {
        if (!loading) {
            loading = true;
            listener.setMessageView(ld_fans);
            task_getSubscribeAuthorList = new ProviderConnector<FansList>(_context_, listener).execute(uuserid, pagenum, refresh);
        }
    }

    /**
     * cancel(true) also asks the running task's thread to be interrupted. The debug line records
     * whether it was still running.
     */
    protected void destory_getSubscribeAuthorList() {
        if (task_getSubscribeAuthorList != null) {
            logger.debug("runing : " + (task_getSubscribeAuthorList.getStatus() == AsyncTask.Status.RUNNING));
            task_getSubscribeAuthorList.cancel(true);
        }
    }

    /**
     * SUBSCRIBE
     */

    AsyncTask<Object, Void, SubscribeResult> task_subscribe;
    /**
     * Follows one author by posting a JSON body whose "authoruseridlist" holds that single id.
     */
    private Listener<SubscribeResult> subscribelistener = new Listener<SubscribeResult>() {

        private long authoruserid;

        @Override
        public void preload(Object... params) throws ZuvException {
            // Expects exactly one argument, the author id to follow.
            if (params == null || params.length != 1)
                throw new ZuvException("参数错误.", 101);
            authoruserid = (long) params[0];
        }

        @Override
        public SubscribeResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/subscribe/authors");
            Map<String, Object> _params = new TreeMap<>();
            ArrayList<Long> authoruseridlist = new ArrayList<Long>();
            authoruseridlist.add(authoruserid);
            _params.put("authoruseridlist", authoruseridlist);
            ProviderCaller<SubscribeResult> caller = mapp.getCaller();
            return caller.post_json(_url, _params, SubscribeResult.class);
        }

        @Override
        public void render(SubscribeResult result) {
            if (result != null) {
                // Logs out only when the token is invalid and UserLogonShow returns true.
                // Otherwise control falls through to the success check, and UserLogonShow is only
                // called when the token is invalid.
                if (this.isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else {
                    if (!result.isSuccess()) {
                        toast(result.getDescription());
                    } else {
                        // Null data on a successful response leaves every row unchanged.
                        if (result.getData() != null) {
                            ArrayList<SubscribeResult.subscribeditem> subitem = result.getData().getItems();
                            for (SubscribeResult.subscribeditem item : subitem) {
                                // Each author the response lists is marked as followed. An empty
                                // list changes nothing and shows no message.
                                safeHandler.obtainMessage(SUBSCRIBE_SUCCESS, item.getAuthoruserid()).sendToTarget();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Has no in-flight guard, so each tap starts a new request and replaces task_subscribe.
     * destory_subscribe can then cancel only the latest one.
     */
    private void execute_subscribe(long authoruserid) {
        task_subscribe = new ProviderConnector<SubscribeResult>(_context_, subscribelistener).execute(authoruserid);
    }

    protected void destory_subscribe() {
        if (task_subscribe != null) {
            logger.debug("runing : " + (task_subscribe.getStatus() == AsyncTask.Status.RUNNING));
            task_subscribe.cancel(true);
        }
    }

    /**
     * CANCEL_SUBSCRIBE
     */

    AsyncTask<Object, Void, Result> task_cancelsubscribe;
    /**
     * Unfollows by sending a DELETE with the author id in the URL path and no parameters.
     */
    private Listener<Result> cancelsuscribelistener = new Listener<Result>() {

        private long authoruserid;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1)
                throw new ZuvException("参数错误.", 101);
            authoruserid = (long) params[0];
        }

        @Override
        public Result loading() throws ZuvException {
            String _url = mapp.getApisURL("/pskb/subscribe/authors/" + authoruserid);
            ProviderCaller<Result> caller = mapp.getCaller();
            return caller.delete(_url, null, Result.class);
        }

        @Override
        public void render(Result result) {
            if (result != null) {
                if (this.isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else {
                    if (!result.isSuccess()) {
                        toast(result.getDescription());
                    } else {
                        // Uses the id saved in preload rather than anything from the response,
                        // since Result carries no author id.
                        safeHandler.obtainMessage(SUBSCRIBE_FAIL, authoruserid).sendToTarget();
                    }
                }
            }
        }
    };

    /**
     * Like execute_subscribe, it keeps only the most recent task for cancellation.
     */
    private void execute_cancelsubscribe(long authoruserid) {
        task_cancelsubscribe = new ProviderConnector<Result>(_context_, cancelsuscribelistener).execute(authoruserid);
    }

    /**
     * Cancels the latest unfollow request, if one was started, with the same interrupt flag as the
     * other cancel helpers.
     */
    protected void destory_cancelsubscribe() {
        if (task_cancelsubscribe != null) {
            logger.debug("runing : " + (task_cancelsubscribe.getStatus() == AsyncTask.Status.RUNNING));
            task_cancelsubscribe.cancel(true);
        }
    }
}

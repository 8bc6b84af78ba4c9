/*
 * Lists the works the user has posted, a page at a time, and lets them open, edit or delete one.
 * post, pull-to-refresh, the message view's retry and the refresh_my_reels event all reset
 * m_rec_start to 0 and request with refresh true, while load-more advances the page and appends.
 * execute_postpager runs lstn_pager through ProviderConnector: preload stores the page and mode,
 * loading fetches /showfield/myposts, and render fills the ZuvAdapter and decides whether more
 * pages can load. A long press offers edit, which opens CReelEditActivity, or delete, which after
 * a confirmation dialog runs lstn_delreel and reloads from page 0 on success.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UIRendEvent;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.ResourcePager;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.DateUtil;
import cn.selrilia.android.widget.clistview.CListView;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 我发布的作品
 */
public class CPersonalReelsActivity extends CBaseFragmentActivity {

    private final static Logger logger = LoggerFactory
            .getLogger(CPersonalReelsActivity.class);

    private TitleBar _titlebar_;
    private CMessageView _messageview_;
    private CListView m_listView;
    private ZuvAdapter<Resource> m_adapter;

    /**
     * Page index sent as pagenum, not a record offset; it starts at 0, every refresh path resets
     * it to 0 and load-more adds 1.
     */
    private int m_rec_start = 0;
    /**
     * Sent as pagesize on every request; render compares the adapter count with the server's
     * totalcnt rather than with this value to decide whether more pages exist.
     */
    private final int PAGE_SIZE = 10;
    private int m_img_width;

    /**
     * Only one paging task is live at a time, because execute_postpager cancels the previous one
     * before storing the new handle.
     */
    private AsyncTask<Object, Void, ResourcePager> task_pager;
    /**
     * Handle of the last delete request, cancelled by _destroy and cancel_loaddata.
     */
    private AsyncTask<Object, Void, Result> task_delreel;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_personal_reels);
        setRefreshUiOnResume(true);
        setStopLoadDataOnPause(true);
        m_img_width = getResources().getDimensionPixelSize(
                R.dimen.personal_reel_img_width_height);
    }

    @Override
    public void find() {
        _titlebar_ = (TitleBar) getView(R.id.title_bar);
        _messageview_ = (CMessageView) getView(R.id.loading);
        m_listView = (CListView) getView(R.id.lv_reels);
    }

    @Override
    public void rend() {
        _titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
        _titlebar_.setTitleText(R.string.personal_reel_title);
        _titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
        m_adapter = new ZuvAdapter<Resource>(CPersonalReelsActivity.this, null,
                R.layout.activity_personal_reels_item) {
            @Override
            public void convert(ZuvViewHolder holder, final Resource item) {

                // This bracketed status text is replaced further down by poststatusmsg; only the
                // color chosen by the switch below is kept.
                holder.setText(R.id.item_state,
                        "[" + item.getPoststatus() + "]");
                // Status 1, 2 and 3 map to color6, color5 and color4; status 4 and every other
                // value share color2.
                switch (item.getPoststatus()) {
                    case 1:
                        holder.setTextColor(
                                R.id.item_state,
                                ContextCompat
                                        .getColor(CPersonalReelsActivity.this._context_,
                                                R.color.personal_reel_color6));
                        break;
                    case 2:
                        holder.setTextColor(
                                R.id.item_state,
                                ContextCompat
                                        .getColor(CPersonalReelsActivity.this._context_,
                                                R.color.personal_reel_color5));
                        break;
                    case 3:
                        holder.setTextColor(
                                R.id.item_state,
                                ContextCompat
                                        .getColor(CPersonalReelsActivity.this._context_,
                                                R.color.personal_reel_color4));
                        break;
                    case 4:
                        holder.setTextColor(
                                R.id.item_state,
                                ContextCompat
                                        .getColor(CPersonalReelsActivity.this._context_,
                                                R.color.personal_reel_color2));
                        break;
                    default:
                        holder.setTextColor(
                                R.id.item_state,
                                ContextCompat
                                        .getColor(CPersonalReelsActivity.this._context_,
                                                R.color.personal_reel_color2));
                        break;
                }

                // The image URL comes from mapp.getImageURL with the item's iconfile, and the same
                // default mipmap is given for both fallback arguments.
                holder.setImageResource((Activity) CPersonalReelsActivity.this._container_, R.id.item_img,
                        mapp.getImageURL(item.getIconfile(), 1),
                        R.mipmap.icon_res_default, R.mipmap.icon_res_default);

                holder.setText(R.id.item_title, item.getTitle());

                // Final state text is poststatusmsg, plus a space and postauditmsg only when the
                // audit message is non-empty; with an empty audit message just poststatusmsg is
                // shown.
                holder.setText(
                        R.id.item_state,
                        item.getPoststatusmsg()
                                + (StringUtils.NotEmpty(item
                                .getPostauditmsg()) ? " "
                                + item.getPostauditmsg()
                                : ""));

                // update_time
                holder.setText(R.id.item_time,
                        DateUtil.getElapsedTime(item.getUpdatetime()));

                // read
                holder.setText(R.id.item_read, item.getReadcnt()
                        + "\t\t阅读");
            }

        };
        m_listView.setAdapter(m_adapter);
    }

    @Override
    public void bind() {

        _titlebar_.setBtnLeftOnclickListener(clickListener);
        _titlebar_.setBtnRightOnclickListener(clickListener);

        m_listView.setOnItemClickListener(itemClickListener);
        m_listView.setOnItemLongClickListener(itemLongClickListener);
        m_listView.setOnRefreshListener(new CListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts from page 0 and passes refresh true, so render clears
                // the list before adding.
                m_rec_start = 0;
                execute_postpager(m_rec_start, true);
            }
        });
        m_listView
                .setOnLoadListener(new CListView.OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        // The page is advanced before the request, so with pages 0 and 1 already
                        // shown the next call asks for page 2 and render appends it.
                        m_rec_start++;
                        execute_postpager(m_rec_start, false);
                    }
                });
        _messageview_
                .setOnRefreshListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The message view's retry action behaves like a pull-to-refresh.
                        m_rec_start = 0;
                        execute_postpager(m_rec_start, true);
                    }

                });
    }

    @Override
    public void post() {
        m_rec_start = 0;
        lstn_pager.setMessageView(_messageview_);
        execute_postpager(m_rec_start, true);
    }

    @Override
    public void _destroy() {
        super._destroy();
        _destroy_logout();
        destroy_postpager();
        destroy_delreel();
        // Only a full destroy clears the adapter; cancel_loaddata stops the tasks but keeps the
        // shown items.
        if (m_adapter != null) {
            m_adapter.clear();
        }
    }

    @Override
    public void cancel_loaddata() {
        super.cancel_loaddata();
        _destroy_logout();
        destroy_postpager();
        destroy_delreel();
    }

    private Listener<ResourcePager> lstn_pager = new Listener<ResourcePager>() {

        // Page and mode of the current request, copied in preload and read later by loading and
        // render.
        private int _start_;
        private boolean _refresh_;

        @Override
        public void preload(Object... params) throws ZuvException {
            // execute_postpager always passes exactly (start, refresh); any other argument count
            // raises ZuvException with code 101.
            if (params == null || params.length != 2) {
                throw new ZuvException("参数错误.",
                        101);
            }
            _start_ = (Integer) params[0];
            _refresh_ = (Boolean) params[1];
        }

        @Override
        public ResourcePager loading()
                throws ZuvException {

            final String _url = mapp
                    .getApisURL("/showfield/myposts");
            // TreeMap keeps the query keys sorted, so pagenum always precedes pagesize.
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("pagenum", _start_);
            _params.put("pagesize", PAGE_SIZE);
            ProviderCaller<ResourcePager> caller = mapp
                    .getCaller();
            return caller.get(_url, _params, ResourcePager.class);
        }

        @Override
        public void render(ResourcePager result) {
            // Load-more is switched off first and only re-enabled at the end, so every early
            // return (null result, invalid token, failure, empty data) leaves it off.
            m_listView.setCanLoadMore(false);
            // Finishes whichever indicator started this request: the pull header for a refresh,
            // the footer for a load-more.
            if (_refresh_)
                m_listView.onRefreshComplete();
            else
                m_listView.onLoadMoreComplete();

            // Hides the message view now if items are already shown, so it is gone even when one
            // of the early returns below is taken.
            if (m_adapter.getCount() > 0)
                hide();

            if (result == null)
                return;

            // Unlike lstn_delreel, this logs out on an invalid token without asking UserLogonShow.
            if (isTokenInvalid(result)) {
                _execute_logout();
                return;
            }

            if (!result.isSuccess()) {
                message(result.getDescription());
                return;
            }

            // No data or a totalcnt of 0 empties the list, even on a load-more, and shows the
            // no-works message instead.
            if (result.getData() == null
                    || result.getData().getTotalcnt() == 0) {
                m_adapter.clear();
                m_adapter.notifyDataSetChanged();
                message("您还没有发布作品~");
                return;
            }

            // A refresh replaces the items; a load-more appends to what is already there.
            if (_refresh_) {
                m_adapter.clear();
            }
            List<Resource> list = result.getData()
                    .getDocs();
            if (null != list && !list.isEmpty()) {
                for (Resource trivia : list) {
                    m_adapter.add(trivia);
                }
                m_adapter.notifyDataSetChanged();
            }
            if (m_adapter.getCount() > 0)
                hide();
            // More pages are allowed while fewer items are shown than totalcnt: with totalcnt 25,
            // after pages 0 and 1 the count is 20 so load-more stays on, and after page 2 it is 25
            // so it turns off.
            m_listView.setCanLoadMore(m_adapter.getCount() < result
                    .getData().getTotalcnt());
            if (_refresh_) {
                // After a refresh the list scrolls back to the top.
                m_listView.setSelection(0);
            }

        }

    };

    /**
     * Starting a request cancels the one in flight, so task_pager holds the only live task and
     * destroy_postpager cancels it.
     */
    protected void execute_postpager(int start, boolean refresh) {
        // If an earlier request is still pending, the indicator it started is closed here: a new
        // refresh finishes a pending load-more footer and a new load-more finishes a pending
        // refresh header.
        if (task_pager != null && task_pager.getStatus() != AsyncTask.Status.FINISHED) {
            if (refresh)
                m_listView.onLoadMoreComplete();
            else
                m_listView.onRefreshComplete();
        }
        destroy_postpager();
        task_pager = new ProviderConnector<ResourcePager>(_context_, lstn_pager)
                .execute(start, refresh);
    }

    protected void destroy_postpager() {
        if (task_pager != null) {
            logger.debug("runing : "
                    + (task_pager.getStatus() == AsyncTask.Status.RUNNING));
            task_pager.cancel(true);
        }
    }


    /**
     * Passes the resource as the single argument that lstn_delreel.preload requires.
     */
    protected void execute_delreel(Resource resource) {
        task_delreel = new ProviderConnector<Result>(_context_, lstn_delreel)
                .execute(resource);
    }

    protected void destroy_delreel() {
        if (task_delreel != null) {
            logger.debug("runing : "
                    + (task_delreel.getStatus() == AsyncTask.Status.RUNNING));
            task_delreel.cancel(true);
        }
    }

    private Listener<Result> lstn_delreel = new Listener<Result>() {

        private Resource _resource_;

        @Override
        public void preload(Object... params) throws ZuvException {
            // Exactly one argument, the Resource to delete, is accepted; any other count raises
            // ZuvException with code 101.
            if (params == null || params.length != 1) {
                throw new ZuvException("参数错误.",
                        101);
            }
            _resource_ = (Resource) params[0];
        }

        @Override
        public Result loading() throws ZuvException {
            // The item's resid is appended to the path, so resid 42 becomes /showfield/posts/42,
            // which is sent as an HTTP DELETE.
            String _url = mapp
                    .getApisURL("/showfield/posts/" + _resource_.getResid());
            ProviderCaller<Result> caller = mapp
                    .getCaller();
            return caller.delete(_url, null, Result.class);
        }

        @Override
        public void render(Result result) {
            if (result == null)
                return;

            // An invalid token logs out only when UserLogonShow also returns true; otherwise the
            // result is handled as usual.
            if (isTokenInvalid(result) && UserLogonShow()) {
                _execute_logout();
                return;
            }
            if (!result.isSuccess()) {
                message(result.getDescription());
            } else {
                // After a successful delete the list reloads from page 0 so the removed work
                // disappears.
                m_rec_start = 0;
                execute_postpager(m_rec_start, true);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_left_btn:
                    finish();
                    break;
                case R.id.title_right_btn:
                    // The right title button opens CReelShowCatsActivity.
                    startActivity(new Intent(_context_,
                            CReelShowCatsActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            Object obj = parent.getAdapter().getItem(position);
            // A null item, such as a position with no backing data, is ignored.
            if (obj == null)
                return;
            Resource item = (Resource) obj;
            // Opens the work's web URL and title in the viewer, passing poststatus == 4 as the
            // fourth argument, the resid, and -1 as the last argument.
            ViewerShow(item.getWeburl(), false, item.getTitle(),
                    item.getPoststatus() == 4,
                    false, item.getResid(), -1);
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                                       long id) {
            Object obj = parent.getItemAtPosition(position);
            if (obj == null)
                return true;

            // Anything that is not a Resource is ignored, but the press is still consumed.
            if (!(obj instanceof Resource))
                return true;

            final Resource resource = (Resource) obj;
            final String[] opts = new String[]{"编辑", "删除"};
            new AlertDialog.Builder(_container_)
                    .setTitle("管理作品")
                    .setItems(opts,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The choice is matched by its label text, so the literals
                                    // here must stay identical to the entries in opts.
                                    if (opts[which].equals("编辑")) {
                                        proc_to_edit_reel(resource);
                                    }
                                    if (opts[which]
                                            .equals("删除")) {
                                        proc_del_reel(resource);
                                    }
                                }
                            }).create().show();
            // Returning true consumes the long press so the item click does not also open the
            // viewer.
            return true;
        }
    };

    private void proc_to_edit_reel(Resource resource) {
        // A resid of 0 is treated as a missing work.
        if (resource == null || resource.getResid() == 0) {
            toast("待编辑的作品不存在");
            return;
        }
        Intent intent = new Intent(_context_,
                CReelEditActivity.class);
        // The first entry of getAllcats is sent as reel_cat, and reel_is_new false tells
        // CReelEditActivity this is an existing work.
        intent.putExtra("reel_cat", resource.getAllcats().get(0));
        intent.putExtra("reel_id",
                resource.getResid());
        intent.putExtra("reel_is_new", false);
        startActivity(intent);
    }

    private void proc_del_reel(final Resource resource) {
        if (resource == null || resource.getResid() == 0) {
            toast("待删除的作品不存在");
            return;
        }
        // Deletion only starts from the positive button; the negative button just closes the
        // dialog.
        new AlertDialog.Builder(_container_)
                .setTitle("删除作品").setMessage("确认要删除吗？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                execute_delreel(resource);
            }
        }).create().show();
    }

    @Override
    public void onEventMainThread(UIRendEvent event) {
        // Only the refresh_my_reels tag reloads the list, from page 0; other tags are ignored.
        if ("refresh_my_reels".equals(event.getTag())) {
            m_rec_start = 0;
            execute_postpager(m_rec_start, true);
        }
    }

}

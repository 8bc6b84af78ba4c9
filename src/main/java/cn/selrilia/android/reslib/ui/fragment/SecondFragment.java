/*
 * Shows a paged list of forums. Each row gets a coloured status label, a cover image, the name,
 * and a date with start and end times, and tapping a row opens that forum's detail screen. Pages
 * of ten are fetched over HTTP by a ProviderConnector task driven by the lstn_forumpager listener.
 * m_rec_start holds the page number: pull-to-refresh and the retry button reset it to 0 and
 * reload, and load-more advances it by one. render then either replaces or extends the adapter's
 * rows and decides whether more pages can be loaded, and the task is cancelled on destroy and when
 * loading is cancelled.
 */
package cn.selrilia.android.reslib.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.Forum;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.activity.ForumDetailActivity;
import cn.selrilia.android.reslib.ui.result.ForumResult;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 论坛列表
 */
public class SecondFragment extends CBaseFragment {

    private static final Logger logger = LoggerFactory.getLogger(SecondFragment.class);

    /**
     * Used by convert to build each row's time text. The first gives the year, month and day with
     * Chinese unit characters, and the second gives hour:minute.
     */
    private SimpleDateFormat m_sdf_ymd = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
    private SimpleDateFormat m_sdf_hm = new SimpleDateFormat("HH:mm", Locale.CHINA);

    private View _rootview_;

    private TitleBar _titlebar_;

    /**
     * Zero-based page index sent as pagenum. It is set before each request, so after the first
     * page and two load-mores it is 2.
     */
    private int m_rec_start = 0;//当前页面

    private CListView m_listView;
    private ZuvAdapter<Forum> m_adapter;

    private CMessageView _messageview_;
    private AsyncTask<Object, Void, ForumResult> task_forumpager;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        // Asks the base class to stop data loading when the fragment pauses.
        setStopLoadDataOnPause(true);
    }

    @Override
    public View create_view(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _rootview_ = inflater.inflate(R.layout.fragment_second, container, false);
        return _rootview_;
    }

    @Override
    public void find() {
        _titlebar_ = getView(_rootview_, R.id.title_bar);
        _messageview_ = getView(_rootview_, R.id.loading);
        m_listView = getView(_rootview_, R.id.lv_forums);
    }

    @Override
    public void rend() {
        _titlebar_.setVisibility(View.GONE, View.GONE);
        _titlebar_.setTitleText(R.string.discover_classroom);
        // The adapter starts with no data (a null list) and is filled only by render.
        m_adapter = new ZuvAdapter<Forum>(_context_, null, R.layout.activity_forums_item) {
            @Override
            public void convert(ZuvViewHolder holder, Forum item) {

                // The status text is wrapped in brackets. Statuses 1 and 4 share one colour, 3 and
                // any unknown status share another, and 2 and 100 each have their own.
                holder.setText(R.id.item_top_state, "[" + item.getStatusinfo() + "]");
                switch (item.getStatus()){
                    case 1 :
                        holder.setTextColor(R.id.item_top_state,
                                ContextCompat.getColor(_context_, R.color.discover_class_txt_color2));
                        break;
                    case 2 :
                        holder.setTextColor(R.id.item_top_state,
                                ContextCompat.getColor(_context_, R.color.discover_class_txt_color5));
                        break;
                    case 3 :
                        holder.setTextColor(R.id.item_top_state,
                                ContextCompat.getColor(_context_, R.color.discover_class_txt_color3));
                        break;
                    case 4 :
                        holder.setTextColor(R.id.item_top_state,
                                ContextCompat.getColor(_context_, R.color.discover_class_txt_color2));
                        break;
                    case 100 :
                        holder.setTextColor(R.id.item_top_state,
                                ContextCompat.getColor(_context_, R.color.discover_class_txt_color4));
                        break;
                    default:
                        holder.setTextColor(R.id.item_top_state,
                                ContextCompat.getColor(_context_, R.color.discover_class_txt_color3));
                        break;
                }
                // The image address comes from getImageURL with a second argument of 1. The
                // default resource icon is given for both fallback images.
                holder.setImageResource(SecondFragment.this, R.id.item_img, mapp.getImageURL(item.getBcpicfile(), 1), R.mipmap.icon_res_default, R.mipmap.icon_res_default);
                holder.setText(R.id.item_title, item.getName());
                // Shows the start date, the start time and the end time, all read as epoch
                // milliseconds. The end date itself is not shown.
                holder.setText(R.id.item_time,
                        m_sdf_ymd.format(new Date(item.getStarttime())) + " " +
                                m_sdf_hm.format(new Date(item.getStarttime())) + "~" +
                                m_sdf_hm.format(new Date(item.getEndtime()))
                );
            }
        };
        m_listView.setAdapter(m_adapter);

    }

    @Override
    public void bind() {
        //item点击，打开论坛
        m_listView.setOnItemClickListener(itemClickListener);

        //下拉事件
        m_listView.setOnRefreshListener(new CListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh goes back to the first page and passes refresh=true, so render replaces
                // the rows instead of appending.
                m_rec_start = 0;
                execute_postpager(m_rec_start, true);
            }
        });
        //上拉事件
        m_listView.setOnLoadListener(new CListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Moves to the next page and passes refresh=false, so render appends to the
                // existing rows.
                m_rec_start++;
                execute_postpager(m_rec_start, false);
            }
        });
        //重试机制
        _messageview_.setOnRefreshListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying from the message view restarts from the first page, just like
                // pull-to-refresh.
                m_rec_start = 0;
                execute_postpager(m_rec_start, true);
            }
        });
    }

    @Override
    public void post() {
        m_rec_start = 0;
        // The message view is handed to the listener before the first request is started.
        lstn_forumpager.setMessageView(_messageview_);
        execute_postpager(m_rec_start, true);
    }

    @Override
    public void _destroy() {
        super._destroy();
        // The logout task and the forum task are both cancelled here and in cancel_loaddata, so
        // neither keeps running after the fragment goes away or loading is stopped.
        _destroy_logout();
        destroy_postpager();
    }

    @Override
    public void cancel_loaddata() {
        super.cancel_loaddata();
        _destroy_logout();
        destroy_postpager();
    }

    /***
     * ItemClick
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is looked up through the list's own adapter rather than m_adapter. A
            // position that yields null is ignored.
            Object obj = parent.getAdapter().getItem(position);
            if (obj != null) {
                Forum forum = (Forum) obj;
                Intent intent = new Intent(_context_, ForumDetailActivity.class);
                // The forum's id, name and chat-room id are passed as extras.
                intent.putExtra("forum_id", forum.getId());
                intent.putExtra("forum_title", forum.getName());
                intent.putExtra("forum_chatroom_id", forum.getHuanxinid());
                startActivity(intent);
            }
        }
    };

    /**
     * Each call starts a new task and keeps only the latest one in task_forumpager. The (start,
     * refresh) pair given to execute is the two-value input that preload checks.
     */
    protected void execute_postpager(int start, boolean refresh) {
        task_forumpager =
                new ProviderConnector<>(_context_, lstn_forumpager).execute(start, refresh);
    }

    protected void destroy_postpager() {
        if (task_forumpager != null) {
            // Logs whether the task is still running. cancel(true) also allows the background work
            // to be interrupted.
            logger.debug("runing : " + (task_forumpager.getStatus() == AsyncTask.Status.RUNNING));
            task_forumpager.cancel(true);
        }
    }

    /***
     * 获取论坛
     */
    private Listener<ForumResult> lstn_forumpager = new Listener<ForumResult>() {
        // These carry one request's arguments from preload to loading and render. They live in the
        // single listener instance that every request shares.
        private int _start_;//页面
        private boolean _refresh_;

        @Override
        public void preload(Object... params) throws ZuvException {
            // Anything other than exactly two parameters fails with code 101. The casts then
            // require an Integer followed by a Boolean.
            if (null == params || 2 != params.length) {
                throw new ZuvException("参数错误.", 101);
            }
            _start_ = (Integer) params[0];
            _refresh_ = (Boolean) params[1];
        }

        @Override
        public ForumResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/forum");
            // TreeMap keeps the query parameters sorted by key. The page size is fixed at 10.
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("pagenum", _start_);
            _params.put("pagesize", 10);

            ProviderCaller<ForumResult> caller = mapp.getCaller();
            return caller.get(_url, _params, ForumResult.class);
        }

        @Override
        public void render(ForumResult result) {
            // Load-more is switched off first, so it stays off for a null, failed or empty result.
            // Only a successful page with a non-zero total turns it back on.
            m_listView.setCanLoadMore(false);
            // Stops whichever indicator matches the kind of request.
            if (_refresh_) {
                m_listView.onRefreshComplete();
            } else {
                m_listView.onLoadMoreComplete();
            }

            // hide is called as soon as rows exist, whatever this result turns out to be.
            if (m_adapter.getCount() > 0) {
                hide();
            }

            // A null result does nothing beyond stopping the indicators.
            if (result != null) {
                // An invalid token triggers logout, and the result is not used further.
                if (isTokenInvalid(result)) {
                    _execute_logout();
                } else {
                    if (!result.isSuccess()) {//接口调用失败
                        message(result.getDescription());
                    }else {//接口调用成功
                        // A null data block or a total of zero is treated as empty.
                        if (result.getData() != null && result.getData().getTotalcnt() != 0) {
                            if (_refresh_) {
                                // A refresh clears the old rows only once the new result is known
                                // to have a non-zero total.
                                m_adapter.clear();
                            }
                            List<Forum> list = result.getData().getItems();
                            if (null != list && !list.isEmpty()) {
                                for (Forum forum : list) {
                                    m_adapter.add(forum);
                                }
                                m_adapter.notifyDataSetChanged();
                            }
                            if (m_adapter.getCount() > 0) {
                                hide();
                            }
                            // 控制加载更多显示
                            m_listView.setCanLoadMore((m_adapter.getCount() < (result.getData().getTotalcnt())) ? true : false);
                        } else {//成功查询返回呀，是零条呀
                            // An empty result clears the list even on a load-more, then shows the
                            // text "暂无数据" (no data).
                            m_adapter.clear();
                            m_adapter.notifyDataSetChanged();
                            message("暂无数据");
                        }
                    }
                }
            }
        }
    };
}

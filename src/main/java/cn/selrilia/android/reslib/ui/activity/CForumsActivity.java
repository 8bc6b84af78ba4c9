/*
 * Shows a paged list of forum sessions fetched from the /forum API, ten per page, with
 * pull-to-refresh, load-more and tap-to-open-detail. The lifecycle hooks set the layout, look up
 * views, build the adapter and wire listeners, and then post starts the first request.
 * execute_postpager hands the page number and a refresh flag to a ProviderConnector. Its listener,
 * lstn_forumpager, reads them in preload, issues the GET in loading and merges the reply into the
 * adapter in render. Every trigger shares the m_is_loaded flag, so only one request runs at a
 * time, and m_rec_start is the page number sent as pagenum.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.Forum;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.result.ForumResult;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CForumsActivity extends CBaseFragmentActivity {

	private static final Logger logger = LoggerFactory.getLogger(CForumsActivity.class);

	private TitleBar _titlebar_;
	private CMessageView _messageview_;
	private CListView m_listView;
	private ZuvAdapter<Forum> m_adapter;
	private List<Forum> m_list;
	private int m_img_width;
	/**
	 * Together with m_sdf_hm, formats each row's time in the pattern yyyy年MM月dd日 HH:mm~HH:mm.
	 */
	private SimpleDateFormat m_sdf_ymd = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
	private SimpleDateFormat m_sdf_hm = new SimpleDateFormat("HH:mm", Locale.CHINA);

	private AsyncTask<Object, Void, ForumResult> task_forumpager;
	/**
	 * True while no request is in flight; execute_postpager clears it and render or
	 * destroy_postpager sets it back, so triggers arriving mid-request are dropped.
	 */
	private boolean m_is_loaded = true;
	/**
	 * Zero-based page number sent as pagenum; reset to 0 on refresh and raised by one per
	 * load-more, but only when no request is running, so an in-flight page is not skipped.
	 */
	private int m_rec_start = 0;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		this.setContentView(R.layout.activity_forums);
		this.setStopLoadDataOnPause(true);
		// Square thumbnail edge in pixels, passed as both width and height to the image URL in
		// convert.
		m_img_width = this.getResources().getDimensionPixelSize(R.dimen.discover_class_list_item_img_width);
	}

	@Override
	public void find() {
		this._titlebar_ = this.getView(R.id.title_bar);
		this._messageview_ = this.getView(R.id.loading);
		this.m_listView = this.getView(R.id.lv_forums);
	}

	@Override
	public void rend() {
		this._titlebar_.setVisibility(View.VISIBLE, View.GONE);
		this._titlebar_.setTitleText(R.string.discover_classroom);
		this._titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);

		this.m_list = new ArrayList<Forum>();
		this.m_adapter = new ZuvAdapter<Forum>(this, this.m_list, R.layout.activity_forums_item) {
			@Override
			public void convert(ZuvViewHolder holder, Forum item) {
				holder.setText(R.id.item_top_state, "[" + item.getStatusinfo() + "]");
				// Status 1 and 4 share one colour, 2 and 100 each get their own, and any other
				// value falls to the default colour.
				switch (item.getStatus()) {
					case 1:
						holder.setTextColor(R.id.item_top_state, ContextCompat.getColor(_context_, R.color.discover_class_txt_color2));
						break;
					case 2:
						holder.setTextColor(R.id.item_top_state, ContextCompat.getColor(_context_, R.color.discover_class_txt_color5));
						break;
					case 4:
						holder.setTextColor(R.id.item_top_state, ContextCompat.getColor(_context_, R.color.discover_class_txt_color2));
						break;
					case 100:
						holder.setTextColor(R.id.item_top_state, ContextCompat.getColor(_context_, R.color.discover_class_txt_color4));
						break;
					default:
						holder.setTextColor(R.id.item_top_state, ContextCompat.getColor(_context_, R.color.discover_class_txt_color3));
						break;
				}
				holder.setImageResource(_container_, R.id.item_img, mapp.getImageURL(item.getBcpicfile(), 1, m_img_width, m_img_width), R.mipmap.icon_res_default);
				holder.setText(R.id.item_title, item.getName());
				// The day and start time come from getStarttime and only the clock time from
				// getEndtime, so a session ending on a later day still shows its start day.
				holder.setText(R.id.item_time, m_sdf_ymd.format(new Date(item.getStarttime())) + " " + m_sdf_hm.format(new Date(item.getStarttime())) + "~" + m_sdf_hm.format(new Date(item.getEndtime())));
			}
		};
		this.m_listView.setAdapter(this.m_adapter);
	}

	@Override
	public void bind() {
		this._titlebar_.setBtnLeftOnclickListener(this.clickListener);
		this.m_listView.setOnItemClickListener(this.itemClickListener);
		this.m_listView.setOnRefreshListener(new CListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (m_is_loaded)
					m_rec_start = 0;// 重置查询偏移量
				execute_postpager(m_rec_start, true);
			}
		});
		this.m_listView.setOnLoadListener(new CListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Moves to the next page, e.g. from 1 to 2 once pages 0 and 1 are shown.
				if (m_is_loaded)
					m_rec_start++;// 累计查询偏移量
				execute_postpager(m_rec_start, false);
			}
		});
		this._messageview_.setOnRefreshListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_is_loaded)
					m_rec_start = 0;// 重置查询偏移量
				execute_postpager(m_rec_start, true);
			}
		});
	}

	@Override
	public void post() {
		this.m_rec_start = 0;
		// The listener gets the message view before the first request is started, so it is already
		// set when render runs.
		this.lstn_forumpager.setMessageView(this._messageview_);
		this.execute_postpager(this.m_rec_start, true);
	}

	@Override
	public void _destroy() {
		super._destroy();
		this._destroy_logout();
		this.destroy_postpager();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		this._destroy_logout();
		// Cancelling the page task also reopens m_is_loaded, so a new request can start when
		// loading resumes.
		this.destroy_postpager();
	}

	/**
	 * Ignored while a request is in flight; start and refresh become the two params that preload
	 * checks and stores.
	 */
	protected void execute_postpager(int start, boolean refresh) {
		if (this.m_is_loaded) {
			this.m_is_loaded = false;
			task_forumpager = new ProviderConnector<ForumResult>(_context_, lstn_forumpager).execute(start, refresh);
		}
	}

	protected void destroy_postpager() {
		if (task_forumpager != null) {
			logger.debug("runing : " + (task_forumpager.getStatus() == AsyncTask.Status.RUNNING));
			task_forumpager.cancel(true);
		}
		// Reset even when no task exists, so a cancelled request cannot leave later triggers
		// blocked.
		m_is_loaded = true;
	}

	private Listener<ForumResult> lstn_forumpager = new Listener<ForumResult>() {

		private int _start_;
		private boolean _refresh_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Exactly two params are expected, in the order execute_postpager passes them;
			// anything else fails with code 101.
			if (params == null || params.length != 2)
				throw new ZuvException("参数错误.", 101);
			_start_ = (int) params[0];
			_refresh_ = (boolean) params[1];
		}

		@Override
		public ForumResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/forum");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("pagenum", _start_);
			// Fixed page size of 10, so pagenum 2 asks for the third block of ten records.
			_params.put("pagesize", 10);
			ProviderCaller<ForumResult> caller = mapp.getCaller();
			return caller.get(_url, _params, ForumResult.class);
		}

		@Override
		public void render(ForumResult result) {
			// Load-more is switched off up front and switched back on only after a successful page
			// below, so errors and empty results stop further paging.
			m_listView.setCanLoadMore(false);
			if (_refresh_) {
				m_listView.onRefreshComplete();
			} else {
				m_listView.onLoadMoreComplete();
			}
			if (m_adapter.getCount() > 0)
				this.hide();// 关闭缓冲效果
			// Reopened before the reply is inspected, so every outcome, including a failure or a
			// null result, allows the next trigger.
			m_is_loaded = true;
			if (null != result) {
				if (this.isTokenInvalid(result)) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					this.message(result.getDescription());
				} else if (result.getData() == null || result.getData().getTotalcnt() == 0) {
					m_adapter.clear();
					m_adapter.notifyDataSetChanged();
					this.message("暂无数据");
				} else {
					// Refresh replaces the rows, while load-more appends to them.
					if (_refresh_)
						m_adapter.clear();
					List<Forum> list = result.getData().getItems();
					if (list != null && !list.isEmpty()) {
						for (Forum forum : list) {
							m_adapter.add(forum);
						}
						m_adapter.notifyDataSetChanged();
					}
					if (m_adapter.getCount() > 0)
						this.hide();// 关闭缓冲效果
					// Paging stays on while fewer rows are shown than the server total, e.g. 20 of
					// 25 keeps it on and 25 of 25 turns it off.
					m_listView.setCanLoadMore(m_adapter.getCount() >= result.getData().getTotalcnt() ? false : true);
				}
			}
		}

	};

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.title_left_btn:
					finish();
					break;
			}
		}
	};

	private OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object obj = parent.getAdapter().getItem(position);
			if (obj != null) {
				Forum forum = (Forum) obj;
				Intent intent = new Intent(_context_, ForumDetailActivity.class);
				// The detail screen receives the forum id, its name as the title and its chatroom
				// id.
				intent.putExtra("forum_id", forum.getId());
				intent.putExtra("forum_title", forum.getName());
				intent.putExtra("forum_chatroom_id", forum.getHuanxinid());
				startActivity(intent);
			}
		}
	};

}

/*
 * Shows the user's subscribed authors as a paged list with pull-to-refresh and load-more, where
 * each row holds the author's avatar, name and description plus a nested list of that author's
 * resources. prev sets the layout, find looks up the views, bind attaches listeners to them, rend
 * builds the adapter, and post starts the first load, so each step needs the views or adapter made
 * by the one before. A load goes through execute_getSubscribeList into a ProviderConnector driven
 * by the shared listener: preload takes the page and mode, loading fetches one page, and render
 * merges the result into madapter and recomputes pageNum. pageNum, madapter and task_getSubscribed
 * are the state shared between the load paths and the cancel paths.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.RefreshSubscribeListEvent;
import cn.selrilia.android.reslib.event.StatEvent;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.adapter.ResourceAdapter;
import cn.selrilia.android.reslib.ui.result.SubscribedList;
import cn.selrilia.android.reslib.ui.view.CEmptyView;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 订阅列表界面
 */
public class SubscribeActivity extends CBaseCommonActivity {
	private static final Logger logger = LoggerFactory.getLogger(SubscribeActivity.class);

	private CMessageView ld_subscribe;
	private TitleBar tb_subscribe;
	private CListView lv_subscribe;
	private ImageView iv_subscribe_top;
	private LinearLayout ll_subscribe_add;
	private CEmptyView ev_subscribe_list;

	/**
	 * Index of the next page to request; render recomputes it from the adapter's row count after
	 * each successful load, and refresh or a refresh event resets it to 0.
	 */
	private int pageNum = 0;
	/**
	 * Sent as the server's page size, and also used as the threshold for enabling load-more and
	 * for showing the back-to-top button.
	 */
	private int pageSize = 4;

	private ZuvAdapter<SubscribedList.Subscribe> madapter;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_subscribe);

	}

	@Override
	public void find() {
		ld_subscribe = (CMessageView) this.getView(R.id.loading);
		tb_subscribe = (TitleBar) this.getView(R.id.title_bar);
		lv_subscribe = (CListView) this.getView(R.id.lv_subscribe);
		iv_subscribe_top = (ImageView) this.getView(R.id.iv_subscribe_top);
		ev_subscribe_list = (CEmptyView) this.getView(R.id.ev_subscribe_list);

		// Inflated with the list as parent but not attached, so the header gets the list's layout
		// params while addHeaderView does the actual adding.
		View hv_subscribe = getLayoutInflater().inflate(R.layout.head_subscribe,
				lv_subscribe, false);
		ll_subscribe_add = (LinearLayout) hv_subscribe
				.findViewById(R.id.ll_subscribe_add);

		lv_subscribe.addHeaderView(hv_subscribe);
	}

	@Override
	public void bind() {
		tb_subscribe.setBtnLeftOnclickListener(onClickListener);

		lv_subscribe.setOnRefreshListener(onRefreshListener);
		lv_subscribe.setOnLoadListener(onLoadMoreListener);
		lv_subscribe.setOnCustomScrollListener(onCustomScrollListener);

		iv_subscribe_top.setOnClickListener(onClickListener);
		ll_subscribe_add.setOnClickListener(onClickListener);

		ld_subscribe.setOnRefreshListener(onClickListener);
		ev_subscribe_list.setOnRefreshListener(onClickListener);
	}

	@Override
	public void rend() {
		// An empty or absent "title" extra falls back to the default subscription title.
		String title = getIntent().getStringExtra("title");
		if (StringUtils.IsEmpty(title)) {
			title = getString(R.string.mysubscribe);
		}
		tb_subscribe.setVisibility(View.VISIBLE, View.GONE);
		tb_subscribe.setTitleText(title);
		tb_subscribe.setBtnLeftImage(R.mipmap.public_title_back);

		ev_subscribe_list.setMessage(
				getString(R.string.mysubscribe_nodata),
				getString(R.string.subscribe_nowsubscribe),
				getString(R.string.subscribeadd));

		List<SubscribedList.Subscribe> m_list = new ArrayList<SubscribedList.Subscribe>();
		madapter = new ZuvAdapter<SubscribedList.Subscribe>(_context_, m_list, R.layout.item_subscribe) {

			@Override
			public void convert(ZuvViewHolder h, final SubscribedList.Subscribe o) {
				h.setOnClickListener(R.id.ll_subscribe_author, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent _intent = new Intent(_context_, SubscribeAuthorActivity.class);
						_intent.putExtra("authorname", o.getAuthorname());
						_intent.putExtra("authoruserid", o.getAuthoruserid());
						startActivity(_intent);
					}
				});

				// Avatars with an icon file load through Glide, and the default user image serves
				// as both placeholder and error image; rows without an icon file get the default
				// image set directly.
				if (StringUtils.NotEmpty(o.getIconfile())) {
					CircleImageView headImage = (CircleImageView) h.getView(R.id.ci_subscribe_authoravatar);
					Glide.with(_container_).load(mapp.getImageURL(o.getIconfile(), 1))
							.placeholder(R.mipmap.icon_logo_user_default)
							.error(R.mipmap.icon_logo_user_default)
							.dontAnimate()
							.into(headImage);
				} else {
					h.setImageResource(_container_, R.id.ci_subscribe_authoravatar, R.mipmap.icon_logo_user_default);
				}
				h.setText(R.id.tv_subscribe_authorname, o.getAuthorname());
				h.setText(R.id.tv_subscribe_description, o.getDescription());

				// A separate ResourceAdapter is built for each row over that author's docs and
				// backs the row's nested resource list.
				ResourceAdapter m_ResAdapter = new ResourceAdapter(_context_, _container_, mapp, o.getDocs(), false, false);
				h.setListViewAdapter(R.id.lv_subscribe_authorres, m_ResAdapter);
				h.setViewOnItemClickListener(R.id.lv_subscribe_authorres,
						new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
													View view, int position, long id) {
								// Marks the clicked resource read and recolours it, then opens it
								// by doctype. Types 0 and 5 open the viewer, type 2 opens the
								// series screen, and each of these posts the same stat event. Any
								// other type opens the web URL only when it is non-empty and posts
								// no stat event.
								Object obj = parent.getItemAtPosition(position);
								if (obj != null) {
									Resource res = (Resource) obj;
									setResRead(res.getResid(),
											mapp.getUserId_2());
									setReadedColor(_context_, view, res);
									switch (res.getDoctype()) {
										case 0:
											// For type 0 the fifth argument is true only when the
											// resource has a nonzero author user id; type 5 always
											// passes false.
											ViewerShow(res.getWeburl(), false, res.getTitle(), true,
													res.getAuthoruserid() != 0, res.getResid(), -1);
											postEvent(new StatEvent(5, 11, 0,
													res.getResid(), null, 0, 0));
											break;
										case 2:
											SeriesShow(res.getTitle(), res.getResid(), -1);
											postEvent(new StatEvent(5, 11, 0,
													res.getResid(), null, 0, 0));
											break;
										case 5:
											ViewerShow(res.getWeburl(), false, res.getTitle(), true, false, res.getResid(), -1);
											postEvent(new StatEvent(5, 11, 0,
													res.getResid(), null, 0, 0));
											break;
										default:
											if (StringUtils.NotEmpty(res.getWeburl()))
												ViewerShow(res.getWeburl());
											break;
									}
									postPageClickEvent(view);
								}
							}
						});

				// The "no resources" placeholder shows only when the author's docs produced zero
				// rows.
				boolean show = false;
				if (m_ResAdapter.getCount() == 0) {
					show = true;
				}
				h.setVisible(R.id.ll_subscribe_noresurce, show);
			}
		};
		lv_subscribe.setAdapter(madapter);

	}

	@Override
	public void post() {
		loadData();
	}

	/**
	 * Cancels any running list request and logout work after the base teardown.
	 */
	@Override
	public void _destroy() {
		super._destroy();
		destory_getSubscribeList();
		_destroy_logout();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		destory_getSubscribeList();
		_destroy_logout();
	}

	/**
	 * Always a refresh-mode request, so the result replaces the adapter's rows instead of
	 * appending.
	 */
	private void loadData() {
		execute_getSubscribeList(pageNum, true);
	}

	/**
	 * One listener instance serves every request, and each call repoints its message view and
	 * overwrites task_getSubscribed, so only the latest task can be cancelled.
	 */
	private void execute_getSubscribeList(int i_pagenum, boolean refresh) {
		listener.setMessageView(ld_subscribe);

		task_getSubscribed = new ProviderConnector<SubscribedList>(_context_, listener).execute(i_pagenum, refresh);
	}

	AsyncTask<Object, Void, SubscribedList> task_getSubscribed;

	private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView pView, int pScrollState) {
			if (lv_subscribe.getFirstVisiblePosition() == 0) {
				iv_subscribe_top.setVisibility(View.GONE);
			} else {
				if (madapter.getCount() >= pageSize) {
					iv_subscribe_top.setVisibility(View.VISIBLE);
				}
			}

		}
	};

	private Listener<SubscribedList> listener = new Listener<SubscribedList>() {
		private int pagenum;
		private boolean refresh;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Expects exactly the two arguments passed by execute_getSubscribeList, an Integer
			// page and a Boolean refresh flag; anything else fails with code 101.
			if (params == null || params.length != 2) throw new ZuvException("参数错误.", 101);
			this.pagenum = (Integer) params[0];
			this.refresh = (Boolean) params[1];
		}

		@Override
		public SubscribedList loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/subscribe/authors/mine");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("pagenum", this.pagenum);
			// The outer pageSize is read at call time, while the page index comes from the value
			// captured in preload.
			_params.put("pagesize", pageSize);

			ProviderCaller<SubscribedList> caller = mapp.getCaller();
			return caller.get(_url, _params, SubscribedList.class);
		}

		@Override
		public void render(SubscribedList result) {
			// The refresh or load-more indicator is completed before the result is checked, so it
			// stops on failure and on a null result too.
			if (madapter.getCount() > 0) {
				ev_subscribe_list.hide();
				hide();
			}
			if (this.refresh) {
				lv_subscribe.onRefreshComplete();
			} else {
				lv_subscribe.onLoadMoreComplete();
			}

			if (result != null) {
				// An invalid token triggers logout, and any other failure just toasts the server's
				// description without touching the rows.
				if (isTokenInvalid(result)) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					hide();
					if (result.getData() == null) {
						// Missing data shows the empty view only for the first page; later pages
						// leave the existing rows alone.
						if (this.pagenum == 0) {
							ev_subscribe_list.show();
						}
					} else {
						ArrayList<SubscribedList.Subscribe> m_list = result.getData().getItems();
						if (this.refresh) {
							madapter.replaceAll(m_list);
							madapter.notifyDataSetChanged();
						} else {
							madapter.addAll(m_list);
							madapter.notifyDataSetChanged();
						}

						int listCount = madapter.getCount();
						// Rounds the row count up to whole pages: 8 rows give 2, and 6 rows also
						// give 2 because the partial second page counts.
						pageNum = (listCount % pageSize == 0) ? (listCount / pageSize) : (listCount / pageSize) + 1;

						// An empty first page shows the empty view. Otherwise load-more stays
						// enabled only when the last batch was full, e.g. a batch of 2 with
						// pageSize 4 disables it.
						if (this.pagenum == 0 && madapter.getCount() == 0) {
							ev_subscribe_list.show();
						} else {
							lv_subscribe.setCanLoadMore(m_list.size() >= pageSize);
						}

					}
				}
			}
		}
	};
	/**
	 * One dispatcher for the title back button, the header add row, the top button, and the
	 * buttons of the loading and empty views, keyed by view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.title_left_btn:
					finish();
					break;
				case R.id.tv_emptyview_click:
					startActivity(new Intent(_context_, SubscribeAddActivity.class));
					break;
				case R.id.bt_reload:
					loadData();
					break;
				case R.id.bt_login:
					startActivity(new Intent(_context_, CUserLogonActivity.class));
					break;
				case R.id.ll_subscribe_add:
					startActivity(new Intent(_context_, SubscribeAddActivity.class));
					break;
				case R.id.iv_subscribe_top:
					// Flips the list's stack-from-bottom setting on and back off, then hides the
					// top button.
					if (!lv_subscribe.isStackFromBottom()) {
						lv_subscribe.setStackFromBottom(true);
					}
					lv_subscribe.setStackFromBottom(false);
					iv_subscribe_top.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	};

	private CListView.OnLoadMoreListener onLoadMoreListener = new CListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			// Requests the page index left by the last render, in append mode.
			execute_getSubscribeList(pageNum, false);
		}
	};

	private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Re-enables load-more, which a short last page may have disabled, before restarting
			// from page 0.
			lv_subscribe.setCanLoadMore(true);
			pageNum = 0;
			execute_getSubscribeList(pageNum, true);
		}
	};

	/**
	 * 收到刷新事件后从第一页重新加载订阅列表
	 */
	public void onEventMainThread(RefreshSubscribeListEvent refresh) {
		pageNum = 0;
		loadData();
	}

	/**
	 * Interrupts the most recent list request if one exists; a finished task is cancelled
	 * harmlessly, and the debug line only logs whether it was still running.
	 */
	protected void destory_getSubscribeList() {
		if (task_getSubscribed != null) {
			logger.debug("runing : " + (task_getSubscribed.getStatus() == AsyncTask.Status.RUNNING));
			task_getSubscribed.cancel(true);
		}
	}

}

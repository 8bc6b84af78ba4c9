/*
 * Shows the signed-in user's purchased articles as a paged list with pull-to-refresh, load-more, a
 * back-to-top button and an empty-state message. find must run before bind, and rend must build
 * the adapter before any result renders, because later steps use the fields these set. Every load
 * goes through execute_getResources, which starts a ProviderConnector with the single shared
 * listener: preload stores the page and refresh flag, loading issues a GET for that page, and
 * render fills or extends the adapter and recomputes pageNum. The loading flag and
 * task_getResources are shared state that keep duplicate requests from running and let teardown
 * cancel the current one.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.adapter.ResourceAdapter;
import cn.selrilia.android.reslib.ui.result.ResourcePager;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 我购买的文章 **/
public class CUserBoughtArticleActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CUserBoughtArticleActivity.class);

	private TitleBar tb_myarticles;
	private CMessageView ld_myarticles;

	private ImageView iv_myarticles_top;
	private CListView lv_myarticles;
	private ResourceAdapter madapter;

	/**
	 * Zero-based index of the next page to request; render recomputes it from the adapter count.
	 */
	private int pageNum = 0;
	/**
	 * Sent as pagesize, and also the threshold for showing the back-to-top button and for allowing
	 * load-more.
	 */
	private int pageSize = 10;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_myarticles);
	}

	@Override
	public void find() {
		tb_myarticles = (TitleBar) getView(R.id.title_bar);
		ld_myarticles = (CMessageView) getView(R.id.loading);

		lv_myarticles = (CListView) getView(R.id.lv_myarticles);
		iv_myarticles_top = (ImageView) getView(R.id.iv_myarticles_top);
	}

	@Override
	public void bind() {
		// 注册 返回上一层 监听事件
		tb_myarticles.setBtnLeftOnclickListener(onClickListener);
		lv_myarticles.setOnItemClickListener(onItemClickListener);
		lv_myarticles.setOnRefreshListener(onRefreshListener);
		lv_myarticles.setOnLoadListener(onLoadMoreListener);
		lv_myarticles.setOnCustomScrollListener(onCustomScrollListener);

		iv_myarticles_top.setOnClickListener(onClickListener);
		ld_myarticles.setOnRefreshListener(onClickListener);
	}

	@Override
	public void rend() {

		// 设置标题
		tb_myarticles.setVisibility(View.VISIBLE, View.GONE);
		tb_myarticles.setTitleText(R.string.user_bought);
		tb_myarticles.setBtnLeftImage(R.mipmap.public_title_back);

		// The adapter starts empty and is filled only by the listener's render.
		List<Resource> mlist = new ArrayList<Resource>();
		/** 关联数据列表 */
		madapter = new ResourceAdapter(_context_, _container_, mapp, mlist, false, false);
		lv_myarticles.setAdapter(madapter);
	}

	@Override
	public void post() {
		loadData();
	}

	@Override
	public void _destroy() {
		super._destroy();
		// Cancels any running fetch and clears the loading flag.
		destory_getResources();
		_destroy_logout();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		destory_getResources();
		_destroy_logout();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_myarticles_top:
				// Setting stackFromBottom to true and then back to false makes the list lay out
				// again from its start, which jumps it to the top.
				if (!lv_myarticles.isStackFromBottom()) {
					lv_myarticles.setStackFromBottom(true);
				}
				lv_myarticles.setStackFromBottom(false);
				iv_myarticles_top.setVisibility(View.GONE);
				break;
			case R.id.title_left_btn:
				finish();
				break;
			case R.id.bt_reload:
				// Reload from the message view restarts at the current pageNum, which is a refresh
				// when that is page 0.
				loadData();
				break;
			default:
				break;
			}
		}
	};

	/** 文章项被点击事件 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object object = parent.getItemAtPosition(position);
			if (object != null) {
				Resource resource = (Resource) object;

				// The resource is marked as read for the current user before it is opened.
				setResRead(resource.getResid(), mapp.getUserId_2());
				// 设置已读
				setReadedColor(_context_, view, resource);
				// 按文档类型打开
				switch (resource.getDoctype()) {
				// Type 0 opens the web viewer and passes whether an author id is set; type 5
				// passes false there; type 2 opens a series; any other type opens only a non-empty
				// web URL and otherwise does nothing.
				case 0:
					ViewerShow(resource.getWeburl(), false, resource.getTitle(), true, resource.getAuthoruserid() != 0, resource.getResid(),
							-1);
					break;
				case 2:
					SeriesShow(resource.getTitle(), resource.getResid(), -1);
					break;
				case 5:
					ViewerShow(resource.getWeburl(), false, resource.getTitle(), true, false, resource.getResid(), -1);
					break;
				default:
					if (StringUtils.NotEmpty(resource.getWeburl())) {
						ViewerShow(resource.getWeburl());
					}
					break;
				}
				postPageClickEvent(view); // 页面点击事件上报
			}
		}
	};

	/** 列表滚动事件 */
	private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView pView, int pScrollState) {
			// At the first row the button is hidden; elsewhere it is shown only when the list
			// holds at least one full page.
			if (lv_myarticles.getFirstVisiblePosition() == 0) {
				iv_myarticles_top.setVisibility(View.GONE);
			} else {
				if (madapter.getCount() >= pageSize) {
					iv_myarticles_top.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/** 刷新数据 */
	private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// A refresh turns load-more back on, because an earlier short page may have switched
			// it off.
			lv_myarticles.setCanLoadMore(true);
			pageNum = 0;
			execute_getResources(pageNum, true);
		}
	};

	/** 加载数据 */
	private CListView.OnLoadMoreListener onLoadMoreListener = new CListView.OnLoadMoreListener() {

		@Override
		public void onLoadMore() {
			execute_getResources(pageNum, false);
		}
	};

	private void loadData() {
		// Runs as a refresh only for page 0, so later pages are appended to the list contents.
		execute_getResources(pageNum, pageNum == 0);
	}

	/**
	 * Kept so a refresh or teardown can cancel the request in flight.
	 */
	AsyncTask<Object, Void, ResourcePager> task_getResources;

	protected void execute_getResources(int pageNum, boolean refresh) {
		// Ignores load-more calls while a request is in flight; a refresh replaces it. The flag is
		// reset in render or when the task is cancelled.
		if (!loading || refresh) {
			// A refresh supersedes a running request: that request is cancelled and the load-more
			// footer it left open is closed.
			if (loading) {
				destory_getResources();
				lv_myarticles.onLoadMoreComplete();
			}
			loading = true;
			// One listener serves every request, so each new preload overwrites the stored page
			// and refresh flag.
			listener.setMessageView(ld_myarticles);
			// Arguments reach preload in this order: page as Integer, refresh as Boolean.
			task_getResources = new ProviderConnector<ResourcePager>(_context_, listener).execute(pageNum, refresh);
		}
	}

	protected void destory_getResources() {
		if (task_getResources != null) {
			logger.debug("runing : " + (task_getResources.getStatus() == AsyncTask.Status.RUNNING));
			task_getResources.cancel(true);
		}
		loading = false;
	}

	private boolean loading = false; // 防止短时间多次重复执行加载
	private Listener<ResourcePager> listener = new Listener<ResourcePager>() {

		private int pagenum;
		private boolean refresh;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Anything other than exactly two arguments fails with code 101.
			if (params == null || params.length != 2)
				throw new ZuvException("参数错误.", 101);
			this.pagenum = (Integer) params[0];
			this.refresh = (Boolean) params[1];
		}

		@Override
		public ResourcePager loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/user/mypaiddocs");
			// A TreeMap keeps the query keys in sorted order.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("pagenum", pagenum);
			_params.put("pagesize", pageSize);
			ProviderCaller<ResourcePager> caller = mapp.getCaller();
			return caller.get(_url, _params, ResourcePager.class);
		}

		@Override
		public void render(ResourcePager result) {
			// Cleared first, so a new request can start whatever this result holds.
			loading = false;

			if (refresh) {
				lv_myarticles.onRefreshComplete();
			} else {
				lv_myarticles.onLoadMoreComplete();
			}

			if (result != null) {
				// An invalid token triggers logout only if UserLogonShow returns true; otherwise
				// the failure description is shown as for other failures.
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					if (result.getData() == null) {
						// The empty-state message is shown only for the first page; a later page
						// with no data leaves the list unchanged.
						if (pagenum == 0) {
							message(getString(R.string.user_mybought_nodata), R.mipmap.icon_emptyview_null);
						}
					} else {
						ResourcePager.Data data = result.getData();
						List<Resource> docs = data.getDocs();
						if (pagenum == 0 && docs.size() == 0) {
							message(getString(R.string.user_mybought_nodata), R.mipmap.icon_emptyview_null);
						} else {
							if (refresh) {
								madapter.replaceAll(docs);
								madapter.notifyDataSetChanged();
							} else {
								madapter.addAll(docs);
								madapter.notifyDataSetChanged();
							}
							// 可以加载更多
							int listCount = madapter.getCount();
							// Rounds the item count up to whole pages: 20 items give pageNum 2,
							// and 23 items give 23/10+1 = 3.
							CUserBoughtArticleActivity.this.pageNum = listCount % pageSize == 0 ? (listCount / pageSize) : (listCount / pageSize + 1);
							// A page shorter than pageSize, such as 7 items, is taken as the last
							// one, so load-more is switched off.
							lv_myarticles.setCanLoadMore(docs.size() >= pageSize);
						}
					}
				}
			}
		}
	};
}

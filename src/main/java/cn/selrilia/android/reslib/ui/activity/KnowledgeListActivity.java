/*
 * Shows a paged list of resources for one knowledge category, taken from the intent extras catId
 * and catName, and opens each tapped item according to its doctype. find looks up the views, bind
 * attaches the listeners to them, rend builds an empty adapter, and post starts the first load.
 * Every load goes through execute_getResources, which runs the single shared listener on a
 * ProviderConnector task with the category, page and refresh flag. preload stores those arguments,
 * loading fetches the page from the server, and render either replaces or appends the adapter
 * contents. render also recomputes pageNum, which pull-to-refresh and load-more then read.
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
import cn.selrilia.android.reslib.event.StatEvent;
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

public class KnowledgeListActivity extends CBaseCommonActivity {
	private static final Logger logger = LoggerFactory
			.getLogger(KnowledgeListActivity.class);
	/**
	 * pageNum is the next page to request and is recomputed from the adapter count after each
	 * successful load; pageSize is sent as the page size and also decides whether more pages may
	 * exist.
	 */
	private int pageNum = 0;// 查询当前页数
	private int pageSize = 10;// 获取资源条数
	private int catId;
	private ResourceAdapter madapter;

	private CMessageView ld_knowledgelist;
	private TitleBar tb_knowledgelist;
	private CListView lv_knowledgelist;
	private ImageView iv_knowledgelist_top;

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_reload:// 加载页面重新加载
				KnowledgeListActivity.this.loadData();
				break;
			case R.id.title_left_btn:// 返回
				KnowledgeListActivity.this.finish();
				break;
			case R.id.iv_knowledgelist_top:// 回到顶部
				// Forcing stack-from-bottom on and then off makes the list lay out again from its
				// first item, which acts as scroll-to-top, so the button is hidden afterwards.
				if (!lv_knowledgelist.isStackFromBottom()) {
					lv_knowledgelist.setStackFromBottom(true);
				}
				lv_knowledgelist.setStackFromBottom(false);
				iv_knowledgelist_top.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * 对列表中的item添加监听事件
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only positions that resolve to a Resource are handled; a null item leaves the click
			// ignored.
			Resource resource = (Resource) parent.getItemAtPosition(position);
			if (resource != null) {
				// 标记已阅读
				KnowledgeListActivity.this.setResRead(resource.getResid(),
						mapp.getUserId_2());
				// 变色
				CBaseCommonActivity.setReadedColor(_context_, view, resource);
				// 点击链接跳转相关页面
				switch (resource.getDoctype()) {
				// Doctypes 2, 5 and 0 each post the same StatEvent after opening the item, and 0
				// differs from 5 only in passing whether the author user id is nonzero; any other
				// doctype opens its web URL only when one is present, and no event is posted for
				// it.
				case 2:
					KnowledgeListActivity.this.SeriesShow(resource.getTitle(),
							resource.getResid(), -1);
					KnowledgeListActivity.this.postEvent(new StatEvent(5,
							8, 0, resource
									.getResid(), null, 0L, 0));
					break;
				case 5:
					KnowledgeListActivity.this.ViewerShow(
							resource.getWeburl(), false, resource.getTitle(),
							true, false, resource.getResid(), -1);
					KnowledgeListActivity.this.postEvent(new StatEvent(5,
							8, 0, resource
									.getResid(), null, 0L, 0));
					break;
				case 0:
					KnowledgeListActivity.this.ViewerShow(
							resource.getWeburl(), false, resource.getTitle(),
							true, resource.getAuthoruserid() != 0, resource
									.getResid(), -1);
					KnowledgeListActivity.this.postEvent(new StatEvent(5,
							8, 0, resource
									.getResid(), null, 0L, 0));
					break;
				default:
					if (StringUtils.NotEmpty(resource.getWeburl())) {
						KnowledgeListActivity.this.ViewerShow(
								resource.getWeburl());
					}
					break;
				}

				KnowledgeListActivity.this.postPageClickEvent(view);
			}
		}
	};

	/**
	 * 列表滑动监听
	 */
	private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView pView, int pScrollState) {
			// The top button is hidden on the first row and shown only once the adapter holds at
			// least one full page, so a short list never shows it.
			if (lv_knowledgelist.getFirstVisiblePosition() == 0) {
				iv_knowledgelist_top.setVisibility(View.GONE);
			} else if (madapter.getCount() >= pageSize) {
				iv_knowledgelist_top.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * 下拉刷新接口
	 */
	private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Re-enables load-more, because a short last page may have switched it off, and
			// restarts from page 0 so that render replaces the list instead of appending to it.
			KnowledgeListActivity.this.lv_knowledgelist.setCanLoadMore(true);
			pageNum = 0;
			KnowledgeListActivity.this.execute_getResources(catId, pageNum,
					true);
		}
	};

	/**
	 * 加载更多接口
	 */
	private CListView.OnLoadMoreListener onLoadMoreListener = new CListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			// Requests the page that the last render computed as the next one after the loaded
			// items.
			KnowledgeListActivity.this.execute_getResources(catId, pageNum,
					false);
		}
	};

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_knowledgelist);
	}

	@Override
	public void find() {
		ld_knowledgelist = (CMessageView) this.getView(R.id.loading);
		tb_knowledgelist = (TitleBar) this.getView(R.id.title_bar);
		lv_knowledgelist = (CListView) this.getView(R.id.lv_knowledgelist);
		iv_knowledgelist_top = (ImageView) this.getView(R.id.iv_knowledgelist_top);
	}

	@Override
	public void bind() {
		tb_knowledgelist.setBtnLeftOnclickListener(onClickListener);
		tb_knowledgelist.setBtnRightOnclickListener(onClickListener);
		ld_knowledgelist.setOnRefreshListener(onClickListener);// 重新加载
		lv_knowledgelist.setOnItemClickListener(onItemClickListener);// 设置列表监听事件
		lv_knowledgelist.setOnRefreshListener(onRefreshListener);// 设置刷新事件
		lv_knowledgelist.setOnLoadListener(onLoadMoreListener);// 设置加载更多事件
		lv_knowledgelist.setOnCustomScrollListener(onCustomScrollListener);// 列表滑动事件
		iv_knowledgelist_top.setOnClickListener(onClickListener);// 回到顶部事件
	}

	@Override
	public void rend() {
		String catName = getIntent().getStringExtra("catName");
		// A missing extra gives category 0.
		catId = getIntent().getIntExtra("catId", 0);
		tb_knowledgelist.setVisibility(View.VISIBLE, View.GONE);
		tb_knowledgelist.setTitleText(catName);
		tb_knowledgelist.setBtnLeftImage(R.mipmap.public_title_back);
		List<Resource> mList = new ArrayList<Resource>();
		madapter = new ResourceAdapter(_context_, this._container_, mapp,
				mList,	false, false);
		lv_knowledgelist.setAdapter(madapter);
	}

	@Override
	public void post() {
		loadData();
	}

	@Override
	public void _destroy() {
		// Cancels the pending request as the activity is destroyed.
		super._destroy();
		destory_getResources();
		this._destroy_logout();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		destory_getResources();
		this._destroy_logout();
	}

	/**
	 * 显示列表
	 */
	private void loadData() {
		// Runs as a refresh only for page 0, so later pages are appended to the adapter's contents.
		this.execute_getResources(catId, pageNum, pageNum == 0);
	}

	private Listener<ResourcePager> listener = new Listener<ResourcePager>() {
		// This single listener is shared by every load, so each new call overwrites these
		// arguments before its request runs.
		private int knowCatid;
		private int pagenum;
		private boolean refresh;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Arguments must arrive as category id, page number and refresh flag, in the order
			// execute_getResources passes them; anything else fails with code 101.
			if (null != params && params.length == 3) {
				this.knowCatid = (Integer) params[0];
				this.pagenum = (Integer) params[1];
				this.refresh = (Boolean) params[2];
			} else
				throw new ZuvException("参数错误.", 101);
		}

		@Override
		public ResourcePager loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/knowledgedocs");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("knowcatid", knowCatid);
			_params.put("pagenum", pagenum);
			// The page size comes from the activity field and not from the call arguments.
			_params.put("pagesize", pageSize);
			_params.put("sort", "recom");
			ProviderCaller<ResourcePager> caller = mapp.getCaller();
			ResourcePager _result = caller.get(_url, _params,
					ResourcePager.class);
			return _result;
		}

		@Override
		public void render(ResourcePager result) {
			// Removes the loading or message view as soon as the list already has items, so a
			// failed later page still leaves the list visible.
			if (madapter.getCount() > 0)
				hide();

			// Stops whichever indicator matches this request, pull-to-refresh or load-more, before
			// the result is checked.
			if (refresh)
				lv_knowledgelist.onRefreshComplete();
			else
				lv_knowledgelist.onLoadMoreComplete();

			if (null != result) {
				if (isTokenInvalid(result)) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					// An empty result shows the no-data message only for the first page; for a
					// later page it returns without touching the adapter or pageNum.
					if (null == result.getData() || result.getData().getDocs().size() == 0) {
						if (pagenum == 0) {
							message(getString(R.string.knowledge_catgory_resouce_nodata),R.mipmap.icon_emptyview_null);
						}
						return;
					}
					List<Resource> m_list = result.getData().getDocs();

					if (refresh){
						madapter.replaceAll(m_list);
						madapter.notifyDataSetChanged();
					}else{
						madapter.addAll(m_list);
						madapter.notifyDataSetChanged();
					}
					if (madapter.getCount() > 0)
						hide();

					// pageNum is rounded up from the item count, for example 25 items with a page
					// size of 10 gives 2 full pages plus a remainder of 5, so pageNum becomes 3,
					// while 20 items gives exactly 2.
					int listCount = madapter.getCount();
					int page = listCount / pageSize;
					pageNum = (listCount % pageSize == 0) ? page : page + 1;
					// A page shorter than pageSize is taken as the last one and turns load-more
					// off.
					lv_knowledgelist.setCanLoadMore(m_list.size() >= pageSize);
				}
			}
		}
	};

	/**
	 * Holds only the most recently started task, because each execute replaces it, so cancelling
	 * reaches only that one.
	 */
	AsyncTask<Object, Void, ResourcePager> task_getResources;

	protected void execute_getResources(int knowCatid, int pageNum,
			boolean refresh) {
		// The message view is attached again before every run so that the connector can show
		// loading and error states on it.
		listener.setMessageView(ld_knowledgelist);
		task_getResources = new ProviderConnector<ResourcePager>(_context_,
				listener).execute(knowCatid, pageNum, refresh);
	}

	protected void destory_getResources() {
		if (null != task_getResources) {
			logger.debug("runing : "
					+ (task_getResources.getStatus() == AsyncTask.Status.RUNNING));
			// cancel(true) may interrupt the running request; a task that has already finished is
			// not affected.
			task_getResources.cancel(true);
		}
	}

}

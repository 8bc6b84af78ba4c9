/*
 * Home screen for browsing resources. It shows a banner carousel, a grid of first-level catalogs
 * and a paged list of recommended resources. In rend, the catalog grid is filled from the local
 * database and the banners and first list page from cache, so content appears at once. post then
 * asks the server for banners and the first page. Both results are written back to cache and
 * redrawn. Pull-to-refresh, load-more and taps on banners, catalog cells and list rows all share
 * the page counter, the in-flight flag and the two AsyncTask handles.
 */
package cn.selrilia.android.reslib.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.android.ui.view.FixedGridView;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.SrvDataSyncEvent;
import cn.selrilia.android.reslib.event.StatEvent;
import cn.selrilia.android.reslib.persist.Banner;
import cn.selrilia.android.reslib.persist.Catalog;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.activity.CResourceCatalogListActivity;
import cn.selrilia.android.reslib.ui.activity.CResourceSearchActivity;
import cn.selrilia.android.reslib.ui.activity.CResourceSpecialTypedActivity;
import cn.selrilia.android.reslib.ui.adapter.ResourceAdapter;
import cn.selrilia.android.reslib.ui.result.BannerResult;
import cn.selrilia.android.reslib.ui.result.ResourcePager;
import cn.selrilia.android.reslib.ui.view.CEditText;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;
import cn.selrilia.android.widget.imageindicator.AutoPlayManager;
import cn.selrilia.android.widget.imageindicator.ImageIndicatorView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstFragment extends CBaseFragment {

	private static final Logger logger = LoggerFactory.getLogger(FirstFragment.class);

	/**
	 * Caps the catalog grid at 8 cells. When there are 8 or more catalogs, the last cell is the
	 * synthetic "全部" entry.
	 */
	private static final int DEFAULT_VIEWPAGER_PAGE_SIZE = 8;
	private View headerview;
	private ImageIndicatorView indicator_view;
	private View type_view;
	private FixedGridView types_gridview;

	private ZuvAdapter<Resource> itemadapter;
	private ZuvAdapter<Catalog> typeadapter;

	private View _rootview_;

	private CMessageView _messageview_;
	private TitleBar _titlebar_;
	private CEditText _titlebar_search;
	private CListView itemlistview;
	private ImageView img_resource_top;

	private List<Resource> itemdata = new ArrayList<Resource>();
	private List<Catalog> typedata = new ArrayList<Catalog>();
	private List<Banner> bannerdata = new ArrayList<Banner>();

	/**
	 * Controls the back-to-top button. It is hidden whenever the first visible row, counting
	 * header rows, is row 0. It is shown only once the adapter holds at least PAGE_SIZE (10)
	 * items, so a short list never offers it.
	 */
	private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (itemlistview.getFirstVisiblePosition() == 0) {
				img_resource_top.setVisibility(View.GONE);
			} else {
				if (itemadapter.getCount() >= PAGE_SIZE) {
					img_resource_top.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Lets only one page request run at a time. execute_postpager clears it, and it is set again
	 * by the listener's render or by destroy_postpager.
	 */
	private boolean is_loaded_finish = true;
	/**
	 * Used both as the pagesize request parameter and as the threshold that decides whether a
	 * returned page allows loading more.
	 */
	int PAGE_SIZE = 10;
	/**
	 * A page number sent as pagenum, not a row offset. Load-more adds 1 and a refresh resets it to
	 * 0.
	 */
	int rec_start = 0;
	/**
	 * When empty, no sort parameter is sent. The value "hot" changes the page id reported in
	 * list-item stat events.
	 */
	String res_sort = "";
	AsyncTask<Object, Void, ResourcePager> task_resourcepager;
	AsyncTask<Object, Void, BannerResult> task_banner;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setRefreshUiOnResume(false);
	}

	@Override
	public View create_view(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_rootview_ = inflater.inflate(R.layout.fragment_first, container, false);
		// The header is inflated against a throwaway CListView without attaching. This gives it
		// list-style layout params; rend adds it to the real list later.
		headerview = inflater.inflate(R.layout.resource_index_list_header, new CListView(_context_), false);
		return _rootview_;
	}

	@Override
	public void find() {
		_messageview_ = (CMessageView) getView(_rootview_, R.id.loading);

		_titlebar_ = (TitleBar) getView(_rootview_, R.id.title_bar);
		_titlebar_search = _titlebar_.getTitleSearch();

		itemlistview = (CListView) getView(_rootview_, R.id.listview);
		img_resource_top = (ImageView) getView(_rootview_, R.id.img_resource_top);

		// The header is not part of the root view, so its children must be looked up through
		// headerview.
		type_view = getView(headerview, R.id.type_view);
		types_gridview = (FixedGridView) getView(type_view, R.id.gv_types);

		indicator_view = (ImageIndicatorView) getView(headerview, R.id.indicate_view);
	}

	@Override
	public void bind() {

		_titlebar_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_search = new Intent(_context_, CResourceSearchActivity.class);
				startActivity(intent_search);
			}
		});

		itemlistview.setOnCustomScrollListener(onCustomScrollListener);
		img_resource_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching stack-from-bottom on and then back off makes the list lay out again
				// from its first row, which returns it to the top.
				if (!itemlistview.isStackFromBottom()) {
					itemlistview.setStackFromBottom(true);
				}
				itemlistview.setStackFromBottom(false);
				img_resource_top.setVisibility(View.GONE);
			}
		});
		itemlistview.setOnRefreshListener(new CListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				renderType();
				execute_postbanner(true);
				// The running page request is cancelled first because execute_postpager ignores
				// calls while is_loaded_finish is false. Without this, a refresh made during a
				// load-more would be dropped.
				destroy_postpager();
				rec_start = 0;
				execute_postpager(res_sort, rec_start, true);
			}
		});

		itemlistview.setOnLoadListener(new CListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// The counter moves only when no request is running, so a rejected load-more never
				// skips a page number.
				if (is_loaded_finish) {
					rec_start = rec_start + 1;
					execute_postpager(res_sort, rec_start, false);
				}
			}
		});

		itemlistview.setOnItemClickListener(new ItemListener());

		types_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null && obj instanceof Catalog) {
					Catalog type = (Catalog) obj;
					// Id -1 marks the "全部" cell built in renderType. It opens the full catalog
					// list instead of a single catalog.
					if (type.getCatalogId() == -1) {
						Intent intent = new Intent(getActivity(), CResourceCatalogListActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(_context_, CResourceSpecialTypedActivity.class);
						intent.putExtra("res_type_from", 0);
						intent.putExtra("res_type_cat_is_has_grade", type.isHasGrade());
						intent.putExtra("res_type_cat_id", type.getCatalogId());
						intent.putExtra("res_type_cat_name", type.getCatalogName());
						startActivity(intent);
					}
					postPageClickEvent(view);
				}
			}
		});

		indicator_view.setOnItemClickListener(new ImageIndicatorView.OnItemClickListener() {

			@Override
			public void OnItemClick(View view, int position) {
				// bannerdata is replaced on each banner render, so the position indexes the same
				// list that built the indicator views.
				Banner item = bannerdata.get(position);
				setResRead(item.getResid(), mapp.getUserId_2());
				String page = "viewer";
				String url = item.getWeburl();
				boolean pre = false;
				String title = item.getTitle();
				boolean shownavbar = false, showheader = false;
				int itemid = item.getResid();
				int notiid = -1;
				int linktype = item.getLinktype();
				int restype = item.getRestype();

				if (linktype == 1) { // url
					// The token and user id are appended only for a logged-in user with a
					// non-empty URL. A URL without "?" gets "?accesstoken=…&userid=…", and one
					// that already has a query gets "&accesstoken=…&userid=…".
					if ((mapp.isCommonLogin() || mapp.isThirdLogin()) && StringUtils.NotEmpty(url)) {
						if (url.contains("?")) {
							url = url + "&accesstoken=" + mapp.getTokenKey() + "&userid=" + mapp.getUserId_2();
						} else {
							url = url + "?accesstoken=" + mapp.getTokenKey() + "&userid=" + mapp.getUserId_2();
						}
					}
					shownavbar = false;
					showheader = false;

					StatEvent stat = new StatEvent();
					stat.setStatid(4);
					stat.setPageid(1);
					stat.setWeburl(url);
					postEvent(stat);

				} else if (linktype == 2) { // resid
					if (restype == 1) {
						shownavbar = true;
						showheader = true;

						StatEvent stat = new StatEvent();
						stat.setStatid(5);
						stat.setPageid(1);
						stat.setResid(item.getResid());
						postEvent(stat);

					} else if (restype == 2) {
						page = "series";

						StatEvent stat = new StatEvent();
						stat.setStatid(5);
						stat.setPageid(1);
						stat.setResid(item.getResid());
						postEvent(stat);

					} else if (restype == 4) {
						page = "chatroom";
					} else if (restype == 5) {
						shownavbar = true;
						showheader = false;
					} else {
						shownavbar = false;
						showheader = false;
					}
				} else if (linktype == 3) { // score
					page = "score";
				}

				// page stays "viewer" unless a branch above changed it. Any linktype other than 1,
				// 2 or 3 therefore opens the viewer with the raw weburl and no nav bar or header.
				if (page.equals("viewer")) {
					ViewerShow(url, pre, title, shownavbar, showheader, itemid, notiid);
				} else if (page.equals("series")) {
					SeriesShow(title, itemid, notiid);
				} else if (page.equals("score")) {
					ScoreShow(item.getRedirect(), notiid);
				} else if (page.equals("chatroom")) {
					ForumDetailShow(itemid, notiid);
				}
				postPageClickEvent(view);
			}
		});

		_messageview_.setOnRefreshListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				renderType();
				// Does the same sequence as pull-to-refresh, so the message view's retry restarts
				// banners, catalogs and the list from page 0.
				execute_postbanner(true);
				destroy_postpager();
				rec_start = 0;
				execute_postpager(res_sort, rec_start, true);
			}
		});
	}

	@Override
	public void rend() {
		_titlebar_.setSearchVisibility(View.GONE, View.GONE);
		_titlebar_search.setFocusable(false);

		indicator_view.setIndicateStyle(1);

		// init type
		typeadapter = new ZuvAdapter<Catalog>(_context_, typedata, R.layout.resource_index_list_header_grid_item) {

			@Override
			public void convert(ZuvViewHolder holder, Catalog item) {
				String iconurl = item.getCatalogIconFile();
				if (StringUtils.IsEmpty(iconurl)) {
					if (item.getCatalogId() == -1) {
						holder.setImageResource(FirstFragment.this, R.id.iv_type_icon, R.mipmap.icon_resource_type_all);
					} else {
						holder.setImageResource(FirstFragment.this, R.id.iv_type_icon, R.mipmap.icon_res_type_default);
					}
				} else {
					String type_icon_url = mapp.getImageURL(iconurl);
					if (StringUtils.NotEmpty(type_icon_url)) {
						holder.setImageResource(FirstFragment.this, R.id.iv_type_icon, type_icon_url,
								R.mipmap.icon_res_type_default);
					}
				}
				holder.setText(R.id.tv_type_item, item.getCatalogName());
			}
		};
		types_gridview.setAdapter(typeadapter);

		itemadapter = new ResourceAdapter(_context_, _container_, mapp, itemdata, false, false);
		// On older Android releases a header must be added before setAdapter, so this order is
		// kept.
		itemlistview.addHeaderView(headerview);
		itemlistview.setAdapter(itemadapter);

		// Draws local data only: catalogs from the database and banners and resources from cache.
		// Network requests start later in post.
		renderType();
		renderBanner();
		renderResources();
	}

	@Override
	public void post() {
		execute_postbanner(true);
		// The message view is attached before the first page request, so the first load reports
		// through it.
		lstn_resourcepager.setMessageView(_messageview_);
		execute_postpager(res_sort, rec_start, true);
	}

	@Override
	public void _destroy() {
		super._destroy();

		// The adapter is nulled here, so any later use of itemadapter, for example in a late
		// render callback, needs it to be rebuilt first.
		if (itemadapter != null) {
			itemadapter.clear();
			itemadapter = null;
		}

		rec_start = 0;
		destroy_postbanner();
		destroy_postpager();

		if (autoBrocastManager != null) {
			autoBrocastManager.setBroadcastEnable(false);
		}
	}

	@Override
	public void cancel_loaddata() {
		destroy_postbanner();
		destroy_postpager();
	}

	protected void execute_postpager(String sort, int start, boolean refresh) {
		// Calls made while a request is running are silently ignored. Callers that must run, like
		// refresh, cancel first through destroy_postpager.
		if (is_loaded_finish) {
			is_loaded_finish = false;
			task_resourcepager = new ProviderConnector<ResourcePager>(_context_, lstn_resourcepager)
					.execute(sort, start, refresh);
		}
	}

	protected void destroy_postpager() {
		if (task_resourcepager != null) {
			logger.debug("runing : " + (task_resourcepager.getStatus() == AsyncTask.Status.RUNNING));
			// The flag is reset before cancelling, so a cancelled task that never reaches render
			// cannot leave paging blocked.
			is_loaded_finish = true;
			task_resourcepager.cancel(true);
		}
	}

	private class ItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// the list has two leading rows before the resource items
			if (itemdata != null && position >= 2 && position - 2 < itemdata.size()) {
				// List position 2 maps to itemdata index 0, position 3 to index 1, and so on.
				Resource item = itemdata.get(position - 2);
				setResRead(item.getResid(), mapp.getUserId_2());
				setReadedColor(_context_, view, item);

				String page = "viewer";
				String url = item.getWeburl();
				boolean pre = false;
				String title = item.getTitle();
				boolean shownavbar = true;
				boolean showheader = false;
				int itemid = item.getResid();
				int notiid = -1;
				int showstyle = item.getShowstyle();
				int doctype = item.getDoctype();
				// showstyle and doctype select the page and its display options
				if (showstyle == 0) {
					if (doctype == 0) {
						shownavbar = true;
						showheader = true;

						StatEvent stat = new StatEvent();
						stat.setStatid(5);
						// The page id is 3 when the list is sorted "hot" and 2 otherwise. Banner
						// clicks use 1.
						stat.setPageid("hot".equals(res_sort) ? 3 : 2);
						stat.setResid(itemid);
						postEvent(stat);

					} else if (doctype == 1) {
						// defaults apply
					} else if (doctype == 2) {
						page = "series";

						StatEvent stat = new StatEvent();
						stat.setStatid(5);
						stat.setPageid("hot".equals(res_sort) ? 3 : 2);
						stat.setResid(itemid);
						postEvent(stat);

					} else if (doctype == 3) {
						shownavbar = false;
						showheader = false;
						pre = false;
					} else if (doctype == 5) {
						shownavbar = true;
						showheader = false;
					} else {
						shownavbar = false;
						showheader = false;
						pre = false;
					}
				} else if (showstyle == 1) {
					shownavbar = false;
					showheader = false;
					pre = false;
				} else if (showstyle == 2) {
					page = "score";
				}

				if (page.equals("viewer")) { // html viewer
					ViewerShow(url, pre, title, shownavbar, showheader, itemid, notiid);
				} else if (page.equals("series")) {
					SeriesShow(title, itemid, notiid);
				} else if (page.equals("score")) {
					ScoreShow(item.getRedirect(), notiid);
				}
				postPageClickEvent(view);
			}
		}
	}

	private Listener<ResourcePager> lstn_resourcepager = new Listener<ResourcePager>() {
		private boolean _refresh_;
		private String _sort_;
		private int _start_;

		public void preload(Object... params) throws ZuvException {
			// The three values must arrive in the order used by execute_postpager: sort string,
			// page number, refresh flag. Any other count raises error code 101.
			if (params == null || params.length != 3)
				throw new ZuvException("参数错误.", 101);
			_sort_ = (String) params[0];
			_start_ = (Integer) params[1];
			_refresh_ = (Boolean) params[2];
		}

		public ResourcePager loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/docs/recoms");
			// A TreeMap sends the parameters ordered by key. The query carries pagenum, pagesize
			// and, only when non-empty, sort.
			Map<String, Object> _params = new TreeMap<String, Object>();
			if (StringUtils.NotEmpty(_sort_))
				_params.put("sort", _sort_);
			_params.put("pagenum", _start_);
			_params.put("pagesize", PAGE_SIZE);

			ProviderCaller<ResourcePager> caller = mapp.getCaller();
			return caller.get(_url, _params, ResourcePager.class);
		}

		public void render(ResourcePager result) {
			// Load-more is turned off first. It is turned on again only below, for a successful
			// response whose page is full.
			itemlistview.setCanLoadMore(false);// 强制加载完成后不可更多加载
			if (_refresh_) {
				itemlistview.onRefreshComplete();
			} else {
				itemlistview.onLoadMoreComplete();
			}
			if (itemadapter.getCount() != 0) {
				hide();
			}

			// The flag is set back even for a null or failed result, so the user can retry.
			is_loaded_finish = true;
			if (result != null) {
				if (!result.isSuccess()) {
					message(result.getDescription());
				} else {
					// Only the first page is cached. renderResources can then show it at once the
					// next time the view is built.
					if (_start_ == 0 && result.getData() != null) {
						mapp.CacheSave("_CACHE_CATALOG_RESOURCE", result.getData().getDocs());
					}
					// A refresh clears old rows only after a successful response. A failed refresh
					// keeps the previous list on screen.
					if (_refresh_) {
						itemadapter.clear();
						itemadapter.notifyDataSetChanged();
					}
					if (itemadapter.getCount() == 0
							&& (result.getData() == null || result.getData().getDocs() == null || result.getData().getDocs().isEmpty())) {
						message("暂无数据");
					} else {
						List<Resource> docs = result.getData() != null ? result.getData().getDocs() : null;
						if (docs != null && !docs.isEmpty()) {
							itemadapter.addAll(docs);
							itemadapter.notifyDataSetChanged();
							// A full page means more may follow. For example, 10 docs with
							// PAGE_SIZE 10 allows load-more, while 7 docs ends paging.
							itemlistview.setCanLoadMore(docs.size() >= PAGE_SIZE ? true : false);
						} else {
							itemlistview.setCanLoadMore(false);
						}
						if (itemadapter.getCount() > 0) {
							hide();
						}
					}
				}
			}
		}
	};

	// load first-level catalogs into the type grid
	private void renderType() {

		// The type grid's click handler reads cells from the adapter, while typedata only feeds
		// what is added here.
		typedata = mapp.DbLoadWhere(Catalog.class, "catalogLevel=1");
		if (typedata != null && !typedata.isEmpty()) {
			type_view.setVisibility(View.VISIBLE);
			typeadapter.clear();
			// For example, 5 catalogs fill 5 cells with no "全部" cell. With 8 or 12 catalogs, the
			// first 7 are shown and the 8th cell becomes "全部" with id -1.
			if (typedata.size() < FirstFragment.DEFAULT_VIEWPAGER_PAGE_SIZE) {
				for (int i = 0; i < typedata.size(); i++) {
					typeadapter.add(typedata.get(i));
				}
			} else {
				for (int i = 0; i < FirstFragment.DEFAULT_VIEWPAGER_PAGE_SIZE; i++) {
					if (i == FirstFragment.DEFAULT_VIEWPAGER_PAGE_SIZE - 1) {
						Catalog allCat = new Catalog();
						allCat.setCatalogId((long) -1);
						allCat.setCatalogLevel(1);
						allCat.setCatalogName("全部");
						typeadapter.add(allCat);
					} else {
						typeadapter.add(typedata.get(i));
					}
				}
			}
			typeadapter.notifyDataSetChanged();
		} else {
			type_view.setVisibility(View.GONE);
		}
		// service data sync
		postEvent(new SrvDataSyncEvent());

	}

	// update resource from cache
	private void renderResources() {
		List<Resource> list = mapp.CacheLoad("_CACHE_CATALOG_RESOURCE", Resource.class);
		if (list != null && !list.isEmpty()) {
			itemadapter.clear();
			// Inserting at index 0 while walking the list backwards keeps the cached order. For
			// [a, b, c], inserting c, then b, then a yields [a, b, c].
			for (int i = list.size() - 1; i >= 0; i--) {
				itemadapter.add(0, list.get(i));
			}
			itemadapter.notifyDataSetChanged();
		}
	}

	// use banner
	private AutoPlayManager autoBrocastManager = null;

	public void renderBanner() {

		// Reads banners from cache even when called after a network result, which has just been
		// saved to that cache. If nothing is cached, the method returns and the carousel keeps its
		// current views.
		bannerdata = mapp.CacheLoad("_CACHE_CATALOG_BANNER", Banner.class);

		if (bannerdata == null || bannerdata.isEmpty()) {
			return;
		}

		// The previous manager is disabled before a new one is built for the same indicator.
		// Otherwise two managers would drive one carousel.
		if (autoBrocastManager != null) {
			// 取消广播
			autoBrocastManager.setBroadcastEnable(false);
		}

		indicator_view.setVisibility(View.VISIBLE);
		// The old views are removed, so each render rebuilds one ImageView per banner, in cache
		// order. Each view shows the default icon until Glide loads the thumbnail or fails back to
		// it.
		indicator_view.getViewList().clear();
		for (Banner item : bannerdata) {
			ImageView content = new ImageView(_context_);
			content.setScaleType(ImageView.ScaleType.CENTER_CROP);
			content.setImageResource(R.mipmap.icon_res_default);
			String photofile = item.getThumbfile();
			if (StringUtils.NotEmpty(photofile)) {
				Glide.with(_container_).load(mapp.getImageURL(photofile)).error(R.mipmap.icon_res_default).into(content);
			}
			indicator_view.addViewItem(content);

		}
		indicator_view.show();

		autoBrocastManager = new AutoPlayManager(indicator_view);
		// 开启广播
		autoBrocastManager.setBroadcastEnable(true);
		autoBrocastManager.setBroadCastTimes(-1);
		// Both timing values are 3 × 1000 ms.
		autoBrocastManager.setBroadcastTimeIntevel(3 * 1000L, 3 * 1000L);
		autoBrocastManager.loop();

	}

	protected void execute_postbanner(boolean rawdoc) {
		// Every call starts a new task and replaces the stored handle. Unlike the page request
		// there is no in-flight guard, so destroy_postbanner only reaches the latest task.
		task_banner = new ProviderConnector<BannerResult>(_context_, lstn_banner).execute(rawdoc);
	}

	protected void destroy_postbanner() {
		if (task_banner != null) {
			logger.debug("runing : " + (task_banner.getStatus() == AsyncTask.Status.RUNNING));
			task_banner.cancel(true);
		}
	}

	private Listener<BannerResult> lstn_banner = new Listener<BannerResult>() {
		private boolean rawdoc;

		public void preload(Object... params) throws ZuvException {
			// Exactly one value, the rawdoc flag, is expected. Any other count raises error code
			// 101.
			if (params == null || params.length != 1)
				throw new ZuvException("参数错误.", 101);
			rawdoc = (Boolean) params[0];
		}

		public BannerResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/banners");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("rawdoc", rawdoc);

			ProviderCaller<BannerResult> caller = mapp.getCaller();
			return caller.get(_url, _params, BannerResult.class);
		}

		public void render(BannerResult result) {
			// A failed, empty or zero-count response returns early. The cache and the carousel
			// keep their previous banners.
			if (result == null || !result.isSuccess() || result.getData() == null || result.getData().getTotalcnt() == 0) {
				return;
			} else {
				mapp.CacheSave("_CACHE_CATALOG_BANNER", result.getData().getBanners());
				bannerdata = result.getData().getBanners();
			}
			renderBanner();
		}
	};

}

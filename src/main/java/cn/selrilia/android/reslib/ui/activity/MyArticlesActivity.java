/*
 * Lists the articles written by the user in the "userid" extra, newest first, ten per page, with
 * pull-to-refresh, load-more and a back-to-top button. post and refresh fetch page 0 and replace
 * the rows. Load-more fetches pageNum, which render recomputes from the adapter's row count after
 * each successful page. Tapping a row marks it read and opens it by doctype. The task field holds
 * the running request so that _destroy and cancel_loaddata can cancel it.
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

/**
 * 我的文章 / TA的文章: "userid" 所写的文章, 按发布时间分页.
 */
public class MyArticlesActivity extends CBaseCommonActivity {

	private TitleBar tb_myarticles;
	private CMessageView ld_myarticles;
	private CListView lv_myarticles;
	private ImageView iv_myarticles_top;
	private ResourceAdapter madapter;

	/**
	 * Author whose articles are listed, read once in prev. It defaults to 0 when the intent has
	 * none.
	 */
	private long userid;
	/**
	 * Next page to request, zero-based. render derives it from the number of rows shown instead of
	 * simply adding one.
	 */
	private int pageNum = 0;
	private int pageSize = 10;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_myarticles);
		userid = getIntent().getLongExtra("userid", 0);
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
		tb_myarticles.setBtnLeftOnclickListener(onClickListener);
		ld_myarticles.setOnRefreshListener(onClickListener);
		iv_myarticles_top.setOnClickListener(onClickListener);
		lv_myarticles.setOnItemClickListener(onItemClickListener);
		lv_myarticles.setOnRefreshListener(new CListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh turns load-more back on before refetching, since an earlier short or
				// empty page may have turned it off.
				lv_myarticles.setCanLoadMore(true);
				pageNum = 0;
				execute_getResources(pageNum, true);
			}
		});
		lv_myarticles.setOnLoadListener(new CListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// No increment happens here, because render already set pageNum to the next page
				// after the last successful load.
				execute_getResources(pageNum, false);
			}
		});
		lv_myarticles.setOnCustomScrollListener(new CListView.OnCustomScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView pView, int pScrollState) {
				// The top button hides whenever the first row is visible. It appears only once at
				// least one full page of rows is loaded and the list has scrolled past the first
				// row.
				if (lv_myarticles.getFirstVisiblePosition() == 0) {
					iv_myarticles_top.setVisibility(View.GONE);
				} else if (madapter.getCount() >= pageSize) {
					iv_myarticles_top.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void rend() {
		tb_myarticles.setVisibility(View.VISIBLE, View.GONE);
		tb_myarticles.setTitleText(isMine() ? R.string.user_articles : R.string.homepage_item_article);
		tb_myarticles.setBtnLeftImage(R.mipmap.public_title_back);
		// The adapter starts with an empty list, and the first fetch comes from post.
		madapter = new ResourceAdapter(_context_, _container_, mapp, new ArrayList<Resource>(), false, false);
		lv_myarticles.setAdapter(madapter);
	}

	@Override
	public void post() {
		pageNum = 0;
		execute_getResources(pageNum, true);
	}

	@Override
	public void _destroy() {
		super._destroy();
		destory_getResources();
		_destroy_logout();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		destory_getResources();
		_destroy_logout();
	}

	private boolean isMine() {
		// The list counts as the viewer's own only for a positive userid that equals the logged-in
		// user's id. The title and the empty message depend on this.
		return userid > 0 && userid == mapp.getUserId_2();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_left_btn:
				finish();
				break;
			case R.id.bt_reload:
				// Reload runs post again, so it restarts from page 0 with refresh set.
				post();
				break;
			case R.id.iv_myarticles_top:
				if (!lv_myarticles.isStackFromBottom()) {
					lv_myarticles.setStackFromBottom(true);
				}
				lv_myarticles.setStackFromBottom(false);
				// The button hides right after it is used, and the scroll listener shows it again
				// only once the first row has scrolled out of view.
				iv_myarticles_top.setVisibility(View.GONE);
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Resource resource = (Resource) parent.getItemAtPosition(position);
			if (resource == null) {
				return;
			}
			// The row is marked read for the current user and recoloured before the viewer opens.
			setResRead(resource.getResid(), mapp.getUserId_2());
			setReadedColor(_context_, view, resource);
			// Types 0 and 5 open the viewer with the resource id. For type 0, the fifth argument
			// is true only when the resource has an author id. Type 2 opens a series. Any other
			// type opens the web link, and only when there is one.
			switch (resource.getDoctype()) {
			case 0:
				ViewerShow(resource.getWeburl(), false, resource.getTitle(), true, resource.getAuthoruserid() != 0, resource.getResid(), -1);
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
			// The click event is posted after the target screen has been started, whichever branch
			// ran.
			postPageClickEvent(view);
		}
	};

	AsyncTask<Object, Void, ResourcePager> task_getResources;

	protected void execute_getResources(int pagenum, boolean refresh) {
		// The message view is attached before each request so render's message and hide calls
		// reach it.
		listener.setMessageView(ld_myarticles);
		task_getResources = new ProviderConnector<ResourcePager>(_context_, listener).execute(pagenum, refresh);
	}

	protected void destory_getResources() {
		if (task_getResources != null) {
			task_getResources.cancel(true);
		}
	}

	private Listener<ResourcePager> listener = new Listener<ResourcePager>() {
		private int pagenum;
		private boolean refresh;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Exactly two arguments, page number then refresh flag, are needed. Anything else
			// fails with code 101.
			if (params == null || params.length != 2)
				throw new ZuvException("参数错误.", 101);
			pagenum = (Integer) params[0];
			refresh = (Boolean) params[1];
		}

		@Override
		public ResourcePager loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/docs/byauthor");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("userid", userid);
			_params.put("pagenum", pagenum);
			_params.put("pagesize", pageSize);
			// Sort "new" asks the server for the most recent articles first.
			_params.put("sort", "new");
			ProviderCaller<ResourcePager> caller = mapp.getCaller();
			return caller.get(_url, _params, ResourcePager.class);
		}

		@Override
		public void render(ResourcePager result) {
			// The refresh or load-more indicator is finished before any early return, so it never
			// stays spinning.
			if (refresh) {
				lv_myarticles.onRefreshComplete();
			} else {
				lv_myarticles.onLoadMoreComplete();
			}
			if (result == null) {
				return;
			}
			if (isTokenInvalid(result) && UserLogonShow()) {
				_execute_logout();
			} else if (!result.isSuccess()) {
				toast(result.getDescription());
			} else if (result.getData() == null || result.getData().getDocs() == null || result.getData().getDocs().size() == 0) {
				// The empty-state message appears only for page 0. An empty later page just turns
				// off load-more and leaves the rows already shown.
				if (pagenum == 0) {
					message(isMine() ? R.string.article_my_nodata : R.string.subscribe_author_nodata, R.mipmap.icon_emptyview_null);
				}
				lv_myarticles.setCanLoadMore(false);
			} else {
				List<Resource> docs = result.getData().getDocs();
				if (refresh) {
					// A refresh replaces all rows, and a load-more appends.
					madapter.replaceAll(docs);
				} else {
					madapter.addAll(docs);
				}
				madapter.notifyDataSetChanged();
				int listCount = madapter.getCount();
				// Rounds the row count up to whole pages. For example, 20 rows give 20 / 10 = 2,
				// and 25 rows give 25 / 10 + 1 = 3.
				pageNum = listCount % pageSize == 0 ? listCount / pageSize : listCount / pageSize + 1;
				// A page with fewer than pageSize rows turns load-more off.
				lv_myarticles.setCanLoadMore(docs.size() >= pageSize);
				hide();
			}
		}
	};
}

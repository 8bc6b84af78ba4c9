/*
 * Searches articles by keyword through a paged HTTP endpoint and hands the chosen article back to
 * the calling screen as an activity result. The overrides prev, find, rend and bind inflate the
 * layout, look up views, set up an empty adapter and attach listeners. A keyboard search, a
 * pull-to-refresh and a load-more all call execute_postpager, which cancels any earlier task and
 * starts a ProviderConnector with lstn_resourcepager. That listener's preload takes the four
 * arguments, loading issues the GET and render updates the list. The fields rec_start and firstsid
 * are shared by the UI listeners and render, which stores the server's search id and rolls the
 * page back on failure.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.adapter.ResourceAdapter;
import cn.selrilia.android.reslib.ui.result.ResourceSearchPager;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CArticleSearchActivity extends CBaseCommonActivity {
	private static final Logger logger = LoggerFactory.getLogger (CArticleSearchActivity.class);

	private InputMethodManager imm;//软件键盘管理器
	private String	keyword;

	/**
	 * Both title-bar buttons close the screen without setting a result. The clear icon only
	 * empties the field and starts no new search.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener () {
		@Override
		public void onClick (View v) {
			switch (v.getId ()) {
			case R.id.title_left_btn:
			case R.id.title_right_btn:
				finish ();
				break;
			case R.id.iv_clear:
				et_search.setText ("");
				break;
			default:
				break;
			}
		}
	};

	private ImageView img_resource_top;
	private EditText et_search;
	private ImageView  iv_clear;

	private TextView tv_tip;

	private TitleBar _titlebar_;

	private CListView lv_resource;
	private ZuvAdapter<Resource> resource_adapter;

	//滚动监听，控制回到顶部按钮的显示
	private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener () {
		@Override
		public void onScrollStateChanged (AbsListView pView, int pScrollState) {
			// The back-to-top button hides when the first row is visible. It shows only once the
			// adapter holds at least a full page (PAGE_SIZE, 10 rows); with fewer rows it keeps
			// its current visibility.
			if (lv_resource.getFirstVisiblePosition () == 0) {
				img_resource_top.setVisibility (View.GONE);
			} else {
				if (resource_adapter.getCount () >= PAGE_SIZE) {
					img_resource_top.setVisibility (View.VISIBLE);

				}
			}

		}
	};

	/**
	 * PAGE_SIZE is sent as pagesize and is also the load-more threshold. rec_start is the
	 * zero-based page sent as pagenum. firstsid is the search id from the last successful
	 * response, where 0 means none.
	 */
	private int	PAGE_SIZE		= 10;
	private int	rec_start		= 0;//页号
	private long	firstsid		= 0;


	@Override
	public void prev (Bundle savedInstanceState) {
		super.prev (savedInstanceState);
		setContentView (R.layout.activity_article_search);
		setStopLoadDataOnPause(true);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public void find () {
		img_resource_top = (ImageView)getView (R.id.img_search_top);
		tv_tip = (TextView) getView(R.id.tv_tip);

		_titlebar_ = (TitleBar)getView (R.id.title_bar);

		et_search = (EditText)getView (R.id.et_search);
		iv_clear = (ImageView)getView (R.id.iv_clear);
		lv_resource = (CListView) getView(R.id.lv_articles);
	}

	@Override
	public void rend () {
		_titlebar_.setVisibility (View.VISIBLE, View.VISIBLE);
		_titlebar_.setTitleText (getString (R.string.tab_label_second));
		_titlebar_.setBtnRight (getString (R.string.close));

		// The list starts empty and hidden, with a blank tip in its place, until the first result
		// arrives.
		resource_adapter	= new ResourceAdapter (_context_, _container_, mapp, new ArrayList<Resource>(), false, true);
		lv_resource.setAdapter (resource_adapter);
		lv_resource.setVisibility(View.GONE);

		tv_tip.setVisibility(View.VISIBLE);
		tv_tip.setText("");

	}

	@Override
	public void bind () {
		_titlebar_.setBtnLeftOnclickListener (clickListener);
		_titlebar_.setBtnRightOnclickListener (clickListener);
		iv_clear.setOnClickListener(clickListener);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Handles both the soft keyboard's search action and a hardware Enter key, and
				// consumes the event either way. An empty keyword shows a toast instead of
				// querying.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					keyword = et_search.getText().toString();
					logger.debug("keyword:" + keyword);
					if (StringUtils.NotEmpty(keyword)) {
						// A new search always restarts at page 0. Because refresh is true,
						// execute_postpager sends sid 0, so any stale firstsid passed here is
						// ignored.
						rec_start = 0;
						execute_postpager(keyword, firstsid, rec_start, true);
					}else{
						toast("请输入关键字搜索");
					}

					return true;
				}
				return false;
			}
		});
		lv_resource.setOnCustomScrollListener (onCustomScrollListener);

		img_resource_top.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				// Flipping stack-from-bottom on and then off forces the list to lay out again from
				// its top, which returns it to the first row.
				if (!lv_resource.isStackFromBottom ()) {
					lv_resource.setStackFromBottom (true);
				}
				lv_resource.setStackFromBottom (false);
				img_resource_top.setVisibility (View.GONE);
			}

		});

		lv_resource.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, View view, final int arg2, long arg3) {

				// Only the positive button acts on the item; cancel just dismisses the dialog.
				AlertDialog dlg = new AlertDialog.Builder(_container_)
						.setTitle("是否发送此文章？")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								Object obj = arg0.getItemAtPosition(arg2);
								if (obj != null) {
									Resource res = (Resource) obj;
									Intent intent_resource = new Intent(_context_, CChatRoomActivity.class);
									intent_resource.putExtra("resid", res.getResid());
									intent_resource.putExtra("restitle", res.getTitle());

									// The icon path prefers iconfile, then the first picture's
									// picfile, and otherwise stays an empty string. For example,
									// no iconfile with two pictures yields the first picture's
									// file.
									String rpathname ="";
									if (StringUtils.NotEmpty(res.getIconfile())) {
										rpathname = res.getIconfile();
									} else {
										if (res.getPictures() != null && res.getPictures().size() != 0) {
											rpathname = res.getPictures().get(0).getPicfile();
										}
									}

									intent_resource.putExtra("resiconfile", rpathname);
									intent_resource.putExtra("showstyle", res.getShowstyle());
									intent_resource.putExtra("doctype", res.getDoctype());
									// The intent only carries the result back to the caller; no
									// chat screen is started here.
									setResult(RESULT_OK, intent_resource);
									finish();
								}


							}
						}).create();

				dlg.show();
			}
		});

		//刷新监听事件
		lv_resource.setOnRefreshListener(new CListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh reruns the current keyword from page 0. If no search has run yet,
				// keyword is null and loading simply omits it.
				rec_start = 0;
				execute_postpager (keyword, firstsid, rec_start, true);

			}
		});

		//加载监听事件
		lv_resource.setOnLoadListener (new CListView.OnLoadMoreListener () {
			@Override
			public void onLoadMore() {
				// The page counter is advanced before the request, and render rolls it back if
				// this load fails.
				rec_start ++;
				execute_postpager (keyword, firstsid, rec_start, false);
			}
		});

	}

	@Override
	public void post () {

	}

	@Override
	public void _destroy () {
		super._destroy ();
		//取消异步任务
		destroy_postpager();
	}

	@Override
	public void cancel_loaddata () {
		destroy_postpager();
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Back finishes the screen directly, like the title buttons, with no result set.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish ();
			return true;
		} else {
			return super.onKeyDown (keyCode, event);
		}
	}

	/*===========================任务集合===========================*/
	/**
	 * 加载文章信息
	 */
	AsyncTask<Object, Void, ResourceSearchPager> task_resourcepager;
	/**
	 * 执行异步加载文章信息
	 * @param keyword 关键字
	 * @param firstsid 首次搜索id
	 * @param start 页码
	 * @param refresh 是否刷新
	 */
	protected void execute_postpager (String keyword, long firstsid , int start, boolean refresh) {
		// A refresh drops the stored search id so the server starts a new search, and loading
		// omits firstsid when it is 0. For example, a load-more of page 2 sends firstsid set to
		// the stored id and pagenum 2.
		long sid = refresh ? 0 : firstsid;
		// Only the newest task is kept in task_resourcepager; any earlier one is asked to cancel
		// first.
		destroy_postpager();
		task_resourcepager = new ProviderConnector<ResourceSearchPager> (_context_, lstn_resourcepager).execute (keyword, start, refresh, sid);
	}

	/**
	 * 停止异步加载文章信息
	 */
	protected void destroy_postpager () {
		if (task_resourcepager != null) {
			logger.debug ("runing : " + (task_resourcepager.getStatus () ==  AsyncTask.Status.RUNNING));
			task_resourcepager.cancel(true);
		}
	}
	private Listener<ResourceSearchPager> lstn_resourcepager = new Listener<ResourceSearchPager>() {
		private String		_keyword_;
		private int			_start_;
		private boolean		_refresh_;
		private long		_firstsid_;

		@Override
		public void preload (Object... params) throws ZuvException {
			// Expects exactly the four values execute_postpager passes, in order: keyword, page,
			// refresh flag and search id. Any other count raises ZuvException with code 101.
			if (params == null || params.length != 4) {
				throw new ZuvException ("参数错误.", 101);
			}
			_keyword_ = (String) params[0];
			_start_ = (Integer) params[1];
			_refresh_ = (Boolean) params[2];
			_firstsid_ = (Long) params[3];
		}

		@Override
		public ResourceSearchPager loading () throws ZuvException {
			String _url = mapp.getApisURL ("/pskb/docs/search");
			// TreeMap keeps the query parameters sorted by key.
			Map<String, Object> _params = new TreeMap<String, Object>();
			if (StringUtils.NotEmpty(_keyword_)) {
				_params.put("keyword", _keyword_);
			}
			if (_firstsid_ != 0) {
				_params.put("firstsid", _firstsid_);
			}
			_params.put ("pagenum", _start_);
			_params.put ("pagesize", PAGE_SIZE);

			ProviderCaller<ResourceSearchPager> caller = mapp.getCaller ();
			return caller.get (_url, _params, ResourceSearchPager.class);

		}

		@Override
		public void render (ResourceSearchPager result) {
			// The refresh or load-more indicator is completed before any result checks, so it
			// resets even on a null or failed response.
			if(_refresh_){
				lv_resource.onRefreshComplete();
			}else{
				lv_resource.onLoadMoreComplete();
			}
			if(resource_adapter.getCount()>0) {
				hide ();
			}
			imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
			et_search.clearFocus();
			// A failed load-more restores the page counter from the captured start. For example,
			// if page 3 fails, rec_start goes back to 2 and the next load-more asks for 3 again.
			if (!_refresh_ && (result == null || !result.isSuccess ())) {
				rec_start = _start_ - 1;
			}
			if (result == null) {
				return;
			}
			// A server error hides the whole list and shows its description, even when earlier
			// pages were loaded.
			if (!result.isSuccess ()) {
				lv_resource.setVisibility(View.GONE);
				tv_tip.setVisibility(View.VISIBLE);
				tv_tip.setText(result.getDescription ());
				return;
			}
			// Every successful response that carries data replaces the stored search id used by
			// later load-more calls.
			if (result.getData() != null) {
				firstsid = result.getData().getSearchid ();
			}

			// Old rows are cleared only once a successful refresh response arrives.
			if(_refresh_){

				resource_adapter.clear();
				resource_adapter.notifyDataSetChanged();
			}

			// The empty hint appears only when there are no rows and this page brought none. A
			// load-more that returns nothing while rows exist instead turns load-more off below.
			if (resource_adapter.getCount() == 0 && (result.getData() == null || result.getData().getDocs() == null || result.getData().getDocs().isEmpty())) {
				lv_resource.setVisibility(View.GONE);
				tv_tip.setVisibility(View.VISIBLE);
				tv_tip.setText(getString(R.string.chat_room_more_article_hint_empty));
				return;
			}

			lv_resource.setVisibility(View.VISIBLE);
			tv_tip.setVisibility(View.GONE);
			List<Resource> lst = result.getData() == null ? null : result.getData().getDocs ();
			if (lst == null || lst.isEmpty ()) {
				lv_resource.setCanLoadMore (false);
			} else {

				resource_adapter.addAll(lst);
				resource_adapter.notifyDataSetChanged();

				// A full page of 10 keeps load-more enabled, while 7 docs mark the last page.
				lv_resource.setCanLoadMore (lst.size () >= PAGE_SIZE);
			}

			if(resource_adapter.getCount()>0) {
				hide ();
			}

			// After a refresh, the list returns to the first row.
			if(_refresh_&&resource_adapter.getCount()>0){
			   lv_resource.setSelection(0);
			}

		}

	};


}

/*
 * Shows a paged list of authors that the user can open, subscribe to or unsubscribe from, with
 * pull-to-refresh, load-more and a back-to-top button. find must run before bind and rend, which
 * use the views it fetches, and rend must build madapter before any load result is rendered into
 * it. Each network call starts a ProviderConnector task whose Listener stores the arguments in
 * preload, makes the HTTP request in loading and updates the screen in render. Subscribe and
 * cancel results reach handlerListener as messages through safeHandler, which flips the matching
 * authors' subscribed flag. The shared subscribeChanged flag makes leaving the screen post a
 * RefreshSubscribeListEvent.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import cn.selrilia.android.reslib.event.RefreshAuthorListEvent;
import cn.selrilia.android.reslib.event.RefreshSubscribeListEvent;
import cn.selrilia.android.reslib.persist.SubscribeAuthor;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.SubscribeAuthorList;
import cn.selrilia.android.reslib.ui.result.SubscribeResult;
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

public class SubscribeAddActivity extends CBaseCommonActivity {
	private static final Logger logger = LoggerFactory.getLogger(SubscribeAddActivity.class);

	private CMessageView ld_subacribeadd;// 加载界面
	private TitleBar tb_subscribeadd;// 标题栏
	private CListView lv_subscribeadd;
	private ImageView iv_subscribeadd_top;

	private ZuvAdapter<SubscribeAuthor> madapter;
	private List<SubscribeAuthor> m_list;// 数据源
	/**
	 * pageNum is the page index sent with the next load and is recomputed from the adapter's item
	 * count after each successful load; pageSize is both the request size and the threshold for
	 * load-more and the top button.
	 */
	private int pageNum = 0, pageSize = 10;

	private long userId;
	private boolean subscribeChanged = false;// 订阅数据的变化状态

	private ViewRenderCommonActivity.SafeHandler safeHandler;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_subscribeadd);
	}

	@Override
	public void find() {
		ld_subacribeadd = (CMessageView) getView(R.id.loading);
		tb_subscribeadd = (TitleBar) getView(R.id.title_bar);
		lv_subscribeadd = (CListView) getView(R.id.lv_subscribeadd);
		iv_subscribeadd_top = (ImageView) getView(R.id.iv_subscribeadd_top);
	}

	@Override
	public void bind() {
		tb_subscribeadd.setBtnLeftOnclickListener(onClickListener);
		tb_subscribeadd.setBtnRightOnclickListener(onClickListener);
		lv_subscribeadd.setOnRefreshListener(onRefreshListener);
		lv_subscribeadd.setOnLoadListener(onLoadMoreListener);
		lv_subscribeadd.setOnItemClickListener(onItemClickListener);
		lv_subscribeadd.setOnCustomScrollListener(onCustomScrollListener);
		iv_subscribeadd_top.setOnClickListener(onClickListener);
		ld_subacribeadd.setOnRefreshListener(onClickListener);
		safeHandler = new ViewRenderCommonActivity.SafeHandler(_container_,handlerListener);
	}

	@Override
	public void rend() {
		tb_subscribeadd.setVisibility(View.VISIBLE, View.VISIBLE);
		tb_subscribeadd.setTitleText(R.string.subscribeadd);
		tb_subscribeadd.setBtnLeftImage(R.mipmap.public_title_back);
		tb_subscribeadd.setBtnRightImage(R.mipmap.icon_subscribe_search, true);

		// Read once here; convert compares it with each author to hide the subscribe button on the
		// user's own entry.
		userId = mapp.getUserId_2();
		m_list = new ArrayList<SubscribeAuthor>();
		madapter = new ZuvAdapter<SubscribeAuthor>(_context_, m_list, R.layout.item_subscribeadd) {

			@Override
			public void convert(ZuvViewHolder zuvViewHolder, final SubscribeAuthor subscribeAuthor) {
				if (StringUtils.NotEmpty(subscribeAuthor.getIconfile())) {
					CircleImageView imageView = (CircleImageView) zuvViewHolder.getView(R.id.ci_subscribeadd_avatar);
					Glide.with((Activity) SubscribeAddActivity.this._container_).load(SubscribeAddActivity.this.mapp.getImageURL(subscribeAuthor.getIconfile(), 1)).placeholder(R.mipmap.icon_logo_user_default).error(R.mipmap.icon_logo_user_default).dontAnimate().into(imageView);
				} else {
					zuvViewHolder.setImageResource((Activity) SubscribeAddActivity.this._container_, R.id.ci_subscribeadd_avatar, R.mipmap.icon_logo_user_default);
				}
				zuvViewHolder.setText(R.id.tv_subscribeadd_authorname, subscribeAuthor.getAuthorname());
				zuvViewHolder.setText(R.id.tv_subscribeadd_schoolname, subscribeAuthor.getSchoolname());
				String description = StringUtils.NotEmpty(subscribeAuthor.getDescription()) ? subscribeAuthor.getDescription() : SubscribeAddActivity.this.getResources().getString(R.string.subscribe_author_description_null);
				zuvViewHolder.setText(R.id.tv_subscribeadd_description, description);
				// With userId 0 the visibility is never set, so the button keeps whatever
				// visibility the recycled row view already had.
				if (userId != 0) {
					zuvViewHolder.setVisible(R.id.tv_subscribeadd_subscribe, subscribeAuthor.getAuthoruserid() == userId ? false : true);
				}
				// Background, label and text colour below are all chosen from the same
				// issubscribed flag, so the button always shows the action opposite to the current
				// state.
				zuvViewHolder.setBackgroundResource(R.id.tv_subscribeadd_subscribe, subscribeAuthor.issubscribed() ? R.drawable.selector_subscribebutton_default : R.drawable.selector_subscribebutton_pressed);
				String text = SubscribeAddActivity.this.getResources().getString(subscribeAuthor.issubscribed() ? R.string.subscribe_cancel : R.string.subscribe_add);
				zuvViewHolder.setText(R.id.tv_subscribeadd_subscribe, text);
				int color = ContextCompat.getColor(SubscribeAddActivity.this._context_, subscribeAuthor.issubscribed() ? R.color.subscribe_cancel_textcolor : R.color.subscribe_add_textcolor);
				zuvViewHolder.setTextColor(R.id.tv_subscribeadd_subscribe, color);
				zuvViewHolder.setOnClickListener(R.id.tv_subscribeadd_subscribe, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Users who are not logged in, or are logged in anonymously, get the login
						// prompt and no request is sent.
						if (!mapp.isLogin() || mapp.isAnonyLogin()) {
							UserLogonShow();
							return;
						}
						// The row's own flag is not changed here; it changes only when the request
						// succeeds and the handler message arrives.
						if (subscribeAuthor.issubscribed()) {
							logger.info("execute_cancelsubscribe");
							execute_cancelsubscribe(subscribeAuthor.getAuthoruserid());
						} else {
							logger.info("execute_subscribe");
							execute_subscribe(subscribeAuthor.getAuthoruserid());
							// 热点：订阅
							postStatSubscribeEvent("" + subscribeAuthor.getAuthoruserid());
						}
					}
				});
				zuvViewHolder.setText(R.id.tv_subscribeadd_subcount, String.valueOf(subscribeAuthor.getSubcount()));
			}
		};
		lv_subscribeadd.setAdapter(madapter);
	}

	@Override
	public void post() {
		loadData();
	}

	@Override
	public void _destroy() {
		super._destroy();
		// All three tasks are cancelled with interruption, so a late render does not touch a
		// destroyed screen.
		destory_getSubscribeAuthorList();
		destory_subscribe();
		destory_cancelsubscribe();
		_destroy_logout();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		destory_getSubscribeAuthorList();
		destory_subscribe();
		destory_cancelsubscribe();
		_destroy_logout();

	}

	private void loadData() {
		// The first page (pageNum 0) is loaded as a refresh, which replaces the list; later pages
		// are appended.
		execute_getSubscribeAuthorList(pageNum, pageNum == 0);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.title_left_btn:

				// Only when a subscription changed while this screen was open is the other list
				// told to reload.
				if (subscribeChanged) {
					postEvent(new RefreshSubscribeListEvent());
				}
				finish();
				break;
			case R.id.title_right_btn:
				startActivity(new Intent(_context_, SubscribeSearchActivity.class));
				break;
			case R.id.iv_subscribeadd_top:
				// Ending with stack-from-bottom off leaves the list stacking top-down whatever
				// state it started in; the button is then hidden.
				if (!lv_subscribeadd.isStackFromBottom()) {
					// 只是切换一下，没有其他意思!!!
					lv_subscribeadd.setStackFromBottom(true);
				}
				lv_subscribeadd.setStackFromBottom(false);
				iv_subscribeadd_top.setVisibility(View.GONE);
				break;
			case R.id.bt_reload:
				// Retry from the message view reloads the page at the current pageNum.
				loadData();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			// A null item is skipped, so nothing opens for that position.
			Object obj = adapterView.getItemAtPosition(position);
			if (null != obj) {
				SubscribeAuthor subscribeAuthor = (SubscribeAuthor) obj;
				Intent intent = new Intent(_context_, SubscribeAuthorActivity.class);
				intent.putExtra("authorname", subscribeAuthor.getAuthorname());
				intent.putExtra("authoruserid", subscribeAuthor.getAuthoruserid());
				startActivity(intent);
			}
		}
	};

	// 这里计算是否需要显示TOP视图！
	// 显示条件1：列表不在顶部
	// 显示条件2：列表数据不少于一页
	private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {

		// Runs on scroll-state changes only. Back at the first item the button hides; elsewhere it
		// shows once the adapter holds at least pageSize items, so with 7 items it is never shown,
		// and otherwise the current visibility is kept.
		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			if (lv_subscribeadd.getFirstVisiblePosition() == 0) {
				iv_subscribeadd_top.setVisibility(View.GONE);
			} else if (madapter.getCount() >= pageSize) {
				iv_subscribeadd_top.setVisibility(View.VISIBLE);
			}
		}
	};

	private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// Load-more is enabled again because an earlier short page may have switched it off.
			lv_subscribeadd.setCanLoadMore(true);
			pageNum = 0;
			execute_getSubscribeAuthorList(pageNum, true);
		}
	};

	private CListView.OnLoadMoreListener onLoadMoreListener = new CListView.OnLoadMoreListener() {

		@Override
		public void onLoadMore() {
			execute_getSubscribeAuthorList(pageNum, false);
		}
	};

	/**
	 * Message codes for safeHandler; SUBSCRIBE_SUCCESS marks authors subscribed and SUBSCRIBE_FAIL
	 * marks them unsubscribed after a successful cancel.
	 */
	private final static int SUBSCRIBE_SUCCESS = 1638;
	private final static int SUBSCRIBE_FAIL = 2184;
	private ViewRenderHandlerListener handlerListener = new ViewRenderHandlerListener() {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case SUBSCRIBE_SUCCESS:
				logger.info("SUBSCRIBE_SUCCESS");
				subscribeChanged = true;
				// The message carries a boxed Long id and the cast unboxes it. Every matching
				// entry is updated, so repeated ids all change.
				long authoruserid = (long) message.obj;
				int size = m_list.size();
				for (int i = 0; i < size; i++) {
					if (m_list.get(i).getAuthoruserid() == authoruserid) {
						m_list.get(i).setIssubscribed(true);
					}
				}
				madapter.notifyDataSetChanged();
				break;
			case SUBSCRIBE_FAIL:
				logger.info("SUBSCRIBE_FAIL");
				subscribeChanged = true;
				long m_authoruserid = (long) message.obj;
				int m_size = m_list.size();
				for (int i = 0; i < m_size; i++) {
					if (m_list.get(i).getAuthoruserid() == m_authoruserid) {
						m_list.get(i).setIssubscribed(false);
					}
				}
				madapter.notifyDataSetChanged();
				break;
			}
		}


	};

	/**
	 * Event ======================================================
	 */

	public void onEventMainThread(RefreshAuthorListEvent refresh) {
		// A full refresh reloads from page 0; otherwise only a nonzero author id is applied, and a
		// row is redrawn only when its state really differs.
		if (null != refresh) {
			if (refresh.isAllrefresh()) {
				pageNum = 0;
				loadData();
			} else if (refresh.getAuthoruserid() != 0) {
				for (SubscribeAuthor subscribeAuthor : m_list) {
					if (subscribeAuthor.getAuthoruserid() == refresh.getAuthoruserid()) {
						if (subscribeAuthor.issubscribed() != refresh.isSubscribestate()) {
							subscribeChanged = true;
							subscribeAuthor.setIssubscribed(refresh.isSubscribestate());
							madapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * 接口 ======================================================
	 */

	protected void destory_getSubscribeAuthorList() {
		if (task_getSubscribeAuthorList != null) {
			// The log shows whether the task was still running when it was cancelled.
			logger.debug("runing : " + (task_getSubscribeAuthorList.getStatus() == AsyncTask.Status.RUNNING));
			task_getSubscribeAuthorList.cancel(true);
		}
	}

	protected void destory_subscribe() {
		if (task_subscribe != null) {
			logger.debug("runing : " + (task_subscribe.getStatus() == AsyncTask.Status.RUNNING));
			task_subscribe.cancel(true);
		}
	}

	protected void destory_cancelsubscribe() {
		if (task_cancelsubscribe != null) {
			logger.debug("runing : " + (task_cancelsubscribe.getStatus() == AsyncTask.Status.RUNNING));
			task_cancelsubscribe.cancel(true);
		}
	}

	AsyncTask<Object, Void, SubscribeAuthorList> task_getSubscribeAuthorList;

	private void execute_getSubscribeAuthorList(int pagenum, boolean refresh) {
		// The message view is attached before each load so the listener can show the empty or
		// error state there.
		listener.setMessageView(ld_subacribeadd);
		task_getSubscribeAuthorList = new ProviderConnector<SubscribeAuthorList>(_context_, listener).execute(pagenum, refresh);
	}

	AsyncTask<Object, Void, SubscribeResult> task_subscribe;

	private void execute_subscribe(long authoruserid) {
		task_subscribe = new ProviderConnector<SubscribeResult>(_context_, subscribelistener).execute(authoruserid);
	}

	AsyncTask<Object, Void, Result> task_cancelsubscribe;

	private void execute_cancelsubscribe(long authoruserid) {
		task_cancelsubscribe = new ProviderConnector<Result>(_context_, cancelsuscribelistener).execute(authoruserid);
	}

	/**
	 * 接口回调Listener ======================================================
	 */
	private Listener<SubscribeAuthorList> listener = new Listener<SubscribeAuthorList>() {
		// Saved in preload so that loading and render use the arguments of the call that started
		// this task.
		private int pagenum;
		private boolean refresh;

		@Override
		public void preload(Object... param) throws ZuvException {
			// Exactly two arguments (page number, refresh flag) are required; anything else fails
			// with code 101 before any request is made.
			if (null == param || param.length != 2) {
				throw new ZuvException("参数错误.", 101);
			}
			this.pagenum = (int) param[0];
			this.refresh = (boolean) param[1];
		}

		@Override
		public SubscribeAuthorList loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/subscribe/authors/all");
			// The TreeMap orders the query parameters by key.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("pagenum", pagenum);
			_params.put("pagesize", pageSize);
			ProviderCaller<SubscribeAuthorList> caller = mapp.getCaller();
			return caller.get(_url, _params, SubscribeAuthorList.class);
		}

		@Override
		public void render(SubscribeAuthorList result) {
			// The loading view is hidden early when rows already exist, so a failed refresh still
			// leaves the old list visible.
			if (madapter.getCount() > 0) {
				hide();
			}
			// The refresh flag from preload decides which spinner of the list is stopped.
			if (refresh) {
				lv_subscribeadd.onRefreshComplete();
			} else {
				lv_subscribeadd.onLoadMoreComplete();
			}
			if (null != result) {
				// An invalid token logs the user out and the list is left unchanged.
				if (isTokenInvalid(result)) {
					_execute_logout();
				} else if (!result.isSuccess()) {// 服务端提示
					toast(result.getDescription());
				} else if (result.getData() == null) {// 数据异常
					// Missing data counts as empty only on the first page; a later page without
					// data leaves the list as it is.
					if (pagenum == 0) {
						message(getString(R.string.subscribe_add_nodata), R.mipmap.icon_emptyview_null);
					}
				} else {
					SubscribeAuthorList data = result.getData();
					// This local m_list is only the page just fetched.
					ArrayList<SubscribeAuthor> m_list = data.getItems();
					// 列表赋值
					if (refresh) {
						madapter.replaceAll(m_list);
						madapter.notifyDataSetChanged();
					} else {
						madapter.addAll(m_list);
						madapter.notifyDataSetChanged();
					}
					if (madapter.getCount() > 0) {
						hide();
					}
					int listCount = madapter.getCount();
					// With 23 items this gives 3 and with 20 it gives 2, so the next load-more
					// requests the index following the last page held.
					pageNum = listCount % pageSize == 0 ? listCount / pageSize : listCount / pageSize + 1;
					// 无数据
					if (pagenum == 0 && madapter.getCount() == 0) {
						message(getString(R.string.subscribe_add_nodata), R.mipmap.icon_emptyview_null);
					} else {
						// A full page of 10 keeps load-more on; a shorter page, such as 7, turns
						// it off as the last page.
						lv_subscribeadd.setCanLoadMore(m_list.size() >= pageSize);
					}
				}
			}
		}

	};

	private Listener<SubscribeResult> subscribelistener = new Listener<SubscribeResult>() {
		private long authoruserid;

		@Override
		public void preload(Object... param) throws ZuvException {
			// Exactly one argument, the author's user id, is accepted.
			if (null == param || param.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			this.authoruserid = (long) param[0];
		}

		@Override
		public SubscribeResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/subscribe/authors");
			Map<String, Object> _params = new TreeMap<String, Object>();
			// The endpoint takes a list of ids, so the single id is wrapped in a one-element list
			// and sent as a JSON body.
			ArrayList<Long> authoruseridlist = new ArrayList<Long>();
			authoruseridlist.add(authoruserid);
			_params.put("authoruseridlist", authoruseridlist);
			ProviderCaller<SubscribeResult> caller = mapp.getCaller();
			return caller.post_json(_url, _params, SubscribeResult.class);
		}

		@Override
		public void render(SubscribeResult result) {
			if (null != result) {
				// UserLogonShow runs only when the token is invalid, and logout happens only if it
				// then returns true.
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {// 服务端提示
					toast(result.getDescription());
				} else if (result.getData() != null) {
					ArrayList<SubscribeResult.subscribeditem> subitem = result.getData().getItems();
					for (SubscribeResult.subscribeditem subscribeitem : subitem) {
						// Each author the response lists is marked subscribed. The update is
						// posted through safeHandler, so the list is changed by the handler.
						safeHandler.obtainMessage(SUBSCRIBE_SUCCESS, subscribeitem.getAuthoruserid()).sendToTarget();

					}
				}
			}
		}
	};

	private Listener<Result> cancelsuscribelistener = new Listener<Result>() {
		private long authoruserid;

		@Override
		public void preload(Object... param) throws ZuvException {
			// The single id is kept so render can name the author whose subscription was
			// cancelled.
			if (null == param || param.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			this.authoruserid = (long) param[0];
		}

		@Override
		public Result loading() throws ZuvException {
			// The id goes in the path of a DELETE request, so no parameters are passed.
			String _url = mapp.getApisURL("/pskb/subscribe/authors/" + authoruserid);
			ProviderCaller<Result> caller = mapp.getCaller();

			return caller.delete(_url, null, Result.class);
		}

		@Override
		public void render(Result result) {
			if (null != result) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {// 服务端提示
					toast(result.getDescription());
				} else {
					// The id sent with the request is used, since the plain Result carries no
					// author list.
					safeHandler.obtainMessage(SUBSCRIBE_FAIL, authoruserid).sendToTarget();
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key posts the same refresh event as the title's back button when subscriptions
		// changed, then the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && subscribeChanged) {
			postEvent(new RefreshSubscribeListEvent());
		}
		return super.onKeyDown(keyCode, event);
	}

}

/*
 * Shows a paged, pull-to-refresh list of favorite messages (category 3), where each row shows the
 * favorited document and the user who favorited it. execute_unreadinfopager starts a
 * ProviderConnector task that uses one shared listener. The listener's preload stores the
 * arguments, loading fetches a page from "/mymsg/msginfo", and render fills the adapter and moves
 * page_num forward. The clean button sends a DELETE to "/mymsg/clearmsg" and then reloads page 0.
 * Both tasks are cancelled when the screen is destroyed or loading is cancelled.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UIHotDotEvent;
import cn.selrilia.android.reslib.event.UIPostEvent;
import cn.selrilia.android.reslib.persist.PushMsg;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.UserMessageUnreadInfo;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.DateUtil;
import cn.selrilia.android.widget.clistview.CListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 我的消息-收藏
 * 
 */
public class CUserMessage9Activity extends CBaseCommonActivity {
	private final static Logger logger = LoggerFactory.getLogger(CUserMessage9Activity.class);

	// 标题栏
	private TitleBar _titlebar_;
	private CMessageView messageview;
	private CListView itemlistview;
	private List<UserMessageUnreadInfo.Item> itemdata = new ArrayList<UserMessageUnreadInfo.Item>();
	private ZuvAdapter<UserMessageUnreadInfo.Item> itemadapter;
	// Image 宽度
	private int comment_logowidth;
	private int resource_logowidth;

	// 页面布局
	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");
		setContentView(R.layout.activity_usermessage7);
	}

	// 查找控件
	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		messageview = (CMessageView) getView(R.id.loading);
		itemlistview = (CListView) getView(R.id.listview);
		comment_logowidth = getResources().getDimensionPixelSize(R.dimen.user_message_comment_image_size);
		resource_logowidth = getResources().getDimensionPixelSize(R.dimen.user_message_resource_image_size);
	}

	// 绑定控件行为
	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(navbarlistener);
		_titlebar_.setBtnRightOnclickListener(navbarlistener);
		messageview.setOnRefreshListener(navbarlistener);
	}

	// 渲染元素
	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		_titlebar_.setBtnRight(R.string.user_setting_clean);
		_titlebar_.setTitleText(R.string.user_message_favorite);
		// A missing extra gives -1, so only a positive id marks the stored PushMsg as read,
		// cancels its notification and posts a UIHotDotEvent.
		int notiid = getIntent().getIntExtra("notiid", -1);
		if (notiid > 0) {
			mapp.notifierCancel(notiid);
			// The id is concatenated straight into the condition string, which is safe here
			// because it is an int.
			mapp.DbSave(PushMsg.class, "readed = 1", "notiid = " + notiid);
			postEvent(new UIHotDotEvent(true));
		}

		itemadapter = new ZuvAdapter<UserMessageUnreadInfo.Item>(_context_, itemdata,
				R.layout.activity_usermessage7_item) {
			@Override
			public void convert(ZuvViewHolder holder, UserMessageUnreadInfo.Item item) {
				int cattype = item.cattype;
				int objtype = item.objtype;
				long createtime = item.createtime;
				logger.info("cattype=" + cattype + ",objtype=" + objtype + ",createtime=" + createtime);
				UserMessageUnreadInfo.MyMsgDocFavorInfo docfavorinfo = item.docfavorinfo;
				if (docfavorinfo != null) {
					final UserMessageUnreadInfo.DocInfo docinfo = docfavorinfo.resinfo;
					UserMessageUnreadInfo.DocFavorInfo favorinfo = docfavorinfo.favorinfo;
					if (docinfo != null) {
						// These values are final so the click listener below can capture them.
						final int doctype = docinfo.doctype;
						final long resid = docinfo.resid;
						final String restitle = docinfo.restitle;
						String resiconfile = docinfo.resiconfile;
						final String url = docinfo.url;
						logger.info("DOC " + resid + "," + restitle + "," + resiconfile + "," + doctype + "," + url);
						// An empty icon file name falls back to the bundled placeholder without
						// building a URL.
						if (StringUtils.NotEmpty(resiconfile)) {
							String headurl = mapp.getImageURL(resiconfile, 1, resource_logowidth, resource_logowidth);
							holder.setImageResource(_container_, R.id.iv_doc_icon, headurl,
									R.mipmap.ic_message_resource_image);
						} else {
							holder.setImageResource(_container_, R.id.iv_doc_icon, R.mipmap.ic_message_resource_image);
						}
						holder.setText(R.id.tv_doc_title, restitle);
						holder.setOnClickListener(R.id.ll_docinfo, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Dispatches on doctype: 0 and 5 open the viewer from a url or a
								// positive resid and differ only in one flag; 2 opens a series and
								// needs a resid; 3 needs a url. For example, doctype 3 with an
								// empty url does nothing when tapped, and so does any other
								// doctype.
								if (doctype == 0 && (StringUtils.NotEmpty(url) || resid > 0)) {
									ViewerShow(url, false, restitle, true, true, resid, -1);
								} else if (doctype == 2 && resid > 0L) {
									SeriesShow(restitle, resid, -1);
								} else if (doctype == 3 && StringUtils.NotEmpty(url)) {
									ViewerShow(url);
								} else if (doctype == 5 && (StringUtils.NotEmpty(url) || resid > 0)) {
									ViewerShow(url, false, restitle, true, false, resid, -1);
								}
							}
						});
					}
					if (favorinfo != null) {
						// owner
						if (favorinfo.owner != null) {
							UserMessageUnreadInfo.RspBaseUserBrief comowner = favorinfo.owner;
							long userid = comowner.userid;
							String nickname = comowner.nickname;
							String headfile = comowner.headfile;
							long favorid = favorinfo.favorid;
							long favorcreatetime = favorinfo.createtime;
							logger.info("FAVORITE " + favorid + "  " + userid + "," + nickname + "," + headfile);
							if (StringUtils.NotEmpty(headfile)) {
								String headurl = mapp.getImageURL(headfile, 1, comment_logowidth, comment_logowidth);
								holder.setImageResource(_container_, R.id.ci_comment_avatar, headurl,
										R.mipmap.icon_logo_user_default);
							} else {
								holder.setImageResource(_container_, R.id.ci_comment_avatar, R.mipmap.icon_logo_user_default);
							}
							holder.setText(R.id.tv_comment_from, nickname);
							// Elapsed time comes from the favorite's createtime, not the item's
							// createtime logged above.
							holder.setText(R.id.tv_comment_time, DateUtil.getElapsedTime(favorcreatetime));
							// The text content is hidden and the favorite icon shown in its place,
							// and the feedback text is hidden too.
							holder.setVisible(R.id.tv_comment_content, false);
							holder.setImageResource(R.id.iv_comment_content, R.mipmap.ic_message_content_favorite);
							holder.setVisible(R.id.iv_comment_content, true);
							holder.setVisible(R.id.tv_comment_feedback, false);
						}
					}
				}
			}
		};
		itemlistview.setAdapter(itemadapter);
		itemlistview.setOnRefreshListener(new CListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh restarts at page 0 with refresh=true, so render clears the old rows
				// before adding new ones.
				page_num = 0;
				execute_unreadinfopager(3, page_num, true);
			}
		});
		itemlistview.setOnLoadListener(new CListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// The next page is requested, so page 0 is never requested twice. The counter
				// advances only when the result arrives.
				execute_unreadinfopager(3, page_num + 1, false);
			}
		});
	}

	// 装载数据
	@Override
	public void post() {
		// The first load is also a refresh of page 0, which re-enables load-more in render.
		page_num = 0;
		execute_unreadinfopager(3, page_num, true);
	}

	@Override
	public void _destroy() {
		super._destroy();
		destroy_unreadinfopager();
		destroy_clean();
	}

	@Override
	public void cancel_loaddata() {
		// Cancels whichever list and clean tasks were started last.
		destroy_unreadinfopager();
		destroy_clean();
	}

	// 事件行为
	private View.OnClickListener navbarlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener handles the back and clean title buttons and the message view's reload
			// button.
			switch (v.getId()) {
			case R.id.title_left_btn:
				action_exec_back();
				break;
			case R.id.title_right_btn:
				action_exec_clean();
				break;
			case R.id.bt_reload:
				page_num = 0;
				execute_unreadinfopager(3, page_num, true);
				break;
			}
		}
	};

	public void action_exec_back() {
		// Posts a UIPostEvent naming MyMessageActivity and calls ContainerShow before this
		// activity finishes.
		postEvent(new UIPostEvent(MyMessageActivity.class));
		ContainerShow();
		finish();
	}

	public void action_exec_clean() {
		execute_clean(3);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is consumed and routed through action_exec_back; other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			action_exec_back();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * A page that returns fewer than PAGE_SIZE rows turns off load-more.
	 */
	int PAGE_SIZE = 8;
	int page_num = 0;
	private Listener<UserMessageUnreadInfo> lstn_unreadinfotpager = new Listener<UserMessageUnreadInfo>() {
		// These fields copy the arguments of the latest execute. Because one listener instance
		// serves every task, loading and render read whatever the most recent preload stored.
		private int _cattype_;
		private int _pagenum_;
		private boolean _refresh_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Needs exactly cattype, pagenum and refresh, in that order; any other count raises
			// ZuvException code 101.
			if (params == null || params.length != 3)
				throw new ZuvException("参数错误.", 101);
			_cattype_ = (int) params[0];
			_pagenum_ = (int) params[1];
			_refresh_ = (boolean) params[2];
		}

		@Override
		public UserMessageUnreadInfo loading() throws ZuvException {
			final String _url = mapp.getAuthURL("/mymsg/msginfo");
			// A TreeMap keeps the query parameters sorted by key.
			final Map<String, Object> _params = new TreeMap<>();
			_params.put("cattype", _cattype_);
			_params.put("pagenum", _pagenum_);
			_params.put("pagesize", PAGE_SIZE);
			ProviderCaller<UserMessageUnreadInfo> caller = mapp.getCaller();
			return caller.get(_url, _params, UserMessageUnreadInfo.class);
		}

		@Override
		public void render(UserMessageUnreadInfo result) {
			// The loading view and the refresh or load-more indicator are cleared before the
			// result is checked, so they stop spinning on failure too.
			loading_hide();
			if (_refresh_) {
				itemlistview.onRefreshComplete();
			} else {
				itemlistview.onLoadMoreComplete();
			}
			if (result != null) {
				// If the token is invalid and UserLogonShow returns true, the app logs out and
				// leaves the list untouched.
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
					return;
				} else if (result.getData() != null) {
					// The page counter advances only when data arrives. If page_num is 2 and
					// loading page 3 fails, the next load-more asks for page 3 again.
					page_num = _pagenum_;
					if (_refresh_) {
						itemadapter.clear();
						itemlistview.setCanLoadMore(true);
					}
					if (result.getData().msglist != null && result.getData().msglist.size() > 0) {
						itemadapter.addAll(result.getData().msglist);
						itemadapter.notifyDataSetChanged();
						// Example: 8 rows keep load-more on, while 5 rows mean this is the last
						// page.
						if (PAGE_SIZE > result.getData().msglist.size()) {
							itemlistview.setCanLoadMore(false);
						}
					} else {
						// An empty page also ends load-more and shows the "no data" message.
						itemlistview.setCanLoadMore(false);
						message("暂无数据");
					}
				} else {
					message("暂无数据");
				}
				// hide() runs only when the adapter has rows, so an empty list keeps the message
				// view visible.
				if (itemadapter.getCount() > 0) {
					hide();
				}
			}
		}
	};
	AsyncTask<Object, Void, UserMessageUnreadInfo> task_unreadinfopager;

	protected void execute_unreadinfopager(int cattype, int pagenum, boolean refresh) {
		// The message view is reattached on each call before the task starts.
		lstn_unreadinfotpager.setMessageView(messageview);
		// Each call builds a new task, but only the newest reference is kept, so
		// destroy_unreadinfopager cancels only that one.
		task_unreadinfopager = new ProviderConnector<UserMessageUnreadInfo>(_context_, lstn_unreadinfotpager)
				.execute(cattype, pagenum, refresh);
	}

	protected void destroy_unreadinfopager() {
		if (task_unreadinfopager != null) {
			logger.info("runing : " + (task_unreadinfopager.getStatus() == AsyncTask.Status.RUNNING) + "");
			// cancel(true) lets AsyncTask interrupt the worker thread if the task is still
			// running.
			task_unreadinfopager.cancel(true);
		}
	}

	private Listener<Result> lstn_clean = new Listener<Result>() {
		private int _cattype_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Exactly one argument, cattype, is required; anything else raises code 101.
			if (params == null || params.length != 1)
				throw new ZuvException("参数错误.", 101);
			_cattype_ = (int) params[0];
		}

		@Override
		public Result loading() throws ZuvException {
			// cattype goes in the query string and the DELETE sends no body parameters.
			final String _url = mapp.getAuthURL("/mymsg/clearmsg?cattype=" + _cattype_);
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.delete(_url, null, Result.class);
		}

		@Override
		public void render(Result result) {
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
					return;
				} else if (result != null) {
					// After a clean, page 0 is reloaded as a refresh so the cleared list is
					// replaced.
					page_num = 0;
					execute_unreadinfopager(3, page_num, true);
				}
			}
		}
	};
	AsyncTask<Object, Void, Result> task_clean;

	protected void execute_clean(int cattype) {
		// Only the latest clean task is kept for destroy_clean to cancel.
		task_clean = new ProviderConnector<Result>(_context_, lstn_clean).execute(cattype);
	}

	protected void destroy_clean() {
		if (task_clean != null) {
			logger.info("runing : " + (task_clean.getStatus() == AsyncTask.Status.RUNNING) + "");
			task_clean.cancel(true);
		}
	}
}

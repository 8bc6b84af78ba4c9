/*
 * Lists the signed-in user's comment messages page by page and lets the user clear them. The hooks
 * set the layout, look up the views, wire the title bar, build the row adapter with its refresh
 * and load-more listeners, and load page 0. Each load runs a ProviderConnector whose listener
 * reads the page number and refresh flag, fetches one page of cattype 1 messages, then fills or
 * extends the list and moves page_num. The clear button deletes the cattype 1 messages on the
 * server and reloads page 0. Both kinds of task are cancelled when the screen is destroyed or its
 * loading is cancelled.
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
 * 我的消息-评论: cattype 1 的消息, 每行是别人对资源的评论 (doccominfo: resinfo 资源, pcominfo 评论及评论人).
 */
public class CUserMessage7Activity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CUserMessage7Activity.class.getSimpleName());

	/**
	 * Sent with both the list request and the clear request, so both touch the same category of
	 * messages.
	 */
	private static final int CATTYPE = 1;
	/**
	 * Also marks the end of the list: a page with fewer rows than this turns load-more off.
	 */
	private static final int PAGE_SIZE = 8;

	private TitleBar _titlebar_;
	private CMessageView messageview;
	private CListView itemlistview;
	private List<UserMessageUnreadInfo.Item> itemdata = new ArrayList<UserMessageUnreadInfo.Item>();
	private ZuvAdapter<UserMessageUnreadInfo.Item> itemadapter;
	private int comment_logowidth;
	/**
	 * These pixel sizes serve as both width and height of the requested images.
	 */
	private int resource_logowidth;
	/**
	 * Page last rendered. Load-more asks for page_num + 1, and render moves it only when a page
	 * arrives with data, so a failed load asks for the same page again.
	 */
	private int page_num = 0;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_usermessage7);
	}

	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		messageview = (CMessageView) getView(R.id.loading);
		itemlistview = (CListView) getView(R.id.listview);
		comment_logowidth = getResources().getDimensionPixelSize(R.dimen.user_message_comment_image_size);
		resource_logowidth = getResources().getDimensionPixelSize(R.dimen.user_message_resource_image_size);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(navbarlistener);
		_titlebar_.setBtnRightOnclickListener(navbarlistener);
		messageview.setOnRefreshListener(navbarlistener);
	}

	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		_titlebar_.setBtnRight(R.string.user_setting_clean);
		_titlebar_.setTitleText(R.string.user_message_comment);
		int notiid = getIntent().getIntExtra("notiid", -1);
		// The default -1 means no notification id was passed. A positive id cancels that
		// notification, marks its PushMsg rows read and posts a hot-dot update.
		if (notiid > 0) {
			mapp.notifierCancel(notiid);
			mapp.DbSave(PushMsg.class, "readed = 1", "notiid = " + notiid);
			postEvent(new UIHotDotEvent(true));
		}

		itemadapter = new ZuvAdapter<UserMessageUnreadInfo.Item>(_context_, itemdata, R.layout.activity_usermessage7_item) {
			@Override
			public void convert(ZuvViewHolder holder, UserMessageUnreadInfo.Item item) {
				UserMessageUnreadInfo.MyMsgDocComInfo doccominfo = item.doccominfo;
				// Nothing in the row is set when doccominfo is missing.
				if (doccominfo == null) {
					return;
				}
				// Final because the click listener below captures it.
				final UserMessageUnreadInfo.DocInfo docinfo = doccominfo.resinfo;
				if (docinfo != null) {
					// With an icon file, a square image of resource_logowidth pixels is requested
					// with the mipmap as default; without one, the mipmap is shown directly.
					if (StringUtils.NotEmpty(docinfo.resiconfile)) {
						String iconurl = mapp.getImageURL(docinfo.resiconfile, 1, resource_logowidth, resource_logowidth);
						holder.setImageResource(_container_, R.id.iv_doc_icon, iconurl, R.mipmap.ic_message_resource_image);
					} else {
						holder.setImageResource(_container_, R.id.iv_doc_icon, R.mipmap.ic_message_resource_image);
					}
					holder.setText(R.id.tv_doc_title, docinfo.restitle);
					holder.setOnClickListener(R.id.ll_docinfo, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							action_exec_open(docinfo);
						}
					});
				}
				UserMessageUnreadInfo.DocCommentInfo cominfo = doccominfo.pcominfo;
				if (cominfo != null) {
					if (cominfo.owner != null) {
						// Same pattern for the commenter's avatar, sized by comment_logowidth.
						if (StringUtils.NotEmpty(cominfo.owner.headfile)) {
							String headurl = mapp.getImageURL(cominfo.owner.headfile, 1, comment_logowidth, comment_logowidth);
							holder.setImageResource(_container_, R.id.ci_comment_avatar, headurl, R.mipmap.icon_logo_user_default);
						} else {
							holder.setImageResource(_container_, R.id.ci_comment_avatar, R.mipmap.icon_logo_user_default);
						}
						holder.setText(R.id.tv_comment_from, cominfo.owner.nickname);
					}
					holder.setText(R.id.tv_comment_time, DateUtil.getElapsedTime(cominfo.createtime));
					holder.setText(R.id.tv_comment_content, cominfo.content);
					// A comment row shows only text, so the picture and feedback views are hidden
					// each time.
					holder.setVisible(R.id.tv_comment_content, true);
					holder.setVisible(R.id.iv_comment_content, false);
					holder.setVisible(R.id.tv_comment_feedback, false);
				}
			}
		};
		itemlistview.setAdapter(itemadapter);
		itemlistview.setOnRefreshListener(new CListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh restarts from page 0 and passes refresh=true so render clears
				// the old rows.
				page_num = 0;
				execute_unreadinfopager(page_num, true);
			}
		});
		itemlistview.setOnLoadListener(new CListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// page_num itself is not moved here; render does that when the next page arrives.
				execute_unreadinfopager(page_num + 1, false);
			}
		});
	}

	@Override
	public void post() {
		page_num = 0;
		execute_unreadinfopager(page_num, true);
	}

	@Override
	public void _destroy() {
		super._destroy();
		destroy_unreadinfopager();
		destroy_clean();
	}

	@Override
	public void cancel_loaddata() {
		destroy_unreadinfopager();
		destroy_clean();
	}

	private View.OnClickListener navbarlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// bind registers this listener on the title bar and on the message view, whose reload
			// button arrives here as bt_reload.
			switch (v.getId()) {
			case R.id.title_left_btn:
				action_exec_back();
				break;
			case R.id.title_right_btn:
				// Kept in task_clean so destroy_clean can cancel it.
				task_clean = new ProviderConnector<Result>(_context_, lstn_clean).execute();
				break;
			case R.id.bt_reload:
				page_num = 0;
				execute_unreadinfopager(page_num, true);
				break;
			}
		}
	};

	/** 按资源类型打开被评论的资源, 同其他消息页 */
	private void action_exec_open(UserMessageUnreadInfo.DocInfo docinfo) {
		int doctype = docinfo.doctype;
		long resid = docinfo.resid;
		String url = docinfo.url;
		// 0 and 5 open the viewer when a URL or a positive resid exists and differ only in the
		// fifth argument. 2 needs a resid for the series screen and 3 needs a URL. Any other
		// doctype or a missing key does nothing.
		if (doctype == 0 && (StringUtils.NotEmpty(url) || resid > 0)) {
			ViewerShow(url, false, docinfo.restitle, true, true, resid, -1);
		} else if (doctype == 2 && resid > 0L) {
			SeriesShow(docinfo.restitle, resid, -1);
		} else if (doctype == 3 && StringUtils.NotEmpty(url)) {
			ViewerShow(url);
		} else if (doctype == 5 && (StringUtils.NotEmpty(url) || resid > 0)) {
			ViewerShow(url, false, docinfo.restitle, true, false, resid, -1);
		}
	}

	public void action_exec_back() {
		postEvent(new UIPostEvent(MyMessageActivity.class));
		ContainerShow();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same path as the title bar's back button and returns true, so the
		// default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			action_exec_back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	AsyncTask<Object, Void, UserMessageUnreadInfo> task_unreadinfopager;

	protected void execute_unreadinfopager(int pagenum, boolean refresh) {
		lstn_unreadinfopager.setMessageView(messageview);
		// The two arguments become params[0] and params[1] of preload, in that order. The
		// reference is replaced, so destroy_unreadinfopager cancels only the most recent load.
		task_unreadinfopager = new ProviderConnector<UserMessageUnreadInfo>(_context_, lstn_unreadinfopager).execute(pagenum, refresh);
	}

	protected void destroy_unreadinfopager() {
		if (task_unreadinfopager != null) {
			task_unreadinfopager.cancel(true);
		}
	}

	private Listener<UserMessageUnreadInfo> lstn_unreadinfopager = new Listener<UserMessageUnreadInfo>() {
		// One listener instance serves every load, so these hold the page number and refresh flag
		// of the latest preload until its render.
		private int _pagenum_;
		private boolean _refresh_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Exactly two params are required; anything else fails with code 101.
			if (params == null || params.length != 2)
				throw new ZuvException("参数错误.", 101);
			_pagenum_ = (Integer) params[0];
			_refresh_ = (Boolean) params[1];
		}

		@Override
		public UserMessageUnreadInfo loading() throws ZuvException {
			String _url = mapp.getAuthURL("/mymsg/msginfo");
			// TreeMap keeps the query keys in sorted order: cattype, pagenum, pagesize.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("cattype", CATTYPE);
			_params.put("pagenum", _pagenum_);
			_params.put("pagesize", PAGE_SIZE);
			ProviderCaller<UserMessageUnreadInfo> caller = mapp.getCaller();
			return caller.get(_url, _params, UserMessageUnreadInfo.class);
		}

		@Override
		public void render(UserMessageUnreadInfo result) {
			// The loading indicator and the list's pull or load-more state are closed first, so
			// they end even when the result is null or the user is logged out.
			loading_hide();
			if (_refresh_) {
				itemlistview.onRefreshComplete();
			} else {
				itemlistview.onLoadMoreComplete();
			}
			if (result == null) {
				return;
			}
			// An invalid token leads to logout only when UserLogonShow returns true; otherwise the
			// result is handled as data.
			if (isTokenInvalid(result) && UserLogonShow()) {
				_execute_logout();
				return;
			}
			if (result.getData() != null) {
				// page_num advances only here, after the server returned data.
				page_num = _pagenum_;
				if (_refresh_) {
					// A refresh drops the old rows and turns load-more back on before the new page
					// is added.
					itemadapter.clear();
					itemlistview.setCanLoadMore(true);
				}
				List<UserMessageUnreadInfo.Item> msglist = result.getData().msglist;
				if (msglist != null && msglist.size() > 0) {
					itemadapter.addAll(msglist);
					itemadapter.notifyDataSetChanged();
					// With 8 per page, 5 rows mean the last page and load-more stops. Exactly 8
					// keeps it on; an empty next page then turns it off and shows the no-data
					// message.
					if (PAGE_SIZE > msglist.size()) {
						itemlistview.setCanLoadMore(false);
					}
				} else {
					itemlistview.setCanLoadMore(false);
					message("暂无数据");
				}
			} else {
				message("暂无数据");
			}
			// The message view is hidden only when the list has rows, so an empty list keeps its
			// message shown.
			if (itemadapter.getCount() > 0) {
				hide();
			}
		}
	};

	AsyncTask<Object, Void, Result> task_clean;

	protected void destroy_clean() {
		if (task_clean != null) {
			task_clean.cancel(true);
		}
	}

	private Listener<Result> lstn_clean = new Listener<Result>() {
		@Override
		public void preload(Object... params) throws ZuvException {
		}

		@Override
		public Result loading() throws ZuvException {
			// The category goes in the query string because the delete call sends no parameter
			// map.
			String _url = mapp.getAuthURL("/mymsg/clearmsg?cattype=" + CATTYPE);
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.delete(_url, null, Result.class);
		}

		@Override
		public void render(Result result) {
			if (result == null) {
				return;
			}
			if (isTokenInvalid(result) && UserLogonShow()) {
				_execute_logout();
			} else {
				logger.debug("cleaned");
				// After a successful clear the list reloads from page 0 with refresh, so the old
				// rows are dropped.
				page_num = 0;
				execute_unreadinfopager(page_num, true);
			}
		}
	};
}

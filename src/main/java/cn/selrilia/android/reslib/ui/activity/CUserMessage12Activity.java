/*
 * Shows category 5 messages one page at a time and can clear that category on the server; tapping
 * a message's text opens its web link. The base-class hooks prev, find, bind, rend and post set
 * the layout, look up views, wire listeners, build the adapter and start the first load, in that
 * order. Loading and clearing run as ProviderConnector tasks, each driven by a Listener through
 * preload, loading and render. The field page_num is shared by refresh, load-more, reload and
 * clear, and each of them builds its next request from it.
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

public class CUserMessage12Activity extends CBaseCommonActivity {
	private static final Logger logger = LoggerFactory
			.getLogger(CUserMessage12Activity.class);

	private TitleBar _titlebar_;
	private CMessageView messageview;
	private CListView itemlistview;

	private ZuvAdapter<UserMessageUnreadInfo.Item> itemadapter;
	private List<UserMessageUnreadInfo.Item> itemdata = new ArrayList<UserMessageUnreadInfo.Item>();

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");
		setContentView(R.layout.activity_usermessage7);
	}

	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		messageview = (CMessageView) getView(R.id.loading);
		// Must run before bind and rend, because both dereference these views.
		itemlistview = (CListView) getView(R.id.listview);
	}

	@Override
	public void bind() {
		// The same listener handles both title buttons and the reload button of the message view,
		// and picks the action by view id.
		_titlebar_.setBtnLeftOnclickListener(navbarlistener);
		_titlebar_.setBtnRightOnclickListener(navbarlistener);
		messageview.setOnRefreshListener(navbarlistener);
	}

	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		_titlebar_.setBtnRight(R.string.user_setting_clean);
		_titlebar_.setTitleText(R.string.user_message_jobs);
		// The notification extra defaults to -1, so only a positive id cancels the notification,
		// marks its PushMsg rows read and posts the hot-dot event.
		int notiid = getIntent().getIntExtra("notiid", -1);
		if (notiid > 0) {
			mapp.notifierCancel(notiid);
			mapp.DbSave(PushMsg.class, "readed = 1", "notiid = " + notiid);
			postEvent(new UIHotDotEvent(true));
		}
		itemadapter = new ZuvAdapter<UserMessageUnreadInfo.Item>(_context_,
				itemdata, R.layout.activity_usermessage7_item) {
			@Override
			public void convert(ZuvViewHolder holder, UserMessageUnreadInfo.Item item) {
				int cattype = item.cattype;
				int objtype = item.objtype;
				long createtime = item.createtime;
				logger.info("cattype=" + cattype + ",objtype=" + objtype
						+ ",createtime=" + createtime);

				UserMessageUnreadInfo.MyMsgCareerInfo careerinfo = item.careerinfo;
				// Items without careerinfo or its owner get empty texts and no click action.
				if (careerinfo == null || careerinfo.owner == null) {
					holder.setText(R.id.tv_comment_from, "");
					holder.setText(R.id.tv_comment_time, "");
					holder.setText(R.id.tv_comment_content, "");
					holder.setOnClickListener(R.id.tv_comment_content, null);
					return;
				}
				String caremsg = careerinfo.msgtext;
				// Declared final so the click listener below can capture it.
				final String careweburl = careerinfo.weburl;
				long carecreatetime = careerinfo.createtime;
				UserMessageUnreadInfo.RspBaseUserBrief caresowner = careerinfo.owner;
				long owneruserid = caresowner.userid;
				String ownernickname = caresowner.nickname;
				String ownerheadfile = caresowner.headfile;
				logger.info("Jobs owneruserid=" + owneruserid + ","
						+ ownerheadfile);

				// The owner's headfile is only logged; every item shows the same bundled avatar.
				holder.setImageResource(_container_,
						R.id.ci_comment_avatar,
						R.mipmap.ic_message_jobs_headfile);
				holder.setText(R.id.tv_comment_from, ownernickname);
				holder.setText(R.id.tv_comment_time,
						DateUtil.getElapsedTime(carecreatetime));
				holder.setText(R.id.tv_comment_content, caremsg);
				holder.setVisible(R.id.ll_docinfo, false);
				holder.setVisible(R.id.tv_comment_feedback, false);

				// A new listener is set on every bind, so the click always opens the link of the
				// item currently shown.
				holder.setOnClickListener(R.id.tv_comment_content,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// An empty or null link makes the tap do nothing.
								if (StringUtils.NotEmpty(careweburl)) {
									ViewerShow(careweburl);
								}
							}
						});
			}
		};
		itemlistview.setAdapter(itemadapter);
		itemlistview.setOnRefreshListener(new CListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh loads page 0, which render uses to replace the list rather than add to
				// it.
				page_num = 0;
				execute_unreadinfopager(5, page_num, true);
			}
		});
		itemlistview.setOnLoadListener(new CListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Requests the page after the last one that loaded; page_num only moves forward in
				// render, so a failed request is retried with the same number.
				execute_unreadinfopager(5, page_num + 1, false);
			}
		});
	}

	@Override
	public void post() {
		// Starts the list with a refresh of page 0.
		page_num = 0;
		execute_unreadinfopager(5, page_num, true);
	}

	@Override
	public void _destroy() {
		super._destroy();
		destroy_unreadinfopager();
		// Both tasks are cancelled so that neither render step runs on a torn-down activity.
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
			switch (v.getId()) {
			case R.id.title_left_btn:
				action_exec_back();
				break;
			case R.id.title_right_btn:
				action_exec_clean();
				break;
			case R.id.bt_reload:
				page_num = 0;
				execute_unreadinfopager(5, page_num, true);
				break;
			default:
				break;
			}
		}
	};

	public void action_exec_back() {
		// The back button and the back key both come here, so leaving always posts UIPostEvent for
		// MyMessageActivity and calls ContainerShow first.
		postEvent(new UIPostEvent(MyMessageActivity.class));
		ContainerShow();
		finish();
	}

	public void action_exec_clean() {
		execute_clean(5);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// KEYCODE_BACK is consumed with true so the default handling does not finish the activity
		// without these steps.
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			action_exec_back();
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * Sent as pagesize, and compared in render to spot the last page.
	 */
	int PAGE_SIZE = 8;// 默认page_size
	/**
	 * Last page index that returned data; reset to 0 by refresh, reload and clear.
	 */
	int page_num = 0;// 默认page_num

	AsyncTask<Object, Void, UserMessageUnreadInfo> task_unreadinfopager;

	protected void execute_unreadinfopager(int cattype, int pagenum,
			boolean refresh) {
		// Points the listener's message and hide calls at this activity's message view.
		lstn_unreadinfotpager.setMessageView(messageview);
		task_unreadinfopager = new ProviderConnector<UserMessageUnreadInfo>(
				_context_, lstn_unreadinfotpager).execute(cattype, pagenum,
				refresh);
	}

	protected void destroy_unreadinfopager() {
		if (task_unreadinfopager != null) {
			logger.info("runing : "
					+ (task_unreadinfopager.getStatus() == AsyncTask.Status.RUNNING));
			// Interrupts a running load if there is one; nothing happens before the first load is
			// created.
			task_unreadinfopager.cancel(true);
		}
	}

	/**
	 * A single instance serves every pager task, so its fields always hold the arguments from the
	 * latest preload.
	 */
	private Listener<UserMessageUnreadInfo> lstn_unreadinfotpager = new Listener<UserMessageUnreadInfo>() {

		private int _cattype_;
		private int _pagenum_;
		private boolean _refresh_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Exactly three arguments are required; a wrong count stops the task with ZuvException
			// code 101.
			if (null == params || params.length != 3) {
				throw new ZuvException("参数错误.", 101);
			}
			int i = 0;
			_cattype_ = (Integer) params[i++];
			_pagenum_ = (Integer) params[i++];
			_refresh_ = (Boolean) params[i++];
		}

		@Override
		public UserMessageUnreadInfo loading() throws ZuvException {
			String _url = mapp.getAuthURL("/mymsg/msginfo");

			// The sorted map fixes the parameter order as cattype, pagenum, pagesize.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("cattype", _cattype_);
			_params.put("pagenum", _pagenum_);
			_params.put("pagesize", PAGE_SIZE);

			ProviderCaller<UserMessageUnreadInfo> caller = mapp.getCaller();
			return caller.get(_url, _params, UserMessageUnreadInfo.class);
		}

		@Override
		public void render(UserMessageUnreadInfo result) {
			// Indicators are reset before the result is checked, so a null result still ends the
			// spinner.
			loading_hide();
			if (_refresh_) {
				itemlistview.onRefreshComplete();
			} else {
				itemlistview.onLoadMoreComplete();
			}
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else {
					if (result.getData() != null) {
						// page_num changes only when the reply carries data, so load-more later
						// asks for _pagenum_ + 1.
						page_num = _pagenum_;
						if (_refresh_) {
							itemadapter.clear();
							itemlistview.setCanLoadMore(true);
						}
						if (result.getData().msglist != null
								&& result.getData().msglist.size() > 0) {
							itemadapter.addAll(result.getData().msglist);
							itemadapter.notifyDataSetChanged();
							// A short page, such as 3 items against PAGE_SIZE 8, turns load-more
							// off; a full page of 8 leaves it on.
							if (PAGE_SIZE > result.getData().msglist.size())
								itemlistview.setCanLoadMore(false);
						} else {
							itemlistview.setCanLoadMore(false);
							this.message("暂无数据");
						}
					} else {
						this.message("暂无数据");
					}
					// With no rows the "no data" text stays visible; otherwise the message view is
					// hidden.
					if (itemadapter.getCount() > 0) {
						this.hide();
					}
				}
			}
		}
	};

	AsyncTask<Object, Void, Result> task_clean;

	protected void execute_clean(int cattype) {
		task_clean = new ProviderConnector<Result>(_context_, lstn_clean)
				.execute(cattype);
	}

	protected void destroy_clean() {
		if (task_clean != null) {
			logger.info("runing : "
					+ (task_clean.getStatus() == AsyncTask.Status.RUNNING));
			task_clean.cancel(true);
		}
	}

	private Listener<Result> lstn_clean = new Listener<Result>() {

		private int _cattype_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (null == params || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			int i = 0;
			_cattype_ = (Integer) params[i++];
		}

		@Override
		public Result loading() throws ZuvException {
			// The category goes into the query string, and the DELETE below sends no parameter
			// map.
			String _url = mapp
					.getAuthURL("/mymsg/clearmsg" + "?cattype="
							+ _cattype_);
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.delete(_url, null, Result.class);
		}

		@Override
		public void render(Result result) {
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else {
					if (result != null) {
						// Any clear that is not rejected reloads page 0 with refresh on, which
						// replaces the list.
						page_num = 0;
						execute_unreadinfopager(5, page_num, true);
					}
				}
			}
		}
	};
}

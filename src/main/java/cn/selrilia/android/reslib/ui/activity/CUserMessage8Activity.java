/*
 * Shows a paged list of praise messages for the signed-in user, read from the /mymsg/msginfo
 * endpoint with category 2, and lets the user clear them through /mymsg/clearmsg. The lifecycle
 * hooks set the layout, look up views, wire the title bar and reload listeners, build the list
 * adapter, then start the first page load. Two Listener objects run on ProviderConnector tasks:
 * one fetches a page and merges it into the adapter, the other deletes messages and then reloads
 * page 0. The shared page_num field holds the last page the server answered with data, and both
 * tasks are cancelled together when the screen is destroyed or loading is cancelled.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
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

import cn.selrilia.android.reslib.MainerConfig;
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

public class CUserMessage8Activity extends CBaseCommonActivity implements MainerConfig {

	private static final Logger logger = LoggerFactory.getLogger(CUserMessage8Activity.class);

	private TitleBar _titlebar_;
	private CMessageView messageview;

	private CListView itemlistview;
	/**
	 * Built in rend over itemdata, so itemdata is the list the adapter shows; clear and addAll in
	 * the page listener change it through the adapter.
	 */
	private ZuvAdapter<UserMessageUnreadInfo.Item> itemadapter;
	private List<UserMessageUnreadInfo.Item> itemdata = new ArrayList<UserMessageUnreadInfo.Item>();
	/**
	 * Pixel sizes read in find and sent to getImageURL as the requested width and height, so
	 * avatars and resource icons are fetched at the size they are drawn.
	 */
	private int comment_logowidth;
	private int resource_logowidth;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");

		// Must come before find, since every getView lookup there searches this layout.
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
		// One listener serves both title buttons and the reload button inside the message view,
		// and tells them apart by view id.
		_titlebar_.setBtnLeftOnclickListener(navbarlistener);
		_titlebar_.setBtnRightOnclickListener(navbarlistener);

		messageview.setOnRefreshListener(navbarlistener);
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
				// Reload restarts at page 0 with refresh true, so render clears the old rows
				// instead of appending to them.
				page_num = 0;
				execute_unreadinfopager(2, page_num, true);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		_titlebar_.setBtnRight(R.string.user_setting_clean);
		_titlebar_.setTitleText(R.string.user_message_praise);
		// The id defaults to -1 when the extra is absent, and only positive ids count: the
		// notification is cancelled, the stored PushMsg row with that id is marked read, and a
		// UIHotDotEvent is posted.
		int notiid = getIntent().getIntExtra("notiid", -1);
		if (notiid > 0) {
			mapp.notifierCancel(notiid);
			mapp.DbSave(PushMsg.class, "readed = 1", "notiid = " + notiid);
			postEvent(new UIHotDotEvent(true));
		}

		// convert fills one recycled row; each of the three branches below needs both its info
		// object and a matching objtype, and a row that matches none keeps the defaults set just
		// below.
		itemadapter = new ZuvAdapter<UserMessageUnreadInfo.Item>(_context_, itemdata,
				R.layout.activity_usermessage7_item) {

			@Override
			public void convert(ZuvViewHolder holder, UserMessageUnreadInfo.Item item) {
				int cattype = item.cattype;
				int objtype = item.objtype;
				long createtime = item.createtime;
				logger.info("cattype=" + cattype + ",objtype=" + objtype + ",createtime=" + createtime);

				UserMessageUnreadInfo.MyMsgDocComInfo doccominfo = item.doccominfo;
				UserMessageUnreadInfo.MyMsgForumQuesComInfo quescominfo = item.quescominfo;
				UserMessageUnreadInfo.MyMsgEmotionFlowerInfo emopraiseinfo = item.emotionflowerinfo;

				// A recycled row is reset first, so nothing of the previous item stays shown or active.
				holder.setVisible(R.id.tv_comment_feedcontent, false);
				holder.setImageResource(_container_, R.id.iv_doc_icon, R.mipmap.ic_message_resource_image);
				holder.setImageResource(_container_, R.id.ci_comment_avatar, R.mipmap.icon_logo_user_default);
				holder.setOnClickListener(R.id.ll_docinfo, null);

				if (doccominfo != null && objtype == UserMessageUnreadInfo.OBJTYPE_PRAISE_RESOURCE) {
					UserMessageUnreadInfo.DocInfo docinfo = doccominfo.resinfo;
					UserMessageUnreadInfo.DocFlowerInfo flowerinfo = doccominfo.flowerinfo;
					UserMessageUnreadInfo.DocCommentInfo pcominfo = doccominfo.pcominfo;

					if (docinfo != null) {
						final int doctype = docinfo.doctype;
						final long resid = docinfo.resid;
						final String restitle = docinfo.restitle;
						String resiconfile = docinfo.resiconfile;
						final String url = docinfo.url;
						logger.info("DOC " + resid + "," + restitle + "," + resiconfile + "," + doctype + "," + url);

						// The icon is replaced only when a file name is present; otherwise the
						// default from the reset stays.
						if (StringUtils.NotEmpty(resiconfile)) {
							String headurl = mapp.getImageURL(resiconfile, 1, resource_logowidth, resource_logowidth);
							holder.setImageResource(_container_, R.id.iv_doc_icon, headurl,
									R.mipmap.ic_message_resource_image);
						}

						holder.setText(R.id.tv_doc_title, restitle);
						holder.setOnClickListener(R.id.ll_docinfo, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Doctypes 0 and 5 open the viewer when either a url or a positive
								// resid exists, and differ only in the fifth argument; doctype 2
								// opens a series by resid; doctype 3 needs a url; any other
								// doctype makes the click do nothing.
								if (doctype == 0 && (StringUtils.NotEmpty(url) || resid > 0)) {
									ViewerShow(url, false, restitle, true, true, resid, -1);
								} else if (doctype == 2 && resid > 0) {
									SeriesShow(restitle, resid, -1);
								} else if (doctype == 3 && StringUtils.NotEmpty(url)) {
									ViewerShow(url);
								} else if (doctype == 5 && (StringUtils.NotEmpty(url) || resid > 0)) {
									ViewerShow(url, false, restitle, true, false, resid, -1);
								}
							}
						});
					}

					// A praise row swaps the text content for the praise icon and hides the
					// feedback view, so only the sender, time and icon show.
					if (flowerinfo != null && flowerinfo.owner != null) {
						UserMessageUnreadInfo.RspBaseUserBrief comowner = flowerinfo.owner;
						long userid = comowner.userid;
						String nickname = comowner.nickname;
						String headfile = comowner.headfile;
						long flowerid = flowerinfo.flowerid;
						long flowercreatetime = flowerinfo.createtime;
						logger.info("PRAISE " + flowerid + "  " + userid + "," + nickname + "," + headfile);

						if (StringUtils.NotEmpty(headfile)) {
							String headurl = mapp.getImageURL(headfile, 1, comment_logowidth, comment_logowidth);
							holder.setImageResource(_container_, R.id.ci_comment_avatar, headurl,
									R.mipmap.icon_logo_user_default);
						}
						holder.setText(R.id.tv_comment_from, nickname);
						holder.setText(R.id.tv_comment_time, DateUtil.getElapsedTime(flowercreatetime));

						// hidden
						holder.setVisible(R.id.tv_comment_content, false);
						holder.setImageResource(R.id.iv_comment_content, R.mipmap.ic_message_content_praise);
						holder.setVisible(R.id.iv_comment_content, true);
						holder.setVisible(R.id.tv_comment_feedback, false);
					}

					// The parent comment text shows only when non-empty; otherwise
					// tv_comment_feedcontent stays hidden from the reset.
					if (pcominfo != null && StringUtils.NotEmpty(pcominfo.content)) {
						long pcomid = pcominfo.comid;
						String pcomcontent = pcominfo.content;
						boolean pcomisdel = pcominfo.isdel;
						long pcomcreatetime = pcominfo.createtime;
						logger.info("PCOMMENT " + pcomid + "," + pcomisdel + "," + pcomcreatetime);

						holder.setText(R.id.tv_comment_feedcontent, pcomcontent);
						holder.setVisible(R.id.tv_comment_feedcontent, true);
					}
				}

				// Both postinfo and flowerinfo must be present, so a post without flower data is
				// left with the reset defaults.
				if (emopraiseinfo != null && emopraiseinfo.postinfo != null && emopraiseinfo.flowerinfo != null
						&& objtype == UserMessageUnreadInfo.OBJTYPE_PRAISE_EMOTION) {
					UserMessageUnreadInfo.EmotionPostInfo postinfo = emopraiseinfo.postinfo;
					UserMessageUnreadInfo.EmotionFlowerInfo flowerinfo = emopraiseinfo.flowerinfo;
					final long postid = postinfo.postid;
					String posttitle = postinfo.postcontent;
					String[] postpics = postinfo.postpics;
					// An empty post gets a fixed placeholder; otherwise only the first line is
					// kept, then cut by StringUtils.substring to the range 0 to 20. Since split
					// keeps a leading empty piece, content "\nabc" gives an empty first line.
					if (StringUtils.IsEmpty(posttitle)) {
						posttitle = "此贴没有文字";
					} else {
						posttitle = posttitle.split("\\n")[0];
						posttitle = StringUtils.substring(posttitle, 0, 20);
					}
					holder.setText(R.id.tv_doc_title, posttitle);
					// Only the first picture of the post is used as the row icon.
					if (postpics != null && postpics.length > 0) {
						String headurl = mapp.getImageURL(postpics[0], 1, resource_logowidth, resource_logowidth);
						holder.setImageResource(_container_, R.id.iv_doc_icon, headurl,
								R.mipmap.ic_message_resource_image);
					}

					holder.setOnClickListener(R.id.ll_docinfo, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The post id travels as a long extra named postid.
							Intent intent = new Intent(_context_, EmotionalCornerSingleActivity.class);
							intent.putExtra("postid", postid);
							startActivity(intent);
						}
					});

					UserMessageUnreadInfo.RspBaseUserBrief flwowner = flowerinfo.owner;
					long flowerid = flowerinfo.flowerid;
					long flowercreatetime = flowerinfo.createtime;
					if (flwowner != null) {
						long userid = flwowner.userid;
						String nickname = flwowner.nickname;
						String headfile = flwowner.headfile;
						logger.info("PRAISE " + flowerid + "  " + userid + "," + nickname + "," + headfile);

						if (StringUtils.NotEmpty(headfile)) {
							String headurl = mapp.getImageURL(headfile, 1, comment_logowidth, comment_logowidth);
							holder.setImageResource(_container_, R.id.ci_comment_avatar, headurl,
									R.mipmap.icon_logo_user_default);
						}
						holder.setText(R.id.tv_comment_from, nickname);
						holder.setText(R.id.tv_comment_time, DateUtil.getElapsedTime(flowercreatetime));

						// hidden
						holder.setVisible(R.id.tv_comment_content, false);
						holder.setImageResource(R.id.iv_comment_content, R.mipmap.ic_message_content_praise);
						holder.setVisible(R.id.iv_comment_content, true);
						holder.setVisible(R.id.tv_comment_feedback, false);
					}
				}

				// Forum branch: the row shows the question picture and forum title, and the click
				// opens the forum detail for forumid.
				if (quescominfo != null && objtype == UserMessageUnreadInfo.OBJTYPE_PRAISE_FORUM) {
					final int forumid = quescominfo.forumid;
					final String forumtitle = quescominfo.forumtitle;
					String bcquestionpic = quescominfo.bcquestionpic;

					if (StringUtils.NotEmpty(bcquestionpic)) {
						String headurl = mapp.getImageURL(bcquestionpic, 1, resource_logowidth, resource_logowidth);
						holder.setImageResource(_container_, R.id.iv_doc_icon, headurl,
								R.mipmap.ic_message_resource_image);
					}

					holder.setText(R.id.tv_doc_title, forumtitle);
					holder.setOnClickListener(R.id.ll_docinfo, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ForumDetailShow(forumid, -1);
						}
					});

					final int quesid = quescominfo.quesid;
					final String quescontent = quescominfo.quescontent;
					long quescreatetime = quescominfo.quescreatetime;
					logger.info("Question quesid=" + quesid + ",quescreatetime=" + quescreatetime);
					// The question text fills the same feed-content view the resource branch uses
					// for parent comments.
					if (StringUtils.NotEmpty(quescontent)) {
						holder.setText(R.id.tv_comment_feedcontent, quescontent);
						holder.setVisible(R.id.tv_comment_feedcontent, true);
					}

					UserMessageUnreadInfo.QuestionFlowerInfo flowerinfo = quescominfo.flowerinfo;
					if (flowerinfo != null && flowerinfo.owner != null) {
						UserMessageUnreadInfo.RspBaseUserBrief comowner = flowerinfo.owner;
						long userid = comowner.userid;
						String nickname = comowner.nickname;
						String headfile = comowner.headfile;
						long flowerid = flowerinfo.flowerid;
						long flowercreatetime = flowerinfo.createtime;
						logger.info("PRAISE " + flowerid + "  " + userid + "," + nickname + "," + headfile);

						if (StringUtils.NotEmpty(headfile)) {
							String headurl = mapp.getImageURL(headfile, 1, comment_logowidth, comment_logowidth);
							holder.setImageResource(_container_, R.id.ci_comment_avatar, headurl,
									R.mipmap.icon_logo_user_default);
						}
						holder.setText(R.id.tv_comment_from, nickname);
						holder.setText(R.id.tv_comment_time, DateUtil.getElapsedTime(flowercreatetime));

						// hidden
						holder.setVisible(R.id.tv_comment_content, false);
						holder.setImageResource(R.id.iv_comment_content, R.mipmap.ic_message_content_praise);
						holder.setVisible(R.id.iv_comment_content, true);
						holder.setVisible(R.id.tv_comment_feedback, false);
					}
				}

			}

		};

		// Pull-to-refresh asks for page 0 and replaces the list; load-more asks for page_num + 1
		// and appends. Because page_num moves only when render gets data, a load-more that fails
		// or returns no data is retried with the same page number next time.
		itemlistview.setAdapter(itemadapter);
		itemlistview.setOnRefreshListener(new CListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				page_num = 0;
				execute_unreadinfopager(2, page_num, true);
			}
		});

		itemlistview.setOnLoadListener(new CListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				execute_unreadinfopager(2, page_num + 1, false);
			}
		});
	}

	@Override
	public void post() {
		// First load of the screen, using the same refresh path as pull-to-refresh.
		page_num = 0;
		execute_unreadinfopager(2, page_num, true);
	}

	/* ---------------------------------------------------------------------- */

	@Override
	public void _destroy() {
		// Both tasks are cancelled so neither renders into a finished activity.
		super._destroy();

		destroy_unreadinfopager();
		destroy_clean();
	}

	@Override
	public void cancel_loaddata() {
		destroy_unreadinfopager();
		destroy_clean();
	}

	public void action_exec_back() {
		// Posts an event naming MyMessageActivity, shows the container screen, then finishes;
		// onKeyDown sends the hardware back key here too.
		postEvent(new UIPostEvent(MyMessageActivity.class));
		ContainerShow();
		finish();
	}

	public void action_exec_clean() {
		execute_clean(2);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			action_exec_back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*----------------------------------------------------------------------*/

	AsyncTask<Object, Void, UserMessageUnreadInfo> task_unreadinfopager;
	/**
	 * Used both as the requested page size and as the test for a last page in render.
	 */
	int PAGE_SIZE = 8;
	int page_num = 0;

	/**
	 * Holds the arguments of the current page request between preload, loading and render, in the
	 * order cattype, pagenum, refresh.
	 */
	private Listener<UserMessageUnreadInfo> lstn_unreadinfotpager = new Listener<UserMessageUnreadInfo>() {

		private int _cattype_;
		private int _pagenum_;
		private boolean _refresh_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Anything but exactly three params is rejected with error code 101 before a request
			// is made.
			if (params == null || params.length != 3) {
				throw new ZuvException("参数错误.", 101);
			}
			// The casts unbox the boxed execute arguments; a value of another type throws
			// ClassCastException.
			_cattype_ = (int) params[0];
			_pagenum_ = (int) params[1];
			_refresh_ = (boolean) params[2];
		}

		@Override
		public UserMessageUnreadInfo loading() throws ZuvException {

			String _url = mapp.getAuthURL("/mymsg/msginfo");

			// The TreeMap keeps the query parameters in key order.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("cattype", _cattype_);
			_params.put("pagenum", _pagenum_);
			_params.put("pagesize", PAGE_SIZE);

			ProviderCaller<UserMessageUnreadInfo> caller = mapp.getCaller();
			return caller.get(_url, _params, UserMessageUnreadInfo.class);
		}

		@Override
		public void render(UserMessageUnreadInfo result) {

			// The spinner matching the request kind is stopped whether or not a result arrived.
			loading_hide();

			if (_refresh_) {
				itemlistview.onRefreshComplete();
			} else {
				itemlistview.onLoadMoreComplete();
			}

			if (result != null) {
				// An invalid token while the logon screen can be shown logs the user out and skips
				// the list update.
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
					return;
				}

				if (result.getData() != null) {
					// page_num is set only here, when the server returned data.
					page_num = _pagenum_;
					if (_refresh_) {
						// A refresh drops old rows and enables load-more again, since an earlier
						// short page may have disabled it.
						itemadapter.clear();
						itemlistview.setCanLoadMore(true);
					}

					if (result.getData().msglist != null && result.getData().msglist.size() > 0) {
						itemadapter.addAll(result.getData().msglist);
						itemadapter.notifyDataSetChanged();
						// A short page marks the end: with PAGE_SIZE 8, a page of 5 disables
						// load-more. A page of exactly 8 keeps it enabled, and if the next page is
						// empty the else branch disables it and shows a message.
						if (PAGE_SIZE > result.getData().msglist.size()) {
							itemlistview.setCanLoadMore(false);
						}
					} else {
						itemlistview.setCanLoadMore(false);
						message("暂无数据");
					}
				} else {
					message("暂无数据");
				}

				// The message view is hidden only when rows exist, so an empty list keeps its
				// message on screen.
				if (itemadapter.getCount() > 0) {
					hide();
				}
			}
		}
	};

	protected void execute_unreadinfopager(int cattype, int pagenum, boolean refresh) {
		// The message view is attached again before each run, so the listener can report on the
		// current view.
		lstn_unreadinfotpager.setMessageView(messageview);
		// Each call creates a new task and overwrites the previous reference, so
		// destroy_unreadinfopager cancels only the latest one.
		task_unreadinfopager = new ProviderConnector<UserMessageUnreadInfo>(_context_, lstn_unreadinfotpager)
				.execute(cattype, pagenum, refresh);
	}

	protected void destroy_unreadinfopager() {
		if (task_unreadinfopager != null) {
			logger.info("runing : " + (task_unreadinfopager.getStatus() == AsyncTask.Status.RUNNING));
			// cancel(true) allows the running request thread to be interrupted.
			task_unreadinfopager.cancel(true);
		}
	}

	/*----------------------------------------------------------------------*/

	AsyncTask<Object, Void, Result> task_clean;

	private Listener<Result> lstn_clean = new Listener<Result>() {

		private int _cattype_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// The clean request takes exactly one parameter, the category, or fails with code 101.
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			_cattype_ = (int) params[0];
		}

		@Override
		public Result loading() throws ZuvException {

			// The category goes in the query string, and the delete is sent with no parameter map.
			String _url = mapp.getAuthURL("/mymsg/clearmsg?cattype=" + _cattype_);

			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.delete(_url, null, Result.class);
		}

		@Override
		public void render(Result result) {

			// After a successful clear, the list is reloaded from page 0 with refresh true, which
			// empties it when the server has nothing left.
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
					return;
				}

				if (result != null) {
					page_num = 0;
					execute_unreadinfopager(2, page_num, true);
				}
			}
		}
	};

	protected void execute_clean(int cattype) {
		// The task is kept so destroy_clean can cancel it; a second click replaces the reference
		// with a new task.
		task_clean = new ProviderConnector<Result>(_context_, lstn_clean).execute(cattype);
	}

	protected void destroy_clean() {
		if (task_clean != null) {
			logger.info("runing : " + (task_clean.getStatus() == AsyncTask.Status.RUNNING));
			task_clean.cancel(true);
		}
	}
}

/*
 * Shows the detail screen of one scheduled class session, identified by the forum id, title and
 * chat room id in the launching Intent. post starts two HTTP requests: the forum detail and the
 * current user's member status. The detail's render step stores the result, saves the manager,
 * member and guest id lists, and picks one footer panel by session status (not started, countdown,
 * delayed, running with an elapsed clock, or finished). It also rebuilds up to three resource
 * rows. The enter button posts a login request event, and the matching response event joins the
 * chat room and then opens the chat screen. The handler tick, the countdown timer and the
 * `add`/`isNewCountTime`/`duration` fields hold shared timing state, which _destroy and
 * cancel_loaddata reset.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.ViewRenderFragmentActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.LoginHuanXinReqEvent;
import cn.selrilia.android.reslib.event.LoginHuanXinResEvent;
import cn.selrilia.android.reslib.event.UIHotDotEvent;
import cn.selrilia.android.reslib.persist.PushMsg;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.result.ForumDetailResult;
import cn.selrilia.android.reslib.ui.result.ForumMemberStatusResult;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMChatRoomManager;
import com.hyphenate.chat.EMClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForumDetailActivity extends CBaseFragmentActivity {

	private static final Logger logger = LoggerFactory.getLogger(ForumDetailActivity.class);

	/**
	 * Message code for the elapsed-time tick. Each handled tick queues the next one a second
	 * later, so a single send starts a self-repeating chain.
	 */
	private static final int TAG_HANDLER_UP_TIME = 1;

	private TitleBar _titlebar_;

	private ProgressDialog pd;

	private EMChatRoomManager m_chatroom_manager;

	private Button m_btn_enter;

	private ListView m_listView;
	/**
	 * Holds the resource rows built in lstn_forumdetail.render. Footer taps are kept out by the
	 * null check in itemClickListener.
	 */
	private ZuvAdapter<DetailItem> m_adapter;

	/**
	 * Footer panels. Statuses 1, 100, 4, 2 and 3 each make exactly one panel visible; any other
	 * status hides all of them.
	 */
	private View m_footer_finish;
	private View m_footer_down;
	private TextView m_tv_time_down;
	private View m_footer_unstart;
	private TextView m_tv_footer_time_date;
	private TextView m_tv_footer_time_hour_start;
	private TextView m_tv_footer_time_hour_end;
	private View m_footer_delay;
	private TextView m_tv_footer_delay;
	private View m_footer_going;
	private TextView m_tv_time_elapse;

	/**
	 * Formats the session start as a date, and the start and end times as hours and minutes, for
	 * the not-started panel.
	 */
	private SimpleDateFormat m_sdf_ymd = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
	private SimpleDateFormat m_sdf_hm = new SimpleDateFormat("HH:mm", Locale.CHINA);

	private long m_forumId;
	private String m_title;
	private String m_chat_room_id;
	/**
	 * The last successful detail result, null until the first success. The tick handler and the
	 * chat launch both read it.
	 */
	private ForumDetailResult m_forum_detail;
	/**
	 * Countdown to the session start. It is created only while null, so repeated status-100
	 * renders never start a second timer; _destroy and cancel_loaddata cancel it and set it back
	 * to null.
	 */
	private TimeDown m_time_down;

	private Handler m_handler;
	private AsyncTask<Object, Void, ForumDetailResult> task_forumdetail;
	private AsyncTask<Object, Void, ForumMemberStatusResult> task_forummemberstatus;

	// 是否全员禁言
	private boolean m_isdisableAllTalk;
	// 是否个人禁言
	private boolean m_isdisableTalk;
	// 当前是否被踢
	private boolean m_iskickout;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);

		setContentView(R.layout.activity_forum_detail);

		setRefreshUiOnResume(true);
		setStopLoadDataOnPause(true);

		m_chatroom_manager = EMClient.getInstance().chatroomManager();

		// A default of 0L means no forum, and post then sends no requests. The chat room id read
		// here is replaced by the server's value on a successful load.
		m_forumId = getIntent().getLongExtra("forum_id", 0L);
		m_title = getIntent().getStringExtra("forum_title");
		m_chat_room_id = getIntent().getStringExtra("forum_chatroom_id");
		logger.info("m_forumId=" + m_forumId + ",m_title=" + m_title + ",m_chat_room_id=" + m_chat_room_id);

	}

	@Override
	public void find() {
		_titlebar_ = ((TitleBar) getView(R.id.title_bar));

		m_listView = ((ListView) getView(R.id.lv_forum_detail));
		m_btn_enter = ((Button) getView(R.id.btn_enter));

		// Inflated against the list with attachToRoot false, so the list's layout params apply
		// while addFooterView does the actual attaching.
		View m_footer = (LayoutInflater.from(this).inflate(R.layout.activity_forum_detail_footer, m_listView, false));
		m_footer_finish = getView(m_footer, R.id.ll_finish);
		m_footer_down = getView(m_footer, R.id.ll_down);
		m_tv_time_down = ((TextView) getView(m_footer, R.id.tv_time_down));

		m_footer_unstart = (m_footer.findViewById(R.id.ll_unstart));
		m_tv_footer_time_date = ((TextView) m_footer.findViewById(R.id.tv_time_date));
		m_tv_footer_time_hour_start = ((TextView) m_footer.findViewById(R.id.tv_time_hour_start));
		m_tv_footer_time_hour_end = ((TextView) m_footer.findViewById(R.id.tv_time_hour_end));
		m_footer_delay = (m_footer.findViewById(R.id.ll_delay));
		m_tv_footer_delay = ((TextView) m_footer.findViewById(R.id.tv_delay));
		m_footer_going = (m_footer.findViewById(R.id.ll_elapse));
		m_tv_time_elapse = ((TextView) m_footer.findViewById(R.id.tv_time_elapse));

		// Older Android versions reject addFooterView once an adapter is set, so this must come
		// before setAdapter in rend.
		m_listView.addFooterView(m_footer);
	}

	@Override
	public void rend() {

		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(StringUtils.NotEmpty(m_title) ? m_title : getString(R.string.discover_classroom));
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);

		// When opened from a notification, this cancels that notification, marks its stored
		// PushMsg rows as read and posts a hot-dot event so badges refresh.
		int notiid = getIntent().getIntExtra("notiid", 0);
		if (notiid > 0) {
			mapp.notifierCancel(notiid);
			mapp.DbSave(PushMsg.class, "readed = 1", "notiid = " + notiid);

			/** 消息已读 */
			postEvent(new UIHotDotEvent(11));
		}

		// Starts with no data. A poster is requested only when the row has an image name, and the
		// default icon serves as both placeholder and error image.
		m_adapter = new ZuvAdapter<DetailItem>(ForumDetailActivity.this, null, R.layout.activity_forum_detail_item) {
			public void convert(ZuvViewHolder holder, DetailItem item) {
				holder.setText(R.id.tv_name, item.getName());
				if (StringUtils.NotEmpty(item.getImg())) {
					holder.setImageResource(_container_, R.id.iv_posters, mapp.getImageURL(item.getImg(), 1), R.mipmap.icon_res_default,
							R.mipmap.icon_res_default);
				}
			};
		};
		m_listView.setAdapter(m_adapter);

		m_handler = new ViewRenderFragmentActivity.SafeHandler(this, new ViewRenderHandlerListener() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case TAG_HANDLER_UP_TIME:
					// Cleared on the first tick, so a later status-2 render (for example after the
					// countdown's refetch) does not queue a second tick chain.
					isNewCountTime = false;
					if (m_forum_detail != null) {
						long starttime = m_forum_detail.getData().getStarttime();
						long currenttime = m_forum_detail.getData().getCurrtime();
						// Elapsed time is the server's current time minus the start time, plus
						// `add`, which grows by 1000 on each tick so the clock advances without
						// refetching. Example: start 10:00:00 and server time 10:05:30 give
						// 330000; the first tick adds 1000, giving 331000, which shows "00:05:31".
						long durationup = currenttime - starttime;
						logger.debug("durationup" + durationup);
						if (durationup > 0) {
							add = add + 1000;
							durationup = durationup + add;
							String h;
							// Each part is zero-padded to two digits. Hours are not reduced modulo
							// anything, so 100 or more hours show three digits.
							if (((durationup / 1000) / 60) / 60 < 10) {
								h = "0" + ((durationup / 1000) / 60) / 60;
							} else {
								h = "" + ((durationup / 1000) / 60) / 60;
							}
							String m;
							if (((durationup / 1000) / 60) % 60 < 10) {
								m = "0" + ((durationup / 1000) / 60) % 60;
							} else {
								m = "" + ((durationup / 1000) / 60) % 60;
							}
							String s;
							if ((durationup / 1000) % 60 < 10) {
								s = "0" + (durationup / 1000) % 60;
							} else {
								s = "" + (durationup / 1000) % 60;
							}

							m_tv_time_elapse.setText(String.valueOf(h + ":" + m + ":" + s));

							// Queues the next tick. The chain stops when _destroy or
							// cancel_loaddata removes the message, or when the elapsed time is not
							// positive, in which case a toast is shown and nothing is queued.
							m_handler.sendEmptyMessageDelayed(TAG_HANDLER_UP_TIME, 1000);
						} else {
							toast("非法的课程时间");
						}
					}
					break;
				}
			}
		});

	}

	@Override
	public void bind() {

		_titlebar_.setBtnLeftOnclickListener(clickListener);
		m_btn_enter.setOnClickListener(clickListener);
		m_listView.setOnItemClickListener(itemClickListener);

	}

	@Override
	public void post() {

		// The detail request needs only the forum id. The member status request also needs a
		// logged-in user, so without one the mute and kick flags keep their false defaults.
		if (m_forumId != 0L) {
			execute_postforumdetail(m_forumId);
			User m_user = mapp.getUser_2();
			if (m_user != null) {
				logger.info("userid=" + m_user.getUserId());
				execute_postforummemberstatus(m_forumId, m_user.getUserId());
			}
		}

	}

	/**
	 * Resets `add` and `isNewCountTime` so a fresh render recounts from server time.
	 * removeCallbacksAndMessages(null) also drops a pending three-second chat launch.
	 */
	@Override
	public void _destroy() {

		logger.debug("_destroy");
		super._destroy();
		_destroy_logout();
		destroy_postforumdetail();
		destroy_postforummemberstatus();
		add = 0;
		isNewCountTime = true;

		if (m_handler != null)
			m_handler.removeCallbacksAndMessages(null);

		if (m_time_down != null) {
			m_time_down.cancel();
			m_time_down = null;
		}

		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
	}

	/**
	 * Unlike _destroy, this removes only tick messages. A chat-launch Runnable already queued with
	 * postDelayed therefore still runs, and the progress dialog is left as it is.
	 */
	@Override
	public void cancel_loaddata() {

		logger.debug("cancel_loaddata");
		super.cancel_loaddata();
		_destroy_logout();
		destroy_postforumdetail();
		destroy_postforummemberstatus();
		add = 0;
		isNewCountTime = true;

		if (m_handler != null)
			m_handler.removeMessages(TAG_HANDLER_UP_TIME);

		if (m_time_down != null) {
			m_time_down.cancel();
			m_time_down = null;
		}
	}

	/**
	 * preload requires exactly one argument, the boxed forum id, and otherwise throws ZuvException
	 * code 101. loading then GETs /forum/{id}.
	 */
	private Listener<ForumDetailResult> lstn_forumdetail = new Listener<ForumDetailResult>() {

		private long _forumid_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 1)
				throw new ZuvException("参数错误.", 101);
			_forumid_ = (long) params[0];
		}

		@Override
		public ForumDetailResult loading() throws ZuvException {

			String _url = mapp.getApisURL("/forum/" + _forumid_);
			ProviderCaller<ForumDetailResult> caller = mapp.getCaller();

			return caller.get(_url, null, ForumDetailResult.class);
		}

		@Override
		public void render(ForumDetailResult result) {
			// A null result is ignored. An invalid token triggers logout, and a failed result
			// shows its description.
			if (result != null) {// 若有返回值
				if (isTokenInvalid(result)) {
					_execute_logout();
				} else {
					if (!result.isSuccess()) {
						message(result.getDescription());
					} else {
						m_forum_detail = result;
						ForumDetailResult.Data data = result.getData();
						if (data != null) {

							// The server's chat room id replaces the one from the Intent and is
							// the id joined later.
							m_chat_room_id = data.getHuanxinid();

							int[] mangerids = data.getManagers();
							int[] memberids = data.getAllmembers();
							int[] guests = data.getGuests();

							// The manager list is always saved, empty when absent. The other lists
							// are saved only when non-empty. isManager and isGuest read them back
							// under these same keys.
							mapp.VarSave("class_managers", "managers", mangerids != null ? mangerids : new int[0]);
							if (memberids != null && memberids.length != 0)
								mapp.VarSave("class_members", "members", memberids);
							if (guests != null && guests.length != 0)
								mapp.VarSave("guests", "guests", guests);

							speakerid = data.getSpeaker();
							long starttime = data.getStarttime();
							long endtime = data.getEndtime();
							long currenttime = data.getCurrtime();

							// Milliseconds until the start, negative once started. Non-speakers
							// may enter only when 0 < duration <= 300000. Example: a start 4
							// minutes away gives 240000 and enables the button; 10 minutes away
							// gives 600000, which stays gray until TimeDown brings it down to
							// 300000.
							duration = starttime - currenttime;

							// Status 1 shows the date and hours, 100 a live countdown, 4 the
							// server's delay message, 2 the elapsed clock, and 3 the finished
							// panel with no button.
							switch (data.getStatus()) {
							case 1:

								m_footer_unstart.setVisibility(View.VISIBLE);
								m_footer_finish.setVisibility(View.GONE);
								m_footer_delay.setVisibility(View.GONE);
								m_footer_down.setVisibility(View.GONE);
								m_footer_going.setVisibility(View.GONE);
								m_btn_enter.setVisibility(View.VISIBLE);

								// The speaker and managers may always enter. isManager reads the
								// list saved just above, so it has to run after that VarSave.
								if (mapp.getUserId_2() == speakerid || isManager(mapp.getUserId_2())) {
									m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));
									m_btn_enter.setEnabled(true);
								} else {
									m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, duration <= 5 * 60 * 1000 && duration > 0 ? R.color.discover_class_bg_color1 : R.color.gray));
									m_btn_enter.setEnabled(duration <= 5 * 60 * 1000 && duration > 0 ? true : false);
								}

								m_tv_footer_time_date.setText(m_sdf_ymd.format(new Date(starttime)));
								m_tv_footer_time_hour_start.setText(m_sdf_hm.format(new Date(starttime)));
								m_tv_footer_time_hour_end.setText(m_sdf_hm.format(new Date(endtime)));

								break;
							case 100:

								m_footer_unstart.setVisibility(View.GONE);
								m_footer_finish.setVisibility(View.GONE);
								m_footer_delay.setVisibility(View.GONE);
								m_footer_down.setVisibility(View.VISIBLE);
								m_footer_going.setVisibility(View.GONE);
								m_btn_enter.setVisibility(View.VISIBLE);

								if (mapp.getUserId_2() == speakerid || isManager(mapp.getUserId_2())) {
									m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));
									m_btn_enter.setEnabled(true);
								} else {
									m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, duration <= 5 * 60 * 1000 && duration > 0 ? R.color.discover_class_bg_color1 : R.color.gray));
									m_btn_enter.setEnabled(duration <= 5 * 60 * 1000 && duration > 0 ? true : false);
								}

								if (m_time_down == null) {
									m_time_down = new TimeDown(duration, 1000);
									m_time_down.start();
								}

								break;
							case 4:
								m_footer_unstart.setVisibility(View.GONE);
								m_footer_down.setVisibility(View.GONE);
								m_footer_delay.setVisibility(View.VISIBLE);
								m_footer_finish.setVisibility(View.GONE);
								m_footer_going.setVisibility(View.GONE);
								m_tv_footer_delay.setText(result.getData().getStatusmsg());
								m_btn_enter.setVisibility(View.VISIBLE);

								if (mapp.getUserId_2() == speakerid || isManager(mapp.getUserId_2())) {
									m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));
									m_btn_enter.setEnabled(true);
								} else {
									m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, duration <= 5 * 60 * 1000 && duration > 0 ? R.color.discover_class_bg_color1 : R.color.gray));
									m_btn_enter.setEnabled(duration <= 5 * 60 * 1000 && duration > 0 ? true : false);
								}

								break;
							case 2:

								m_footer_finish.setVisibility(View.GONE);
								m_footer_delay.setVisibility(View.GONE);
								m_footer_down.setVisibility(View.GONE);
								m_footer_unstart.setVisibility(View.GONE);
								m_footer_going.setVisibility(View.VISIBLE);
								m_btn_enter.setVisibility(View.VISIBLE);
								m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));
								m_btn_enter.setEnabled(true);

								// Starts the tick chain only while no tick has run since the last
								// reset.
								if (isNewCountTime)
									m_handler.sendEmptyMessageDelayed(TAG_HANDLER_UP_TIME, 1000);
								break;
							case 3:

								m_footer_finish.setVisibility(View.VISIBLE);
								m_footer_delay.setVisibility(View.GONE);
								m_footer_down.setVisibility(View.GONE);
								m_footer_unstart.setVisibility(View.GONE);
								m_footer_going.setVisibility(View.GONE);
								m_btn_enter.setVisibility(View.GONE);

								break;
							default:

								m_footer_finish.setVisibility(View.GONE);
								m_footer_delay.setVisibility(View.GONE);
								m_footer_down.setVisibility(View.GONE);
								m_footer_unstart.setVisibility(View.GONE);
								m_footer_going.setVisibility(View.GONE);
								m_btn_enter.setVisibility(View.GONE);

								break;
							}

							// Rows are rebuilt on each success. The pre-class document (flag 1)
							// appears only with a non-zero resource id, the question row (flag 2)
							// always, and the summary (flag 3) only when it has an image. Example:
							// resource id 0 and no summary image leave just the question row.
							m_adapter.clear();
							if (data.getBcresid() != 0) {
								m_adapter.add(new DetailItem(data.getBcpicfile(), getString(R.string.discover_class_detail_tag_before_doc), data.getBcresid(), data.getShareurl(), 0, 0, 1));
							}
							m_adapter.add(new DetailItem(data.getBcquestionpicfile(), getString(R.string.discover_class_detail_tag_before_question), 0, "", 0, 0, 2));
							if (StringUtils.NotEmpty(data.getSummarypicfile())) {
								m_adapter.add(new DetailItem(data.getSummarypicfile(), getString(R.string.discover_class_detail_tag_after_summry), data.getSummaryresid(), data.getShareurl(), 0,
										0, 3));
							}

							if (m_adapter.getCount() != 0)
								m_adapter.notifyDataSetChanged();
						} else {
							message("暂无数据");
						}
						// When data is null the adapter is not cleared, so rows from an earlier
						// load still count here.
						if (m_adapter.getCount() > 0)
							hide();
					}
				}
			}

		}

	};

	/**
	 * Each call creates a new task and overwrites the field, so destroy_postforumdetail cancels
	 * only the latest task.
	 */
	protected void execute_postforumdetail(long forumid) {
		task_forumdetail = new ProviderConnector<ForumDetailResult>(_context_, lstn_forumdetail).execute(forumid);
	}

	protected void destroy_postforumdetail() {

		if (task_forumdetail != null) {
			logger.debug("runing : " + (task_forumdetail.getStatus() == AsyncTask.Status.RUNNING));
			task_forumdetail.cancel(true);
		}
	}

	/**
	 * preload requires exactly two arguments, forum id and user id, then loading GETs
	 * /forum/{id}/member/{uid}/status. The flags change only on success with data, so a failed
	 * request leaves them at their previous values.
	 */
	private Listener<ForumMemberStatusResult> lstn_forummemberstatus = new Listener<ForumMemberStatusResult>() {

		private long _forumid_;
		private long _userid_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 2)
				throw new ZuvException("参数错误.", 101);
			_forumid_ = (long) params[0];
			_userid_ = (long) params[1];
		}

		@Override
		public ForumMemberStatusResult loading() throws ZuvException {

			String _url = mapp.getApisURL("/forum/" + _forumid_ + "/member/" + _userid_ + "/status");
			ProviderCaller<ForumMemberStatusResult> caller = mapp.getCaller();

			return caller.get(_url, null, ForumMemberStatusResult.class);
		}

		@Override
		public void render(ForumMemberStatusResult result) {
			if (result != null) {// 若有返回值
				if (isTokenInvalid(result)) {
					_execute_logout();
				} else {
					if (!result.isSuccess()) {
						toast(result.getDescription());
					} else {

						ForumMemberStatusResult.Data data = result.getData();
						if (data != null) {
							m_isdisableAllTalk = data.isDisableAllTalk();
							m_isdisableTalk = data.isDisableTalk();
							m_iskickout = data.isKickout();
						}
					}
				}
			}
		}
	};

	/**
	 * Counts down to the start in one-second steps, shown as HH:MM:SS. Example: 3725000 ms is 3725
	 * s, shown as "01:02:05".
	 */
	private class TimeDown extends CountDownTimer {

		public TimeDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

			String h;
			if (((millisUntilFinished / 1000) / 60) / 60 < 10) {
				h = "0" + ((millisUntilFinished / 1000) / 60) / 60;
			} else {
				h = "" + ((millisUntilFinished / 1000) / 60) / 60;
			}
			String m;
			if (((millisUntilFinished / 1000) / 60) % 60 < 10) {
				m = "0" + ((millisUntilFinished / 1000) / 60) % 60;
			} else {
				m = "" + ((millisUntilFinished / 1000) / 60) % 60;
			}
			String s;
			if ((millisUntilFinished / 1000) % 60 < 10) {
				s = "0" + (millisUntilFinished / 1000) % 60;
			} else {
				s = "" + (millisUntilFinished / 1000) % 60;
			}

			m_tv_time_down.setText(String.valueOf(h + ":" + m + ":" + s));

			// Mirrors the countdown in `duration` without passing below zero. Once 300000 ms or
			// less remain, the button is enabled for every user.
			if (duration >= 1000)
				duration = duration - 1000;
			if (duration <= 5 * 60 * 1000) {
				m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));
				m_btn_enter.setEnabled(true);
			}

		}

		/**
		 * Refetches both results so the server's new status (for example 2) switches the footer.
		 * m_time_down stays set, so a later status-100 render creates no new timer.
		 */
		@Override
		public void onFinish() {
			logger.debug("onFinish");
			if (m_forumId != 0L) {
				execute_postforumdetail(m_forumId);
				User m_user = mapp.getUser_2();
				if (m_user != null) {
					logger.info("userid=" + m_user.getUserId());
					execute_postforummemberstatus(m_forumId, m_user.getUserId());
				}
			}
		}
	}

	/**
	 * The two ids are boxed into the task's parameters in the order lstn_forummemberstatus.preload
	 * reads them.
	 */
	protected void execute_postforummemberstatus(long forumid, long userid) {
		task_forummemberstatus = new ProviderConnector<ForumMemberStatusResult>(_context_, lstn_forummemberstatus).execute(forumid, userid);
	}

	protected void destroy_postforummemberstatus() {

		if (task_forummemberstatus != null) {
			logger.debug("runing : " + (task_forummemberstatus.getStatus() == AsyncTask.Status.RUNNING));
			task_forummemberstatus.cancel(true);
		}
	}

	/**
	 * The title's left button closes the screen, and the enter button starts the chat join flow.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// 标题左侧的处理
			case R.id.title_left_btn:
				finish();
				break;
			case R.id.btn_enter:

				proc_start_chat();

				break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The list wraps its adapter for the footer, and the footer was added with no data
			// object, so a footer tap yields null and is skipped.
			Object obj = parent.getAdapter().getItem(position);
			if (obj != null) {
				DetailItem item = (DetailItem) obj;
				// Flags 1 and 3 open a resource only when its id is non-zero, and flag 2 opens the
				// question screen for this forum. Rows built in render pass showstyle 0 and
				// doctype 0, so they take the viewer path with navbar and header shown.
				switch (item.getFlag()) {
				case 1:
				case 3:
					if (item.resid != 0) {

						boolean show_navbar = true;
						boolean show_header = true;

						String viewtype = "viewer";
						int itemid = 0;
						String url = item.getWeburl();
						String title = item.getName();
						int notiid = -1;
						int showstyle = item.getShowstyle();
						int doctype = item.getDoctype();

						if (showstyle == 0) {
							if (doctype == 0) {
								show_navbar = true;
								show_header = true;
							} else if (doctype == 1) {
								logger.debug("问答");
							} else if (doctype == 2) {// 单元
								viewtype = "series";
							} else if (doctype == 3) {
								show_navbar = false;
								show_header = false;
							} else if (doctype == 5) {
								show_navbar = true;
								show_header = false;
							} else {
								show_navbar = false;
								show_header = false;
							}
						} else if (showstyle == 1) {// 显示全屏
							show_navbar = false;
							show_header = false;
						} else if (showstyle == 2) {// 得分分析
							viewtype = "score";
						}

						itemid = item.getResid();

						if (viewtype.equals("viewer"))
							ViewerShow(url, false, title, show_navbar, show_header, itemid, notiid);
						else if (viewtype.equals("series"))
							SeriesShow(title, itemid, notiid);
						else if (viewtype.equals("score"))
							ScoreShow("", notiid);

					}
					break;
				case 2:
					Intent intent = new Intent(_context_, ForumDetailQuestionActivity.class);
					intent.putExtra("forum_id", m_forumId);
					startActivity(intent);
				}

			}
		}
	};

	/**
	 * Row model. `flag` tells the row kind to itemClickListener: 1 pre-class document, 2
	 * questions, 3 summary.
	 */
	private class DetailItem {
		private String name;
		private String img;
		private int resid;
		private String weburl;
		private int showstyle = 0;
		private int doctype = 0;
		private int flag;

		public DetailItem(String img, String name, int resid, String weburl, int showstyle, int doctype, int flag) {
			this.name = name;
			this.img = img;
			this.resid = resid;
			this.weburl = weburl;
			this.showstyle = showstyle;
			this.doctype = doctype;
			this.flag = flag;
		}

		public String getImg() {
			return img;
		}

		public String getName() {
			return name;
		}

		public int getResid() {
			return resid;
		}

		public String getWeburl() {
			return weburl;
		}

		public int getShowstyle() {
			return showstyle;
		}

		public void setShowstyle(int showstyle) {
			this.showstyle = showstyle;
		}

		public int getDoctype() {
			return doctype;
		}

		public void setDoctype(int doctype) {
			this.doctype = doctype;
		}

		public int getFlag() {
			return flag;
		}
	}

	/**
	 * Users without a common or third-party login are sent to login. Otherwise this shows a
	 * cancellable progress dialog, disables the button against repeat taps, and posts a login
	 * request tagged 0, so only responses with from 0 are acted on below.
	 */
	private void proc_start_chat() {

		if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
			UserLogonShow();
		} else {
			pd = ProgressDialog.show(_container_, "", "正在加入聊天室.......");
			pd.setCancelable(true);
			m_btn_enter.setEnabled(false);
			postEvent(new LoginHuanXinReqEvent(0));
		}
	}

	/**
	 * Re-enables the button for every response. Result code 1 proceeds to the kick check, which
	 * uses the member-status flag; that flag is false if the status request has not succeeded.
	 */
	public void onEventMainThread(LoginHuanXinResEvent res) {// 监听EventBus

		m_btn_enter.setEnabled(true);

		if (res.getFrom() == 0) {

			if (res.getResultcode() == 1) {
				if (m_iskickout) {
					toast("您已被踢出聊天室，暂时无法进入");
					if (pd != null) {
						pd.dismiss();
					}
				} else {

					// Join failures are shown on the UI thread through runOnUiThread. On success
					// the chat screen opens after 3000 ms through m_handler, and only when a chat
					// room id is present.
					m_chatroom_manager.joinChatRoom(m_chat_room_id, new EMValueCallBack<EMChatRoom>() {

						@Override
						public void onSuccess(final EMChatRoom chatroom) {

							m_handler.postDelayed(new Runnable() {
								public void run() {
									if (!StringUtils.IsEmpty(m_chat_room_id)) {
										long speakerid = 0L;
										if (m_forum_detail != null && m_forum_detail.getData() != null)
											speakerid = m_forum_detail.getData().getSpeaker();
										Intent intent = new Intent();
										intent.setClass(_context_, CChatRoomActivity.class);
										intent.putExtra("forum_id", m_forumId);
										intent.putExtra("forum_chatroom_id", m_chat_room_id);
										intent.putExtra("forum_speaker_id", speakerid);
										intent.putExtra("class_member_disable_talk", m_isdisableTalk);
										intent.putExtra("class_member_disable_alltalk", m_isdisableAllTalk);
										// Each detail-based extra falls back to 0, an empty string
										// or false when no detail has loaded.
										intent.putExtra("class_member_current_count", m_forum_detail != null && m_forum_detail.getData() != null ? m_forum_detail.getData().getCurrusers() : 0);
										intent.putExtra("class_member_speaker_logo", m_forum_detail != null && m_forum_detail.getData() != null ? m_forum_detail.getData().getSpeakericonfile() : "");
										intent.putExtra("class_member_speaker_nick", m_forum_detail != null && m_forum_detail.getData() != null ? m_forum_detail.getData().getSpeakername() : "");
										intent.putExtra("class_has_video", m_forum_detail != null && m_forum_detail.getData() != null ? m_forum_detail.getData().isHasvideo() : false);
										intent.putExtra("class_m3u8_video_url",
												m_forum_detail != null && m_forum_detail.getData() != null && StringUtils.NotEmpty(m_forum_detail.getData().getM3u8url()) ? m_forum_detail
														.getData().getM3u8url() : "");
										intent.putExtra("class_mp4_video_type", m_forum_detail != null && m_forum_detail.getData() != null && StringUtils.NotEmpty(m_forum_detail.getData().getMp4url()) ? m_forum_detail.getData().getMp4url() : "");
										startActivity(intent);

										if (pd != null) {
											pd.dismiss();
										}
										if (m_btn_enter != null)
											m_btn_enter.setEnabled(true);
									}
								}
							}, 3000);
						}

						@Override
						public void onError(final int error, final String errorMsg) {
							logger.debug("加入聊天室失败：" + error + "," + errorMsg);
							runOnUiThread(new Runnable() {
								public void run() {
									if (pd != null) {
										pd.dismiss();
									}
									toast(errorMsg);
								}
							});
						}
					});
				}
			} else {
				if (pd != null) {
					pd.dismiss();
				}
				toast(res.getResultmess());
			}
		}
	}

	/**
	 * Checks the manager list saved by the detail render. Int ids widen to long for the
	 * comparison, and a missing or empty list yields false.
	 */
	private boolean isManager(long userid) {

		boolean is_manager = false;
		int[] mangerids = (int[]) mapp.VarLoad("class_managers", "managers");
		if (mangerids == null || mangerids.length == 0)
			return is_manager;
		for (int id : mangerids) {
			if (id == userid)
				return true;
		}
		return is_manager;
	}

	/**
	 * Same lookup as isManager over the guest list, which render saves only when it is non-empty.
	 */
	private boolean isGuest(long userid) {

		boolean is_guest = false;
		int[] guestids = (int[]) mapp.VarLoad("guests", "guests");
		if (guestids == null || guestids.length == 0)
			return is_guest;
		for (int id : guestids) {
			if (id == userid)
				return true;
		}
		return is_guest;
	}

	/**
	 * Milliseconds added to the server-derived elapsed time, 1000 per tick; reset to 0 by _destroy
	 * and cancel_loaddata.
	 */
	private int add = 0;

	/**
	 * True until the first tick runs. It gates starting the tick chain in status 2 and is set back
	 * to true by _destroy and cancel_loaddata.
	 */
	private boolean isNewCountTime = true;

	/**
	 * Set from the detail result and compared with the current user id to let the speaker enter at
	 * any time.
	 */
	private int speakerid;
	/**
	 * Milliseconds until the session start. It is set on each detail render and reduced by
	 * TimeDown's ticks.
	 */
	private long duration;
}

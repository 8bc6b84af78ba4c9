/*
 * Shows the detail screen of one forum session named by the "forum_id" intent extra. prev reads
 * the extras, find inflates the list footer, rend builds the adapter and the per-second handler,
 * bind wires the clicks, and post starts two GET requests: one for the forum detail and one for
 * the user's member status. The detail listener stores the result in m_forum_detail, sets duration
 * from the server's own clock, shows one of five footer panels by status and decides whether the
 * enter button is usable. Status 100 starts a TimeDown countdown whose finish reloads both
 * requests, while status 2 starts a self-reposting handler message that shows the elapsed time
 * from m_forum_detail plus the add offset. Tapping enter posts a join request and, on success,
 * opens the chat room screen with extras taken from the stored detail and the member flags;
 * _destroy and cancel_loaddata cancel the tasks, pending ticks and countdown and reset add and
 * isNewCountTime so the next load restarts the clocks.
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
import cn.selrilia.android.reslib.event.UIHotDotEvent;
import cn.selrilia.android.reslib.persist.PushMsg;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.ForumDetailResult;
import cn.selrilia.android.reslib.ui.result.ForumMemberStatusResult;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import com.hyphenate.chat.EMChatRoomManager;
import com.hyphenate.chat.EMClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForumDetailNewActivity extends CBaseFragmentActivity
{
	private static final Logger logger = LoggerFactory.getLogger(ForumDetailNewActivity.class);
	
	/**
	 * Message code for the elapsed-time tick; the handler reposts it to itself every 1000 ms while
	 * the session is running.
	 */
	private static final int TAG_HANDLER_UP_TIME	= 1;
	
	/**
	 * Zero when the intent has no "forum_id"; post() and TimeDown.onFinish send no request at all
	 * in that case.
	 */
	private long 					m_forumId;
	
	private String 					m_title;
	
	/**
	 * Milliseconds from the server's current time to the start time, set on each detail load and
	 * lowered by 1000 on each countdown tick. The enter button for ordinary users depends on it
	 * staying within 5 minutes (300000 ms); it is negative once the start time has passed.
	 */
	private long					duration;

	private TitleBar										_titlebar_;

	private ListView											m_listView;
	
	private Button												m_btn_enter;
	
	/**
	 * Created only for status 100 and only while null, so a reload does not start a second
	 * countdown; _destroy and cancel_loaddata null it so a later load can create a fresh one.
	 */
	private TimeDown 											m_time_down;

	/**
	 * Footer panels; each status branch makes exactly one of them visible and hides the other
	 * four, and the default branch hides all five.
	 */
	private View							m_footer_finish;
	private View							m_footer_unstart;
	private View							m_footer_down;
	private View							m_footer_delay;
	private View							m_footer_going;

	private TextView						m_tv_footer_time_date;
	private TextView						m_tv_footer_time_hour_start;
	private TextView						m_tv_footer_time_hour_end;
	private TextView						m_tv_footer_delay;
	private TextView						m_tv_time_down;
	private TextView						m_tv_time_elapse;

	/**
	 * Used only for status 1, to show the start date and the start and end hours taken from the
	 * server's millisecond timestamps.
	 */
	private SimpleDateFormat				m_sdf_ymd = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
	private SimpleDateFormat				m_sdf_hm = new SimpleDateFormat("HH:mm", Locale.CHINA);

	private ZuvAdapter<DetailItem>			m_adapter;

	/**
	 * Last successful detail result; the elapsed-time ticks and the join handler read it, so it
	 * stays null until the first successful load.
	 */
	private ForumDetailResult 								m_forum_detail;
	
	private Handler m_handler;
	
	private EMChatRoomManager 								m_chatroom_manager;
	/**
	 * Filled from the member status request and false until it answers; the two talk flags are
	 * forwarded to the chat room screen.
	 */
	private boolean 										m_isdisableAllTalk;
	private boolean 										m_isdisableTalk;
	private boolean 										m_iskickout;
	
	/**
	 * Speaker's user id from the last detail load, compared with the current user id to let the
	 * speaker enter at any time.
	 */
	private int												speakerid;
	
	@Override
    public void prev(Bundle savedInstanceState)
	{
		super.prev(savedInstanceState);

		setContentView(R.layout.activity_forum_detail);

		setRefreshUiOnResume(true);
		setStopLoadDataOnPause(true);

		// 聊天室管理器
		m_chatroom_manager = EMClient.getInstance().chatroomManager();
		// 获取分组ID
		m_forumId = getIntent().getLongExtra("forum_id", 0l);

		// title
		m_title = getIntent().getStringExtra("forum_title");

		logger.info("m_forumId=" + m_forumId+",m_title="+m_title);
	}

	@Override
	public void find()
	{
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		
		// list item  & footer
		m_listView = (ListView) getView(R.id.lv_forum_detail);
		// 进入
		m_btn_enter = (Button) getView(R.id.btn_enter);

		// Inflated against the list for its layout params but not attached, because the list takes
		// it as a footer instead.
		View m_footer = LayoutInflater.from(this).inflate(R.layout.activity_forum_detail_footer, m_listView, false);
		m_footer_finish = getView(m_footer, R.id.ll_finish);
		m_footer_down = getView(m_footer, R.id.ll_down);
		m_tv_time_down = (TextView) getView(m_footer, R.id.tv_time_down);
		m_footer_unstart = m_footer.findViewById(R.id.ll_unstart);
		m_tv_footer_time_date = (TextView) m_footer.findViewById(R.id.tv_time_date);
		m_tv_footer_time_hour_start = (TextView)m_footer.findViewById(R.id.tv_time_hour_start);
		m_tv_footer_time_hour_end = (TextView)m_footer.findViewById(R.id.tv_time_hour_end);
		m_footer_delay = m_footer.findViewById(R.id.ll_delay);
		m_tv_footer_delay = (TextView)m_footer.findViewById(R.id.tv_delay);
		m_footer_going = m_footer.findViewById(R.id.ll_elapse);
		m_tv_time_elapse = (TextView)m_footer.findViewById(R.id.tv_time_elapse);
		
		// Added here, before rend sets the adapter, because older Android versions reject
		// addFooterView after setAdapter.
		m_listView.addFooterView(m_footer);
	}

	@Override
	public void rend()
	{
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		// Falls back to the string resource when the title extra is missing or empty.
		_titlebar_.setTitleText(StringUtils.NotEmpty(m_title)?m_title:getString(R.string.discover_classroom));
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		
		//取消通知
		int notiid = getIntent().getIntExtra("notiid", 0);
		// A positive "notiid" means the screen was opened from a notification, so that
		// notification is cancelled, its PushMsg row is marked read and a UIHotDotEvent is posted.
		if(notiid>0)
		{
			mapp.notifierCancel(notiid);
			mapp.DbSave(PushMsg.class, "readed = 1", "notiid = " + notiid);
			postEvent(new UIHotDotEvent(11));
		}
		
		// Starts with no data; the detail listener fills it. Each row shows the item name and
		// loads a poster only when the image path is non-empty.
		m_adapter = new ZuvAdapter<DetailItem>(this, null, R.layout.activity_forum_detail_item)
		{
			@Override
			public void convert(ZuvViewHolder holder, final DetailItem item)
			{
				//名称
				holder.setText(R.id.tv_name, item.getName());
				//图片
				if(StringUtils.NotEmpty(item.getImg()))
				{
					holder.setImageResource(_container_, R.id.iv_posters , mapp.getImageURL(item.getImg(),1),
							R.mipmap.icon_res_default, R.mipmap.icon_res_default);
				}
			}
		};

		m_listView.setAdapter(m_adapter);

		m_handler = new ViewRenderFragmentActivity.SafeHandler(this, new ViewRenderHandlerListener()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					// Elapsed time is the server's currtime minus starttime plus add, which grows
					// by 1000 per tick. Example: started 90000 ms earlier, first tick gives 91000,
					// shown as "00:01:31". Clearing isNewCountTime stops a reload in status 2 from
					// posting a second chain.
					case TAG_HANDLER_UP_TIME:
						//传入NewCountTime变量是为了避免出现重复计时的问题
						isNewCountTime = false;
						if(m_forum_detail != null)
						{
							long starttime = m_forum_detail.getData().getStarttime();
							long currenttime = m_forum_detail.getData().getCurrtime();
							long durationup = currenttime - starttime;

							// A non-positive server difference ends the chain with a toast instead
							// of rescheduling.
							if(durationup>0)
							{
								add = add+1000;
								durationup=durationup+add;

								// Hours are not wrapped at 24, so 90000000 ms shows as "25:00:00";
								// minutes and seconds are taken modulo 60 and zero-padded to two
								// digits.
								String h = durationup/1000/60/60<10? "0"+durationup/1000/60/60:""+durationup/1000/60/60;
								String m = durationup/1000/60%60<10? "0"+durationup/1000/60%60:""+durationup/1000/60%60;
								String s = durationup/1000%60<10? "0"+durationup/1000%60:""+durationup/1000%60;

								m_tv_time_elapse.setText(String.valueOf(h+":"+m+":"+s));

								// Reposts itself; the chain runs until removeMessages in _destroy
								// or cancel_loaddata, or until a tick finds a non-positive
								// difference.
								m_handler.sendEmptyMessageDelayed(TAG_HANDLER_UP_TIME, 1000);
							}
							else
							{
								toast("非法的课程时间");
							}
						}
						break;
				}
			}
		});
	}

	@Override
	public void bind()
	{
		_titlebar_.setBtnLeftOnclickListener(clickListener);
		m_btn_enter.setOnClickListener(clickListener);
		m_listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * The member status request is sent only when a user object exists; the two requests run
	 * independently, so either answer may come first.
	 */
	@Override
    public void post()
	{
		// 加载分组数据
		if(m_forumId != 0l)
		{
			execute_postforumdetail(m_forumId);
			User m_user = mapp.getUser_2();
			if(m_user != null)
			{
				logger.info("userid="+m_user.getUserId());
				execute_postforummemberstatus(m_forumId, m_user.getUserId());
			}
		}
	}

	 /**
	  * Tears down all three network tasks, unlike cancel_loaddata, which leaves the join request
	  * running.
	  */
	 @Override
	 public void _destroy()
	 {
		 logger.debug("_destroy");
		 super._destroy();

		 _destroy_logout();
		 destroy_postforumdetail();
		 destroy_postforummemberstatus();
		 destroy_enter_chatroom();
		 
		 // Resetting add and isNewCountTime makes the next status-2 load count again from the
		 // server time rather than from an old offset.
		 add = 0;
		 isNewCountTime = true;
		 if(m_handler != null)
		 {
			 m_handler.removeMessages(TAG_HANDLER_UP_TIME);
		 }

		 if(m_time_down != null)
		 {
			 m_time_down.cancel();
			 m_time_down = null;
		 }
		 
		 // Also drops the join progress dialog so it does not outlive the screen.
		 if(pd != null && pd.isShowing())
		 {
			 pd.dismiss();
			 pd = null;
		 }
	}
	 
	@Override
	public void cancel_loaddata()
	{
		logger.debug("cancel_loaddata");
		// Same cleanup as _destroy without the join task and dialog, so a join in progress can
		// still finish and dismiss its own dialog.
		super.cancel_loaddata();
		_destroy_logout();
		destroy_postforumdetail();
		destroy_postforummemberstatus();

		// 是否重新开始计时
		add = 0;
		isNewCountTime = true;
		if(m_handler != null)
		{
			m_handler.removeMessages(TAG_HANDLER_UP_TIME);
		}

		if(m_time_down != null)
		{
			m_time_down.cancel();
			m_time_down = null;
		}
	}

	//提交分组数据的同步请求
	private AsyncTask<Object, Void, ForumDetailResult> task_forumdetail;
	/**
	 * Keeps only the newest task in the field, which is the one destroy_postforumdetail can
	 * cancel.
	 */
	protected void execute_postforumdetail(long forumid)
	{
		task_forumdetail = new ProviderConnector<>(_context_, lstn_forumdetail).execute(forumid);
	}
	protected void destroy_postforumdetail()
	{
		// Null when no load was started yet; cancel(true) also interrupts a running request.
		if(task_forumdetail != null)
		{
			logger.debug("runing : "+(task_forumdetail.getStatus() == AsyncTask.Status.RUNNING));
			task_forumdetail.cancel(true);
		}
	}
	
	private Listener<ForumDetailResult>	lstn_forumdetail = new Listener<ForumDetailResult>()
	{
		private long _forumid_;

		@Override
		public void preload(Object... args1) throws ZuvException
		{
			// Requires exactly one argument, the forum id boxed as a Long by execute(forumid);
			// anything else fails with error code 101.
			if(args1 == null || args1.length != 1)
			{
				throw new ZuvException("参数错误.", 101);
			}
			_forumid_ = (long) args1[0];
		}

		@Override
		public ForumDetailResult loading() throws ZuvException
		{
			// GET /forum/{id}, parsed into ForumDetailResult.
			String _url = mapp.getApisURL("/forum/" + _forumid_);
			ProviderCaller<ForumDetailResult> caller = mapp.getCaller();
			return caller.get(_url, null, ForumDetailResult.class);
		}

		@Override
		public void render(ForumDetailResult result)
		{
			// A null result leaves the screen as it is.
			if (null == result) return;

			if(isTokenInvalid(result))
			{
				_execute_logout();
			}
			else if (false == result.isSuccess())
			{
				message(result.getDescription());
			}
			else
			{
				// Stored before the data check, so the handler and join code see the newest result
				// even when it has no data.
				m_forum_detail = result;
				ForumDetailResult.Data data = result.getData();
				if(data != null)
				{
					//驻场嘉宾、管理员ids，所有人的ids
					int[] mangerids = data.getManagers();
					int[] memberids = data.getAllmembers();
					int[] guests = data.getGuests();

					//用来判断ChattingHelper中的判断用户
					//保存管理员成员
					mapp.VarSave("class_managers", "managers", mangerids != null ? mangerids : new int[0]);
					//保存所有成员
					if(memberids != null && memberids.length != 0)
						mapp.VarSave("class_members", "members", memberids);
					//保存驻场嘉宾
					if(guests != null && guests.length != 0)
						mapp.VarSave("guests", "guests", guests);
					
					//获得主讲人id
					speakerid = data.getSpeaker();
					
					long starttime = data.getStarttime();
					long endtime = data.getEndtime();
					//当前服务器时间
					long currenttime = data.getCurrtime();
					
					//无论是否开始上课，计算出课程时长
					duration = starttime - currenttime;
					
					//切换状态
					int status = data.getStatus();
					// 1 not started, 2 started, 3 ended, 4 delayed, 100 preparing; any other value
					// hides every panel and the button.
					switch (status)
					{
						//未开始
						case 1:
							m_footer_unstart.setVisibility(View.VISIBLE);
							m_footer_down.setVisibility(View.GONE);
							m_footer_finish.setVisibility(View.GONE);
							m_footer_delay.setVisibility(View.GONE);
							m_footer_going.setVisibility(View.GONE);
							
							m_btn_enter.setVisibility(View.VISIBLE);
							//主讲人 管理员进入
							if(mapp.getUserId_2() == speakerid
								|| isManager(mapp.getUserId_2()))
							{
								m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));
								m_btn_enter.setEnabled(true);
							}
							else
							{
								// Example: duration 600000 (10 minutes) gives gray and disabled;
								// 180000 gives the active color and enabled; a start already
								// passed (negative) also disables.
								m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, duration <= 5*60*1000 && duration>0 ? R.color.discover_class_bg_color1: R.color.gray));
								m_btn_enter.setEnabled(duration <= 5*60*1000 && duration>0);
							}
							//时间处理
							m_tv_footer_time_date.setText(m_sdf_ymd.format(new Date(starttime)));
							m_tv_footer_time_hour_start.setText(m_sdf_hm.format(new Date(starttime)));
							m_tv_footer_time_hour_end.setText(m_sdf_hm.format(new Date(endtime)));

							break;
						//开始
						case 2:
							m_footer_going.setVisibility(View.VISIBLE);
							m_footer_delay.setVisibility(View.GONE);
							m_footer_down.setVisibility(View.GONE);
							m_footer_unstart.setVisibility(View.GONE);
							m_footer_finish.setVisibility(View.GONE);
							
							m_btn_enter.setVisibility(View.VISIBLE);
							m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));
							m_btn_enter.setEnabled(true);

							// Starts the elapsed chain only once; after the first tick clears the
							// flag, later reloads in status 2 reuse the running chain.
							if(isNewCountTime)
								m_handler.sendEmptyMessageDelayed(TAG_HANDLER_UP_TIME, 1000);
							break;
						//结束
						case 3:
							m_footer_finish.setVisibility(View.VISIBLE);
							m_footer_delay.setVisibility(View.GONE);
							m_footer_down.setVisibility(View.GONE);
							m_footer_unstart.setVisibility(View.GONE);
							m_footer_going.setVisibility(View.GONE);
							
							m_btn_enter.setVisibility(View.GONE);
							break;
						//延误
						case 4:
							m_footer_delay.setVisibility(View.VISIBLE);
							m_footer_down.setVisibility(View.GONE);
							m_footer_unstart.setVisibility(View.GONE);
							m_footer_finish.setVisibility(View.GONE);
							m_footer_going.setVisibility(View.GONE);
							
							// Delay reason text comes straight from the server.
							m_tv_footer_delay.setText(result.getData().getStatusmsg());
							
							m_btn_enter.setVisibility(View.VISIBLE);
							//主讲人 管理员进入
							if(mapp.getUserId_2() == speakerid
									|| isManager(mapp.getUserId_2()))
							{
								m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));
								m_btn_enter.setEnabled(true);
							}
							else
							{
								//不能进入
								m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, duration <= 5*60*1000 && duration>0 ? R.color.discover_class_bg_color1: R.color.gray));
								m_btn_enter.setEnabled(duration <= 5*60*1000 && duration>0);
							}
							break;
						//开课准备
						case 100:
							m_footer_down.setVisibility(View.VISIBLE);
							m_footer_unstart.setVisibility(View.GONE);
							m_footer_finish.setVisibility(View.GONE);
							m_footer_delay.setVisibility(View.GONE);
							m_footer_going.setVisibility(View.GONE);
							
							m_btn_enter.setVisibility(View.VISIBLE);
							//主讲人 管理员进入
							if(mapp.getUserId_2() == speakerid
									|| isManager(mapp.getUserId_2()))
							{
								m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));
								m_btn_enter.setEnabled(true);
							}
							else
							{
								//不能进入
								m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, duration <= 5*60*1000 && duration>0 ? R.color.discover_class_bg_color1: R.color.gray));
								m_btn_enter.setEnabled(duration <= 5*60*1000 && duration>0);
							}

							// duration becomes the countdown length, so it finishes at the server
							// start time and onFinish reloads to pick up the new status. A reload
							// still in status 100 keeps the old timer, because onFinish does not
							// null the field.
							if(m_time_down == null)
							{
								m_time_down = new TimeDown(duration, 1000);
								m_time_down.start();
							}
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
					
					// The list is rebuilt on every load. Flag 1 (preview document) is added only
					// with a non-zero bcresid, flag 2 (self test) always, and flag 3 (summary)
					// only with a summary picture. showstyle and doctype are 0 for every row.
					m_adapter.clear();
					//入馆预习
					if(data.getBcresid() != 0)
						m_adapter.add(new DetailItem(data.getBcpicfile(),getString(R.string.discover_class_detail_tag_before_doc), data.getBcresid(),data.getShareurl(),
								0,0,1));
					//检测自评
					m_adapter.add(new DetailItem(data.getBcquestionpicfile(), getString(R.string.discover_class_detail_tag_before_question), 0,"",
								0,0,2));
					//视频总结
					if(StringUtils.NotEmpty(data.getSummarypicfile()))
						m_adapter.add(new DetailItem(data.getSummarypicfile(), getString(R.string.discover_class_detail_tag_after_summry), data.getSummaryresid(),data.getShareurl(),
								0,0,3));
					
					// Always true here, since the self-test row is added unconditionally.
					if(m_adapter.getCount() != 0)
							m_adapter.notifyDataSetChanged();
				}
				else
				{
					message("暂无数据");
				}
				
				// hide() runs only once the list has at least one row, which needs a successful
				// load with data.
				if(m_adapter.getCount() > 0)
				{
					hide();
				}
			}
		}
	};
	
	//查询用户的分组权限
	private AsyncTask<Object, Void, ForumMemberStatusResult> task_forummemberstatus;
	protected void execute_postforummemberstatus(long forumid,long userid)
	{
		// Both ids are passed boxed and read back in preload in the same order.
		task_forummemberstatus = new ProviderConnector<>(_context_, lstn_forummemberstatus).execute(forumid,userid);
	}
	protected void destroy_postforummemberstatus()
	{
		if(task_forummemberstatus != null)
		{
			logger.debug("runing : "+(task_forummemberstatus.getStatus() == AsyncTask.Status.RUNNING));
			task_forummemberstatus.cancel(true);
		}
	}
	private Listener<ForumMemberStatusResult>	lstn_forummemberstatus = new Listener<ForumMemberStatusResult>()
	{
		private long _forumid_;
		private long _userid_;

		@Override
		public void preload(Object... args1) throws ZuvException
		{
			// Requires exactly two arguments, forum id then user id; otherwise error code 101.
			if(args1 == null || args1.length != 2)
			{
				throw new ZuvException("参数错误.", 101);
			}
			_forumid_ = (long) args1[0];
			_userid_ = (long) args1[1];
		}

		@Override
		public ForumMemberStatusResult loading() throws ZuvException
		{
			// GET /forum/{forumid}/member/{userid}/status.
			String _url = mapp.getApisURL("/forum/" + _forumid_ +"/"+"member"+"/"+_userid_+"/"+"status");
			ProviderCaller<ForumMemberStatusResult> caller = mapp.getCaller();
			return caller.get(_url, null, ForumMemberStatusResult.class);
		}

		@Override
		public void render(ForumMemberStatusResult result)
		{
			if (null == result) return;

			if(isTokenInvalid(result))
			{
				_execute_logout();
			}
			else if (false == result.isSuccess())
			{
				// Failures show a toast here, while the detail listener uses message().
				toast(result.getDescription());
			}
			else
			{
				ForumMemberStatusResult.Data data = result.getData();
				if(data != null)
				{
					//参加分组的权限 0/1禁言，0/1全局禁言
					m_isdisableAllTalk = data.isDisableAllTalk();
					m_isdisableTalk = data.isDisableTalk();

					m_iskickout = data.isKickout();
				}
			}
		}
	};
	
	//加入群聊组
	private AsyncTask<Object, Void, Result> task_enter_chatroom;
	protected void execute_enter_chatroom(long forumid)
	{
		task_enter_chatroom = new ProviderConnector<>(_context_, lstn_task_enter_chatroom).execute(forumid);
	}
	protected void destroy_enter_chatroom()
	{
		if(task_enter_chatroom != null)
		{
			logger.debug("runing : "+(task_enter_chatroom.getStatus() == AsyncTask.Status.RUNNING));
			task_enter_chatroom.cancel(true);
		}
	}
	private Listener<Result>	lstn_task_enter_chatroom = new Listener<Result>()
	{
		private long _forumid_;

		@Override
		public void preload(Object... args1) throws ZuvException
		{
			if(args1 == null || args1.length != 1)
			{
				throw new ZuvException("参数错误.", 101);
			}
			_forumid_ = (long) args1[0];
		}

		@Override
		public Result loading() throws ZuvException
		{
			// POST to /forum/{id}/memberjoin with no JSON body.
			String _url = mapp.getApisURL("/forum/" + _forumid_ +"/" + "memberjoin");
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.post_json(_url, null, Result.class);
		}

		@Override
		public void render(Result result)
		{
			// Whatever the reply, the dialog goes and the button can be tapped again.
			if(pd != null) pd.dismiss();
			if(m_btn_enter != null)
			m_btn_enter.setEnabled(true);
			// Checked after the dialog and button reset, so a null reply still leaves the button
			// usable.
			if (null == result) return;

			if(isTokenInvalid(result))
			{
				_execute_logout();
			}
			else if (false == result.isSuccess())
			{
				toast(result.getDescription());
			}
			else
			{
				toast("加入成功");
				// Local value shadowing the field; read again from the stored detail as a long and
				// 0 when no detail has loaded.
				long speakerid = 0;
				if(m_forum_detail != null && m_forum_detail.getData() != null)
				{
					speakerid = m_forum_detail.getData().getSpeaker();
				}
				// Every extra falls back to 0, "" or false when no detail has loaded, so the chat
				// screen never receives null from these fields.
				Intent intent = new Intent();
				intent.setClass(_context_, CChatRoomNewActivity.class);
				intent.putExtra("forum_id",m_forumId);
				//主讲人ID
				intent.putExtra("forum_speaker_id",speakerid);
				
				//禁言就禁言
				intent.putExtra("class_member_disable_talk",m_isdisableTalk);
				intent.putExtra("class_member_disable_alltalk",m_isdisableAllTalk);
				//传入已有人数
				intent.putExtra("class_member_current_count",(m_forum_detail != null && m_forum_detail.getData() != null? m_forum_detail.getData().getCurrusers():0));
				//传入主讲人icon
				intent.putExtra("class_member_speaker_logo",(m_forum_detail != null && m_forum_detail.getData() != null? m_forum_detail.getData().getSpeakericonfile():""));
				//传入主讲人name
				intent.putExtra("class_member_speaker_nick",(m_forum_detail != null && m_forum_detail.getData() != null? m_forum_detail.getData().getSpeakername():""));
				//直播还是没有直播
				intent.putExtra("class_has_video",(m_forum_detail != null && m_forum_detail.getData() != null? m_forum_detail.getData().isHasvideo():false));
				//视频地址
				intent.putExtra("class_m3u8_video_url",(m_forum_detail != null && m_forum_detail.getData() != null && StringUtils.NotEmpty(m_forum_detail.getData().getM3u8url())? m_forum_detail.getData().getM3u8url():""));
				// Carries the mp4 URL under the "class_mp4_video_type" key, or "" when it is
				// empty.
				intent.putExtra("class_mp4_video_type",(m_forum_detail != null && m_forum_detail.getData() != null && StringUtils.NotEmpty(m_forum_detail.getData().getMp4url())? m_forum_detail.getData().getMp4url():""));
				startActivity(intent);
			}
		}
	};

	/**
	 * Countdown to the start time shown in the "down" footer; each tick also lowers duration so
	 * the enter button opens at 5 minutes without a reload. Example: 360000 ms left, about 60
	 * ticks later duration reaches 300000 and the button turns on.
	 */
	private class TimeDown extends CountDownTimer 
	{  
		public TimeDown(long millisInFuture, long countDownInterval) 
		{  
			super(millisInFuture, countDownInterval); 
		}
		
		@Override  
		public void onTick(long millisUntilFinished) 
		{
			// Same HH:MM:SS format as the elapsed-time tick, built from the remaining
			// milliseconds.
			String h = millisUntilFinished/1000/60/60<10? "0"+millisUntilFinished/1000/60/60:""+millisUntilFinished/1000/60/60;
			String m = millisUntilFinished/1000/60%60<10? "0"+millisUntilFinished/1000/60%60:""+millisUntilFinished/1000/60%60;
			String s = millisUntilFinished/1000%60<10? "0"+millisUntilFinished/1000%60:""+millisUntilFinished/1000%60;

			m_tv_time_down.setText(String.valueOf(h+":"+m+":"+s));

			//5分钟前才能进入
			if(duration >= 1000) duration = duration - 1000;
			// Unlike the check on load, this has no lower bound, so the button stays enabled once
			// it opens during the countdown.
			if(duration <= 5*60*1000)
			{
				m_btn_enter.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));
				m_btn_enter.setEnabled(true);
			}
		}  
		@Override  
		public void onFinish() 
		{
			logger.debug("onFinish");
			//重新判断状态，开始/结束直播
			if(m_forumId != 0l)
			{
				// 加载分组数据
				execute_postforumdetail(m_forumId);

				User m_user = mapp.getUser_2();
				if(m_user != null)
				{
					logger.info("userid="+m_user.getUserId());
					execute_postforummemberstatus(m_forumId, m_user.getUserId());
				}
			}
		}
	}

	//统一控件点击事件处理
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Back in the title bar closes the screen; the enter button goes through the login
			// check in proc_start_chat.
			switch (v.getId())
			{
				//返回
				case R.id.title_left_btn:
					finish();
					break;
				case R.id.btn_enter:
					proc_start_chat();
					break;
			}
		}
	};
	
	/**
	 * Milliseconds added to the server's elapsed time, 1000 per tick, and set back to 0 by
	 * _destroy and cancel_loaddata.
	 */
	private int add = 0;
	/**
	 * True until the first elapsed tick runs; status 2 starts the chain only while it is true.
	 */
	private boolean isNewCountTime = true;
	//listview item的点击事件处理
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The footer was added without data, so its position yields null and the click is
			// ignored.
			Object obj = parent.getAdapter().getItem(position);
			if(obj != null)
			{
				DetailItem item = (DetailItem) obj;
				
				// 切换到查看器
				switch (item.getFlag())
				{
				    // 相关资源 视频总结
					case 1:
					case 3:
						// Flags 1 and 3 open the resource only when it has a non-zero id; flag 2
						// opens the question screen for this forum.
						if(item.resid != 0)
						{
							String page = "viewer";
							String url = item.getWeburl();
							boolean pre = false;
							String title = item.getName();
							boolean shownavbar = true;
							boolean showheader = true;
							int itemid = item.getResid();
							int notiid = -1;
							
							// 所有情况判断
							int showstyle = item.getShowstyle();
							int doctype = item.getDoctype();
							if (showstyle == 0)
							{// 直接展示
								if (doctype == 0)
								{// 普通资源
									shownavbar = true;
									showheader = true;
								}
								else if (doctype == 1)
								{// 问卷资源
									logger.debug("问答");
								}
								else if (doctype == 2)
								{// 系列资源
									page = "series";
								}
								else if(doctype == 3)
								{
									shownavbar = false;
									showheader = false;
								}
								else if(doctype == 5)
								{
									shownavbar = true;
									showheader = false;
								}
								else
								{// 未知类型资源
									shownavbar = false;
									showheader = false;
								}
							}
							else if (showstyle == 1)
							{// 播放页
								shownavbar = false;
								showheader = false;
							}
							else if (showstyle == 2)
							{// 积分成绩
								page = "score";
							}
							
							// page decides which base-class viewer opens; notiid -1 is passed
							// because no notification is involved.
							if (page.equals("viewer"))
							{
								ViewerShow(url, pre, title, shownavbar,showheader, itemid, notiid);
							}
							else if (page.equals("series"))
							{
								SeriesShow(title, itemid, notiid);
							}
							else if (page.equals("score"))
							{
								ScoreShow("", notiid);
							}
						}
						break;
					//检测自评
					case 2:
						Intent intent = new Intent(_context_, ForumDetailQuestionActivity.class);
						intent.putExtra("forum_id",m_forumId);
						startActivity(intent);
						break;
				}
			}
		}
	};
	
	private ProgressDialog pd;
	/**
	 * Users without a common or third-party login are sent to the login screen; otherwise a join
	 * request starts.
	 */
	private void proc_start_chat()
	{
		//用户是否登录
		if(!mapp.isCommonLogin() && !mapp.isThirdLogin())
		{
			UserLogonShow();
		}
		else
		{
			pd = ProgressDialog.show(_container_,"","正在加入聊天室.......");
			// The dialog can be cancelled, but the request keeps running and the button stays
			// disabled until its render re-enables it.
			pd.setCancelable(true);
			//按钮不可点击
			m_btn_enter.setEnabled(false);
			
			//加入聊天室
			execute_enter_chatroom(m_forumId);
		}
	}

	/**
	 * One row of the list. flag selects the click action: 1 preview document, 2 self test, 3
	 * summary; weburl and resid feed the viewer.
	 */
	private class DetailItem
	{
		private String name;

		private String img;

		private int resid;
		
		private int showstyle = 0;
		
		private int doctype = 0;
		
		private int flag;

		private String weburl;

		public DetailItem(String img, String name, int resid, String weburl, int showstyle, int doctype, int flag)
		{
			this.name = name;
			this.img = img;
			this.resid = resid;
			this.weburl = weburl;
			this.showstyle = showstyle;
			this.doctype = doctype;
			this.flag = flag;
		}

		public String getImg()
		{
			return img;
		}

		public String getName()
		{
			return name;
		}

		public int getResid()
		{
			return resid;
		}

		public String getWeburl()
		{
			return weburl;
		}

		public int getShowstyle()
		{
			return showstyle;
		}

		public void setShowstyle(int showstyle)
		{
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
	
	//是否是管理员
	private boolean isManager(long userid)
	{
		boolean is_manager = false;
		int[] mangerids = (int[]) mapp.VarLoad("class_managers", "managers");
		if(mangerids != null && mangerids.length != 0)
		{
			for(int tmp : mangerids)
			{
				if(tmp == userid)
				{
					is_manager = true;
					return is_manager;
				}
			}
		}
		return is_manager;
	}
	
	//是否是驻场嘉宾
	private boolean isGuest(long userid)
	{
		boolean is_guest = false;
		int[] guestids = (int[]) mapp.VarLoad("guests", "guests");
		if(guestids != null && guestids.length != 0)
		{
			for(int tmp : guestids)
			{
				if(tmp == userid)
				{
					is_guest = true;
					return is_guest;
				}
			}
		}
		return is_guest;
	}
}

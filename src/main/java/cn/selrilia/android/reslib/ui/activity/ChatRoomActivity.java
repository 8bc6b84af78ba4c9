/*
 * Runs a live lesson chat room screen: chat SDK messages reach the handler and are split into a
 * speaker list (speaker and guest messages, whose voice clips join a shared auto-play queue) and a
 * listener list, while text, voice and image messages go to the same room. Command messages mute,
 * unmute, kick the user or mark the lesson finished. An optional video plays beside the chat, and
 * voice playback and video pause each other through isplaying and m_is_playing_video. A timer
 * polls the online member count every 30 seconds. find must run before rend, and rend creates the
 * handler that the listeners, timer and voice recorder post to.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.ViewRenderFragmentActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.PlayVoiceEvent;
import cn.selrilia.android.reslib.event.RefreshNewestMessEvent;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.adapter.ChatSpeakerAdapter;
import cn.selrilia.android.reslib.ui.adapter.CommonChatAdapter;
import cn.selrilia.android.reslib.ui.result.CurrUsersResult;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMChatManager;
import com.hyphenate.chat.EMChatRoomManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.util.VoiceRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天大厅
 */

public class ChatRoomActivity extends CBaseFragmentActivity
{
	private static final Logger logger = LoggerFactory.getLogger(ChatRoomActivity.class);
	/**
	 * Message codes for handlerlistener; their values lie far above the 0 to 5 range that the
	 * default branch of handleMessage maps to microphone level images.
	 */
	private static final int HANDLER_REFRSH_MESSES = 111111;
	private static final int HANDLER_REFRESH_MEMBERS = 222222;
	/**
	 * Request code for the full screen video activity, matched in onActivityResult to read back
	 * the elapsed time and play state; image picking uses request code 1 instead.
	 */
	public static final int REQUEST_CODE_FULL_SCREEN = 3;
	private static final int HANDLER_REFRESH_VIDEO_TIME = 333333;
	private static final int HANDLER_STOP_REFRESH_VIDEO_TIME = 444444;
	/**
	 * Used to add and remove messagelistener, to send every outgoing message and to download
	 * failed voice attachments.
	 */
	private EMChatManager m_chat_manager;
	private EMChatRoomManager m_chatroon_manager;
	private PowerManager power_manager;
	private User m_user;
	/**
	 * Falls back to 0 when the intent lacks the extra; execute_close_forum, execute_members and
	 * proc_close_chatroom all do nothing but toast or return for 0.
	 */
	private long forumid;
	/**
	 * Compared as a decimal string with each message sender to choose the speaker list, and with
	 * the current user id to decide where the user's own messages are shown.
	 */
	private long speakerid;
	/**
	 * Room id: only messages addressed to it are shown, it is the receipt of every sent message,
	 * and leaving the room needs it to be non-empty.
	 */
	private String to_chat_username;
	private boolean is_disable_talk;
	private String speaker_logo;
	private String speaker_nick;
	/**
	 * When true, the next keyboard-hide layout change switches the bottom bar to voice input
	 * instead of the message preview, and the flag is then cleared.
	 */
	private boolean isToVoice = false;
	private InputMethodManager imm;
	private int icon_logo_width_height;
	/**
	 * Set true by the Home key receiver and by every path that finishes the activity; onStop stops
	 * voice playback only while it is true, and onStart clears it.
	 */
	private boolean _stop_playing_ = false;
	/**
	 * Remembers whether the video was playing when the activity stopped or when the full screen
	 * player returned, so onResume restarts it.
	 */
	private boolean m_is_resume_play = false;
	private TitleBar _titlebar_;
	private TextView tv_teacher_name;
	private TextView tv_show_newest_mess;
	private TextView tv_pack;
	private TextView btn_press_to_speak;
	private TextView btn_send_txt;
	private TextView btn_to_cancle_voice;
	private TextView tv_mic_hint;
	private TextView tv_member_num;
	private ImageView iv_logo;
	private ImageView iv_chat_softinput;
	private ImageView iv_to_voice;
	private ImageView btn_to_send_txt;
	private ImageView btn_to_voice;
	private ImageView iv_header;
	private ImageView mic_img;
	private ImageView iv_player;
	private ImageView iv_player_center;
	private ImageView iv_full_screen;
	private ListView speaker_listview;
	private ListView listener_listview;
	private SeekBar seekbar_palyer;
	private EditText et_send_txt;
	private View ll_press_to_speak;
	private View ll_txt;
	private View recording_container;
	private View show_mess_layout;
	private View ll_listener;
	private View ll_player_ctrl;
	private View bar_bottom;
	private View fl_video;
	private VideoView v_video;
	/**
	 * Non-null only while the 5 second auto-hide countdown for the player controls runs; the touch
	 * listener and TimeDown.onFinish both clear it.
	 */
	private TimeDown m_time_down;
	/**
	 * The periodic member refresh task; null means nothing has been scheduled yet, which
	 * proc_updatemembers checks to avoid scheduling twice.
	 */
	private TimerTask _timer_task;
	/**
	 * Created in rend; the timer task and the message listener post messages here instead of
	 * touching views directly, and handlerlistener receives them.
	 */
	protected Handler handler;
	private VoiceRecorder voiceRecorder;
	private ChatSpeakerAdapter speaker_adapter;
	private CommonChatAdapter listener_adapter;
	/**
	 * Six microphone level images; the default branch of handleMessage clamps the message code
	 * into 0 to 5 and shows the matching one.
	 */
	private Drawable[] mic_imgs;
	/**
	 * Handed to the listener adapter; when it reports through tokenValid, the user is logged out
	 * and the logon screen is shown.
	 */
	private CommonChatAdapter.CheckTokenListener m_check_token_listener = new CommonChatAdapter.CheckTokenListener()
	{
		@Override
		public void tokenValid()
		{
			_execute_logout();
			UserLogonShow();
		}
	};

	@Override
	public void prev(Bundle savedInstanceState)
	{
		// Sets the layout and registers the Home key receiver; _destroy unregisters the same
		// receiver, so the two must stay paired.
		super.prev(savedInstanceState);
		// 设置界面布局
		setContentView(R.layout.activity_chat_room);
		// 注册监听HOME键事件
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		// 刷新界面数据
		setRefreshUiOnResume(true);
		// Cached once here; sendText and sendVoice read logo and nickname from it, while send_img
		// fetches the user again at send time.
		m_user = mapp.getUser_2();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		power_manager = (PowerManager) getSystemService(POWER_SERVICE);
		m_chatroon_manager = EMClient.getInstance().chatroomManager();
		m_chat_manager = EMClient.getInstance().chatManager();
		// Pixel size passed to getImageURL so the avatar preview of the user's own message
		// requests a sized image.
		icon_logo_width_height = getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_logo_width_height);
		mic_imgs = new Drawable[] {
				ContextCompat.getDrawable(_context_, R.mipmap.icon_chat_record1),
				ContextCompat.getDrawable(_context_, R.mipmap.icon_chat_record2),
				ContextCompat.getDrawable(_context_, R.mipmap.icon_chat_record3),
				ContextCompat.getDrawable(_context_, R.mipmap.icon_chat_record4),
				ContextCompat.getDrawable(_context_, R.mipmap.icon_chat_record5),
				ContextCompat.getDrawable(_context_, R.mipmap.icon_chat_record6) };
		// 获取intent传递参数
		speakerid = getIntent().getLongExtra("forum_speaker_id", 0);
		// Missing long extras default to 0 and missing booleans to false, so a bare intent opens
		// with no lesson id, no mute and no video.
		forumid = getIntent().getLongExtra("forum_id", 0);
		to_chat_username = getIntent().getStringExtra("forum_chatroom_id");
		is_disable_talk = getIntent().getBooleanExtra("class_member_disable_talk", false);
		speaker_logo = getIntent().getStringExtra("class_member_speaker_logo");
		speaker_nick = getIntent().getStringExtra("class_member_speaker_nick");
		// With has_video true, rend plays the m3u8 address when it is non-empty and otherwise the
		// mp4 address.
		has_video = getIntent().getBooleanExtra("class_has_video", false);
		video_m3u8_url = getIntent().getStringExtra("class_m3u8_video_url");
		video_mp4_url = getIntent().getStringExtra("class_mp4_video_type");
	}

	@Override
	public void find()
	{
		// Every view here is dereferenced by rend and bind, so this lookup must finish before
		// either runs.
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		fl_video = getView(R.id.fl_video);
		ll_player_ctrl = getView(R.id.ll_player_ctrl);
		v_video = (VideoView) getView(R.id.v_video);
		iv_player_center = (ImageView) getView(R.id.iv_player_center);
		iv_player = (ImageView) getView(R.id.iv_player);
		iv_full_screen = (ImageView) getView(R.id.iv_full_screen);
		tv_time_elapse = (TextView) getView(R.id.tv_time_elapse);
		tv_time_total = (TextView) getView(R.id.tv_time_total);
		seekbar_palyer = (SeekBar) getView(R.id.seekbar_player);
		ll_listener = getView(R.id.ll_listener);
		listener_listview = (ListView) getView(R.id.list_listener);
		ll_press_to_speak = getView(R.id.ll_press_to_speak);
		iv_chat_softinput = (ImageView) getView(R.id.iv_softinput);
		btn_press_to_speak = (TextView) getView(R.id.btn_press_to_speak);
		btn_to_cancle_voice = (TextView) getView(R.id.btn_to_cancle_voice);
		btn_to_cancle_voice = (TextView) getView(R.id.btn_to_cancle_voice);
		recording_container = getView(R.id.recording_container);
		mic_img = (ImageView) getView(R.id.iv_mic);
		tv_mic_hint = (TextView) getView(R.id.recording_hint);
		ll_txt = getView(R.id.ll_txt);
		iv_to_voice = (ImageView) getView(R.id.iv_to_voice);
		et_send_txt = (EditText) getView(R.id.et_send_txt);
		btn_send_txt = (TextView) getView(R.id.btn_send_txt);
		show_mess_layout = getView(R.id.show_mess_layout);
		iv_logo = (ImageView) getView(R.id.iv_logo);
		tv_show_newest_mess = (TextView) getView(R.id.tv_show_newest_mess);
		speaker_listview = (ListView) getView(R.id.list);
		bar_bottom = getView(R.id.bar_bottom);
		btn_to_send_txt = (ImageView) getView(R.id.btn_to_send_txt);
		btn_to_voice = (ImageView) getView(R.id.btn_to_voice);
		tv_pack = (TextView) getView(R.id.tv_pack);
		iv_header = (ImageView) getView(R.id.iv_header);
		tv_teacher_name = (TextView) getView(R.id.tv_teacher_name);
		tv_member_num = (TextView) getView(R.id.tv_member_num);
	}

	@Override
	public void rend()
	{
		// 标题栏按钮状态
		if (mapp.getUserId_2() == speakerid || isManager(mapp.getUserId_2()))
		{
			// The speaker or a listed manager gets the right title button labelled close, which
			// triggers proc_close_chatroom.
			_titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
			_titlebar_.setBtnRight(R.string.close);
		}
		else
		{
			_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		}
		// This call runs after the branch above, so its visibility is the one that remains; since
		// && binds tighter than ||, a manager gets the right button even when the user id is 0,
		// while the speaker needs a non-zero id.
		_titlebar_.setVisibility(View.VISIBLE, mapp.getUserId_2() != 0 && mapp.getUserId_2() == speakerid || isManager(mapp.getUserId_2()) ? View.VISIBLE : View.GONE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		_titlebar_.setTitleText(R.string.discover_classroom);
		_titlebar_.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));
		// 教师头像
		if (StringUtils.NotEmpty(speaker_logo))
		{
			// The stored logo is turned into a full address by getImageURL; if loading fails,
			// Glide shows the default user icon.
			Glide.with(_container_).load(mapp.getImageURL(speaker_logo, 1)).error(R.mipmap.icon_logo_user_default).into(iv_header);
		}
		// Shows the speaker name after the label, or the unknown placeholder when the nickname is
		// null or empty.
		tv_teacher_name.setText(new StringBuilder().append("主讲人：").append(StringUtils.NotEmpty(speaker_nick) ? speaker_nick : "未知").toString());
		// 弹窗提示禁言
		if (is_disable_talk)
		{
			toast("您已被禁言");
			// If the preview bar is hidden, a text or voice input is open, so it is closed before
			// the send buttons and text field are disabled and greyed.
			if (!show_mess_layout.isShown())
			{
				proc_cancle_voice();
			}
			btn_to_send_txt.setEnabled(false);
			btn_to_voice.setEnabled(false);
			et_send_txt.setClickable(false);
			et_send_txt.setEnabled(false);
			btn_to_send_txt.setImageResource(R.mipmap.icon_chat_to_txt_gray);
			btn_to_voice.setImageResource(R.mipmap.icon_chat_to_voice_gray);
			if (imm.isActive())
			{
				imm.hideSoftInputFromWindow(et_send_txt.getWindowToken(), 0);
			}
		}
		// 列表初始化
		speaker_adapter = new ChatSpeakerAdapter(_context_, _container_, mapp, speaker_listview, new ArrayList<EMMessage>(), mess_play_queue, speakerid, to_chat_username);
		// Both adapters receive the same mess_play_queue that proc_refresh_messes fills, and
		// refreshAdapter(true) is called right after attaching each one.
		speaker_listview.setAdapter(speaker_adapter);
		speaker_adapter.refreshAdapter(true);
		listener_adapter = new CommonChatAdapter(_context_, _container_, mapp, m_check_token_listener, listener_listview, new ArrayList<EMMessage>(), mess_play_queue, forumid, speakerid, to_chat_username);
		listener_listview.setAdapter(listener_adapter);
		listener_adapter.refreshAdapter(true);
		// The handler must exist before voiceRecorder is built, since the recorder is given it and
		// its messages arrive in the default branch of handleMessage.
		handler = new ViewRenderFragmentActivity.SafeHandler(_container_, handlerlistener);
		voiceRecorder = new VoiceRecorder(handler);
		// 视频源
		if (has_video)
		{
			fl_video.setVisibility(View.VISIBLE);
			// The m3u8 address wins when present; the same choice is repeated when the full screen
			// activity is opened.
			v_video.setVideoURI(Uri.parse(StringUtils.NotEmpty(video_m3u8_url)?video_m3u8_url:video_mp4_url));
		}
		else
		{
			fl_video.setVisibility(View.GONE);
		}
	}

	@Override
	public void bind()
	{
		// Both title buttons share clicklistener, which switches on the view id.
		_titlebar_.setBtnLeftOnclickListener(clicklistener);
		_titlebar_.setBtnRightOnclickListener(clicklistener);
		// 设置消息监听
		m_chat_manager.addMessageListener(messagelistener);
		iv_to_voice.setOnClickListener(clicklistener);
		btn_send_txt.setOnClickListener(clicklistener);
		btn_to_send_txt.setOnClickListener(clicklistener);
		btn_to_voice.setOnClickListener(clicklistener);
		btn_to_cancle_voice.setOnClickListener(clicklistener);
		show_mess_layout.setOnClickListener(clicklistener);
		tv_pack.setOnClickListener(clicklistener);
		iv_chat_softinput.setOnClickListener(clicklistener);
		tv_teacher_name.setOnClickListener(clicklistener);
		iv_header.setOnClickListener(clicklistener);
		// 键盘显示监听
		bar_bottom.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Non-zero old edges skip the first layout pass; a growing top means the bottom
                // bar moved down, which is read as the keyboard closing. For example top 900 to
                // 1500 gives 600 > 0, so the bar returns to the preview or switches to voice.
                if (oldTop != 0 && oldBottom != 0 && top - oldTop > 0)
                {
                    if (isToVoice)
                    {
                        proc_to_voice();
                        isToVoice = false;
                    }
                    else
                    {
                        proc_cancle_voice();
                    }
                }
            }
        });
		speaker_listview.setOnScrollListener(list_scroll_listener);
		// 触摸隐藏键盘事件
		speaker_listview.setOnTouchListener(new View.OnTouchListener()
		{
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Calls performClick and hides the keyboard, then returns false so the list still
                // receives the touch and can scroll.
                view.performClick();
                hideKeyboard();
                return false;
            }
        });
		// 点击切换聊天列表
		listener_listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				// Tapping any listener row closes the listener panel if open, or opens it, and
				// then restores the preview bar.
				proc_to_open_or_close_stu_chat();
				proc_cancle_voice();
			}
		});
		btn_press_to_speak.setOnTouchListener(touchlistener);
		// 视频点触事件
		fl_video.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// Touching the video toggles the controls; showing them starts a 5000 ms countdown
				// with 1000 ms ticks whose finish hides them again, and hiding them cancels it.
				// Returning false leaves the touch unconsumed.
				if (ll_player_ctrl.isShown())
				{
					if (m_time_down != null)
					{
						m_time_down.cancel();
						m_time_down = null;
					}
					ll_player_ctrl.setVisibility(View.GONE);
				}
				else
				{
					if (m_time_down == null)
					{
						m_time_down = new TimeDown(5000, 1000);
						m_time_down.start();
					}
					ll_player_ctrl.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		v_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				// Duration in ms is split into zero-padded hours, minutes and seconds; 3725000 ms
				// gives 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, shown as 01:02:05.
				m_video_duration = mediaPlayer.getDuration();
				String h = m_video_duration / 1000 / 60 / 60 < 10 ? "0" + m_video_duration / 1000 / 60 / 60 : "" + m_video_duration / 1000 / 60 / 60;
				String m = m_video_duration / 1000 / 60 % 60 < 10 ? "0" + m_video_duration / 1000 / 60 % 60 : "" + m_video_duration / 1000 / 60 % 60;
				String s = (m_video_duration / 1000) % 60 < 10 ? "0" + (m_video_duration / 1000) % 60 : "" + (m_video_duration / 1000) % 60;
				tv_time_total.setText(String.valueOf(h + ":" + m + ":" + s));
				seekbar_palyer.setMax(m_video_duration);
				// Restores the bar to the stored elapsed time, for example after returning from
				// full screen or resuming.
				seekbar_palyer.setProgress(video_time_elapse);
			}
		});
		v_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mediaPlayer)
			{
			}
		});
		iv_player_center.setOnClickListener(clicklistener);
		iv_player.setOnClickListener(clicklistener);
		iv_full_screen.setOnClickListener(clicklistener);
		seekbar_palyer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Seeks only on release, then clamps the stored time to the duration and redraws
				// the elapsed label with the same h:m:s formatting.
				v_video.seekTo(seekBar.getProgress());
				video_time_elapse = seekBar.getProgress();
				if (video_time_elapse >= m_video_duration)
				{
					video_time_elapse = m_video_duration;
				}
				String h = video_time_elapse / 1000 / 60 / 60 < 10 ? "0" + video_time_elapse / 1000 / 60 / 60 : "" + video_time_elapse / 1000 / 60 / 60;
				String m = video_time_elapse / 1000 / 60 % 60 < 10 ? "0" + video_time_elapse / 1000 / 60 % 60 : "" + video_time_elapse / 1000 / 60 % 60;
				String s = (video_time_elapse / 1000) % 60 < 10 ? "0" + (video_time_elapse / 1000) % 60 : "" + (video_time_elapse / 1000) % 60;
				tv_time_elapse.setText(String.valueOf(h + ":" + m + ":" + s));
			}
		});
	}

	/**
	 * Starts the 30 second member count polling, whose first run fires immediately.
	 */
	@Override
	public void post()
	{
		// 更新在线人数
		proc_updatemembers();
	}

	@Override
	public void _destroy()
	{
		// Unregisters the SDK listener and Home receiver, resets the video position, cancels
		// pending requests and stops the member timer.
		logger.debug("_destroy");
		super._destroy();
		// 移除消息监听
		m_chat_manager.removeMessageListener(messagelistener);
		unregisterReceiver(mHomeKeyEventReceiver);
		// 清空视频进度
		video_time_elapse = 0;
		_destroy_logout();
		destroy_close_forum();
		destroy_members();
		// Timer.cancel drops the scheduled task; the fields are nulled so this block runs only
		// once even if cancel_loaddata also ran.
		if (_timer != null)
		{
			_timer.cancel();
			_timer_task = null;
			_timer = null;
		}
	}

	@Override
	public void cancel_loaddata()
	{
		// Cancels the logout, close and member requests and stops the member timer, the same steps
		// as _destroy without removing listeners.
		super.cancel_loaddata();
		_destroy_logout();
		destroy_close_forum();
		destroy_members();
		if (_timer != null)
		{
			_timer.cancel();
			_timer_task = null;
			_timer = null;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Clears the stop flag so a later onStop without Home or leaving keeps voice playing.
		_stop_playing_ = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resumes video only when a position was saved, it was playing at stop or full screen said
		// so, and it is not already playing.
		if (video_time_elapse > 0 && m_is_resume_play && !m_is_playing_video)
		{
			proc_play_pause();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Pausing through proc_play_pause also saves the seek bar position and stops the tick
		// messages.
		if (m_is_playing_video)
		{
			m_is_resume_play = true;
			proc_play_pause();
		}
		else
		{
			m_is_resume_play = false;
		}
		// Voice stops only when the screen is on, the Home key or a leave path set the flag, and a
		// clip is playing; turning the screen off leaves the clip playing.
		if (power_manager.isScreenOn() && _stop_playing_ && isplaying)
		{
			logger.debug("停止语音播放");
			stop_play_voice();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 is the image picker; each path in its imgs list is sent as a separate
		// image message, and a null or empty list sends nothing.
		if (requestCode == 1)
		{
			if (data != null)
			{
				List<String> imgs = data.getStringArrayListExtra("imgs");
				if (imgs != null && !imgs.isEmpty())
				{
					for (String img : imgs)
					{
						send_img(img);
					}
				}
			}
		}
		else if (requestCode == REQUEST_CODE_FULL_SCREEN)
		{
			if (data != null)
			{
				// Since onActivityResult runs before onResume, setting m_is_resume_play here lets
				// onResume restart playback at the returned position.
				video_time_elapse = data.getIntExtra("elapse_time", 0);
				v_video.seekTo(video_time_elapse);
				seekbar_palyer.setProgress(video_time_elapse);
				m_is_resume_play = data.getBooleanExtra("is_playing",false);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is always consumed: with the listener panel open it first closes an open input bar,
		// otherwise the panel; with it closed it closes an open input bar, otherwise asks to
		// leave.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (ll_listener != null && ll_listener.isShown())
			{
				if (!show_mess_layout.isShown())
				{
					proc_cancle_voice();
					return false;
				}
				else
				{
					proc_to_open_or_close_stu_chat();
					return false;
				}
			}
			else if (!show_mess_layout.isShown())
			{
				proc_cancle_voice();
				return false;
			}
			else
			{
				proc_leave_chatroom();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 判断是否是管理员
	 *
	 * @param userid
	 * @return
	 */
	private boolean isManager(long userid)
	{
		// Looks up the manager id array stored by the application; null or empty means no managers
		// and gives false.
		boolean is_manager = false;
		int[] mangerids = (int[]) mapp.VarLoad("class_managers", "managers");
		if (mangerids == null || mangerids.length == 0)
		{
			return is_manager;
		}
		for (int managerid : mangerids)
		{
			// Each int id is widened to long for the compare, so the match is exact.
			if (managerid == userid)
			{
				return true;
			}
		}
		return is_manager;
	}

	/**
	 * 判断是否是嘉宾
	 * @param userid
	 * @return
	 */
	private boolean isGuest(long userid)
	{
		// Same lookup as isManager but over the stored guest id array; null or empty gives false.
		boolean is_guest = false;
		int[] guestids = (int[]) mapp.VarLoad("guests", "guests");
		if (guestids == null || guestids.length == 0)
		{
			return is_guest;
		}
		for (int guestid : guestids)
		{
			if (guestid == userid)
			{
				return true;
			}
		}
		return is_guest;
	}

	/**
	 * 刷新消息
	 *
	 * @param list
	 */
	private void proc_refresh_messes(List<EMMessage> list)
	{
		// Keeps only messages for this room; speaker and guest messages go to the speaker list,
		// everything else to the listener list, whose newest entry drives the preview bar.
		if (list != null && !list.isEmpty())
		{
			for (EMMessage message : list)
			{
				if (message.getTo().equals(to_chat_username))
				{
					// isGuest parses the sender as a long, so senders are expected to be numeric
					// ids; a non-numeric id throws NumberFormatException out of this method.
					if (message.getFrom().equals(String.valueOf(speakerid)) || isGuest(Long.parseLong(message.getFrom())))
					{
						if (message.getType() == EMMessage.Type.VOICE)
						{
							// Only speaker and guest voice clips are queued for auto-play;
							// listener voice is shown but never auto-played.
							mess_play_queue.offer(message);
							logger.debug("add new mess to quque:" + mess_play_queue.size());
						}
						speaker_adapter.add(message);
					}
					else
					{
						listener_adapter.add(message);
						showNewstMess(listener_adapter.getItem(listener_adapter.getCount() - 1));
					}
				}
			}
			speaker_adapter.notifyDataSetChanged();
			// Both lists jump to their last row so the newest message is visible after each batch.
			speaker_listview.setSelection(speaker_adapter.getCount() - 1);
			listener_adapter.notifyDataSetChanged();
			listener_listview.setSelection(listener_adapter.getCount() - 1);
			// After one second, if nothing is playing, the head of the queue is polled; while
			// video plays, that polled message is removed but not played.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isplaying && mess_play_queue != null && !mess_play_queue.isEmpty())
					{
						mess_playing = mess_play_queue.poll();
						logger.debug("自动播放语音：" + mess_playing.getMsgId());
						if (!m_is_playing_video)
						{
							// Uses the last stored bubble view, which may be null; showAnimation
							// then skips the animation and only the sound plays.
							play_voice(mess_playing, mess_view);
						}
					}
				}
			}, 1000);
		}
	}

	/**
	 * 刷新最新消息
	 *
	 * @param event
	 */
	public void onEventMainThread(RefreshNewestMessEvent event)
	{
		// Updates the preview bar whenever a refresh event carries a message.
		if (event.getNewstmess() != null)
		{
			showNewstMess(event.getNewstmess());
		}
	}

	/**
	 * 离开聊天室
	 */
	private void proc_leave_chatroom()
	{
		// Once the lesson is finished the room is left at once; otherwise a confirm dialog asks
		// first. An empty room id leaves the activity open in both cases.
		if (is_forum_finish)
		{
			if (StringUtils.NotEmpty(to_chat_username))
			{
				// The flag is set before finishing so onStop stops any voice clip.
				_stop_playing_ = true;
				m_chatroon_manager.leaveChatRoom(to_chat_username);
				finish();
			}
		}
		else
		{
			new AlertDialog.Builder(_container_).setTitle("您确定要离开讲堂吗？").setPositiveButton("确定", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (StringUtils.NotEmpty(to_chat_username))
					{
						_stop_playing_ = true;
						m_chatroon_manager.leaveChatRoom(to_chat_username);
						finish();
					}
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).create().show();
		}
	}

	/**
	 * 显示最新消息
	 *
	 * @param message
	 */
	private void showNewstMess(EMMessage message)
	{
		// A missing user_logo_url attribute makes getStringAttribute throw; the catch then leaves
		// both logo and preview text unchanged.
		try
		{
			String logourl = message.getStringAttribute("user_logo_url");
			if (StringUtils.NotEmpty(logourl))
			{
				RequestManager manager = Glide.with(_container_);
				// Stored logos that are not already http or https addresses are expanded by
				// getImageURL; full addresses are loaded as given.
				if (!logourl.startsWith("http://") && !logourl.startsWith("https://"))
				{
					logourl = mapp.getImageURL(logourl, 1);
				}
				manager.load(logourl).error(R.mipmap.icon_logo_user_default).into(iv_logo);
			}
			else
			{
				iv_logo.setImageResource(R.mipmap.icon_logo_user_default);
			}
			// Text shows its content, voice and image show short markers; other message types
			// leave the preview text as it was.
			if (message.getType() == EMMessage.Type.TXT)
			{
				EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
				tv_show_newest_mess.setText(txtBody.getMessage());
			}
			else if (message.getType() == EMMessage.Type.VOICE)
			{
				tv_show_newest_mess.setText("[语音]");
			}
			else if (message.getType() == EMMessage.Type.IMAGE)
			{
				tv_show_newest_mess.setText("[图片]");
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 发送文本消息
	 *
	 * @param content
	 */
	private void sendText(String content)
	{
		// Empty content sends nothing; the click handler checks a trimmed copy but passes the
		// untrimmed text here.
		if (content.length() > 0)
		{
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			// The callback is attached before sendMessage so no status change is missed; success
			// and failure both reload the list on the UI thread through runOnUiThread.
			message.setMessageStatusCallback(new EMCallBack()
			{
				@Override
				public void onSuccess()
				{
					logger.debug("send success");
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							toast("消息发送成功");
							if (mapp.getUser_2().getUserId() == speakerid)
							{
								speaker_adapter.refreshAdapter(true);
							}
							else
							{
								if(listener_listview != null && listener_listview.isShown())
								{
									listener_adapter.refreshAdapter(true);
								}
							}
						}
					});
				}

				@Override
				public void onError(int code, String error)
				{
					logger.debug("send fail");
					// Error code 201 goes to UserLogonElsewhere instead of the failure toast and
					// list refresh.
					if (code == 201)
					{
						UserLogonElsewhere();
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								toast("消息发送失败");
								if (mapp.getUser_2().getUserId() == speakerid)
								{
									speaker_adapter.refreshAdapter(true);
								}
								else
								{
									if(listener_listview != null && listener_listview.isShown())
									{
										listener_adapter.refreshAdapter(true);
									}
								}
							}
						});
					}
				}

				@Override
				public void onProgress(int progress, String status)
				{

				}
			});
			// Room chat with the room id as receipt, matching the filter in proc_refresh_messes on
			// the receiving side.
			message.setChatType(EMMessage.ChatType.ChatRoom);
			EMTextMessageBody txtBody = new EMTextMessageBody(content);
			// 设置消息body
			message.addBody(txtBody);
			message.setReceipt(to_chat_username);
			// Missing logo or nickname are sent as empty strings, which receivers' preview code
			// treats as the default icon.
			message.setAttribute("user_logo_url", m_user != null && StringUtils.NotEmpty(m_user.getHeadFile()) ? m_user.getHeadFile() : "");
			message.setAttribute("user_nick", m_user != null && StringUtils.NotEmpty(m_user.getNickName()) ? m_user.getNickName() : "");
			logger.debug(mapp.getUserId_2() + "," + speakerid);
			// 主讲人发送文字
			if(mapp.getUser_2().getUserId() == speakerid)
			{
				speaker_adapter.add(message);
				speaker_adapter.notifyDataSetChanged();
				speaker_listview.setSelection(speaker_adapter.getCount() - 1);
			}
			else
			{
				try
				{
					String logourl = message.getStringAttribute("user_logo_url");
					if (StringUtils.NotEmpty(logourl))
					{
						// Own avatar is requested at the chatroom logo size computed in prev.
						Glide.with(_container_).load(mapp.getImageURL(logourl, 1, icon_logo_width_height, icon_logo_width_height)).error(R.mipmap.icon_logo_user_default).into(iv_logo);
					}
					else
					{
						iv_logo.setImageDrawable(ContextCompat.getDrawable(_context_, R.mipmap.icon_logo_user_default));
					}
				}
				catch (Exception e)
				{
					logger.error(e.getMessage(), e);
				}
				tv_show_newest_mess.setText(content);
				if(listener_listview != null && listener_listview.isShown())
				{
					listener_adapter.add(message);
					listener_adapter.notifyDataSetChanged();
					listener_listview.setSelection(listener_adapter.getCount() - 1);
				}
			}
			// 发送消息
			m_chat_manager.sendMessage(message);
		}
	}

	/**
	 * 发送语音消息
	 *
	 * @param filePath
	 * @param length
	 */
	private void sendVoice(String filePath, String length)
	{
		// A missing file sends nothing; the catch also covers a length that is not a number, since
		// Integer.parseInt throws for it.
		if (new File(filePath).exists())
		{
			try
			{
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
				message.setChatType(EMMessage.ChatType.ChatRoom);
				message.setReceipt(to_chat_username);
				int len = Integer.parseInt(length);
				// The length comes from the recorder's stopRecoding result turned to a string and
				// back.
				EMVoiceMessageBody body = new EMVoiceMessageBody(new File(filePath), len);
				message.addBody(body);
				message.setAttribute("user_logo_url", m_user != null && StringUtils.NotEmpty(m_user.getHeadFile()) ? m_user.getHeadFile() : "");
				message.setAttribute("user_nick", m_user != null && StringUtils.NotEmpty(m_user.getNickName()) ? m_user.getNickName() : "");
				message.setMessageStatusCallback(new EMCallBack()
				{

					@Override
					public void onSuccess()
					{
						logger.debug("send success");
						runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								toast("消息发送成功");
								if (mapp.getUser_2().getUserId() == speakerid)
								{
									speaker_adapter.refreshAdapter(true);
								}
								else
								{
									if(listener_listview != null && listener_listview.isShown())
									{
										listener_adapter.refreshAdapter(true);
									}
								}
							}
						});
					}

					@Override
					public void onError(int code, String error)
					{
						logger.debug("send fail:" + error);
						if (code == 201)
						{
							UserLogonElsewhere();
						}
						else
						{
							runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									toast("消息发送失败");
									if (mapp.getUser_2().getUserId() == speakerid)
									{
										speaker_adapter.refreshAdapter(true);
									}
									else
									{
										if(listener_listview != null && listener_listview.isShown())
										{
											listener_adapter.refreshAdapter(true);
										}
									}
								}
							});
						}
					}

					@Override
					public void onProgress(int progress, String status)
					{

					}
				});
				// 主讲人发送语音
				if(mapp.getUser_2().getUserId() == speakerid)
				{
					speaker_adapter.add(message);
					speaker_adapter.notifyDataSetChanged();
					speaker_listview.setSelection(speaker_adapter.getCount() - 1);
				}
				else
				{
					try
					{
						String logourl = message.getStringAttribute("user_logo_url");
						if (StringUtils.NotEmpty(logourl))
						{
							Glide.with(_container_).load(mapp.getImageURL(logourl, 1, icon_logo_width_height, icon_logo_width_height)).error(R.mipmap.icon_logo_user_default).into(iv_logo);
						}
						else
						{
							iv_logo.setImageDrawable(ContextCompat.getDrawable(_context_, R.mipmap.icon_logo_user_default));
						}
					}
					catch (Exception e)
					{
						logger.error(e.getMessage(), e);
					}
					// Preview marker for the user's own voice message, shown before the send
					// completes.
					tv_show_newest_mess.setText("【语音】");
					if(listener_listview != null && listener_listview.isShown())
					{
						listener_adapter.add(message);
						listener_adapter.notifyDataSetChanged();
						listener_listview.setSelection(listener_adapter.getCount() - 1);
					}
				}
				// Sending happens last, after the message is in the list, so the bubble appears
				// before the result arrives.
				m_chat_manager.sendMessage(message);
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 发送图片消息
	 *
	 * @param imgpath
	 */
	private void send_img(String imgpath)
	{
		// An empty path is skipped; logo and nickname are read from the current user at send time.
		if (StringUtils.NotEmpty(imgpath))
		{
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
			message.setChatType(EMMessage.ChatType.ChatRoom);
			message.setReceipt(to_chat_username);
			User user = mapp.getUser_2();
			message.setAttribute("user_logo_url", user != null && StringUtils.NotEmpty(user.getHeadFile()) ? user.getHeadFile() : "");
			message.setAttribute("user_nick", user != null && StringUtils.NotEmpty(user.getNickName()) ? user.getNickName() : "");
			// Unlike text and voice, any error here toasts and reloads, with no separate branch
			// for code 201.
			message.setMessageStatusCallback(new EMCallBack()
			{
				@Override
				public void onSuccess()
				{
					runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							toast("消息发送成功");
							listener_adapter.refreshAdapter(true);
						}
					});
				}

				@Override
				public void onError(int code, String error)
				{
					runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							toast("消息发送失败");
							listener_adapter.refreshAdapter(true);
						}
					});
				}

				@Override
				public void onProgress(int progress, String status)
				{

				}
			});
			EMImageMessageBody imgBody = new EMImageMessageBody(new File(imgpath));
			message.addBody(imgBody);
			// Image messages always go to the listener list, whoever sends them.
			listener_adapter.add(message);
			listener_adapter.notifyDataSetChanged();
			listener_listview.setSelection(listener_adapter.getCount() - 1);
			EMClient.getInstance().chatManager().sendMessage(message);
		}
	}

	/**
	 * 关闭课程
	 */
	private void proc_close_chatroom()
	{
		// A 0 lesson id only toasts; otherwise the user must confirm before execute_close_forum
		// issues the status request.
		if (forumid != 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("结束课程");
			builder.setMessage("确定要结束本次课程吗?");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					execute_close_forum();
				}
			});
			builder.create().show();
		}
		else
		{
			toast("待结束的课堂不存在");
		}
	}

	/**
	 * 发送文字事件
	 */
	private void proc_to_send_txt()
	{
		logger.debug("proc_to_send_txt");
		// Focusable flags are set before requestFocus so the field can take focus after being
		// disabled and re-enabled, then the keyboard is shown.
		show_mess_layout.setVisibility(View.GONE);
		ll_press_to_speak.setVisibility(View.GONE);
		ll_txt.setVisibility(View.VISIBLE);
		et_send_txt.setFocusable(true);
		et_send_txt.setFocusableInTouchMode(true);
		et_send_txt.requestFocus();
		imm.showSoftInput(et_send_txt, 0);
	}

	/**
	 * 发送语音事件
	 */
	private void proc_to_voice()
	{
		logger.debug("proc_to_voice");
		// Swaps the text bar for the press-to-speak bar and hides the keyboard.
		ll_press_to_speak.setVisibility(View.VISIBLE);
		show_mess_layout.setVisibility(View.GONE);
		ll_txt.setVisibility(View.GONE);
		imm.hideSoftInputFromWindow(et_send_txt.getWindowToken(), 0);
	}

	/**
	 * 发送图片事件
	 */
	private void proc_to_imgs()
	{
		// Request code 1 matches the image branch of onActivityResult; the caller class name is
		// passed along.
		Intent intent = new Intent(_context_, CImgsChooserActivity.class);
		intent.putExtra("class_from", getClass().getName());
		startActivityForResult(intent, 1);
	}

	/**
	 * 取消发送事件
	 */
	private void proc_cancle_voice()
	{
		// Returns the bottom area to its resting state: only the preview bar is visible and the
		// keyboard is hidden.
		ll_press_to_speak.setVisibility(View.GONE);
		ll_txt.setVisibility(View.GONE);
		show_mess_layout.setVisibility(View.VISIBLE);
		imm.hideSoftInputFromWindow(et_send_txt.getWindowToken(), 0);
	}

	/**
	 * 切换打开或关闭聊天室事件
	 */
	private void proc_to_open_or_close_stu_chat()
	{
		logger.debug("proc_to_open_or_close_stu_chat");
		// Opening the listener panel reloads its list and swaps the preview for the collapse
		// label; closing reverses the swap.
		if (!ll_listener.isShown())
		{
			ll_listener.setVisibility(View.VISIBLE);
			listener_adapter.refreshAdapter(true);
			iv_logo.setVisibility(View.GONE);
			tv_show_newest_mess.setVisibility(View.GONE);
			tv_pack.setVisibility(View.VISIBLE);
		}
		else
		{
			ll_listener.setVisibility(View.GONE);
			iv_logo.setVisibility(View.VISIBLE);
			tv_show_newest_mess.setVisibility(View.VISIBLE);
			tv_pack.setVisibility(View.GONE);
		}
	}

	/**
	 * 处理操作
	 *
	 * @param list
	 */
	private void proc_cmd_opt(List<EMMessage> list)
	{
		// Empty or null lists are ignored; each command body is handled on the UI thread through
		// runOnUiThread, since it changes views.
		if (list == null || list.size() == 0)
		{
			return;
		}
		for (EMMessage message : list)
		{
			logger.debug(message.getMsgId());
			final EMMessage cmdMessage = message;
			if (cmdMessage.getBody() instanceof EMCmdMessageBody)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						EMCmdMessageBody cmdBody = (EMCmdMessageBody) cmdMessage.getBody();
						// Mute repeats the same disabling steps as rend; unmute re-enables and
						// shows the keyboard only when the input method is not active.
						if (cmdBody.action().equals("disForumTalk"))
						{
							toast("您已被禁言");
							if (!show_mess_layout.isShown())
							{
								proc_cancle_voice();
							}
							btn_to_send_txt.setEnabled(false);
							btn_to_voice.setEnabled(false);
							et_send_txt.setClickable(false);
							et_send_txt.setEnabled(false);
							btn_to_send_txt.setImageResource(R.mipmap.icon_chat_to_txt_gray);
							btn_to_voice.setImageResource(R.mipmap.icon_chat_to_voice_gray);
							if (imm.isActive())
							{
								imm.hideSoftInputFromWindow(et_send_txt.getWindowToken(), 0);
							}
						}
						else if (cmdBody.action().equals("enForumTalk"))
						{
							toast("您已被允许发言");
							btn_to_send_txt.setEnabled(true);
							btn_to_voice.setEnabled(true);
							et_send_txt.setClickable(true);
							et_send_txt.setEnabled(true);
							btn_to_send_txt.setImageResource(R.mipmap.icon_chat_to_txt);
							btn_to_voice.setImageResource(R.mipmap.icon_chat_to_voice);
							if (!imm.isActive())
							{
								imm.showSoftInput(et_send_txt, 0);
							}
						}
						else if (cmdBody.action().equals("kickForumMember"))
						{
							toast("您已被踢出聊天室");
							// Kicking goes through proc_leave_chatroom, so unless the lesson is
							// finished the user still sees the leave dialog.
							proc_leave_chatroom();
						}
						else if (cmdBody.action().equals("closeForum"))
						{
							toast("课程已结束");
							// After this flag is set, leaving no longer asks for confirmation.
							is_forum_finish = true;
							tv_teacher_name.setText("课程已结束");
						}
					}
				});
			}
		}
	}

	private void hideKeyboard()
	{
		// Hides the keyboard only when the window is not set to keep it hidden and some view has
		// focus.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
		{
			if (getCurrentFocus() != null){
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Countdown that hides the player controls when it finishes; ticks only log.
	 */
	private class TimeDown extends CountDownTimer
	{
		public TimeDown(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long l)
		{
			logger.debug("onTick");
		}

		@Override
		public void onFinish()
		{
			logger.debug("onFinish");
			// Hides the controls and clears m_time_down so the next touch on the video starts a
			// fresh countdown.
			if (ll_player_ctrl.isShown())
			{
				ll_player_ctrl.setVisibility(View.GONE);
				if (m_time_down != null)
				{
					m_time_down.cancel();
					m_time_down = null;
				}
			}
		}
	}

	private ViewRenderHandlerListener handlerlistener = new ViewRenderHandlerListener()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Dispatches by message code; every branch runs on this handler, so views can be
			// touched directly.
			switch (msg.what)
			{
				case HANDLER_STOP_REFRESH_VIDEO_TIME:
					// Removes queued ticks so the elapsed counter stops advancing while paused.
					handler.removeMessages(HANDLER_REFRESH_VIDEO_TIME);
					logger.debug("停止视频播放");
					break;
				case HANDLER_REFRESH_VIDEO_TIME:
					// Reaching the duration clamps the time, draws it and pauses playback, ending
					// the tick chain since no new tick is posted.
					if (video_time_elapse >= m_video_duration)
					{
						video_time_elapse = m_video_duration;
						String h = video_time_elapse / 1000 / 60 / 60 < 10 ? "0" + video_time_elapse / 1000 / 60 / 60 : "" + video_time_elapse / 1000 / 60 / 60;
						String m = video_time_elapse / 1000 / 60 % 60 < 10 ? "0" + video_time_elapse / 1000 / 60 % 60 : "" + video_time_elapse / 1000 / 60 % 60;
						String s = (video_time_elapse / 1000) % 60 < 10 ? "0" + (video_time_elapse / 1000) % 60 : "" + (video_time_elapse / 1000) % 60;
						tv_time_elapse.setText(String.valueOf(h + ":" + m + ":" + s));
						if (m_is_playing_video)
						{
							proc_play_pause();
						}
						break;
					}
					else
					{
						// Elapsed time is counted by one second ticks, not read from the player;
						// 59000 becomes 60000 and shows 00:01:00.
						video_time_elapse += 1000;
					}
					String h = video_time_elapse / 1000 / 60 / 60 < 10 ? "0" + video_time_elapse / 1000 / 60 / 60 : "" + video_time_elapse / 1000 / 60 / 60;
					String m = video_time_elapse / 1000 / 60 % 60 < 10 ? "0" + video_time_elapse / 1000 / 60 % 60 : "" + video_time_elapse / 1000 / 60 % 60;
					String s = (video_time_elapse / 1000) % 60 < 10 ? "0" + (video_time_elapse / 1000) % 60 : "" + (video_time_elapse / 1000) % 60;
					tv_time_elapse.setText(String.valueOf(h + ":" + m + ":" + s));
					seekbar_palyer.setProgress(video_time_elapse);
					Message message = handler.obtainMessage(HANDLER_REFRESH_VIDEO_TIME);
					// Each tick posts the next one 1000 ms later until paused or at the end.
					handler.sendMessageDelayed(message, 1000);
					break;
				case HANDLER_REFRESH_MEMBERS:
					execute_members();
					break;
				case HANDLER_REFRSH_MESSES:
					if (msg.obj != null)
					{
						// The list comes from onMessageReceived, which posts only non-empty lists.
						List<EMMessage> list = (List<EMMessage>) msg.obj;
						if (!list.isEmpty())
						{
							proc_refresh_messes(list);
						}
					}
					break;
				default:
					// Any other code is a mic level: values of 6 or more show the last image,
					// negatives show the first, so 9 selects index 5.
					int pos = 0;
					if (msg.what >= mic_imgs.length)
					{
						pos = mic_imgs.length - 1;
					}
					else if (msg.what < 0)
					{
						pos = 0;
					}
					else
					{
						pos = msg.what;
					}
					mic_img.setImageDrawable(mic_imgs[pos]);
					break;
			}
		}

	};

	/**
	 * 监听消息事件
	 */
	private EMMessageListener messagelistener = new EMMessageListener()
	{

		@Override
		public void onMessageReceived(List<EMMessage> list)
		{
			logger.debug("onMessageReceived");
			if (list != null && !list.isEmpty())
			{
				// Incoming chat messages are handed to the handler rather than updating lists
				// here.
				handler.obtainMessage(HANDLER_REFRSH_MESSES, list).sendToTarget();
			}
		}

		@Override
		public void onCmdMessageReceived(List<EMMessage> list)
		{
			// Commands skip the handler; proc_cmd_opt moves its own work to the UI thread.
			proc_cmd_opt(list);
		}

		@Override
		public void onMessageReadAckReceived(List<EMMessage> list)
		{
		}

		@Override
		public void onMessageDeliveryAckReceived(List<EMMessage> list)
		{
		}

		@Override
		public void onMessageChanged(EMMessage message, Object o)
		{
		}
	};

	/**
	 * 按钮点击事件
	 */
	private View.OnClickListener clicklistener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.fl_video:
					if (m_is_playing_video)
					{
						proc_play_pause();
					}
					break;
				case R.id.iv_player_center:
				case R.id.iv_player:
					proc_play_pause();
					break;
				case R.id.iv_full_screen:
					// Passes the address, position, duration and play state; the result comes back
					// under REQUEST_CODE_FULL_SCREEN.
					Intent intent = new Intent(_context_, CVideoFullScreenActivity.class);
					intent.putExtra("class_name", this.getClass().getName());
					intent.putExtra("video_url", StringUtils.NotEmpty(video_m3u8_url)?video_m3u8_url:video_mp4_url);
					intent.putExtra("elapse_time", video_time_elapse);
					intent.putExtra("video_duration", m_video_duration);
					intent.putExtra("video_auto_play", m_is_playing_video);
					startActivityForResult(intent, REQUEST_CODE_FULL_SCREEN);
					break;
				case R.id.iv_header:
				case R.id.tv_teacher_name:
					// Opens the speaker's home page only for a positive speaker id.
					if (speakerid > 0)
					{
						Intent in = new Intent(_context_, CUserHomePageActivity.class);
						in.putExtra("userid", speakerid);
						startActivity(in);
					}
					break;
				case R.id.iv_softinput:
				case R.id.btn_to_send_txt:
					proc_to_send_txt();
					break;
				case R.id.btn_to_cancle_voice:
					proc_cancle_voice();
					break;
				// This button opens the image picker.
				case R.id.iv_to_voice:
					proc_to_imgs();
					break;
				case R.id.btn_send_txt:
					// Sends only text that is non-blank after trimming, then clears the field; a
					// non-speaker with the listener panel closed returns to the preview bar.
					if (StringUtils.NotEmpty(et_send_txt.getText().toString().trim()))
					{
						sendText(et_send_txt.getText().toString());
						et_send_txt.setText("");
						if (speakerid != m_user.getUserId() && !ll_listener.isShown())
						{
							proc_cancle_voice();
						}
					}
					else
					{
						toast("消息内容不能为空");
					}
					break;
				case R.id.show_mess_layout:
				case R.id.tv_pack:
					proc_to_open_or_close_stu_chat();
					proc_cancle_voice();
					break;
				case R.id.btn_to_voice:
					proc_to_voice();
					break;
				case R.id.title_left_btn:
					proc_leave_chatroom();
					break;
				// The right title button appears only for the speaker or a manager, per rend.
				case R.id.title_right_btn:
					proc_close_chatroom();
					break;
				default:
					break;
			}
		}

	};

	/**
	 * 按钮触摸事件
	 */
	private View.OnTouchListener touchlistener = new View.OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Pressing stops any voice clip and pauses video before recording, so recording never
			// overlaps playback.
			v.performClick();
			boolean result = true;
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					if (isplaying)
					{
						stop_play_voice();
					}
					if (m_is_playing_video)
					{
						proc_play_pause();
					}
					btn_press_to_speak.setText("松开发送");
					btn_press_to_speak.setTextColor(ContextCompat.getColor(_context_, R.color.white));
					btn_press_to_speak.setBackgroundResource(R.drawable.icon_edittext_bg_red);
					v.setPressed(true);
					recording_container.setVisibility(View.VISIBLE);
					tv_mic_hint.setText("手指上滑，取消发送");
					logger.debug("没有播放，开始录音");
					// Recording is started with the speaker id string as its chat argument.
					voiceRecorder.startRecording("", String.valueOf(speakerid), _context_);
					break;
				case MotionEvent.ACTION_MOVE:
					// A negative y means the finger is above the button's top edge, which marks
					// the release as a cancel.
					if (event.getY() < 0)
					{
						tv_mic_hint.setText("松开手指，取消发送");
					}
					else
					{
						tv_mic_hint.setText("手指上滑，取消发送");
					}
					break;
				case MotionEvent.ACTION_UP:
					btn_press_to_speak.setText("按住说话");
					btn_press_to_speak.setTextColor(ContextCompat.getColor(_context_, R.color.disocver_class_chat_txt_color1));
					btn_press_to_speak.setBackgroundResource(R.drawable.icon_edittext_bg);
					recording_container.setVisibility(View.GONE);
					// Releasing above the button discards the recording; otherwise stopRecoding
					// returns the length and only a positive length is sent.
					if (event.getY() < 0)
					{
						if (voiceRecorder.isRecording())
						{
							voiceRecorder.discardRecording();
						}
					}
					else
					{
						int length = voiceRecorder.stopRecoding();
						logger.debug("发送，长度：" + length);
						if (length > 0)
						{
							logger.debug("发送语音消息,长度为：" + length);
							String voicefilepath = voiceRecorder.getVoiceFilePath();
							logger.debug("录音文件：" + voicefilepath);
							sendVoice(voicefilepath, String.valueOf(length));
						}
					}
					// A non-speaker with the listener panel closed returns to the preview bar
					// after each press.
					if (speakerid != m_user.getUserId() && !ll_listener.isShown())
					{
						proc_cancle_voice();
					}
					break;
				default:
					// Other actions such as cancel discard an active recording, hide the indicator
					// and return false.
					if (voiceRecorder.isRecording())
					{
						voiceRecorder.discardRecording();
						recording_container.setVisibility(View.GONE);
					}
					result = false;
					break;
			}
			return result;
		}
	};

	/**
	 * 列表滑动监听器
	 */
	private AbsListView.OnScrollListener list_scroll_listener = new AbsListView.OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(AbsListView absListView, int i)
		{
			switch (i)
			{
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

					break;
			}
		}

		@Override
		public void onScroll(AbsListView absListView, int i, int i1, int i2)
		{

		}
	};

	/**
	 * 课程是否已结束标示
	 */
	private boolean is_forum_finish = false;
	/**
	 * Set from the intent in prev; decides whether the video frame is shown.
	 */
	private boolean has_video;
	private boolean m_is_playing_video = false;
	/**
	 * Duration in ms from the prepared player; 0 until onPrepared runs.
	 */
	private int m_video_duration;
	/**
	 * Position in ms, advanced by handler ticks, read back from the seek bar on pause, exchanged
	 * with the full screen activity and reset in _destroy.
	 */
	private int video_time_elapse;
	private TextView tv_time_elapse;
	private TextView tv_time_total;
	private String video_m3u8_url;
	private String video_mp4_url;

	/**
	 * 关闭课程
	 */
	private AsyncTask<Object, Void, Result> task_close_forum;
	/**
	 * Background request that marks the lesson finished; started by execute_close_forum and
	 * cancelled by destroy_close_forum.
	 */
	private Listener<Result> lstn_close_forum = new Listener<Result>()
	{
		@Override
		public void preload(Object... params) throws ZuvException
		{
		}

		@Override
		public Result loading() throws ZuvException
		{
			// PUT of a JSON body to the lesson status path built from forumid.
			String _url = mapp.getApisURL(new StringBuilder().append("/forum/").append(forumid).append("/status").toString());
			Map<String, Object> _params = new TreeMap<String, Object>();
			// 3：已结束
			_params.put("status", 3);
			_params.put("statusmsg", "已结束");
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.put_json(_url, _params, Result.class);
		}

		@Override
		public void render(Result result)
		{
			// 入口参数验证
			if (result == null)
			{
				return;
			}
			// A null result does nothing; an invalid token logs out and finishes only when
			// UserLogonShow returns true; success toasts and finishes; other failures are silent.
			if (isTokenInvalid(result) && UserLogonShow())
			{
				_execute_logout();
				_stop_playing_ = true;
				finish();
			}
			else if (result.isSuccess())
			{
				toast("成功关闭课程");
				_stop_playing_ = true;
				finish();
			}
		}
	};

	/**
	 * 刷新在线人数
	 */
	private Timer _timer = new Timer();
	/**
	 * Member count request started from HANDLER_REFRESH_MEMBERS every 30 seconds.
	 */
	private AsyncTask<Object, Void, CurrUsersResult> task_members;
	private Listener<CurrUsersResult> lstn_members = new Listener<CurrUsersResult>()
	{
		@Override
		public void preload(Object... params) throws ZuvException
		{
		}

		@Override
		public CurrUsersResult loading() throws ZuvException
		{
			// GET of the current users path for this lesson, with no parameters.
			String _url = mapp.getApisURL(new StringBuilder().append("/forum/").append(forumid).append("/currusers").toString());
			ProviderCaller<CurrUsersResult> caller = mapp.getCaller();
			return caller.get(_url, null, CurrUsersResult.class);
		}

		@Override
		public void render(CurrUsersResult result)
		{
			// 入口参数验证
			if (result == null || result.getData() == null)
			{
				return;
			}
			// Failures toast the server description; a null result or null data shows nothing.
			if (!result.isSuccess())
			{
				toast(result.getDescription());
			}
			else
			{
				tv_member_num.setText(String.valueOf("在线人数：" + result.getData().getCurrusercnt()));
			}
		}
	};

	/**
	 * 语音播放
	 */
	private MediaPlayer media_player;
	/**
	 * True while a voice clip plays; checked by video start, auto-play and the record button.
	 */
	private boolean isplaying = false;
	/**
	 * The clip currently playing or just dequeued; play_voice compares message ids with it to
	 * toggle off a repeated tap.
	 */
	private EMMessage mess_playing;
	private View mess_view;
	private ImageView voiceIconView;
	private AnimationDrawable voiceAnimation;
	/**
	 * Shared with both adapters; poll returns null when empty, so callers check isEmpty first.
	 */
	private LinkedBlockingQueue<EMMessage> mess_play_queue = new LinkedBlockingQueue<>();

	/**
	 * 监听Home事件
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver()
	{

		// Keys read from the close-system-dialogs broadcast registered in prev.
		String SYSTEM_REASON  =  "reason";
		String SYSTEM_HOME_KEY  =  "homekey";  // home key
		String SYSTEM_HOME_KEY_LONG  =  "recentapps";  //  long press home key

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action  =  intent.getAction();
			// Only the Home key reason sets the stop flag; the recent apps reason is ignored.
			if  (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
			{
				String reason  =  intent.getStringExtra(SYSTEM_REASON);
				if  (TextUtils.equals(reason, SYSTEM_HOME_KEY))
				{
					//表示按了home键,程序到了后台
					_stop_playing_ = true;
				}
				else if  (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG))
				{
					//表示长按home键,显示最近使用的程序列表
				}
			}
		}
	};

	/**
	 * 播放视频
	 */
	private void proc_play_pause()
	{
		// Toggles playback; starting at or past the end rewinds to 0, so 120000 of 120000 restarts
		// from the beginning.
		if (!m_is_playing_video)
		{
			if(video_time_elapse>=m_video_duration)
			{
				video_time_elapse = 0;
			}
			seekbar_palyer.setProgress(video_time_elapse);
			v_video.seekTo(video_time_elapse);
			// 如果正在播放语音停止
			if (isplaying)
			{
				// Starting video stops any voice clip, keeping the two from playing together.
				stop_play_voice();
			}
			m_is_playing_video = true;
			iv_player_center.setVisibility(View.GONE);
			iv_player.setImageResource(R.mipmap.icon_video_pause);
			v_video.start();
			// Sends the first tick at once; the tick handler reschedules itself every second.
			handler.obtainMessage(HANDLER_REFRESH_VIDEO_TIME).sendToTarget();
		}
		else
		{
			m_is_playing_video = false;
			iv_player_center.setVisibility(View.VISIBLE);
			iv_player.setImageResource(R.mipmap.icon_video_play);
			v_video.pause();
			// The seek bar progress becomes the saved position so resume and full screen start
			// from it.
			video_time_elapse = seekbar_palyer.getProgress();
			handler.obtainMessage(HANDLER_STOP_REFRESH_VIDEO_TIME).sendToTarget();
		}
	}

	/**
	 * 关闭课程实现
	 */
	protected void execute_close_forum()
	{
		// Skips the request when no lesson id was passed.
		if (forumid != 0)
		{
			task_close_forum = new ProviderConnector<>(_context_, lstn_close_forum).execute();
		}
	}

	/**
	 * 撤销关闭课程访问
	 */
	protected void destroy_close_forum()
	{
		if (task_close_forum != null)
		{
			logger.debug(new StringBuilder().append("runing : ").append(task_close_forum.getStatus() == AsyncTask.Status.RUNNING).toString());
			// cancel(true) allows interrupting a request already in progress.
			task_close_forum.cancel(true);
		}
	}

	/**
	 * 刷新在线人数事件
	 */
	private void proc_updatemembers()
	{
		// Schedules at fixed rate with no initial delay and a 30000 ms period; the null check
		// prevents a second schedule.
		if (_timer_task == null)
		{
			_timer_task = new TimerTask()
			{
				public void run()
				{
					// The timer thread only posts a message, leaving the request start to the
					// handler.
					handler.obtainMessage(HANDLER_REFRESH_MEMBERS).sendToTarget();
				}
			};
			_timer.scheduleAtFixedRate(_timer_task, 0, 30000);
		}
	}

	/**
	 * 刷新在线人数实现
	 */
	protected void execute_members()
	{
		// Skips the request when no lesson id was passed.
		if (forumid != 0)
		{
			task_members = new ProviderConnector<>(_context_, lstn_members).execute();
		}
	}

	/**
	 * 撤销刷新在线人数访问
	 */
	protected void destroy_members()
	{
		if (task_members != null)
		{
			logger.debug(new StringBuilder().append("runing : ").append(task_members.getStatus() == AsyncTask.Status.RUNNING).toString());
			task_members.cancel(true);
		}
	}

	/**
	 * 录音播放事件
	 *
	 * @param message
	 * @param view
	 */
	private void play_voice(final EMMessage message, final View view)
	{
		try
		{
			// Any running video is paused first, so voice and video never play together.
			if(m_is_playing_video)
			{
				proc_play_pause();
			}
			// A playing clip is stopped; if the tapped message is the same one, the tap only stops
			// it.
			if (isplaying)
			{
				stop_play_voice();
				// 如果是同一条语音终止播放
				if (message != null && mess_playing != null && message.getMsgId().equals(mess_playing.getMsgId()))
				{
					mess_playing = null;
					return;
				}
			}
			String voicepath = "";
			if (message != null)
			{
				// Marks the clip read and reloads the owning list without scrolling, using the
				// same speaker or guest test as proc_refresh_messes.
				message.setUnread(false);
				if (message.getTo().equals(to_chat_username))
				{
					if (message.getFrom().equals(String.valueOf(speakerid)) || isGuest(Long.parseLong(message.getFrom())))
					{
						speaker_adapter.refreshAdapter(false);
					}
					else
					{
						listener_adapter.refreshAdapter(false);
					}
				}
				// The body is cast to a voice body, so the message must be a voice message.
				EMVoiceMessageBody voicebody = (EMVoiceMessageBody) message.getBody();
				// 自己发送的语音
				if (message.direct() == EMMessage.Direct.SEND)
				{
					voicepath = voicebody.getLocalUrl();
				}
				// 接收的语音
				else
				{
					if (message.status() == EMMessage.Status.SUCCESS)
					{
						voicepath = voicebody.getLocalUrl();
					}
					else if (message.status() == EMMessage.Status.INPROGRESS)
					{
						toast("正在下载语音，请稍后再播放");
					}
					else if (message.status() == EMMessage.Status.FAIL)
					{
						toast("正在下载语音，请稍后再播放");
						// A failed download is retried in the background and the owning list is
						// reloaded afterwards; voicepath stays empty, so the missing clip toast
						// also shows.
						new AsyncTask<Void, Void, Void>()
						{

							@Override
							protected Void doInBackground(Void... params)
							{
								m_chat_manager.downloadAttachment(message);
								return null;
							}

							@Override
							protected void onPostExecute(Void aVoid)
							{
								super.onPostExecute(aVoid);
								if (!message.getFrom().equals(String.valueOf(speakerid)) && !isGuest(Long.parseLong(message.getFrom())))
								{
									listener_adapter.refreshAdapter(true);
								}
								else
								{
									speaker_adapter.refreshAdapter(true);
								}
							}
						}.execute();
					}
				}
			}
			if (!StringUtils.IsEmpty(voicepath) && new File(voicepath).exists())
			{
				// prepare is synchronous, so errors surface here and are handled by the catch.
				media_player = new MediaPlayer();
				media_player.setDataSource(voicepath);
				media_player.prepare();
				// On completion the player is released and the next queued clip plays with the
				// stored bubble view.
				media_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mediaPlayer)
					{
						stop_play_voice();
						mess_playing = null;
						if (!mess_play_queue.isEmpty())
						{
							mess_playing = mess_play_queue.poll();
							logger.debug("播放下一条语音：" + mess_playing.getMsgId());
							play_voice(mess_playing, mess_view);
						}
					}
				});
				// Playback state is set only after preparing succeeds, which the catch uses to
				// decide whether to release the player.
				isplaying = true;
				mess_playing = message;
				mess_view = view;
				media_player.start();
				showAnimation(view);
			}
			else
			{
				toast("播放的语音不存在");
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			// Releases a half-built player only if it never started.
			if (media_player != null && !isplaying)
			{
				media_player.release();
				media_player = null;
			}
		}
	}

	/**
	 * 停止语音播放
	 */
	private void stop_play_voice()
	{
		if (media_player != null)
		{
			// Stopping releases the player and resets the bubble icon to the static image for its
			// side: speaker or received clips use the receive icon, own clips the sent icon.
			media_player.stop();
			media_player.release();
			media_player = null;
		}
		isplaying = false;
		if (voiceAnimation != null)
		{
			voiceAnimation.stop();
		}
		if (mess_playing != null && voiceIconView != null)
		{
			if (mess_playing.getFrom().equals(String.valueOf(speakerid)))
			{
				voiceIconView.setImageResource(R.mipmap.icon_receive_voice_playing);
			}
			else
			{
				if (mess_playing.direct() == EMMessage.Direct.RECEIVE)
				{
					voiceIconView.setImageResource(R.mipmap.icon_receive_voice_playing);
				}
				else
				{
					voiceIconView.setImageResource(R.mipmap.icon_sent_voice_playing);
				}
			}
			// Clearing these makes a second stop call skip the icon reset.
			voiceAnimation = null;
			voiceIconView = null;
			mess_view = null;
		}
	}

	private void showAnimation(View view)
	{
		// The view must be an ImageView; the chosen drawable must be an animation list, since
		// getDrawable is cast to AnimationDrawable and started.
		if (view != null)
		{
			voiceIconView = (ImageView) view;
			// 主讲人的语音
			if (mess_playing.getFrom().equals(String.valueOf(speakerid)))
			{
				voiceIconView.setImageResource(R.drawable.voice_from_icon);
			}
			else
			{
				// 接收的语音
				if (mess_playing.direct() == EMMessage.Direct.RECEIVE)
				{
					voiceIconView.setImageResource(R.drawable.voice_from_icon);
				}
				// 自己发送的语音
				else
				{
					voiceIconView.setImageResource(R.drawable.voice_to_icon);
				}
			}
			voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
			voiceAnimation.start();
		}
	}

	/**
	 * 订阅事件
	 *
	 * @param event
	 */
	public void onEventMainThread(PlayVoiceEvent event)
	{
		// Plays the tapped clip only when both message and view are present; tapping the playing
		// clip again stops it inside play_voice.
		if (event != null)
		{
			if (event.getMessage() != null && event.getView() != null)
			{
				play_voice(event.getMessage(), event.getView());
			}
		}
	}
}

/*
 * Runs the screen for a live class held in a chat room: it shows an optional course video above
 * two message lists and a bottom panel for sending text, voice, images, faces and article links.
 * Messages from the speaker or a listed guest go to the speaker channel and all others go to the
 * listener channel; voice messages there can play one after another. A single Handler drives the
 * UI-thread work: incoming message batches, the member-count poll, the one-second voice-record
 * counter and the one-second video clock. Intent extras read in prev supply the forum, speaker,
 * room and video fields that rend and bind later use. Lifecycle methods pause and resume the
 * video, stop voice playback, and cancel the network tasks, the Timer and the chat listener.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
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
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.ViewRenderFragmentActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.OpenResEvent;
import cn.selrilia.android.reslib.event.PlayVoiceEvent;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.adapter.ChatRoomAdapter;
import cn.selrilia.android.reslib.ui.result.CurrUsersResult;
import cn.selrilia.android.reslib.ui.result.ResourceItem;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.imageindicator.ImageIndicatorView;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMChatRoomManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.util.VoiceRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 讲堂页面
 */
public class CChatRoomActivity extends CBaseFragmentActivity {

    private static final Logger logger = LoggerFactory.getLogger(CChatRoomActivity.class);

    /**
     * Request codes for startActivityForResult; the image chooser uses the literal code 1, and
     * onActivityResult dispatches on all three values.
     */
    public static final int REQUEST_CODE_FULL_SCREEN = 3;
    public static final int REQUEST_CODE_ARTICLE_SEARCH = 4;

    /**
     * Counted in handler ticks of one second each; when the tick counter reaches this value the
     * recording is stopped.
     */
    private static final int MAX_TIME_VOICE_RECORD = 60;//单条语音录制最大时长 1min

    /**
     * The "what" codes of messages on the shared handler; each one selects a branch in
     * handlerlistener.handleMessage.
     */
    private static final int HANDLER_REFRSH_MESSES = 111111;
    private static final int HANDLER_REFRESH_MEMBERS = 222222;
    private static final int HANDLER_VOICE_RECORDER_TIMER = 55555;// 语音录制定时器
    private static final int HANDLER_REFRESH_VIDEO_TIME = 333333;// 视频播放时间刷新
    private static final int HANDLER_STOP_REFRESH_VIDEO_TIME = 444444;// 停止视频播放时间刷新


    protected Handler handler;
    private View fl_video;
    private View ll_player_ctrl;
    private VideoView v_video;
    private ImageView iv_player_center;
    private ImageView iv_player;
    private ImageView iv_full_screen;
    private TextView tv_time_elapse;
    private TextView tv_time_total;
    private SeekBar seekbar_palyer;
    /**
     * Length of the video in milliseconds, set in onPrepared; it is the seek bar maximum and the
     * end point of the video clock.
     */
    private int m_video_duration;
    /**
     * Playback position in milliseconds as kept by this screen; it is advanced by the handler
     * clock, set from the seek bar and the full-screen result, and reset to 0 when a finished
     * video is played again.
     */
    private int video_time_elapse;
    /**
     * Countdown that hides the player controls after 5 seconds; it is non-null only while the
     * controls are shown with the timer running.
     */
    private TimeDown m_time_down;
    private RelativeLayout v_direct_seeding;
    private RelativeLayout v_chat_room;
    private TextView tv_direct_seeding;
    private TextView tv_chat_room;
    private ImageView iv_direct_seeding_line;
    private ImageView iv_chat_room_line;
    private TextView tv_member_num;
    private ImageView iv_video_show;
    private ImageView iv_direct_seeding_mess_tip;
    private ImageView iv_chat_room_mess_tip;

    /**
     * The listener channel, shown under the v_chat_room tab, holds messages from anyone who is
     * neither the speaker nor a guest.
     */
    private ListView listener_chat_listview; // 听众聊天信息
    private ChatRoomAdapter listener_chat_adapter;
    /**
     * The speaker channel, shown under the v_direct_seeding tab, holds messages from the speaker
     * and the guests; it is the only list that auto-plays voice messages.
     */
    private ListView speaker_chat_listview;  // 发言人聊天信息
    private ChatRoomAdapter speaker_chat_adapter;

    private LinearLayout bottom_container;
    private LinearLayout bottom_menu;
    private LinearLayout bottom_to_voice;
    private LinearLayout bottom_to_txt;
    private LinearLayout bottom_to_more;
    private ImageView iv_to_voice;
    private ImageView iv_to_txt;
    private ImageView iv_to_more;
    private TextView tv_to_voice;
    private TextView tv_to_txt;
    private TextView tv_to_more;

    private RelativeLayout bottom_voice_container;
    private TextView tv_voice_tip;
    private TextView tv_record_time;
    private TextView tv_cancle;
    private ImageView btn_record;
    private FrameLayout btn_stop;
    private ImageView btn_stop_bg;
    private Button btn_send;
    /**
     * Frame animation on btn_stop_bg that runs while a voice message is being recorded;
     * proc_stop_record and proc_send_voice stop it.
     */
    private AnimationDrawable animationDrawable;//录制语音动画效果
    private AnimationDrawable voiceAnimation;//播放语音动画效果

    private RelativeLayout bottom_more_container;
    private GridView gv_more;
    private ImageIndicatorView more_face_indicator;
    //表情
    private String[] face_names;
    /**
     * Raw resource ids of the face images, in the same order as face_names, because the face grid
     * maps a click position to both lists by index.
     */
    private List<Integer> faces = new ArrayList<>();
    /**
     * Holds one face icon resource id.
     */
    private class FaceItem{
        private int icon;
        public FaceItem(int icon){
            this.icon = icon;
        }
        public int getIcon() {
            return icon;

        }
        public void setIcon(int icon) {
            this.icon = icon;
        }
    }
    //更多
    private class MoreItem{
        /**
         * Drawable resource id; the grid click handler in bind switches on this value to choose
         * the action, so each entry in the menu needs its own icon.
         */
        private int icon;
        private String name;

        public MoreItem(int icon,String name){
            this.icon = icon;
            this.name = name;
        }
        public int getIcon() {
            return icon;

        }
        public void setIcon(int icon) {
            this.icon = icon;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
    }

    private LinearLayout v_mess_input;
    private EditText et_mess;

    /**
     * Forum id from the intent, defaulting to 0; the close, member-count and close-confirm paths
     * do nothing or show a toast when it is 0.
     */
    private long forumid;
    /**
     * User id of the speaker; a sender or the current user that matches it, or is in the guest
     * list, is treated as a speaker-side voice.
     */
    private long speakerid;
    /**
     * Chat-room id used as the receiver of every sent message, for leaving the room and for
     * clearing the local conversation on destroy.
     */
    private String to_chat_username;
    /**
     * Holds the layout id of the selected tab; every send and refresh switches on it to pick the
     * adapter and list.
     */
    private int current_channel = R.id.v_direct_seeding;
    /**
     * The m3u8 address is preferred whenever it is non-empty; the mp4 address is the fallback for
     * playback and for the full-screen screen.
     */
    private String video_m3u8_url;
    private String video_mp4_url;
    private boolean has_video;
    private MediaPlayer media_player;
    private PowerManager power_manager;
    private InputMethodManager imm;
    /**
     * Built in prev with the shared handler; startRecording and stopRecoding are called from the
     * record buttons and the 60-tick limit.
     */
    private VoiceRecorder voiceRecorder;
    /**
     * Member-count task; proc_updatemembers schedules it only while it is null, so repeated calls
     * never add a second schedule.
     */
    private TimerTask _timer_task;
    private EMChatRoomManager m_chatroon_manager;

    /**
     * Set to true on leaving, closing or pressing Home and reset in onStart; onStop stops voice
     * playback only when this flag is set.
     */
    private boolean _stop_playing_ = false;
    /**
     * Records whether the video should start again in onResume; onStop sets it if the video was
     * playing, and the full-screen result sets it as well.
     */
    private boolean m_is_resume_play = false;
    /**
     * Number of faces per page of the face pager, shown as a 4-column grid.
     */
    private static final int MORE_FACE_PAGE_COUNT = 8;
    /**
     * When an adapter calls tokenValid, the activity logs the user out and opens the logon screen.
     */
    private ChatRoomAdapter.CheckTokenListener m_check_token_listener = new ChatRoomAdapter.CheckTokenListener() {

        @Override
        public void tokenValid() {
            _execute_logout();
            UserLogonShow();
        }
    };
    private ImageView voiceIconView;
    /**
     * Runs on the UI thread for every message the shared handler receives, so the SDK callback,
     * the Timer thread and the record and video clocks all change views only from here.
     */
    private ViewRenderHandlerListener handlerlistener = new ViewRenderHandlerListener() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_REFRSH_MESSES: {
                    // msg.obj carries the list handed over from onMessageReceived; a null or empty
                    // list changes nothing.
                    if (msg.obj != null) {
                        List<EMMessage> new_messes = (List<EMMessage>) msg.obj;
                        if (new_messes.size() != 0) {
                            for (EMMessage mess : new_messes) {
                                // Sender names are parsed as numeric user ids so they can be
                                // compared with speakerid and the guest ids.
                                long mess_from = Long.parseLong(mess.getFrom());
                                switch (current_channel) {
                                    case R.id.v_direct_seeding: {
                                        // While the speaker tab is shown, speaker and guest
                                        // messages go into the visible list, and any other message
                                        // lights the listener tab's tip dot and goes into the
                                        // hidden list.
                                        if (mess_from == speakerid || isGuest(mess_from)) {
                                            speaker_chat_adapter.add(mess);
                                            speaker_chat_adapter.notifyDataSetChanged();
                                            // After one second, a new voice message is
                                            // auto-played, but only if continuous play is on and
                                            // no voice or video is playing; current_pos is set to
                                            // the new item so playback can continue from it.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (is_continuous_playing && !isplaying && !m_is_playing_video) {
                                                        if (mess.getType() == EMMessage.Type.VOICE) {
                                                            current_pos = speaker_chat_adapter.getCount() - 1;
                                                            play_voice(mess, null);
                                                        }
                                                    }
                                                }
                                            }, 1000);
                                        } else {
                                            // Lights the dot on the tab that is hidden, so the
                                            // user can see the other channel got a message.
                                            iv_direct_seeding_mess_tip.setVisibility(View.GONE);
                                            iv_chat_room_mess_tip.setVisibility(View.VISIBLE);
                                            listener_chat_adapter.add(mess);
                                            listener_chat_adapter.notifyDataSetChanged();
                                        }
                                    }
                                    break;
                                    case R.id.v_chat_room: {
                                        // While the listener tab is shown, the same sender rule
                                        // applies; speaker and guest messages land in the hidden
                                        // speaker list, light its tip dot and can still auto-play.
                                        if (mess_from == speakerid || isGuest(mess_from)) {
                                            iv_direct_seeding_mess_tip.setVisibility(View.VISIBLE);
                                            iv_chat_room_mess_tip.setVisibility(View.GONE);
                                            speaker_chat_adapter.add(mess);
                                            speaker_chat_adapter.notifyDataSetChanged();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (is_continuous_playing && !isplaying && !m_is_playing_video) {
                                                        if (mess.getType() == EMMessage.Type.VOICE) {
                                                            current_pos = speaker_chat_adapter.getCount() - 1;
                                                            play_voice(mess, null);
                                                        }
                                                    }
                                                }
                                            }, 1000);
                                        } else {
                                            listener_chat_adapter.add(mess);
                                            listener_chat_adapter.notifyDataSetChanged();
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
                case HANDLER_REFRESH_MEMBERS: {
                    execute_members();
                }
                break;
                case HANDLER_VOICE_RECORDER_TIMER: {
                    // The pre-increment counts seconds; proc_start_record sends the first tick at
                    // once, so tick n arrives about n-1 seconds in, and the stop happens at tick
                    // 60, about 59 seconds after the start.
                    if (++m_time_voice_record >= MAX_TIME_VOICE_RECORD) {
                        handler.removeMessages(HANDLER_VOICE_RECORDER_TIMER);
                        if (voiceRecorder != null) {
                            proc_stop_record();
                            // For the speaker or a guest, a full-length recording is sent at once
                            // and a new one starts, so a long talk goes out as a chain of
                            // 60-second messages; other users are left at the send step.
                            if (mapp.getUserId_2() == speakerid || isGuest(mapp.getUserId_2())) {
                                proc_send_voice(false);
                                proc_start_record();
                            }
                        }
                    } else {
                        // Shows the current count and schedules the next tick; proc_stop_record
                        // and proc_send_voice remove the pending tick to end the chain.
                        tv_record_time.setText(String.valueOf(m_time_voice_record));
                        handler.sendEmptyMessageDelayed(HANDLER_VOICE_RECORDER_TIMER, 1000);
                    }
                }
                break;
                case HANDLER_REFRESH_VIDEO_TIME: {
                    // The clock runs by adding 1000 ms per tick and does not read the player
                    // position; once the sum reaches the duration it is clamped, the label is
                    // shown, and playback is paused.
                    if (video_time_elapse >= m_video_duration) {
                        video_time_elapse = m_video_duration;
                        // Formats milliseconds as two-digit hours, minutes and seconds; 3725000 ms
                        // is 3725 s, which gives 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, so the
                        // label reads 01:02:05.
                        String hour_elapse = video_time_elapse / 1000 / 60 / 60 < 10 ? ("0" + video_time_elapse / 1000 / 60 / 60) : ("" + video_time_elapse / 1000 / 60 / 60);
                        String minute_elapse = video_time_elapse / 1000 / 60 % 60 < 10 ? ("0" + video_time_elapse / 1000 / 60 % 60) : ("" + video_time_elapse / 1000 / 60 % 60);
                        String second_elapse = video_time_elapse / 1000 % 60 < 10 ? ("0" + video_time_elapse / 1000 % 60) : ("" + video_time_elapse / 1000 % 60);
                        tv_time_elapse.setText(String.valueOf(hour_elapse + ":" + minute_elapse + ":" + second_elapse));
                        if (m_is_playing_video) {
                            proc_play_pause();
                        }
                    } else {
                        // Advances one second, updates the label and seek bar, and schedules the
                        // next tick; proc_play_pause sends HANDLER_STOP_REFRESH_VIDEO_TIME to end
                        // the chain.
                        video_time_elapse += 1000;
                        String hour_elapse = video_time_elapse / 1000 / 60 / 60 < 10 ? ("0" + video_time_elapse / 1000 / 60 / 60) : ("" + video_time_elapse / 1000 / 60 / 60);
                        String minute_elapse = video_time_elapse / 1000 / 60 % 60 < 10 ? ("0" + video_time_elapse / 1000 / 60 % 60) : ("" + video_time_elapse / 1000 / 60 % 60);
                        String second_elapse = video_time_elapse / 1000 % 60 < 10 ? ("0" + video_time_elapse / 1000 % 60) : ("" + video_time_elapse / 1000 % 60);
                        tv_time_elapse.setText(String.valueOf(hour_elapse + ":" + minute_elapse + ":" + second_elapse));
                        seekbar_palyer.setProgress(video_time_elapse);
                        Message message = handler.obtainMessage(HANDLER_REFRESH_VIDEO_TIME);
                        handler.sendMessageDelayed(message, 1000);
                    }
                }
                break;
                // Removing the pending tick ends the clock chain; the elapsed value stays where it
                // is for the next start.
                case HANDLER_STOP_REFRESH_VIDEO_TIME: {
                    handler.removeMessages(HANDLER_REFRESH_VIDEO_TIME);
                    logger.debug("停止视频播放");
                }
                break;
            }
        }
    };

    /**
     * Registered in bind and removed in _destroy; only received message batches are handled, and
     * the other callbacks are left empty.
     */
    private EMMessageListener messagelistener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> list) {
            logger.debug("onMessageReceived:" + list.size());
            // Passes the batch to the handler so the adapter and view updates run on the UI
            // thread.
            handler.obtainMessage(HANDLER_REFRSH_MESSES, list).sendToTarget();
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> list) {
            logger.debug("onCmdMessageReceived");
        }

        @Override
        public void onMessageReadAckReceived(List<EMMessage> list) {

        }

        @Override
        public void onMessageDeliveryAckReceived(List<EMMessage> list) {

        }

        @Override
        public void onMessageChanged(EMMessage emMessage, Object o) {

        }
    };
    /**
     * A single click handler for the title buttons, tabs, player buttons and bottom panel,
     * dispatched by view id.
     */
    private View.OnClickListener clicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fl_video: {
                    logger.debug("click video view");
                    if (m_is_playing_video) {
                        proc_play_pause();
                    }
                }
                break;
                case R.id.iv_player:
                case R.id.iv_player_center: {
                    proc_play_pause();
                }
                break;
                case R.id.iv_full_screen: {
                    // The full-screen screen gets the preferred address, the current position, the
                    // duration and whether the video is playing, and returns the position under
                    // REQUEST_CODE_FULL_SCREEN.
                    Intent intent = new Intent(_context_, CVideoFullScreenActivity.class);
                    intent.putExtra("class_name", getClass().getName());
                    intent.putExtra("video_url", StringUtils.NotEmpty(video_m3u8_url) ? video_m3u8_url : video_mp4_url);
                    intent.putExtra("elapse_time", video_time_elapse);
                    intent.putExtra("video_duration", m_video_duration);
                    intent.putExtra("video_auto_play", m_is_playing_video);
                    startActivityForResult(intent, REQUEST_CODE_FULL_SCREEN);
                }
                break;
                case R.id.v_direct_seeding:
                    proc_chg_channel(R.id.v_direct_seeding);
                    break;
                case R.id.v_chat_room: {
                    proc_chg_channel(R.id.v_chat_room);
                }
                break;
                case R.id.iv_video_show:
                    proc_show_hide_video();
                    break;
                case R.id.bottom_to_voice:
                    proc_to_voice();
                    break;
                case R.id.bottom_to_txt:
                    proc_to_text();
                    break;
                case R.id.bottom_to_more:
                    proc_to_more();
                    break;
                case R.id.tv_cancle_record:
                    proc_cancle_voice_record();
                    break;
                case R.id.btn_record:
                    proc_start_record();
                    break;
                case R.id.btn_stop:
                    proc_stop_record();
                    break;
                case R.id.btn_send:
                    proc_send_voice(false);
                    break;
                // The left title button asks before leaving the room, and the right one, which
                // only the speaker gets, asks before ending the class.
                case R.id.title_left_btn: {
                    proc_leave_chatroom();
                }
                break;
                case R.id.title_right_btn:
                    proc_close_chatroom();
                    break;
            }
        }
    };
    private TitleBar _titlebar_;
    /**
     * Saved first-visible positions of each list, so switching tabs returns each channel to where
     * it was scrolled.
     */
    private int direct_seeding_pos = 0;
    private int chat_room_pos = 0;
    /**
     * Seconds recorded in the current voice message; it is sent as the voice length and reset to 0
     * in proc_send_voice.
     */
    private int m_time_voice_record = 0;
    /**
     * Remembers whether the video was playing when the video area was hidden, so showing it again
     * can resume playback.
     */
    private boolean m_is_playing_video_continue = false;
    private boolean m_is_playing_video =false;
    /**
     * Ends the class on the server, then finishes the screen when the answer is a success or an
     * invalid token.
     */
    private Listener<cn.selrilia.android.reslib.result.Result> lstn_close_forum = new Listener<cn.selrilia.android.reslib.result.Result>() {

        @Override
        public void preload(Object... params) throws ZuvException {
        }

        @Override
        public cn.selrilia.android.reslib.result.Result loading() throws ZuvException {
            // PUTs a JSON body to /forum/{forumid}/status with status 3 and an ended message.
            final String _url = mapp.getApisURL("/forum/" + forumid + "/status");
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("status", 3);
            _params.put("statusmsg", "已结束");
            final ProviderCaller<cn.selrilia.android.reslib.result.Result> caller = mapp.getCaller();
            return caller.put_json(_url, _params, cn.selrilia.android.reslib.result.Result.class);
        }

        @Override
        public void render(cn.selrilia.android.reslib.result.Result result) {
            if (result != null) {
                // If the token is invalid and UserLogonShow returns true, the user is logged out
                // and the screen finishes; a success shows a toast and finishes. Both paths set
                // _stop_playing_ first so onStop stops any voice.
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                    _stop_playing_ = true;
                    finish();
                } else if (result.isSuccess()) {
                    toast("成功关闭课程");
                    _stop_playing_ = true;
                    finish();
                }
            }
        }
    };
    /**
     * Runs the 30-second member poll; cancel_loaddata and _destroy cancel it and set it to null.
     */
    private Timer _timer = new Timer();
    /**
     * GETs /forum/{forumid}/currusers and shows the online count; a failed result shows its
     * description, and a null result or null data changes nothing.
     */
    private Listener<CurrUsersResult> lstn_members = new Listener<CurrUsersResult>() {

        @Override
        public void preload(Object... params) throws ZuvException {

        }

        @Override
        public CurrUsersResult loading() throws ZuvException {
            final String _url = mapp.getApisURL("/forum/" + forumid + "/currusers");
            final ProviderCaller<CurrUsersResult> caller = mapp.getCaller();
            return caller.get(_url, null, CurrUsersResult.class);
        }

        @Override
        public void render(CurrUsersResult result) {
            if (result != null && result.getData() != null) {
                if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    tv_member_num.setText(String.valueOf("在线人数：" + result.getData().getCurrusercnt()));
                }
            }
        }
    };
    private AsyncTask<Object, Void, CurrUsersResult> task_members;
    private AsyncTask<Object, Void, cn.selrilia.android.reslib.result.Result> task_close_forum;

    //文章下载
    private AsyncTask<Object, Void, ResourceItem> task_resource_item;
    /**
     * Loads one resource's details by id and opens it in the viewer, series or score screen, based
     * on its showstyle and doctype.
     */
    private Listener<ResourceItem> lstn_resource_item = new Listener<ResourceItem>() {

        private long resid;

        @Override
        public void preload(Object... params) throws ZuvException {
            // Requires exactly one argument; execute_resource_item passes a boxed Long, which the
            // cast unboxes. Any other count throws code 101.
            if (params == null || params.length != 1) {
                throw new ZuvException("参数错误.", 101);
            }
            this.resid = (long) params[0];
        }

        @Override
        public ResourceItem loading() throws ZuvException {
            final String _url = mapp.getAuthURL("/pskb/docs/details");
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("resid", resid);
            final ProviderCaller<ResourceItem> caller = mapp.getCaller();

            return caller.get(_url, _params, ResourceItem.class);
        }

        @Override
        public void render(ResourceItem result) {
            loading_hide();
            if (result != null) {
                if (!result.isSuccess()) {
                    message(result.getDescription());
                } else if (result.getData() == null) {
                    message("暂无数据");
                } else {
                    Resource item = result.getData();
                    // Defaults give the viewer page with a nav bar, no header, no preload, and -1
                    // as the notification id passed on to every screen.
                    String page = "viewer";
                    String url = "";
                    boolean pre = false;
                    String title = "";
                    boolean shownavbar = true;
                    boolean showheader = false;
                    int itemid = 0;
                    int notiid = -1;

                    url = item.getWeburl();
                    title = item.getTitle();
                    itemid = item.getResid();
                    int showstyle = item.getShowstyle();
                    int doctype = item.getDoctype();

                    // Example: showstyle 0 with doctype 2 opens SeriesShow; showstyle 0 with
                    // doctype 0 opens the viewer with nav bar and header; doctype 3, 4 or any
                    // other unlisted value hides both. Showstyle 1 hides both, showstyle 2 opens
                    // ScoreShow with the redirect, and any other showstyle keeps the defaults.
                    if (showstyle == 0) {
                        if (doctype == 0) {
                            shownavbar = true;
                            showheader = true;
                        } else if (doctype == 1) {
                            shownavbar = true;
                        } else if (doctype == 2) {
                            page = "series";
                        } else if (doctype == 3) {
                            shownavbar = false;
                            showheader = false;
                            pre = false;
                        } else if (doctype == 5) {
                            shownavbar = true;
                            showheader = false;
                        } else {
                            shownavbar = false;
                            showheader = false;
                            pre = false;
                        }
                    } else if (showstyle == 1) {
                        shownavbar = false;
                        showheader = false;
                        pre = false;
                    } else if (showstyle == 2) {
                        page = "score";
                    }

                    // Exactly one screen opens, because page only ever holds one of these three
                    // values.
                    if (page.equals("viewer")) {
                        ViewerShow(url, pre, title, shownavbar, showheader, itemid, notiid);
                    } else if (page.equals("series")) {
                        SeriesShow(title, itemid, notiid);
                    } else if (page.equals("score")) {
                        ScoreShow(item.getRedirect(), notiid);
                    }
                }
            }
        }

        @Override
        public void error(int status, String message) {

        }
    };
    /**
     * Whether a finished voice message moves on to the next speaker-side voice; tapping the voice
     * that is playing turns it off, and a PlayVoiceEvent turns it back on.
     */
    private boolean is_continuous_playing = true;
    private boolean isplaying = false;
    /**
     * Index in the speaker adapter of the voice that is playing; the completion handler scans
     * forward from it for the next voice to play.
     */
    private int current_pos = 0;
    /**
     * Next voice found by the completion scan; it is set back to null after use so the next scan
     * starts empty.
     */
    private EMMessage next_voice_mess;
    /**
     * The voice message that is playing, used to spot a second tap on the same message and to
     * choose the sent or received icon when stopping.
     */
    private EMMessage mess_playing;

    /**
     * Sets the layout, registers the Home-key receiver, gets the system services, creates the
     * handler and recorder, and reads the intent extras; rend and bind rely on all of these being
     * set.
     */
    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_chat_room_new);
        // Listens for system dialogs closing, so a Home press can mark voice playback to stop;
        // _destroy unregisters it.
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        power_manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        m_chatroon_manager = EMClient.getInstance().chatroomManager();
        // The handler is created before the recorder, because the recorder is built with it.
        handler = new ViewRenderFragmentActivity.SafeHandler(_container_, handlerlistener);
        voiceRecorder = new VoiceRecorder(handler);
        // Face file names used when a face is saved to storage; index i names the image in faces
        // at index i.
        face_names = new String[]{
                "hi.jpg",
                "like.jpg",
                "encourage.jpg",
                "praise.jpg",
                "thanks.jpg",
                "question.jpg",
                "dissatisfaction.jpg",
                "goodbye.jpg"
        };
        faces.add(R.raw.hi);
        faces.add(R.raw.like);
        faces.add(R.raw.encourage);
        faces.add(R.raw.praise);
        faces.add(R.raw.thanks);
        faces.add(R.raw.question);
        faces.add(R.raw.dissatisfaction);
        faces.add(R.raw.goodbye);
        // Missing extras give 0, false or null; speaker and forum ids of 0 match no one and turn
        // off the forum requests.
        speakerid = getIntent().getLongExtra("forum_speaker_id", 0);
        forumid = getIntent().getLongExtra("forum_id", 0);
        to_chat_username = getIntent().getStringExtra("forum_chatroom_id");
        has_video = getIntent().getBooleanExtra("class_has_video", false);
        video_m3u8_url = getIntent().getStringExtra("class_m3u8_video_url");
        // The mp4 address is read from the extra key class_mp4_video_type.
        video_mp4_url = getIntent().getStringExtra("class_mp4_video_type");

    }

    /**
     * Looks up every view and fills the "more" grid with three actions: pictures, faces and
     * article search.
     */
    @Override
    public void find() {
        _titlebar_ = getView(R.id.title_bar);
        fl_video = getView(R.id.fl_video);
        ll_player_ctrl = getView(R.id.ll_player_ctrl);
        v_video = getView(R.id.v_video);
        iv_player_center = getView(R.id.iv_player_center);
        iv_player = getView(R.id.iv_player);
        iv_full_screen = getView(R.id.iv_full_screen);
        tv_time_elapse = getView(R.id.tv_time_elapse);
        tv_time_total = getView(R.id.tv_time_total);
        seekbar_palyer = getView(R.id.seekbar_player);
        v_direct_seeding = getView(R.id.v_direct_seeding);
        v_chat_room = getView(R.id.v_chat_room);
        tv_direct_seeding = getView(R.id.tv_direct_seeding);
        tv_chat_room = getView(R.id.tv_chat_room);
        iv_direct_seeding_line = getView(R.id.iv_direct_seeding_line);
        iv_chat_room_line = getView(R.id.iv_chat_room_line);
        tv_member_num = getView(R.id.tv_member_num);
        iv_video_show = getView(R.id.iv_video_show);
        iv_direct_seeding_mess_tip = getView(R.id.iv_direct_seeding_mess_tip);
        iv_chat_room_mess_tip = getView(R.id.iv_chat_room_mess_tip);
        listener_chat_listview = getView(R.id.listener_chat_list);
        speaker_chat_listview = getView(R.id.speaker_chat_list);
        bottom_container = getView(R.id.bottom_container);
        bottom_menu = getView(R.id.bottom_menu);
        bottom_to_voice = getView(R.id.bottom_to_voice);
        bottom_to_txt = getView(R.id.bottom_to_txt);
        bottom_to_more = getView(R.id.bottom_to_more);
        iv_to_voice = getView(R.id.iv_to_voice);
        iv_to_txt = getView(R.id.iv_to_txt);
        iv_to_more = getView(R.id.iv_to_more);
        tv_to_voice = getView(R.id.tv_to_voice);
        tv_to_txt = getView(R.id.tv_to_txt);
        tv_to_more = getView(R.id.tv_to_more);
        bottom_voice_container = getView(R.id.bottom_voice_container);
        tv_voice_tip = getView(R.id.tv_voice_tip);
        tv_record_time = getView(R.id.tv_record_time);
        tv_cancle = getView(R.id.tv_cancle_record);
        btn_record = getView(R.id.btn_record);
        btn_stop = getView(R.id.btn_stop);
        btn_stop_bg = getView(R.id.btn_stop_bg);
        btn_send = getView(R.id.btn_send);
        bottom_more_container = getView(R.id.bottom_more_container);
        gv_more = getView(R.id.gv_more);
        // Each entry pairs an icon with its label; the icon id is what the grid click handler
        // switches on.
        List<MoreItem> mores = new ArrayList<>();
        mores.add(new MoreItem(R.mipmap.icon_chatroom_more_pics,getString(R.string.chat_room_more_pics)));
        mores.add(new MoreItem(R.mipmap.icon_chatroom_more_face,getString(R.string.chat_room_more_face)));
        mores.add(new MoreItem(R.mipmap.icon_chatroom_more_article,getString(R.string.chat_room_more_article)));
        ZuvAdapter<MoreItem> more_adapter = new ZuvAdapter<MoreItem>(_context_,mores,R.layout.activity_cchatroom_more_item) {
            @Override
            public void convert(ZuvViewHolder holder, MoreItem moreItem) {
                holder.setImageResource(R.id.iv_icon,moreItem.getIcon());
                holder.setText(R.id.tv_name,moreItem.getName());
            }
        };
        gv_more.setAdapter(more_adapter);
        more_face_indicator = getView(R.id.more_face_indicator);
        v_mess_input = getView(R.id.v_mess_input);
        et_mess = getView(R.id.et_mess);
    }

    /**
     * Sets up the title bar for the user's role, creates both channel adapters with the room and
     * speaker ids, shows the speaker channel first, and loads the video address if there is one.
     */
    @Override
    public void rend() {
        // The speaker gets a close button on the right, which leads to proc_close_chatroom.
        if (mapp.getUserId_2() == speakerid) {
            _titlebar_.setVisibility(0, View.VISIBLE);
            _titlebar_.setBtnRight(R.string.close);
        } else {
            _titlebar_.setVisibility(0, View.GONE);
        }
        // Java precedence reads this as (a non-zero id equal to speakerid) OR a manager, so a
        // manager sees this title element even when not the speaker.
        _titlebar_.setVisibility(0, mapp.getUserId_2() != 0 && mapp.getUserId_2() == speakerid || isManager(mapp.getUserId_2()) ? View.VISIBLE : View.GONE);
        _titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
        _titlebar_.setTitleText(R.string.discover_classroom);
        _titlebar_.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));

        //发言人频道
        speaker_chat_adapter = new ChatRoomAdapter(_context_, _container_, mapp, m_check_token_listener, speaker_chat_listview, new ArrayList<EMMessage>(), forumid, speakerid, to_chat_username);
        speaker_chat_listview.setAdapter(speaker_chat_adapter);
        // Fills the speaker list for its channel id; the starting saved position is then its last
        // item, or 0 when the list is empty.
        speaker_chat_adapter.refreshUI(true, R.id.v_direct_seeding);
        direct_seeding_pos = speaker_chat_adapter.getCount() != 0 ? speaker_chat_adapter.getCount() - 1 : 0;
        //听众频道
        listener_chat_adapter = new ChatRoomAdapter(_context_, _container_, mapp, m_check_token_listener, listener_chat_listview, new ArrayList<EMMessage>(), forumid, speakerid, to_chat_username);
        listener_chat_listview.setAdapter(listener_chat_adapter);
        listener_chat_adapter.refreshUI(true, R.id.v_chat_room);
        chat_room_pos = listener_chat_adapter.getCount() != 0 ? listener_chat_adapter.getCount() - 1 : 0;

        speaker_chat_listview.setVisibility(View.VISIBLE);
        listener_chat_listview.setVisibility(View.GONE);
        // Without a video the area is removed, and the toggle arrow is made invisible so it keeps
        // its space but cannot be seen.
        if (has_video) {
            fl_video.setVisibility(View.VISIBLE);
            iv_video_show.setVisibility(View.VISIBLE);
            v_video.setVideoURI(Uri.parse(StringUtils.NotEmpty(video_m3u8_url) ? video_m3u8_url : video_mp4_url));
        } else {
            fl_video.setVisibility(View.GONE);
            iv_video_show.setVisibility(View.INVISIBLE);
        }
        more_face_indicator.setIndicateStyle(1);
        handler = new ViewRenderFragmentActivity.SafeHandler(_container_, handlerlistener);
    }


    /**
     * Attaches the chat-message listener and every view listener; it must run after find and rend,
     * since it uses their views and adapters.
     */
    @Override
    public void bind() {
        //初始化监听
        EMClient.getInstance().chatManager().addMessageListener(messagelistener);
        _titlebar_.setBtnLeftOnclickListener(clicklistener);
        _titlebar_.setBtnRightOnclickListener(clicklistener);
        // Only logs layout changes of the input bar; nothing else reacts to them.
        v_mess_input.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                logger.debug(left + "," + top + "," + right + "," + bottom + ";" + oldLeft + "," + oldTop + "," + oldRight + "," + oldBottom);
                if (top != 0 && oldTop != 0 && v_mess_input.isShown()) {
                    if ((top - oldTop) > 0) {
                        logger.debug("啊飒飒撒爱上");
                    }
                }
            }
        });
        v_direct_seeding.setOnClickListener(clicklistener);
        v_chat_room.setOnClickListener(clicklistener);
        iv_video_show.setOnClickListener(clicklistener);
        //底部所有事件
        bottom_to_voice.setOnClickListener(clicklistener);
        bottom_to_txt.setOnClickListener(clicklistener);
        bottom_to_more.setOnClickListener(clicklistener);
        et_mess.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME send action or an Enter key counts as a send and is always consumed;
                // other actions go to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
                    String mess_content = et_mess.getText().toString();
                    logger.debug("mess content:" + mess_content);
                    // With a key event, only ACTION_DOWN sends, so one Enter press, which also
                    // brings an ACTION_UP, sends once; empty text sends nothing.
                    if (StringUtils.NotEmpty(mess_content) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                        send_text(mess_content);
                    }
                    return true;
                }
                return false;
            }
        });
        btn_record.setOnClickListener(clicklistener);
        btn_stop.setOnClickListener(clicklistener);
        btn_send.setOnClickListener(clicklistener);
        tv_cancle.setOnClickListener(clicklistener);
        gv_more.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is a MoreItem; its icon id selects image picking, the face
                // pager, or the article search screen with REQUEST_CODE_ARTICLE_SEARCH.
                MoreItem item = (MoreItem) parent.getAdapter().getItem(position);
                if (item != null) {
                    switch (item.icon) {
                        case R.mipmap.icon_chatroom_more_pics: {
                            proc_to_imgs();
                        }
                        break;
                        case R.mipmap.icon_chatroom_more_face: {
                            proc_more_face();
                        }
                        break;
                        case R.mipmap.icon_chatroom_more_article: {
                            Intent intent = new Intent(_context_, CArticleSearchActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_ARTICLE_SEARCH);
                        }
                        break;
                    }
                }
            }
        });
        fl_video.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch toggles the control bar; hiding it cancels the auto-hide countdown,
                // and showing it starts one if none is running.
                if (ll_player_ctrl.isShown()) {
                    if (m_time_down != null) {
                        m_time_down.cancel();
                        m_time_down = null;
                    }
                    ll_player_ctrl.setVisibility(View.GONE);
                } else {
                    if (m_time_down == null) {
                        m_time_down = new TimeDown(5000, 1000);
                        m_time_down.start();
                    }
                    ll_player_ctrl.setVisibility(View.VISIBLE);
                }
                // Returning false leaves the touch unconsumed, so other listeners on the view
                // still get it.
                return false;
            }
        });
        // The duration is only known once the player is prepared, so the total label and the seek
        // bar range are set here.
        v_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                m_video_duration = mp.getDuration();
                String hour_total = m_video_duration / 1000 / 60 / 60 < 10 ? ("0" + m_video_duration / 1000 / 60 / 60) : ("" + m_video_duration / 1000 / 60 / 60);
                String minute_total = m_video_duration / 1000 / 60 % 60 < 10 ? ("0" + m_video_duration / 1000 / 60 % 60) : ("" + m_video_duration / 1000 / 60 % 60);
                String second_total = m_video_duration / 1000 % 60 < 10 ? ("0" + m_video_duration / 1000 % 60) : ("" + m_video_duration / 1000 % 60);
                tv_time_total.setText(String.valueOf(hour_total + ":" + minute_total + ":" + second_total));
                seekbar_palyer.setMax(m_video_duration);
                seekbar_palyer.setProgress(video_time_elapse);
            }
        });
        v_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        iv_player_center.setOnClickListener(clicklistener);
        iv_player.setOnClickListener(clicklistener);
        iv_full_screen.setOnClickListener(clicklistener);
        seekbar_palyer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Only a finished drag seeks; the position is clamped to the duration and the elapsed
            // label is rebuilt the same way as in the handler clock.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                v_video.seekTo(seekBar.getProgress());
                video_time_elapse = seekBar.getProgress();
                if (video_time_elapse >= m_video_duration) {
                    video_time_elapse = m_video_duration;
                }
                String hour_elapse = video_time_elapse / 1000 / 60 / 60 < 10 ? ("0" + video_time_elapse / 1000 / 60 / 60) : ("" + video_time_elapse / 1000 / 60 / 60);
                String minute_elapse = video_time_elapse / 1000 / 60 % 60 < 10 ? ("0" + video_time_elapse / 1000 / 60 % 60) : ("" + video_time_elapse / 1000 / 60 % 60);
                String second_elapse = video_time_elapse / 1000 % 60 < 10 ? ("0" + video_time_elapse / 1000 % 60) : ("" + video_time_elapse / 1000 % 60);
                tv_time_elapse.setText(String.valueOf(hour_elapse + ":" + minute_elapse + ":" + second_elapse));
            }
        });
    }

    /**
     * Manager ids are an int[] from app storage under these keys; a null or empty array means no
     * one is a manager. Each int is widened to long for the comparison.
     */
    private boolean isManager(long userid) {
        boolean is_manager = false;
        int[] mangerids = (int[]) mapp.VarLoad("class_managers", "managers");
        if (mangerids != null && mangerids.length != 0) {
            for (int managerid : mangerids) {
                if (managerid == userid) {
                    is_manager = true;
                    return is_manager;
                }
            }
        }
        return is_manager;
    }

    /**
     * Same lookup as isManager, but with the guest keys; a guest counts like the speaker for
     * routing, auto-play and the auto-restarting recording.
     */
    private boolean isGuest(long userid) {
        boolean is_guest = false;
        int[] guestids = (int[]) mapp.VarLoad("guests", "guests");
        if (guestids != null && guestids.length != 0) {
            for (int guestid : guestids) {
                if (guestid == userid) {
                    is_guest = true;
                    return is_guest;
                }
            }
        }
        return is_guest;
    }

    /**
     * Asks for confirmation, then marks voice to stop, leaves the chat room and finishes; with no
     * room id the confirm button does nothing.
     */
    private void proc_leave_chatroom() {
        new AlertDialog.Builder(_container_).setTitle("您确定要离开讲堂吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (StringUtils.NotEmpty(to_chat_username)) {
                    _stop_playing_ = true;
                    m_chatroon_manager.leaveChatRoom(to_chat_username);
                    finish();
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Starts the member-count poll.
     */
    @Override
    public void post() {
        proc_updatemembers();
    }


    /***
     * 消息发送
     *
     * @param content
     */
    private void send_text(String content) {
        // Hides the keyboard first; the message is added to the visible list before sending, so it
        // shows at once, and the callbacks refresh that list when sending ends.
        imm.hideSoftInputFromWindow(et_mess.getWindowToken(), 0);
        if (StringUtils.NotEmpty(content)) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            // UI updates are wrapped in runOnUiThread, so they run on the main thread whichever
            // thread the SDK calls back on; success also clears the input.
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    logger.debug("send success");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("消息发送成功");
                            et_mess.setText("");
                            switch (current_channel) {
                                case R.id.v_direct_seeding: {
                                    speaker_chat_adapter.refreshUI(true, current_channel);
                                }
                                break;
                                case R.id.v_chat_room:{
                                    listener_chat_adapter.refreshUI(true,current_channel);
                                }
                                break;
                            }
                        }
                    });
                }

                @Override
                public void onError(int i, String s) {
                    logger.debug("send fail");
                    // Error 201 goes to UserLogonElsewhere; any other error shows a failure toast
                    // and refreshes the current list.
                    if (i == 201) {
                        UserLogonElsewhere();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast("消息发送失败");
                                switch (current_channel) {
                                    case R.id.v_direct_seeding: {
                                        speaker_chat_adapter.refreshUI(true, current_channel);
                                    }
                                    break;
                                    case R.id.v_chat_room:{
                                        listener_chat_adapter.refreshUI(true,current_channel);
                                    }
                                    break;
                                }
                            }
                        });
                    }
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
            message.setChatType(EMMessage.ChatType.ChatRoom);
            EMTextMessageBody txtBody = new EMTextMessageBody(content);
            message.addBody(txtBody);
            // A chat-room message is addressed to the room id, and the sender's avatar and
            // nickname ride along as attributes, with an empty string when the user or the field
            // is missing.
            message.setReceipt(to_chat_username);
            User user = mapp.getUser_2();
            message.setAttribute("user_logo_url", user != null && StringUtils.NotEmpty(user.getHeadFile()) ? user.getHeadFile() : "");
            message.setAttribute("user_nick", user != null && StringUtils.NotEmpty(user.getNickName()) ? user.getNickName() : "");
            // The message goes into the list of the tab shown, whoever the sender is, and the list
            // scrolls to it.
            switch (current_channel) {
                case R.id.v_direct_seeding: {
                    speaker_chat_adapter.add(message);
                    speaker_chat_adapter.notifyDataSetChanged();
                    speaker_chat_listview.setSelection(speaker_chat_adapter.getCount() - 1);
                }
                break;
                case R.id.v_chat_room: {
                    listener_chat_adapter.add(message);
                    listener_chat_adapter.notifyDataSetChanged();
                    listener_chat_listview.setSelection(listener_chat_adapter.getCount() - 1);
                }
                break;
            }
            EMClient.getInstance().chatManager().sendMessage(message);
        } else {
            // Reached only for empty text, which the editor listener already filters out.
            toast("消息内容不能为空");
        }
    }

    /**
     * Sends a recorded file as a chat-room voice message; a missing path or file, or a length of 0
     * or less, only shows a toast.
     */
    private void send_voice(String filePath, int length) {
        if (!StringUtils.NotEmpty(filePath) || !new File(filePath).exists()) {
            toast("录制失败，文件不存在");
            return;
        }
        // The length is the handler's second counter from proc_send_voice, not the value returned
        // by the recorder.
        if (length <= 0) {
            toast("录制失败，语音长度为0");
        } else {
            try {
                EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
                message.setChatType(EMMessage.ChatType.ChatRoom);
                message.setReceipt(to_chat_username);
                EMVoiceMessageBody body = new EMVoiceMessageBody(new File(filePath), length);
                message.addBody(body);
                User user = mapp.getUser_2();
                message.setAttribute("user_logo_url", user != null && StringUtils.NotEmpty(user.getHeadFile()) ? user.getHeadFile() : "");
                message.setAttribute("user_nick", user != null && StringUtils.NotEmpty(user.getNickName()) ? user.getNickName() : "");
                message.setMessageStatusCallback(new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast("消息发送成功");
                                switch (current_channel) {
                                    case R.id.v_direct_seeding: {
                                        speaker_chat_adapter.refreshUI(true, current_channel);
                                    }
                                    break;
                                    case R.id.v_chat_room:{
                                        listener_chat_adapter.refreshUI(true,current_channel);
                                    }
                                    break;
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int i, String s) {
                        logger.debug("send fail:" + s);
                        if (i == 201) {
                            UserLogonElsewhere();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toast("消息发送失败");
                                    switch (current_channel) {
                                        case R.id.v_direct_seeding: {
                                            speaker_chat_adapter.refreshUI(true, current_channel);
                                        }
                                        break;
                                        case R.id.v_chat_room:{
                                            listener_chat_adapter.refreshUI(true,current_channel);
                                        }
                                        break;
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(int i, String s) {

                    }
                });
                switch (current_channel) {
                    case R.id.v_direct_seeding: {
                        speaker_chat_adapter.add(message);
                        speaker_chat_adapter.notifyDataSetChanged();
                        speaker_chat_listview.setSelection(speaker_chat_adapter.getCount() - 1);
                    }
                    break;

                    case R.id.v_chat_room:{
                        listener_chat_adapter.add(message);
                        listener_chat_adapter.notifyDataSetChanged();
                        listener_chat_listview.setSelection(listener_chat_adapter.getCount()-1);
                    }
                    break;
                }
                EMClient.getInstance().chatManager().sendMessage(message);
            } catch (Exception e) {
                // Any exception while building or sending the message is logged, and nothing is
                // shown to the user.
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Sends one local image file to the room and shows it in the current list at once; an empty
     * path sends nothing.
     */
    private void send_img(String imgpath) {
        if (StringUtils.NotEmpty(imgpath)) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
            message.setChatType(EMMessage.ChatType.ChatRoom);
            message.setReceipt(to_chat_username);

            User user = mapp.getUser_2();
            message.setAttribute("user_logo_url", user != null && StringUtils.NotEmpty(user.getHeadFile()) ? user.getHeadFile() : "");
            message.setAttribute("user_nick",user != null && StringUtils.NotEmpty(user.getNickName())?user.getNickName():"");

            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("消息发送成功");
                            switch (current_channel) {
                                case R.id.v_direct_seeding: {
                                    speaker_chat_adapter.refreshUI(true, current_channel);
                                }
                                break;
                                case R.id.v_chat_room:{
                                    listener_chat_adapter.refreshUI(true,current_channel);
                                }
                                break;
                            }
                        }
                    });
                }

                // Every error code gets the failure toast and a refresh; there is no separate
                // branch for code 201 here.
                @Override
                public void onError(int i, String s) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("消息发送失败");
                            switch (current_channel) {
                                case R.id.v_direct_seeding: {
                                    speaker_chat_adapter.refreshUI(true, current_channel);
                                }
                                break;
                                case R.id.v_chat_room:{
                                    listener_chat_adapter.refreshUI(true,current_channel);
                                }
                                break;
                            }
                        }
                    });
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
            EMImageMessageBody imgBody = new EMImageMessageBody(new File(imgpath));
            message.addBody(imgBody);
            switch (current_channel) {
                case R.id.v_direct_seeding: {
                    speaker_chat_adapter.add(message);
                    speaker_chat_adapter.notifyDataSetChanged();
                    speaker_chat_listview.setSelection(speaker_chat_adapter.getCount() - 1);
                }
                break;
                case R.id.v_chat_room:{
                    listener_chat_adapter.add(message);
                    listener_chat_adapter.notifyDataSetChanged();
                    listener_chat_listview.setSelection(listener_chat_adapter.getCount()-1);
                }
                break;
            }
            EMClient.getInstance().chatManager().sendMessage(message);
        }
    }

    /**
     * Shares an article as a text message whose body is empty; the adapter reads the resource
     * fields from the attributes instead.
     */
    private void send_article_mess(int resid, String restitle, String resiconfile, int showstyle, int doctype) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                logger.debug("send success");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast("消息发送成功");
                        switch (current_channel) {
                            case R.id.v_direct_seeding: {
                                speaker_chat_adapter.refreshUI(true, current_channel);
                            }
                            break;
                            case R.id.v_chat_room:{
                                listener_chat_adapter.refreshUI(true,current_channel);
                            }
                            break;
                        }
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                logger.debug("send fail");
                if (i == 201) {
                    UserLogonElsewhere();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("消息发送失败");
                            switch (current_channel) {
                                case R.id.v_direct_seeding: {
                                    speaker_chat_adapter.refreshUI(true, current_channel);
                                }
                                break;
                                case R.id.v_chat_room:{
                                    listener_chat_adapter.refreshUI(true,current_channel);
                                }
                                break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
        message.setChatType(EMMessage.ChatType.ChatRoom);
        EMTextMessageBody txtBody = new EMTextMessageBody("");
        message.addBody(txtBody);
        message.setReceipt(to_chat_username);
        User user = mapp.getUser_2();
        message.setAttribute("user_logo_url", user != null && StringUtils.NotEmpty(user.getHeadFile()) ? user.getHeadFile() : "");
        message.setAttribute("user_nick", user != null && StringUtils.NotEmpty(user.getNickName()) ? user.getNickName() : "");
        // Resource id, title, icon file, show style and document type are the same fields that
        // lstn_resource_item later uses to choose a screen.
        message.setAttribute("resid", resid);
        message.setAttribute("restitle", restitle);
        message.setAttribute("resiconfile", resiconfile);
        message.setAttribute("showstyle", showstyle);
        message.setAttribute("doctype", doctype);
        switch (current_channel) {
            case R.id.v_direct_seeding: {
                speaker_chat_adapter.add(message);
                speaker_chat_adapter.notifyDataSetChanged();
                speaker_chat_listview.setSelection(speaker_chat_adapter.getCount() - 1);
            }
            break;
            case R.id.v_chat_room:{
                listener_chat_adapter.add(message);
                listener_chat_adapter.notifyDataSetChanged();
                listener_chat_listview.setSelection(listener_chat_adapter.getCount()-1);
            }
            break;
        }
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    /**
     * Back steps down one layer at a time: the voice panel, or a recording inside it, first; then
     * the face pager, then the more panel, then the text input; only with none of them open does
     * it ask to leave.
     */
    private void proc_back() {
        if (bottom_voice_container != null && bottom_voice_container.isShown()) {
            iv_to_voice.setImageResource(R.mipmap.icon_chat_voice_unsel);
            tv_to_voice.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));
            // A visible tip means a recording is running or waiting to be sent, so back asks to
            // cancel it instead of just hiding the panel.
            if (tv_voice_tip != null && tv_voice_tip.isShown()) {
                proc_cancle_voice_record();
            } else {
                bottom_voice_container.setVisibility(View.GONE);
            }
        } else if (bottom_more_container != null && bottom_more_container.isShown()) {
            if (more_face_indicator != null && more_face_indicator.isShown()) {
                more_face_indicator.setVisibility(View.GONE);
                gv_more.setVisibility(View.VISIBLE);
            } else {
                iv_to_more.setImageResource(R.mipmap.icon_chat_more_unsel);
                tv_to_more.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));
                bottom_more_container.setVisibility(View.GONE);
                if (bottom_menu != null) {
                    bottom_menu.setVisibility(View.VISIBLE);
                }
            }
        } else if (v_mess_input != null && v_mess_input.isShown()) {
            v_mess_input.setVisibility(View.GONE);
            if (bottom_menu != null) {
                bottom_menu.setVisibility(View.VISIBLE);
            }
        } else {
            // With no panel open, back asks to leave the room, the same as the left title button.
            proc_leave_chatroom();
        }
    }

    /**
     * Asks before ending the class; execute_close_forum sends the request, and its listener
     * finishes the screen on success.
     */
    private void proc_close_chatroom() {
        if (forumid != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("结束课程");
            builder.setMessage("确定要结束本次课程吗?");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    execute_close_forum();
                }
            });
            builder.create().show();
        } else {
            toast("待结束的课堂不存在");
        }
    }


    /**
     * Replaces the bottom menu and panels with the text input and focuses it.
     */
    private void proc_to_text() {
        iv_to_voice.setImageResource(R.mipmap.icon_chat_voice_unsel);
        tv_to_voice.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));
        iv_to_more.setImageResource(R.mipmap.icon_chat_more_unsel);
        tv_to_more.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));

        bottom_menu.setVisibility(View.GONE);
        bottom_voice_container.setVisibility(View.GONE);
        bottom_more_container.setVisibility(View.GONE);
        v_mess_input.setVisibility(View.VISIBLE);
        et_mess.setFocusable(true);
        et_mess.setFocusableInTouchMode(true);
        et_mess.requestFocus();
        // The keyboard request is delayed 500 ms so it is made after the newly shown input has
        // taken focus.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(et_mess, 0);
            }
        },500);
    }

    /**
     * Shows the more panel under the bottom menu and marks only the "more" tab as selected.
     */
    private void proc_to_more() {
        iv_to_more.setImageResource(R.mipmap.icon_chat_more_sel);
        tv_to_more.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color2));

        iv_to_txt.setImageResource(R.mipmap.icon_chat_input_unsel);
        tv_to_txt.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));

        iv_to_voice.setImageResource(R.mipmap.icon_chat_voice_unsel);
        tv_to_voice.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));

        v_mess_input.setVisibility(View.GONE);
        bottom_voice_container.setVisibility(View.GONE);
        bottom_menu.setVisibility(View.VISIBLE);
        bottom_more_container.setVisibility(View.VISIBLE);

    }

    /**
     * Saves the scroll position of the list being left, restyles the two tabs, clears the tip dot
     * of the tab being opened, swaps the lists, refreshes the opened list and restores its saved
     * position.
     */
    private void proc_chg_channel(int channel) {
        switch (channel) {
            case R.id.v_direct_seeding: {
                // getFirstVisiblePosition is read before the list is hidden, while it still
                // reflects the user's scroll.
                chat_room_pos = listener_chat_listview.getFirstVisiblePosition();
                iv_direct_seeding_mess_tip.setVisibility(View.GONE);
                tv_direct_seeding.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));
                tv_direct_seeding.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getResources().getDimensionPixelSize(R.dimen.chatroom_text_size1));
                iv_direct_seeding_line.setVisibility(View.VISIBLE);
                tv_chat_room.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color3));
                tv_chat_room.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getResources().getDimensionPixelSize(R.dimen.chatroom_text_size2));
                iv_chat_room_line.setVisibility(View.INVISIBLE);
                current_channel = R.id.v_direct_seeding;
                listener_chat_listview.setVisibility(View.GONE);
                speaker_chat_listview.setVisibility(View.VISIBLE);
                speaker_chat_adapter.refreshUI(true, current_channel);
                speaker_chat_listview.setSelection(direct_seeding_pos);
            }
            break;
            case R.id.v_chat_room: {
                direct_seeding_pos = speaker_chat_listview.getFirstVisiblePosition();
                iv_chat_room_mess_tip.setVisibility(View.GONE);
                tv_chat_room.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));
                tv_chat_room.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getResources().getDimensionPixelSize(R.dimen.chatroom_text_size1));
                iv_chat_room_line.setVisibility(View.VISIBLE);
                tv_direct_seeding.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color3));
                tv_direct_seeding.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getResources().getDimensionPixelSize(R.dimen.chatroom_text_size2));
                iv_direct_seeding_line.setVisibility(View.INVISIBLE);
                current_channel = R.id.v_chat_room;
                speaker_chat_listview.setVisibility(View.GONE);
                listener_chat_listview.setVisibility(View.VISIBLE);
                listener_chat_adapter.refreshUI(true, current_channel);
                listener_chat_listview.setSelection(chat_room_pos);
            }
            break;
        }
    }

    /**
     * Switches the voice panel to recording, stops any voice playback and pauses the video so they
     * are not recorded, then starts the recorder and the one-second counter.
     */
    private void proc_start_record() {
        bottom_menu.setVisibility(View.GONE);
        tv_voice_tip.setVisibility(View.VISIBLE);
        // The speaker and guests see the tip from chat_room_voive_tip, since their recordings
        // restart by themselves at the limit; others see the 60-second limit text.
        if (mapp.getUserId_2() == speakerid || isGuest(mapp.getUserId_2())) {
            tv_voice_tip.setText(getString(R.string.chat_room_voive_tip));
        } else {
            tv_voice_tip.setText("单条语音最长录制60秒");
        }
        tv_cancle.setVisibility(View.VISIBLE);
        btn_send.setVisibility(View.GONE);
        btn_record.setVisibility(View.GONE);
        btn_stop.setVisibility(View.VISIBLE);
        btn_stop_bg.setBackgroundResource(R.drawable.voice_record);
        animationDrawable = (AnimationDrawable) btn_stop_bg.getBackground();
        animationDrawable.start();
        if (isplaying) {
            stop_play_voice();
        }
        if (m_is_playing_video){
            proc_play_pause();
        }
        voiceRecorder.startRecording("", String.valueOf(speakerid), _context_);
        // Sent at once, so the first tick shows 1 right away instead of after a second.
        handler.obtainMessage(HANDLER_VOICE_RECORDER_TIMER).sendToTarget();
    }

    /**
     * Moves the panel to the send state; the length the recorder returns is only logged, and
     * removing the tick freezes the counter at its value.
     */
    private void proc_stop_record() {
        tv_voice_tip.setText(getString(R.string.chat_room_voive_tip2));
        btn_stop.setVisibility(View.GONE);
        btn_record.setVisibility(View.GONE);
        btn_send.setVisibility(View.VISIBLE);
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
        if (voiceRecorder.isRecording()) {
            int m_voice_lenth = voiceRecorder.stopRecoding();
            logger.debug("录音长度：" + m_voice_lenth);
        }
        handler.removeMessages(HANDLER_VOICE_RECORDER_TIMER);
    }

    /**
     * Resets the voice panel to its idle state; unless cancelled, it sends the recorded file with
     * the counted seconds, and both paths reset the counter to 0.
     */
    private void proc_send_voice(boolean iscancle) {
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
        tv_voice_tip.setVisibility(View.GONE);
        bottom_menu.setVisibility(View.VISIBLE);
        tv_cancle.setVisibility(View.GONE);
        btn_stop.setVisibility(View.GONE);
        btn_send.setVisibility(View.GONE);
        btn_record.setVisibility(View.VISIBLE);
        tv_record_time.setText("0");
        tv_voice_tip.setText(getString(R.string.chat_room_voive_tip));
        if (!iscancle) {
            // The file path comes from the recorder after stopRecoding, so proc_stop_record must
            // run before this call.
            String m_voice_filepath = voiceRecorder.getVoiceFilePath();
            logger.debug("录音文件：" + m_voice_filepath);
            send_voice(m_voice_filepath, m_time_voice_record);
        } else {
            toast("取消发送语音");
            handler.removeMessages(HANDLER_VOICE_RECORDER_TIMER);
        }
        m_time_voice_record = 0;
    }

    /**
     * After confirmation it restores the voice panel, stops the recorder, and takes the cancel
     * path so nothing is sent.
     */
    private void proc_cancle_voice_record() {
        new AlertDialog.Builder(_container_).setTitle("取消当条语音录制？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                proc_to_voice();
                proc_stop_record();
                proc_send_voice(true);
            }
        }).create().show();
    }

    /**
     * Request code 1 returns a list of image paths under "imgs", and each one is sent by send_img.
     */
    private void proc_to_imgs() {
        Intent intent = new Intent(_context_, CImgsChooserActivity.class);
        intent.putExtra("class_from", getClass().getName());
        startActivityForResult(intent, 1);
    }

    /**
     * Rebuilds the face pager on every open, so the view list is cleared first to avoid adding the
     * pages twice.
     */
    private void proc_more_face() {
        gv_more.setVisibility(View.GONE);
        more_face_indicator.setVisibility(View.VISIBLE);
        more_face_indicator.getViewList().clear();
        // Page count rounds up; 8 faces at 8 per page make 8 % 8 = 0, so 8 / 8 = 1 page, while 10
        // faces would make 10 / 8 + 1 = 2 pages.
        int facepages = faces.size() % MORE_FACE_PAGE_COUNT == 0 ? faces.size() / MORE_FACE_PAGE_COUNT : faces.size() / MORE_FACE_PAGE_COUNT + 1;
        if (facepages != 0) {
            for (int i = 0; i < facepages; i++) {
                // Each page takes its slice of faces, with the end clamped to the list size; with
                // 10 faces the second page would be subList(8, 10).
                ZuvAdapter<Integer> more_face_adapter = new ZuvAdapter<Integer>(_context_, faces.subList(i * MORE_FACE_PAGE_COUNT, (i + 1) * MORE_FACE_PAGE_COUNT >= faces.size() ? faces.size() : (i + 1) * MORE_FACE_PAGE_COUNT), R.layout.activity_chat_room_more_face_item) {
                    @Override
                    public void convert(ZuvViewHolder holder, Integer faceicon) {
                        // Loads the raw resource through an android.resource URI built from the
                        // package name and the resource id.
                        holder.setImageResource(_container_, R.id.iv_face, "android.resource://" + getPackageName() + "/" + faceicon);
                    }
                };
                GridView gv_more_face = new GridView(_context_);
                gv_more_face.setNumColumns(4);
                gv_more_face.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                gv_more_face.setVerticalSpacing(10);
                gv_more_face.setHorizontalSpacing(10);
                gv_more_face.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
                gv_more_face.setAdapter(more_face_adapter);
                gv_more_face.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Integer faceid = (Integer) parent.getAdapter().getItem(position);
                        // The name is taken by the in-page position, which matches the face index
                        // on the first page.
                        String facename = face_names[position];
                        String facepath = "";
                        String faceicon = mapp.getImageSavePath(facename);
                        // Uses the saved copy if it already exists; otherwise the raw resource is
                        // first copied to the save path, and only an existing file is sent as an
                        // image.
                        facepath = StringUtils.NotEmpty(faceicon) && new File(faceicon).exists() ? faceicon : getFaceFile(faceid,facename);
                        if (StringUtils.NotEmpty(facepath) && new File(facepath).exists()) {
                            send_img(facepath);
                        } else {
                            toast("表情不存在");
                        }
                    }
                });
                more_face_indicator.getViewList().add(gv_more_face);
            }
        }
        more_face_indicator.show();
    }

    /**
     * Copies a raw resource to the app's image save path and returns that path, or an empty string
     * if reading or writing fails.
     */
    public String getFaceFile(int faceid,String facename) {
        String path = mapp.getImageSavePath(facename);
        logger.debug("face path="+path);
        InputStream is = null;
        FileOutputStream out = null;
        try {
            is = getResources().openRawResource(faceid);
            out = new FileOutputStream(new File(path));
            // Copies in 1 KB chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                out.flush();
            }
        }catch (IOException e){
            logger.error(e.getMessage(),e);
            path = "";
        } finally {
            // Each stream is closed in its own try, so a failure closing one still closes the
            // other.
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return path;
    }

    /**
     * Shows the voice panel under the bottom menu, marks only the voice tab as selected, and hides
     * the tip until recording starts.
     */
    private void proc_to_voice() {
        iv_to_voice.setImageResource(R.mipmap.icon_chat_voice_sel);
        tv_to_voice.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color2));


        iv_to_txt.setImageResource(R.mipmap.icon_chat_input_unsel);
        tv_to_txt.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));

        iv_to_more.setImageResource(R.mipmap.icon_chat_more_unsel);
        tv_to_more.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));

        tv_voice_tip.setText(getString(R.string.chat_room_voive_tip));
        tv_voice_tip.setVisibility(View.GONE);
        v_mess_input.setVisibility(View.GONE);
        bottom_more_container.setVisibility(View.GONE);
        bottom_menu.setVisibility(View.VISIBLE);
        bottom_voice_container.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses or expands the video area and pauses or resumes playback along with it.
     */
    private void proc_show_hide_video() {
        if (fl_video != null && iv_video_show != null) {
            if (fl_video.isShown()) {
                m_is_playing_video_continue = m_is_playing_video;
                fl_video.setVisibility(View.GONE);
                iv_video_show.setImageResource(R.mipmap.icon_chat_room_arrow_down);
                // Forcing the flag to true makes proc_play_pause take its pause branch whatever
                // the real state; the earlier state was saved just before this.
                m_is_playing_video = true;
                proc_play_pause();
            } else {
                fl_video.setVisibility(View.VISIBLE);
                iv_video_show.setImageResource(R.mipmap.icon_chat_room_arrow_up);
                // The video resumes only if it was playing when hidden and no voice is playing;
                // setting the flag to false selects the start branch.
                if (m_is_playing_video_continue && !isplaying) {
                    m_is_playing_video = false;
                    proc_play_pause();
                }
            }
        }
    }

    /**
     * Toggles on m_is_playing_video: starting seeks to the saved position and runs the one-second
     * clock, while pausing stores the seek bar position and stops the clock.
     */
    private void proc_play_pause() {
        if (!m_is_playing_video) {
            // A finished video starts again from 0.
            if (video_time_elapse >= m_video_duration) {
                video_time_elapse = 0;
            }
            seekbar_palyer.setProgress(video_time_elapse);
            v_video.seekTo(video_time_elapse);
            // Voice and video never play together; starting the video stops the voice, and
            // play_voice pauses the video.
            if (isplaying){
                stop_play_voice();
            }
            m_is_playing_video = true;
            iv_player_center.setVisibility(View.GONE);
            iv_player.setImageResource(R.mipmap.icon_video_pause);
            v_video.start();
            handler.obtainMessage(HANDLER_REFRESH_VIDEO_TIME).sendToTarget();
        } else {
            m_is_playing_video = false;
            iv_player_center.setVisibility(View.VISIBLE);
            iv_player.setImageResource(R.mipmap.icon_video_play);
            v_video.pause();
            // The seek bar value becomes the saved position, since the handler clock keeps the bar
            // in step.
            video_time_elapse = seekbar_palyer.getProgress();
            handler.obtainMessage(HANDLER_STOP_REFRESH_VIDEO_TIME).sendToTarget();
        }
    }

    /**
     * Starts the close request only for a non-zero forum; the task is kept so destroy_close_forum
     * can cancel it.
     */
    protected void execute_close_forum() {
        if (forumid != 0) {
            task_close_forum = new ProviderConnector<cn.selrilia.android.reslib.result.Result>(_context_, lstn_close_forum).execute();
        }
    }

    protected void destroy_close_forum() {
        if (task_close_forum != null) {
            logger.debug("runing : " + (task_close_forum.getStatus() == AsyncTask.Status.RUNNING));
            task_close_forum.cancel(true);
        }
    }

    /**
     * Cancels the logout, close and member tasks and stops the member Timer; the Timer is set to
     * null, so it is not used again.
     */
    @Override
    public void cancel_loaddata() {
        super.cancel_loaddata();
        _destroy_logout();
        destroy_close_forum();
        destroy_members();
        if (_timer != null) {
            _timer.cancel();
            _timer_task = null;
            _timer = null;
        }
    }

    /**
     * Schedules the member refresh at once and then every 30000 ms; the Timer thread only posts a
     * message, and the request starts on the handler's thread.
     */
    private void proc_updatemembers() {
        if (_timer_task == null) {
            _timer_task = new TimerTask() {

                @Override
                public void run() {
                    handler.obtainMessage(HANDLER_REFRESH_MEMBERS).sendToTarget();
                }
            };
            _timer.scheduleAtFixedRate(_timer_task, 0, 30000);
        }
    }

    /**
     * A zero forum id skips the request; otherwise a new task starts on each poll.
     */
    protected void execute_members() {
        if (forumid != 0) {
            task_members = new ProviderConnector<CurrUsersResult>(_context_, lstn_members).execute();
        }
    }

    protected void destroy_members() {
        if (task_members != null) {
            logger.debug("runing : " + (task_members.getStatus() == AsyncTask.Status.RUNNING));
            task_members.cancel(true);
        }
    }

    /**
     * The id is boxed to Long, because lstn_resource_item.preload casts its single argument to
     * long.
     */
    protected void execute_resource_item(long resid) {
        task_resource_item = new ProviderConnector<ResourceItem>(_context_, lstn_resource_item).execute(Long.valueOf(resid));
    }

    protected void destroy_resource_item() {
        if (task_resource_item != null)
            task_resource_item.cancel(true);
    }

    /**
     * Clears the stop flag each time the screen becomes visible again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        _stop_playing_ = false;
    }

    /**
     * The video resumes only when there is a saved position, the resume flag is set, and it is not
     * already playing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (video_time_elapse > 0 && m_is_resume_play && !m_is_playing_video) {
            proc_play_pause();
        }
    }

    /**
     * Pauses a playing video and notes it for onResume; voice keeps playing unless the screen is
     * on and the user left through leave, close or Home.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (m_is_playing_video) {
            m_is_resume_play = true;
            proc_play_pause();
        } else {
            m_is_resume_play = false;
        }
        if (power_manager.isScreenOn() && _stop_playing_ && isplaying) {
            logger.debug("停止语音播放");
            stop_play_voice();
        }
    }

    /**
     * Removes the chat listener, clears the room conversation's local messages, unregisters the
     * Home receiver, cancels the tasks and the Timer, and resets the video position.
     */
    @Override
    public void _destroy() {
        super._destroy();
        EMClient.getInstance().chatManager().removeMessageListener(messagelistener);
        // Passing true lets getConversation create the conversation if it does not exist, so
        // clearAllMessages has an object to work on.
        EMClient.getInstance().chatManager().getConversation(to_chat_username, EMConversation.EMConversationType.ChatRoom, true).clearAllMessages();
        unregisterReceiver(mHomeKeyEventReceiver);
        _destroy_logout();
        destroy_close_forum();
        destroy_members();
        video_time_elapse = 0;
        if (_timer != null) {
            _timer.cancel();
            _timer_task = null;
            _timer = null;
        }
    }

    /**
     * Back is always consumed and handled by proc_back; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            proc_back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles three results: picked images to send, the position and play state coming back from
     * full screen, and an article to share.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: {
                if (data != null) {
                    List<String> imgs = data.getStringArrayListExtra("imgs");
                    if (imgs != null && !imgs.isEmpty()) {
                        for (String img : imgs) {
                            send_img(img);
                        }
                    }
                }
            }
            break;
            case REQUEST_CODE_FULL_SCREEN: {
                if (data != null) {
                    video_time_elapse = data.getIntExtra("elapse_time", 0);
                    v_video.seekTo(video_time_elapse);
                    seekbar_palyer.setProgress(video_time_elapse);
                    // The full-screen result sets m_is_resume_play, so onResume resumes playback
                    // when the returned state was playing.
                    m_is_resume_play = data.getBooleanExtra("is_playing", false);
                }
            }
            break;
            // Missing extras give 0 or null; the fields go into send_article_mess.
            case REQUEST_CODE_ARTICLE_SEARCH:{
                if (data != null) {
                    toast("发送文章消息");
                    int resid = data.getIntExtra("resid",0);
                    String restitle = data.getStringExtra("restitle");
                    String resiconfile = data.getStringExtra("resiconfile");
                    int showstyle = data.getIntExtra("showstyle",0);
                    int doctype = data.getIntExtra("doctype",0);
                    logger.debug(resid+","+restitle+","+resiconfile+","+showstyle+","+doctype);
                    send_article_mess(resid,restitle,resiconfile,showstyle,doctype);
                }
            }
        }
    }
    /**
     * Watches for the system-dialog-close broadcast; its "reason" extra tells a Home press apart
     * from the recent-apps key.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                //获取android多任务键值
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // Home sets the stop flag so the following onStop stops voice playback; recent
                // apps changes nothing.
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    //表示按了home键，即将home到桌面
                    _stop_playing_ = true;
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    //表示长按home键，显示最近使用的程序列表
                }
            }
        }
    };

    /**
     * Countdown for the player controls; its ticks only log, and when it finishes the controls
     * hide and the field is cleared, so the next touch can start a new one.
     */
    private class TimeDown extends CountDownTimer {

        public TimeDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            logger.debug("onTick");
        }

        @Override
        public void onFinish() {
            logger.debug("onFinish");
            if (ll_player_ctrl.isShown()) {
                ll_player_ctrl.setVisibility(View.GONE);
                if (m_time_down != null) {
                    m_time_down.cancel();
                    m_time_down = null;
                }
            }
        }
    }

    /**
     * Plays one voice message; view is the bubble icon to animate, or null for auto-play. Tapping
     * the voice that is playing stops it and turns off continuous play.
     */
    private void play_voice(final EMMessage message, final View view) {
        try {
            if (m_is_playing_video) {
                proc_play_pause();
            }
            // Stops the current voice before anything else; the same message id means a
            // toggle-off, so the method returns without playing.
            if (isplaying) {
                stop_play_voice();
                if (message != null && mess_playing != null && message.getMsgId().equals(mess_playing.getMsgId())) {
                    mess_playing = null;
                    is_continuous_playing = false;
                    return;
                }
            }
            media_player = new MediaPlayer();
            String voicepath = "";
            if (message != null) {
                message.setUnread(false);
                // Marks the message as read and refreshes the current list without scrolling
                // (false) when the message belongs to this room.
                if (message.getTo().equals(to_chat_username)) {
                    switch (current_channel) {
                        case R.id.v_direct_seeding: {
                            speaker_chat_adapter.refreshUI(false, current_channel);
                        }
                        break;
                        case R.id.v_chat_room:{
                            listener_chat_adapter.refreshUI(false,current_channel);
                        }
                        break;
                    }
                }
                EMVoiceMessageBody voicebody = (EMVoiceMessageBody) message.getBody();
                // Own messages and received messages that downloaded play from the local file; in
                // progress or failed ones leave the path empty, and a failed one starts its
                // download again in the background, then refreshes the list.
                if (message.direct() == EMMessage.Direct.SEND) {
                    voicepath = voicebody.getLocalUrl();
                } else if (message.status() == EMMessage.Status.SUCCESS) {
                    voicepath = voicebody.getLocalUrl();
                } else if (message.status() == EMMessage.Status.INPROGRESS) {
                    toast("正在下载语音，请稍后再播放");
                } else if (message.status() == EMMessage.Status.FAIL) {
                    toast("正在下载语音，请稍后再播放");
                    //如果语音不存在，开启线程下载语音
                    new AsyncTask<Void, Void, Void>(){

                        @Override
                        protected Void doInBackground(Void... params) {
                            EMClient.getInstance().chatManager().downloadAttachment(message);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            switch (current_channel) {
                                case R.id.v_direct_seeding: {
                                    speaker_chat_adapter.refreshUI(true, current_channel);
                                }
                                break;
                                case R.id.v_chat_room:{
                                    listener_chat_adapter.refreshUI(true,current_channel);
                                }
                                break;
                            }
                        }
                    }.execute();
                }
            }

            // An empty or missing path releases the new player and returns before isplaying is
            // set.
            if (StringUtils.IsEmpty(voicepath) || !new File(voicepath).exists()) {
                toast("播放的语音不存在");
                media_player.release();
                media_player = null;
                return;
            }
            media_player.setDataSource(voicepath);
            // prepare blocks until the local file is ready, so start can follow at once.
            media_player.prepare();
            media_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback ends the player is released, and for a speaker-side message
                    // the scan looks for the next received speaker or guest voice after
                    // current_pos.
                    media_player.release();
                    media_player = null;
                    stop_play_voice();
                    mess_playing = null;
                    long current_mess_from = Long.parseLong(message.getFrom());
                    if (current_mess_from == speakerid || isGuest(current_mess_from)) {
                        // The post-increment compares the old index and then moves past it; with
                        // current_pos 3 and 5 items, 3 < 5, and the scan starts at 4.
                        if (current_pos++ < speaker_chat_adapter.getCount()) {
                            for (int i = current_pos; i < speaker_chat_adapter.getCount(); i++) {
                                EMMessage mess = (EMMessage) speaker_chat_adapter.getItem(current_pos);
                                long mess_from = Long.parseLong(mess.getFrom());
                                if (is_continuous_playing && mess.getType() == EMMessage.Type.VOICE && mess.direct() == EMMessage.Direct.RECEIVE && (mess_from == speakerid || isGuest(mess_from))) {
                                    next_voice_mess = mess;
                                    break;
                                }
                                current_pos++;
                            }
                            // A found voice plays at once and the field is cleared; with none
                            // found, or at the end of the list, current_pos goes back to 0.
                            if (next_voice_mess != null) {
                                logger.debug("继续播放语音:" + next_voice_mess.getMsgId());
                                play_voice(next_voice_mess, null);
                                next_voice_mess = null;
                            }else {
                                current_pos = 0;
                                next_voice_mess = null;
                            }
                        } else {
                            current_pos = 0;
                            next_voice_mess = null;
                        }
                    }
                }
            });
            // State is set before start, so a tap that comes during playback sees isplaying and
            // mess_playing.
            isplaying = true;
            mess_playing = message;
            media_player.start();
            showAnimation(view);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Stops the bubble animation, resets the icon for the message's direction, stops and releases
     * the player, and clears isplaying.
     */
    private void stop_play_voice() {
        if (voiceAnimation != null) {
            voiceAnimation.stop();
        }
        if (voiceIconView != null) {
            if (mess_playing.direct() == EMMessage.Direct.RECEIVE) {
                voiceIconView.setImageResource(R.mipmap.icon_receive_voice_playing);
            } else {
                voiceIconView.setImageResource(R.mipmap.icon_sent_voice_playing);
            }
        }
        if (media_player != null) {
            media_player.stop();
            media_player.release();
        }
        isplaying = false;
    }

    /**
     * With a null view, as in auto-play, nothing is animated; otherwise the bubble gets the
     * incoming or outgoing animated drawable.
     */
    private void showAnimation(View view) {
        if (view == null) {
            return;
        }
        voiceIconView = (ImageView) view;
        if (mess_playing.direct() == EMMessage.Direct.RECEIVE) {
            voiceIconView.setImageResource(R.drawable.voice_from_icon);
            voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        } else {
            voiceIconView.setImageResource(R.drawable.voice_to_icon);
            voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        }
        voiceAnimation.start();
    }

    /**
     * A null event, message or view is ignored; otherwise continuous play is turned on again and
     * playback starts at the event's list position.
     */
    public void onEventMainThread(PlayVoiceEvent event) {
        if (event == null || event.getMessage() == null || event.getView() == null) {
            return;
        }
        is_continuous_playing = true;
        current_pos = event.getCurrent_pos();
        play_voice(event.getMessage(), event.getView());
    }
    /**
     * An id of 0 shows a "not found" toast; any other id loads the resource details and opens it.
     */
    public void onEventMainThread(OpenResEvent event){
        if(event.getResid()!=0) {
            execute_resource_item(event.getResid());
        }else {
            toast("资源不存在");
        }
    }

}

/*
 * Runs a live lecture chat room screen. It shows the speaker's header, an optional video with its
 * own play clock, and a message list backed by SpeakerAdapter. Users send text, press-to-talk
 * voice and image messages to one chat room through EMClient, and tap voice messages to play them.
 * Every 30 seconds a Timer asks the server for the online count, and the speaker or a manager can
 * end the lecture with a status update. A single Handler brings all background events back to the
 * UI thread: incoming messages, member polls, video clock ticks and recorder volume levels.
 * Starting video playback stops voice playback, and the reverse also holds.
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
import android.view.inputmethod.InputMethodManager;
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
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.adapter.SpeakerAdapter;
import cn.selrilia.android.reslib.ui.result.CurrUsersResult;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import com.bumptech.glide.Glide;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on CBaseFragmentActivity for mapp, _context_, _container_, getView, toast and the logon
 * helpers used throughout, and overrides its prev, find, rend, bind and post hooks.
 */
public class ChatRoomSpeakerActivity extends CBaseFragmentActivity{

    //消息界面的操作方法
    private ListView chat_listview;
    private EditText et_send_txt;

    private static final Logger logger= LoggerFactory.getLogger(ChatRoomSpeakerActivity.class);
    /**
     * Request code for CVideoFullScreenActivity; onActivityResult reads "elapse_time" and
     * "is_playing" back under this code, while the image chooser uses the literal 1.
     */
    public static final int REQUEST_CODE_FULL_SCREEN = 3;
    /**
     * Set when the home key is pressed, when leaving the room, or when the forum is closed; onStop
     * stops voice playback only while this is true, and onStart clears it again.
     */
    private boolean _stop_playing_=false;//是否需要停止语音播放标识
    /**
     * Becomes true when onStop paused a playing video or when the full-screen player reports it
     * was playing; onResume restarts the video only if this is true and the position is above
     * zero.
     */
    private boolean m_is_resume_play=false;//是否为从全屏播放返回的

    //语音录音消息的元素
    private EMChatRoomManager m_chatroon_manager;
    /**
     * ll_press_to_speak and ll_txt are the two input bars; proc_to_text and proc_to_voice each
     * show one of them and hide the other.
     */
    private View ll_press_to_speak, recording_container;
    private TextView press_to_speak, tv_mic_hint;
    private InputMethodManager imm;
    /**
     * Six recorder volume frames, filled in prev; the handler's default branch picks one by
     * clamping the message code to indexes 0 to 5.
     */
    private Drawable[] mic_imgs;
    private ImageView mic_img, iv_voice_to_text, iv_text_to_imgs;
    private View ll_txt;
    /**
     * The voice message now playing, or null; play_voice compares its id with a newly tapped
     * message so that a second tap on the same message only stops it, and stop_play_voice reads
     * its direction to reset the icon.
     */
    private EMMessage mess_playing;

    //顶部元素
    private View fl_video;
    private ImageView iv_header;
    private TextView tv_teacher_name, tv_member_num;

    /**
     * Speaker's user id from "forum_speaker_id", 0 when absent; rend compares it with the current
     * user to offer the close button, and it is also the second argument to startRecording.
     */
    private long speakerid;
    /**
     * Chat room id from "forum_chatroom_id"; every outgoing message uses it as the receipt, and it
     * is also used when leaving the room and when clearing the local conversation.
     */
    private String to_chat_username;
    private String speaker_logo, speaker_nick;
    private boolean has_video;
    /**
     * When video_m3u8_url is non-empty it is used; otherwise the other URL is used, both in
     * videoLoad and in the full-screen intent.
     */
    private String video_m3u8_url, video_mp4_url;
    private SpeakerAdapter chat_adapter;
    private VoiceRecorder voiceRecorder;
    private MediaPlayer media_player;
    /**
     * Created in rend as a SafeHandler; the recorder, the Timer task, the chat listener and the
     * video clock all post to it, so it must exist before any of them runs.
     */
    protected Handler handler;
    private PowerManager power_manager;
    /**
     * Lecture id from "forum_id"; 0 makes execute_members, execute_close_forum and
     * proc_close_chatroom skip their requests.
     */
    private long forumid;//讲座id
    private TitleBar _titlebar_;


    /**
     * Handed to SpeakerAdapter; when the adapter calls tokenValid, the local session is logged out
     * and the logon screen is shown.
     */
    private SpeakerAdapter.CheckTokenListener m_check_token_listener = new SpeakerAdapter.CheckTokenListener() {
        @Override
        public void tokenValid() {
            _execute_logout();
            UserLogonShow();
        }
    };

    /**
     * Reads every launch parameter from the intent and sets up system services. The home-key
     * receiver registered here is unregistered in _destroy, so the two calls have to stay paired.
     */
    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_chat_room_speaker);

        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));//注册监听home键广播事件

        imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        power_manager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        m_chatroon_manager=EMClient.getInstance().chatroomManager();

        // The frame order matters: index 0 is the quietest level and index 5 the loudest, as the
        // handler reports them.
        mic_imgs=new Drawable[]{
                ContextCompat.getDrawable(_context_,R.mipmap.icon_chat_record1),
                ContextCompat.getDrawable(_context_,R.mipmap.icon_chat_record2),
                ContextCompat.getDrawable(_context_,R.mipmap.icon_chat_record3),
                ContextCompat.getDrawable(_context_,R.mipmap.icon_chat_record4),
                ContextCompat.getDrawable(_context_,R.mipmap.icon_chat_record5),
                ContextCompat.getDrawable(_context_,R.mipmap.icon_chat_record6)
        };

        speakerid=getIntent().getLongExtra("forum_speaker_id", 0);
        forumid=getIntent().getLongExtra("forum_id", 0);
        to_chat_username=getIntent().getStringExtra("forum_chatroom_id");
        speaker_logo=getIntent().getStringExtra("class_member_speaker_logo");
        speaker_nick=getIntent().getStringExtra("class_member_speaker_nick");
        has_video=getIntent().getBooleanExtra("class_has_video",false);
        video_m3u8_url=getIntent().getStringExtra("class_m3u8_video_url");
        video_mp4_url=getIntent().getStringExtra("class_mp4_video_type");
    }

    /**
     * Looks up every view into fields; rend and bind dereference these fields directly, so they
     * need this to have run first.
     */
    @Override
    public void find() {
        _titlebar_= (TitleBar) getView(R.id.title_bar);
        fl_video=getView(R.id.fl_video);
        ll_player_ctrl=getView(R.id.ll_player_ctrl);
        v_video=(VideoView)getView(R.id.v_video);
        iv_player_center=(ImageView)getView(R.id.iv_player_center);
        iv_player=(ImageView)getView(R.id.iv_player);
        iv_full_screen=(ImageView)getView(R.id.iv_full_screen);
        tv_time_elapse=(TextView)getView(R.id.tv_time_elapse);
        tv_time_total=(TextView)getView(R.id.tv_time_total);
        seekbar_palyer=(SeekBar)getView(R.id.seekbar_player);

        ll_press_to_speak=getView(R.id.ll_press_to_speak);
        press_to_speak=(TextView)getView(R.id.press_to_speak);
        recording_container=getView(R.id.recording_container);
        mic_img=(ImageView)getView(R.id.iv_mic);
        tv_mic_hint=(TextView)getView(R.id.recording_hint);

        ll_txt=getView(R.id.ll_txt);
        et_send_txt=(EditText)getView(R.id.et_send_txt);
        iv_text_to_imgs=(ImageView)getView(R.id.iv_text_to_imgs);

        chat_listview=(ListView)getView(R.id.chat_list);
        iv_voice_to_text=(ImageView)getView(R.id.iv_voice_to_text);

        iv_header=(ImageView)getView(R.id.iv_header);
        tv_teacher_name=(TextView)getView(R.id.tv_teacher_name);
        tv_member_num=(TextView)getView(R.id.tv_member_num);
    }

    /**
     * Fills the header, creates the adapter, handler and recorder, and prepares the video when one
     * is present.
     */
    @Override
    public void rend() {
        if(mapp.getUserId_2()==speakerid){
            _titlebar_.setVisibility(View.VISIBLE,View.VISIBLE);
            _titlebar_.setBtnRight(R.string.close);
        }else{
            _titlebar_.setVisibility(View.VISIBLE,View.GONE);
        }

        // Overrides the visibility chosen just above. Because && binds tighter than ||, this reads
        // (id != 0 && id == speakerid) || isManager(id). For example, with user id 0 and speakerid
        // 0 the first clause is false, so the right button stays hidden unless 0 is in the manager
        // list.
        _titlebar_.setVisibility(View.VISIBLE,mapp.getUserId_2()!=0&&mapp.getUserId_2()==speakerid||isManager(mapp.getUserId_2()) ?View.VISIBLE:View.GONE);
        _titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
        _titlebar_.setTitleText(R.string.discover_classroom);
        _titlebar_.setBackgroundColor(ContextCompat.getColor(_context_,R.color.discover_class_bg_color1));

        // When the logo is empty nothing is loaded, so the layout's own image stays; a failed load
        // shows the default user icon.
        if(StringUtils.NotEmpty(speaker_logo)){
            String user_logo = mapp.getImageURL(speaker_logo,1);
            Glide.with(_container_)
                    .load(user_logo)
                    .error(R.mipmap.icon_logo_user_default)
                    .into(iv_header);
        }
        tv_teacher_name.setText(String.valueOf(new StringBuilder("主讲人：")
                .append(StringUtils.NotEmpty(speaker_nick) ? speaker_nick : "未知")));

        // The adapter starts with an empty list and refreshAdapter(true) loads the room's
        // messages; incoming ones are added later through the handler.
        chat_adapter=new SpeakerAdapter(_context_,_container_, mapp,m_check_token_listener,chat_listview,new ArrayList(),
                forumid,speakerid,to_chat_username);
        // 设置adapter
        chat_listview.setAdapter(chat_adapter);
        chat_adapter.refreshAdapter(true);

        // The handler has to be built before VoiceRecorder, because the recorder posts its volume
        // levels to it.
        handler=new ViewRenderFragmentActivity.SafeHandler(_container_,handlerlistener);
        voiceRecorder = new VoiceRecorder(handler);

        // 显示视频
        if (has_video) {
            fl_video.setVisibility(View.VISIBLE);
            videoLoad();
        } else {
            fl_video.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches all listeners. The chat message listener added here is removed in _destroy.
     */
    @Override
    public void bind() {
        _titlebar_.setBtnLeftOnclickListener(clicklistener);
        _titlebar_.setBtnRightOnclickListener(clicklistener);
        EMClient.getInstance().chatManager().addMessageListener(messagelistener);

        iv_voice_to_text.setOnClickListener(clicklistener);
        iv_text_to_imgs.setOnClickListener(clicklistener);
        tv_teacher_name.setOnClickListener(clicklistener);
        iv_header.setOnClickListener(clicklistener);

        // A tap on the video area toggles the controls bar. Showing it starts a 5-second TimeDown
        // whose onFinish hides it again, and hiding it by hand cancels that countdown. Returning
        // false lets the touch carry on to other handlers.
        fl_video.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(ll_player_ctrl.isShown()){
                    if(m_time_down!=null){
                        m_time_down.cancel();
                        m_time_down=null;
                    }
                    ll_player_ctrl.setVisibility(View.GONE);
                }else{
                    if(m_time_down==null){
                        m_time_down=new TimeDown(5000,1000);
                        m_time_down.start();
                    }
                    ll_player_ctrl.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        v_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Duration is in milliseconds and is formatted as HH:MM:SS. For example, 3725000
                // ms is 3725 s, which gives hour 1 → "01", minute 62 % 60 = 2 → "02", and second 5
                // → "05", so the label reads "01:02:05". Hours of 100 or more print as three
                // digits.
                m_video_duration=mp.getDuration();
                String mHour = m_video_duration / 1000 / 60 / 60 < 10 ? "0"
                        + m_video_duration / 1000 / 60 / 60 : m_video_duration / 1000 / 60 / 60
                        + "";
                String mini = m_video_duration / 1000 / 60 % 60 < 10 ? "0"
                        + m_video_duration / 1000 / 60 % 60 : m_video_duration / 1000 / 60 % 60 + "";
                String mSecond = m_video_duration / 1000 % 60 < 10 ? "0"
                        + m_video_duration / 1000 % 60 : m_video_duration / 1000 % 60 + "";
                tv_time_total.setText(String.valueOf(new StringBuilder(mHour).append(":").append(mini).append(":").append(mSecond)));
                // The seek bar works in milliseconds, and its progress is restored from
                // video_time_elapse, so a position set before preparation, such as one returned
                // from full screen, is kept.
                seekbar_palyer.setMax(m_video_duration);
                seekbar_palyer.setProgress(video_time_elapse);
            }
        });

        // Nothing happens on completion; the end of playback is handled by the handler clock,
        // which clamps at m_video_duration and pauses.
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
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is applied only when the thumb is released, not while dragging. The new
                // position becomes the clock's base and is clamped to the duration before it is
                // formatted like the total time.
                v_video.seekTo(seekBar.getProgress());
                video_time_elapse=seekBar.getProgress();
                if (video_time_elapse >= m_video_duration) {
                    video_time_elapse = m_video_duration;
                }
                String mHour = video_time_elapse / 1000 / 60 / 60 < 10 ? "0" + video_time_elapse / 1000
                        / 60 / 60 : video_time_elapse / 1000 / 60 / 60 + "";
                String mini = video_time_elapse / 1000 / 60 % 60 < 10 ? "0" + video_time_elapse / 1000 / 60 % 60
                        : video_time_elapse / 1000 / 60 % 60 + "";
                String mSecond = video_time_elapse / 1000 % 60 < 10 ? "0" + video_time_elapse / 1000 % 60
                        : video_time_elapse / 1000 % 60 + "";
                tv_time_elapse.setText(String.valueOf(new StringBuilder(mHour).append(":").append(mini).append(":").append(mSecond)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // Any touch on the message list returns to voice input and hides the keyboard. Returning
        // false keeps list scrolling and item taps working.
        chat_listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                proc_to_voice();
                return false;
            }
        });

        press_to_speak.setOnTouchListener(touchlistener);
        et_send_txt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the Enter key-down is acted on, and it is consumed even when the text is
                // empty, so Enter never reaches the field. Other keys pass through.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String send_text=et_send_txt.getText().toString();
                    if(StringUtils.NotEmpty(send_text)){
                        send_text(send_text);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Starts the periodic online-member count once all views and the handler exist.
     */
    @Override
    public void post() {
        proc_updatemembers();
    }

    /**
     * Releases everything that outlives the screen: the chat listener, the room's locally stored
     * messages, the home-key receiver, the pending HTTP tasks and the member Timer.
     */
    @Override
    public void _destroy() {
        super._destroy();

        EMClient.getInstance().chatManager().removeMessageListener(messagelistener);
        // getConversation is called with true so that a conversation object is returned for
        // clearAllMessages even if none was stored yet.
        EMClient.getInstance().chatManager().getConversation(to_chat_username, EMConversation.EMConversationType.ChatRoom, true).clearAllMessages();
        unregisterReceiver(mHomeKeyEventReceiver);//取消监听home键广播事件

        _destroy_logout();
        destroy_close_forum();
        destroy_members();

        video_time_elapse=0;
        // A cancelled java.util.Timer cannot schedule again, so the Timer and its task are both
        // cleared along with it.
        if(_timer!=null){
            _timer.cancel();
            _timer_task=null;
            _timer=null;
        }
    }

    /**
     * Does the same task and Timer cleanup as _destroy, but leaves the chat listener and the
     * receiver registered.
     */
    @Override
    public void cancel_loaddata() {
        super.cancel_loaddata();

        _destroy_logout();
        destroy_close_forum();
        destroy_members();
        if(_timer!=null){
            _timer.cancel();
            _timer_task=null;
            _timer=null;
        }
    }

    /**
     * Clearing the flag here means the next onStop stops voice only if a home press, a leave or a
     * close sets it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        _stop_playing_=false;
    }

    /**
     * Resumes video that onStop paused or that full screen reported as playing. A stored position
     * of 0 does not trigger a resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(video_time_elapse>0&&m_is_resume_play&&!m_is_playing_video){
            proc_play_pause();
        }
    }

    /**
     * Pauses a playing video and remembers to resume it. Voice playback is stopped only if the
     * screen is on, the stop flag is set and voice is playing, so when the screen is off at this
     * point the voice keeps playing.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(m_is_playing_video){
            m_is_resume_play=true;
            proc_play_pause();
        }else{
            m_is_resume_play=false;
        }


        if(power_manager.isScreenOn() && _stop_playing_&& isplaying){
            logger.debug("停止语音播放");
            stop_play_voice();
        }
    }

    /**
     * Back is always consumed here and routed to proc_back, which either leaves text mode or asks
     * before leaving the room.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            proc_back();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Android delivers this result before onResume, so values restored here are in place when
     * onResume decides whether to restart the video.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the image chooser. Each returned path is sent as its own image message, and
        // the screen then switches to text input even when nothing was picked.
        if(requestCode==1){
            if(data!=null){
                List<String> imgs=data.getStringArrayListExtra("imgs");
                if(imgs!=null&&!imgs.isEmpty()){
                    for(String img : imgs){
                        send_img(img);
                    }
                }
            }
            proc_to_text();
        }else if(requestCode==REQUEST_CODE_FULL_SCREEN){
            // Restores the full-screen player's position into both the VideoView and the seek bar,
            // and stores its playing state for onResume to act on.
            if(data!=null){
                video_time_elapse=data.getIntExtra("elapse_time",0);
                v_video.seekTo(video_time_elapse);
                seekbar_palyer.setProgress(video_time_elapse);
                m_is_resume_play=data.getBooleanExtra("is_playing",false);
            }
        }
    }

    /**
     * Loads the manager id list stored under "class_managers"/"managers" in mapp. Each int is
     * widened to long for the comparison. A missing or empty list gives false.
     */
    private boolean isManager(long userid){
        boolean is_manager=false;
        int[] mangerids=(int[])mapp.VarLoad("class_managers","managers");
        if(mangerids==null||mangerids.length==0) return is_manager;
        for(int managerid:mangerids){
            if(managerid==userid){
                return true;
            }
        }
        return is_manager;
    }

    /**
     * Asks for confirmation before leaving. On confirm, the room is left and the screen finishes
     * only when the room id is non-empty; otherwise the dialog just closes.
     */
    private void proc_leave_chatroom(){
        new android.app.AlertDialog.Builder(_container_).setTitle("您确定要离开讲堂吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(StringUtils.NotEmpty(to_chat_username)){
                            // Setting the flag before finish lets the onStop that follows stop any
                            // voice still playing.
                            _stop_playing_=true;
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
     * Builds a room text message, adds it to the adapter so it shows at once, and then sends it.
     * SDK callbacks may run off the UI thread, so they switch back with runOnUiThread before
     * touching the adapter. After sending, the field is cleared and the screen returns to voice
     * input.
     */
    private void send_text(String content){
        // Callers already check NotEmpty, so this only guards direct calls; an empty string sends
        // nothing.
        if(content.length()>0){
            EMMessage message=EMMessage.createSendMessage(EMMessage.Type.TXT);
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    logger.debug("send success");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("消息发送成功");
                            chat_adapter.refreshAdapter(true);
                        }
                    });
                }

                @Override
                public void onError(int i, String s) {
                    logger.debug("send fail");
                    // Error code 201 goes to UserLogonElsewhere without a toast or refresh; every
                    // other error shows a failure toast and reloads the list.
                    if(i==201){
                        UserLogonElsewhere();
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast("消息发送失败");
                                chat_adapter.refreshAdapter(true);
                            }
                        });
                    }
                }

                @Override
                public void onProgress(int i, String s) {
                }
            });
            message.setChatType(EMMessage.ChatType.ChatRoom);
            EMTextMessageBody txtBody=new EMTextMessageBody(content);
            message.addBody(txtBody);
            message.setReceipt(to_chat_username);
            User user=mapp.getUser_2();
            // Sender logo and nickname travel as message attributes, each falling back to "" when
            // there is no user or the field is empty; send_voice and send_img set the same two
            // keys.
            message.setAttribute("user_logo_url",user!=null&&StringUtils.NotEmpty(user.getHeadFile()) ? user.getHeadFile() : "");
            message.setAttribute("user_nick",user!=null&&StringUtils.NotEmpty(user.getNickName())?user.getNickName():"");

            chat_adapter.add(message);
            chat_adapter.notifyDataSetChanged();
            chat_listview.setSelection(chat_adapter.getCount() - 1);

            EMClient.getInstance().chatManager().sendMessage(message);
            et_send_txt.setText("");
            proc_to_voice();
        }
    }

    /**
     * Sends a recorded file as a voice message; a missing file sends nothing. Any exception while
     * building or sending is logged and swallowed, so a failure before chat_adapter.add leaves the
     * list unchanged.
     */
    private void send_voice(String filePath, String length) {
        File file = new File(filePath);
        if (file.exists()) {
            try{
                EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
                message.setChatType(EMMessage.ChatType.ChatRoom);
                message.setReceipt(to_chat_username);
                // The length arrives as a string; touchlistener builds it with String.valueOf from
                // a positive int, so parseInt gets a valid number from that path.
                int len = Integer.parseInt(length);
                EMVoiceMessageBody body = new EMVoiceMessageBody(new File(filePath), len);
                message.addBody(body);
                User user=mapp.getUser_2();
                message.setAttribute("user_logo_url",user!=null&&StringUtils.NotEmpty(user.getHeadFile()) ? user.getHeadFile() : "");
                message.setAttribute("user_nick",user!=null&&StringUtils.NotEmpty(user.getNickName())?user.getNickName():"");

                message.setMessageStatusCallback(new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast("消息发送成功");
                                chat_adapter.refreshAdapter(true);
                            }
                        });
                    }

                    @Override
                    public void onError(int i, String s) {
                        logger.debug("send fail:"+s);
                        if(i==201){
                            UserLogonElsewhere();
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toast("消息发送失败");
                                    chat_adapter.refreshAdapter(true);
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(int i, String s) {
                    }
                });
                chat_adapter.add(message);
                chat_adapter.notifyDataSetChanged();
                chat_listview.setSelection(chat_adapter.getCount() - 1);
                EMClient.getInstance().chatManager().sendMessage(message);
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }
        }
    }

    /**
     * Sends one picked image to the room. It follows the same show-then-send order as send_text,
     * but its error callback has no separate 201 case.
     */
    private void send_img(String imgpath){
        if(StringUtils.NotEmpty(imgpath)){
            EMMessage message=EMMessage.createSendMessage(EMMessage.Type.IMAGE);
            message.setChatType(EMMessage.ChatType.ChatRoom);
            message.setReceipt(to_chat_username);
            User user=mapp.getUser_2();
            message.setAttribute("user_logo_url",user!=null&&StringUtils.NotEmpty(user.getHeadFile()) ? user.getHeadFile() : "");
            message.setAttribute("user_nick",user!=null&&StringUtils.NotEmpty(user.getNickName())?user.getNickName():"");
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("消息发送成功");
                            chat_adapter.refreshAdapter(true);
                        }
                    });
                }

                @Override
                public void onError(int i, String s) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("消息发送失败");
                            chat_adapter.refreshAdapter(true);
                        }
                    });
                }

                @Override
                public void onProgress(int i, String s) {
                }
            });
            EMImageMessageBody imgBody=new EMImageMessageBody(new File(imgpath));
            message.addBody(imgBody);
            chat_adapter.add(message);
            chat_adapter.notifyDataSetChanged();
            chat_listview.setSelection(chat_adapter.getCount() - 1);
            EMClient.getInstance().chatManager().sendMessage(message);
        }
    }

    /**
     * Ends the lecture: loading runs off the UI thread and sends a PUT JSON request to
     * /forum/{forumid}/status, and render then handles the parsed Result.
     */
    private Listener<cn.selrilia.android.reslib.result.Result> lstn_close_forum = new Listener<cn.selrilia.android.reslib.result.Result>() {
        @Override
        public void preload(Object... params) throws ZuvException {
        }

        @Override
        public cn.selrilia.android.reslib.result.Result loading() throws ZuvException {
            String _url = mapp.getApisURL("/forum/"+forumid+"/status");
            Map<String, Object> _params = new TreeMap<String, Object>();
            // The status code 3 is sent together with the display message "已结束".
            _params.put("status",3);
            _params.put("statusmsg","已结束");

            ProviderCaller<cn.selrilia.android.reslib.result.Result> caller = mapp.getCaller();
            return caller.put_json(_url, _params,cn.selrilia.android.reslib.result.Result.class);
        }

        @Override
        public void render(cn.selrilia.android.reslib.result.Result result) {
            // A null result does nothing. An invalid token logs out and closes the screen only if
            // UserLogonShow returns true. Success shows a toast and closes. Any other outcome
            // leaves the screen open without a message.
            if (result!=null) {
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                    _stop_playing_=true;
                    ChatRoomSpeakerActivity.this.finish();
                }else if(result.isSuccess()){
                    toast("成功关闭课程");
                    _stop_playing_=true;
                    ChatRoomSpeakerActivity.this.finish();
                }
            }
        }
    };

    /**
     * When the text bar is showing, the first back press only returns to voice input; the leave
     * dialog appears on the next press.
     */
    private void proc_back() {
        if(ll_txt!=null&&ll_txt.isShown()){
            proc_to_voice();
        }else {
            proc_leave_chatroom();
        }
    }

    /**
     * Only the speaker's right title button reaches this. It asks for confirmation before sending
     * the close request, and with forumid 0 it just reports that there is no lecture to end.
     */
    private void proc_close_chatroom(){
        if(forumid!=0){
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
        }else{
            toast("待结束的课堂不存在");
        }
    }


    /**
     * Dispatches every message posted to the handler. The four named codes are matched first, so
     * any other code is read as a recorder volume level.
     */
    private ViewRenderHandlerListener handlerlistener=new ViewRenderHandlerListener() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Incoming messages are appended and the list scrolls to the last item. A null
                // list is ignored.
                case HANDLER_REFRSH_MESSES:{
                    if(msg.obj!=null){
                        chat_adapter.addAll((List)msg.obj);
                        chat_adapter.notifyDataSetChanged();
                        chat_listview.setSelection(chat_adapter.getCount() - 1);
                    }
                }break;
                case HANDLER_REFRESH_MEMBERS:{
                    execute_members();
                }break;
                // This is the video clock: each message adds 1000 ms and posts the next one 1 s
                // later, so the elapsed time comes from these ticks, not from the VideoView. For
                // example, with elapsed 5000 and duration 5500, one tick gives 6000 and shows
                // 00:00:06; the next sees 6000 >= 5500, clamps to 5500, shows 00:00:05, stops
                // rescheduling and pauses playback.
                case HANDLER_REFRESH_VIDEO_TIME: {
                    if (video_time_elapse >= m_video_duration) {
                        video_time_elapse = m_video_duration;
                        String mHour = video_time_elapse / 1000 / 60 / 60 < 10 ? "0"
                                + video_time_elapse / 1000 / 60 / 60 : video_time_elapse / 1000 / 60 / 60
                                + "";
                        String mini = video_time_elapse / 1000 / 60 % 60 < 10 ? "0" + video_time_elapse / 1000
                                / 60 % 60 : video_time_elapse / 1000 / 60 % 60 + "";
                        String mSecond = video_time_elapse / 1000 % 60 < 10 ? "0" + video_time_elapse / 1000
                                % 60 : video_time_elapse / 1000 % 60 + "";

                        tv_time_elapse.setText(String.valueOf(new StringBuilder(mHour).append(":").append(mini).append(":").append(mSecond)));

                        if (m_is_playing_video) {
                            proc_play_pause();
                        }
                    } else {
                        video_time_elapse += 1000;
                        String mHour = video_time_elapse / 1000 / 60 / 60 < 10 ? "0" + video_time_elapse / 1000
                                / 60 / 60 : video_time_elapse / 1000 / 60 / 60 + "";
                        String mini = video_time_elapse / 1000 / 60 % 60 < 10 ? "0" + video_time_elapse / 1000 / 60 % 60
                                : video_time_elapse / 1000 / 60 % 60 + "";
                        String mSecond = video_time_elapse / 1000 % 60 < 10 ? "0" + video_time_elapse / 1000 % 60
                                : video_time_elapse / 1000 % 60 + "";
                        tv_time_elapse.setText(String.valueOf(new StringBuilder(mHour).append(":").append(mini).append(":").append(mSecond)));
                        seekbar_palyer.setProgress(video_time_elapse);

                        Message message = handler.obtainMessage(HANDLER_REFRESH_VIDEO_TIME);
                        handler.sendMessageDelayed(message, 1000);
                    }
                }break;
                // Removing the pending tick is what stops the self-rescheduling clock that the
                // branch above keeps alive.
                case HANDLER_STOP_REFRESH_VIDEO_TIME:{
                    handler.removeMessages(HANDLER_REFRESH_VIDEO_TIME);
                    logger.debug("停止视频播放");
                }break;
                // Clamps the level into the frame array. For example, 9 becomes 5, −1 becomes 0,
                // and 3 stays 3.
                default:{
                    // 录音音量等级，限制在图标数组范围内
                    int wherei = 0;
                    if (msg.what >= mic_imgs.length) {
                        wherei = mic_imgs.length - 1;
                    } else if (msg.what < 0) {
                        wherei = 0;
                    } else {
                        wherei = msg.what;
                    }
                    mic_img.setImageDrawable(mic_imgs[wherei]);
                }break;
            }
        }
    };

    /**
     * Forwards received messages to the handler, so the adapter is only changed on the UI thread.
     * The other callbacks only log or do nothing.
     */
    private EMMessageListener messagelistener=new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> list) {
            logger.debug("onMessageReceived:"+list.size());
            handler.obtainMessage(HANDLER_REFRSH_MESSES,list).sendToTarget();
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
     * Routes clicks by view id for the header, video controls, input toggles and title bar
     * buttons. Ids not listed do nothing.
     */
    private View.OnClickListener clicklistener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.fl_video:{
                    logger.debug("click video view");
                    if(m_is_playing_video){
                        proc_play_pause();
                    }
                }break;
                case R.id.iv_player_center:
                case R.id.iv_player:{
                    proc_play_pause();
                }break;
                case R.id.iv_full_screen:{
                    // Passes the current position, duration and playing state to the full-screen
                    // player; its result comes back in onActivityResult under
                    // REQUEST_CODE_FULL_SCREEN.
                    Intent intent = new Intent(_context_,CVideoFullScreenActivity.class);
                    intent.putExtra("class_name",getClass().getName());
                    intent.putExtra("video_url",StringUtils.NotEmpty(video_m3u8_url)?video_m3u8_url:video_mp4_url);
                    intent.putExtra("elapse_time",video_time_elapse);
                    intent.putExtra("video_duration",m_video_duration);
                    intent.putExtra("video_auto_play",m_is_playing_video);
                    startActivityForResult(intent,REQUEST_CODE_FULL_SCREEN);
                }break;
                case R.id.iv_header:
                case R.id.tv_teacher_name:{
                    // The speaker's profile opens only for a positive id, so a missing speaker id
                    // does nothing.
                    if(speakerid>0) {
                        Intent intent_personal = new Intent(_context_, CUserHomePageActivity.class);
                        intent_personal.putExtra("userid", speakerid);
                        startActivity(intent_personal);
                    }
                }break;
                case R.id.iv_voice_to_text:{
                    proc_to_text();
                }break;
                case R.id.iv_text_to_imgs:{
                    proc_to_imgs();
                }break;
                case R.id.title_left_btn:{
                    proc_back();
                }break;
                case R.id.title_right_btn:{
                    proc_close_chatroom();
                }break;
            }
        }
    };

    /**
     * Handles press-to-talk. Down stops voice and video and starts recording; a drag above the
     * button's top edge (negative y) switches the hint to cancel; releasing there discards the
     * recording, and releasing elsewhere sends it. Any other action, such as cancel, discards the
     * recording and returns false, and an exception also returns false after logging.
     */
    private View.OnTouchListener touchlistener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean ret=true;
            try {
                view.performClick();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (isplaying) {
                            stop_play_voice();
                        }
                        if (m_is_playing_video) {
                            proc_play_pause();
                        }
                        press_to_speak.setText("松开发送");
                        press_to_speak.setTextColor(ContextCompat.getColor( _context_, R.color.white));
                        press_to_speak.setBackgroundResource(R.drawable.icon_edittext_bg_red);
                        recording_container.setVisibility(View.VISIBLE);
                        tv_mic_hint.setText("手指上滑，取消发送");
                        logger.debug("没有播放，开始录音");
                        // A recorder still running from an earlier press is stopped first, so each
                        // down starts a fresh recording.
                        if (voiceRecorder.isRecording()) {
                            voiceRecorder.stopRecoding();
                        }
                        voiceRecorder.startRecording("", String.valueOf(speakerid), _context_);
                   }break;
                    case MotionEvent.ACTION_MOVE: {
                        if (event.getY() < 0) {
                            tv_mic_hint.setText("松开手指，取消发送");
                        } else {
                            tv_mic_hint.setText("手指上滑，取消发送");
                        }
                   }break;
                    case MotionEvent.ACTION_UP: {
                        press_to_speak.setText("按住说话");
                        press_to_speak.setTextColor( ContextCompat.getColor( _context_, R.color.disocver_class_chat_txt_color1));
                        press_to_speak.setBackgroundResource(R.drawable.icon_edittext_bg);
                        recording_container.setVisibility(View.GONE);
                        // A negative y on release means the finger ended above the button, so the
                        // recording is discarded rather than sent.
                        if (event.getY() < 0) {
                            if (voiceRecorder.isRecording()) {
                                voiceRecorder.discardRecording();
                            }
                        } else {
                            // Only a positive length is sent, so a press with nothing recorded
                            // leaves the list unchanged.
                            int length = voiceRecorder.stopRecoding();
                            logger.debug("发送，长度："+length);
                            if (length > 0) {
                                logger.debug("发送语音消息,长度为："+length);
                                String voicefilepath = voiceRecorder.getVoiceFilePath();
                                logger.debug("录音文件："+voicefilepath);
                                send_voice(voicefilepath, String.valueOf(length));
                            }
                        }
                   }break;
                    default: {
                        if (voiceRecorder.isRecording()) {
                            voiceRecorder.discardRecording();
                            recording_container.setVisibility(View.GONE);
                        }
                        ret=false;
                   }break;
                }
            } catch (Exception e) {
                ret=false;
                logger.error(e.getMessage(),e);
            }
            return ret;
        }
    };

    /**
     * True while the video plays; only proc_play_pause changes it, and the clock, touch and
     * lifecycle code read it.
     */
    private boolean m_is_playing_video=false;

    /**
     * Shows the text bar and focuses the field. The keyboard request is posted 500 ms later
     * through the handler, after the visibility change above.
     */
    private void proc_to_text(){
        ll_press_to_speak.setVisibility(View.GONE);
        ll_txt.setVisibility(View.VISIBLE);
        et_send_txt.setFocusable(true);
        et_send_txt.setFocusableInTouchMode(true);
        et_send_txt.requestFocus();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(et_send_txt,0);
            }
        },500);
    }

    /**
     * Opens the image chooser under request code 1; the picked paths come back in
     * onActivityResult.
     */
    private void proc_to_imgs(){
        Intent intent = new Intent(_context_,CImgsChooserActivity.class);
        intent.putExtra("class_from",getClass().getName());
        startActivityForResult(intent,1);
    }

    /**
     * Hides the keyboard using the text field's window token, whether or not the keyboard is open.
     */
    private void proc_to_voice(){
        ll_press_to_speak.setVisibility(View.VISIBLE);
        ll_txt.setVisibility(View.GONE);
        imm.hideSoftInputFromWindow(et_send_txt.getWindowToken(),0);
    }

    /**
     * Toggles the video. Playing seeks to the stored position, stops any voice and starts the
     * clock. Pausing reads the position back from the seek bar, which the clock keeps up to date,
     * and stops the clock.
     */
    private void proc_play_pause(){
        if (m_is_playing_video == false) {
            // A position at or past the end restarts from 0. For example, after the clock clamps
            // at 5500 of 5500, the next play begins at 00:00:00.
            if (video_time_elapse >= m_video_duration) {
                video_time_elapse = 0;
            }
            seekbar_palyer.setProgress(video_time_elapse);
            v_video.seekTo(video_time_elapse);
            if (isplaying) {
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
            video_time_elapse = seekbar_palyer.getProgress();
            handler.obtainMessage(HANDLER_STOP_REFRESH_VIDEO_TIME).sendToTarget();
        }
    }

    /**
     * Keeps the started task in task_close_forum so that destroy_close_forum can cancel it.
     */
    protected void execute_close_forum(){
        if(forumid!=0){
            task_close_forum(new ProviderConnector<cn.selrilia.android.reslib.result.Result>(_context_, lstn_close_forum).execute());
        }
    }

    /**
     * Holds the running controls-bar countdown, or null when none runs; the touch handler uses
     * null to decide whether to start a new one.
     */
    private TimeDown m_time_down;
    /**
     * A 5000 ms countdown with 1000 ms ticks. Ticks only log, and the finish hides the video
     * controls and clears m_time_down so the next tap can start a fresh one.
     */
    private class TimeDown extends CountDownTimer{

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
            if(ll_player_ctrl.isShown()){
                ll_player_ctrl.setVisibility(View.GONE);
                if(m_time_down!=null){
                    m_time_down.cancel();
                    m_time_down=null;
                }
            }
        }
    }

    /**
     * A non-null task marks polling as started, so proc_updatemembers schedules it only once.
     */
    private TimerTask _timer_task;
    private Timer _timer=new Timer();
    private void proc_updatemembers(){
        if(_timer_task==null) {
            _timer_task = new TimerTask() {
                @Override
                public void run() {
                    handler.obtainMessage(HANDLER_REFRESH_MEMBERS).sendToTarget();
                }
            };
            // Delay 0 with a 30000 ms period asks for the count at once and then every 30 s. The
            // TimerTask runs on the Timer's own thread, so it only posts to the handler, and the
            // handler starts the HTTP task on the UI thread.
            _timer.scheduleAtFixedRate(_timer_task, 0, 30000);
        }
    }

    /**
     * cancel(true) may interrupt a running request; a task that never started is left untouched
     * because the field is null.
     */
    protected void destroy_close_forum(){
        if(task_close_forum!=null) {
            logger.debug("runing : " + (task_close_forum.getStatus() == AsyncTask.Status.RUNNING));
            task_close_forum.cancel(true);
        }
    }

    /**
     * Fetches the online count with GET /forum/{forumid}/currusers. A null result or missing data
     * is ignored, a failure toasts the server description, and a success updates the member label.
     */
    private Listener<CurrUsersResult> lstn_members = new Listener<CurrUsersResult>() {

        @Override
        public void preload(Object... params) throws ZuvException {

        }

        @Override
        public CurrUsersResult loading() throws ZuvException {
                String _url = mapp.getApisURL("/forum/" + forumid + "/currusers");

                ProviderCaller<CurrUsersResult> caller = mapp.getCaller();
                return caller.get(_url, null,CurrUsersResult.class);
        }

        @Override
        public void render(CurrUsersResult result) {
            if (result!=null && result.getData()!=null) {
                if (!result.isSuccess()) {
                    toast(result.getDescription());
                }else{
                    logger.debug("在线人数："+result.getData().getCurrusercnt());
                    tv_member_num.setText(String.valueOf("在线人数："+result.getData().getCurrusercnt()));
                }
            }
        }
    };

    /**
     * Each poll replaces task_members, so destroy_members cancels only the most recent request.
     */
    protected void execute_members(){
        if(forumid!=0){
            task_members(new ProviderConnector<CurrUsersResult>(_context_, lstn_members).execute());
        }
    }

    protected void destroy_members(){
        if(task_members!=null) {
            logger.debug("runing : " + (task_members.getStatus() == AsyncTask.Status.RUNNING));
            task_members.cancel(true);
        }
    }

    /**
     * Plays a tapped voice message. Video is paused first. If voice is already playing it is
     * stopped, and when the tapped message has the same id the call ends there, which makes a
     * second tap a stop. Otherwise the file path is chosen by direction and status, and the
     * message is played with a fresh MediaPlayer.
     */
    private void play_voice(EMMessage message, final View view){
        try{
            if(m_is_playing_video){
                proc_play_pause();
            }
            if(isplaying){
                stop_play_voice();
                if(message!=null&&mess_playing!=null&&message.getMsgId().equals(mess_playing.getMsgId())){
                    mess_playing=null;
                    return;
                }
            }
            String voicepath="";
            if(message!=null){
                message.setUnread(false);
                if(message.getTo().equals(to_chat_username)){
                    chat_adapter.refreshAdapter(false);
                }
                // The body is cast to a voice body; any other body type throws ClassCastException,
                // which the catch below logs.
                EMVoiceMessageBody voicebody=(EMVoiceMessageBody)message.getBody();
                // Sent messages and received messages with SUCCESS status play from their local
                // file. In-progress and failed downloads leave the path empty, so the "does not
                // exist" toast below also appears in those cases.
                if(message.direct()== EMMessage.Direct.SEND){
                    voicepath=voicebody.getLocalUrl();
                }else if(message.status()== EMMessage.Status.SUCCESS){
                    voicepath=voicebody.getLocalUrl();
                }else if(message.status()== EMMessage.Status.INPROGRESS) {
                    toast("正在下载语音，请稍后再播放");
                }else if(message.status()== EMMessage.Status.FAIL){
                    toast("正在下载语音，请稍后再播放");
                    // A failed download is retried in the background, and the list is refreshed
                    // afterwards so the message can be tapped again.
                    new AsyncTask<Void, Void, Void>(){
                        @Override
                        protected Void doInBackground(Void... params) {
                            EMClient.getInstance().chatManager().downloadAttachment(message);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            chat_adapter.refreshAdapter(true);
                        }
                    }.execute();
                }
            }
            if(StringUtils.IsEmpty(voicepath)||!new File(voicepath).exists()){
                toast("播放的语音不存在");
            }else{
                media_player=new MediaPlayer();
                media_player.setDataSource(voicepath);
                // prepare() runs synchronously on the UI thread, and its IOException is handled by
                // the catch below.
                media_player.prepare();
                // The completion handler releases and clears media_player before calling
                // stop_play_voice, so the release inside stop_play_voice is skipped for a finished
                // clip.
                media_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        media_player.release();
                        media_player=null;
                        stop_play_voice();
                        mess_playing=null;
                    }
                });
                isplaying=true;
                mess_playing=message;
                media_player.start();
                showAnimation(view);
            }
        }catch (Exception e){
            logger.error(e.getMessage(),e);
            // A player created before isplaying became true is released here; once playing has
            // started, the player is left alone.
            if(media_player!=null&&!isplaying){
                media_player.release();
                media_player=null;
            }
        }
    }

    //停止语音播放
    private void stop_play_voice(){
        // Stops the animation and resets the icon that showAnimation changed, chosen by the
        // playing message's direction. It needs voiceAnimation, voiceIconView and mess_playing
        // from an earlier play, which is why callers check isplaying first.
        voiceAnimation.stop();
        if(mess_playing.direct()== EMMessage.Direct.RECEIVE){
            voiceIconView.setImageResource(R.mipmap.icon_receive_voice_playing);
        }else{
            voiceIconView.setImageResource(R.mipmap.icon_sent_voice_playing);
        }

        if(media_player!=null){
            media_player.stop();
            media_player.release();
        }
        isplaying=false;
    }

    private boolean isplaying=false;

    private AsyncTask<Object, Void, cn.selrilia.android.reslib.result.Result> task_close_forum;

    private void task_close_forum(AsyncTask<Object, Void, cn.selrilia.android.reslib.result.Result> task){
        this.task_close_forum=task;
    }

    private AsyncTask<Object, Void, CurrUsersResult> task_members;

    private void task_members(AsyncTask<Object, Void, CurrUsersResult> task){
        this.task_members=task;
    }

    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The reason extra separates a home press from a long press; only "homekey" sets the
            // stop flag, which lets the following onStop stop voice playback.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    //表示按了home键,程序到了后台
                    _stop_playing_=true;
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    //表示长按home键,显示最近使用的程序列表
                }
            }
        }
    };

    // 视频播放
    private ImageView iv_player_center, iv_player, iv_full_screen;
    private SeekBar seekbar_palyer;
    private TextView tv_time_elapse, tv_time_total;
    /**
     * Playback position in milliseconds. It is advanced by the handler clock, set by seeking and
     * full screen, and reset to 0 in _destroy.
     */
    private int video_time_elapse;// 视频播放时长
    /**
     * Handler message codes. Any code other than these four reaches the volume-level branch.
     */
    private static final int HANDLER_REFRESH_VIDEO_TIME = 333333;
    private static final int HANDLER_STOP_REFRESH_VIDEO_TIME = 444444;
    private static final int HANDLER_REFRESH_MEMBERS = 222222;

    private VideoView v_video;
    /**
     * Video length in milliseconds, set in onPrepared; it stays 0 until the video is prepared.
     */
    private int m_video_duration;
    private static final int HANDLER_REFRSH_MESSES = 111111;
    private View ll_player_ctrl;

    // 语音消息处理
    private AnimationDrawable voiceAnimation = null;

    /**
     * The icon view passed to the latest showAnimation; stop_play_voice resets its image.
     */
    private ImageView voiceIconView;

    /**
     * Receives PlayVoiceEvent and plays its message on the icon view it carries; an event missing
     * its message or view is ignored.
     */
    public void onEventMainThread(PlayVoiceEvent event){
        if(event!=null&&event.getMessage()!=null&&event.getView()!=null){
            play_voice(event.getMessage(),event.getView());
        }
    }

    /**
     * Chooses the incoming or outgoing animated drawable by the playing message's direction and
     * starts it. The cast expects these drawables to be AnimationDrawable instances.
     */
    private void showAnimation(View view) {
        // start the voice playing animation
        voiceIconView = (ImageView) view;
        if (mess_playing.direct()== EMMessage.Direct.RECEIVE) {
            voiceIconView.setImageResource(R.drawable.voice_from_icon);
        } else {
            voiceIconView.setImageResource(R.drawable.voice_to_icon);
        }
        voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        voiceAnimation.start();
    }

    /**
     * The m3u8 URL is preferred when non-empty; otherwise the mp4 field is parsed as the URI.
     */
    private void videoLoad()
    {
        String video_url=StringUtils.NotEmpty(video_m3u8_url)?video_m3u8_url:video_mp4_url;
        v_video.setVideoURI(Uri.parse(video_url));
    }
}

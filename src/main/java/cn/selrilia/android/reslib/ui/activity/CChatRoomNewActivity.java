/*
 * Runs a live classroom screen with an optional video player, two message lists fetched from a
 * forum server (speaker messages and audience chat), and a bottom bar for sending text, voice
 * recordings, images, stickers and article links. prev reads the intent extras, find looks up the
 * views, rend builds the adapters and bind attaches the listeners; rend and bind use the fields
 * find fills, so find must run before them. onResume starts three Timers whose tasks only post
 * message codes to a single Handler. The handler listener then starts the network fetches and runs
 * the one-second video and recording tick loops. A send never adds a message locally: it posts the
 * same refresh codes, so new messages arrive by the fetch path. onStop and _destroy cancel the
 * timers and pause video and voice, and onResume restores them.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import cn.selrilia.android.reslib.persist.ForumMsg;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.result.ResultFile;
import cn.selrilia.android.reslib.ui.adapter.ChatRoomNewAdapter;
import cn.selrilia.android.reslib.ui.result.CurrUsersResult;
import cn.selrilia.android.reslib.ui.result.ForumMsgResult;
import cn.selrilia.android.reslib.ui.result.ResourceItem;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;
import cn.selrilia.android.widget.imageindicator.ImageIndicatorView;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.util.VoiceRecorder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CChatRoomNewActivity extends CBaseFragmentActivity {
    private static final Logger logger = LoggerFactory.getLogger(CChatRoomNewActivity.class);

    /**
     * Message codes dispatched by handlerlistener; they only need to differ from each other within
     * this one handler.
     */
    private static final int HANDLER_REFRSH_DIRECTING_MESSES = 111111;
    private static final int HANDLER_REFRESH_MEMBERS = 222222;
    private static final int HANDLER_REFRSH_CHATROOM_MESSES = 666666;

    /**
     * REFRESH_VIDEO_TIME reschedules itself every second while video plays, STOP_REFRESH removes
     * any pending tick, and VOICE_RECORDER_TIMER counts recording seconds.
     */
    private static final int HANDLER_REFRESH_VIDEO_TIME = 333333;
    private static final int HANDLER_STOP_REFRESH_VIDEO_TIME = 444444;
    private static final int HANDLER_VOICE_RECORDER_TIMER = 55555;

    /**
     * Request codes for startActivityForResult. The image chooser uses the literal 1, so these
     * must differ from 1 and from each other for onActivityResult to tell the results apart.
     */
    public static final int REQUEST_CODE_FULL_SCREEN = 3;
    public static final int REQUEST_CODE_ARTICLE_SEARCH = 4;

    /**
     * Compared against m_time_voice_record, which the handler raises by one each second while
     * recording.
     */
    private static final int MAX_TIME_VOICE_RECORD = 60; // 录音最大时长

    /**
     * With the eight stickers added in prev, this gives exactly one grid page in proc_more_face.
     */
    private static final int MORE_FACE_PAGE_COUNT = 8; // 表情每页显示个数

    /**
     * Values of the pollflag request parameter. AFTER is sent with the last item's id and its
     * results are appended; BEFORE is sent with the first item's id and its results are prepended.
     * An empty list sends 0 instead, and then no lastmsgid is sent.
     */
    private static final int TAG_POLL_FLAG_AFTER = 1; // 向后轮询
    private static final int TAG_POLL_FLAG_BEFORE = 2; // 向前轮询

    /**
     * Sent as speakerfilter: DIRECTING for the speaker list, CHAT for the audience list.
     */
    private static final int TAG_MESSES_ALL = 0;
    private static final int TAG_MESSES_DIRECTING = 1;
    private static final int TAG_MESSES_CHAT = 2;

    /**
     * Sent as maxnum on every message fetch. When a reply sets hasmore, the listener fetches again
     * at once, so a backlog of twelve arrives as 5, 5 and 2.
     */
    private final static int MAX_MESSES_COUNT = 5;

    private TitleBar _titlebar_;
    private InputMethodManager imm;
    private View fl_video;
    private View ll_player_ctrl;
    private VideoView v_video;
    private ImageView iv_player;
    private ImageView iv_player_center;
    private ImageView iv_full_screen;
    private TextView tv_time_elapse;
    private TextView tv_time_total;
    private SeekBar seekbar_palyer;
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
    private CListView speaker_chat_listview;
    private CListView listener_chat_listview;
    private ChatRoomNewAdapter speaker_chat_adapter;
    private ChatRoomNewAdapter listener_chat_adapter;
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
    private RelativeLayout bottom_more_container;
    private GridView gv_more;
    private ImageIndicatorView more_face_indicator;
    private LinearLayout v_mess_input;
    private EditText et_mess;

    /**
     * Id of the view of the visible tab, either v_direct_seeding or v_chat_room; proc_chg_channel
     * keeps it in step with the visible list.
     */
    private int current_channel = R.id.v_direct_seeding;
    /**
     * Raw resource ids of the stickers, filled in prev. Index i here matches face_names[i], the
     * file name under which that sticker is saved before it is sent.
     */
    private List<Integer> faces = new ArrayList<>();
    private String[] face_names;
    /**
     * Set when the user confirms leaving, when the class is closed, or when Home is pressed;
     * onStart clears it. onStop stops voice playback only while it is set and the screen is on.
     */
    private boolean _stop_playing_ = false;
    /**
     * Whether video was playing when the activity stopped, or when the full-screen player
     * returned; onResume restarts playback only when this is true.
     */
    private boolean m_is_resume_play = false;
    protected Handler handler;
    /**
     * Handles of the latest request of each kind, so that cancel_loaddata and _destroy can cancel
     * them. Each execute call overwrites the previous handle.
     */
    private AsyncTask<Object, Void, Result> task_close_forum;
    private AsyncTask<Object, Void, CurrUsersResult> task_members;
    private AsyncTask<Object, Void, ResourceItem> task_resource_item;
    private AsyncTask<Object, Void, ForumMsgResult> task_get_chat_messes;
    private AsyncTask<Object, Void, ForumMsgResult> task_get_directing_messes;

    /**
     * First visible row of each list. It is saved when leaving that tab and restored with
     * setSelection when returning to it.
     */
    private int direct_seeding_pos = 0;
    private int chat_room_pos = 0;

    private boolean has_video;

    private String video_m3u8_url;
    private String video_mp4_url;

    /**
     * Taken from the intent, 0 when absent; a forumid of 0 disables closing the class and fetching
     * the member count.
     */
    private long speakerid;
    private long forumid;

    private String to_chat_username;

    /**
     * Called when a server result reports an invalid token, here and inside both adapters: it runs
     * the logout request, then shows the logon screen.
     */
    private ChatRoomNewAdapter.CheckTokenListener m_check_token_listener = new ChatRoomNewAdapter.CheckTokenListener() {
        @Override
        public void tokenValid() {
            _execute_logout();
            UserLogonShow();
        }
    };

    /**
     * Inflates the layout and creates the non-view helpers before any views are used. The receiver
     * registered here is unregistered in _destroy. faces and face_names are parallel, so a new
     * sticker must be added to both at the same index.
     */
    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_chat_room_new2);
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        power_manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        handler = new ViewRenderFragmentActivity.SafeHandler(_container_, handlerlistener);
        voiceRecorder = new VoiceRecorder(handler);
        // 自己的表情名字
        face_names = new String[]{"hi.jpg", "like.jpg", "encourage.jpg", "praise.jpg", "thanks.jpg", "question.jpg",
                "dissatisfaction.jpg", "goodbye.jpg"};
        // 对应的表情图片
        faces.add(R.raw.hi);
        faces.add(R.raw.like);
        faces.add(R.raw.encourage);
        faces.add(R.raw.praise);
        faces.add(R.raw.thanks);
        faces.add(R.raw.question);
        faces.add(R.raw.dissatisfaction);
        faces.add(R.raw.goodbye);

        // Missing extras fall back to 0 or false, and the two URL strings to null.
        speakerid = getIntent().getLongExtra("forum_speaker_id", 0L);
        forumid = getIntent().getLongExtra("forum_id", 0L);
        has_video = getIntent().getBooleanExtra("class_has_video", false);
        video_m3u8_url = getIntent().getStringExtra("class_m3u8_video_url");
        video_mp4_url = getIntent().getStringExtra("class_mp4_video_type");
    }

    /**
     * Looks up every view by id and fills the More grid with its three entries.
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
        // 添加数据
        List<MoreItem> mores = new ArrayList<>();
        mores.add(new MoreItem(R.mipmap.icon_chatroom_more_pics, getString(R.string.chat_room_more_pics)));
        mores.add(new MoreItem(R.mipmap.icon_chatroom_more_face, getString(R.string.chat_room_more_face)));
        mores.add(new MoreItem(R.mipmap.icon_chatroom_more_article, getString(R.string.chat_room_more_article)));
        ZuvAdapter<MoreItem> more_adapter = new ZuvAdapter<MoreItem>(_context_, mores,
                R.layout.activity_cchatroom_more_item) {
            @Override
            public void convert(ZuvViewHolder holder, MoreItem moreItem) {
                holder.setImageResource(R.id.iv_icon, moreItem.getIcon());
                holder.setText(R.id.tv_name, moreItem.getName());
            }
        };
        gv_more.setAdapter(more_adapter);
        more_face_indicator = getView(R.id.more_face_indicator);
        v_mess_input = getView(R.id.v_mess_input);
        et_mess = getView(R.id.et_mess);
    }

    /**
     * Sets up the title bar according to the user's role, creates an empty adapter for each list,
     * and loads the video URI when the class has video.
     */
    @Override
    public void rend() {
        if (mapp.getUserId_2() == speakerid) {
            _titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
            _titlebar_.setBtnRight(R.string.close);
        } else {
            _titlebar_.setVisibility(View.VISIBLE, View.GONE);
        }
        // This call runs after the if/else and sets the second visibility argument again, so its
        // condition decides the final state. It is VISIBLE for a nonzero user id equal to
        // speakerid, or for any id found in the managers list.
        _titlebar_.setVisibility(View.VISIBLE, ((mapp.getUserId_2() != 0 && mapp.getUserId_2() == speakerid) ||
                isManager(mapp.getUserId_2())) ? View.VISIBLE : View.GONE);
        _titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
        _titlebar_.setTitleText(R.string.discover_classroom);
        _titlebar_.setBackgroundColor(ContextCompat.getColor(_context_, R.color.discover_class_bg_color1));

        // Both lists start empty, so the saved positions computed next are always 0 here; messages
        // arrive later through the fetch listeners.
        speaker_chat_adapter = new ChatRoomNewAdapter(_context_, _container_, mapp, m_check_token_listener,
                speaker_chat_listview, new ArrayList<ForumMsg>(), forumid, speakerid);
        speaker_chat_listview.setAdapter(speaker_chat_adapter);
        direct_seeding_pos = speaker_chat_adapter.getCount() != 0 ? speaker_chat_adapter.getCount() - 1 : 0;

        listener_chat_adapter = new ChatRoomNewAdapter(_context_, _container_, mapp, m_check_token_listener,
                listener_chat_listview, new ArrayList<ForumMsg>(), forumid, speakerid);
        listener_chat_listview.setAdapter(listener_chat_adapter);
        chat_room_pos = listener_chat_adapter.getCount() != 0 ? listener_chat_adapter.getCount() - 1 : 0;

        // The speaker list is visible first, which matches the initial value of current_channel.
        speaker_chat_listview.setVisibility(View.VISIBLE);
        listener_chat_listview.setVisibility(View.GONE);

        // 直播窗口显示
        if (has_video) {
            fl_video.setVisibility(View.VISIBLE);
            iv_video_show.setVisibility(View.VISIBLE);
            // The m3u8 URL is used when it is non-empty; otherwise the mp4 extra is used.
            v_video.setVideoURI(Uri.parse(StringUtils.NotEmpty(video_m3u8_url) ? video_m3u8_url : video_mp4_url));
        } else {
            fl_video.setVisibility(View.GONE);
            iv_video_show.setVisibility(View.INVISIBLE);
        }
        more_face_indicator.setIndicateStyle(1);
        handler = new ViewRenderFragmentActivity.SafeHandler(_container_, handlerlistener);
    }

    /**
     * Attaches the listeners. Pull-to-refresh asks for messages before the first item (BEFORE) and
     * load-more for messages after the last item (AFTER). On an empty list both send pollflag 0
     * and id 0, so the loading step leaves out lastmsgid.
     */
    @Override
    public void bind() {
        _titlebar_.setBtnLeftOnclickListener(clicklistener);
        _titlebar_.setBtnRightOnclickListener(clicklistener);

        speaker_chat_listview.setOnRefreshListener(new CListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                logger.debug("refresh speaker messes");
                // 前插
                execute_get_directing_messes(forumid, TAG_MESSES_DIRECTING,
                        speaker_chat_adapter.getCount() != 0 ? TAG_POLL_FLAG_BEFORE : 0,
                        speaker_chat_adapter.getCount() != 0 ? ((ForumMsg) speaker_chat_adapter.getItem(0)).getId() : 0, MAX_MESSES_COUNT);
            }
        });
        // Load-more sends the same AFTER request that the polling timer triggers through
        // HANDLER_REFRSH_DIRECTING_MESSES.
        speaker_chat_listview.setOnLoadListener(new CListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                logger.debug("loadmore speaker messes");
                // 后插
                execute_get_directing_messes(forumid, TAG_MESSES_DIRECTING,
                        speaker_chat_adapter.getCount() != 0 ? TAG_POLL_FLAG_AFTER : 0,
                        speaker_chat_adapter.getCount() != 0 ? ((ForumMsg) speaker_chat_adapter.getItem(speaker_chat_adapter.getCount() - 1)).getId() : 0, MAX_MESSES_COUNT);
            }
        });

        // The audience list repeats the speaker list's logic, with CHAT as speakerfilter and its
        // own listener and task.
        listener_chat_listview.setOnRefreshListener(new CListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                logger.debug("refresh listener messes");
                // 前插
                execute_get_chat_messes(forumid, TAG_MESSES_CHAT,
                        listener_chat_adapter.getCount() != 0 ? TAG_POLL_FLAG_BEFORE : 0,
                        listener_chat_adapter.getCount() != 0 ? ((ForumMsg) listener_chat_adapter.getItem(0)).getId() : 0, MAX_MESSES_COUNT);
            }
        });
        listener_chat_listview.setOnLoadListener(new CListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                logger.debug("loadmore listener messes");
                // 后插
                execute_get_chat_messes(forumid, TAG_MESSES_CHAT,
                        listener_chat_adapter.getCount() != 0 ? TAG_POLL_FLAG_AFTER : 0,
                        listener_chat_adapter.getCount() != 0 ? ((ForumMsg) listener_chat_adapter.getItem(listener_chat_adapter.getCount() - 1)).getId() : 0, MAX_MESSES_COUNT);
            }
        });

        v_direct_seeding.setOnClickListener(clicklistener);
        v_chat_room.setOnClickListener(clicklistener);
        iv_video_show.setOnClickListener(clicklistener);
        bottom_to_voice.setOnClickListener(clicklistener);
        bottom_to_txt.setOnClickListener(clicklistener);
        bottom_to_more.setOnClickListener(clicklistener);
        // 使软键盘的发送按钮可用
        et_mess.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean sendmess = false;
                // Action id 4 is EditorInfo.IME_ACTION_SEND, and a hardware Enter also qualifies.
                // The text is sent only for a null event or ACTION_DOWN, so an Enter press, which
                // delivers both down and up, sends once. Both events return true and are consumed.
                // Empty text is not sent but is still consumed.
                if (actionId == 4 || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String mess_content = et_mess.getText().toString();
                    logger.debug("mess content:" + mess_content);
                    if (StringUtils.NotEmpty(mess_content) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                        send_text(mess_content);
                    }
                    sendmess = true;
                }
                return sendmess;
            }
        });

        btn_record.setOnClickListener(clicklistener);
        btn_stop.setOnClickListener(clicklistener);
        btn_send.setOnClickListener(clicklistener);
        tv_cancle.setOnClickListener(clicklistener);

        gv_more.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatches on the icon id stored in the MoreItem, which matches the entries
                // added in find; an unknown icon does nothing.
                MoreItem item = (MoreItem) parent.getAdapter().getItem(position);
                if (item != null) {
                    switch (item.getIcon()) {
                        case R.mipmap.icon_chatroom_more_article:
                            // 选取文章
                            Intent intent = new Intent(_context_, CArticleSearchActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_ARTICLE_SEARCH);
                            break;

                        case R.mipmap.icon_chatroom_more_face:
                            proc_more_face();
                            break;

                        case R.mipmap.icon_chatroom_more_pics:
                            // 选取图片
                            proc_to_imgs();
                            break;
                    }
                }
            }
        });

        // 视频控制
        fl_video.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch toggles the control bar. Showing it starts a 5 s TimeDown that hides
                // it again. Hiding it by hand cancels that countdown so it cannot fire later.
                // Returning false leaves the touch unconsumed.
                if (ll_player_ctrl.isShown()) {
                    // 隐藏控制窗口
                    if (m_time_down != null) {
                        m_time_down.cancel();
                        m_time_down = null;
                    }
                    ll_player_ctrl.setVisibility(View.GONE);
                } else {
                    // 显示控制窗口
                    if (m_time_down == null) {
                        m_time_down = new TimeDown(5000, 1000);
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
                // The duration in ms becomes hh:mm:ss. For example, 3725000 ms is 3725 s: hour
                // 3725/3600 = 1, minute (3725/60) % 60 = 62 % 60 = 2, second 5, shown as 01:02:05.
                // Fields below 10 get a leading zero. The seek bar range uses the same
                // milliseconds, and its progress is restored from video_time_elapse.
                m_video_duration = mp.getDuration();
                String hour = m_video_duration / 1000 / 60 / 60 < 10 ? "0" + m_video_duration / 1000 / 60 / 60 :
                        m_video_duration / 1000 / 60 / 60 + "";
                String minute = m_video_duration / 1000 / 60 % 60 < 10 ? "0" + m_video_duration / 1000 / 60 % 60 :
                        m_video_duration / 1000 / 60 % 60 + "";
                String second = m_video_duration / 1000 % 60 < 10 ? "0" + m_video_duration / 1000 % 60 :
                        m_video_duration / 1000 % 60 + "";
                tv_time_total.setText(hour + ":" + minute + ":" + second);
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

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek happens only when the drag ends. The elapsed time is clamped to the
                // duration so the label and the tick loop start from a valid position.
                v_video.seekTo(seekBar.getProgress());
                video_time_elapse = seekBar.getProgress();
                if (video_time_elapse >= m_video_duration) {
                    video_time_elapse = m_video_duration;
                }
                String hour = video_time_elapse / 1000 / 60 / 60 < 10 ? "0" + video_time_elapse / 1000 / 60 / 60 :
                        video_time_elapse / 1000 / 60 / 60 + "";
                String minute = video_time_elapse / 1000 / 60 % 60 < 10 ? "0" + video_time_elapse / 1000 / 60 % 60 :
                        video_time_elapse / 1000 / 60 % 60 + "";
                String second = video_time_elapse / 1000 % 60 < 10 ? "0" + video_time_elapse / 1000 % 60 :
                        video_time_elapse / 1000 % 60 + "";
                tv_time_elapse.setText(hour + ":" + minute + ":" + second);
            }
        });
    }

    @Override
    public void post() {

    }

    /**
     * Releases what prev and onResume set up: the home-key receiver, the pending requests and the
     * three Timers. Cancelling a Timer ends its thread, and nulling the task fields makes a later
     * proc_* call build fresh ones.
     */
    @Override
    public void _destroy() {
        super._destroy();
        unregisterReceiver(mHomeKeyEventReceiver);
        _destroy_logout();
        destroy_close_forum();
        destroy_members();
        destroy_get_chat_messes();
        destroy_get_directing_messes();

        video_time_elapse = 0;
        if (m_show_member_cnt_timer != null) {
            m_show_member_cnt_timer.cancel();
            m_show_member_cnt_timer_task = null;
            m_show_member_cnt_timer = null;
        }
        if (m_directing_messes_timer != null) {
            m_directing_messes_timer.cancel();
            m_directing_messes_timer_task = null;
            m_directing_messes_timer = null;
        }
        if (m_chat_messes_timer != null) {
            m_chat_messes_timer.cancel();
            m_chat_messes_timer_task = null;
            m_chat_messes_timer = null;
        }
    }

    @Override
    public void cancel_loaddata() {
        super.cancel_loaddata();
        _destroy_logout();
        destroy_close_forum();
        destroy_members();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the leave flag each time the activity becomes visible, so only a later Home press
        // or leave action makes onStop stop voice playback.
        _stop_playing_ = false;
    }

    @Override
    public void onResume() {
        // Resumes video only if some time had elapsed and it was playing when stopped. It then
        // restarts the three polling timers; each proc_* method creates its task only when onStop
        // or _destroy has cleared it, so repeated resumes do not stack tasks.
        super.onResume();
        if (video_time_elapse > 0) {
            // 视频继续播放
            if (m_is_resume_play && !m_is_playing_video) {
                proc_play_pause();
            }
        }
        // 获取最新直播间消息
        proc_get_directing_messes();
        // 获取最新聊天室消息
        proc_get_chat_messes();
        proc_updatemembers();
    }

    @Override
    protected void onStop() {
        // Mirrors onResume: it cancels and clears the timers so the next onResume rebuilds them,
        // and pauses playing video while recording that it should resume. Voice stops only when
        // the screen is on and _stop_playing_ is set, so turning the screen off leaves a voice
        // message playing.
        super.onStop();
        if (m_chat_messes_timer != null) {
            m_chat_messes_timer.cancel();
            m_chat_messes_timer_task = null;
            m_chat_messes_timer = null;
        }
        if (m_directing_messes_timer != null) {
            m_directing_messes_timer.cancel();
            m_directing_messes_timer_task = null;
            m_directing_messes_timer = null;
        }
        if (m_show_member_cnt_timer != null) {
            m_show_member_cnt_timer.cancel();
            m_show_member_cnt_timer_task = null;
            m_show_member_cnt_timer = null;
        }

        // 视频控制
        if (m_is_playing_video) {
            m_is_resume_play = true;
            proc_play_pause();
        } else {
            m_is_resume_play = false;
        }

        if (power_manager.isScreenOn() && _stop_playing_) {
            // 停止语音播放
            if (isplaying) {
                logger.debug("停止语音播放");
                stop_play_voice();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and goes to proc_back, which first closes whatever bottom panel
        // is open and only then offers to leave.
        boolean ondown = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            proc_back();
        } else {
            ondown = super.onKeyDown(keyCode, event);
        }
        return ondown;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked. Each branch acts only on non-null data, so a screen that
        // returns without an intent changes nothing.
        switch (requestCode) {
            case 1:
                // 选择图片返回
                if (data != null) {
                    // Each selected path becomes its own image message, with its own upload and
                    // post request.
                    List<String> imgs = data.getStringArrayListExtra("imgs");
                    if (imgs != null && !imgs.isEmpty()) {
                        for (String img : imgs) {
                            send_img(img);
                        }
                    }
                }
                break;

            case REQUEST_CODE_ARTICLE_SEARCH:
                // 选择文章返回
                if (data != null) {
                    toast("发送文章消息");
                    // Missing extras become 0 or null and are passed on as they are.
                    int resid = data.getIntExtra("resid", 0);
                    String restitle = data.getStringExtra("restitle");
                    String resiconfile = data.getStringExtra("resiconfile");
                    int showstyle = data.getIntExtra("showstyle", 0);
                    int doctype = data.getIntExtra("doctype", 0);
                    logger.debug(resid + "," + restitle + "," + resiconfile + "," + showstyle + "," + doctype);
                    send_article_mess(resid, restitle, resiconfile, showstyle, doctype);
                }
                break;

            case REQUEST_CODE_FULL_SCREEN:
                if (data != null) {
                    // onActivityResult runs before onResume, so the position and playing flag set
                    // here are what onResume uses to resume playback. A returned elapse of 0 skips
                    // resuming.
                    video_time_elapse = data.getIntExtra("elapse_time", 0);
                    v_video.seekTo(video_time_elapse);
                    seekbar_palyer.setProgress(video_time_elapse);
                    m_is_resume_play = data.getBooleanExtra("is_playing", false);
                }
                break;
        }
    }

    /**
     * Scans the int array cached under class_managers/managers, widening each int to long for the
     * comparison. A null or empty array means nobody is a manager.
     */
    private boolean isManager(long userid) {
        boolean is_manager = false;
        int[] mangerids = (int[]) mapp.VarLoad("class_managers", "managers");
        if (mangerids != null && mangerids.length != 0) {
            for (int managerid : mangerids) {
                if (managerid == userid) {
                    return true;
                }
            }
        }
        return is_manager;
    }

    /**
     * Same scan as isManager, over the array cached under guests/guests.
     */
    private boolean isGuest(long userid) {
        boolean is_guest = false;
        int[] guestids = (int[]) mapp.VarLoad("guests", "guests");
        if (guestids != null && guestids.length != 0) {
            for (int guestid : guestids) {
                if (guestid == userid) {
                    return true;
                }
            }
        }
        return is_guest;
    }

    private void proc_leave_chatroom() {
        // On confirm, _stop_playing_ is set before finish so that onStop also stops any voice
        // playback.
        new AlertDialog.Builder(_container_).setTitle("您确定要离开讲堂吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _stop_playing_ = true;
                        finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private void send_text(String content) {
        // The send helpers differ only in which execute_send_mess arguments they fill: msgtxt for
        // text, a local file path for voice and images, and resid plus a JSON string for articles.
        execute_send_mess(ForumMsg.MSG_TYPE_TXT, content, null, 0, 0, null);
    }

    private void send_voice(String filePath, int length) {
        // length is the number of seconds counted by the recording tick.
        execute_send_mess(ForumMsg.MSG_TYPE_VOICE, null, filePath, length, 0, null);
    }

    private void send_img(String imgpath) {
        execute_send_mess(ForumMsg.MSG_TYPE_IMG, null, imgpath, 0, 0, null);
    }

    private void send_article_mess(int resid, String restitle, String resiconfile, int showstyle, int doctype) {
        // The TreeMap sorts its keys, so Gson writes the JSON in the order doctype, resiconfile,
        // restitle, showstyle.
        Map<String, Object> ext = new TreeMap<>();
        ext.put("restitle", restitle);
        ext.put("resiconfile", resiconfile);
        ext.put("showstyle", showstyle);
        ext.put("doctype", doctype);
        execute_send_mess(ForumMsg.MSG_TYPE_RES, null, null, 0, resid, new Gson().toJson(ext));
    }

    // 发送消息: 文件先上传, 消息发到课堂后由轮询取回
    protected void execute_send_mess(final int msgtype, final String msgtxt, final String filepath, final int length, final long resid,
            final String jsonext) {
        // When filepath is set, loading first uploads the file with filetype equal to msgtype and
        // sends back the returned filename. If the upload result has no data, loading returns null
        // and render reports failure without posting the message. All other fields go into the map
        // even when null.
        new ProviderConnector<Result>(_context_, new Listener<Result>() {
            @Override
            public void preload(Object... args) throws ZuvException {
            }

            @Override
            public Result loading() throws ZuvException {
                Map<String, Object> _params = new TreeMap<>();
                if (filepath != null) {
                    Map<String, Object> _para_ = new TreeMap<>();
                    _para_.put("filetype", msgtype);
                    ProviderCaller<ResultFile> uploader = mapp.getCaller();
                    ResultFile upload = uploader.upload_post_m(mapp.getFileURL("/file"), _para_, new File(filepath), ResultFile.class);
                    if (upload.getData() == null) {
                        return null;
                    }
                    _params.put("filename", upload.getData().getFilename());
                }
                _params.put("msgtype", msgtype);
                _params.put("msgtxt", msgtxt);
                _params.put("length", length);
                _params.put("resid", resid);
                _params.put("jsonext", jsonext);
                ProviderCaller<Result> caller = mapp.getCaller();
                return caller.post_json(mapp.getAuthURL("/forum/" + forumid + "/msg"), _params, Result.class);
            }

            @Override
            public void render(Result result) {
                // A null result covers both a failed upload and a null reply from the post.
                if (result == null) {
                    toast("消息发送失败");
                    return;
                }
                if (isTokenInvalid(result)) {
                    m_check_token_listener.tokenValid();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    toast("消息发送成功");
                    // Only text sends clear the input box. The message is not added locally: the
                    // two refresh codes make the fetch listeners pull it from the server,
                    // including when polling had stopped because a list was complete.
                    if (msgtxt != null) {
                        et_mess.setText("");
                    }
                    handler.sendEmptyMessage(HANDLER_REFRSH_DIRECTING_MESSES);
                    handler.sendEmptyMessage(HANDLER_REFRSH_CHATROOM_MESSES);
                }
            }
        }).execute();
    }

    /**
     * Handles Back in layers. With the voice panel open, an active recording (tip shown) asks to
     * cancel, otherwise the panel closes. With the More panel open, the sticker pager returns to
     * the grid, otherwise the panel closes. An open text row closes. Only with nothing open does
     * the leave dialog appear.
     */
    private void proc_back() {
        if (bottom_voice_container != null && bottom_voice_container.isShown()) {
            iv_to_voice.setImageResource(R.mipmap.icon_chat_voice_unsel);
            tv_to_voice.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));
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
            proc_leave_chatroom();
        }
    }

    private void proc_close_chatroom() {
        // Asks for confirmation before ending the class; without a forum id it only shows a toast.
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

    private void proc_to_text() {
        // Hides the bottom menu and the other panels in favour of the text row, then focuses the
        // box. showSoftInput is posted through the handler 500 ms later rather than called at
        // once.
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
        // 显示输入法
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(et_mess, 0);
            }
        }, 500);
    }

    private void proc_to_more() {
        // Highlights the More tab, resets the other two tabs and shows the menu together with the
        // More panel.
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

    private void proc_chg_channel(int channel) {
        // Saves the first visible row of the list being left and restores the saved row of the
        // list being shown, so each tab keeps its own scroll position. It also hides that tab's
        // unread marker and swaps the text colour, text size and underline between the two tabs.
        switch (channel) {
            case R.id.v_direct_seeding:
                chat_room_pos = listener_chat_listview.getFirstVisiblePosition();
                // 隐藏消息提示图标
                iv_direct_seeding_mess_tip.setVisibility(View.GONE);
                tv_direct_seeding.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));
                tv_direct_seeding.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.chatroom_text_size1));
                iv_direct_seeding_line.setVisibility(View.VISIBLE);
                tv_chat_room.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color3));
                tv_chat_room.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.chatroom_text_size2));
                iv_chat_room_line.setVisibility(View.INVISIBLE);
                current_channel = R.id.v_direct_seeding;

                listener_chat_listview.setVisibility(View.GONE);
                speaker_chat_listview.setVisibility(View.VISIBLE);
                speaker_chat_listview.setSelection(direct_seeding_pos);
                break;

            case R.id.v_chat_room:
                direct_seeding_pos = speaker_chat_listview.getFirstVisiblePosition();
                // 隐藏消息提示图标
                iv_chat_room_mess_tip.setVisibility(View.GONE);
                tv_chat_room.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color1));
                tv_chat_room.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.chatroom_text_size1));
                iv_chat_room_line.setVisibility(View.VISIBLE);
                tv_direct_seeding.setTextColor(ContextCompat.getColor(_context_, R.color.discover_class_txt_color3));
                tv_direct_seeding.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.chatroom_text_size2));
                iv_direct_seeding_line.setVisibility(View.INVISIBLE);
                current_channel = R.id.v_chat_room;

                speaker_chat_listview.setVisibility(View.GONE);
                listener_chat_listview.setVisibility(View.VISIBLE);
                listener_chat_listview.setSelection(chat_room_pos);
                break;
        }
    }

    //***********录音相关 start***************
    private AnimationDrawable animationDrawable;
    /**
     * Seconds recorded so far. The HANDLER_VOICE_RECORDER_TIMER tick raises it, and
     * proc_send_voice resets it to 0.
     */
    private int m_time_voice_record = 0;
    private VoiceRecorder voiceRecorder; // 录音
    /**
     * Switches the panel to the recording state: cancel and stop are shown and send and record are
     * hidden. It stops voice playback and pauses video before the recorder starts, so that no
     * sound plays while recording. The speaker and guests see a different tip from other users.
     */
    private void proc_start_record() {
        bottom_menu.setVisibility(View.GONE);
        tv_voice_tip.setVisibility(View.VISIBLE);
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
        if (m_is_playing_video) {
            proc_play_pause();
        }
        voiceRecorder.startRecording("", String.valueOf(speakerid), _context_);
        // The first tick is sent at once, so the counter reads 1 immediately and then rises once
        // per second.
        handler.obtainMessage(HANDLER_VOICE_RECORDER_TIMER).sendToTarget();
    }

    /**
     * Stops the recorder, the animation and the tick loop but keeps the file; the panel then
     * offers send, or cancel through Back or the cancel text.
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
     * Resets the panel to its idle state in every case. When not cancelled, it sends the
     * recorder's file with the counted seconds as its length. The counter is reset last, after
     * send_voice has read it.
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
            String m_voice_filepath = voiceRecorder.getVoiceFilePath();
            logger.debug("录音文件：" + m_voice_filepath);
            send_voice(m_voice_filepath, m_time_voice_record);
        } else {
            // 取消发送语音
            toast("取消发送语音");
            handler.removeMessages(HANDLER_VOICE_RECORDER_TIMER);
        }
        m_time_voice_record = 0;
    }

    private void proc_cancle_voice_record() {
        // On confirm, proc_to_voice and proc_send_voice(true) reset the panel, and the recorder is
        // stopped if it is still running, which happens when the user cancels before pressing
        // stop.
        new AlertDialog.Builder(_container_).setTitle("取消当条语音录制？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                proc_to_voice();
                proc_send_voice(true);
                if (voiceRecorder.isRecording()) {
                    voiceRecorder.stopRecoding();
                }
            }
        }).create().show();
    }
    //***********录音相关 end***************

    // *********图文相关 start ***********
    private void proc_to_imgs() {
        // Request code 1 is handled by the first case of onActivityResult; this class's name is
        // passed as class_from.
        Intent intent = new Intent(_context_, CImgsChooserActivity.class);
        intent.putExtra("class_from", getClass().getName());
        startActivityForResult(intent, 1);
    }
    // *********图文相关 end ***********

    // *********表情相关 start***********
    private void proc_more_face() {
        // Rebuilds the sticker pager each time: it clears the view list and adds one four-column
        // GridView per page. The page count is the ceiling of size/8. For eight faces, 8 % 8 == 0
        // gives one page holding subList(0, 8); nine faces would give two pages, the second being
        // subList(8, 9).
        gv_more.setVisibility(View.GONE);
        more_face_indicator.setVisibility(View.VISIBLE);
        more_face_indicator.getViewList().clear();
        int facepages = faces.size() % MORE_FACE_PAGE_COUNT == 0 ? faces.size() / MORE_FACE_PAGE_COUNT :
                faces.size() / MORE_FACE_PAGE_COUNT + 1;
        if (facepages != 0) {
            for (int i = 0; i < facepages; i++) {
                ZuvAdapter<Integer> more_face_adapter = new ZuvAdapter<Integer>(_context_, faces.subList(
                        i * MORE_FACE_PAGE_COUNT, (i + 1) * MORE_FACE_PAGE_COUNT >= faces.size() ? faces.size() :
                        (i + 1) * MORE_FACE_PAGE_COUNT), R.layout.activity_chat_room_more_face_item) {
                    @Override
                    public void convert(ZuvViewHolder holder, Integer faceicon) {
                        holder.setImageResource(_container_, R.id.iv_face, "android.resource://" +
                                getPackageName() + "/" + faceicon);
                    }
                };
                GridView gv_more_face = new GridView(_context_);
                gv_more_face.setNumColumns(4);
                gv_more_face.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                gv_more_face.setVerticalSpacing(10);
                gv_more_face.setHorizontalSpacing(10);
                gv_more_face.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                gv_more_face.setAdapter(more_face_adapter);
                gv_more_face.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position is relative to the clicked page and indexes face_names
                        // directly. A saved copy of the sticker is reused if its file exists;
                        // otherwise the raw resource is copied there first. A toast appears when
                        // neither gives an existing file.
                        Integer faceid = (Integer) parent.getAdapter().getItem(position);
                        String facename = face_names[position];
                        String facepath;
                        String faceicon = mapp.getImageSavePath(facename);
                        if (StringUtils.NotEmpty(faceicon) && new File(faceicon).exists()) {
                            facepath = faceicon;
                        } else {
                            facepath = getFaceFile(faceid, facename);
                        }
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
     * Copies a raw resource to the image save path in 1 KB chunks and returns that path, or an
     * empty string after an IOException. The finally block closes both streams so that a failure
     * in the middle of the copy still releases them.
     */
    public String getFaceFile(int faceid, String facename) {
        String path = mapp.getImageSavePath(facename);
        logger.debug("face path=" + path);
        InputStream is = null;
        FileOutputStream out = null;
        try {
            is = getResources().openRawResource(faceid);
            out = new FileOutputStream(new File(path));
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                out.flush();
            }
            is.close();
            out.close();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            path = "";
        } finally {
            close_stream(is);
            close_stream(out);
        }
        return path;
    }

    /**
     * Closes a stream if it is not null, and logs any IOException instead of throwing it, for use
     * in finally blocks.
     */
    private void close_stream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
    // *********表情相关 end***********

    private void proc_to_voice() {
        // Highlights the voice tab and shows the voice panel with the recording tip hidden. A
        // hidden tip is how proc_back tells an idle voice panel from an active recording.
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

    private void proc_show_hide_video() {
        if (fl_video != null && iv_video_show != null) {
            // Hiding saves the current playing state in m_is_playing_video_continue, then forces
            // m_is_playing_video to true so that proc_play_pause takes its pause branch. Showing
            // again forces it to false, so proc_play_pause starts playback, but only if video was
            // playing before and no voice message is playing.
            if (fl_video.isShown()) {
                // 关闭视频
                m_is_playing_video_continue = m_is_playing_video;
                fl_video.setVisibility(View.GONE);
                iv_video_show.setImageResource(R.mipmap.icon_chat_room_arrow_down);
                m_is_playing_video = true;
                proc_play_pause();
            } else {
                // 显示视频
                fl_video.setVisibility(View.VISIBLE);
                iv_video_show.setImageResource(R.mipmap.icon_chat_room_arrow_up);
                if (m_is_playing_video_continue) {
                    if (!isplaying) {
                        m_is_playing_video = false;
                        proc_play_pause();
                    }
                }
            }
        }
    }

    // *********视频相关 start***********
    private boolean m_is_playing_video_continue = false;
    /**
     * proc_play_pause reads this flag to choose between starting and pausing, and the voice and
     * recording code reads it to pause video first.
     */
    private boolean m_is_playing_video = false; // 判断视频是否正在播放
    private int m_video_duration; // 视频时长(毫秒)
    private int video_time_elapse; // 视频播放时间(毫秒)
    /**
     * Toggles playback according to m_is_playing_video. Starting stops any voice playback, seeks
     * to the elapsed position and starts the one-second tick loop. Pausing stores the seek bar
     * position and posts STOP_REFRESH, which removes the pending tick.
     */
    private void proc_play_pause() {
        if (!m_is_playing_video) { // 视频暂停
            // A finished video restarts from 0: with duration 5000 and elapsed 5000, play seeks to
            // 0.
            if (video_time_elapse >= m_video_duration) {
                video_time_elapse = 0;
            }
            seekbar_palyer.setProgress(video_time_elapse);
            v_video.seekTo(video_time_elapse);

            // 防止音频与视频同时播放
            if (isplaying) {
                stop_play_voice();
            }

            m_is_playing_video = true;
            iv_player_center.setVisibility(View.GONE);
            iv_player.setImageResource(R.mipmap.icon_video_pause);
            v_video.start();
            // 播放
            handler.obtainMessage(HANDLER_REFRESH_VIDEO_TIME).sendToTarget();
        } else { // 视频播放
            m_is_playing_video = false;
            iv_player_center.setVisibility(View.VISIBLE);
            iv_player.setImageResource(R.mipmap.icon_video_play);
            v_video.pause();
            // The seek bar reflects both the ticks and any drag by the user, so it serves as the
            // source of the position.
            video_time_elapse = seekbar_palyer.getProgress();
            // 暂停
            handler.obtainMessage(HANDLER_STOP_REFRESH_VIDEO_TIME).sendToTarget();
        }
    }
    // *********视频相关 end***********

    // 结束课程
    protected void execute_close_forum() {
        // Only one task handle is kept, so a second call replaces the first.
        if (forumid != 0) {
            task_close_forum = new ProviderConnector<>(_context_, lstn_close_forum).execute();
        }
    }

    protected void destroy_close_forum() {
        if (task_close_forum != null) {
            // Logs whether the task is running, then cancels it with interruption allowed.
            logger.debug("runing : " + (task_close_forum.getStatus() == AsyncTask.Status.RUNNING));
            task_close_forum.cancel(true);
        }
    }

    // 结束课程
    private Listener<Result> lstn_close_forum = new Listener<Result>() {
        @Override
        public void preload(Object... args) throws ZuvException {

        }

        @Override
        public Result loading() throws ZuvException {
            // Sets the forum status to 3 with its status text through a PUT to the apis URL.
            String _url = mapp.getApisURL("/forum/" + forumid + "/status");
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("status", 3); // 3已结束
            _params.put("statusmsg", "已结束");
            ProviderCaller<Result> caller = mapp.getCaller();
            return caller.put_json(_url, _params, Result.class);
        }

        @Override
        public void render(Result result) {
            if (result != null) {
                // Because && short-circuits, UserLogonShow runs only for an invalid token, and its
                // result decides whether the logout and finish follow. A failure for any other
                // reason shows nothing.
                if (isTokenInvalid(result) && UserLogonShow()) { // 过期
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

    // 在线人数
    protected void execute_members() {
        // Reached through HANDLER_REFRESH_MEMBERS every 30 s; nothing is requested without a forum
        // id.
        if (forumid != 0) {
            task_members = new ProviderConnector<>(_context_, lstn_members).execute();
        }
    }

    protected void destroy_members() {
        if (task_members != null) {
            logger.debug("runing : " + (task_members.getStatus() == AsyncTask.Status.RUNNING));
            task_members.cancel(true);
        }
    }

    private Listener<CurrUsersResult> lstn_members = new Listener<CurrUsersResult>() {
        @Override
        public void preload(Object... args) throws ZuvException {

        }

        @Override
        public CurrUsersResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/forum/" + forumid + "/currusers");
            ProviderCaller<CurrUsersResult> caller = mapp.getCaller();
            return caller.get(_url, null, CurrUsersResult.class);
        }

        @Override
        public void render(CurrUsersResult result) {
            // A result without data is ignored silently, even when it reports failure.
            if (result != null && result.getData() != null) {
                if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    tv_member_num.setText(String.valueOf("在线人数：" + result.getData().getCurrusercnt()));
                }
            }
        }
    };

    // 资源信息
    protected void execute_resource_item(long resid) {
        // The resource id is passed to execute and read back in the listener's preload.
        task_resource_item = new ProviderConnector<>(_context_, lstn_resource_item).execute(resid);
    }

    protected void destroy_resource_item() {
        if (task_resource_item != null) {
            task_resource_item.cancel(true);
        }
    }

    private Listener<ResourceItem> lstn_resource_item = new Listener<ResourceItem>() {
        // The one listener instance is reused for every lookup, so this field holds the id from
        // the most recent preload.
        private long resid;

        @Override
        public void preload(Object... args) throws ZuvException {
            // Rejects anything other than exactly one argument with error 101 before any request
            // is made.
            if (args == null || args.length != 1) {
                throw new ZuvException("参数错误.", 101);
            }
            resid = (long) args[0];
        }

        @Override
        public ResourceItem loading() throws ZuvException {
            String _url = mapp.getAuthURL("/pskb/docs/details");
            Map<String, Object> _params = new TreeMap<>();
            _params.put("resid", resid);
            ProviderCaller<ResourceItem> caller = mapp.getCaller();
            return caller.get(_url, _params, ResourceItem.class);
        }

        @Override
        public void render(ResourceItem result) {
            // Maps showstyle and doctype to a screen and its flags. For example, showstyle 0 with
            // doctype 2 opens the series list, showstyle 2 opens the score page at the item's
            // redirect, and showstyle 0 with doctype 0 opens the viewer with both the navigation
            // bar and the header. Showstyle values other than 0, 1 and 2 keep the defaults: the
            // viewer with the navigation bar and without the header.
            loading_hide();
            if (result != null) {
                if (!result.isSuccess()) {
                    message(result.getDescription());
                } else {
                    if (result.getData() == null) {
                        message("暂无数据");
                    } else {
                        Resource item = result.getData();
                        String page = "viewer";
                        String url = item.getWeburl(); // 资源URL
                        boolean pre = false; // 试读
                        String title = item.getTitle();
                        boolean shownavbar = true; // 底部Bar
                        boolean showheader = false; // 固定头部
                        int itemid = item.getResid(); // 资源ID
                        int notiid = -1; // 提醒ID
                        int showstyle = item.getShowstyle();
                        int doctype = item.getDoctype();
                        if (showstyle == 0) {
                            if (doctype == 0) {
                                shownavbar = true;
                                showheader = true;
                            } else if (doctype == 1) {

                            } else if (doctype == 2) {
                                page = "series"; // 跳转系列课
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
                            page = "score"; // 成绩单样式
                        }

                        // page always holds one of the three literals assigned above, so exactly
                        // one branch runs.
                        if (page.equals("viewer")) {
                            // 普通文章显示
                            ViewerShow(url, pre, title, shownavbar, showheader, itemid, notiid);
                        } else if (page.equals("series")) {
                            // 系列课列表
                            SeriesShow(title, itemid, notiid);
                        } else if (page.equals("score")) {
                            ScoreShow(item.getRedirect(), notiid);
                        }
                    }
                }
            }
        }

        @Override
        public void error(int status, String error) {

        }
    };

    // 直播间消息
    protected void execute_get_directing_messes(long forumid, int speakerfilter, int pollflag, long lastmsgid, int maxnum) {
        // Passes five values in a fixed order: forumid as long, speakerfilter and pollflag as int,
        // lastmsgid as long, maxnum as int. preload casts them back by position, so the order and
        // types must match.
        task_get_directing_messes = new ProviderConnector<>(_context_, lstn_get_directing_messes).execute(forumid,
                speakerfilter, pollflag, lastmsgid, maxnum);
    }

    protected void destroy_get_directing_messes() {
        if (task_get_directing_messes != null) {
            task_get_directing_messes.cancel(true);
        }
    }

    private Listener<ForumMsgResult> lstn_get_directing_messes = new Listener<ForumMsgResult>() {
        // The one listener instance serves every speaker-list fetch, so these fields hold the
        // arguments from the latest preload, and render reads _pollflag_ from them.
        private long _forumid_;
        private int _speakerfilter_;
        private int _pollflag_;
        private long _lastmsgid_;
        private int _maxnum_;

        @Override
        public void preload(Object... args) throws ZuvException {
            // Rejects anything other than exactly five arguments with error 101.
            if (args == null || args.length != 5) {
                throw new ZuvException("参数错误.", 101);
            }
            _forumid_ = (long) args[0];
            _speakerfilter_ = (int) args[1];
            _pollflag_ = (int) args[2];
            _lastmsgid_ = (long) args[3];
            _maxnum_ = (int) args[4];
        }

        @Override
        public ForumMsgResult loading() throws ZuvException {
            String _url = mapp.getAuthURL("/forum/" + _forumid_ + "/msg");
            Map<String, Object> _params = new TreeMap<>();
            _params.put("speakerfilter", _speakerfilter_);
            _params.put("pollflag", _pollflag_);
            // With pollflag 0 (an empty list) the request carries no lastmsgid, and the server
            // decides which messages to return.
            if (_pollflag_ != 0) {
                _params.put("lastmsgid", _lastmsgid_);
            }
            _params.put("maxnum", _maxnum_);
            ProviderCaller<ForumMsgResult> caller = mapp.getCaller();
            return caller.get(_url, _params, ForumMsgResult.class);
        }

        @Override
        public void render(ForumMsgResult result) {
            // Both list indicators are stopped before any checks, so pull and load spinners end on
            // failure too.
            speaker_chat_listview.onRefreshComplete();
            speaker_chat_listview.onLoadMoreComplete();
            if (result != null) {
                if (!result.isSuccess()) {
                    message(result.getDescription());
                } else {
                    if (result.getData() == null) {
                        message("暂无数据");
                    } else {
                        List<ForumMsg> items = result.getData().getItems();
                        boolean hasmore = result.getData().isHasmore();
                        // An empty page returns without touching directing_more_over, so the timer
                        // keeps polling.
                        if (items == null || items.size() == 0) {
                            return;
                        }
                        logger.debug("直播间消息刷新");
                        // Every request except BEFORE is appended, including pollflag 0. Messages
                        // the adapter already contains are skipped, so overlapping polls do not
                        // add duplicates.
                        if (_pollflag_ != TAG_POLL_FLAG_BEFORE) { // 后面的直播消息
                            logger.debug("后面的直播消息");
                            for(ForumMsg msg : items) {
                                if (!speaker_chat_adapter.contains(msg)) {
                                    speaker_chat_adapter.add(msg);
                                }
                            }
                            speaker_chat_adapter.notifyDataSetChanged();
                            // With more available, the next page is requested at once from the
                            // last received id. When no more is reported, directing_more_over
                            // stops the timer from posting further refreshes, although a send
                            // still forces one.
                            if (hasmore) {
                                long lastmsgid = items.size() != 0 ? items.get(items.size() - 1).getId() : 0;
                                execute_get_directing_messes(_forumid_, _speakerfilter_, lastmsgid != 0 ? TAG_POLL_FLAG_AFTER :
                                        0, lastmsgid, _maxnum_);
                            } else {
                                directing_more_over = true;
                            }
                        } else { // 前面的直播消息
                            logger.debug("前面的直播消息");
                            // Walking backwards and inserting each message at index 0 keeps the
                            // batch order. Batch [a, b, c] inserts c, then b and then a at the
                            // front, which gives [a, b, c, ...existing].
                            for(int i = items.size() - 1; i >= 0; i --) {
                                if (!speaker_chat_adapter.contains(items.get(i))) {
                                    speaker_chat_adapter.add(0, items.get(i));
                                }
                            }
                            speaker_chat_adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        public void error(int status, String error) {

        }
    };

    // 聊天室消息
    protected void execute_get_chat_messes(long forumid, int speakerfilter, int pollflag, long lastmsgid, int maxnum) {
        // Same argument order and types as execute_get_directing_messes, fed to
        // lstn_get_chat_messes.
        task_get_chat_messes = new ProviderConnector<>(_context_, lstn_get_chat_messes).execute(forumid,
                speakerfilter, pollflag, lastmsgid, maxnum);
    }

    protected void destroy_get_chat_messes() {
        if (task_get_chat_messes != null) {
            task_get_chat_messes.cancel(true);
        }
    }

    /**
     * Mirrors lstn_get_directing_messes, but fills listener_chat_adapter, completes
     * listener_chat_listview and sets chat_more_over.
     */
    private Listener<ForumMsgResult> lstn_get_chat_messes = new Listener<ForumMsgResult>() {
        private long _forumid_;
        private int _speakerfilter_;
        private int _pollflag_;
        private long _lastmsgid_;
        private int _maxnum_;

        @Override
        public void preload(Object... args) throws ZuvException {
            if (args == null || args.length != 5) {
                throw new ZuvException("参数错误.", 101);
            }
            _forumid_ = (long) args[0];
            _speakerfilter_ = (int) args[1];
            _pollflag_ = (int) args[2];
            _lastmsgid_ = (long) args[3];
            _maxnum_ = (int) args[4];
        }

        @Override
        public ForumMsgResult loading() throws ZuvException {
            String _url = mapp.getAuthURL("/forum/" + _forumid_ + "/msg");
            Map<String, Object> _params = new TreeMap<>();
            _params.put("speakerfilter", _speakerfilter_);
            _params.put("pollflag", _pollflag_);
            if (_pollflag_ != 0) {
                _params.put("lastmsgid", _lastmsgid_);
            }
            _params.put("maxnum", _maxnum_);
            ProviderCaller<ForumMsgResult> caller = mapp.getCaller();
            return caller.get(_url, _params, ForumMsgResult.class);
        }

        @Override
        public void render(ForumMsgResult result) {
            listener_chat_listview.onRefreshComplete();
            listener_chat_listview.onLoadMoreComplete();
            if (result != null) {
                if (!result.isSuccess()) {
                    message(result.getDescription());
                } else {
                    if (result.getData() == null) {
                        message("暂无数据");
                    } else {
                        List<ForumMsg> items = result.getData().getItems();
                        boolean hasmore = result.getData().isHasmore();
                        if (items == null || items.size() == 0) {
                            return;
                        }
                        logger.debug("聊天室消息刷新");
                        // Appends every non-BEFORE page without duplicates and chains further
                        // pages while hasmore holds. Otherwise it sets chat_more_over, which stops
                        // the chat timer from polling.
                        if (_pollflag_ != TAG_POLL_FLAG_BEFORE) { // 后面的聊天室消息
                            logger.debug("后面的聊天室消息");
                            for(ForumMsg msg : items) {
                                if (!listener_chat_adapter.contains(msg)) {
                                    listener_chat_adapter.add(msg);
                                }
                            }
                            listener_chat_adapter.notifyDataSetChanged();
                            if (hasmore) {
                                long lastmsgid = items.size() != 0 ? items.get(items.size() - 1).getId() : 0;
                                execute_get_chat_messes(_forumid_, _speakerfilter_, lastmsgid != 0 ? TAG_POLL_FLAG_AFTER :
                                        0, lastmsgid, _maxnum_);
                            } else {
                                chat_more_over = true;
                            }
                        } else { // 前面的聊天室消息
                            logger.debug("前面的聊天室消息");
                            // Reverse insertion at index 0 keeps the batch order, as in the
                            // speaker listener.
                            for(int i = items.size() - 1; i >= 0; i --) {
                                if (!listener_chat_adapter.contains(items.get(i))) {
                                    listener_chat_adapter.add(0, items.get(i));
                                }
                            }
                            listener_chat_adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        public void error(int status, String error) {

        }
    };

    // 播放语音
    private EMMessage mess_playing; // 正在播放语音的消息
    private boolean is_continuous_playing = true; // 是否自动播放语音
    private MediaPlayer media_player;
    private ImageView voiceIconView; // 播放声音的图标
    private AnimationDrawable voiceAnimation; // 播放动画
    private boolean isplaying = false;
    private int current_pos = 0; // 播放消息位置

    /**
     * Plays one voice message with a fresh MediaPlayer, pausing any playing video first. Tapping
     * the message that is already playing only stops it, which works as a toggle. Tapping another
     * message stops the current one and plays the new one.
     */
    private void play_voice(final EMMessage message, View view) {
        try {
            // 防止音频与视频同时播放
            if (m_is_playing_video) {
                proc_play_pause();
            }
            if (isplaying) {
                stop_play_voice();
                // Message ids are compared as strings. A match means the same message was tapped
                // again, so playback stays off.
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
                if (message.getTo().equals(to_chat_username)) {
                    switch (current_channel) {
                        case R.id.v_direct_seeding:
                            break;

                        case R.id.v_chat_room:
                            break;
                    }
                }

                EMVoiceMessageBody voicebody = (EMVoiceMessageBody) message.getBody();
                // Sent messages play from their local file. Received ones play only after a
                // successful download; a download in progress or failed leaves voicepath empty, so
                // the check below shows a toast and returns.
                if (message.direct() == EMMessage.Direct.SEND) { // 正在发送的语音消息
                    voicepath = voicebody.getLocalUrl();
                } else { // 下载接收的语音消息
                    if (message.status() == EMMessage.Status.SUCCESS) {
                        voicepath = voicebody.getLocalUrl();
                    } else if (message.status() == EMMessage.Status.INPROGRESS) {
                        toast("正在下载语音，请稍后再播放");
                    } else if (message.status() == EMMessage.Status.FAIL) {
                        toast("正在下载语音，请稍后再播放");
                        // A failed download is retried on a background thread; the user must tap
                        // again once it completes.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                EMClient.getInstance().chatManager().downloadAttachment(message);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                switch (current_channel) {
                                    case R.id.v_direct_seeding:
                                        break;

                                    case R.id.v_chat_room:
                                        break;
                                }
                            }
                        }.execute();
                    }
                }
            }

            // The player created above is released here, so an early return does not hold it.
            if (StringUtils.IsEmpty(voicepath) || !new File(voicepath).exists()) {
                toast("播放的语音不存在");
                media_player.release();
                media_player = null;
                return;
            }
            media_player.setDataSource(voicepath);
            media_player.prepare();
            // On natural completion the player is released and nulled before stop_play_voice runs,
            // so stop_play_voice only restores the icon. mess_playing is cleared after it, because
            // stop_play_voice reads its direction.
            media_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    media_player.release();
                    media_player = null;
                    stop_play_voice(); // stop animation
                    mess_playing = null;
                }

            });
            // The flags are set before start and showAnimation, because showAnimation reads
            // mess_playing's direction to choose the animated icon.
            isplaying = true;
            mess_playing = message;
            media_player.start();
            showAnimation(view);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The player is released here only if playback had not started.
            if (!isplaying && media_player != null) {
                media_player.release();
                media_player = null;
            }
            toast("播放语音失败");
        }
    }

    /**
     * stop playing voice
     */
    private void stop_play_voice() {
        // stop play voice
        if (voiceAnimation != null) {
            // Restores the idle icon according to mess_playing's direction, so it must run while
            // mess_playing is still set; play_voice and the completion listener both call it
            // before clearing the field.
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

    // show the voice playing image
    private void showAnimation(View view) {
        // Keeps the tapped view as voiceIconView so that stop_play_voice can reset the same icon
        // later. The drawable set here must be an AnimationDrawable for the cast.
        if (view != null) {
            // play voice, and start animation
            voiceIconView = (ImageView) view;
            if (mess_playing.direct() == EMMessage.Direct.RECEIVE) {
                voiceIconView.setImageResource(R.drawable.voice_from_icon);
            } else {
                voiceIconView.setImageResource(R.drawable.voice_to_icon);
            }
            voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
            voiceAnimation.start();
        }
    }

    /**
     * Plays the message from the event only when the event carries both a message and a view;
     * incomplete events are ignored.
     */
    public void onEventMainThread(PlayVoiceEvent event) {
        if (event != null && event.getMessage() != null && event.getView() != null) {
            is_continuous_playing = true;
            current_pos = event.getCurrent_pos();
            play_voice(event.getMessage(), event.getView());
        }
    }

    /**
     * Starts the resource lookup for a nonzero id; the listener then opens the matching screen.
     */
    public void onEventMainThread(OpenResEvent event) {
        if (event.getResid() != 0) {
            // 获取资源信息点播
            execute_resource_item(event.getResid());
        } else {
            toast("资源不存在");
        }
    }

    /**
     * Runs every coded message, whether it comes from the timer threads, the recording and video
     * loops, or a finished send. This is where the fetch requests actually start, on the handler's
     * thread rather than the Timer threads.
     */
    private ViewRenderHandlerListener handlerlistener = new ViewRenderHandlerListener() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_REFRESH_MEMBERS:
                    execute_members();
                    break;

                // 直播间消息刷新
                case HANDLER_REFRSH_DIRECTING_MESSES:
                    // The last item's id is used only when it is nonzero. With an empty list,
                    // pollflag 0 makes the request ask for the server's default range.
                    long lastspeakermsgid = 0;
                    if (speaker_chat_adapter.getCount() != 0 && ((ForumMsg) speaker_chat_adapter.getItem(speaker_chat_adapter.getCount() - 1)).getId()
                            != 0 ) {
                        lastspeakermsgid = ((ForumMsg) speaker_chat_adapter.getItem(speaker_chat_adapter.getCount() - 1)).getId();
                    }
                    execute_get_directing_messes(forumid, TAG_MESSES_DIRECTING, speaker_chat_adapter.getCount() != 0 ?
                            TAG_POLL_FLAG_AFTER : 0, lastspeakermsgid, MAX_MESSES_COUNT);
                    break;

                // 聊天室消息刷新
                case HANDLER_REFRSH_CHATROOM_MESSES:
                    long lastchatmsgid = 0;
                    if (listener_chat_adapter.getCount() != 0 && ((ForumMsg) listener_chat_adapter.getItem(listener_chat_adapter.getCount() - 1)).getId()
                            != 0 ) {
                        lastchatmsgid = ((ForumMsg) listener_chat_adapter.getItem(listener_chat_adapter.getCount() - 1)).getId();
                    }
                    execute_get_chat_messes(forumid, TAG_MESSES_CHAT, listener_chat_adapter.getCount() != 0 ?
                            TAG_POLL_FLAG_AFTER : 0, lastchatmsgid, MAX_MESSES_COUNT);
                    break;

                // 录音定时器
                case HANDLER_VOICE_RECORDER_TIMER:
                    // The counter is checked before it is shown. Starting from 0 with the first
                    // tick immediate, the 60th tick about 59 s later reaches MAX_TIME_VOICE_RECORD
                    // and stops recording instead of scheduling another tick.
                    m_time_voice_record ++;
                    if (m_time_voice_record >= MAX_TIME_VOICE_RECORD) {
                        handler.removeMessages(HANDLER_VOICE_RECORDER_TIMER);
                        if (voiceRecorder != null) {
                            proc_stop_record();
                            // For the speaker and guests, a full minute is sent and a new
                            // recording starts at once, so long talks go out in 60-second pieces.
                            // Other users are only stopped and must send or cancel by hand.
                            if (mapp.getUserId_2() == speakerid || isGuest(mapp.getUserId_2())) {
                                proc_send_voice(false);
                                proc_start_record();
                            }
                        }
                    } else {
                        tv_record_time.setText(String.valueOf(m_time_voice_record));
                        handler.sendEmptyMessageDelayed(HANDLER_VOICE_RECORDER_TIMER, 1000);
                    }
                    break;

                // 实时显示视频时间进度
                case HANDLER_REFRESH_VIDEO_TIME:
                    // At or past the end, the elapsed time is clamped to the duration, the label
                    // shows the final time and playback pauses. The tick does not reschedule.
                    if (video_time_elapse >= m_video_duration) {
                        video_time_elapse = m_video_duration;
                        String hour = video_time_elapse / 1000 / 60 / 60 < 10 ? "0" + video_time_elapse / 1000 / 60 / 60 :
                                video_time_elapse / 1000 / 60 / 60 + "";
                        String minute = video_time_elapse / 1000 / 60 % 60 < 10 ? "0" + video_time_elapse / 1000 / 60 % 60 :
                                video_time_elapse / 1000 / 60 % 60 + "";
                        String second = video_time_elapse / 1000 % 60 < 10 ? "0" + video_time_elapse / 1000 % 60 :
                                video_time_elapse / 1000 % 60 + "";
                        tv_time_elapse.setText(hour + ":" + minute + ":" + second);
                        if (m_is_playing_video) {
                            proc_play_pause();
                        }
                        break;
                    }
                    // Elapsed time grows by 1000 per tick instead of being read from the player.
                    // With duration 5000 and elapsed 4000, this tick shows 00:00:05 and schedules
                    // one more, which then finds 5000 >= 5000 and pauses.
                    video_time_elapse += 1000;
                    String hour = video_time_elapse / 1000 / 60 / 60 < 10 ? "0" + video_time_elapse / 1000 / 60 / 60 :
                            video_time_elapse / 1000 / 60 / 60 + "";
                    String minute = video_time_elapse / 1000 / 60 % 60 < 10 ? "0" + video_time_elapse / 1000 / 60 % 60 :
                            video_time_elapse / 1000 / 60 % 60 + "";
                    String second = video_time_elapse / 1000 % 60 < 10 ? "0" + video_time_elapse / 1000 % 60 :
                            video_time_elapse / 1000 % 60 + "";
                    tv_time_elapse.setText(hour + ":" + minute + ":" + second);
                    seekbar_palyer.setProgress(video_time_elapse);
                    Message message = handler.obtainMessage(HANDLER_REFRESH_VIDEO_TIME);
                    handler.sendMessageDelayed(message, 1000);
                    break;

                // Removes the pending tick so the loop ends; proc_play_pause posts this when
                // pausing.
                case HANDLER_STOP_REFRESH_VIDEO_TIME:
                    handler.removeMessages(HANDLER_REFRESH_VIDEO_TIME);
                    logger.debug("停止视频播放");
                    break;

            }
        }
    };

    private View.OnClickListener clicklistener = new View.OnClickListener() {

        // Dispatches every click on the view id, which is why a single listener instance serves
        // all the buttons and tabs.
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fl_video:
                    logger.debug("click video view");
                    if (m_is_playing_video) {
                        proc_play_pause();
                    }
                    break;

                // 视频暂停或者播放
                case R.id.iv_player:
                case R.id.iv_player_center:
                    proc_play_pause();
                    break;

                // 横向全窗口视频播放
                case R.id.iv_full_screen:
                    // Passes the URL, position, duration and playing state to the full-screen
                    // player; onActivityResult reads elapse_time and is_playing back when it
                    // returns.
                    Intent intent = new Intent(_context_, CVideoFullScreenActivity.class);
                    intent.putExtra("class_name", getClass().getName());
                    intent.putExtra("video_url", StringUtils.NotEmpty(video_m3u8_url) ? video_m3u8_url : video_mp4_url);
                    intent.putExtra("elapse_time", video_time_elapse);
                    intent.putExtra("video_duration", m_video_duration);
                    intent.putExtra("video_auto_play", m_is_playing_video);
                    startActivityForResult(intent, REQUEST_CODE_FULL_SCREEN);
                    break;

                // 直播间
                case R.id.v_direct_seeding:
                    proc_chg_channel(R.id.v_direct_seeding);
                    break;

                // 聊天室
                case R.id.v_chat_room:
                    proc_chg_channel(R.id.v_chat_room);
                    break;

                // 展示隐藏视频
                case R.id.iv_video_show:
                    proc_show_hide_video();
                    break;

                // 语音
                case R.id.bottom_to_voice:
                    proc_to_voice();
                    break;

                // 图文
                case R.id.bottom_to_txt:
                    proc_to_text();
                    break;

                // 更多
                case R.id.bottom_to_more:
                    proc_to_more();
                    break;

                // 取消当次语音录制
                case R.id.tv_cancle_record:
                    proc_cancle_voice_record();
                    break;

                // 录音
                case R.id.btn_record:
                    proc_start_record();
                    break;

                // 停止录音
                case R.id.btn_stop:
                    proc_stop_record();
                    break;

                // 发送语音
                case R.id.btn_send:
                    proc_send_voice(false);
                    break;

                case R.id.title_left_btn:
                    proc_leave_chatroom();
                    break;

                case R.id.title_right_btn:
                    proc_close_chatroom();
                    break;
            }
        }
    };

    /**
     * Icon and label of one entry in the More grid; the icon id also acts as the entry's key.
     */
    private class MoreItem {
        private int icon;
        private String name;

        public MoreItem(int icon, String name) {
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

    private class FaceItem {
        private int icon;

        public FaceItem(int icon) {
            this.icon = icon;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }
    }

    //******视频相关 start** *****
    private CChatRoomNewActivity.TimeDown m_time_down;
    // 控制窗口自动隐藏倒计时
    private class TimeDown extends CountDownTimer {
        public TimeDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            logger.debug("onTick");
        }

        /**
         * Hides the controls if they are still shown and clears m_time_down, so the next touch
         * starts a new countdown; onTick only logs.
         */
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
    //******视频相关 end** *****

    //处理应用置入后台
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        // Extra key, and the values it is compared against, in ACTION_CLOSE_SYSTEM_DIALOGS
        // broadcasts.
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a Home press changes state: it sets _stop_playing_ so that the onStop that
            // follows stops voice playback.
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    //表示按了home键,程序到了后台
                    _stop_playing_ = true;
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    //表示长按home键,显示最近使用的程序列表
                }
            }
        }
    };

    //处理应用手机熄屏
    private PowerManager power_manager;// 电源管理器

    //获取最新消息
    private long directing_random_period = new Random().nextInt(2001) + 1000;
    /**
     * The Timers are constructed with the activity, so the first onResume only has to create the
     * tasks. onStop and _destroy null both the timers and the tasks, and the proc_* methods
     * recreate them.
     */
    private Timer m_show_member_cnt_timer = new Timer(); // 显示在线人数timer
    private TimerTask m_show_member_cnt_timer_task;
    private Timer m_directing_messes_timer = new Timer(); // 获取直播间消息timer
    private TimerTask m_directing_messes_timer_task;
    /**
     * Set once a fetch reports no more messages. From then on the timer task stops posting refresh
     * codes, and only a send's refresh code fetches again.
     */
    private boolean directing_more_over = false;
    /**
     * nextInt(2001) yields 0 to 2000, so the poll period falls between 1000 and 3000 ms. It is
     * drawn once per activity instance, separately for each list, like the speaker period above.
     */
    private long chatroom_random_period = new Random().nextInt(2001) + 1000;
    private Timer m_chat_messes_timer = new Timer(); // 获取聊天室消息timer
    private TimerTask m_chat_messes_timer_task;
    private boolean chat_more_over = false;
    /**
     * Schedules a member-count refresh at once and then every 30 000 ms at a fixed rate. The task
     * runs on the Timer's thread and only posts a code to the handler.
     */
    private void proc_updatemembers() {
        if (m_show_member_cnt_timer == null) {
            m_show_member_cnt_timer = new Timer();
        }
        if (m_show_member_cnt_timer_task == null) {
            m_show_member_cnt_timer_task = new TimerTask() {
                @Override
                public void run() {
                    logger.debug("刷新在线人数");
                    handler.obtainMessage(HANDLER_REFRESH_MEMBERS).sendToTarget();
                }
            };
            m_show_member_cnt_timer.scheduleAtFixedRate(m_show_member_cnt_timer_task, 0, 30 * 1000);
        }
    }

    /**
     * Polls the speaker list every directing_random_period ms, starting at once. Each run posts a
     * refresh code unless directing_more_over is set.
     */
    private void proc_get_directing_messes() {
        if (m_directing_messes_timer == null) {
            m_directing_messes_timer = new Timer();
        }
        if (m_directing_messes_timer_task == null) {
            m_directing_messes_timer_task = new TimerTask() {
                @Override
                public void run() {
                    logger.debug("获取最新的直播间消息");
                    if (!directing_more_over) { // 检测是否直播间消息是否已经全部获取到
                        Message message = new Message();
                        message.what = HANDLER_REFRSH_DIRECTING_MESSES;
                        handler.sendMessage(message);
                    }
                }
            };
            m_directing_messes_timer.scheduleAtFixedRate(m_directing_messes_timer_task, 0, directing_random_period);
        }
    }

    /**
     * Polls the audience list every chatroom_random_period ms, starting at once. Each run posts a
     * refresh code unless chat_more_over is set.
     */
    private void proc_get_chat_messes() {
        if (m_chat_messes_timer == null) {
            m_chat_messes_timer = new Timer();
        }
        if (m_chat_messes_timer_task == null) {
            m_chat_messes_timer_task = new TimerTask() {
                @Override
                public void run() {
                    logger.debug("获取最新的聊天室消息");
                    if (!chat_more_over) { // 检测是否聊天室消息是否已经全部获取到
                        Message message = new Message();
                        message.what = HANDLER_REFRSH_CHATROOM_MESSES;
                        handler.sendMessage(message);
                    }
                }
            };
            m_chat_messes_timer.scheduleAtFixedRate(m_chat_messes_timer_task, 0, chatroom_random_period);
        }
    }
}

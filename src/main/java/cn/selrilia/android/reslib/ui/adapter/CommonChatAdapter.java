/*
 * Shows a chat room's messages as list rows and handles the actions on them. A row can be a text,
 * voice or image message, sent or received, and each kind gets its own layout and view type.
 * convert fills a row with avatar, nickname, manager tag, timestamp and body. It also wires the
 * row's actions: copy text, play voice through EventBus, open an image gallery, resend a failed
 * message, open a profile, and a long press on the avatar to moderate the sender. refreshAdapter
 * rebuilds the rows from the Hyphenate conversation, dropping some message types and senders.
 * Moderation runs as a chain: fetch the member's status, show a dialog, then mute, unmute or kick,
 * each request going through ProviderConnector and a Listener's preload, loading and render.
 */
package cn.selrilia.android.reslib.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvMultiAdapter;
import cc.zuv.android.ui.adapter.ZuvMultiAdapterSupport;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.event.PlayVoiceEvent;
import cn.selrilia.android.reslib.event.RefreshNewestMessEvent;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.activity.CImgsViewerActivity;
import cn.selrilia.android.reslib.ui.activity.CUserHomePageActivity;
import cn.selrilia.android.reslib.ui.result.ForumMemberStatusResult;

import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMChatManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.util.DateUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonChatAdapter extends ZuvMultiAdapter<EMMessage> implements MainerConfig {
    private final static Logger logger = LoggerFactory.getLogger(CommonChatAdapter.class);
    private Context _context_;
    private Activity _activity_;
    private MainerApplication _mapp_;
    private ListView _listview_;
    /**
     * Called from the render step of all three network listeners when isTokenInvalid flags a
     * result; it may be null, and every use checks for that.
     */
    private CheckTokenListener _token_listener;
    /**
     * The list given to the constructor. convert looks up an item's position and its previous
     * message here, and proc_get_imgs scans it for images.
     */
    private List<EMMessage> _itemdata_;
    /**
     * Queue shared with whatever plays voice messages; tapping a voice bubble clears it before
     * posting a new play event.
     */
    private LinkedBlockingQueue<EMMessage> _mess_play_queue_;
    /**
     * The forum id goes into every moderation API path. Messages from the speaker id are left out
     * by refreshListener, and the user with that id may moderate received messages.
     */
    private long _forumid_, _speakerid_;
    private String _to_chat_user_name_;
    private EMChatManager _chat_manager_;
    /**
     * Pixel sizes read once from dimension resources in the constructor; setVoiceLength uses them
     * to make voice bubbles wider for longer recordings.
     */
    private int padding, paddingright1, paddingright2, paddingright3;
    private ClipboardManager _clipboardanager_;
    /**
     * The six view type values, 0 to 5, that getItemViewType returns for each pair of message type
     * and direction.
     */
    private static final int MESSAGE_TYPE_RECV_TXT = 0;
    private static final int MESSAGE_TYPE_SENT_TXT = 1;
    private static final int MESSAGE_TYPE_SENT_VOICE = 2;
    private static final int MESSAGE_TYPE_RECV_VOICE = 3;
    private static final int MESSAGE_TYPE_RECV_IMG = 4;
    private static final int MESSAGE_TYPE_SENT_IMG = 5;
    /**
     * Set by proc_get_imgs to the index of the tapped image in the gallery array, or -1 when it
     * isn't found; the click handlers read it right after that call.
     */
    private int curr_selected_img_pos;

    public CommonChatAdapter(Context context, Activity activity, MainerApplication mapp, CheckTokenListener listener, ListView listview, List<EMMessage> itemdata, LinkedBlockingQueue<EMMessage> mess_play_queue, long forumid, long speakerid, String to_chat_user_name) {
        super(context, itemdata, new ZuvMultiAdapterSupport<EMMessage>() {
            @Override
            public int getLayoutId(int position, EMMessage item) {
                // The layout comes from message type plus direction; any type other than voice,
                // text or image leaves -1.
                int item_layout = -1;
                switch (item.getType()) {
                    case VOICE:
                        item_layout = item.direct() == EMMessage.Direct.RECEIVE ? R.layout.listener_row_received_voice : R.layout.listener_row_sent_voice;
                        break;
                    case TXT:
                        item_layout = item.direct() == EMMessage.Direct.RECEIVE ? R.layout.listener_row_received_message : R.layout.listener_row_sent_message;
                        break;
                    case IMAGE:
                        item_layout = item.direct() == EMMessage.Direct.RECEIVE ? R.layout.row_received_img : R.layout.row_sent_img;
                        break;
                }
                return item_layout;
            }

            @Override
            public int getViewTypeCount() {
                // Android requires every value from getItemViewType to lie below this count; the
                // values used here run from 0 to 5.
                return 14;
            }

            @Override
            public int getItemViewType(int postion, EMMessage item) {
                if (item.getType() == EMMessage.Type.TXT) {
                    return item.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
                }
                if (item.getType() == EMMessage.Type.VOICE) {
                    return item.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE : MESSAGE_TYPE_SENT_VOICE;
                }
                if (item.getType() == EMMessage.Type.IMAGE) {
                    return item.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMG : MESSAGE_TYPE_SENT_IMG;
                }
                return -1;
            }
        });
        _token_listener = listener;
        _context_ = context;
        _activity_ = activity;
        _mapp_ = mapp;
        _listview_ = listview;
        _itemdata_ = itemdata;
        _forumid_ = forumid;
        _to_chat_user_name_ = to_chat_user_name;
        _speakerid_ = speakerid;
        // The chat manager is cached because it is used for resending failed messages and for
        // loading the conversation in getListenerMessList.
        _chat_manager_ = EMClient.getInstance().chatManager();
        _mess_play_queue_ = mess_play_queue;
        padding = context.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_padding);
        paddingright1 = context.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_speaker_length1);
        paddingright2 = context.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_speaker_length2);
        paddingright3 = context.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_speaker_length3);
        // Clipboard used by the copy option in the long-press dialog on text bubbles.
        _clipboardanager_ = (ClipboardManager) _activity_.getSystemService(_activity_.CLIPBOARD_SERVICE);
    }

    @Override
    public void convert(ZuvViewHolder holder, final EMMessage item) {
        // The whole binding sits in one try block, so a bad cast, a number parse error or a
        // missing attribute is logged and the row stays partly filled rather than crashing the
        // list.
        try {
            final String userlogo;
            String usernick;
            // The sender id is parsed from getFrom, with 0 when it is empty; the avatar and name
            // click handlers only open a profile when it is above 0.
            long userid = StringUtils.NotEmpty(item.getFrom()) ? Long.parseLong(item.getFrom()) : 0;
            boolean ismanager = isManager(Long.parseLong(item.getFrom()));
            // Sent messages take the avatar and nickname from the logged-in user. Received ones
            // read the user_logo_url and user_nick attributes carried on the message.
            if (item.direct() == EMMessage.Direct.SEND) {
                User _user = _mapp_.getUser_2();
                userlogo = _user != null ? _user.getHeadFile() : "";
                // The nickname falls back to the user name when empty, and to an empty string when
                // there is no logged-in user.
                usernick = _user != null ? (StringUtils.NotEmpty(_user.getNickName()) ? _user.getNickName() : _user.getUserName()) : "";
            } else {
                userlogo = item.getStringAttribute("user_logo_url");
                usernick = item.getStringAttribute("user_nick");
                logger.debug(userlogo + "," + usernick);
            }
            //设置头像
            if (StringUtils.NotEmpty(userlogo)) {
                holder.setImageResource(_activity_, R.id.iv_user_logo, !userlogo.startsWith("http://") && !userlogo.startsWith("https://") ? _mapp_.getImageURL(userlogo, 1) : userlogo, R.mipmap.icon_logo_user_default);
            } else {
                holder.setImageResource(_activity_, R.id.iv_user_logo, R.mipmap.icon_logo_user_default);
            }
            // indexOf returns the first element equal to the item. That position picks the
            // previous message for the time gap and is sent along in PlayVoiceEvent.
            final int current_pos = _itemdata_.indexOf(item);
            // The first row always shows a timestamp. Later rows show one only when
            // DateUtils.isCloseEnough judges the gap to the previous message too long.
            if (current_pos == 0) {
                holder.setVisible(R.id.timestamp, true);
                holder.setText(R.id.timestamp, DateUtils.getTimestampString(new Date(item.getMsgTime())));
            } else {
                // 两条消息时间离得如果稍长，显示时间
                if (DateUtils.isCloseEnough(item.getMsgTime(), _itemdata_.get(current_pos - 1).getMsgTime())) {
                    holder.setVisible(R.id.timestamp, false);
                } else {
                    holder.setVisible(R.id.timestamp, true);
                    holder.setText(R.id.timestamp, DateUtils.getTimestampString(new Date(item.getMsgTime())));
                }
            }
            // The holder's layout id is the one getLayoutId chose for this message, so each case
            // can safely cast the body to the matching type.
            switch (holder.getLayoutId()) {
                case R.layout.listener_row_received_message://接收到的文本
                    EMTextMessageBody txtbody_receive = (EMTextMessageBody) item.getBody();
                    String txtcontent = txtbody_receive.getMessage();
                    // Received rows fall back to a string resource for the nickname, while sent
                    // rows fall back to "我".
                    String usernick_recv = StringUtils.NotEmpty(usernick) ? usernick : _context_.getString(R.string.discover_class_chatroom_other);
                    holder.setText(R.id.tv_uname, usernick_recv);
                    // The manager tag only appears on received rows, based on isManager for the
                    // sender id.
                    holder.setText(R.id.tv_tag, ismanager ? "[管理员]" : "");
                    holder.setText(R.id.tv_chatcontent, txtcontent);
                    // A long press opens a dialog with a single copy option, which copies the
                    // pressed TextView's current text and shows a toast.
                    holder.setOnLongClickListener(R.id.tv_chatcontent, new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(final View v) {
                            final String[] opts = {"复制"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(_activity_);
                            AlertDialog dialog = builder.setItems(opts, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (opts[which].equals("复制")) {
                                        _clipboardanager_.setText(((TextView) v).getText().toString());
                                        Toast.makeText(_context_, "已复制", Toast.LENGTH_SHORT).show();
                                    }
                                    return;
                                }
                            }).create();
                            dialog.show();
                            // Returning false reports the long press as not consumed, so the
                            // view's default handling may also run.
                            return false;
                        }
                    });
                    break;
                case R.layout.listener_row_sent_message://发送的文本
                    String txtcontent_sent = ((EMTextMessageBody) item.getBody()).getMessage();
                    String usernick_sent = StringUtils.NotEmpty(usernick) ? usernick : "我";
                    holder.setText(R.id.tv_uname, usernick_sent);
                    holder.setText(R.id.tv_chatcontent, txtcontent_sent);
                    holder.setOnLongClickListener(R.id.tv_chatcontent, new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(final View v) {
                            final String[] opts = {"复制"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(_activity_);
                            AlertDialog dialog = builder.setItems(opts, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (opts[which].equals("复制")) {
                                        _clipboardanager_.setText(((TextView) v).getText().toString());
                                        Toast.makeText(_context_, "已复制", Toast.LENGTH_SHORT).show();
                                    }
                                    return;
                                }
                            }).create();
                            dialog.show();
                            return false;
                        }
                    });
                    // For sent text, handleMsg shows the sending spinner or the failure icon
                    // according to the message status.
                    handleMsg(item, holder);
                    break;
                case R.layout.listener_row_received_voice://接收到的语音
                    EMVoiceMessageBody voicebody_receive = (EMVoiceMessageBody) item.getBody();
                    // The voice length is shown with a trailing double quote, so a length of 7
                    // shows as 7".
                    int voicelen = voicebody_receive.getLength();
                    String usernick_recv_1 = StringUtils.NotEmpty(usernick) ? usernick : _context_.getString(R.string.discover_class_chatroom_other);
                    holder.setText(R.id.tv_uname, usernick_recv_1);
                    holder.setText(R.id.tv_tag, ismanager ? "[管理员]" : "");
                    holder.setText(R.id.tv_length, voicelen + "\"");
                    // The bubble's padding grows in three steps with the length, mirrored for
                    // received and sent rows.
                    setVoiceLength(item, voicelen, holder.getView(R.id.iv_voice));
                    handleMsg(item, holder);
                    break;
                case R.layout.listener_row_sent_voice://发送的语音
                    EMVoiceMessageBody voicebody_sent = (EMVoiceMessageBody) item.getBody();
                    int voicelen1 = voicebody_sent.getLength();
                    String usernick_sent1 = StringUtils.NotEmpty(usernick) ? usernick : "我";
                    holder.setText(R.id.tv_uname, usernick_sent1);
                    holder.setText(R.id.tv_length, voicelen1 + "\"");
                    setVoiceLength(item, voicelen1, holder.getView(R.id.iv_voice));
                    handleMsg(item, holder);
                    break;
                case R.layout.row_received_img://接收到的图片
                    // Received images always use the remote URL. Glide fits the image inside a 400
                    // by 200 box.
                    final String remoteUrl = ((EMImageMessageBody) item.getBody()).getRemoteUrl();
                    String usernick_recvimg = StringUtils.NotEmpty(usernick) ? usernick : _context_.getString(R.string.discover_class_chatroom_other);
                    holder.setText(R.id.tv_uname, usernick_recvimg);
                    holder.setText(R.id.tv_tag, ismanager ? "[管理员]" : "");
                    Glide.with(_activity_).load(remoteUrl).override(400, 200).fitCenter().into((ImageView) holder.getView(R.id.iv_img));
                    //点击查看大图
                    holder.setOnClickListener(R.id.iv_img, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logger.debug("显示接收的大图");
                            // proc_get_imgs builds the gallery from every image in the list and
                            // finds this one's index. The viewer opens only when that index is
                            // inside the array.
                            String[] imgs = proc_get_imgs(remoteUrl);
                            if (imgs != null && imgs.length != 0 && curr_selected_img_pos >= 0 && curr_selected_img_pos < imgs.length) {
                                Intent intent = new Intent(_context_, CImgsViewerActivity.class);
                                intent.putExtra("imgs", imgs);
                                intent.putExtra("index", curr_selected_img_pos);
                                _activity_.startActivity(intent);
                            }
                        }
                    });
                    break;
                case R.layout.row_sent_img://发送的图片
                    EMImageMessageBody imgbody_sent = (EMImageMessageBody) item.getBody();
                    final String img_sent;
                    if (StringUtils.NotEmpty(imgbody_sent.getThumbnailUrl())) {
                        Glide.with(_activity_).load(imgbody_sent.getThumbnailUrl()).override(400, 200).fitCenter().into((ImageView) holder.getView(R.id.iv_img));
                        img_sent = imgbody_sent.getRemoteUrl();
                    } else {
                        Glide.with(_activity_).load("file://" + imgbody_sent.getLocalUrl()).override(400, 200).fitCenter().into((ImageView) holder.getView(R.id.iv_img));
                        img_sent = imgbody_sent.getLocalUrl();
                    }
                    String usernick_sent_img = StringUtils.NotEmpty(usernick) ? usernick : "我";
                    holder.setText(R.id.tv_uname, usernick_sent_img);
                    handleMsg(item, holder);
                    holder.setOnClickListener(R.id.iv_img, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logger.debug("显示发送的大图");
                            String[] imgs = proc_get_imgs(img_sent);
                            if (imgs != null && imgs.length != 0 && curr_selected_img_pos >= 0 && curr_selected_img_pos < imgs.length) {
                                Intent intent = new Intent(_context_, CImgsViewerActivity.class);
                                intent.putExtra("imgs", imgs);
                                intent.putExtra("index", curr_selected_img_pos);
                                _activity_.startActivity(intent);
                            }
                        }
                    });
                    break;
            }
            // Voice clicks clear any pending playback first. The tapped message, its position and
            // its icon view are then posted for the player to handle.
            if (item.getType() == EMMessage.Type.VOICE) {
                holder.setOnClickListener(R.id.iv_voice, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //<editor-fold desc="清空当前播放队列,重新加入要播放的语音">
                        _mess_play_queue_.clear();
                        EventBus.getDefault().post(new PlayVoiceEvent(item, current_pos, holder.getView(R.id.iv_voice)));
                        //</editor-fold>
                    }
                });
            }
            // The status icon on sent rows resends the message only when its status is FAIL; other
            // states ignore the click.
            if (item.direct() == EMMessage.Direct.SEND) {
                holder.setOnClickListener(R.id.msg_status, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.status() == EMMessage.Status.FAIL) {
                            // 重发消息
                            _chat_manager_.sendMessage(item);
                        }
                    }
                });
            }
            holder.setOnLongClickListener(R.id.iv_user_logo, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // && binds tighter than ||, so this reads as: either a received message while
                    // the logged-in user is the speaker, or the logged-in user is a manager. In
                    // the second case own messages qualify as well. If the check passes, the
                    // sender's member status is fetched.
                    if (item.direct() == EMMessage.Direct.RECEIVE && _mapp_.getUser_2() != null && _mapp_.getUser_2().getUserId() == _speakerid_ || isManager(_mapp_.getUserId_2())) {
                        execute_postforummemberstatus(_forumid_, Long.valueOf(item.getFrom()));
                    }
                    // Returning true consumes the long press, so the avatar's click handler does
                    // not also fire.
                    return true;
                }
            });
            holder.setOnClickListener(R.id.iv_user_logo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Avatar and nickname clicks open the sender's home page only for a positive
                    // id parsed from getFrom.
                    if (userid > 0) {
                        Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                        intent.putExtra("userid", userid);
                        _activity_.startActivity(intent);
                    }
                }
            });
            holder.setOnClickListener(R.id.tv_uname, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userid > 0) {
                        Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                        intent.putExtra("userid", userid);
                        _activity_.startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Sent messages: CREATE and INPROGRESS show the spinner, SUCCESS hides both views, and FAIL
     * shows the status icon that convert wires for resending. Received messages only toggle the
     * unread tip from isUnread.
     */
    private void handleMsg(EMMessage message, ZuvViewHolder holder) {
        if (message.direct() == EMMessage.Direct.SEND) {
            switch (message.status()) {
                case CREATE:
                    holder.setVisible(R.id.pb_sending, true);
                    holder.setVisible(R.id.msg_status, false);
                    break;
                case SUCCESS:
                    holder.setVisible(R.id.pb_sending, false);
                    holder.setVisible(R.id.msg_status, false);
                    break;
                case FAIL:
                    holder.setVisible(R.id.pb_sending, false);
                    holder.setVisible(R.id.msg_status, true);
                    break;
                case INPROGRESS:
                    holder.setVisible(R.id.pb_sending, true);
                    holder.setVisible(R.id.msg_status, false);
                    break;
                default:
                    break;
            }
        } else {
            holder.setVisible(R.id.iv_unread_tip, message.isUnread());
        }
    }

    /**
     * 刷新聊天记录
     */
    public void refreshAdapter(boolean isrefresh) {
        // Reloads every message from the room conversation and rebuilds the rows; isrefresh also
        // scrolls to the newest row.
        List<EMMessage> list = getListenerMessList();
        refreshListener(list, isrefresh);
    }

    private List<EMMessage> getListenerMessList() {
        List<EMMessage> list = new ArrayList<>();
        // The final true asks the SDK to create the chat room conversation when none exists yet.
        EMConversation conversation = _chat_manager_.getConversation(_to_chat_user_name_, EMConversation.EMConversationType.ChatRoom, true);
        if (conversation != null) {
            List<EMMessage> allMessages = conversation.getAllMessages();
            if (allMessages != null && !allMessages.isEmpty()) {
                for (EMMessage message : allMessages) {
                    // Location, file and video messages are dropped here; all other types are
                    // kept.
                    if (message.getType() != EMMessage.Type.LOCATION && message.getType() != EMMessage.Type.FILE && message.getType() != EMMessage.Type.VIDEO) {
                        list.add(message);
                    }
                }
            }
        }
        return list;
    }

    private void refreshListener(List<EMMessage> list, boolean isrefresh) {
        // An empty or null list returns early, leaving the current rows as they are and posting no
        // event.
        if (list != null && !list.isEmpty()) {
            clear();
            for (EMMessage message : list) {
                // A message is kept only when it is not from the speaker, not from a guest, and
                // addressed to this room. For example, with speakerid 42, a message from "42" is
                // skipped.
                if (!message.getFrom().equals(String.valueOf(_speakerid_)) && !isGuest(Long.parseLong(message.getFrom())) && message.getTo().equals(_to_chat_user_name_)) {
                    add(message);
                }
            }
            notifyDataSetChanged();
            if (isrefresh) {
                // Selecting index getCount() - 1 scrolls the list to the newest message.
                _listview_.setSelection(getCount() - 1);
            }
            //通过eventbus通知最新一条消息
            if (getCount() >= 1) {
                // Subscribers get the last kept message through RefreshNewestMessEvent, only when
                // at least one row remains.
                EventBus.getDefault().post(new RefreshNewestMessEvent(getItem(getCount() - 1)));
            }
        }
    }

    /**
     * Returns null when the adapter or list is empty or holds no images. Otherwise it returns
     * every image path in list order, using the remote URL when a thumbnail exists and the local
     * path otherwise.
     */
    private String[] proc_get_imgs(String curr_imgpath) {
        List<String> curr_imgs = new ArrayList<String>();
        String[] imgs = null;
        if (getCount() == 0 || _itemdata_ == null || _itemdata_.isEmpty()) {
            return imgs;
        }
        for (EMMessage message : _itemdata_) {
            if (message.getType() == EMMessage.Type.IMAGE) {
                EMImageMessageBody body = (EMImageMessageBody) message.getBody();
                if (StringUtils.NotEmpty(body.getThumbnailUrl())) {
                    curr_imgs.add(body.getRemoteUrl());
                } else {
                    curr_imgs.add(body.getLocalUrl());
                }
            }
        }
        if (curr_imgs.isEmpty()) {
            return imgs;
        }
        imgs = new String[curr_imgs.size()];
        // Reset before the search so an index from an earlier tap is never reused. With three
        // images and the second one tapped, the result is 1. If a path appears twice, the last
        // match wins because the loop does not stop.
        curr_selected_img_pos = -1;
        for (int i = 0; i < curr_imgs.size(); i++) {
            if (curr_imgpath.equals(curr_imgs.get(i))) {
                curr_selected_img_pos = i;
            }
            imgs[i] = curr_imgs.get(i);
        }
        return imgs;
    }

    /**
     * Fetches the member's status and turns it into a moderation dialog. preload stores the two
     * ids passed to execute, loading sends the GET, and render builds the options.
     */
    private Listener<ForumMemberStatusResult> lstn_forummemberstatus = new Listener<ForumMemberStatusResult>() {
        // These fields hide the adapter's own fields with the same name, so inside this listener
        // the ids always come from preload.
        private long _forumid_, _userid_;

        @Override
        public void preload(Object... params) throws ZuvException {
            // Exactly two parameters are required, or ZuvException code 101 is thrown. The casts
            // to long work because execute receives the two longs autoboxed as Long.
            if (params == null || params.length != 2) throw new ZuvException("参数错误.", 101);
            _forumid_ = (long) params[0];
            _userid_ = (long) params[1];
        }

        @Override
        public ForumMemberStatusResult loading() throws ZuvException {
            try {
                // For forum 7 and user 99, the path is /forum/7/member/99/status.
                String _url = _mapp_.getApisURL("/forum/" + _forumid_ + "/member/" + _userid_ + "/status");
                ProviderCaller<ForumMemberStatusResult> caller = _mapp_.getCaller();
                ForumMemberStatusResult result = caller.get(_url, null, ForumMemberStatusResult.class);
                return result;
            } catch (ZuvException e) {
                throw e;
            }
        }

        @Override
        public void render(final ForumMemberStatusResult result) {
            if (result == null) return;
            if (_token_listener != null && isTokenInvalid(result)) _token_listener.tokenValid();
            if (!result.isSuccess()) Toast.makeText(_context_, result.getDescription(), Toast.LENGTH_SHORT).show();
            else if (result.getData() != null) {
                final ForumMemberStatusResult.Data data = result.getData();
                // The first option toggles muting against the current state. Kick is offered only
                // when the user isn't already kicked, and cancel always comes last. A member who
                // is neither muted nor kicked gets mute, kick, cancel.
                final List<String> opts = new ArrayList<String>();
                if (data.isDisableTalk()) {
                    opts.add(_context_.getString(R.string.classroom_undisabletalk));
                } else {
                    opts.add(_context_.getString(R.string.classroom_disabletalk));
                }
                if (!data.isKickout()) {
                    opts.add(_context_.getString(R.string.classroom_kickout));
                }
                opts.add(_context_.getString(R.string.cancel));
                String[] optArr = new String[opts.size()];
                for (int i = 0; i < opts.size(); i++) {
                    optArr[i] = opts.get(i);
                }
                new AlertDialog.Builder(_activity_).setTitle("管理成员").setItems(optArr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen entry is matched by its label text. A muted member gets
                        // false, which unmutes, and an unmuted member gets true.
                        if (_context_.getString(R.string.classroom_disabletalk).equals(opts.get(which)) || _context_.getString(R.string.classroom_undisabletalk).equals(opts.get(which))) {
                            execute_forbid_speak(new String[]{String.valueOf(_userid_)}, data.isDisableTalk() ? false : true);
                        } else if (_context_.getString(R.string.classroom_kickout).equals(opts.get(which))) {
                            logger.debug("踢人");
                            // The kick uses the forum and user ids stored by this listener's
                            // preload.
                            execute_kick(_forumid_, _userid_);
                        } else {
                            logger.debug("取消");
                        }
                    }
                }).create().show();
            }
        }
    };

    protected void execute_postforummemberstatus(long forumid, long userid) {
        // The two ids reach lstn_forummemberstatus.preload in this order.
        new ProviderConnector<ForumMemberStatusResult>(_context_, lstn_forummemberstatus).execute(forumid, userid);
    }

    /**
     * Mutes or unmutes members. preload expects a String array of user ids followed by a boolean
     * flag.
     */
    private Listener<Result> lstn_forbid_speak = new Listener<Result>() {
        private String[] _userids_;
        private boolean _isdisabletalk_;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 2) throw new ZuvException("参数错误.", 101);
            _userids_ = (String[]) params[0];
            _isdisabletalk_ = (boolean) params[1];
        }

        @Override
        public Result loading() throws ZuvException {
            try {
                // This listener has no forum field, so the URL uses the adapter's _forumid_.
                String _url = _mapp_.getApisURL("/forum/" + _forumid_ + "/switchtalk");
                // The JSON body holds targettype 1, the id list (left out when empty) and the
                // disableTalk flag. TreeMap keeps the keys in sorted order.
                Map<String, Object> _params = new TreeMap<String, Object>();
                _params.put("targettype", 1);
                if (_userids_ != null && _userids_.length != 0) {
                    _params.put("targetlist", _userids_);
                }
                _params.put("disableTalk", _isdisabletalk_);
                ProviderCaller<Result> caller = _mapp_.getCaller();
                Result result = caller.post_json(_url, _params, Result.class);
                return result;
            } catch (ZuvException e) {
                throw e;
            }
        }

        @Override
        public void render(final Result result) {
            if (result == null) return;
            if (_token_listener != null && isTokenInvalid(result)) _token_listener.tokenValid();
            if (!result.isSuccess()) Toast.makeText(_context_, result.getDescription(), Toast.LENGTH_SHORT).show();
            else {
                // The success toast wording follows the flag that preload stored.
                Toast.makeText(_context_, _isdisabletalk_ ? "成功对该用户禁言" : "成功对该用户解除禁言", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 对用户禁言或解除禁言
     */
    protected void execute_forbid_speak(String[] userids, boolean isdisable) {
        // With a null or empty id array, nothing is sent.
        if (userids == null || userids.length == 0) return;
        new ProviderConnector<Result>(_context_, lstn_forbid_speak).execute(userids, isdisable);
    }

    /**
     * Removes a member with a DELETE to /forum/{forumid}/member/{userid}, using the ids stored by
     * preload.
     */
    private Listener<Result> lstn_kick = new Listener<Result>() {
        private long _forumid_, _userid_;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 2) throw new ZuvException("参数错误.", 101);
            _forumid_ = (long) params[0];
            _userid_ = (long) params[1];
        }

        @Override
        public Result loading() throws ZuvException {
            try {
                String _url = _mapp_.getApisURL("/forum/" + _forumid_ + "/member/" + _userid_);
                ProviderCaller<Result> caller = _mapp_.getCaller();
                Result result = caller.delete(_url, null, Result.class);
                return result;
            } catch (ZuvException e) {
                throw e;
            }
        }

        @Override
        public void render(final Result result) {
            if (result == null) return;
            if (_token_listener != null && isTokenInvalid(result)) _token_listener.tokenValid();
            if (!result.isSuccess()) Toast.makeText(_context_, result.getDescription(), Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(_context_, "成功踢出该用户", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 踢人
     */
    protected void execute_kick(long forumid, long userid) {
        // A zero forum or user id returns without sending a request.
        if (forumid == 0 || userid == 0) return;
        new ProviderConnector<Result>(_context_, lstn_kick).execute(forumid, userid);
    }

    /**
     * Lengths under 5 use length1, 5 to 9 use length2, and 10 or more use length3. Received
     * bubbles put the growing padding on the right and sent ones on the left. For example, a
     * received 7-second voice gets padding on the left and paddingright2 on the right.
     */
    private void setVoiceLength(EMMessage mess, int voicelen, View view) {
        if (mess.direct() == EMMessage.Direct.RECEIVE) {
            if (voicelen < 5) {
                view.setPadding(padding, 0, paddingright1, 0);
            } else if (voicelen < 10 && voicelen >= 5) {
                view.setPadding(padding, 0, paddingright2, 0);
            } else {
                view.setPadding(padding, 0, paddingright3, 0);
            }
        } else {
            if (voicelen < 5) {
                view.setPadding(paddingright1, 0, padding, 0);
            } else if (voicelen < 10 && voicelen >= 5) {
                view.setPadding(paddingright2, 0, padding, 0);
            } else {
                view.setPadding(paddingright3, 0, padding, 0);
            }
        }
    }

    /**
     * Reads the int array stored under "class_managers"/"managers" and compares each entry,
     * widened to long, with the id. A missing or empty array returns false.
     */
    private boolean isManager(long userid) {
        boolean is_manager = false;
        int[] mangerids = (int[]) _mapp_.VarLoad("class_managers", "managers");
        if (mangerids == null || mangerids.length == 0) {
            return is_manager;
        }
        for (int managerid : mangerids) {
            if (managerid == userid) {
                return true;
            }
        }
        return is_manager;
    }

    private boolean isGuest(long userid) {
        boolean is_guest = false;
        // Same lookup as isManager, but against the array stored under "guests"/"guests";
        // refreshListener uses it to hide guests' messages.
        int[] guestids = (int[]) _mapp_.VarLoad("guests", "guests");
        if (guestids == null || guestids.length == 0) {
            return is_guest;
        }
        for (int guestid : guestids) {
            if (guestid == userid) {
                return true;
            }
        }
        return is_guest;
    }

    /**
     * Implemented by the adapter's owner; tokenValid is called when a moderation request's result
     * fails the isTokenInvalid check.
     */
    public static interface CheckTokenListener {
        void tokenValid();
    }
}

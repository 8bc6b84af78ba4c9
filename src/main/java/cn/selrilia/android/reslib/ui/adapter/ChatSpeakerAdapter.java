/*
 * Shows a chat room's text, voice and image messages from the speaker and guests in a ListView,
 * styling the last row as the newest entry. refreshAdapter pulls the room conversation through
 * getSpeakerMessList, and refreshSpeaker keeps only messages sent to the room by the speaker or a
 * guest before notifying the list. For each row, convert chooses a layout by message type and sets
 * the timestamp, sender tag and nickname. It also wires long-press copy, the image viewer, the
 * user home page and voice playback, which fills the shared play queue and posts a PlayVoiceEvent.
 * The padding and curr_selected_img_pos fields carry values from one step to a later one in the
 * same bind or click.
 */
package cn.selrilia.android.reslib.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.zuv.android.ui.adapter.ZuvMultiAdapter;
import cc.zuv.android.ui.adapter.ZuvMultiAdapterSupport;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.event.PlayVoiceEvent;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.ui.activity.CImgsViewerActivity;
import cn.selrilia.android.reslib.ui.activity.CUserHomePageActivity;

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
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天室适配器，主讲人发言
 */
public class ChatSpeakerAdapter extends ZuvMultiAdapter<EMMessage> implements MainerConfig {
	private static final Logger logger = LoggerFactory.getLogger(ChatSpeakerAdapter.class);

	/**
	 * View-type codes returned by getItemViewType, one per message type and direction, from 0 to
	 * 5.
	 */
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_VOICE = 2;
	private static final int MESSAGE_TYPE_RECV_VOICE = 3;
	private static final int MESSAGE_TYPE_SENT_IMAGE = 4;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 5;

	private Context _context_;
	private Activity _activity_;
	private MainerApplication _mapp_;
	private ListView _listview_;
	private List<EMMessage> _itemdata_;
	private EMChatManager _chat_manager_;
	private long _speakerid_;// 主讲人用户ID
	/**
	 * Written by convert for each row before setVoiceLength reads it, so the voice left padding
	 * follows the row just bound.
	 */
	private int padding;// 内容左边距离左边空白
	private String _to_chat_user_name_;// 聊天室名称
	/**
	 * Queue supplied by the caller; each voice click clears and refills it with the unread voice
	 * messages that come next.
	 */
	private LinkedBlockingQueue<EMMessage> _mess_play_queue_;
	/**
	 * 播放语音最小右边距，第一档
	 */
	private int paddingright1;

	/**
	 * 播放语音中等右边距，第二档
	 */
	private int paddingright2;

	/**
	 * 播放语音大右边距，第三档
	 */
	private int paddingright3;

	/**
	 * 剪贴板
	 */
	private ClipboardManager _clipboardanager_;

	public ChatSpeakerAdapter(Context context, Activity activity, MainerApplication mapp, ListView listview, List<EMMessage> itemdata,
			LinkedBlockingQueue<EMMessage> mess_play_queue, long speakerid, String to_chat_user_name) {
		super(context, itemdata, new ZuvMultiAdapterSupport<EMMessage>() {
			@Override
			public int getViewTypeCount() {
				// Declares 14 view types to the base adapter; getItemViewType itself returns only
				// values 0 to 5, or -1.
				return 14;
			}

			@Override
			public int getLayoutId(int position, EMMessage item) {
				// Types other than text, voice and image get -1; getSpeakerMessList drops
				// location, file and video messages before they are added.
				int id = -1;
				switch (item.getType()) {
				case TXT:
					id = R.layout.chatroom_speaker_txt_message;
					break;
				case VOICE:
					id = R.layout.chatroom_speaker_voice_message;
					break;
				case IMAGE:
					id = R.layout.chatroom_speaker_image_message;
					break;
				default:
					break;
				}

				return id;
			}

			@Override
			public int getItemViewType(int postion, EMMessage item) {
				// A received voice message maps to 3 and a sent one to 2; any other type stays -1.
				int res = -1;
				if (item.getType() == EMMessage.Type.TXT)
					res = (item.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT);
				else if (item.getType() == EMMessage.Type.VOICE)
					res = (item.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE : MESSAGE_TYPE_SENT_VOICE);
				else if (item.getType() == EMMessage.Type.IMAGE)
					res = (item.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE : MESSAGE_TYPE_SENT_IMAGE);
				return res;
			}

		});
		_context_ = context;
		_activity_ = activity;
		_mapp_ = mapp;
		_listview_ = listview;
		_itemdata_ = itemdata;
		_chat_manager_ = EMClient.getInstance().chatManager();
		_speakerid_ = speakerid;
		_to_chat_user_name_ = to_chat_user_name;
		_mess_play_queue_ = mess_play_queue;
		// The three right-padding widths are read once here and reused by setVoiceLength for every
		// row.
		paddingright1 = _context_.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_speaker_length1);
		paddingright2 = _context_.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_speaker_length2);
		paddingright3 = _context_.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_speaker_length3);

		_clipboardanager_ = (ClipboardManager) _activity_.getSystemService(Context.CLIPBOARD_SERVICE);

	}

	@Override
	public void convert(ZuvViewHolder holder, final EMMessage item) {
		// The whole bind is wrapped so that an exception, such as a non-numeric sender id in
		// Long.parseLong, is logged and the row is left partly bound.
		try {
			int current_pos = holder.getPosition();
			int chat_bg_margin_left = 0;// 聊天item最左边距距离
			int chat_bg_res_id = 0;
			// The last row gets the newest marker, a larger voice padding, a different left margin
			// and a different background; all other rows get the history versions.
			if (current_pos == _itemdata_.size() - 1) {
				holder.setVisible(R.id.iv_time_line, false);
				holder.setVisible(R.id.iv_time_line_newset, true);
				padding = _context_.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_padding3);
				chat_bg_margin_left = _context_.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_list_item_margin_left1_1);
				chat_bg_res_id = R.drawable.chat_speaker_newest;
			} else {
				holder.setVisible(R.id.iv_time_line, true);
				holder.setVisible(R.id.iv_time_line_newset, false);
				padding = _context_.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_padding2);
				chat_bg_margin_left = _context_.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_list_item_margin_left1);
				chat_bg_res_id = R.drawable.chat_speaker_history;
			}

			View v_content = holder.getView(R.id.rl_content);
			// The cast needs rl_content's layout params to be FrameLayout params; otherwise the
			// catch below logs the failure.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v_content.getLayoutParams();
			lp.setMargins(chat_bg_margin_left, 0, 0, 0);
			v_content.setLayoutParams(lp);

			// Each layout uses a different view for its bubble, so the background chosen above
			// goes onto whichever view holds the content.
			if (item.getType() == EMMessage.Type.TXT) {// 文本背景
				holder.setBackgroundResource(R.id.tv_chatcontent, chat_bg_res_id);
			} else if (item.getType() == EMMessage.Type.VOICE) {// 语音背景
				holder.setBackgroundResource(R.id.iv_voice, chat_bg_res_id);
			} else if (item.getType() == EMMessage.Type.IMAGE) {// 图片背景
				holder.setBackgroundResource(R.id.iv_image, chat_bg_res_id);
			}

			// 时间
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

			String nickname_prefix = "";

			// The speaker check comes first, so a speaker id that is also listed as a guest gets
			// the speaker tag.
			if (Long.parseLong(item.getFrom()) == _speakerid_) {
				nickname_prefix = "[主讲人]";
			} else {
				if (isGuest(Long.parseLong(item.getFrom()))) {
					nickname_prefix = "[嘉宾]";
				}
			}

			String usernick = "";
			// Sent messages take the logged-in user's nickname, falling back to the user name;
			// received ones read the "user_nick" attribute.
			if (item.direct() == EMMessage.Direct.SEND) {
				User _user = _mapp_.getUser_2();
				if (_user != null) {
					if (StringUtils.NotEmpty(_user.getNickName())) {
						usernick = _user.getNickName();
					} else {
						usernick = _user.getUserName();
					}
				}
			} else {
				usernick = item.getStringAttribute("user_nick");
			}

			holder.setText(R.id.tv_tag, nickname_prefix);
			// An empty name, including the case of no logged-in user, falls back to a generic
			// string resource.
			if (!StringUtils.NotEmpty(usernick))
				usernick = _context_.getString(R.string.discover_class_chatroom_other);

			holder.setText(R.id.tv_user_nickname, usernick);

			// The layout id chosen by getLayoutId decides which body type is cast and bound.
			switch (holder.getLayoutId()) {
			case R.layout.chatroom_speaker_txt_message:
				EMTextMessageBody txtbody = (EMTextMessageBody) item.getBody();
				String content = txtbody.getMessage();
				holder.setText(R.id.tv_chatcontent, content);
				// A long press opens a dialog with one copy option; returning false reports the
				// long click as not consumed.
				holder.setOnLongClickListener(R.id.tv_chatcontent, new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						final String[] opts = { "复制" };
						AlertDialog.Builder builder = new AlertDialog.Builder(_activity_);
						AlertDialog dialog = builder.setItems(opts, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								if (opts[which].equals("复制")) {
									// Copies the pressed TextView's current text, which is the
									// message content set above.
									_clipboardanager_.setText(((TextView) v).getText().toString());
									Toast.makeText(_context_, "已复制", Toast.LENGTH_SHORT).show();
								}
							}
						}).create();
						dialog.show();
						return false;
					}
				});
				handleMsg(item, holder);
				break;
			case R.layout.chatroom_speaker_voice_message:
				EMVoiceMessageBody voicebody = (EMVoiceMessageBody) item.getBody();
				int voicelen = voicebody.getLength();
				// The length is shown with a trailing double quote as a seconds mark.
				holder.setText(R.id.tv_length, voicelen + "\"");
				holder.setVisible(R.id.iv_unread_tip, item.isUnread());
				// For example, a 7-second clip falls in the 5 to 9 band and gets paddingright2.
				setVoiceLength(voicelen, holder.getView(R.id.iv_voice));
				handleMsg(item, holder);
				break;
			case R.layout.chatroom_speaker_image_message:
				final EMImageMessageBody imgbody = (EMImageMessageBody) item.getBody();
				String imgurl = imgbody.getRemoteUrl();

				// Loads the remote image, limited to 400x200 and fit-centered inside the view.
				Glide.with(_activity_).load(imgurl).override(400, 200).fitCenter().into((ImageView) holder.getView(R.id.iv_image));

				holder.setOnClickListener(R.id.iv_image, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The gallery is rebuilt at click time and also sets
						// curr_selected_img_pos, so the bounds check guards an index left over
						// from an earlier call when no URL matches.
						String[] imgs = proc_get_imgs(imgbody.getRemoteUrl());
						if (imgs == null || imgs.length == 0 || curr_selected_img_pos < 0 || curr_selected_img_pos >= imgs.length)
							return;
						Intent intent = new Intent(_context_, CImgsViewerActivity.class);
						intent.putExtra("imgs", imgs);
						intent.putExtra("index", curr_selected_img_pos);
						_activity_.startActivity(intent);
					}
				});
				break;
			default:
				break;
			}
			if (item.getType() == EMMessage.Type.VOICE) {
				holder.setOnClickListener(R.id.iv_voice, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The holder's position is read at click time.
						int curr_pos = holder.getPosition();
						// The queue is cleared on every click so playback starts fresh from the
						// tapped clip.
						_mess_play_queue_.clear();
						if (curr_pos < getCount() - 1) {
							// 将后续连续的未读语音加入播放队列
							for (curr_pos++; curr_pos < getCount(); curr_pos++) {
								EMMessage mess = getItem(curr_pos);
								if (mess.getType() == EMMessage.Type.VOICE && mess.isUnread()) {
									_mess_play_queue_.offer(mess);
								} else {
									break;
								}
							}
							logger.debug("mess play queue size=" + _mess_play_queue_.size());
							EventBus.getDefault().post(new PlayVoiceEvent(item, curr_pos, holder.getView(R.id.iv_voice)));// 从当前语音开始播放
						} else
							EventBus.getDefault().post(new PlayVoiceEvent(item, curr_pos, holder.getView(R.id.iv_voice)));

					}
				});
			}

			// The home page opens only when the sender id is non-empty and parses to a positive
			// number.
			holder.setOnClickListener(R.id.tv_user_nickname, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (StringUtils.NotEmpty(item.getFrom()) && Long.parseLong(item.getFrom()) > 0L) {
						Intent intent = new Intent(_context_, CUserHomePageActivity.class);
						intent.putExtra("userid", Long.parseLong(item.getFrom()));
						_activity_.startActivity(intent);
					}
				}
			});

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Collects the remote URLs of all image messages in adapter order and sets
	 * curr_selected_img_pos to the last index whose URL equals curr_imgpath. Example: for images
	 * A, B, C and path B, it returns [A, B, C] and sets the index to 1. Returns null when there
	 * are no items or no images.
	 */
	private String[] proc_get_imgs(String curr_imgpath) {
		List<String> curr_imgs = new ArrayList<String>();
		String[] imgs = null;
		if (getCount() == 0 || _itemdata_ == null || _itemdata_.isEmpty())
			return imgs;

		for (EMMessage message : _itemdata_) {
			if (message.getType() == EMMessage.Type.IMAGE) {

				curr_imgs.add(((EMImageMessageBody) message.getBody()).getRemoteUrl());
			}
		}
		if (curr_imgs.isEmpty())
			return imgs;

		imgs = new String[curr_imgs.size()];
		for (int i = 0; i < curr_imgs.size(); i++) {
			if (curr_imgpath.equals(curr_imgs.get(i)))
				curr_selected_img_pos = i;
			imgs[i] = curr_imgs.get(i);
		}

		return imgs;
	}

	/**
	 * 当前选中图片索引位置
	 */
	private int curr_selected_img_pos;

	/**
	 * 处理消息状态,消息状态，成功，失败，进行中
	 */
	private void handleMsg(EMMessage message, ZuvViewHolder holder) {
		if (message.direct() == EMMessage.Direct.SEND) {
			switch (message.status()) {
			case CREATE:
				holder.setVisible(R.id.pb_sending, true);
				holder.setVisible(R.id.msg_status, false);
				// 如果消息的状态是创建,直接发送消息
				_chat_manager_.sendMessage(message);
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
			}
		}
	}

	/**
	 * Reloads from the conversation on every call; isrefresh only controls the scroll to the last
	 * row.
	 */
	public void refreshAdapter(boolean isrefresh) {
		List<EMMessage> list = getSpeakerMessList();
		refreshSpeaker(list, isrefresh);
	}

	/**
	 * 获取聊天室所有消息（不含位置、文件、视频消息）
	 */
	public List<EMMessage> getSpeakerMessList() {
		List<EMMessage> list = new ArrayList<EMMessage>();
		EMConversation conversation = _chat_manager_.getConversation(_to_chat_user_name_, EMConversation.EMConversationType.ChatRoom, true);
		if (conversation != null) {
			List<EMMessage> allMessages = conversation.getAllMessages();
			if (allMessages != null && !allMessages.isEmpty()) {
				for (EMMessage message : allMessages) {
					// Location, file and video messages are skipped; every other type is kept for
					// refreshSpeaker to filter by sender.
					if (message.getType() != EMMessage.Type.LOCATION && message.getType() != EMMessage.Type.FILE && message.getType() != EMMessage.Type.VIDEO) {
						list.add(message);
					}
				}
			}
		}
		return list;
	}

	/**
	 * 刷新主讲人及嘉宾在本聊天室的消息
	 */
	private void refreshSpeaker(List<EMMessage> list, boolean isrefresh) {
		// An empty or null list returns before clear(), so the rows already shown stay in place.
		if (list == null || list.isEmpty()) {
			return;
		} else {
			clear();
			for (EMMessage message : list) {
				// Keeps a message only if it is addressed to this room and comes from the speaker
				// or a guest; a non-numeric sender throws here, since this method does not catch
				// it.
				if ((message.getFrom().equals(String.valueOf(_speakerid_)) || isGuest(Long.parseLong(message.getFrom()))) && message.getTo().equals(_to_chat_user_name_)) {
					add(message);
				}
			}
			notifyDataSetChanged();
			if (isrefresh) {
				// Scrolls to the newest message, which is the row convert styles as newest.
				_listview_.setSelection(getCount() - 1);
			}
		}
	}

	/**
	 * 设置语音长度
	 */
	private void setVoiceLength(int voicelen, View view) {
		// Under 5 seconds uses paddingright1, 5 to 9 uses paddingright2 and 10 or more uses
		// paddingright3; the left side uses the padding set by the current bind.
		if (voicelen < 5) {
			view.setPadding(padding, 0, paddingright1, 0);
		} else if (voicelen >= 5 && voicelen < 10) {
			view.setPadding(padding, 0, paddingright2, 0);
		} else {
			view.setPadding(padding, 0, paddingright3, 0);
		}
	}

	/**
	 * 判断是否为嘉宾消息
	 */
	private boolean isGuest(long userid) {
		boolean is_guest = false;
		// Guest ids are loaded from the application as an int array; each int is widened for
		// comparison with the long user id.
		int[] guestids = (int[]) _mapp_.VarLoad("guests", "guests");
		if (guestids == null || guestids.length == 0)// 无嘉宾
			return is_guest;

		for (int guestid : guestids) {
			if (guestid == userid)
				return true;
		}

		return is_guest;
	}
}

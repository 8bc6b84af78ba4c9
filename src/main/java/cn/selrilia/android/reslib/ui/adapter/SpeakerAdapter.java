/*
 * Binds chat-room messages (text, voice, image) to list rows, choosing one of six layouts from the
 * message type and whether it was sent or received. convert fills each row: avatar, name, role
 * tag, timestamp and body, plus click handlers for copying text, viewing images, playing voice,
 * resending failed messages and opening profiles. refreshAdapter reloads the room's conversation
 * from the chat SDK and scrolls to the end on request. A long press on a received message's avatar
 * by a manager or the speaker runs a status request; its result builds a menu that leads to a
 * mute/unmute or kick request. All three requests report an invalid token through
 * CheckTokenListener.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天适配器
 */
public class SpeakerAdapter extends ZuvMultiAdapter<EMMessage> implements //
		MainerConfig {

	private static final Logger logger = LoggerFactory.getLogger(SpeakerAdapter.class);
	/**
	 * Index of the tapped image within the array from proc_get_imgs; proc_get_imgs sets it, and
	 * the image click handlers read it right after to choose where the viewer opens.
	 */
	private int curr_selected_img_pos;
	private ClipboardManager _clipboardanager_;
	private Context _context_;
	private Activity _activity_;
	private MainerApplication _mapp_;
	private ListView _listview_;
	/**
	 * The same list handed to the base adapter; convert uses it to find a row's position and
	 * previous message, and proc_get_imgs scans it for image messages.
	 */
	private List<EMMessage> _itemdata_;
	/**
	 * Forum id used in the switchtalk URL and passed to the member-status request.
	 */
	private long _forumid_;
	/**
	 * User id of the speaker; it sets the speaker tag on rows and, for the local user, unlocks the
	 * management menu.
	 */
	private long _speakerid_;
	/**
	 * Chat room id: used to fetch the conversation and to keep only messages addressed to this
	 * room.
	 */
	private String _to_chat_user_name_;
	private EMChatManager _chat_manager_;
	// audio sent
	private static final int MESSAGE_TYPE_SENT_VOICE = 2;
	// audio receive
	private static final int MESSAGE_TYPE_RECV_VOICE = 3;
	// txt receive
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	// txt sent
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	// image receive
	private static final int MESSAGE_TYPE_RECV_IMG = 4;
	// image sent
	private static final int MESSAGE_TYPE_SENT_IMG = 5;
	/**
	 * Notified from each request's render when isTokenInvalid reports the result.
	 */
	private CheckTokenListener _token_listener;
	/**
	 * Pixel sizes resolved once in the constructor; setVoiceLength places padding on the avatar
	 * side and one of the three length values on the other.
	 */
	private int padding;
	private int paddingright1;
	private int paddingright2;
	private int paddingright3;

	/**
	 * Callback for the host screen, fired when a server result from this adapter's requests is
	 * judged token-invalid.
	 */
	public static interface CheckTokenListener {
		void tokenValid();
	}

	/**
	 * Stores the screen, app and list references, takes the chat manager from the SDK singleton,
	 * resolves the voice padding sizes and gets the clipboard service used by the copy option.
	 */
	public SpeakerAdapter(final Context context, Activity activity, MainerApplication mapp,
			CheckTokenListener listener, //
			ListView listview, List<EMMessage> itemdata, //
			long forumid, long speakerid, String to_chat_user_name) {
		// Layout and view type both come from message type plus direction, so each of the six
		// layouts always pairs with one view type index.
		super(context, itemdata, new ZuvMultiAdapterSupport<EMMessage>() {
			@Override
			public int getLayoutId(int position, EMMessage item) {
				switch (item.getType()) {
				case VOICE:
					return item.direct() == EMMessage.Direct.RECEIVE ? // 
							R.layout.listener_row_received_voice
							: R.layout.listener_row_sent_voice;
				case TXT:
					return item.direct() == EMMessage.Direct.RECEIVE ? // 
							R.layout.listener_row_received_message
							: R.layout.listener_row_sent_message;
				case IMAGE:
					return item.direct() == EMMessage.Direct.RECEIVE ? R.layout.row_received_img
							: R.layout.row_sent_img;
				}
				// Any type other than voice, text or image yields -1.
				return -1;
			}

			@Override
			public int getViewTypeCount() {
				// Reports 14 view types; getItemViewType only produces the six indices 0 to 5, or
				// -1 for other message types.
				return 5 * 2 + 4;
			}

			@Override
			public int getItemViewType(int postion, EMMessage item) {
				return item //
						.getType() == EMMessage.Type.TXT ? // TEXT
						(item.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT
								: MESSAGE_TYPE_SENT_TXT)
						: //
						item.getType() == EMMessage.Type.VOICE ? // VOICE
								(item.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE
										: MESSAGE_TYPE_SENT_VOICE)
								: //
								item.getType() == EMMessage.Type.IMAGE ? // IMAGE
										(item.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMG
												: MESSAGE_TYPE_SENT_IMG)
										: //
										-1;
			}
		});
		this._token_listener = listener;
		this._context_ = context;
		this._activity_ = activity;
		this._mapp_ = mapp;
		this._listview_ = listview;
		this._itemdata_ = itemdata;
		this._forumid_ = forumid;
		this._speakerid_ = speakerid;
		this._to_chat_user_name_ = to_chat_user_name;
		//
		this._chat_manager_ = EMClient.getInstance().chatManager();
		//
		padding = context.getResources().getDimensionPixelSize(
				R.dimen.discover_class_chatroom_voice_padding);
		paddingright1 = context.getResources().getDimensionPixelSize(
				R.dimen.discover_class_chatroom_voice_speaker_length1);
		paddingright2 = context.getResources().getDimensionPixelSize(
				R.dimen.discover_class_chatroom_voice_speaker_length2);
		paddingright3 = context.getResources().getDimensionPixelSize(
				R.dimen.discover_class_chatroom_voice_speaker_length3);
		//
		this._clipboardanager_ = (ClipboardManager) _activity_.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/**
	 * Fills one row. The whole body runs inside a try, so any exception, such as a non-numeric
	 * sender id failing Long.parseLong, is logged and the rest of that row stays unbound.
	 */
	@Override
	public void convert(ZuvViewHolder holder, final EMMessage item) {
		try {
			String userlogo = "";
			String usernick = "";
			// Sender id parsed from the message; 0 when the message has no sender, and the profile
			// click handlers below ignore ids that are not positive.
			long userid;
			{
				if (StringUtils.NotEmpty(item.getFrom())) {
					userid = Long.parseLong(item.getFrom());
				} else {// 没有 from 属性
					userid = 0;
				}
			}
			final boolean ismanager = isManager(userid);
			String nickname_prefix = "";
			{
				// Role tags are mutually exclusive and checked in order: speaker first, then
				// guest, then manager, so a speaker who is also listed as a manager shows only the
				// speaker tag.
				if (userid == this._speakerid_) {
					nickname_prefix = "[主讲人]";
				} else if (isGuest(userid)) {
					nickname_prefix = "[嘉宾]";
				} else if (ismanager) {
					nickname_prefix = "[管理员]";
				}
			}

			// Sent messages take the avatar and name from the logged-in user, with the nickname
			// falling back to the user name; received messages read both from the message's own
			// string attributes.
			if (item.direct() == EMMessage.Direct.SEND) {
				// 获取用户名
				User _user = this._mapp_.getUser_2();
				if (_user != null) {
					userlogo = _user.getHeadFile();
					if (StringUtils.NotEmpty(_user.getNickName())) {
						usernick = _user.getNickName();
					} else {
						usernick = _user.getUserName();
					}
				}
			} else {
				userlogo = item.getStringAttribute("user_logo_url");
				usernick = item.getStringAttribute("user_nick");
			}

			// 用户头像 start
			if (StringUtils.NotEmpty(userlogo)) {
				// Absolute http or https avatar values are used as-is; anything else is treated as
				// a stored path and expanded through the app's image URL builder.
				String logourl = userlogo.startsWith("http://") //
						|| userlogo.startsWith("https://") ? // 
						userlogo : this._mapp_.getImageURL(userlogo, 1);
				holder.setImageResource(_activity_, R.id.iv_user_logo, logourl, R.mipmap.icon_logo_user_default);
			} else {
				holder.setImageResource(_activity_, R.id.iv_user_logo, R.mipmap.icon_logo_user_default);
			}
			// 用户头像 end

			final int current_pos = this._itemdata_.indexOf(item);

			// reset time anc chk time
			{
				// A timestamp shows on the first row, and on any later row whose time is not close
				// enough to the previous message's; for example, two messages a few seconds apart
				// show only one timestamp.
				if (current_pos == 0) {
					holder.setVisible(R.id.timestamp, true);
					holder.setText(R.id.timestamp, DateUtils.getTimestampString(new Date(item.getMsgTime())));
				} else {
					EMMessage prevMessage = this._itemdata_.get(current_pos - 1);
					if (DateUtils.isCloseEnough(item.getMsgTime(), prevMessage.getMsgTime())) {
						holder.setVisible(R.id.timestamp, false);
					} else {
						holder.setVisible(R.id.timestamp, true);
						holder.setText(R.id.timestamp, DateUtils.getTimestampString(new Date(item.getMsgTime())));
					}
				}
			}

			// Dispatches on the layout the base adapter inflated for this row, which getLayoutId
			// chose from type and direction, so each cast to a body class matches the message
			// type.
			switch (holder.getLayoutId()) {
			case R.layout.listener_row_sent_voice:
				EMVoiceMessageBody voicebody_sent = (EMVoiceMessageBody) item.getBody();
				int voicelen = voicebody_sent.getLength();
				// An empty sender name on a sent row falls back to the literal "我" (me); received
				// rows fall back to a string resource instead.
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = "我";
				}
				holder.setText(R.id.tv_uname, usernick);
				// Voice length is shown in seconds followed by a double-quote mark, for example
				// 7".
				holder.setText(R.id.tv_length, voicelen + "\"");
				setVoiceLength(item, voicelen, holder.getView(R.id.iv_voice));
				handleMsg(item, holder);
				break;
			case R.layout.listener_row_received_voice:
				int voicelen_r = ((EMVoiceMessageBody) item.getBody()).getLength();
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = this._context_.getString(R.string.discover_class_chatroom_other);
				}
				holder.setText(R.id.tv_uname, usernick);
				holder.setText(R.id.tv_tag, nickname_prefix);
				holder.setText(R.id.tv_length, voicelen_r + "\"");
				setVoiceLength(item, voicelen_r, holder.getView(R.id.iv_voice));
				handleMsg(item, holder);
				break;
			case R.layout.listener_row_sent_message:
				String txtcontent_s = ((EMTextMessageBody) item.getBody()).getMessage();
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = "我";
				}
				holder.setText(R.id.tv_uname, usernick);
				holder.setText(R.id.tv_chatcontent, txtcontent_s);
				// tag_msg start
				holder.setOnLongClickListener(R.id.tv_chatcontent, new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {

						String[] opts = { "复制" };

						AlertDialog.Builder builder = new AlertDialog.Builder(_activity_);

						AlertDialog dialog = builder.setItems(opts, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (opts[which].equals("复制")) {
									_clipboardanager_.setText(((TextView) v).getText().toString());
									Toast.makeText(_context_, "已复制", Toast.LENGTH_SHORT).show();
								}
							}
						}).create();

						// 显示对话框
						dialog.show();

						return false;
					}
				});
				// tag_msg end
				handleMsg(item, holder);
				break;
			// Unlike the other five layouts, this one does not call handleMsg, so the
			// received-text row's unread tip is not updated here.
			case R.layout.listener_row_received_message:
				// 设置用户昵称
				EMTextMessageBody txtbody_receive = (EMTextMessageBody) item.getBody();
				String txtcontent_r = txtbody_receive.getMessage();
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = this._context_.getString(R.string.discover_class_chatroom_other);
				}
				holder.setText(R.id.tv_uname, usernick);
				holder.setText(R.id.tv_tag, nickname_prefix);
				holder.setText(R.id.tv_chatcontent, txtcontent_r);
				// tag_msg start
				holder.setOnLongClickListener(R.id.tv_chatcontent, new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						String[] opts = { "复制" };

						AlertDialog.Builder builder = new AlertDialog.Builder(_activity_);

						AlertDialog dialog = builder.setItems(opts, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (opts[which].equals("复制")) {
									_clipboardanager_.setText(((TextView) v).getText().toString());
									Toast.makeText(_context_, "已复制", Toast.LENGTH_SHORT).show();
								}
							}
						}).create();

						// 显示对话框
						dialog.show();
						return false;
					}
				});
				// tag_msg end
				break;
			case R.layout.row_received_img:
				// 接收图片
				EMImageMessageBody imgbody_receive = (EMImageMessageBody) item.getBody();
				final String remoteUrl = imgbody_receive.getRemoteUrl();
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = this._context_.getString(R.string.discover_class_chatroom_other);
				}
				holder.setText(R.id.tv_uname, usernick);
				holder.setText(R.id.tv_tag, nickname_prefix);
				// Received images always load from the remote URL, scaled to fit within 400 by 200
				// pixels.
				Glide.with(this._activity_) //
						.load(remoteUrl)
						.override(400, 200).fitCenter().into((ImageView) holder.getView(R.id.iv_img));
				holder.setOnClickListener(R.id.iv_img, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Builds the list of all image paths in the chat and locates this image in
						// it; the viewer opens only when that list is non-empty and the image was
						// found.
						String[] imgs = proc_get_imgs(remoteUrl);
						if (imgs != null && imgs.length != 0 //
								&& curr_selected_img_pos >= 0 && curr_selected_img_pos < imgs.length) {
							Intent intent = new Intent(_context_, CImgsViewerActivity.class);
							intent.putExtra("imgs", imgs);
							intent.putExtra("index", curr_selected_img_pos);
							_activity_.startActivity(intent);
						}
					}
				});
				break;
			case R.layout.row_sent_img:
				// 发送图片
				EMImageMessageBody imgbody_sent = (EMImageMessageBody) item.getBody();
				String img_sent;
				if (StringUtils.NotEmpty(imgbody_sent.getThumbnailUrl())) {
					// 有缩略图时显示缩略图，否则用本地路径
					Glide.with(this._activity_) //
							.load(imgbody_sent.getThumbnailUrl()).override(400, 200)
							.fitCenter().into((ImageView) holder.getView(R.id.iv_img));
					img_sent = imgbody_sent.getRemoteUrl();
				} else {
					Glide.with(this._activity_) //
							.load("file://" + imgbody_sent.getLocalUrl()).override(400, 200)
							.fitCenter().into((ImageView) holder.getView(R.id.iv_img));
					img_sent = imgbody_sent.getLocalUrl();
				}
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = "我";
				}
				holder.setText(R.id.tv_uname, usernick);
				handleMsg(item, holder);
				// Copied into a final local so the click handler below can capture it.
				final String s = img_sent;
				holder.setOnClickListener(R.id.iv_img, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String[] imgs = proc_get_imgs(s);
						if (imgs != null && imgs.length != 0 //
								&& curr_selected_img_pos >= 0 && curr_selected_img_pos < imgs.length) {
							Intent intent = new Intent(_context_, CImgsViewerActivity.class);
							intent.putExtra("imgs", imgs);
							intent.putExtra("index", curr_selected_img_pos);
							_activity_.startActivity(intent);
						}
					}
				});
				break;
			}

			// Voice playback is not done here: the tap posts an event carrying the message, its
			// row position and the voice icon view, for an EventBus subscriber to handle.
			if (item.getType() == EMMessage.Type.VOICE) {
				holder.setOnClickListener(R.id.iv_voice, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EventBus.getDefault().post(//
								new PlayVoiceEvent(item, current_pos, holder.getView(R.id.iv_voice)));
					}
				});
			}
			// The status icon is visible only for failed sends (see handleMsg), and a tap resends
			// only while the status is still FAIL.
			if (item.direct() == EMMessage.Direct.SEND) {
				holder.setOnClickListener(R.id.msg_status, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (item.status() == EMMessage.Status.FAIL) {
							_chat_manager_.sendMessage(item);
						}
					}
				});
			}
			// The management menu is requested only for received messages. It opens when the
			// local user is in the manager list or is the speaker. Returning true
			// consumes the long press.
			holder.setOnLongClickListener(R.id.iv_user_logo, new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean is_manager = false;
					if (item.direct() == EMMessage.Direct.RECEIVE) {
						if (_mapp_.getUser_2() != null
								&& (isManager(_mapp_.getUser_2().getUserId())
								|| _mapp_.getUser_2().getUserId() == _speakerid_)) {
							logger.debug("是管理员，显示菜单");
							is_manager = true;
						} else {
							logger.debug("不是管理员或者是发送的消息");
						}
					} else {
						logger.debug("不是管理员或者是发送的消息");
					}

					// The request takes the sender's id from the message, not the parsed userid,
					// so the menu concerns the author of the pressed row.
					if (is_manager) {
						execute_postforummemberstatus(_forumid_,
								Long.valueOf(item.getFrom()));
					}

					return true;
				}
			});
			// Avatar and name taps both open the sender's profile, and only for a positive parsed
			// id.
			holder.setOnClickListener(R.id.iv_user_logo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
		} catch (Exception err) {
			logger.error(err.getMessage(), err);
		}
	}

	/**
	 * 更新ui上消息发送状态
	 * 
	 * @param message
	 * @param holder
	 */
	private void handleMsg(EMMessage message, //
			ZuvViewHolder holder) {
		// Sent rows: the progress bar shows while the status is CREATE or INPROGRESS, the status
		// icon only on FAIL, and both hide on SUCCESS; received rows only toggle the unread tip.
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
				holder.setVisible(R.id.msg_status, true); // 可以重发
				break;
			case INPROGRESS:
				holder.setVisible(R.id.pb_sending, true);
				holder.setVisible(R.id.msg_status, false);
				break;
			default:
				break;
			}
		} else { // RECEIVE
			holder.setVisible(R.id.iv_unread_tip, message.isUnread());
		}
	}

	/**
	 * 刷新适配器
	 * 
	 * @param isrefresh
	 *            是否需要刷新到最后一条
	 */
	public void refreshAdapter(boolean isrefresh) {
		// Rebuilds the list from the SDK conversation and hands it to refresh, which filters by
		// room and optionally scrolls.
		List<EMMessage> list = getMessList();
		refresh(list, isrefresh);
	}

	/**
	 * Returns the room's stored messages minus location, file and video messages; all other types
	 * are kept. With no conversation it returns an empty list.
	 */
	private List<EMMessage> getMessList() {
		List<EMMessage> list = new ArrayList<EMMessage>();
		EMConversation conversation = this._chat_manager_.getConversation(//
				this._to_chat_user_name_, EMConversation.EMConversationType.ChatRoom, false);
		if (conversation != null) {

			logger.debug("mess count=" + conversation.getAllMsgCount());

			List<EMMessage> allMessages = conversation.getAllMessages();
			if (allMessages != null && !allMessages.isEmpty()) {
				for (EMMessage temp_mess : allMessages) {
					if (temp_mess.getType() != EMMessage.Type.LOCATION //
							&& temp_mess.getType() != EMMessage.Type.FILE //
							&& temp_mess.getType() != EMMessage.Type.VIDEO) {
						list.add(temp_mess);
					}
				}
			}
		}
		return list;
	}

	/**
	 * 刷新适配器
	 * 
	 * @param list
	 * @param isrefresh
	 *            是否需要刷新到最后一条
	 */
	private void refresh(List<EMMessage> list, boolean isrefresh) {
		// An empty or null list leaves the current rows unchanged instead of clearing them.
		// Otherwise rows are replaced by the messages whose recipient is this room, and with
		// isrefresh the list jumps to the last row.
		if (list != null && !list.isEmpty()) {
			this.clear();
			for (EMMessage message : list) {
				if (message.getTo().equals(_to_chat_user_name_)) {
					this.add(message);
				}
			}
			notifyDataSetChanged();
			if (isrefresh) {
				this._listview_.setSelection(getCount() - 1);
			}
		}
	}

	/**
	 * 获取成员状态
	 */
	private Listener<ForumMemberStatusResult> lstn_forummemberstatus = new Listener<ForumMemberStatusResult>() {

		// These fields shadow the adapter's own forum id; they hold the ids passed to preload, and
		// render's menu uses them when it issues the mute or kick request.
		private long _forumid_, _userid_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Expects exactly two parameters, forum id then user id, each unboxable to long;
			// anything else throws code 101.
			if (params == null || params.length != 2)
				throw new ZuvException("参数错误.", 101);
			this._forumid_ = (long) params[0];
			this._userid_ = (long) params[1];
		}

		@Override
		public ForumMemberStatusResult loading() throws ZuvException {
			// GET on the member's status path under the forum, for example
			// /forum/12/member/34/status.
			String _url = _mapp_.getApisURL("/forum/" + this._forumid_ + "/member/" + this._userid_ + "/status");
			ProviderCaller<ForumMemberStatusResult> caller = _mapp_.<ForumMemberStatusResult> //
					getCaller();
			ForumMemberStatusResult result = caller.get(_url, null, ForumMemberStatusResult.class);
			return result;
		}

		@Override
		public void render(ForumMemberStatusResult result) {
			if (result != null) {
				if (_token_listener != null && isTokenInvalid(result)) {
					_token_listener.tokenValid();
				}
				if (!result.isSuccess()) {
					Toast.makeText(_context_, result.getDescription(), Toast.LENGTH_SHORT).show();
				} else {
					if (result.getData() != null) {

						final ForumMemberStatusResult.Data data = result.getData();

						// Menu order: the first item mutes or unmutes depending on the current
						// mute flag, kick is added only when the member is not already kicked, and
						// cancel is always last. For a muted member not yet kicked the menu is
						// unmute, kick, cancel.
						final List<String> opts = new ArrayList<String>();
						{
							if (data.isDisableTalk()) {
								opts.add(_context_.getString(R.string.classroom_undisabletalk));
							} else {
								opts.add(_context_.getString(R.string.classroom_disabletalk));
							}
							if (!data.isKickout()) {
								opts.add(_context_.getString(R.string.classroom_kickout));
							}
							opts.add(_context_.getString(R.string.cancel));
						}
						String[] optArr = new String[opts.size()];
						{
							for (int i = 0; i < opts.size(); i++) {
								optArr[i] = opts.get(i);
							}
						}

						new AlertDialog.Builder(_activity_)
								.setTitle("管理成员")
								.setItems(optArr, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										// The chosen item is matched by its label, not its index,
										// so the varying menu length does not matter; the mute
										// request sends the inverse of the current mute flag.
										if (_context_.getString(R.string.classroom_disabletalk).equals(opts.get(which))
												|| _context_.getString(R.string.classroom_undisabletalk).equals(
														opts.get(which))) {
											execute_forbid_speak(//
													new String[] { String.valueOf(_userid_) }, //
													data.isDisableTalk() ? false : true);
										} else {
											if (_context_.getString(R.string.classroom_kickout).equals(opts.get(which))) {
												logger.debug("踢人");
												execute_kick(_forumid_, _userid_);
											} else {
												logger.debug("取消");
											}
										}

									}
								}).create().show();

					}
				}
			}
		}
	};

	private Listener<Result> lstn_forbid_speak = new Listener<Result>() {

		// Holds the arguments from preload until loading builds the request and render picks the
		// toast text.
		private boolean _isdisabletalk_;
		private String[] _userids_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 2)
				throw new ZuvException("参数错误.", 101);
			this._userids_ = (String[]) params[0];
			this._isdisabletalk_ = (boolean) params[1];
		}

		@Override
		public Result loading() throws ZuvException {
			// Unlike the other two requests, this one uses the adapter's own forum id field,
			// because this listener declares none.
			String _url = _mapp_.getApisURL("/forum/" + _forumid_ + "/switchtalk");
			// A TreeMap keeps the JSON keys sorted; targetlist is included only when ids are
			// present, and disableTalk carries the requested state.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("targettype", 1);
			if (this._userids_ != null && this._userids_.length != 0) {
				_params.put("targetlist", this._userids_);
			}
			_params.put("disableTalk", this._isdisabletalk_);
			ProviderCaller<Result> caller = _mapp_.<Result> getCaller();
			Result result = caller.post_json(_url, _params, Result.class);
			return result;
		}

		@Override
		public void render(Result result) {
			if (result != null) {
				if (_token_listener != null && isTokenInvalid(result)) {
					_token_listener.tokenValid();
				}
				if (!result.isSuccess()) {
					Toast.makeText(_context_, result.getDescription(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(_context_,
							this._isdisabletalk_ ? "成功对该用户禁言" : "成功对该用户解除禁言",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private Listener<Result> lstn_kick = new Listener<Result>() {

		// Own copies of the forum and user ids, set in preload and used by loading to build the
		// DELETE path.
		private long _forumid_, _userid_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 2)
				throw new ZuvException("参数错误.", 101);
			this._forumid_ = (long) params[0];
			this._userid_ = (long) params[1];
		}

		@Override
		public Result loading() throws ZuvException {
			// Kicking is a DELETE on the member path, for example /forum/12/member/34.
			String _url = _mapp_.getApisURL("/forum/" + this._forumid_ + "/member/" + this._userid_);
			ProviderCaller<Result> caller = _mapp_.<Result> getCaller();
			Result result = caller.delete(_url, null, Result.class);
			return result;
		}

		@Override
		public void render(Result result) {
			if (result != null) {
				if (_token_listener != null && isTokenInvalid(result)) {
					_token_listener.tokenValid();
				}
				if (!result.isSuccess()) {
					Toast.makeText(_context_, result.getDescription(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(_context_, "成功踢出该用户", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Starts the member-status request; its render shows the management menu.
	 */
	protected void execute_postforummemberstatus(long forumid, long userid) {
		new ProviderConnector<ForumMemberStatusResult>(_context_, this.lstn_forummemberstatus).execute(//
				forumid, userid);
	}

	protected void execute_forbid_speak(String[] userids, boolean isdisable) {
		// A null or empty id list starts no request.
		if (userids == null || userids.length == 0) {
			return;
		}
		new ProviderConnector<Result>(_context_, this.lstn_forbid_speak).execute(//
				userids, isdisable);
	}

	protected void execute_kick(long forumid, long userid) {
		// A zero forum or user id starts no request.
		if (forumid == 0 || userid == 0) {
			return;
		}
		new ProviderConnector<Result>(_context_, this.lstn_kick).execute(//
				forumid, userid);
	}

	/**
	 * 根据消息的长度动态显示语音的长度
	 * 
	 * @param mess
	 * @param voicelen
	 * @param view
	 */
	private void setVoiceLength(EMMessage mess, int voicelen, View view) {
		// Lengths fall into three bands: under 5 seconds, 5 to 9, and 10 or more. For example, 7
		// seconds on a received row gives left padding padding and right padding paddingright2;
		// sent rows mirror the sides. Negative lengths fall into the first band.
		if (mess.direct() == EMMessage.Direct.RECEIVE) {
			if (voicelen < 5) {
				view.setPadding(padding, 0, paddingright1, 0);
			} else if (voicelen >= 5 && voicelen < 10) {
				view.setPadding(padding, 0, paddingright2, 0);
			} else {
				view.setPadding(padding, 0, paddingright3, 0);
			}
		} else {
			if (voicelen < 5) {
				view.setPadding(paddingright1, 0, padding, 0);
			} else if (voicelen >= 5 && voicelen < 10) {
				view.setPadding(paddingright2, 0, padding, 0);
			} else {
				view.setPadding(paddingright3, 0, padding, 0);
			}
		}
	}

	/**
	 * Collects one path per image message in list order, the remote URL when a thumbnail URL
	 * exists and the local path otherwise, and sets curr_selected_img_pos to the index of
	 * curr_imgpath. If the path occurs more than once the last match wins; if it is absent the
	 * index stays -1. Returns null when there are no rows or no images.
	 */
	private String[] proc_get_imgs(String curr_imgpath) {
		List<String> curr_imgs = new ArrayList<String>();
		String[] imgs = null;
		if (this.getCount() != 0 && this._itemdata_ != null && !this._itemdata_.isEmpty()) {
			for (EMMessage emmessage : this._itemdata_) {
				if (emmessage.getType() == EMMessage.Type.IMAGE) {// 只取图片的信息
					EMImageMessageBody _img_body = (EMImageMessageBody) emmessage.getBody();
					if (StringUtils.NotEmpty(_img_body.getThumbnailUrl())) {// 优先取远端地址
						curr_imgs.add(_img_body.getRemoteUrl());
					} else {// 再取本地地址
						curr_imgs.add(_img_body.getLocalUrl());
					}
				}
			}
			if (!curr_imgs.isEmpty()) {
				imgs = new String[curr_imgs.size()];
				this.curr_selected_img_pos = -1;
				for (int i = 0; i < curr_imgs.size(); i++) {
					if (curr_imgpath.equals(curr_imgs.get(i))) {
						this.curr_selected_img_pos = i;
					}
					imgs[i] = curr_imgs.get(i);
				}
			}
		}
		return imgs;
	}

	private boolean isManager(long userid) {
		boolean is_manager = false;
		// Reads the manager ids as an int array stored in the app under these keys; each int is
		// widened to long for the comparison. A missing or empty array means nobody is a manager.
		int[] mangerids = (int[]) _mapp_.VarLoad("class_managers", "managers");
		if (mangerids != null && mangerids.length != 0) {
			for (int i = 0; i < mangerids.length; i++) {
				if (mangerids[i] == userid) {
					is_manager = true;
					break;
				}
			}
		}
		return is_manager;
	}

	private boolean isGuest(long userid) {
		boolean is_guest = false;
		// Same lookup as isManager but against the stored guest id array.
		int[] mangerids = (int[]) _mapp_.VarLoad("guests", "guests");
		if (mangerids != null && mangerids.length != 0) {
			for (int i = 0; i < mangerids.length; i++) {
				if (mangerids[i] == userid) {
					is_guest = true;
					break;
				}
			}
		}
		return is_guest;
	}
}

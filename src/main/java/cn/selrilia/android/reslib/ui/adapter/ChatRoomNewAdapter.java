/*
 * Binds forum chat-room messages (ForumMsg) into a ListView, choosing a sent or received row
 * layout from each message's type and whether its sender is the logged-in user. convert fills the
 * avatar, nickname, role tag, grouped timestamp and type-specific content, and wires avatar, name,
 * text, article and image taps. A long press on another user's avatar by a manager or the speaker
 * starts a chain of three network listeners: a member-status query whose result builds a dialog
 * that can disable or re-enable talking or kick the user out. The image list and selected index in
 * curr_imgs and curr_selected_img_pos are rebuilt on each image tap and then handed to the image
 * viewer.
 */
package cn.selrilia.android.reslib.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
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
import cn.selrilia.android.reslib.event.OpenResEvent;
import cn.selrilia.android.reslib.persist.ForumMsg;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.activity.CImgsViewerActivity;
import cn.selrilia.android.reslib.ui.activity.CUserHomePageActivity;
import cn.selrilia.android.reslib.ui.result.ForumMemberStatusResult;

import com.bumptech.glide.Glide;
import com.hyphenate.util.DateUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 课堂聊天室
 * 
 * */
public class ChatRoomNewAdapter extends ZuvMultiAdapter<ForumMsg> implements MainerConfig {
	private static final int MESSAGE_TYPE_RECV_ARTICLE_TXT = 6;
	private static final int MESSAGE_TYPE_RECV_IMG = 4;
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	private static final int MESSAGE_TYPE_RECV_VOICE = 3;
	private static final int MESSAGE_TYPE_SENT_ARTICLE_TXT = 7;
	private static final int MESSAGE_TYPE_SENT_IMG = 5;
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_VOICE = 2;
	private static final Logger logger = LoggerFactory.getLogger(ChatRoomNewAdapter.class);

	/**
	 * Callback that render invokes when isTokenInvalid reports a failed result, so the host screen
	 * can react to the token state.
	 */
	public interface CheckTokenListener {
		void tokenValid();
	}

	/**
	 * May be null; each render method checks it before calling tokenValid.
	 */
	private CheckTokenListener _token_listener;
	private Context _context_;
	private Activity _activity_;
	private MainerApplication _mapp_;
	private ListView _listview_;
	private List<ForumMsg> _itemdata_;
	private long _forumid_;
	/**
	 * Compared against each message's sender id to give the speaker tag, and against the current
	 * user's id to allow member management.
	 */
	private long _speakerid_;// 发言人ID
	/**
	 * Pixel sizes read once in the constructor; setVoiceLength uses padding on the side near the
	 * avatar and one of the three paddingright values on the other side.
	 */
	private int padding;
	private int paddingright1;
	private int paddingright2;
	private int paddingright3;
	private ClipboardManager _clipboardanager_;

	/**
	 * The same itemdata list is kept in _itemdata_, so convert and proc_get_imgs read the
	 * neighbours and images of whatever list the adapter displays.
	 */
	public ChatRoomNewAdapter(Context context, Activity activity, MainerApplication mapp, CheckTokenListener listener, ListView listview, List<ForumMsg> itemdata,
			long forumid, long speakerid) {
		// The support object maps each message to a layout and a view type; convert later switches
		// on the chosen layout id, so both must agree.
		super(context, itemdata, new ZuvMultiAdapterSupport<ForumMsg>() {
			@Override
			public int getLayoutId(int position, ForumMsg item) {
				// Only message types 1 (text), 2 (image), 3 (voice) and 6 (article) map to a
				// layout; any other type leaves -1.
				int i = -1;
				switch (item.getMsgtype()) {
				case 1:
					// A sender id different from the current user's id marks the message as
					// received, the same test isMsgReceived uses.
					i = (item.getSnduserid() != mapp.getUserId_2()) ? R.layout.listener_row_received_message : R.layout.listener_row_sent_message;
					break;
				case 2:
					i = (item.getSnduserid() != mapp.getUserId_2()) ? R.layout.row_received_img : R.layout.row_sent_img;
					break;
				case 3:
					i = (item.getSnduserid() != mapp.getUserId_2()) ? R.layout.listener_row_received_voice : R.layout.listener_row_sent_voice;
					break;
				case 6:
					i = (item.getSnduserid() != mapp.getUserId_2()) ? R.layout.listener_row_received_article_message : R.layout.listener_row_sent_article_message;
					break;
				default:
					break;
				}
				return i;
			}

			@Override
			public int getViewTypeCount() {
				return 14;
			}

			// The view type is the raw message type, so a message type must stay below the count
			// of 14 given above.
			@Override
			public int getItemViewType(int postion, ForumMsg item) {
				return item.getMsgtype();
			}
		});
		_token_listener = listener;
		this._context_ = context;
		this._activity_ = activity;
		this._mapp_ = mapp;
		this._listview_ = listview;
		this._itemdata_ = itemdata;
		_forumid_ = forumid;
		_speakerid_ = speakerid;
		padding = context.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_padding);
		paddingright1 = context.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_speaker_length1);
		paddingright2 = context.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_speaker_length2);
		paddingright3 = context.getResources().getDimensionPixelSize(R.dimen.discover_class_chatroom_voice_speaker_length3);
		// Taken from the activity and used by both copy dialogs.
		_clipboardanager_ = (ClipboardManager) _activity_.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public void convert(ZuvViewHolder holder, final ForumMsg item) {
		try {
			String userlogo = "";
			String usernick = "";
			String nickname_prefix = "";
			int colorid = R.color.discover_class_txt_color5;
			// Tag precedence is speaker, then guest, then manager: a user listed both as guest and
			// as manager gets only the guest tag and its colour.
			final boolean ismanager = isManager(item.getSnduserid());
			if (item.getSnduserid() == _speakerid_) {
				nickname_prefix = "【主讲人】";
				colorid = R.color.discover_class_txt_color5;
			} else if (isGuest(item.getSnduserid())) {
				nickname_prefix = "【嘉宾】";
				colorid = R.color.discover_class_txt_color6;
			} else if (ismanager) {
				nickname_prefix = "【管理员】";
				colorid = R.color.discover_class_txt_color5;
			}

			// Own messages take name and avatar from the logged-in user, with the nickname falling
			// back to the user name when empty; received messages use the sender fields stored on
			// the message.
			if (!isMsgReceived(item)) {
				User _user = _mapp_.getUser_2();
				if (_user != null) {
					userlogo = _user.getHeadFile();
					if (StringUtils.NotEmpty(_user.getNickName())) {
						usernick = _user.getNickName();
					} else {
						usernick = _user.getUserName();
					}
				}
			} else {
				userlogo = item.getSndheadfile();
				usernick = item.getSndnickname();
			}
			if (StringUtils.NotEmpty(userlogo)) {
				holder.setImageResource(_activity_, R.id.iv_user_logo, userlogo.startsWith("http://") || userlogo.startsWith("https://") ? userlogo : _mapp_.getImageURL(userlogo, 1), R.mipmap.icon_logo_user_default);
			} else {
				holder.setImageResource(_activity_, R.id.iv_user_logo, R.mipmap.icon_logo_user_default);
			}
			// indexOf returns the first equal element, so the timestamp decision compares against
			// the message just before that position.
			int current_pos = _itemdata_.indexOf(item);
			if (current_pos == 0) {
				holder.setVisible(R.id.timestamp, true);
				holder.setText(R.id.timestamp, DateUtils.getTimestampString(new Date(item.getCreatetime())));
			} else {
				ForumMsg prevMessage = _itemdata_.get(current_pos - 1);
				// The timestamp shows on the first row and wherever DateUtils.isCloseEnough finds
				// this message not close to the previous one, so a run of close messages shares
				// one header.
				if (DateUtils.isCloseEnough(item.getCreatetime(), prevMessage.getCreatetime())) {
					holder.setVisible(R.id.timestamp, false);
				} else {
					holder.setVisible(R.id.timestamp, true);
					holder.setText(R.id.timestamp, DateUtils.getTimestampString(new Date(item.getCreatetime())));
				}
			}

			// Switching on the layout id rather than the message type keeps sent and received rows
			// apart, because each type has one layout per direction.
			switch (holder.getLayoutId()) {
			case R.layout.listener_row_received_article_message:
				// The article title and icon file come from optional restitle and resiconfile keys
				// in the jsonext JSON; a missing key or empty jsonext leaves both as empty
				// strings.
				String ext_rec = item.getJsonext();
				String restitle_rec = "";
				String resiconfile_rec = "";
				if (StringUtils.NotEmpty(ext_rec)) {
					JSONObject jobj = new JSONObject(ext_rec);
					if (jobj.has("restitle")) {
						restitle_rec = jobj.getString("restitle");
					}
					if (jobj.has("resiconfile")) {
						resiconfile_rec = jobj.getString("resiconfile");
					}
				}
				// Received rows with no nickname show the string resource for another user; sent
				// rows below fall back to the literal 我 instead.
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = _context_.getString(R.string.discover_class_chatroom_other);
				}
				holder.setText(R.id.tv_uname, usernick);
				// 获取文章的标题与图片

				holder.setText(R.id.tv_tag, nickname_prefix);
				holder.setTextColor(R.id.tv_tag, ContextCompat.getColor(_context_, colorid));

				// The icon goes through getImageURL even when resiconfile is empty, with the
				// default resource icon given as both placeholder and error image.
				holder.setImageResource(_activity_, R.id.iv_icon, _mapp_.getImageURL(resiconfile_rec, 1), R.mipmap.icon_res_default, R.mipmap.icon_res_default);
				holder.setText(R.id.tv_content, restitle_rec);
				holder.setOnClickListener(R.id.v_article, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						logger.debug("打开文章：" + item.getResid());
						// Opening the article is left to whoever subscribes to OpenResEvent on the
						// default EventBus; the adapter only posts the resource id.
						EventBus.getDefault().post(new OpenResEvent(item.getResid()));
					}
				});
				break;

			case R.layout.listener_row_received_message:
				String txtcontent = item.getMsgtxt();
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = _context_.getString(R.string.discover_class_chatroom_other);
				}
				holder.setText(R.id.tv_uname, usernick);
				holder.setText(R.id.tv_tag, nickname_prefix);
				holder.setTextColor(R.id.tv_tag, ContextCompat.getColor(_context_, colorid));

				holder.setText(R.id.tv_chatcontent, txtcontent);
				// A long press offers a one-item dialog; picking the copy item puts the text
				// currently shown in the pressed TextView on the clipboard and confirms with a
				// toast.
				holder.setOnLongClickListener(R.id.tv_chatcontent, new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						String[] opts = new String[] { "复制" };
						AlertDialog.Builder builder = new AlertDialog.Builder(_activity_);
						AlertDialog dialog = builder.setItems(opts, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (opts[which].equals("复制")) {
									_clipboardanager_.setText(((TextView) v).getText().toString());
									Toast.makeText(_context_, "已复制", Toast.LENGTH_SHORT).show();
								}
							}
						}).create();
						dialog.show();
						// Returning false leaves the long press unconsumed, so the click listener
						// set on the same view may still fire.
						return false;
					}
				});
				holder.setOnClickListener(R.id.tv_chatcontent, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap on received text shows the message id in a short toast.
						Toast.makeText(_context_, item.getId() + "", Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case R.layout.listener_row_received_voice:
				int voicelen = item.getLength();
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = _context_.getString(R.string.discover_class_chatroom_other);
				}
				holder.setText(R.id.tv_uname, usernick);
				holder.setText(R.id.tv_tag, nickname_prefix);
				holder.setTextColor(R.id.tv_tag, ContextCompat.getColor(_context_, colorid));
				// The duration is shown followed by a double quote, so a 7-second clip reads 7".
				holder.setText(R.id.tv_length, voicelen + "\"");
				// The bubble width grows with the length through its padding; handleMsg then sets
				// the unread marker for received rows.
				setVoiceLength(item, voicelen, holder.getView(R.id.iv_voice));
				handleMsg(item, holder);
				break;
			// 发送文章
			case R.layout.listener_row_sent_article_message:
				String ext_sent = item.getJsonext();
				String restitle_sent = "";
				String resiconfile_sent = "";
				if (StringUtils.NotEmpty(ext_sent)) {
					JSONObject jobj = new JSONObject(ext_sent);
					if (jobj.has("restitle")) {
						restitle_sent = jobj.getString("restitle");
					}
					if (jobj.has("resiconfile")) {
						resiconfile_sent = jobj.getString("resiconfile");
					}
				}
				// Sent rows set no role tag or colour, unlike received rows.
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = "我";
				}
				holder.setText(R.id.tv_uname, usernick);
				holder.setImageResource(_activity_, R.id.iv_icon, _mapp_.getImageURL(resiconfile_sent, 1), R.mipmap.icon_res_default, R.mipmap.icon_res_default);
				holder.setText(R.id.tv_content, restitle_sent);
				handleMsg(item, holder);
				holder.setOnClickListener(R.id.v_article, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						logger.debug("打开文章：" + item.getResid());
						EventBus.getDefault().post(new OpenResEvent(item.getResid()));
					}
				});
				break;
			case R.layout.listener_row_sent_message:
				String txtcontent2 = item.getMsgtxt();
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = "我";
				}
				holder.setText(R.id.tv_uname, usernick);
				holder.setText(R.id.tv_chatcontent, txtcontent2);
				holder.setOnLongClickListener(R.id.tv_chatcontent, new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						String[] opts = new String[] { "复制" };
						AlertDialog.Builder builder = new AlertDialog.Builder(_activity_);
						AlertDialog dialog = builder.setItems(opts, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (opts[which].equals("复制")) {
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
			case R.layout.listener_row_sent_voice:
				int voicelen2 = item.getLength();
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = "我";
				}
				holder.setText(R.id.tv_uname, usernick);
				holder.setText(R.id.tv_length, voicelen2 + "\"");
				setVoiceLength(item, voicelen2, holder.getView(R.id.iv_voice));
				handleMsg(item, holder);
				break;
			case R.layout.row_received_img:
				// The received image URL uses getImageURL with argument 1, while proc_get_imgs
				// builds its list with the one-argument form and matches entries by string
				// equality.
				final String remoteUrl = _mapp_.getImageURL(item.getFilename(), 1);
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = _context_.getString(R.string.discover_class_chatroom_other);
				}
				holder.setText(R.id.tv_uname, usernick);
				holder.setText(R.id.tv_tag, nickname_prefix);
				holder.setTextColor(R.id.tv_tag, ContextCompat.getColor(_context_, colorid));
				// Glide limits the decoded size to 400 by 200 pixels and fits the image inside the
				// view.
				Glide.with(_activity_).load(remoteUrl).override(400, 200).fitCenter().into((ImageView) holder.getView(R.id.iv_img));
				holder.setOnClickListener(R.id.iv_img, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// proc_get_imgs rebuilds the list of every image in the chat and sets
						// curr_selected_img_pos; the viewer opens only when that index lies inside
						// the returned array.
						String[] imgs = proc_get_imgs(remoteUrl);
						if (imgs == null || imgs.length == 0 || curr_selected_img_pos < 0 || curr_selected_img_pos >= imgs.length)
							return;
						Intent intent = new Intent(_context_, CImgsViewerActivity.class);
						intent.putExtra("imgs", imgs);
						intent.putExtra("index", curr_selected_img_pos);
						_activity_.startActivity(intent);
					}
				});
				break;
			case R.layout.row_sent_img:
				String img_sent;
				if (item.getFilename().startsWith("/")) {
					Glide.with(_activity_).load("file://" + item.getFilename()).override(400, 200).fitCenter().into((ImageView) holder.getView(R.id.iv_img));
					img_sent = item.getFilename();
				} else {
					Glide.with(_activity_).load(_mapp_.getImageURL(item.getFilename())).override(400, 200).fitCenter().into((ImageView) holder.getView(R.id.iv_img));
					img_sent = _mapp_.getImageURL(item.getFilename());
				}
				if (!StringUtils.NotEmpty(usernick)) {
					usernick = "我";
				}
				holder.setText(R.id.tv_uname, usernick);
				final String s = img_sent;
				holder.setOnClickListener(R.id.iv_img, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						String[] imgs = proc_get_imgs(s);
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

			// Applies to every row type, so member management works from any received message.
			holder.setOnLongClickListener(R.id.iv_user_logo, new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					// Acts only on messages from others, and only when the current user is a manager
					// or the speaker.
					if (isMsgReceived(item) && _mapp_.getUser_2() != null && (isManager(_mapp_.getUser_2().getUserId()) || _mapp_.getUser_2().getUserId() == _speakerid_)) {
						// 是管理员
						logger.debug("是管理员，显示菜单");
						// Starts the status query; its render then builds the management dialog
						// from the member's current state.
						execute_postforummemberstatus(_forumid_, item.getSnduserid());
					} else {
						logger.debug("不是管理员或者是发送的消息");
					}
					// Returning true consumes the long press, so the avatar click below does not
					// also open the profile.
					return true;
				}
			});

			holder.setOnClickListener(R.id.iv_user_logo, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A sender id of zero or below opens no profile.
					if (item.getSnduserid() > 0) {
						Intent intent = new Intent(_context_, CUserHomePageActivity.class);
						intent.putExtra("userid", item.getSnduserid());
						_activity_.startActivity(intent);
					}
				}
			});

			holder.setOnClickListener(R.id.tv_uname, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (item.getSnduserid() > 0) {
						Intent intent = new Intent(_context_, CUserHomePageActivity.class);
						intent.putExtra("userid", item.getSnduserid());
						_activity_.startActivity(intent);
					}
				}
			});
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Sets the status indicators: the unread marker on received rows and the sending or failed
	 * markers on sent rows.
	 */
	private void handleMsg(ForumMsg message, ZuvViewHolder holder) {
		if (isMsgReceived(message)) {
			holder.setVisible(R.id.iv_unread_tip, message.isReaded());
		} else {
			// Status 0 and 1 show the progress bar, 2 hides both views, and 3 shows the msg_status
			// view instead of progress; any other value changes neither view.
			switch (message.getStatus()) {
			case 3:
				holder.setVisible(R.id.pb_sending, false);
				holder.setVisible(R.id.msg_status, true);
				break;
			case 2:
				holder.setVisible(R.id.pb_sending, false);
				holder.setVisible(R.id.msg_status, false);
				break;
			case 1:
				holder.setVisible(R.id.pb_sending, true);
				holder.setVisible(R.id.msg_status, false);
				break;
			case 0:
				holder.setVisible(R.id.pb_sending, true);
				holder.setVisible(R.id.msg_status, false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A single listener instance serves every status query; preload stores the forum and user ids
	 * in its own fields, and loading and render read them, so preload must succeed first.
	 */
	private Listener<ForumMemberStatusResult> lstn_forummemberstatus = new Listener<ForumMemberStatusResult>() {

		// These fields hide the adapter's fields of the same name inside this listener, so loading
		// and the dialog use the ids passed to execute.
		private long _forumid_;
		private long _userid_;

		@Override
		public void preload(Object... argv) throws ZuvException {
			// Exactly two arguments are required; any other count throws code 101 before any
			// request is made.
			if (argv == null || argv.length != 2) {
				throw new ZuvException("参数错误.", 101);
			}
			_forumid_ = (Long) argv[0];
			_userid_ = (Long) argv[1];
		}

		@Override
		public ForumMemberStatusResult loading() throws ZuvException {
			// Performs a GET on /forum/{forumid}/member/{userid}/status and parses the body as a
			// ForumMemberStatusResult.
			String _url = _mapp_.getApisURL("/forum/" + _forumid_ + "/member/" + _userid_ + "/status");
			ProviderCaller<ForumMemberStatusResult> caller = _mapp_.getCaller();
			return caller.get(_url, null, ForumMemberStatusResult.class);
		}

		@Override
		public void render(ForumMemberStatusResult result) {
			if (result == null)
				return;
			// The token check runs before the success check, so the callback can fire alongside
			// the failure toast.
			if (_token_listener != null && isTokenInvalid(result)) {
				_token_listener.tokenValid();
			}
			if (!result.isSuccess()) {
				Toast.makeText(_context_, result.getDescription(), Toast.LENGTH_SHORT).show();
			} else {
				if (result.getData() == null)
					return;
				ForumMemberStatusResult.Data data = result.getData();
				// Options follow the member's state: a member with talking disabled gets the
				// re-enable item, and a member not yet kicked out also gets the kick item; cancel
				// comes last. A muted, not kicked member sees re-enable, kick, cancel.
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
					public void onClick(DialogInterface dialog, int which) {
						// The chosen item is recognised by comparing its text with the resource
						// strings, so the option list and these comparisons must use the same
						// strings; anything else, including cancel, only logs.
						if (_context_.getString(R.string.classroom_disabletalk).equals(opts.get(which)) || _context_.getString(R.string.classroom_undisabletalk).equals(opts.get(which))) {
							// Requests the opposite of the current state: a member with talking
							// disabled is sent false, one with talking allowed is sent true.
							execute_forbid_speak(new String[] { String.valueOf(_userid_) }, data.isDisableTalk() ? false : true);
						} else if (_context_.getString(R.string.classroom_kickout).equals(opts.get(which))) {
							logger.debug("踢人");
							execute_kick(_forumid_, _userid_);
						} else {
							logger.debug("取消");
						}
					}
				}).create().show();
			}
		}
	};

	/**
	 * The longs are boxed to Long, which is what preload casts the arguments back to.
	 */
	protected void execute_postforummemberstatus(long forumid, long userid) {
		new ProviderConnector<ForumMemberStatusResult>(_context_, lstn_forummemberstatus).execute(forumid, userid);
	}

	/**
	 * Shared instance like the status listener; preload keeps the target user ids and the
	 * requested talk state for loading and render.
	 */
	private Listener<Result> lstn_forbid_speak = new Listener<Result>() {

		private String[] _userids_;
		private boolean _isdisabletalk_;

		@Override
		public void preload(Object... argv) throws ZuvException {
			if (argv == null || argv.length != 2) {
				throw new ZuvException("参数错误.", 101);
			}
			_userids_ = (String[]) argv[0];
			_isdisabletalk_ = (Boolean) argv[1];
		}

		@Override
		public Result loading() throws ZuvException {
			// This listener declares no forum field of its own, so _forumid_ here is the adapter's
			// forum id given to the constructor.
			String _url = _mapp_.getApisURL("/forum/" + _forumid_ + "/switchtalk");
			Map<String, Object> _params = new TreeMap<String, Object>();
			// The TreeMap orders the JSON keys alphabetically; targettype is fixed at 1, and
			// targetlist is left out when no ids were given.
			_params.put("targettype", 1);
			if (_userids_ != null && _userids_.length != 0) {
				_params.put("targetlist", _userids_);
			}
			// true asks for talking to be disabled and false for it to be enabled again; render
			// chooses its success toast from the same flag.
			_params.put("disableTalk", _isdisabletalk_);
			ProviderCaller<Result> caller = _mapp_.getCaller();
			return caller.post_json(_url, _params, Result.class);
		}

		@Override
		public void render(Result result) {
			if (result == null)
				return;
			if (_token_listener != null && isTokenInvalid(result)) {
				_token_listener.tokenValid();
			}
			if (!result.isSuccess()) {
				Toast.makeText(_context_, result.getDescription(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(_context_, _isdisabletalk_ ? "成功对该用户禁言" : "成功对该用户解除禁言", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Null or empty id arrays return at once, so the listener never sees an empty target list from
	 * this path.
	 */
	protected void execute_forbid_speak(String[] userids, boolean isdisable) {
		if (userids == null || userids.length == 0)
			return;
		// Because two arguments are passed, the String[] reaches preload as one element rather
		// than being spread into the varargs array.
		new ProviderConnector<Result>(_context_, lstn_forbid_speak).execute(userids, isdisable);
	}

	/**
	 * Shared instance whose own forum and user fields, set by preload, hide the adapter's forum
	 * id.
	 */
	private Listener<Result> lstn_kick = new Listener<Result>() {

		private long _forumid_;
		private long _userid_;

		@Override
		public void preload(Object... argv) throws ZuvException {
			if (argv == null || argv.length != 2) {
				throw new ZuvException("参数错误.", 101);
			}
			_forumid_ = (Long) argv[0];
			_userid_ = (Long) argv[1];
		}

		@Override
		public Result loading() throws ZuvException {
			// Removal is a DELETE on /forum/{forumid}/member/{userid} with no parameters.
			String _url = _mapp_.getApisURL("/forum/" + _forumid_ + "/member/" + _userid_);
			ProviderCaller<Result> caller = _mapp_.getCaller();
			return caller.delete(_url, null, Result.class);
		}

		@Override
		public void render(Result result) {
			if (result == null)
				return;
			if (_token_listener != null && isTokenInvalid(result)) {
				_token_listener.tokenValid();
			}
			if (!result.isSuccess()) {
				Toast.makeText(_context_, result.getDescription(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(_context_, "成功踢出该用户", Toast.LENGTH_SHORT).show();
			}

		}

	};

	/**
	 * A zero forum or user id returns without a request.
	 */
	protected void execute_kick(long forumid, long userid) {
		if (forumid == 0 || userid == 0)
			return;
		new ProviderConnector<Result>(_context_, lstn_kick).execute(forumid, userid);
	}

	/**
	 * Below 5 seconds uses paddingright1, 5 to 9 uses paddingright2, and 10 or more uses
	 * paddingright3; received rows put it on the right and sent rows mirror it to the left. A
	 * received 7-second clip gets left padding and right paddingright2.
	 */
	private void setVoiceLength(ForumMsg mess, int voicelen, View view) {
		if (isMsgReceived(mess)) {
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
	 * Rebuilt on each call to proc_get_imgs; only that method and the image taps use these two
	 * fields.
	 */
	private List<String> curr_imgs = new ArrayList<>();
	/**
	 * Set only when the clicked path matches a list entry, so without a match it keeps the value
	 * from an earlier call, starting at 0.
	 */
	private int curr_selected_img_pos;

	/**
	 * Collects every image message in list order and returns them as an array, or null when the
	 * adapter or the list is empty or holds no images.
	 */
	private String[] proc_get_imgs(String curr_imgpath) {
		curr_imgs.clear();
		String[] imgs = null;
		// getCount comes from the base adapter and is checked together with the list itself.
		if (getCount() == 0 || _itemdata_ == null || _itemdata_.isEmpty()) {
			return imgs;
		}
		for (ForumMsg message : this._itemdata_) {
			// 2 is the image message type
			if (message.getMsgtype() == 2) {
				// Local paths starting with / are kept as they are, the rest go through the
				// one-argument getImageURL, matching what the sent-image row passes in.
				if (message.getFilename().startsWith("/")) {
					curr_imgs.add(message.getFilename());
				} else {
					curr_imgs.add(_mapp_.getImageURL(message.getFilename()));
				}
			}
		}
		if (curr_imgs.size() == 0) {
			return imgs;
		}
		imgs = new String[curr_imgs.size()];
		for (int i = 0; i < curr_imgs.size(); i++) {
			// A path that occurs more than once leaves the index at its last match. For images
			// [/a.jpg, url(b.jpg), /a.jpg] and a tap on /a.jpg the index is 2.
			if (curr_imgpath.equals(curr_imgs.get(i))) {
				curr_selected_img_pos = i;
			}
			imgs[i] = curr_imgs.get(i);
		}
		return imgs;
	}

	/**
	 * Returns true only when the id appears in the int array that VarLoad returns for
	 * class_managers and managers; a null or empty array means no managers.
	 */
	private boolean isManager(long userid) {
		boolean is_manager = false;
		int[] mangerids = (int[]) _mapp_.VarLoad("class_managers", "managers");
		if (mangerids == null || mangerids.length == 0) {
			return is_manager;
		}
		for (int managerid : mangerids) {
			// Each int id is widened to long before comparison with the sender id.
			if (managerid == userid) {
				return true;
			}
		}
		return is_manager;
	}

	/**
	 * Same lookup as isManager, over the int array stored under guests and guests.
	 */
	private boolean isGuest(long userid) {
		boolean is_guest = false;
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
	 * A message counts as received whenever its sender differs from the current user id.
	 */
	private boolean isMsgReceived(ForumMsg msg) {
		return msg.getSnduserid() != _mapp_.getUserId_2();
	}
}

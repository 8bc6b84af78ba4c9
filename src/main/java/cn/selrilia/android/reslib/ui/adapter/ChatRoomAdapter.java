/*
 * Renders the messages of one chat room as list rows and holds the moderation actions that can be
 * started from those rows. The constructor's support object first picks a layout and a view type
 * from each message's type, direction and "resid" attribute. convert then fills that layout and
 * attaches click handlers. refreshUI rebuilds the rows from the room conversation, filtered by
 * channel, either to speaker and guests or to everyone else. A long press on a sender's avatar
 * starts a member-status request, and its dialog can lead to a mute toggle or a kick request, each
 * handled by its own Listener.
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
 * Adapter over EMMessage rows; it reads role lists and the current user from the application
 * object, and talks to the server through the application's caller.
 */
public class ChatRoomAdapter extends
		ZuvMultiAdapter<EMMessage> implements MainerConfig {

	/**
	 * Callback that the three request listeners fire when isTokenInvalid accepts a result; it is
	 * fired before success or failure is handled.
	 */
	public interface CheckTokenListener{
		public void tokenValid( );
	}
	
	private static final Logger logger = LoggerFactory.getLogger( ChatRoomAdapter.class );
	
	// start - 各消息视图类型标识
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	/**
	 * These view type ids and the one above it run from 0 to 7, must stay distinct, and must stay
	 * below the count returned by getViewTypeCount.
	 */
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_RECV_VOICE = 3;
	private static final int MESSAGE_TYPE_SENT_VOICE = 2;
	private static final int MESSAGE_TYPE_RECV_IMG = 4;
	private static final int MESSAGE_TYPE_SENT_IMG = 5;
	private static final int MESSAGE_TYPE_RECV_ARTICLE_TXT = 6;
	private static final int MESSAGE_TYPE_SENT_ARTICLE_TXT = 7;
	// end - 各消息视图类型标识

	private CheckTokenListener _token_listener;
	private Context _context_;
	private Activity _activity_;
	private MainerApplication _mapp_;
	private ListView _listview_;
	/**
	 * The same list passed to the base adapter; the timestamp lookup in convert and the gallery
	 * builder in proc_get_imgs both read it.
	 */
	private List< EMMessage > _itemdata_;
	private long _forumid_;
	/**
	 * Compared with the numeric sender id of each message to pick the speaker tag, to split the
	 * two channels and to grant the moderation menu.
	 */
	private long _speakerid_; 		// 主讲人ID
	/**
	 * Room name used to fetch the conversation and to keep only messages addressed to it in
	 * refresh.
	 */
	private String _to_chat_user_name_;
	private EMChatManager _chat_manager_;
	
	/**
	 * Written by proc_get_imgs as the gallery index of the clicked image, or -1 when it is not
	 * found, and read right after by the image click handlers; it is shared by all rows.
	 */
	private int curr_selected_img_pos;
	
	/**
	 * Outer padding on the voice icon; on received rows it goes on the left, on sent rows on the
	 * right.
	 */
	private int padding;		 // 音频长度padding
	private int paddingright1;	 // 音频右侧长度padding1
	private int paddingright2;	 // 音频右侧长度padding2
	private int paddingright3;	 // 音频右侧长度padding3
	
	/**
	 * Target of the copy action in the text rows' long-press dialog.
	 */
	private ClipboardManager _clipboardanager_;			// 系统剪贴板
	
	/**
	 * 查询成员状态监听器
	 */
	private Listener<ForumMemberStatusResult> lstn_forummemberstatus = new Listener<ForumMemberStatusResult>() {
		// These shadow the adapter's _forumid_, so the URL uses the forum id given to
		// execute_postforummemberstatus, not the field.
		private long _forumid_, _userid_; 
		@Override
		public void preload( Object... params ) throws ZuvException {
			// Expects exactly two params, forum id then user id, as boxed longs; the (long) casts
			// would fail on any other boxed type.
			if( params==null || params.length!=2 ){
				throw new ZuvException( "参数错误.", 101 );
			}
			_forumid_ = (long)params[0];
			_userid_ = (long)params[1];
		}

		@Override
		public ForumMemberStatusResult loading() throws ZuvException {
			// GET on the member status path built from the two ids stored by preload.
			String _url = _mapp_.getApisURL( "/forum/"+_forumid_+"/member/"+_userid_+"/status" );
			ProviderCaller< ForumMemberStatusResult > caller = _mapp_.getCaller(); 
			return caller.get( _url, null, ForumMemberStatusResult.class );
		}

		@Override
		public void render( ForumMemberStatusResult result ) {
			if( result!=null ){
				// The token callback runs even when the result is a failure, and it runs before
				// the failure toast.
				if( _token_listener!=null && isTokenInvalid( result ) ){
					_token_listener.tokenValid();
				}
				if( !result.isSuccess() ){
					Toast.makeText( _context_, result.getDescription(), Toast.LENGTH_SHORT ).show();
				}else{
					// A successful result without data shows no dialog and no message.
					if( result.getData()==null ){
						return;
					}
					final ForumMemberStatusResult.Data data = result.getData();
					
					// Options are built from the current status. For a muted user who has not been
					// kicked, the list is unmute, kick, cancel. For a user not muted but already
					// kicked, it is mute, cancel. Cancel is always last.
					final List< String > opts = new ArrayList< String >();
					if( data.isDisableTalk() ){
						opts.add( _context_.getString( R.string.classroom_undisabletalk ));
					}else{
						opts.add( _context_.getString( R.string.classroom_disabletalk ));
					}
					if( !data.isKickout() ){
						opts.add( _context_.getString( R.string.classroom_kickout ));
					}					
					opts.add( _context_.getString( R.string.cancel ) );
					
					// Copies the option list into the array form that setItems takes.
					String[] optArr = new String[ opts.size() ];
					for( int i=0;i<opts.size();i++ ){
						optArr[i] = opts.get( i );
					}
					
					new AlertDialog.Builder( _activity_ ).setTitle( "管理成员" )
					.setItems( optArr, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							// The choice is matched by its text, not its index, because the kick
							// option may be absent and indexes shift.
							if( _context_.getString( R.string.classroom_disabletalk ).equals( opts.get( which ) ) || _context_.getString( R.string.classroom_undisabletalk ).equals( opts.get( which ) )){
								// 禁言，或者，解禁操作
								execute_forbid_speak( new String[] {String.valueOf( _userid_ )}, ( data.isDisableTalk()?false:true ) );
							}else if( _context_.getString( R.string.classroom_kickout ).equals( opts.get( which ) ) ){
								// 踢人操作
								logger.debug( "踢人" );
								// Uses the ids captured by this listener's preload, so it acts on
								// the same member whose status was shown.
								execute_kick( _forumid_, _userid_ );
							}else{
								// "取消"操作
								logger.debug( "取消" );
							}
						}
					}).create().show();
				}
			}
		}
	}; 
	
	/**
	 * 禁言，或者,解禁操作监听器
	 */
	private Listener<Result> lstn_forbid_speak = new Listener<Result>() {
		// Stores the target ids and the requested mute state between preload and loading/render.
		private String[] _userids_;
		private boolean _isdisabletalk_;
		@Override
		public void preload( Object... params ) throws ZuvException {
			if( params==null || params.length!=2 ){
				throw new ZuvException( "参数错误.", 101 );
			}
			// The first param must be a String array and the second a Boolean, as passed by
			// execute_forbid_speak.
			_userids_ = (String[])params[0];
			_isdisabletalk_ = (boolean)params[1];
		}

		@Override
		public Result loading() throws ZuvException {
			// POSTs to the adapter's own forum id, unlike the status and kick listeners, which use
			// ids passed in.
			String _url = _mapp_.getApisURL( "/forum/"+_forumid_+"/switchtalk" );
			Map< String, Object > _params = new TreeMap< String, Object >();
			// TreeMap keeps the JSON keys in sorted order; targetlist is sent only when the array
			// is non-empty.
			_params.put( "targettype", 1 );
			if( _userids_!=null && _userids_.length!=0 ){
				_params.put( "targetlist", _userids_ );				
			}
			_params.put( "disableTalk", _isdisabletalk_ );
			
			ProviderCaller< Result > caller = _mapp_.getCaller();
			return caller.post_json( _url, _params, Result.class );
		}

		@Override
		public void render( Result result ) {
			if( result!=null ){
				if( _token_listener!=null && isTokenInvalid( result ) ){
					_token_listener.tokenValid();
				}
				if( !result.isSuccess() ){
					Toast.makeText( _context_, result.getDescription(), Toast.LENGTH_SHORT ).show();
				}else{
					// 成功禁言或解除禁言
					Toast.makeText( _context_, (_isdisabletalk_?"成功对该用户禁言":"成功对该用户解除禁言"), Toast.LENGTH_SHORT ).show();
				} 
			}
		}
	};
	
	/**
	 * 踢人操作监听器
	 */
	private Listener<Result> lstn_kick = new Listener<Result>() {
		// Shadowing fields like those of the status listener, filled from the values passed to
		// execute_kick.
		private long _forumid_, _userid_; 
		@Override
		public void preload( Object... params ) throws ZuvException {
			if( params==null || params.length!=2 ){
				throw new ZuvException( "参数错误.", 101 );
			}
			_forumid_ = (long)params[0];
			_userid_ = (long)params[1];
		}
		
		@Override
		public Result loading() throws ZuvException {
			// DELETE on the member path removes the user from the forum.
			String _url = _mapp_.getApisURL( "/forum/"+_forumid_+"/member/" + _userid_ );
			ProviderCaller< Result > caller = _mapp_.getCaller();
			return caller.delete( _url, null, Result.class );
		}
		
		@Override
		public void render( Result result ) {
			// Same handling order as the other listeners: token check, then failure toast or
			// success toast; a null result shows nothing.
			if( result!=null ){
				if( _token_listener!=null && isTokenInvalid( result ) ){
					_token_listener.tokenValid();
				}
				if( !result.isSuccess() ){
					Toast.makeText( _context_, result.getDescription(), Toast.LENGTH_SHORT ).show();
				}else{
					// 踢人成功
					Toast.makeText( _context_, "成功踢出该用户", Toast.LENGTH_SHORT ).show();
				} 
			}
		}
	};
	
	public ChatRoomAdapter( Context context, Activity activity, MainerApplication mapp, CheckTokenListener listener,
			ListView listview, List< EMMessage > itemdata, 
			final long forumid, long speakerid, String to_chat_user_name) {
		// The support object maps each message to a layout and a view type, and both mappings must
		// agree on which messages count as articles.
		super( context, itemdata, 
				new ZuvMultiAdapterSupport< EMMessage >() {
					
					@Override
					public int getLayoutId( int position, EMMessage item ) {
						// Stays -1 for message types other than voice, text and image, or when
						// reading the message throws.
						int layoutid = -1;
						try {
							switch ( item.getType() ) {
								case VOICE:
									layoutid = ( item.direct()==EMMessage.Direct.RECEIVE ? R.layout.listener_row_received_voice : R.layout.listener_row_sent_voice );
									break;
								case TXT:
									// A text message is an article card when its int attribute
									// "resid" is non-zero, with 0 used as the default when the
									// attribute is absent; otherwise it is a plain text row.
									// Either kind is then split by direction.
									layoutid = ( item.getIntAttribute( "resid" , 0)!=0 ?
												( item.direct()==EMMessage.Direct.RECEIVE ? R.layout.listener_row_received_article_message : R.layout.listener_row_sent_article_message )
												:
												( item.direct()==EMMessage.Direct.RECEIVE ? R.layout.listener_row_received_message : R.layout.listener_row_sent_message ) );
									break;
								case IMAGE:
									layoutid = (item.direct()==EMMessage.Direct.RECEIVE? R.layout.row_received_img : R.layout.row_sent_img );
									break;
							}
						} catch (Exception ex) {
							logger.error( ex.getMessage(), ex );
						}
						return layoutid;
					}
					
					@Override
					public int getViewTypeCount() {
						// Must stay above the largest type id returned below, which is 7.
						return 14;
					}
					
					@Override
					public int getItemViewType( int postion, EMMessage item) {
						// Uses the same article test as getLayoutId. For example, a received text
						// with resid 12 gives MESSAGE_TYPE_RECV_ARTICLE_TXT, which is 6.
						// Unsupported types and errors give -1.
						int type = 0;
						try {
							if( item.getType() == EMMessage.Type.TXT ){
								if( item.getIntAttribute( "resid" , 0)!=0 ){
									type = ( item.direct()==EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_ARTICLE_TXT : MESSAGE_TYPE_SENT_ARTICLE_TXT );
								}else{
									type = ( item.direct()==EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT );
								}
							}else if( item.getType()==EMMessage.Type.VOICE ){
								type = (item.direct()==EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE : MESSAGE_TYPE_SENT_VOICE );
							}else if( item.getType()==EMMessage.Type.IMAGE ){
								type = (item.direct()==EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMG : MESSAGE_TYPE_SENT_IMG );
							}else{
								type = -1;
							}
						} catch (Exception ex) {
							logger.error( ex.getMessage(), ex );
							type = -1;
						}
						return type;
					}
		});
		
		_token_listener = listener;
		_context_ = context;
		_activity_ = activity;
		_mapp_ = mapp;
		_listview_ = listview;
		_itemdata_ = itemdata;
		_forumid_ = forumid;
		_speakerid_ = speakerid;
		_to_chat_user_name_= to_chat_user_name;
		// Resend and conversation lookup go through this chat manager, fetched from the SDK client
		// singleton.
		_chat_manager_ = EMClient.getInstance().chatManager();
		
		// The four voice paddings are read once in pixels; setVoiceLength chooses among them for
		// each row.
		this.padding = context.getResources().getDimensionPixelSize( R.dimen.discover_class_chatroom_voice_padding );
		this.paddingright1 = context.getResources().getDimensionPixelSize( R.dimen.discover_class_chatroom_voice_speaker_length1 );
		this.paddingright2 = context.getResources().getDimensionPixelSize( R.dimen.discover_class_chatroom_voice_speaker_length2 );
		this.paddingright3 = context.getResources().getDimensionPixelSize( R.dimen.discover_class_chatroom_voice_speaker_length3 );
		
		// 获取系统剪贴板  
		_clipboardanager_ = (ClipboardManager) _activity_.getSystemService( Context.CLIPBOARD_SERVICE );  
	}
	
	@Override
	public void convert( final ZuvViewHolder holder, final EMMessage item ) {
		try {
			String userlogo = "";
			String usernick = ""; 
			
			// Stays 0 when the sender field is empty; the profile handlers below use that to skip
			// navigation.
			long userid = 0;			// 用户ID
			if( StringUtils.NotEmpty( item.getFrom() ) ){
				userid = Long.parseLong( item.getFrom() );				
			}
			
			// 是否管理员消息
			final boolean ismanager = isManager( userid );
			final String nickname_prefix;
			final int colorid;
			// Role precedence is speaker, then guest, then manager. A speaker who is also listed
			// as a manager still gets the speaker tag. Only the guest tag uses a different color.
			if( Long.parseLong( item.getFrom() ) == this._speakerid_ ){
				nickname_prefix = "【主讲人】";
				colorid = R.color.discover_class_txt_color5;
			}else if( isGuest( Long.parseLong( item.getFrom() ) ) ){
				nickname_prefix = "【嘉宾】";
				colorid = R.color.discover_class_txt_color6;
			}else if( ismanager ){
				nickname_prefix = "【管理员】";
				colorid = R.color.discover_class_txt_color5;
			}else{
				nickname_prefix = "";
				colorid = R.color.discover_class_txt_color5;
			}			
			
			// 消息发送者logo、nickname处理
			if( item.direct() == EMMessage.Direct.SEND ){
				User _user = _mapp_.getUser_2();
				if( _user!=null ){
					userlogo = _user.getHeadFile();
					if( StringUtils.NotEmpty( _user.getNickName() ) ){
						usernick = _user.getNickName();
					}else{
						usernick = _user.getUserName();
					}
				} 
			}else{
				userlogo = item.getStringAttribute( "user_logo_url" );
				usernick = item.getStringAttribute( "user_nick" );
			}
			
			// 头像
			if( StringUtils.NotEmpty( userlogo ) ){
				String logopath = userlogo;
				// Values that are not absolute http or https URLs are treated as stored paths and
				// expanded through the application's image URL builder.
				if( !logopath.startsWith( "http://" ) && !logopath.startsWith( "https://" )){
					userlogo = this._mapp_.getImageURL( userlogo, 1 );
				}				
				holder.setImageResource( _activity_, R.id.iv_user_logo, userlogo, R.mipmap.icon_logo_user_default );
			}else{
				holder.setImageResource( _activity_, R.id.iv_user_logo, R.mipmap.icon_logo_user_default );
			}
			
			// 时间戳
			final int current_pos = this._itemdata_.indexOf( item );
	        if( current_pos == 0 ){
	        	holder.setVisible( R.id.timestamp, true );
	        	holder.setText( R.id.timestamp, DateUtils.getTimestampString( new Date( item.getMsgTime() ) ) );
	        }else{
	        	EMMessage prevMessage = this._itemdata_.get( current_pos - 1 );
	        	if ( DateUtils.isCloseEnough( item.getMsgTime(), prevMessage.getMsgTime() ) ) {
	        		holder.setVisible( R.id.timestamp, false );
		        } else {
		        	holder.setVisible( R.id.timestamp, true );
		        	holder.setText(R.id.timestamp, DateUtils.getTimestampString( new Date( item.getMsgTime() ) ) );
		        }	        	
	        }
	        
	        // Dispatches on the layout chosen by getLayoutId. Only received layouts set the role
	        // tag; received rows fall back to a string resource for an empty name, and sent rows
	        // fall back to a fixed literal.
	        switch ( holder.getLayoutId() ) {
        		case R.layout.listener_row_received_article_message: // 接收文章消息
	        	{
 					// The single-argument attribute getters are used here because getLayoutId only
 					// picks this layout when "resid" is present and non-zero.
 					final int resid_rec = item.getIntAttribute( "resid" );
 					String restitle_rec = item.getStringAttribute( "restitle" );
 					String resiconfile_rec = item.getStringAttribute( "resiconfile" );
 					
 					if( !StringUtils.NotEmpty( usernick ) ){
	        			usernick = _context_.getString( R.string.discover_class_chatroom_other );
	        		}
	        		holder.setText( R.id.tv_uname, usernick );
	        		// 普通成员、机构管理员、主讲标签显示
	        		holder.setText( R.id.tv_tag , nickname_prefix );
	        		holder.setTextColor( R.id.tv_tag, ContextCompat.getColor( this._context_, colorid ) );
	        		
 					holder.setImageResource( _activity_, R.id.iv_icon,
 							this._mapp_.getImageURL( resiconfile_rec, 1 ), 
 							R.mipmap.icon_res_default, R.mipmap.icon_res_default );
 					
 					holder.setText( R.id.tv_content, restitle_rec );
 					// Opening the article is left to whoever subscribes to OpenResEvent on the
 					// default bus.
 					holder.setOnClickListener( R.id.v_article, new View.OnClickListener() {
 						@Override
 						public void onClick( View v ) {
 							logger.debug( "打开文章：" + resid_rec );
 							EventBus.getDefault().post( new OpenResEvent( resid_rec ) );
 						}
 					});
 					
 					break;
	        	}
        		case R.layout.listener_row_received_message: // 接收文本消息
        		{
        			EMTextMessageBody txtbody_receive = (EMTextMessageBody)item.getBody();
        			String txtcontent = txtbody_receive.getMessage();
        			
	        		if( !StringUtils.NotEmpty( usernick ) ){
	        			usernick = _context_.getString( R.string.discover_class_chatroom_other );
	        		}
	        		holder.setText( R.id.tv_uname, usernick );	        		
	        		// 普通成员、机构管理员、主讲标签显示
	        		holder.setText( R.id.tv_tag , nickname_prefix );
	        		holder.setTextColor( R.id.tv_tag, ContextCompat.getColor( this._context_, colorid ) );
	        		
	        		holder.setText( R.id.tv_chatcontent, txtcontent );
	        		
	        		// The long press offers a single copy option that writes the text view's
	        		// current text to the clipboard.
	        		holder.setOnLongClickListener( R.id.tv_chatcontent, new View.OnLongClickListener() {
						@Override
						public boolean onLongClick( final View v ) {
			        		final String[] opts = new String[] { "复制" };
							AlertDialog.Builder builder = new AlertDialog.Builder( ChatRoomAdapter.this._activity_ );
			        		AlertDialog dialog = builder.setItems( opts, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which ) {
									if( opts[ which ].equals( "复制" ) ){
										// 执行"复制"操作
										ChatRoomAdapter.this._clipboardanager_.setText( ((TextView)v).getText().toString() );  
										Toast.makeText( _context_, "已复制", Toast.LENGTH_SHORT ).show();
									}
								}
			        		}).create();
			        		dialog.show();
							// Returning false reports the long press as not consumed, even though
							// the dialog has been shown.
							return false;
						}
	        		});
	        		
	        		break;
        		}
        		case R.layout.listener_row_received_voice: // 接收语音消息
	        	{
        			EMVoiceMessageBody voicebody_receive = (EMVoiceMessageBody)item.getBody();
        			// Length is shown with a trailing double quote and also chooses the icon
        			// padding bucket.
        			int voicelen = voicebody_receive.getLength();
        			
        			if( !StringUtils.NotEmpty( usernick ) ){
	        			usernick = _context_.getString( R.string.discover_class_chatroom_other );
	        		}
	        		holder.setText( R.id.tv_uname, usernick );
	        		// 普通成员、机构管理员、主讲标签显示
	        		holder.setText( R.id.tv_tag , nickname_prefix );
	        		holder.setTextColor( R.id.tv_tag, ContextCompat.getColor( this._context_, colorid ) );
	        		
	        		// 语音长度
	        		holder.setText( R.id.tv_length, voicelen + "\"");
	        		
	        		// 设置语音长度标签长度
	        		this.setVoiceLength( item, voicelen, holder.getView( R.id.iv_voice ) );
	        		
	        		// For received rows this only toggles the unread marker.
	        		handleMsg( item, holder );
        			
	        		break;
	        	}
        		case R.layout.listener_row_sent_article_message: // 发送文章消息
	        	{
 					final int resid_sent = item.getIntAttribute( "resid" );
 					String restitle_sent = item.getStringAttribute( "restitle" );
 					String resiconfile_sent = item.getStringAttribute( "resiconfile" );
 					// Logs the article id, title and icon file of the sent card.
 					logger.debug( resid_sent+","+restitle_sent+","+resiconfile_sent );
 					if( !StringUtils.NotEmpty( usernick ) ){
	        			usernick = "我";
	        		}
	        		holder.setText( R.id.tv_uname, usernick );
 					holder.setImageResource( _activity_, R.id.iv_icon,
 							this._mapp_.getImageURL( resiconfile_sent, 1 ), 
 							R.mipmap.icon_res_default, R.mipmap.icon_res_default );
 					holder.setText( R.id.tv_content, restitle_sent );
 					
 					// For sent rows this shows the progress bar or the failure icon according to
 					// the send status.
 					handleMsg( item, holder );
 					
 					holder.setOnClickListener( R.id.v_article, new View.OnClickListener() {
 						@Override
 						public void onClick( View v ) {
 							logger.debug( "打开文章：" + resid_sent );
 							EventBus.getDefault().post( new OpenResEvent( resid_sent ) );
 						}
 					});
 					
 					break;
	        	}
	        	case R.layout.listener_row_sent_message: // 发送文本消息
	        	{
        			EMTextMessageBody txtbody_sent = (EMTextMessageBody)item.getBody();
        			String txtcontent = txtbody_sent.getMessage();
        			
        			if( !StringUtils.NotEmpty( usernick ) ){
	        			usernick = "我";
	        		}
	        		holder.setText( R.id.tv_uname, usernick );
	        		
	        		holder.setText( R.id.tv_chatcontent, txtcontent );
	        		holder.setOnLongClickListener( R.id.tv_chatcontent, new View.OnLongClickListener() {
						@Override
						public boolean onLongClick( final View v ) {
			        		final String[] opts = new String[] { "复制" };
							AlertDialog.Builder builder = new AlertDialog.Builder( ChatRoomAdapter.this._activity_ );
			        		AlertDialog dialog = builder.setItems( opts, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which ) {
									if( opts[ which ].equals( "复制" ) ){
										// 执行"复制"操作
										ChatRoomAdapter.this._clipboardanager_.setText( ((TextView)v).getText().toString() );  
										Toast.makeText( _context_, "已复制", Toast.LENGTH_SHORT ).show();
									}
								}
			        		}).create();
			        		dialog.show();
							return false;
						}
	        		});
	        		
	        		handleMsg( item, holder );
	        		
	        		break;
	        	}
        		case R.layout.listener_row_sent_voice: // 发送语音消息
        		{
        			EMVoiceMessageBody voicebody_sent = (EMVoiceMessageBody)item.getBody();
        			int voicelen = voicebody_sent.getLength();
        			
	        		if( !StringUtils.NotEmpty( usernick ) ){
	        			usernick = "我";
	        		}
	        		holder.setText( R.id.tv_uname, usernick );
	        		
	        		// 语音长度
	        		holder.setText( R.id.tv_length, voicelen + "\"");
	        		
	        		// 设置语音长度长度标签宽度
	        		this.setVoiceLength( item, voicelen, holder.getView( R.id.iv_voice ) );
	        		
	        		handleMsg( item, holder );
	        		
	        		break;
	        	}
	        	case R.layout.row_received_img: // 接收图片消息
	        	{
	        		EMImageMessageBody imgbody_receive = (EMImageMessageBody)item.getBody();
	        		// The remote URL is both the displayed image and the key looked up in the
	        		// gallery, matching what proc_get_imgs collects for received images.
	        		final String remoteUrl = imgbody_receive.getRemoteUrl();
	        		
	        		if( !StringUtils.NotEmpty( usernick ) ){
	        			usernick = _context_.getString( R.string.discover_class_chatroom_other );
	        		}
	        		holder.setText( R.id.tv_uname, usernick );
	        		
	        		// 普通成员、机构管理员、主讲标签显示
	        		holder.setText( R.id.tv_tag , nickname_prefix );
	        		holder.setTextColor( R.id.tv_tag, ContextCompat.getColor( this._context_, colorid ) );
	        		
        			// Glide decodes the image at 400 by 200 pixels with fitCenter, and is tied to
        			// the activity so requests follow its lifecycle.
        			Glide.with( _activity_ ) //获取Glide.with(Context对象)，就是传context以确定Glide的生命周期
	        			.load( remoteUrl ) //获取上下文的图片路径
	        			.override( 400, 200 )
	    				.fitCenter() //保持图像的长宽比不变，缩小图像使它的长或宽完全适合
	    				.into( (ImageView)holder.getView( R.id.iv_img ) ); //加载到哪个View里面去，该view就是在这个getView中返回的view
	        		
	        		holder.setOnClickListener( R.id.iv_img, new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							// Builds the gallery and, as a side effect, sets
							// curr_selected_img_pos; the viewer only opens when that index falls
							// inside the returned array.
							String[] imgs = proc_get_imgs( remoteUrl );
							if( imgs!=null && imgs.length!=0 ){
								if( ChatRoomAdapter.this.curr_selected_img_pos<0 || ChatRoomAdapter.this.curr_selected_img_pos>=imgs.length ){
									return;
								}
							}else{
								return ;
							}
							
							Intent intent = new Intent( ChatRoomAdapter.this._context_, CImgsViewerActivity.class );
							intent.putExtra( "imgs", imgs );
							intent.putExtra( "index", ChatRoomAdapter.this.curr_selected_img_pos );
							ChatRoomAdapter.this._activity_.startActivity( intent );
						}
	        		});
	        		
	        		break;
	        	}
        		case R.layout.row_sent_img: // 发送图片消息
        		{
        			EMImageMessageBody imgbody_sent = (EMImageMessageBody)item.getBody();
        			// Holds the path proc_get_imgs will also pick for this message, so the equals
        			// lookup can find it. That is the remote URL when a thumbnail URL exists, and
        			// the local path otherwise.
        			final String img_sent;
        			
        			// 如果是网络图片
        			if( StringUtils.NotEmpty( imgbody_sent.getThumbnailUrl() ) ){
        				Glide.with( _activity_ ) //获取Glide.with(Context对象)，就是传context以确定Glide的生命周期
        					.load( imgbody_sent.getThumbnailUrl() ) //获取上下文的图片路径
        					.override( 400, 200 )
        					.fitCenter() //保持图像的长宽比不变，缩小图像使它的长或宽完全适合
        					.into( (ImageView)holder.getView( R.id.iv_img ) ); //加载到哪个View里面去，该view就是在这个getView中返回的view
        				img_sent = imgbody_sent.getRemoteUrl();
        			}else{
        				// Without a thumbnail URL the image is treated as local and loaded from
        				// its file path with a file scheme prefix.
        				Glide.with( _activity_ ) //获取Glide.with(Context对象)，就是传context以确定Glide的生命周期
	        				.load( "file://" + imgbody_sent.getLocalUrl() ) //获取上下文的图片路径
	        				.override( 400, 200 )
	    					.fitCenter() //保持图像的长宽比不变，缩小图像使它的长或宽完全适合
	    					.into( (ImageView)holder.getView( R.id.iv_img ) ); //加载到哪个View里面去，该view就是在这个getView中返回的view
        				img_sent = imgbody_sent.getLocalUrl();
        			}
        			
        			handleMsg( item, holder );
        			
        			if( !StringUtils.NotEmpty( usernick ) ){
	        			usernick = "我";
	        		}
	        		holder.setText( R.id.tv_uname, usernick );

	        		holder.setOnClickListener( R.id.iv_img, new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							String[] imgs = proc_get_imgs( img_sent );
							if( imgs!=null && imgs.length!=0 ){
								if( ChatRoomAdapter.this.curr_selected_img_pos<0 || ChatRoomAdapter.this.curr_selected_img_pos>=imgs.length ){
									return;
								}
							}else{
								return ;
							}
							
							Intent intent = new Intent( ChatRoomAdapter.this._context_, CImgsViewerActivity.class );
							intent.putExtra( "imgs", imgs );
							intent.putExtra( "index", ChatRoomAdapter.this.curr_selected_img_pos );
							ChatRoomAdapter.this._activity_.startActivity( intent );
						}
	        		});
        			
	        		break;
        		}
	        }
	        
	        // 语音消息，播放处理
	        if( item.getType() == EMMessage.Type.VOICE ){
	        	// 点击播放语音
	        	holder.setOnClickListener( R.id.iv_voice, new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						// Playback is delegated through PlayVoiceEvent with the message, its list
						// position and the icon view, so the subscriber can animate that icon.
						EventBus.getDefault().post( new PlayVoiceEvent( item, current_pos, holder.getView( R.id.iv_voice ) ) );
					}
				} );
	        }
	        
	        // 消息发送者发送状态
	        if( item.direct() == EMMessage.Direct.SEND ){
	        	// 点击重发图标，执行消息重发
	        	holder.setOnClickListener( R.id.msg_status, new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						// Tapping the status icon resends only messages whose status is FAIL; taps
						// in other states do nothing.
						if( item.status()==EMMessage.Status.FAIL ){
							_chat_manager_.sendMessage( item );
						}
					}
				} );
	        }
	        
	        // 长按，管理员、主讲人操作事件
	        holder.setOnLongClickListener( R.id.iv_user_logo, new View.OnLongClickListener() {
				@Override
				public boolean onLongClick( View v ) {
					// 只有管理员，或者，当前加入者是主讲人，并且，是接收的消息才执行操作
					if( item.direct() == EMMessage.Direct.RECEIVE &&
							(ChatRoomAdapter.this._mapp_.getUser_2()!=null && (isManager( ChatRoomAdapter.this._mapp_.getUser_2().getUserId() ) ||
									ChatRoomAdapter.this._mapp_.getUser_2().getUserId() == ChatRoomAdapter.this._speakerid_)) ){
						logger.debug( "是管理员，显示菜单" );
						// 查询该用户是否禁言，是否被踢出
						ChatRoomAdapter.this.execute_postforummemberstatus( ChatRoomAdapter.this._forumid_, Long.parseLong( item.getFrom() ) );
					}else{
						logger.debug( "不是管理员或者是发送的消息" );
					}
					
					// Always consumes the long press, whether or not the menu was requested.
					return true;
				}
			} );
	        
	        // 个人主页控制(点击头像)
	        final long l = userid;
	        holder.setOnClickListener( R.id.iv_user_logo, new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					if( l > 0 ){
						Intent intent = new Intent( ChatRoomAdapter.this._context_, CUserHomePageActivity.class );
						intent.putExtra( "userid", l );
						ChatRoomAdapter.this._activity_.startActivity( intent );
					}
				}
			} );
	      
	        // 个人主页控制(点击昵称)
	        holder.setOnClickListener( R.id.tv_uname, new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					if( l > 0 ){
						Intent intent = new Intent( ChatRoomAdapter.this._context_, CUserHomePageActivity.class );
						intent.putExtra( "userid", l );
						ChatRoomAdapter.this._activity_.startActivity( intent );
					}
				}
			} );
	        
		} catch ( Exception ex) {
			// Any exception while binding, such as a sender id that does not parse as a number, is
			// logged, and the row keeps whatever was bound before it.
			logger.error( ex.getMessage(), ex );
		}
	}
	
	/**
	 * For sent messages, CREATE and INPROGRESS show the progress bar, SUCCESS shows neither view,
	 * and FAIL shows only the status icon. Received messages only toggle the unread marker.
	 */
	private void handleMsg( final EMMessage message, ZuvViewHolder holder ) {
		if( message.direct() == EMMessage.Direct.SEND ){
			switch ( message.status() ){
				case CREATE:
					holder.setVisible( R.id.pb_sending, true);
					holder.setVisible( R.id.msg_status, false);
					break;
				case SUCCESS:
					holder.setVisible( R.id.pb_sending, false);
					holder.setVisible( R.id.msg_status, false);
					break;
				case FAIL:
					holder.setVisible( R.id.pb_sending, false);
					holder.setVisible( R.id.msg_status, true);
					break;
				case INPROGRESS:
					holder.setVisible( R.id.pb_sending, true);
					holder.setVisible( R.id.msg_status, false);
					break;
			}
		}else{
			holder.setVisible( R.id.iv_unread_tip , message.isUnread() );
		}
	}
	
	/**
	 * Entry point for reloading: it builds the channel's list from the conversation and rebinds
	 * the adapter, optionally scrolling to the end.
	 */
	public void refreshUI( boolean istolast, int channle ){
		final List< EMMessage > list = this.getMessList( channle ); 
		this.refresh( list, istolast );
	}
	
	// 获取消息列表
	private List< EMMessage > getMessList( int channle )
	{
		final List< EMMessage > list = new ArrayList< EMMessage >();
		// The third argument false asks the SDK not to create the conversation, so a missing room
		// yields an empty list.
		final EMConversation conversation = this._chat_manager_.getConversation( _to_chat_user_name_, EMConversation.EMConversationType.ChatRoom, false );
		if( conversation!=null ){
			logger.debug( "mess count=" + conversation.getAllMsgCount() );
			final List< EMMessage > allMessages = conversation.getAllMessages();
			if( allMessages != null && !allMessages.isEmpty() ){
				for ( EMMessage message : allMessages ) {
					// Location, file and video messages are always dropped because the adapter has
					// no layout for them.
					if ( message.getType() != EMMessage.Type.LOCATION && message.getType() != EMMessage.Type.FILE && message.getType() != EMMessage.Type.VIDEO ) {
						switch ( channle ) {
							// The live channel keeps only speaker and guest messages. The chat
							// channel keeps everyone else, so each message lands in exactly one of
							// the two. Any other channel id yields an empty list.
							case R.id.v_direct_seeding:
								// 直播台，主讲人和嘉宾发言的信息
								if( Long.parseLong( message.getFrom() ) == this._speakerid_ || isGuest( Long.parseLong( message.getFrom() ) ) ){
									list.add( message );
								}
								break;
							case R.id.v_chat_room:
								// 聊天室，排除主讲老师和嘉宾的发言
								if( Long.parseLong( message.getFrom() ) != this._speakerid_ ){
									// 排除嘉宾发言的信息
									if( !isGuest( Long.parseLong( message.getFrom() ) ) ){
										list.add( message );
									}
								}
								break;
						}						
					}
				}
			}
		}
		return list;
	}
	
	private void refresh( final List<EMMessage> list, boolean istolast ) {
		// Clears all rows first, so the result always reflects only the list passed in.
		clear();
		if( list!=null && !list.isEmpty() ){
			// 只保留发往当前聊天室的消息
			for( final EMMessage message : list ){
				// Only messages whose recipient equals the current room name are kept.
				if( message.getTo().equals( this._to_chat_user_name_ ) ){
					add(message);
				}
			}
		}
		notifyDataSetChanged();
		if( istolast ){
			// Scrolls to the last row after the data change has been announced, so the new count
			// is known.
			_listview_.setSelection( getCount() - 1 );
		}
	}
	
	/**
	 * 执行监听lstn_forummemberstatus的IO执行器
	 */
	protected void execute_postforummemberstatus( long forumid, long userid ) {
		// The forum and user ids reach the listener's preload in that order.
		new ProviderConnector< ForumMemberStatusResult >(_context_, lstn_forummemberstatus ).execute( forumid, userid );
	}
	
	/**
	 * 执行监听lstn_forbid_speak的IO执行器
	 */
	protected void execute_forbid_speak( String[] userids, boolean isdisable ) {
		// A null or empty id array sends no request.
		if( userids==null || userids.length==0 ){
			return;
		}
		new ProviderConnector< Result >(_context_, lstn_forbid_speak ).execute( userids, isdisable );
	}

	/**
	 * 执行监听lstn_kick的IO执行器
	 */
	protected void execute_kick( long forumid, long userid ) {
		// Either id being 0 sends no request.
		if( forumid==0 || userid==0 ){
			return ;
		}
		new ProviderConnector< Result >(_context_, lstn_kick ).execute( forumid, userid );
	}

	/**
	 * Widens the voice bubble in three steps by seconds: under 5, 5 to 9, and 10 or more. For a
	 * received 7-second clip, the left padding is padding and the right is paddingright2. Sent
	 * rows mirror the two sides.
	 */
	private void setVoiceLength( EMMessage mess, int voicelen, View view ) {
		if( mess.direct()==EMMessage.Direct.RECEIVE ){
			if( voicelen < 5 ){
        		view.setPadding( padding, 0, this.paddingright1, 0 );
        	}else if( voicelen >= 5 && (voicelen < 10) ){
        		view.setPadding( padding, 0, this.paddingright2, 0 );
        	}else{
        		view.setPadding( padding, 0, this.paddingright3, 0 );
        	}
		}else{
			if( voicelen < 5 ){
        		view.setPadding( this.paddingright1, 0, padding, 0 );
        	}else if( voicelen >= 5 && (voicelen < 10) ){
        		view.setPadding( this.paddingright2, 0, padding, 0 );
        	}else{
        		view.setPadding( this.paddingright3, 0, padding, 0 );
        	}
		}
	}
	
	/**
	 * Collects every image message in the backing list, in list order, and records the index of
	 * the given path. Example: with three images where the clicked one is second, the method
	 * returns all three paths and sets the index to 1. With no images it returns null.
	 */
	private String[] proc_get_imgs( final String curr_imgpath ) {
		final List< String > curr_imgs = new ArrayList< String >();
		String[] imgs = null;
		if( this.getCount() != 0 && this._itemdata_ != null && !this._itemdata_.isEmpty() ){
			for( EMMessage message : this._itemdata_ ){
				if( message.getType() == EMMessage.Type.IMAGE ){
					EMImageMessageBody body = (EMImageMessageBody)message.getBody();
					// Uses the same rule as the sent-image row: the remote URL when a thumbnail
					// URL exists, otherwise the local path. This keeps the lookup key and the
					// stored entry equal.
					if( StringUtils.NotEmpty( body.getThumbnailUrl() ) ){
						// 网络图片
						curr_imgs.add( body.getRemoteUrl() );
					}else{
						// 本地图片
						curr_imgs.add( body.getLocalUrl() );
					}
				}
			}
			if( !curr_imgs.isEmpty() ){
				imgs = new String[ curr_imgs.size() ];
				// Reset before the scan, so a path not found leaves -1. If the same path appears
				// twice, the last match wins.
				this.curr_selected_img_pos = -1;
				for( int i=0; i<curr_imgs.size(); i++ ){
					if( curr_imgpath.equals( curr_imgs.get( i ) ) ){
						this.curr_selected_img_pos = i;
					}
					imgs[i] = curr_imgs.get( i );
				}
			}
		}
		
		return imgs;
	}
	
	private boolean isManager( long userid ){
		boolean is_manager = false;
		// Manager ids come from the application's stored variables as an int array; each is
		// widened to long for the comparison. A missing or empty array means nobody is a manager.
		int[] mangerids = (int[])this._mapp_.VarLoad( "class_managers", "managers" );
		if( mangerids!=null && mangerids.length!=0 ){
			for( int managerid : mangerids ){
				if( managerid == userid ){
					is_manager = true;
					break;
				}
			}
		}
		return is_manager;
	}
	
	private boolean isGuest( long userid ){
		boolean is_guest = false;
		// Same lookup as isManager, against the stored guest id array; when it is absent, nobody
		// counts as a guest.
		int[] guestids = (int[])this._mapp_.VarLoad( "guests", "guests" );
		if( guestids!=null && guestids.length!=0 ){
			for( int guestid : guestids ){
				if( guestid == userid ){
					is_guest = true;
					break;
				}
			}
		}
		return is_guest;
	}
}

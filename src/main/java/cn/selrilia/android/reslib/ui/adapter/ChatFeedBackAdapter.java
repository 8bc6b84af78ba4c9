/*
 * Binds the messages of one Hyphenate chat conversation to a list with several row layouts. The
 * layout for each message is chosen by its type (text or image) and its direction (received or
 * sent). convert fills a row: it shows a timestamp only when the message is not close in time to
 * the one before it, then sets the sender name, avatar and message body. For sent messages it also
 * shows the sending spinner or failure icon, and a tap on that icon resends a failed message.
 * refresh reloads the messages of the conversation named at construction, replaces the adapter
 * contents and scrolls to the last row. Tapping an image gathers the image paths from the item
 * data and opens a viewer at the tapped one.
 */
package cn.selrilia.android.reslib.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cc.zuv.android.ui.adapter.ZuvMultiAdapter;
import cc.zuv.android.ui.adapter.ZuvMultiAdapterSupport;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.ui.activity.CImgsViewerActivity;

import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMChatManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The message list given to the constructor goes to the superclass as row data and is also kept in
 * _itemdata_, which the timestamp and image-gallery logic read by index.
 */
public class ChatFeedBackAdapter extends ZuvMultiAdapter<EMMessage> implements MainerConfig
{


private static final Logger logger = LoggerFactory.getLogger(ChatFeedBackAdapter.class);

private Context _context_;

private Activity _activity_;

private MainerApplication _mapp_;

private ListView _listview_;

//刷新的之后的数据
private List<EMMessage> _itemdata_;

/**
 * Conversation id read by getMessList; when it is null or empty, refresh changes nothing.
 */
private String _to_chat_user_name_;

/**
 * Taken from the EMClient singleton at construction; it loads the conversation and resends failed
 * messages.
 */
private EMChatManager _chat_manager_;

/**
 * View-type codes returned by getItemViewType: received and sent text are 0 and 1, received and
 * sent image are 2 and 3.
 */
private final static int MESSAGE_TYPE_RECV_TXT = 0;
private final static int MESSAGE_TYPE_SENT_TXT = 1;
private final static int MESSAGE_TYPE_RECV_IMG = 2;
private final static int MESSAGE_TYPE_SENT_IMG = 3;

public ChatFeedBackAdapter(  Context context, Activity activity, MainerApplication mapp, ListView listview, List<EMMessage> itemdata,String to_chat_user_name )
{
  super( context, itemdata 
    
     , new ZuvMultiAdapterSupport< EMMessage >()
   
     {

      @Override
      public int getLayoutId( int position, EMMessage item )
      {
        // Stays -1 for any message type other than TXT and IMAGE, because the default branch sets
        // nothing.
        int layoutid = -1;
        
        switch ( item.getType() )
        {
          case TXT :
          {

            // 根据消息方向，显示不同的样式
            layoutid = ( item.direct() == EMMessage.Direct.RECEIVE ? R.layout.listener_row_received_message : R.layout.listener_row_sent_message );
          }
          break;



          case IMAGE :
          {

            layoutid = ( item.direct() == EMMessage.Direct.RECEIVE ? R.layout.row_received_img : R.layout.row_sent_img );
          }
          break;


          default :
        }
        
        return layoutid;
      }

      @Override
      public int getViewTypeCount()
      {
        return 14;
      }

      @Override
      public int getItemViewType( int postion,EMMessage item )
      {
          // Example: a received TXT message gives 0, a sent IMAGE message gives 3, and any other
          // type gives -1.
          return item.getType() == EMMessage.Type.TXT ? (item.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT) : (item.getType() == EMMessage.Type.IMAGE ? (item.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMG : MESSAGE_TYPE_SENT_IMG) : -1);
      }


     } );
     
     
     
  
  this._context_ = context;

  this._activity_ = activity;

  this._mapp_ = mapp;

  this._listview_ = listview;

  this._itemdata_ = itemdata;
  
  this._to_chat_user_name_ = to_chat_user_name;
  
  this._chat_manager_ = EMClient.getInstance().chatManager();

}

@Override
public void convert( final ZuvViewHolder holder, final EMMessage item  )
{

  try
  {

    // The row's position is found with indexOf on _itemdata_, which compares by equals, so that
    // the previous message's time can be read; position 0 always shows its timestamp.
    int current_pos = _itemdata_.indexOf( item );

    if ( current_pos == 0 )
    {
      holder.setVisible( R.id.timestamp, true );
      holder.setText( R.id.timestamp, DateUtils.getTimestampString( new Date( item.getMsgTime() ) ) );
    }
    else
    {
      // DateUtils.isCloseEnough decides whether this message is near enough in time to the
      // previous one; if it is, the timestamp header is hidden so both share one header.
      if ( DateUtils.isCloseEnough( item.getMsgTime(), _itemdata_.get( current_pos - 1 ).getMsgTime() ) )
      {
        holder.setVisible( R.id.timestamp, false );
      }
      else
      {
        holder.setVisible( R.id.timestamp, true );
        holder.setText( R.id.timestamp, DateUtils.getTimestampString( new Date( item.getMsgTime() ) ) );
      }
    }


    // Branches on the layout id the holder reports, with one case for each layout that getLayoutId
    // can choose.
    switch ( holder.getLayoutId() )
    {
      case R.layout.listener_row_received_message :
      {
        // The cast depends on getLayoutId picking this layout only for TXT messages.
        EMTextMessageBody txtbody_receive = ( EMTextMessageBody ) item.getBody();
       
        String txtcontent = txtbody_receive.getMessage();

        holder.setText( R.id.tv_uname, "示例客服" );

        holder.setImageResource( _activity_, R.id.iv_user_logo, R.mipmap.icon_logo_user_default );

        holder.setText( R.id.tv_chatcontent, txtcontent );

      }
      break;

      case R.layout.listener_row_sent_message :
      {
        EMTextMessageBody txtbody_sent = ( EMTextMessageBody ) item.getBody();

        String txtcontent = txtbody_sent.getMessage();

        holder.setText( R.id.tv_uname, "我" );

        // Shows the default avatar when there is no user or the user's head file is empty;
        // otherwise passes the URL from getImageURL along with the default resource.
        if ( _mapp_.getUser_2() == null || StringUtils.NotEmpty( _mapp_.getUser_2().getHeadFile() ) == false )
        {

          holder.setImageResource( _activity_, R.id.iv_user_logo, R.mipmap.icon_logo_user_default );
        }
        else
        {
          holder.setImageResource( _activity_, R.id.iv_user_logo, _mapp_.getImageURL( _mapp_.getUser_2().getHeadFile(), 1 ), R.mipmap.icon_logo_user_default );
        }

        holder.setText( R.id.tv_chatcontent, txtcontent );

        // Sent rows update the sending spinner and the failure icon here.
        handleMsg( item, holder );

      }
      break;



      case R.layout.row_received_img :
      {


        EMImageMessageBody imgbody_receive = ( EMImageMessageBody ) item.getBody();

        imgbody_receive.getThumbnailUrl();

        final String remoteUrl = imgbody_receive.getRemoteUrl();

        holder.setText( R.id.tv_uname, "示例客服" );

        holder.setImageResource( _activity_, R.id.iv_user_logo, R.mipmap.icon_logo_user_default );

        // Loads the full remote image, sized to 400 by 200 and fitted inside the image view.
        Glide.with( _activity_ ).load( remoteUrl ).override( 400, 200 ).fitCenter().into( ( ImageView ) holder.getView( R.id.iv_img ) );

        // The listener captures remoteUrl, so a tap opens the viewer at this image's place among
        // all images in the item data.
        holder.setOnClickListener( R.id.iv_img, new View.OnClickListener()
        {
          @Override
          public void onClick( View v )
          {
            
            String[] imgs = proc_get_imgs( remoteUrl );

            // proc_get_imgs sets curr_selected_img_pos as a side effect, so it must run before
            // this range check; a path that matches nothing leaves -1, and no viewer opens.
            if ( imgs != null && imgs.length != 0 && curr_selected_img_pos >= 0 && curr_selected_img_pos < imgs.length )
            {

              Intent intent = new Intent( _context_, CImgsViewerActivity.class );
              intent.putExtra( "imgs", imgs );
              intent.putExtra( "index", curr_selected_img_pos );
              _activity_.startActivity( intent );
            }
          }


        } );


      }
      break;



      case R.layout.row_sent_img :
      {


        EMImageMessageBody imgbody_sent = ( EMImageMessageBody ) item.getBody();

        String img_sent;

        if ( StringUtils.NotEmpty( imgbody_sent.getThumbnailUrl() ) )
        {

          Glide.with( _activity_ ).load( imgbody_sent.getThumbnailUrl() ).override( 400, 200 ).fitCenter().into( ( ImageView ) holder.getView( R.id.iv_img ) );

          img_sent = imgbody_sent.getRemoteUrl();

        }
        else
        {
          Glide.with( _activity_ ).load( "file://" + imgbody_sent.getLocalUrl() ).override( 400, 200 ).fitCenter().into( ( ImageView ) holder.getView( R.id.iv_img ) );

          img_sent = imgbody_sent.getLocalUrl();
        }

        holder.setText( R.id.tv_uname, "我" );

        if ( _mapp_.getUser_2() == null || StringUtils.NotEmpty( _mapp_.getUser_2().getHeadFile() ) == false )
        {

          holder.setImageResource( _activity_, R.id.iv_user_logo, R.mipmap.icon_logo_user_default );
        }
        else
        {
          holder.setImageResource( _activity_, R.id.iv_user_logo, _mapp_.getImageURL( _mapp_.getUser_2().getHeadFile(), 1 ), R.mipmap.icon_logo_user_default );
        }

        handleMsg( item, holder );

        // Copied into a final local so the anonymous listener can capture it.
        final String s = img_sent;

        holder.setOnClickListener( R.id.iv_img, new View.OnClickListener()
        {
          @Override
          public void onClick( View v )
          {
            
            // s was picked by the same thumbnail rule that proc_get_imgs applies to this message,
            // so the tapped image is found in the gathered list.
            String[] imgs = proc_get_imgs( s );

            if ( imgs != null && imgs.length != 0 && curr_selected_img_pos >= 0 && curr_selected_img_pos < imgs.length )
            {

              Intent intent = new Intent( _context_, CImgsViewerActivity.class );
              intent.putExtra( "imgs", imgs );
              intent.putExtra( "index", curr_selected_img_pos );
              _activity_.startActivity( intent );
            }
          }


        } );

      }
      break;


      default :
    }


    // Set on every sent row whatever its layout; a tap resends only when the status is FAIL, and
    // taps in any other status do nothing.
    if ( item.direct() == EMMessage.Direct.SEND )
    {
      holder.setOnClickListener( R.id.msg_status, new View.OnClickListener()
      {
        @Override
        public void onClick( View v )
        {

          if ( item.status() == EMMessage.Status.FAIL )
          {
            _chat_manager_.sendMessage( item );
          }

        }
      } );
    }

  }
  catch ( Exception e )
  {
    // Any exception while binding, such as a failed body cast, is logged here, and the row keeps
    // whatever was set before it.
    logger.error( e.getMessage(), e );
  }

}

/**
 * Sent messages map status to indicators: CREATE and INPROGRESS show the spinner, FAIL shows only
 * the status icon, and SUCCESS hides both. Received messages instead show the unread tip according
 * to isUnread.
 */
private void handleMsg( EMMessage message, ZuvViewHolder holder )
{

  if ( message.direct() == EMMessage.Direct.SEND )
  {

    switch ( message.status() )
    {
      case CREATE :
      {

        holder.setVisible( R.id.pb_sending, true );
        holder.setVisible( R.id.msg_status, false );

      }
      break;

      case SUCCESS :
      {

        holder.setVisible( R.id.pb_sending, false );
        holder.setVisible( R.id.msg_status, false );

      }
      break;

      case FAIL :
      {
        holder.setVisible( R.id.pb_sending, false );
        holder.setVisible( R.id.msg_status, true );
      }
      break;

      case INPROGRESS :
      {

        holder.setVisible( R.id.pb_sending, true );
        holder.setVisible( R.id.msg_status, false );

      }
      break;

      default :
    }

  }
  else
  {
    // 显示未读提示
    holder.setVisible( R.id.iv_unread_tip, message.isUnread() );

  }

}



/**
 * When getMessList returns null, refreshAdapter skips the update and the current rows stay.
 */
public void refresh( )
{

  List< EMMessage > list =  getMessList();

  refreshAdapter( list );

}

private  List< EMMessage > getMessList( )
{

  List< EMMessage > list = null;


  // Returns null when there is no chat manager or the conversation id is empty.
  if ( _chat_manager_ == null || StringUtils.NotEmpty( _to_chat_user_name_ ) == false )
  {
    return list;
  }

  // Requests a one-to-one Chat conversation for the stored id; a null result also yields null.
  EMConversation conversation = _chat_manager_.getConversation( _to_chat_user_name_, EMConversation.EMConversationType.Chat, true );

  if ( conversation == null )
  {
    return list;
  }

  list = conversation.getAllMessages();

  return list;
}

private void refreshAdapter( List< EMMessage > list )
{

  if ( list != null )
  {

    // Existing rows are cleared and every message is added again in list order, then the view is
    // notified once.
    clear();


    for ( EMMessage item : list )
    {
      add( item );

    }



    notifyDataSetChanged();

    if ( getCount() != 0 )
    {
      // Scrolls to the newest message at the last index; with 5 messages that is position 4.
      _listview_.setSelection( getCount() - 1 );
    }

  }

}




/**
 * Index of the clicked image within the last list built by proc_get_imgs. If the clicked path
 * matches no entry, it is -1.
 */
private int curr_selected_img_pos;

/**
 * Walks _itemdata_ in order and collects one path per IMAGE message: the remote URL when a
 * thumbnail URL exists, otherwise the local path. It also records the index equal to curr_imgpath.
 * Example: images A, B and C with curr_imgpath B give the array [A, B, C] and position 1. Returns
 * null when there are no items or no image messages.
 */
private String[] proc_get_imgs( String curr_imgpath )
{

	List< String > curr_imgs = new ArrayList< String >();

  String[] imgs = null;

	if ( getCount() != 0 && _itemdata_ != null && !_itemdata_.isEmpty() == true )
	{
		for ( EMMessage item : _itemdata_ )
		{
			if ( item.getType() == EMMessage.Type.IMAGE )
			{
				EMImageMessageBody body = ( EMImageMessageBody ) item.getBody();

				if ( StringUtils.NotEmpty( body.getThumbnailUrl() ) )
				{
					// http地址
					curr_imgs.add( body.getRemoteUrl() );

				}
				else
				{

					// 本地地址
					curr_imgs.add( body.getLocalUrl() );

				}

			}
		}

		if ( curr_imgs.isEmpty() == false )
		{

			imgs = new String[curr_imgs.size()];

			// Reset before the scan so an index from an earlier tap cannot carry over; if the same
			// path appears twice, the last match wins.
			curr_selected_img_pos = -1;

			for ( int i = 0; i < curr_imgs.size(); i++ )
			{
				// 判断当前的选择，更新显示
				if ( curr_imgpath.equals( curr_imgs.get( i ) ) )
				{
					curr_selected_img_pos = i;
				}

				imgs[i] = curr_imgs.get( i );
			}
		}
	}

  return imgs;

}

  
  
}

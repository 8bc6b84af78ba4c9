/*
 * A chat screen for one support account: it shows the conversation with that account in a list,
 * lets the user send text, camera photos or gallery images to it, and adds incoming messages from
 * it. Setup runs through prev, find, rend and bind. prev reads the account name from the launching
 * intent and gets the chat manager, find looks up the views, rend builds the adapters and the
 * handler, and bind wires the listeners and registers the SDK message listener. Received batches
 * pass from messagelistener through handler to handlerlistener, which appends them to
 * chat_adapter. Icon buttons toggle three grid panels inside v_gvs, and opening the questions
 * panel fetches FAQ entries over HTTP. Teardown removes the listener and cancels the FAQ task.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.ViewRenderFragmentActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.android.ui.view.FixedGridView;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.adapter.ChatFeedBackAdapter;
import cn.selrilia.android.reslib.ui.result.CustomerQuesResult;
import cn.selrilia.android.reslib.ui.view.CEditText;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMChatManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFeedBackActivity extends CBaseFragmentActivity
{	
	private final static Logger logger=LoggerFactory.getLogger(CFeedBackActivity.class);
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
	 * gallery pick from a camera shot.
	 */
	public static final int REQUEST_FILE_CHOOSER_PIC=0x01;
	public static final int REQUEST_FILE_CHOOSER_TAKE_PIC=0x02;
	/**
	 * Target file for the camera intent; set just before the camera is launched and read back when
	 * its result returns, since with EXTRA_OUTPUT the camera writes the image to this path.
	 */
	private String m_camera_pic_path;
	private TitleBar _titlebar_;
	private ListView lv_chats;
	private ImageView iv_questions;
	private ImageView iv_biaoqing;
	private ImageView iv_more;
	private CEditText et_send_txt;
	private Button btn_send;
	private ChatFeedBackAdapter chat_adapter;
	private String to_chat_user_name;//客服账号
	/**
	 * Created in rend; messagelistener posts incoming batches to it, so it must exist before any
	 * message arrives.
	 */
	private Handler handler;
	private EMChatManager m_chat_manager;
	/**
	 * Container for the three panels; shown whenever one of them is opened and hidden along with
	 * them.
	 */
	private View v_gvs;
	private FixedGridView gv_questions;
	private FixedGridView gv_biaoqiang;
	private FixedGridView gv_more;
	private ZuvAdapter<CustomerQuesResult.GetKefuFaqItem> question_adapter;
	private InputMethodManager imm;
	
	@Override
	public void prev(Bundle savedInstanceState)
	{
		super.prev(savedInstanceState);
		
		setContentView(R.layout.activity_feedback);
		
		// Kept for the life of the screen: used to send, to delete the conversation and to add and
		// remove the message listener.
		m_chat_manager=EMClient.getInstance().chatManager();
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		// Null if the extra is absent; it is the recipient of every sent message and the only
		// sender whose incoming messages handlerlistener adds.
		to_chat_user_name=getIntent().getStringExtra("to_chat_user_name");
		logger.debug("客服账号："+to_chat_user_name);
	}

	@Override
	public void find()
	{
		_titlebar_=(TitleBar)getView(R.id.title_bar);
		lv_chats=(ListView)getView(R.id.lv_chats);
		iv_questions=(ImageView)getView(R.id.iv_questions);
		iv_biaoqing=(ImageView)getView(R.id.iv_biaoqing);
		iv_more=(ImageView)getView(R.id.iv_more);
		et_send_txt=(CEditText)getView(R.id.et_send_txt);
		btn_send=(Button)getView(R.id.btn_send);
		v_gvs=getView(R.id.v_gvs);
		gv_questions=(FixedGridView)getView(R.id.gv_questions);
		gv_biaoqiang=(FixedGridView)getView(R.id.gv_biaoqing);
		gv_more=(FixedGridView)getView(R.id.gv_more);
	}

	@Override
	public void rend()
	{
		// Incoming SDK messages reach handlerlistener through this handler rather than directly,
		// so adapter changes are made from the handler's message queue.
		handler=new ViewRenderFragmentActivity.SafeHandler(_container_,handlerlistener);
		
		_titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		_titlebar_.setTitleText("帮助与反馈");
		int img_w_h=getResources().getDimensionPixelSize(R.dimen.title_bar_img_width_height);
		// The same size is passed for width and height, so the clear-history icon is square.
		_titlebar_.setBtnRightImage(R.mipmap.icon_feedbak_del_mess,  img_w_h, img_w_h, true);
		
		// Starts empty and is filled by refresh, which runs again after each send result and after
		// the history is cleared.
		chat_adapter=new ChatFeedBackAdapter(_context_, _container_, 
        								mapp, lv_chats, new ArrayList<EMMessage>(), to_chat_user_name);
		lv_chats.setAdapter(chat_adapter);
		chat_adapter.refresh();
		
		// Starts empty; filled by lstn_questionpager.render once the questions panel is opened.
		question_adapter=new ZuvAdapter<CustomerQuesResult.GetKefuFaqItem>(_context_,new ArrayList<CustomerQuesResult.GetKefuFaqItem>(),R.layout.activity_customer_questions_item) {
			@Override
			public void convert(ZuvViewHolder holder, CustomerQuesResult.GetKefuFaqItem item) {
				holder.setText(R.id.tv_faq_question,item.getQuestion());
			}
		};
		gv_questions.setAdapter(question_adapter);
		
		// Two fixed entries; the gv_more click handler tells them apart by icon resource id, so
		// each entry's icon must stay unique.
		List<MoreItem> mores=new ArrayList<>();
		mores.add(new MoreItem(R.mipmap.icon_camera,"拍照"));
		mores.add(new MoreItem(R.mipmap.icon_pic, "图片"));
		
		ZuvAdapter<MoreItem> more_adapter=
				new ZuvAdapter<MoreItem>(_context_,mores,R.layout.activity_feedbak_more_item) {
					@Override
					public void convert(ZuvViewHolder holder, MoreItem moreItem) {
						holder.setImageResource(_container_, R.id.iv_icon, moreItem.getIconid());
						holder.setText(R.id.tv_name, moreItem.getName());
					}
				};
		gv_more.setAdapter(more_adapter);
	}
	
	@Override
	public void bind()
	{
		_titlebar_.setBtnLeftOnclickListener(clicklistener);
		_titlebar_.setBtnRightOnclickListener(clicklistener);
		
		iv_questions.setOnClickListener(clicklistener);
		iv_biaoqing.setOnClickListener(clicklistener);
		iv_more.setOnClickListener(clicklistener);
		btn_send.setOnClickListener(clicklistener);
		
		et_send_txt.addTextChangedListener(textWatcher);
		
		// Tapping a question only fills the input box; the user still has to press send.
		gv_questions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object obj=parent.getItemAtPosition(position);
				if(null!=obj){
					CustomerQuesResult.GetKefuFaqItem question=(CustomerQuesResult.GetKefuFaqItem)obj;
					et_send_txt.setText(question.getQuestion());
				}
			}
		});
		gv_biaoqiang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		gv_more.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object obj=parent.getItemAtPosition(position);
				if(null!=obj){
					MoreItem item=(MoreItem)obj;
					// Builds a time-stamped .jpg path under the app's cache image directory,
					// creating the directory if needed, and asks the camera to write there;
					// nothing happens if the storage path is empty.
					if(item.getIconid()==R.mipmap.icon_camera){//拍照
						String img_dir_path=mapp.getStoragePath("/cache/imgs");
						if(StringUtils.NotEmpty(img_dir_path)){
							File dir=new File(img_dir_path);
			       			if(!dir.exists()) dir.mkdirs();
			       			m_camera_pic_path = img_dir_path+File.separator+new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss",Locale.CHINA).format(new Date(System.currentTimeMillis()))+".jpg";
			       			logger.debug("takephoto path="+m_camera_pic_path);
			       			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			  	          	File out=new File(m_camera_pic_path);
			  	            Uri uri = Uri.fromFile(out);
			  	            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			  	            startActivityForResult(intent, REQUEST_FILE_CHOOSER_TAKE_PIC);
						}
					}else if(item.getIconid()==R.mipmap.icon_pic){//图片
						Intent intent=new Intent();
			            intent.setType("image/*");
			            intent.setAction(Intent.ACTION_GET_CONTENT);
			            startActivityForResult(intent, REQUEST_FILE_CHOOSER_PIC);
					}
				}
			}
		});
		
		// Registered here and removed in _destroy; while it is registered, every received batch is
		// forwarded to handler.
		m_chat_manager.addMessageListener(messagelistener);
		
		et_send_txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){//软键盘
					imm.showSoftInput(et_send_txt, 0);
				} else{
					imm.hideSoftInputFromWindow(et_send_txt.getWindowToken(), 0);
				} 
			}
		});
	}

	@Override
	public void post()
	{
	}
	
	@Override
	public void _destroy()
	{
		super._destroy();
		
		// Removing the listener stops the SDK from posting to this screen's handler after it is
		// gone.
		m_chat_manager.removeMessageListener(messagelistener);
		_destroy_logout();
		destroy_postquestions();
	}
	
	@Override
	public void cancel_loaddata()
	{
		super.cancel_loaddata();
		
		// Cancels the same work as _destroy, except that the message listener stays registered.
		_destroy_logout();
		destroy_postquestions();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Both branches decide by what exists rather than by resultCode: the gallery branch needs
		// a non-null URI, the camera branch needs the file at m_camera_pic_path.
		if (requestCode==REQUEST_FILE_CHOOSER_PIC) {
			if(data!=null){
				 Uri uri = data.getData();
				logger.debug("choose img:"+uri);
				if(null!=uri){
					if(uri.toString().startsWith("file://")){	
						String path=uri.getPath();
						logger.debug("filepath="+path);
						if(new File(path).exists()){
							proc_send_img(path);
						}else toast("文件不存在");
					}else if(uri.toString().startsWith("content://")){		
						 Cursor cursor=null;
						 String imgPath="";
					     try {
					         // Only a URI with an authority is queried; the image is sent only
					         // when the cursor has a first row, the DATA column exists, its value
					         // is non-empty and the file is present, otherwise the pick is dropped
					         // without a toast.
					         if(StringUtils.NotEmpty(uri.getAuthority())){
					        	 cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},null, null, null);
					    	     if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA)>=0) {
					         		imgPath= cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					         		logger.debug("imgPath="+imgPath);
									if(StringUtils.NotEmpty(imgPath)){
										File file=new File(imgPath);
										if(file.exists()){
											proc_send_img(imgPath);
										}
									}
					    	     }
					         }
					     } finally {
					    	 // Closed in finally so the cursor is released even if reading it
					    	 // throws.
					    	 if(cursor!=null &&!cursor.isClosed())cursor.close();
					     }
					}else{
						toast("不支持的文件协议");
					}
				}
			}
		}else if(requestCode==REQUEST_FILE_CHOOSER_TAKE_PIC) {
			  // Empty when the camera was never launched from this screen instance, and then the
			  // result is ignored.
			  if(StringUtils.NotEmpty(m_camera_pic_path)) {
				  File takephoto=new File(m_camera_pic_path);
				  if(takephoto.exists()){
					  proc_send_img(m_camera_pic_path);
				  }else{
					  toast("文件不存在");
				  }
			  }
		}
	}
	
	/**
	 * Sends only non-empty text: builds a text message to to_chat_user_name, shows it at once,
	 * sends it, then clears the input and closes the keyboard and the panels.
	 */
	private void proc_send_txt(String content) {
		if(content.length() > 0){
			//创建消息对象
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			// The status callback may run off the UI thread, so both outcomes switch to it before
			// toasting and refreshing the list to show the final send state.
			message.setMessageStatusCallback(new EMCallBack() {
				@Override
				public void onSuccess() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toast("消息发送成功");
							chat_adapter.refresh();
						}
					});
				}
				@Override
				public void onError(int i, String s) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toast("消息发送失败");
							chat_adapter.refresh();
						}
					});
				}
				@Override
				public void onProgress(int i, String s) {
				}
			});
			EMTextMessageBody txtBody = new EMTextMessageBody(content);
			message.addBody(txtBody);
			message.setReceipt(to_chat_user_name);
			// Added before sending so the message appears immediately rather than after the send
			// result.
			chat_adapter.add(message);
			chat_adapter.notifyDataSetChanged();
			// Scrolls to the last row; with 5 messages that is position 4. The check avoids
			// selecting position -1 on an empty list.
			if(chat_adapter.getCount() != 0){
				lv_chats.setSelection(chat_adapter.getCount() - 1);
			}
			
			// 发送消息
			m_chat_manager.sendMessage(message);
			et_send_txt.setText("");
			imm.hideSoftInputFromWindow(et_send_txt.getWindowToken(),0);
			// Each panel is null-checked and hidden so the input area returns to its collapsed
			// state after a send.
			if(gv_more!=null)gv_more.setVisibility(View.GONE);
			if(gv_biaoqiang!=null)gv_biaoqiang.setVisibility(View.GONE);
			if(gv_questions!=null)gv_questions.setVisibility(View.GONE);
			if(v_gvs!=null)v_gvs.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same flow as proc_send_txt but with an image body built from the file; the input text and
	 * keyboard are left as they are.
	 */
	private void proc_send_img(String imgpath) {
		if(StringUtils.NotEmpty(imgpath)){
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
			message.setMessageStatusCallback(new EMCallBack() {
				@Override
				public void onSuccess() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toast("消息发送成功");
							chat_adapter.refresh();
						}
					});
				}
				@Override
				public void onError(int i, String s) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toast("消息发送失败");
							chat_adapter.refresh();
						}
					});
				}
				@Override
				public void onProgress(int i, String s) {
				}
			});
			EMImageMessageBody imgBody=new EMImageMessageBody(new File(imgpath));
			message.addBody(imgBody);
			message.setReceipt(to_chat_user_name);
			chat_adapter.add(message);
			chat_adapter.notifyDataSetChanged();
			if(chat_adapter.getCount() != 0){
				lv_chats.setSelection(chat_adapter.getCount() - 1);
			}
			//发送消息
			m_chat_manager.sendMessage(message);
			if(gv_more!=null)gv_more.setVisibility(View.GONE);
			if(gv_biaoqiang!=null)gv_biaoqiang.setVisibility(View.GONE);
			if(gv_questions!=null)gv_questions.setVisibility(View.GONE);
			if(v_gvs!=null)v_gvs.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asks for confirmation; on confirm it deletes the conversation with to_chat_user_name,
	 * passing true, and refreshes the list to show the result.
	 */
	private void proc_clear(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(_container_);
		dialog.setTitle("清空消息");
		dialog.setMessage("确定要清空消息吗?");
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg,int which) { 
				dlg.dismiss();
			}
		});
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
				m_chat_manager.deleteConversation(to_chat_user_name, true);
				chat_adapter.refresh();
			}
		});
		dialog.create().show();
	}
	
	/**
	 * Runs for each batch forwarded by messagelistener; obj holds the raw list, hence the
	 * unchecked cast.
	 */
	private ViewRenderHandlerListener handlerlistener=new ViewRenderHandlerListener()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg)
		{
			logger.debug("handler msg....");
			List<EMMessage> list=(List<EMMessage>)msg.obj;
			if(null!=list && !list.isEmpty()){
				for(EMMessage message:list){
					if(message.getFrom().equals(to_chat_user_name)){//只接受客服人员发的消息
						chat_adapter.add(message);
					}
				}
				
				// A batch with no matching sender adds nothing but still triggers a redraw and a
				// scroll to the end.
				chat_adapter.notifyDataSetChanged();
				if(chat_adapter.getCount() != 0){
					lv_chats.setSelection(chat_adapter.getCount() - 1);
				}
			}
		}
	};

	private EMMessageListener messagelistener=new EMMessageListener()
	{
		@Override
		public void onMessageReceived(List<EMMessage> list)
		{
			logger.debug("onMessageReceived:"+list);
			if(null!=list && !list.isEmpty()){
				// Hands the list to handler instead of touching views here; null or empty batches
				// are dropped.
				Message msg=Message.obtain();
				msg.obj=list;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onCmdMessageReceived(List<EMMessage> list)
		{
			logger.debug("onCmdMessageReceived");
		}

		@Override
		public void onMessageReadAckReceived(List<EMMessage> list)
		{
			logger.debug("onMessageReadAckReceived:"+list);
		}

		@Override
		public void onMessageDeliveryAckReceived(List<EMMessage> list)
		{
			logger.debug("onMessageDeliveryAckReceived:"+list);
		}

		@Override
		public void onMessageChanged(EMMessage emMessage, Object o)
		{

		}
	};
	
	/**
	 * One listener for all buttons, dispatched by view id; ids without a case do nothing.
	 */
	private View.OnClickListener clicklistener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId()){
			case R.id.title_left_btn:
				CFeedBackActivity.this.finish();
				break;
			case R.id.title_right_btn:
				proc_clear();
				break;
			case R.id.btn_send:
				// proc_send_txt checks the length again, but this guard is what shows the
				// empty-content toast.
				if(StringUtils.NotEmpty(et_send_txt.getText().toString())){
					proc_send_txt(et_send_txt.getText().toString());
				}else toast("发送的内容不能为空");
				break;
			case R.id.iv_questions:
				// Tapping the icon of the open panel closes everything; otherwise this panel
				// opens, the others close, and a FAQ load is requested each time it opens.
				if(gv_questions!=null && gv_questions.isShown()){
					v_gvs.setVisibility(View.GONE);
					gv_questions.setVisibility(View.GONE);
					gv_biaoqiang.setVisibility(View.GONE);
					gv_more.setVisibility(View.GONE);
				}else{
					v_gvs.setVisibility(View.VISIBLE);
					gv_questions.setVisibility(View.VISIBLE);
					gv_biaoqiang.setVisibility(View.GONE);
					gv_more.setVisibility(View.GONE);
					execute_postquestions();
				}
				break;
			case R.id.iv_more:
				if(gv_more!=null && gv_more.isShown()){
					v_gvs.setVisibility(View.GONE);
					gv_questions.setVisibility(View.GONE);
					gv_biaoqiang.setVisibility(View.GONE);
					gv_more.setVisibility(View.GONE);
				}else{
					v_gvs.setVisibility(View.VISIBLE);
					gv_more.setVisibility(View.VISIBLE);
					gv_biaoqiang.setVisibility(View.GONE);
					gv_questions.setVisibility(View.GONE);
				}
				break;
			}
		}
	};
	
	private TextWatcher textWatcher=new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Trimmed, so whitespace-only input counts as empty: for "  " the more icon shows and
			// the send button hides, and for "a" the reverse.
			String txt=s.toString().trim();
			if(StringUtils.IsEmpty(txt)){
				iv_more.setVisibility(View.VISIBLE);
				btn_send.setVisibility(View.GONE);
			}else{
				iv_more.setVisibility(View.GONE);
				btn_send.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Entry in the more panel: a drawable id, which the click handler uses to pick the action, and
	 * a label.
	 */
	private class MoreItem{
		private int iconid;
		private String name;

		public MoreItem(int iconid, String name) {
			this.iconid = iconid;
			this.name = name;
		}

		public int getIconid() {
			return iconid;
		}

		public void setIconid(int iconid) {
			this.iconid = iconid;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
	
	/**
	 * Set by execute_postquestions and cancelled by destroy_postquestions.
	 */
	private AsyncTask<Object, Void, CustomerQuesResult> task_questionpager;
	/**
	 * True when no FAQ request is pending; starts true so the first open loads. Example: opening
	 * the panel sets it false and starts a request, reopening before render runs starts none, and
	 * render sets it true again.
	 */
	private boolean m_is_loaded=true;
	private Listener<CustomerQuesResult> lstn_questionpager=new Listener<CustomerQuesResult>() {
		@Override
		public void preload(Object... params) throws ZuvException {
		}

		@Override
		public CustomerQuesResult loading() throws ZuvException {
			// Fetches the FAQ list with a GET on the kefufaqs API path; the parsed result is
			// passed to render.
			String _url= mapp.getApisURL("/config/kefufaqs");
			ProviderCaller<CustomerQuesResult> caller=mapp.getCaller();
			return caller.get(_url, null,CustomerQuesResult.class);
		}

		@Override
		public void render(CustomerQuesResult result) {
			m_is_loaded=true;
			if(null!=result){
				// Checks run in order: an invalid token logs out, a failed result shows its
				// description, and a missing or zero count shows a notice while keeping the old
				// list.
				if(isTokenInvalid(result)){
					_execute_logout();
				}else if(!result.isSuccess()){
					toast(result.getDescription());
				}else if(null==result.getData() || result.getData().getTotalcnt()==0){
					toast("暂无问题");
				}else{
					// Clears before adding so repeated opens replace the list instead of appending
					// duplicates.
					question_adapter.clear();
					List<CustomerQuesResult.GetKefuFaqItem> list=result.getData().getFaqs();
					if(null!=list&& !list.isEmpty()){
						for(CustomerQuesResult.GetKefuFaqItem ques:list){
							question_adapter.add(ques);
						}
						question_adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Guarded by m_is_loaded so only one request runs at a time.
	 */
	protected void execute_postquestions(){
		if(m_is_loaded){
			m_is_loaded=false;
			
			ProviderConnector<CustomerQuesResult> connector=new ProviderConnector<CustomerQuesResult>(_context_,lstn_questionpager);
			task_questionpager = connector.execute();
		}
	}
	
	protected void destroy_postquestions(){
		if(task_questionpager != null){
			logger.debug("runing : " + (task_questionpager.getStatus() == AsyncTask.Status.RUNNING));
			// cancel(true) also interrupts the task's thread if it is running; the log line above
			// records whether it was.
			task_questionpager.cancel(true);
		}
	}
}

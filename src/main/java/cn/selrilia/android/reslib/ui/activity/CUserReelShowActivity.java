/*
 * Shows one user's posted works in a paged list with pull-to-refresh and load-more, and lets the
 * owner edit or delete an entry with a long press. The user id comes from the launching intent.
 * post(), the refresh and load-more listeners, the message view's retry, the UI event and a
 * successful delete all call execute_postpager. That method runs a ProviderConnector task driven
 * by lstn_pager, whose render fills m_adapter and decides whether more pages remain. The page
 * counter m_rec_start and uuserid are shared by all these paths, and deletion goes through
 * lstn_delreel, which reloads from page 0 when it succeeds.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UIRendEvent;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.ResourcePager;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.DateUtil;
import cn.selrilia.android.widget.clistview.CListView;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CUserReelShowActivity extends CBaseCommonActivity {
	
	private static final Logger logger = LoggerFactory.getLogger(CUserReelShowActivity.class);
	
	private TitleBar _titlebar_;
	private CMessageView _messageview_;
	private CListView m_listView;
	private ZuvAdapter<Resource> m_adapter;
	/**
	 * Defaults to 0 when the intent has no "userid" extra; it is compared with mapp.getUserId_2()
	 * to decide whether the list is the viewer's own.
	 */
	private long uuserid = 0;
	/**
	 * A page index, not a record offset: it is reset to 0 for a full reload, raised by one per
	 * load-more, and sent as "pagenum".
	 */
	private int m_rec_start = 0;
	private final int PAGE_SIZE = 10;
	
	/**
	 * overwrite CBaseActivity
	 */
	public CUserReelShowActivity() {
		super();
	}
	
	/**
	 * overwrite CBaseActivity
	 */
	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		this.setContentView(R.layout.activity_personal_reels);
		this.setRefreshUiOnResume(true);
		this.setStopLoadDataOnPause(true);
	}
	
	/**
	 * overwrite CBaseActivity
	 */
	@Override
	public void find() {
		_titlebar_ = this.getView(R.id.title_bar);
		_messageview_ = this.getView(R.id.loading);
		m_listView = this.getView(R.id.lv_reels);
	}
	
	/**
	 * overwrite CBaseActivity
	 */
	@Override
	public void rend() {
		uuserid = this.getIntent().getLongExtra("userid", 0);
		_titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
		// The viewer's own list and another user's list get different titles.
		_titlebar_.setTitleText(uuserid == this.mapp.getUserId_2() ? R.string.personal_reel_title : R.string.homepage_item_work);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		m_adapter = new ZuvAdapter<Resource>(this, null, R.layout.activity_personal_reels_item) {

			@Override
			public void convert(ZuvViewHolder holder, Resource item) {
				holder.setText(R.id.item_state, "["+item.getPoststatus()+"]");
				// Picks the status label colour from poststatus; status 4 and any unlisted value
				// share personal_reel_color2.
				switch (item.getPoststatus()) {
				case 1: {
					holder.setTextColor(R.id.item_state, ContextCompat.getColor(_context_, R.color.personal_reel_color6));
				}break;
				case 2: {
					holder.setTextColor(R.id.item_state, ContextCompat.getColor(_context_, R.color.personal_reel_color5));
				}break;
				case 3: {
					holder.setTextColor(R.id.item_state, ContextCompat.getColor(_context_, R.color.personal_reel_color4));
				}break;
				case 4: {
					holder.setTextColor(R.id.item_state, ContextCompat.getColor(_context_, R.color.personal_reel_color2));
				}break;
				default: {
					holder.setTextColor(R.id.item_state, ContextCompat.getColor(_context_, R.color.personal_reel_color2));
				}break;
				}
				// icon_res_default is passed for both fallback image arguments.
				holder.setImageResource(_container_, R.id.item_img, mapp.getImageURL(item.getIconfile(),1), R.mipmap.icon_res_default, R.mipmap.icon_res_default);
				holder.setText(R.id.item_title, item.getTitle());
				holder.setText(R.id.item_state, "");
				// Shows how long ago the work was updated, derived from getUpdatetime().
				holder.setText(R.id.item_time, DateUtil.getElapsedTime(item.getUpdatetime()));
				holder.setText(R.id.item_read, item.getReadcnt()+"\t\t阅读");
			}
			
		};
		m_listView.setAdapter(m_adapter);
	}
	
	/**
	 * overwrite CBaseActivity
	 */
	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(clickListener);
		_titlebar_.setBtnRightOnclickListener(clickListener);
		m_listView.setOnItemClickListener(itemClickListener);
		m_listView.setOnItemLongClickListener(itemLongClickListener);
		m_listView.setOnRefreshListener(new CListView.OnRefreshListener() {
			
			@Override
	        public void onRefresh() {
	        	// A refresh restarts at page 0 and passes true, so render clears the adapter
	        	// before adding rows.
	        	m_rec_start = 0;
	        	execute_postpager(uuserid , m_rec_start , true);
	        }
			
		});
		m_listView.setOnLoadListener(new CListView.OnLoadMoreListener() {
			
			@Override
	        public void onLoadMore() {
	        	// The counter moves to the next page before the request, and false tells render to
	        	// append instead of replacing.
	        	m_rec_start ++;
	        	execute_postpager(uuserid , m_rec_start , false);
	        }
			
		});
		// Retry from the message view reloads from page 0, the same as a pull-to-refresh.
		_messageview_.setOnRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_rec_start = 0;
	        	execute_postpager(uuserid , m_rec_start , true);
			}
		});
	}
	
	/**
	 * overwrite CBaseActivity
	 */
	@Override
	public void post() {
		//加载作品
		m_rec_start = 0;
    	execute_postpager(uuserid , m_rec_start , true);
	}
	
	/**
	 * overwrite
	 */
	@Override
	public void _destroy() {
		// Cancels any running list or delete task and empties the adapter.
		super._destroy();
		this._destroy_logout();
		this.destroy_postpager();
		this.destroy_delreel();
		if(m_adapter!=null){ m_adapter.clear(); }
	}
	
	/**
	 * overwrite
	 */
	@Override
	public void cancel_loaddata() {
		// Cancels the same tasks as _destroy but keeps the adapter's rows.
		super.cancel_loaddata();
		this._destroy_logout();
		this.destroy_postpager();
		this.destroy_delreel();
	}

	/**
	 * 查询个人作品列表start
	 */
	protected void execute_postpager(long uuserid,int start,boolean refresh){
		// Hands the message view to the listener before each request.
		lstn_pager.setMessageView(_messageview_);
		// The three arguments reach lstn_pager.preload in this order; task_pager holds only the
		// latest task, so destroy_postpager cancels only that one.
		task_pager = new ProviderConnector<ResourcePager>(
				_context_, 
				lstn_pager
				).execute(uuserid,start,refresh);
	}
	protected void destroy_postpager(){
		if(task_pager!=null){
			logger.debug("runing : "+(task_pager.getStatus()==AsyncTask.Status.RUNNING));
			task_pager.cancel(true);
		}
	}
	private AsyncTask<Object, Void, ResourcePager> task_pager;
	private Listener<ResourcePager> lstn_pager = new Listener<ResourcePager>() {
		private long _userid;
		private int _start_;
		private boolean _refresh_;
		@Override
		public void preload(Object... params) throws ZuvException{
			// Anything other than exactly three parameters fails with code 101 before any request
			// is made.
			if(params==null || (params!=null && params.length!=3)){
				throw new ZuvException("参数错误.", 101);
			}
			// The casts unbox the autoboxed Long, Integer and Boolean in the order
			// execute_postpager passes them.
			_userid = (long)params[0];
			_start_ = (int)params[1];
			_refresh_ = (boolean)params[2];
		}
		@Override
		public ResourcePager loading() throws ZuvException {
			String _url = mapp.getApisURL("/showfield/userposts");
			// A TreeMap keeps the query parameters sorted by key.
			Map<String, Object> _params = new TreeMap<String, Object>();
				_params.put("userid", _userid);
				_params.put("pagenum", _start_);
				_params.put("pagesize", PAGE_SIZE);
			ProviderCaller<ResourcePager> caller = mapp.getCaller();
			return caller.get(_url, _params, ResourcePager.class);
		}
		@Override
		public void render(ResourcePager result) {
			// Load-more is switched off first and turned back on at the end only when a successful
			// page shows that more records remain.
			m_listView.setCanLoadMore(false);
			// Stops whichever indicator started this request: the refresh header for a reload, the
			// footer for load-more.
			if (_refresh_) { m_listView.onRefreshComplete(); } else { m_listView.onLoadMoreComplete(); }
			if(m_adapter.getCount()>0){ hide(); }
			// A null result stops here, after the indicators have been finished.
			if(result==null){ return; }
			if(isTokenInvalid(result)){
				_execute_logout();
			}else{
				if(!result.isSuccess()){
					message(result.getDescription());
				}else{
					// A missing data block or a total count of 0 empties the list and shows a
					// message that depends on whether the list is the viewer's own.
					if(result.getData()==null ||(result.getData()!=null && result.getData().getTotalcnt()==0)){
						m_adapter.clear();
						m_adapter.notifyDataSetChanged();
						if(uuserid==mapp.getUserId_2()){
							message(CUserReelShowActivity.this.getString(R.string.reel_mywork_nodata));
						}else{
							message(CUserReelShowActivity.this.getString(R.string.reel_nodata));
						}
					}else{
						// Only a refresh replaces the rows; load-more appends to them.
						if(_refresh_){ m_adapter.clear(); }
						List<Resource> list = result.getData().getDocs();
						if(list!=null && !list.isEmpty()){
							for(Resource row : list){
								m_adapter.add(row);
							}
							m_adapter.notifyDataSetChanged();
						}
						if(m_adapter.getCount()>0){ hide(); }
						// For example, with totalcnt 23: after page 0 the count is 10 and 10 < 23
						// keeps load-more on; after page 2 the count is 23, so load-more turns
						// off.
						m_listView.setCanLoadMore((m_adapter.getCount()<result.getData().getTotalcnt()));
						if(_refresh_){ m_listView.setSelection(0); }
					}
				}
			}
		}
	};
	
	/**
	 * 删除资源start
	 */
	protected void execute_delreel(Resource resource){
		task_delreel = new ProviderConnector<Result>(
				_context_, 
				lstn_delreel
				).execute(resource);
	}
	protected void destroy_delreel(){
		if(task_delreel!=null){
			logger.debug("runing : "+(task_delreel.getStatus()==AsyncTask.Status.RUNNING));
			task_delreel.cancel(true);
		}
	}
	private AsyncTask<Object, Void, Result> task_delreel;
	private Listener<Result> lstn_delreel = new Listener<Result>() {
		private Resource _resource_;
		@Override
		public void preload(Object... params) throws ZuvException{
			// Needs exactly one parameter, the Resource passed by execute_delreel.
			if(params==null || (params!=null && params.length!=1)){
				throw new ZuvException("参数错误.", 101);
			}
			_resource_ = (Resource)params[0];
		}
		@Override
		public Result loading() throws ZuvException {
			// The resource id goes in the path, and the request is an HTTP DELETE with no
			// parameters.
			String _url = mapp.getApisURL("/showfield/posts/"+_resource_.getResid());
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.delete(_url, null, Result.class);
		}
		@Override
		public void render(Result result) {
			if(result==null){ return; }
			// Logout happens only when the token is invalid and UserLogonShow() returns true;
			// otherwise the result falls through to the success check.
			if(isTokenInvalid(result) && UserLogonShow()){
				_execute_logout();
			}else{
				if(!result.isSuccess()){
					message(result.getDescription());
				}else{
					//删除后直接刷新
					m_rec_start = 0;
					execute_postpager(uuserid , m_rec_start , true);
				}
			}
		}
	};
	
	//事件：监听start
	private View.OnClickListener clickListener  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The left title button closes the screen; the right one opens CReelShowCatsActivity.
			switch (v.getId()) {
			case R.id.title_left_btn: {
				finish();
			}break;
			case R.id.title_right_btn: {
				startActivity(new Intent(_context_, CReelShowCatsActivity.class));
			}break;
			default:
				break;
			}
		}
	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Gets the item through the parent's adapter; a null item at that position does
			// nothing.
			Object obj = parent.getAdapter().getItem(position);
			if(obj!=null){
				Resource item = (Resource)obj;
				// The fourth argument is true only for poststatus 4; the resource id and -1 are
				// passed after it.
				ViewerShow(item.getWeburl(),
						false, item.getTitle(), 
						item.getPoststatus()==4, 
						false, item.getResid(), -1);
			}
		}
	};
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the owner gets the menu; returning false leaves the long press unconsumed.
			if(uuserid!=mapp.getUserId_2()){
				return false;
			}
			Object obj = parent.getItemAtPosition(position);
			// A null item or one that is not a Resource still consumes the press, so no dialog
			// appears.
			if(obj==null || (obj!=null && !(obj instanceof Resource)) ){
				return true;
			}
			final Resource resource = (Resource)obj;
			final String[] opts = new String[] { "编辑", "删除" };
			new AlertDialog.Builder(_container_).setTitle("管理作品").setItems(opts, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Picks the action by matching the chosen label against the two option
					// strings.
					if(opts[which].equals("编辑")){
						proc_to_edit_reel(resource);
					}else if(opts[which].equals("删除")){
						proc_del_reel(resource);
					}
				}
			}).create().show();
			return true;
		}
	};
	//事件：监听end
	
	/**
	 * UI刷新
	 */
	@Override
	public void onEventMainThread(UIRendEvent event) {
		// Only events tagged "refresh_my_reels" reload the list, from page 0.
		if("refresh_my_reels".equals(event.getTag())){
			m_rec_start = 0;
			execute_postpager(uuserid , m_rec_start , true);
		}
	}
	
	/**
	 * 功能处理：
	 */
	private void proc_to_edit_reel(Resource resource){
		// A resource id of 0 is treated as a missing work.
		if(resource == null || (resource!=null && resource.getResid()==0)){
			toast("待编辑的作品不存在"); return;
		}
		
		Intent intent = new Intent(_context_, CReelEditActivity.class);
        // Passes the first entry of getAllcats(), cast to String, as the category; the editor
        // opens in non-new mode for this id.
        intent.putExtra("reel_cat", (String) resource.getAllcats().get(0));
        intent.putExtra("reel_id", resource.getResid());
        intent.putExtra("reel_is_new", false);
        startActivity(intent);
	}
	private void proc_del_reel(final Resource resource){
		if(resource == null || (resource!=null && resource.getResid()==0)){
			toast("待删除的作品不存在"); return;
		}
		
		// Deletion starts only from the positive button; the negative button just dismisses the
		// dialog.
		new AlertDialog.Builder(_container_)
		.setTitle("删除作品")
		.setMessage("确认要删除吗？")
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
             public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
             }
         }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
         	@Override
             public void onClick(DialogInterface dialog, int which) {
         		execute_delreel(resource);
             }
         }).create().show();
	}
	
}

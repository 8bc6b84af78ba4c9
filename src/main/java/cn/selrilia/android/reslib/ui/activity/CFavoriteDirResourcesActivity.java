/*
 * Shows the resources saved in one favorite folder as a paged list, loading pages from the favors
 * API and letting the user open, move or delete an item. prev reads the folder id and name from
 * the launching intent, rend creates the empty adapter that the listeners fill, bind wires
 * pull-to-refresh, load-more and long-press, and post starts the first page load. Page loads run
 * through lstn_favresourcepager in a ProviderConnector task guarded by m_is_res_loaded, and
 * deletions run through lstn_delres. After a deletion or a refresh event, the cached folder list's
 * document count for this folder is lowered by one.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.RefreshFavsEvent;
import cn.selrilia.android.reslib.persist.Favorite;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.adapter.FavoriteAdapter;
import cn.selrilia.android.reslib.ui.result.FavorFolderResult;
import cn.selrilia.android.reslib.ui.result.ResourcePager;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;
import cn.selrilia.android.widget.swipelist.SwipeMenuListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFavoriteDirResourcesActivity extends CBaseFragmentActivity {
	private static final Logger logger = LoggerFactory.getLogger(CFavoriteDirResourcesActivity.class);
	
	/**
	 * Folder whose resources are listed; stays 0 when the intent lacks the extra.
	 */
	private long m_folderId;
	private String m_folderName;
	
	private TitleBar _titlebar_;
	private CMessageView _messageview_;
	private SwipeMenuListView m_lv_fav;
	private ImageView img_favorite_top;
	private FavoriteAdapter m_adapter;
	private AsyncTask<Object, Void, Result> task_delres;
	private AsyncTask<Object, Void, ResourcePager> task_favresourcepager;
	
	/**
	 * True while no page request is in flight; it starts true so the first execute_postpager call
	 * goes through.
	 */
	private boolean m_is_res_loaded = true;
	/**
	 * Sent as the page size, and also the row count needed before the back-to-top button can
	 * appear.
	 */
	private int PAGE_SIZE = 10;
    /**
     * Page number of the last page that loaded successfully; load-more asks for this plus one, so
     * after page 0 the next request is page 1.
     */
    private int m_rec_start = 0;
    
    /**
     * Folder list read from the app variable store, refilled on each use.
     */
    private List<FavorFolderResult.FavorFolderItem> dirs_cache;
    
    private Listener<ResourcePager> lstn_favresourcepager = new Listener<ResourcePager>(){
		private boolean _refresh_;
		private long _folderid_;
		private int _start_;
		public void preload(Object ... params) throws ZuvException{
			// Parameters must be folder id (Long), start page (Integer) and refresh flag (Boolean)
			// in that order, as execute_postpager passes them; anything else fails with code 101.
			if(null != params && params.length == 3){
				_folderid_ = (Long)params[0];
				_start_ = (Integer)params[1];
				_refresh_ = (Boolean)params[2];
			} else {
				throw new ZuvException("参数错误.", 101);
			}
		}
		public ResourcePager loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/users/favors");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("folderid", _folderid_);
			_params.put("pagenum", _start_);
			_params.put("pagesize", PAGE_SIZE);
			ProviderCaller<ResourcePager> caller = mapp.getCaller();
			return caller.get(_url, _params, ResourcePager.class);
		}
		public void render(ResourcePager result) {
			// Ends whichever indicator matches the request type, even when the result is null.
			if(_refresh_){
				m_lv_fav.onRefreshComplete();
			} else {
				m_lv_fav.onLoadMoreComplete();
			}
			// hide() runs only when the list already held rows before this page is merged in.
			if(m_adapter.getCount() > 0){
				hide();
			}
			// The guard is released before any result check, so a null or failed result still
			// allows the next request.
			m_is_res_loaded = true;
			if(null != result){
				if(isTokenInvalid(result) && UserLogonShow()){
					_execute_logout();
				} else if(!result.isSuccess()){
					message(result.getDescription());
				} else {
					// Updated only on success, so a failed load-more asks for the same page again.
					m_rec_start = _start_;
					if(null != result.getData() && result.getData().getTotalcnt() != 0){
						// A refresh replaces the rows, while load-more appends to them.
						if(_refresh_){
							m_adapter.clear();
						}
						List<Resource> list = result.getData().getDocs();
						if(null != list && !list.isEmpty()){
							for(Resource doc : list){
								List<String> allcats = doc.getAllcats();
								// Category is the first entry of allcats, or an empty string when
								// there are none.
								String cat = "";
								if(null != allcats && !allcats.isEmpty()){
									cat = allcats.get(0);
								}
								String iconUrl = doc.getIconfile();
								// The row counts as favorited when myfavorid is nonzero; the other
								// fields are copied from the resource.
								Favorite fav = new Favorite(doc.getResid(), cat, "", iconUrl, doc.getTitle(), doc.getUpdatetime(), 
										doc.getReadcnt(), doc.getFavorcnt(), doc.getMyfavorid() != 0, doc.getWeburl(), doc.getFormat(), 
										doc.getMyfavorid(), doc.getMyflowerid(), doc.getContent(), doc.getShareurl(), doc.getPictures(), doc.getShowstyle(), doc.getDoctype(), doc.getType(), doc.getRedirect(), 
										doc.getAuthoruserid(), doc.getAuthorname(), doc.getAuthordescription(), doc.getAuthoriconfile(), doc.issubscribed() , doc.getAuthorschool(), doc.getVideocnt(), false, 0, doc.getViplevel(), doc.getChargeflag(), doc.getCreditprice(), doc.getRmbprice(), doc.getMybuyid(), doc.getGoodsbrief());
								m_adapter.add(fav);
							}
							m_adapter.notifyDataSetChanged();
						}
						// Load-more stays on while rows are fewer than totalcnt: with 23 in total,
						// 20 rows after pages 0 and 1 keep it on, and page 2 adding 3 turns it
						// off.
						m_lv_fav.setCanLoadMore(m_adapter.getCount() < result.getData().getTotalcnt());
					} else {
						// A total count of 0 or missing data empties the list and shows the
						// no-data message.
						m_adapter.clear();
						m_adapter.notifyDataSetChanged();
						message("暂无数据");
					}
				}
			}
		}
	};

	private Listener<Result> lstn_delres = new Listener<Result>() {
		private Favorite _favorite_;

		public void preload(Object... params) throws ZuvException {
			// Takes exactly one Favorite; it is kept for render to remove after the server
			// confirms.
			if (null != params && params.length == 1) {
				_favorite_ = (Favorite) params[0];
			} else {
				throw new ZuvException("参数错误.", 101);
			}
		}

		public Result loading() throws ZuvException {
			// The delete targets the favorite id, not the resource id.
			String _url = mapp.getApisURL("/pskb/users/favors/" + _favorite_.getFavoriteId());
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.delete(_url, null, Result.class);
		}

		public void render(Result result) {
			if (null != result) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					message(result.getDescription());
				} else {
					// The row is removed and the cached count lowered only after a successful
					// delete.
					m_adapter.removeFav(_favorite_);
					m_adapter.notifyDataSetChanged();
					
					updateCacheFavDirDocCount();
				}
			}
		}
	};
	
	private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView pView, int pScrollState) {
			// At the top the button is hidden; elsewhere it is shown only once the list holds at
			// least PAGE_SIZE rows, and otherwise its visibility is left as is.
			if(m_lv_fav.getFirstVisiblePosition() == 0){		
				img_favorite_top.setVisibility(View.GONE);
			}else if(m_adapter.getCount() >= PAGE_SIZE){
				img_favorite_top.setVisibility(View.VISIBLE);			
			}
			
		}

	};
	   
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_left_btn:
				// Resource id 0 with refresh set tells subscribers to reload rather than drop a
				// single row, as onEventMainThread here does.
				EventBus.getDefault().post(new RefreshFavsEvent(0, true));
				finish();
				break;
			case R.id.img_favorite_top:
				// Stack-from-bottom is turned on and then off, after which the back-to-top button
				// is hidden.
				if(!m_lv_fav.isStackFromBottom() ){
					m_lv_fav.setStackFromBottom(true);
		        }
				m_lv_fav.setStackFromBottom(false);
				img_favorite_top.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			Object obj = parent.getItemAtPosition(position);
			if (null != obj) {
				Favorite item = (Favorite) obj;
				String page = "viewer";
				String url = item.getWebUrl();
				boolean pre = false;
				String title = item.getTitle();
				boolean shownavbar = true;
				boolean showheader = false;
				long itemid = item.getId();
				int notiid = -1;
				
				// Routing: showstyle 2 opens the score page with the redirect; showstyle 1 opens a
				// bare viewer; showstyle 0 picks by doctype, where 0 shows nav bar and header, 1
				// keeps the defaults, 2 opens the series page, 3 is bare, 5 shows only the nav bar
				// and any other is bare. Other showstyle values use the viewer defaults.
				int showstyle = item.getShowstyle();
				int doctype = item.getDoctype();
				if(showstyle == 0){
					if (doctype == 0) {
						shownavbar = true;
						showheader = true;
					} else if (doctype == 1) {

					} else if (doctype == 2) {
						page = "series";
					} else if (doctype == 3) {
						shownavbar = false;
						showheader = false;
					} else if (doctype == 5) {
						shownavbar = true;
						showheader = false;
					}  else {
						shownavbar = false;
						showheader = false;
					}
				} else if(showstyle == 1) {
					shownavbar = false;
					showheader = false;
				} else if(showstyle == 2) {
					page = "score";
				}
				
				if(page.equals("viewer")){
					ViewerShow(url, pre, title, shownavbar, showheader, itemid, notiid);
				} else if(page.equals("series")){
					SeriesShow(title, itemid, notiid);
				} else if(page.equals("score")){
					ScoreShow(item.getRedirect(), notiid);
				}
				
				// Posted after every item that opens a page.
				postPageClickEvent(view);
			}
		}
	    
	};
	
	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");
		setContentView(R.layout.activity_favorite_dir_resources);
        setStopLoadDataOnPause(true);
        final Intent intent = getIntent();
		if (null != intent) {
			// Missing extras leave the id at 0 and the name null.
			m_folderId = intent.getLongExtra("fav_dir_id", 0);
			m_folderName = intent.getStringExtra("fav_dir_name");
		}
		logger.info(m_folderId + "," + m_folderName);
	}

	@Override
	public void find() {
		img_favorite_top = (ImageView)getView(R.id.img_favorite_top);
		_titlebar_ = (TitleBar)getView(R.id.title_bar);
		_messageview_ = (CMessageView)getView(R.id.loading);
		m_lv_fav = (SwipeMenuListView) findViewById(R.id.lv_fav);
	}

	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(m_folderName);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		// The adapter starts empty; only the listeners add or remove rows.
		m_adapter = new FavoriteAdapter(_context_, _container_, mapp, new ArrayList<Favorite>());
		m_lv_fav.setAdapter(m_adapter);
		
		setRefreshUiOnResume(true);
	}

	@Override
	public void bind() {
		m_lv_fav.setOnCustomScrollListener(onCustomScrollListener);
		img_favorite_top.setOnClickListener(clickListener);
		_titlebar_.setBtnLeftOnclickListener(clickListener);
		
		m_lv_fav.setOnItemClickListener(itemClickListener);
		m_lv_fav.setOnRefreshListener(new CListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh always restarts at page 0.
                m_rec_start = 0;
                execute_postpager(m_folderId, m_rec_start, true);
            }
        });
		m_lv_fav.setOnLoadListener(new CListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
            	// Dropped by the guard in execute_postpager if a request is already running.
            	execute_postpager(m_folderId, m_rec_start + 1, false);
            }
        });
		
		m_lv_fav.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if(null != obj && obj instanceof Favorite){
					final Favorite favoriteitem = (Favorite)obj;
					// The labels double as option keys, so the click handler compares the same
					// text and both places must change together.
					final String resopts[] = {"移动到", "删除"};
					new AlertDialog.Builder(_container_).setTitle("文章管理").setItems(resopts, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(resopts[which].equals("移动到")){
								proc_pre_move_res(favoriteitem);
							} else if(resopts[which].equals("删除")){
								execute_delres(favoriteitem);
							}
						}
					}).create().show();
				}
				// Returning true consumes the long press so the item click does not also fire.
				return true;
			}
		});
	}

	@Override
	public void post() {
		m_rec_start = 0;
		(lstn_favresourcepager).setMessageView(_messageview_);
		execute_postpager(m_folderId, m_rec_start, true);
	}

	@Override
	public void _destroy() {
		// Cancels the page and delete tasks; cancel_loaddata cancels only the page task, so a
		// running delete is left alone there.
		super._destroy();
		_destroy_logout();
		destroy_postpager();
		destroy_delres();
	}
	
	@Override
    public void cancel_loaddata() {
        super.cancel_loaddata();
        _destroy_logout();
        destroy_postpager();
    }
	
	protected void execute_postpager(long folderid, int start, boolean refresh) {
		// Only one page request runs at a time. A call made while another is in flight is dropped,
		// and the flag is reset in render or when the request is cancelled.
		if(m_is_res_loaded){
	        m_is_res_loaded = false;
	        task_favresourcepager = new ProviderConnector<ResourcePager>(_context_, lstn_favresourcepager)
	                .execute(folderid, start, refresh);
		}
    }
	
	protected void destroy_postpager() {
        if(null != task_favresourcepager){
            logger.debug("runing : " + (task_favresourcepager.getStatus() == AsyncTask.Status.RUNNING));
            task_favresourcepager.cancel(true);
        }
        // Reset here so a cancelled request does not block later loads.
        m_is_res_loaded = true;
    }
	
	protected void execute_delres(Favorite favorite) {
	    // Not guarded like page loads; each call replaces task_delres, so destroy_delres cancels
	    // only the latest delete.
	    task_delres = new ProviderConnector<Result>(_context_, lstn_delres).execute(favorite);
	}
 
	protected void destroy_delres(){
	    if(null != task_delres){
	        logger.debug("runing : " + (task_delres.getStatus() == AsyncTask.Status.RUNNING));
	        task_delres.cancel(true);
	    }
	}
	
	private void proc_pre_move_res(Favorite favorite) {
		// Users who are logged in by neither method are sent to the login screen instead.
		if(!mapp.isCommonLogin() && !mapp.isThirdLogin()){
			UserLogonShow();
		} else {
			// Moving needs the cached folder list; with none cached the user is asked to create a
			// folder first.
			dirs_cache = (List<FavorFolderResult.FavorFolderItem>)mapp.VarLoad("fav_dirs", "fav_dirs_identity");
			if(null != dirs_cache && !dirs_cache.isEmpty()){
				Intent intent = new Intent(_container_, FavDirsChooserActivity.class);
				// Passes the resource id, source code 2 and the current folder id to the chooser.
				intent.putExtra("res_id", favorite.getId());
				intent.putExtra("fav_from", 2);
				intent.putExtra("fav_dir_id", (m_folderId));
				startActivity(intent);
			} else {
				toast("请先创建一个收藏夹吧～");
			}
		}
	}
	
	/**
	 * A nonzero resource id removes that row by passing removeFav a Favorite carrying only the id;
	 * 0 reloads from page 0. The cached count is lowered in both cases.
	 */
	public void onEventMainThread(RefreshFavsEvent event){
		if(event.isRefresh()){
			long resid = event.getResid();
			if(resid != 0){
				Favorite favorite_res = new Favorite();
				favorite_res.setId(resid);
				m_adapter.removeFav(favorite_res);
				m_adapter.notifyDataSetChanged();
			} else {
				m_rec_start = 0;
		        execute_postpager(m_folderId, m_rec_start, true);
			}
			updateCacheFavDirDocCount();
		}
	}
	
	/**
	 * Finds the cached folder with this id and lowers its count by one, clamped at 0 (1 becomes 0,
	 * 0 stays 0). It changes the objects VarLoad returns and writes nothing back here.
	 */
	private void updateCacheFavDirDocCount(){
		dirs_cache = (List<FavorFolderResult.FavorFolderItem>)mapp.VarLoad("fav_dirs", "fav_dirs_identity");
		if(null != dirs_cache && !dirs_cache.isEmpty()){
			for(FavorFolderResult.FavorFolderItem dir_cache : dirs_cache){
				if(dir_cache.getId() == m_folderId){
					dir_cache.setDoccount((dir_cache.getDoccount() - 1) >= 0 ?(dir_cache.getDoccount() - 1) : 0);
					break;
				}
			}
		}
	}
	
}

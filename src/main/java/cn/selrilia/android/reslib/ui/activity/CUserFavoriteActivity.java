/*
 * Shows the signed-in user's favorites as one list, with folders first and then favorited articles
 * paged ten at a time. It lets the user open, rename, delete, create and move them. Two background
 * loads, one for all folders and one for a page of articles, stage their rows in m_dir_list and
 * m_res_list under objLock. On a refresh, refreshUI rebuilds the adapter only after both callbacks
 * have reported, counted in m_count, while load-more fetches articles alone and appends them.
 * Folder changes go to the server, then either patch the list and the cached folder list in place
 * or reload both lists.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.RefreshFavsEvent;
import cn.selrilia.android.reslib.event.StatEvent;
import cn.selrilia.android.reslib.persist.Favorite;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.adapter.FavoriteAdapter;
import cn.selrilia.android.reslib.ui.result.CreateFavFolderResult;
import cn.selrilia.android.reslib.ui.result.FavorFolderResult;
import cn.selrilia.android.reslib.ui.result.FavorFolderResult.FavorFolderItem;
import cn.selrilia.android.reslib.ui.result.ResourcePager;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 收藏首页
 */
public class CUserFavoriteActivity extends CBaseFragmentActivity {

	private static final Logger logger = LoggerFactory.getLogger(CUserFavoriteActivity.class);
	private ImageView img_favorite_top;
	private TitleBar _titlebar_;
	private CMessageView _messageview_;
	private FavoriteAdapter fav_adapter;
	private CListView lv_fav;
	private AlertDialog dir_create_dialog;
	/**
	 * Folder list read back from the app cache under "fav_dirs"; reassigned from the cache each
	 * time names, counts or the folder total are needed rather than kept up to date here.
	 */
	private List<FavorFolderResult.FavorFolderItem> dirs_cache;
	/**
	 * Kept so the rename callback can dismiss the dialog once the server answers.
	 */
	private AlertDialog dir_name_dialog;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_user_favorite);
	}

	@Override
	public void find() {
		img_favorite_top = (ImageView) getView(R.id.img_favorite_top);
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		_messageview_ = (CMessageView) getView(R.id.loading);
		lv_fav = (CListView) getView(R.id.lv_favs);

	}

	@Override
	public void bind() {

		lv_fav.setOnCustomScrollListener(onCustomScrollListener);
		img_favorite_top.setOnClickListener(clicklistener);
		_titlebar_.setBtnLeftOnclickListener(clicklistener);
		_titlebar_.setBtnRightOnclickListener(clicklistener);
		_messageview_.setOnRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A full refresh always starts both loads and resets the page to 0, because
				// refreshUI rebuilds the list only after both refresh callbacks have arrived.
				execute_postfavdirs(true);
				m_rec_start = 0;
				execute_postpager(m_rec_start, true);
			}
		});
		
		lv_fav.setOnRefreshListener(new CListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				execute_postfavdirs(true);
				m_rec_start = 0;
				execute_postpager(m_rec_start, true);
			}
		});
		
		lv_fav.setOnLoadListener(new CListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Only the next article page is requested. If that request fails, the error
				// callback steps m_rec_start back so the same page is asked for again.
				m_rec_start++;
				execute_postpager(m_rec_start, false);
			}
		});
		
		lv_fav.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null) {
					Favorite item = (Favorite) obj;
					// Folder rows open the folder's own article list, passing its id and name.
					if (item.isDir()) {
						logger.debug("dir id=" + item.getId());
						Intent intent = new Intent(_context_, CFavoriteDirResourcesActivity.class);
						intent.putExtra("fav_dir_id", item.getId());
						intent.putExtra("fav_dir_name", item.getTitle());
						startActivity(intent);
					} else {
						// Articles start as the viewer page with the nav bar and no header.
						// showstyle and doctype then choose the page and bars: showstyle 0 with
						// doctype 2 opens the series page, showstyle 2 opens the score page with
						// the item's redirect, and showstyle 1 opens the viewer with neither bar.
						// A showstyle other than 0, 1 or 2 keeps the defaults.
						String page = "viewer";
						String url = item.getWebUrl();
						boolean pre = false;
						String title = item.getTitle();
						boolean shownavbar = true;
						boolean showheader = false;
						long itemid = item.getId();
						int notiid = -1;
						int showstyle = item.getShowstyle();
						int doctype = item.getDoctype();
						if (showstyle == 0) {
							// Within showstyle 0, doctype 0 gets both bars, doctype 1 keeps the
							// defaults, doctype 3 and any unlisted doctype get neither, and
							// doctype 5 gets the nav bar only.
							if (doctype == 0) {
								shownavbar = true;
								showheader = true;
								// 收藏自然文章点击浏览统计
								StatEvent stat = new StatEvent();
								// Same stat ids (5 and 6) as the series branch below; only
								// doctypes 0 and 2 are reported.
								stat.setStatid(5);
								stat.setPageid(6);
								stat.setResid(itemid);
								postEvent(stat);
							} else if (doctype == 1) {
								// 不做处理
							} else if (doctype == 2) {
								page = "series";
								// 收藏系列文章点击浏览统计
								StatEvent stat = new StatEvent();
								stat.setStatid(5);
								stat.setPageid(6);
								stat.setResid(itemid);
								postEvent(stat);
							} else if (doctype == 3) {
								shownavbar = false;
								showheader = false;
							} else if (doctype == 5) {
								shownavbar = true;
								showheader = false;
							} else {
								shownavbar = false;
								showheader = false;
							}
						} else if (showstyle == 1) {
							shownavbar = false;
							showheader = false;
						} else if (showstyle == 2) {
							page = "score";
						}

						if (page.equals("viewer")) {
							ViewerShow(url, pre, title, shownavbar, showheader, itemid, notiid);
						} else if (page.equals("series")) {
							SeriesShow(title, itemid, notiid);
						} else if (page.equals("score")) {
							ScoreShow(item.getRedirect(), notiid);
						}
					}
					// 用户收藏列表点击代理日志
					postPageClickEvent(view);
				}
			}
		});

		lv_fav.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				// The type check guards the cast, so a non-Favorite row opens no menu.
				if (obj != null && obj instanceof Favorite) {
					final Favorite favoriteitem = (Favorite) obj;

					if (favoriteitem.isDir()) {
						// The handler matches the chosen label rather than the index, so this
						// array alone sets the menu order.
						final String[] diropts = new String[] { "重命名", "删除" };
						new AlertDialog.Builder(_container_).setTitle("收藏夹管理").setItems(diropts, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (diropts[which].equals("重命名")) {
									proc_rename_dir(favoriteitem);
								} else if (diropts[which].equals("删除")) {
									proc_pre_del_dir(favoriteitem);
								}
							}
						}).create().show();

					} else {
						final String[] resopts = new String[] { "移动到", "删除" };
						new AlertDialog.Builder(_container_).setTitle("文章管理").setItems(resopts, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (resopts[which].equals("移动到")) {
									proc_pre_move_res(favoriteitem);
								} else if (resopts[which].equals("删除")) {
									execute_delres(favoriteitem);
								}
							}
						}).create().show();
					}
				}
				// Returning true consumes the long press, so the item click handler does not also
				// run for it.
				return true;
			}
		});
	}

	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		_titlebar_.setTitleText(R.string.user_favorite);
		_titlebar_.setBtnRightImage(R.mipmap.icon_add_fav_folder, true);

		// 第一次初始化调用
		m_dir_list = new ArrayList<Favorite>();
		// Both staging lists must exist before any load callback runs, since the callbacks append
		// to them. The adapter starts with its own separate empty list.
		m_res_list = new ArrayList<Favorite>();
		fav_adapter = new FavoriteAdapter(_context_, _container_, mapp, new ArrayList<Favorite>());
		lv_fav.setAdapter(fav_adapter);
		// Load-more stays off until refreshUI finds fewer article rows shown than the server's
		// article total.
		lv_fav.setCanLoadMore(false);
	}

	@Override
	public void post() {
		// 加载我的收藏夹列表
		execute_postfavdirs(true);
		// m_rec_start is a page number sent as pagenum, and 0 is the first page. The message view
		// is given to the article listener before the first article load starts.
		m_rec_start = 0;
		// 设置ui
		lstn_favresourcepager.setMessageView(_messageview_);
		execute_postpager(m_rec_start, true);
	}

	@Override
	public void _destroy() {
		// Cancels every request task this screen may have started. Each destroy_ method does
		// nothing when its task was never created.
		super._destroy();
		_destroy_logout();
		destroy_postfavdirs();
		destroy_createdir();
		destroy_deldir();
		destroy_delres();
		destroy_namedir();
		destroy_postpager();
	}

	@Override
	public void cancel_loaddata() {
		// Stops the same set of tasks as _destroy, so leaving or cancelling a load leaves no
		// request running.
		super.cancel_loaddata();
		_destroy_logout();
		destroy_postfavdirs();
		destroy_createdir();
		destroy_deldir();
		destroy_delres();
		destroy_namedir();
		destroy_postpager();
	}

	private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView pView, int pScrollState) {
			// The jump-to-top button hides at the first row. It shows only when the list holds at
			// least PAGE_SIZE rows and the first row is out of view.
			if (lv_fav.getFirstVisiblePosition() == 0) {
				img_favorite_top.setVisibility(View.GONE);
			} else if (fav_adapter.getCount() >= PAGE_SIZE) {
				img_favorite_top.setVisibility(View.VISIBLE);
			}
		}
};
	
	private View.OnClickListener clicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_favorite_top:
				// Switching stack-from-bottom on and then off makes the list lay out again from
				// its first row, which brings the top back into view.
				if (lv_fav.isStackFromBottom() == false)
					lv_fav.setStackFromBottom(true);
				lv_fav.setStackFromBottom(false);
				img_favorite_top.setVisibility(View.GONE);
				break;
			case R.id.title_left_btn:
				finish();
				break;
			case R.id.title_right_btn:
				proc_create_dir();
				break;
			default:
				break;
			}
		}
	};

	protected void execute_postfavdirs(boolean isRefresh) {
		// The flag lets one folder load run at a time. A call made while one is running is
		// dropped, not queued.
		if (m_is_dir_loaded) {
			m_is_dir_loaded = false;
			task_favdirpager = new ProviderConnector<FavorFolderResult>(_context_, lstn_favdirpager).execute(isRefresh);
		}
	}

	protected void destroy_postfavdirs() {
		if (task_favdirpager != null) {
			logger.debug("runing : " + (task_favdirpager.getStatus() == AsyncTask.Status.RUNNING));
			task_favdirpager.cancel(true);
		}
	}

	/**
	 * Guards m_count, both staging lists and both totals, which the two load callbacks change.
	 */
	private final Object objLock = new Object();
	/**
	 * Number of refresh callbacks, success or failure, from the two loads since the last merge.
	 * refreshUI merges at 2 and resets it to 0.
	 */
	private int m_count = 0;

	/** 锁Dir列表加载 */
	private boolean m_is_dir_loaded = true;

	private Listener<FavorFolderResult> lstn_favdirpager = new Listener<FavorFolderResult>() {

		private boolean _refresh_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Expects exactly one parameter, the refresh flag given to execute.
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			// A single field per listener is enough because the loaded flag keeps a second folder
			// load from starting while one runs.
			_refresh_ = (boolean) params[0];
		}

		@Override
		public FavorFolderResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/users/favorfolders");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("pagenum", 0);
			// All folders are fetched as a single page of up to 200. The list is cached under
			// "fav_dirs", emptied when there are no folders. The duplicate-name check, the delete dialog
			// and the move action all read that cache.
			_params.put("pagesize", 200);
			ProviderCaller<FavorFolderResult> caller = mapp.getCaller();
			return caller.get(_url, _params, FavorFolderResult.class);
		}

		@Override
		public void render(FavorFolderResult result) {
			synchronized (objLock) {
				logger.info("loadDirData success");
				// The flag is cleared first so a new load can start even when an early return
				// follows.
				m_is_dir_loaded = true;
				if (_refresh_) {
					// Failures count too (see error), so one failed load still lets the pair
					// complete.
					m_count++;
				}
				if (result != null) {
					if (result.getData() != null) {
						m_dir_totalcnt = result.getData().getTotalcnt();
						// With no folders the cache is emptied, so name checks see no clashes and
						// moving an article asks the user to create a folder first.
						if (m_dir_totalcnt == 0) { // 0个收藏夹直接渲染UI
							mapp.VarSave("fav_dirs", "fav_dirs_identity", new ArrayList<FavorFolderItem>());
							refreshUI(_refresh_);
							return;
						}
						logger.debug("dircont=" + m_dir_totalcnt);
						List<FavorFolderItem> list = result.getData().getItems();
						// A non-empty page replaces the cache. If the total is non-zero but the
						// item list is empty, the old cache stays.
						if (list != null && !list.isEmpty()) {
							logger.info("[ok1]");
							mapp.VarSave("fav_dirs", "fav_dirs_identity", list);
							logger.info("[ok2]");
							for (FavorFolderItem item : list) {
								// Each folder becomes a row carrying the folder id, name and
								// document count, with the other fields blank or zero.
								Favorite fav = new Favorite(item.getId(), "", "", "", item.getName(), 0, 0, 0, false, "", "", 1, 1, "", "", null, 0, 0, "", "", 1, "", "", "", false, "", 0, true, item.getDoccount(), 0, 0, 0, 0, 0, "");
								m_dir_list.add(fav);
							}
							logger.info("[ok3]");
						}
					}
				}
				refreshUI(_refresh_);
			}
		};

		@Override
		public void error(int status, String message) {
			super.error(status, message);
			synchronized (objLock) {
				logger.info("loadDirData fail:" + status + "," + message);
				// The flag is cleared before the UI work so a later refresh is not blocked by this
				// failure.
				m_is_dir_loaded = true;
				if (_refresh_) {
					m_count++;
				}
				refreshUI(_refresh_);
			}
		}

	};

	private AsyncTask<Object, Void, FavorFolderResult> task_favdirpager;

	/** 锁Res列表摘要 */
	private boolean m_is_res_loaded = true;

	/** 每页数据量 */
	private int PAGE_SIZE = 10;

	/** 当前起始索引 */
	private int m_rec_start = 0;

	protected void execute_postpager(int start, boolean isRefresh) {
		// Same one-at-a-time gate as the folder load, with its own flag.
		if (m_is_res_loaded) {
			m_is_res_loaded = false;
			task_favresourcepager = new ProviderConnector<ResourcePager>(_context_, lstn_favresourcepager).execute(start, isRefresh);
		}
	}

	protected void destroy_postpager() {
		if (task_favresourcepager != null) {
			logger.debug("runing : " + (task_favresourcepager.getStatus() == AsyncTask.Status.RUNNING));
			task_favresourcepager.cancel(true);
		}
	}

	/**
	 * Folder total from the last folder response. refreshUI subtracts it from the adapter count to
	 * find how many article rows are shown.
	 */
	private int m_dir_totalcnt = 0;
	private List<Favorite> m_dir_list;

	private int m_res_totalcnt = 0;
	private List<Favorite> m_res_list;

	private Listener<ResourcePager> lstn_favresourcepager = new Listener<ResourcePager>() {

		private boolean _refresh_;
		private int _start_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Expects exactly two parameters: page number, then refresh flag.
			if (params == null || params.length != 2) {
				throw new ZuvException("参数错误.", 101);
			}
			_start_ = (int) params[0];
			_refresh_ = (boolean) params[1];
		}

		@Override
		public ResourcePager loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/users/favors");
			Map<String, Object> _params = new TreeMap<String, Object>();
			// pagenum is the page index, so page 2 with PAGE_SIZE 10 asks for rows 20–29.
			_params.put("pagenum", _start_);
			_params.put("pagesize", PAGE_SIZE);
			ProviderCaller<ResourcePager> caller = mapp.getCaller();
			return caller.get(_url, _params, ResourcePager.class);
		}

		@Override
		public void render(ResourcePager result) {
			synchronized (objLock) {
				logger.info("loadResData success");
				m_is_res_loaded = true;
				if (_refresh_) {
					m_count++;
				}

				if (result != null) {
					if (result.getData() != null) {
						m_res_totalcnt = result.getData().getTotalcnt();
						// With no articles, refreshUI still runs. This returns from render, so the
						// completion and hide() calls after the lock are not reached for this
						// response.
						if (m_res_totalcnt == 0) { // 0篇文章直接渲染UI
							refreshUI(_refresh_);
							return;
						}

						List<Resource> list = result.getData().getDocs();
						if (list != null && !list.isEmpty()) {
							for (Resource doc : list) {
								List<String> allcats = doc.getAllcats();
								String cat = "";
								// The first category of the article is shown, or an empty string
								// when it has none.
								if (allcats != null && !allcats.isEmpty()) {
									cat = allcats.get(0);
								}
								String iconUrl = doc.getIconfile();
								// Each article becomes a non-folder row. Its favorited flag is
								// true whenever myfavorid is non-zero, and myfavorid is also
								// passed on as the favorite id used for deletion.
								Favorite fav = new Favorite(doc.getResid(), cat, "", iconUrl, doc.getTitle(), doc.getUpdatetime(), doc.getReadcnt(), doc.getFavorcnt(), (doc.getMyfavorid() != 0), doc.getWeburl(), doc.getFormat(), doc.getMyfavorid(), doc.getMyflowerid(), doc.getContent(), doc.getShareurl(), doc.getPictures(), doc.getShowstyle(),
										doc.getDoctype(), doc.getType(), doc.getRedirect(), doc.getAuthoruserid(), doc.getAuthorname(), doc.getAuthordescription(), doc.getAuthoriconfile(), doc.issubscribed(), doc.getAuthorschool(), doc.getVideocnt(), false, 0, doc.getViplevel(), doc.getChargeflag(), doc.getCreditprice(), doc.getRmbprice(), doc.getMybuyid(), doc.getGoodsbrief());
								m_res_list.add(fav);
							}
						}
					}
				}
				refreshUI(_refresh_);
			}
			// The spinner finished depends on the kind of load. The message view is hidden once
			// the adapter holds any row.
			if (_refresh_) {
				lv_fav.onRefreshComplete();
			} else {
				lv_fav.onLoadMoreComplete();
			}
			if (fav_adapter.getCount() > 0) {
				hide();
			}
		};

		@Override
		public void error(int status, String message) {
			super.error(status, message);
			synchronized (objLock) {
				logger.info("loadResData fail:" + status + "," + message);
				// A failed load-more steps the page back so the next load-more retries it.
				// Refreshes keep page 0.
				if (!_refresh_) {
					m_rec_start--;
				}
				if (_refresh_) {
					m_count++;
				}
				refreshUI(_refresh_);
				// Cleared after refreshUI here, while the success path clears it first.
				m_is_res_loaded = true;
			}
		}

	};

	private AsyncTask<Object, Void, ResourcePager> task_favresourcepager;

	/** 合并收藏夹与文章数据并刷新列表 */
	private void refreshUI(boolean isRefresh) {

		// Merges the staging lists into the adapter and then decides whether more article pages
		// remain.
		List<Favorite> favs = fav_adapter.getList();
		boolean canLoadMore = true;
		if (isRefresh) {
			logger.debug("刷新数据");
			logger.info("m_count=" + m_count);
			// Both refresh callbacks have arrived. After only the first one, the adapter is left
			// unchanged and only the load-more check below runs.
			if (m_count == 2) { // 异步回调完成进行ui绑定
				lv_fav.onRefreshComplete();
				// Both lists empty after a refresh: the "no data" message is shown and the adapter
				// is emptied. m_count is still reset, so the next refresh counts from
				// zero.
				if (m_dir_list.isEmpty() && m_res_list.isEmpty()) {
					m_count = 0;
					fav_adapter.clear();
					fav_adapter.notifyDataSetChanged();
					_messageview_.setVisibility(View.VISIBLE);
					_messageview_.setText("暂无数据");
					return;
				} else {
					_messageview_.setVisibility(View.GONE);
					fav_adapter.clear();
				}

				// Folders are inserted at index 0 so they come before every article.
				if (m_dir_list != null && !m_dir_list.isEmpty()) { // dir数据添加
					favs.addAll(0, m_dir_list);
					logger.debug("refresh dir");
				}
				if (m_res_list != null && !m_res_list.isEmpty()) { // res数据添加
					for (Favorite favRes : m_res_list) {
						// Articles the list already holds (by equals) are skipped, so overlapping
						// pages add no duplicate rows.
						if (!favs.contains(favRes)) {
							favs.add(favRes);
						}
					}
					logger.debug("refresh res");
				}
				// Resetting the counter and emptying the staging lists readies the next pair of
				// callbacks; leftover rows would be merged twice.
				m_count = 0;
				m_dir_list.clear();
				m_res_list.clear();
				fav_adapter.notifyDataSetChanged();
			}
		} else {
			logger.debug("加载更多数据");
			// Load-more appends only articles. Folders stay as the last refresh placed them.
			lv_fav.onLoadMoreComplete();
			if (m_res_list != null && !m_res_list.isEmpty()) { // res数据添加
				for (Favorite favRes : m_res_list) {
					if (!favs.contains(favRes)) {
						favs.add(favRes);
					}
				}
			}
			fav_adapter.notifyDataSetChanged();
			m_dir_list.clear();
			m_res_list.clear();
		}
		int rescnt = 0;
		if (m_dir_totalcnt != 0) {
			// Folder rows are subtracted to count article rows. Example: 3 folders and 10 articles
			// give count 13 and rescnt 10, so with a total of 25 load-more stays on. After two
			// more pages, 28 − 3 = 25 turns it off.
			rescnt = fav_adapter.getCount() - m_dir_totalcnt;
		} else {
			rescnt = fav_adapter.getCount();
		}
		logger.debug(m_res_totalcnt + "," + rescnt);
		canLoadMore = (rescnt >= m_res_totalcnt) ? false : true;
		logger.debug("canloadmore:" + canLoadMore);
		lv_fav.setCanLoadMore(canLoadMore);
		if (isRefresh) {
			// After a refresh the list jumps back to its first row when it has any.
			if (fav_adapter.getCount() != 0) {
				lv_fav.setSelection(0);
			}
		}
	}

	protected void execute_namedir(Favorite dir, String newdirname) {
		// Passes the row and new name; the listener reads them back in that order.
		task_namedir = new ProviderConnector<Result>(_context_, lstn_namedir).execute(dir, newdirname);
	}

	protected void destroy_namedir() {
		if (task_namedir != null) {
			logger.debug("runing : " + (task_namedir.getStatus() == AsyncTask.Status.RUNNING));
			task_namedir.cancel(true);
		}
	}

	private AsyncTask<Object, Void, Result> task_namedir;

	private Listener<Result> lstn_namedir = new Listener<Result>() {

		private Favorite _favorite_;
		private String _dir_new_name;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 2) {
				throw new ZuvException("参数错误.", 101);
			}
			_favorite_ = (Favorite) params[0];
			_dir_new_name = (String) params[1];
		}

		@Override
		public Result loading() throws ZuvException {
			// The new name is posted as JSON to the folder's own path.
			String _url = mapp.getApisURL("/pskb/users/favorfolders/" + _favorite_.getId());
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("newname", _dir_new_name);
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.post_json(_url, _params, Result.class);
		}

		@Override
		public void render(Result result) {
			// The dialog is dismissed before the result is checked, even when it is null.
			if (dir_name_dialog != null && dir_name_dialog.isShowing()) {
				dir_name_dialog.dismiss();
			}
			if (result != null) {
				// An invalid token leads to logout only when UserLogonShow returns true; otherwise
				// the result is handled as usual.
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
					return;
				}

				if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					// On success the row is renamed in place instead of reloading the list.
					_favorite_.setTitle(_dir_new_name);
					fav_adapter.notifyDataSetChanged();

					dirs_cache = (List<FavorFolderItem>) mapp.VarLoad("fav_dirs", "fav_dirs_identity");
					if (dirs_cache != null && !dirs_cache.isEmpty()) {
						for (FavorFolderItem dir_cache : dirs_cache) {
							// The cached folder with the same id is renamed too, so later name
							// checks see the new name.
							if (_favorite_.getId() == dir_cache.getId()) { // 同步更新到缓存
								dir_cache.setName(_dir_new_name);
								break;
							}
						}
					}
					logger.debug("dirs_cache=" + dirs_cache);
				}
			}
		}
	};

	protected void execute_createdir(String dirname) {
		task_createdir = new ProviderConnector<CreateFavFolderResult>(_context_, lstn_createdir).execute(dirname);
	}

	protected void destroy_createdir() {
		if (task_createdir != null) {
			logger.debug("runing : " + (task_createdir.getStatus() == AsyncTask.Status.RUNNING));
			task_createdir.cancel(true);
		}
	}

	private AsyncTask<Object, Void, CreateFavFolderResult> task_createdir;

	private Listener<CreateFavFolderResult> lstn_createdir = new Listener<CreateFavFolderResult>() {

		private String _dir_name_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			_dir_name_ = (String) params[0];
		}

		@Override
		public CreateFavFolderResult loading() throws ZuvException {
			// A new folder is created by posting its name as JSON to the folder collection.
			String _url = mapp.getApisURL("/pskb/users/favorfolders");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("name", _dir_name_);
			ProviderCaller<CreateFavFolderResult> caller = mapp.getCaller();
			return caller.post_json(_url, _params, CreateFavFolderResult.class);
		}

		@Override
		public void render(CreateFavFolderResult result) {
			if (dir_create_dialog != null && dir_create_dialog.isShowing()) {
				dir_create_dialog.dismiss();
			}
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
					return;
				}

				// A successful reply without data is ignored.
				if (result.getData() != null || !result.isSuccess()) {
					if (!result.isSuccess()) {
						toast(result.getDescription());
					} else { // 刷新整个list
						execute_postfavdirs(true);
						m_rec_start = 0;
						execute_postpager(m_rec_start, true);
					}
				}
			}
		}
	};

	protected void execute_deldir(Favorite favorite, boolean isDelDocs) {
		task_deldir = new ProviderConnector<Result>(_context_, lstn_deldir).execute(favorite, isDelDocs);
	}

	protected void destroy_deldir() {
		if (task_deldir != null) {
			logger.debug("runing : " + (task_deldir.getStatus() == AsyncTask.Status.RUNNING));
			task_deldir.cancel(true);
		}
	}

	private AsyncTask<Object, Void, Result> task_deldir;

	private Listener<Result> lstn_deldir = new Listener<Result>() {

		private Favorite _favorite_;
		private boolean _is_del_docs_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 2) {
				throw new ZuvException("参数错误.", 101);
			}
			_favorite_ = (Favorite) params[0];
			_is_del_docs_ = (boolean) params[1];
		}

		@Override
		public Result loading() throws ZuvException {
			// delFavor tells the server whether the folder's articles are deleted with it.
			String _url = mapp.getApisURL("/pskb/users/favorfolders/" + _favorite_.getId() + "?delFavor=" + _is_del_docs_);
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.delete(_url, null, Result.class);
		}

		@Override
		public void render(Result result) {
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
					return;
				}

				if (!result.isSuccess()) {
					// Failures use message() here, where rename and create use toast().
					message(result.getDescription());
				} else { // 刷新整个list
					// Deleting a folder may remove or move articles, so both lists are reloaded
					// from page 0.
					execute_postfavdirs(true);
					m_rec_start = 0;
					execute_postpager(m_rec_start, true);
				}
			}
		}

	};

	protected void execute_delres(Favorite favorite) {
		task_delres = new ProviderConnector<Result>(_context_, lstn_delres).execute(favorite);
	}

	protected void destroy_delres() {
		if (task_delres != null) {
			logger.debug("runing : " + (task_delres.getStatus() == AsyncTask.Status.RUNNING));
			task_delres.cancel(true);
		}
	}

	private AsyncTask<Object, Void, Result> task_delres;

	private Listener<Result> lstn_delres = new Listener<Result>() {

		private Favorite _favorite_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			_favorite_ = (Favorite) params[0];
		}

		@Override
		public Result loading() throws ZuvException {
			// The request uses the favorite id, not the article id that serves as the row id.
			String _url = mapp.getApisURL("/pskb/users/favors/" + _favorite_.getFavoriteId());
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.delete(_url, null, Result.class);
		}

		@Override
		public void render(Result result) {
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
					return;
				}

				if (!result.isSuccess()) {
					message(result.getDescription());
				} else {
					// The row is removed locally without a reload. m_res_totalcnt is left as it
					// was until the next refresh.
					fav_adapter.removeFav(_favorite_);
					fav_adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/** 修改名称 */
	private void proc_rename_dir(final Favorite favItem) {
		// Signed-out users get the logon screen instead of the dialog; create, delete and move use
		// the same gate.
		if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
			UserLogonShow();
			return;
		}
		View v_et = LayoutInflater.from(_container_).inflate(R.layout.favorite_dir_name, new LinearLayout(_container_), false);
		final EditText et_dir = (EditText) v_et.findViewById(R.id.et_dir_name);
		et_dir.setText(favItem.getTitle());
		et_dir.setFocusable(true);
		et_dir.setFocusableInTouchMode(true);

		// The keyboard is requested 300 ms later, after the dialog is up. The task cancels its own
		// timer so its thread stops after one run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) et_dir.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(et_dir, 0);
				timer.cancel();
			}
		}, 300);

		dir_name_dialog = new AlertDialog.Builder(_container_).setTitle("重命名收藏夹").setView(v_et).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Checks run in order on the trimmed name: not empty, at most 15 characters, not
				// the default folder's label, and not a cached folder's name.
				String dirName = et_dir.getText().toString().trim();
				if (StringUtils.IsEmpty(dirName)) {
					toast("收藏夹名称不能为空");
				} else if (dirName.length() > 15) {
					toast("最大长度为15个字符");
				} else if (getString(R.string.label_tv_favorite_default).equals(dirName.trim())) { // 名称与默认收藏夹相同
					toast(getString(R.string.label_tv_cant_create_favorite_default));
				} else if (checkDirNameExists(dirName)) {
					toast("已有该名称的收藏夹");
				} else {
					// The request goes out only when every check passes; the dialog then closes in
					// the rename callback.
					execute_namedir(favItem, dirName);
				}
			}
		}).create();
		dir_name_dialog.show();
	}

	/**
	 * Same dialog and checks as rename, starting empty and ending in a create request.
	 */
	private void proc_create_dir() {
		if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
			UserLogonShow();
			return;
		}
		View v_et = LayoutInflater.from(_container_).inflate(R.layout.favorite_dir_name, new LinearLayout(_container_), false);
		final EditText et_dir = (EditText) v_et.findViewById(R.id.et_dir_name);
		et_dir.setFocusable(true);
		et_dir.setFocusableInTouchMode(true);

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) et_dir.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(et_dir, 0);
				timer.cancel();
			}
		}, 300);

		dir_create_dialog = new AlertDialog.Builder(_container_).setTitle("新建收藏夹").setView(v_et).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String dirName = et_dir.getText().toString().trim();
				if (StringUtils.IsEmpty(dirName)) {
					toast("收藏夹名称不能为空");
				} else if (dirName.length() > 15) {
					toast("最大长度为15个字符");
				} else if (getString(R.string.label_tv_favorite_default).equals(dirName.trim())) { // 创建的收藏夹为默认
					toast(getString(R.string.label_tv_cant_create_favorite_default));
				} else if (checkDirNameExists(dirName)) {
					toast("已有该名称的收藏夹");
				} else {
					// The new folder appears only after the create callback reloads both lists.
					execute_createdir(dirName);
				}
			}
		}).create();
		dir_create_dialog.show();
	}

	/**
	 * Returns false when the cache is absent or empty, so names cannot clash before the folder
	 * list has loaded.
	 */
	private boolean checkDirNameExists(String dirname) {
		boolean isNameExists = false;
		Object obj = mapp.VarLoad("fav_dirs", "fav_dirs_identity");
		if (obj != null) {
			dirs_cache = (List<FavorFolderItem>) obj;
			if (!dirs_cache.isEmpty()) {
				for (FavorFolderItem dir : dirs_cache) {
					// Cached names are trimmed before an exact, case-sensitive comparison with the
					// already trimmed input.
					if (dir.getName().trim().equals(dirname)) {
						isNameExists = true;
						break;
					}
				}
			}
		}
		return isNameExists;
	}

	private void proc_pre_del_dir(final Favorite favItem) {
		if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
			UserLogonShow();
			return;
		}
		// The cached folder with this id supplies the document count that picks the menu.
		dirs_cache = (List<FavorFolderItem>) mapp.VarLoad("fav_dirs", "fav_dirs_identity");
		FavorFolderItem dir = null;
		if (dirs_cache != null && !dirs_cache.isEmpty()) {
			for (FavorFolderItem dir_cache : dirs_cache) {
				if (dir_cache.getId() == favItem.getId()) { // 检查当前收藏夹是否含有文档
					dir = dir_cache;
					break;
				}
			}
		}

		final String[] arrayItems;
		// A folder with documents offers "folder only", "folder and documents" and cancel. An
		// empty or uncached folder offers delete and cancel.
		if (dir != null && dir.getDoccount() > 0) {
			arrayItems = new String[] { getString(R.string.label_tv_favorite_del_folder_only), getString(R.string.label_tv_favorite_del_folder_and_docs), getString(R.string.label_tv_favorite_del_folder_cancle) };
		} else {
			arrayItems = new String[] { getString(R.string.label_tv_favorite_del_folder), getString(R.string.label_tv_favorite_del_folder_cancle) };
		}

		final String[] optItems = arrayItems;
		AlertDialog dir_del_dialog = new AlertDialog.Builder(_container_).setTitle("删除收藏夹").setItems(arrayItems, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both plain delete labels keep the folder's articles (false); only the "and
				// documents" label deletes them.
				if (getString(R.string.label_tv_favorite_del_folder).equals(optItems[which]) || getString(R.string.label_tv_favorite_del_folder_only).equals(optItems[which])) { // 只删除收藏夹
					execute_deldir(favItem, false);
				} else if (getString(R.string.label_tv_favorite_del_folder_and_docs).equals(optItems[which])) { // 删除收藏夹和收藏夹中的文档
					execute_deldir(favItem, true);
				} else if (getString(R.string.label_tv_favorite_del_folder_cancle).equals(optItems[which])) {
					dialog.dismiss();
				}
			}
		}).create();
		dir_del_dialog.show();
	}

	private void proc_pre_move_res(Favorite favorite) {
		if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
			UserLogonShow();
			return;
		}
		dirs_cache = (List<FavorFolderItem>) mapp.VarLoad("fav_dirs", "fav_dirs_identity");
		// An article can be moved only when the cache holds at least one folder.
		if (dirs_cache == null || dirs_cache.isEmpty()) {
			toast("请先创建一个收藏夹吧～");
		} else {
			Intent intent = new Intent(_container_, FavDirsChooserActivity.class);
			// The chooser gets the article's row id and a source code of 1.
			intent.putExtra("res_id", favorite.getId());
			intent.putExtra("fav_from", 1);
			startActivity(intent);
		}
	}

	/**
	 * Handles favorites refresh events on the main thread and ignores events not marked for
	 * refresh.
	 */
	public void onEventMainThread(RefreshFavsEvent event) {
		if (event.isRefresh()) {
			long resid = event.getResid();
			// A non-zero resid drops just that row, using a bare Favorite carrying only the id.
			// Zero reloads both lists from page 0.
			if (resid != 0) {
				Favorite favorite_res = new Favorite();
				favorite_res.setId(resid);
				fav_adapter.removeFav(favorite_res);
				fav_adapter.notifyDataSetChanged();
			} else {
				execute_postfavdirs(true);
				m_rec_start = 0;
				execute_postpager(m_rec_start, true);
			}

		}
	}

}

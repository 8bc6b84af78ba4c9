/*
 * Lets the user pick a favorites folder for the resource whose id comes in the intent, then posts
 * that choice to the favors endpoint and closes. The setup hooks split the work: prev reads the
 * intent extras, rend builds the folder list from the app's "fav_dirs" variable, and bind wires
 * the title bar and list clicks. A tapped folder goes to execute_move_res, whose listener sends
 * resid and an optional folderid, bumps the folder's count, posts a RefreshFavsEvent and finishes.
 * In mode 0 the right title button opens a create-folder dialog, and a created folder is prepended
 * to the cache and then receives the resource.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.RefreshFavsEvent;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.result.CreateFavFolderResult;
import cn.selrilia.android.reslib.ui.result.FavorFolderResult;
import cn.selrilia.android.reslib.ui.result.FavorFolderResult.FavorFolderItem;
import cn.selrilia.android.reslib.ui.result.RspFavoriteIDResult;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooser of the favorites folder a resource is added or moved to.
 */
public class FavDirsChooserActivity extends
		CBaseFragmentActivity {
	private final static Logger logger = LoggerFactory.getLogger(FavDirsChooserActivity.class);

	private ListView m_lv_dirs;
	private long m_resid;
	private long m_dirid;
	/**
	 * Mode 0 adds a resource (title "收藏到" and a create button), 1 and 2 move one; mode 1 hides the
	 * default folder, and mode 2 hides the folder in m_dirid.
	 */
	private int m_from;
	private TitleBar _titlebar_;
	private ZuvAdapter<FavorFolderResult.FavorFolderItem> m_adapter;
	private List<FavorFolderResult.FavorFolderItem> dirs_cache;
	private AlertDialog dir_create_dialog;

	private AsyncTask<Object, Void, RspFavoriteIDResult> task_move_res;
	private AsyncTask<Object, Void, CreateFavFolderResult> task_createdir;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_fav_dir_chooser);
		setStopLoadDataOnPause(true);
		// from intent
		m_resid = getIntent().getLongExtra("res_id", 0);
		m_from = getIntent().getIntExtra("fav_from", 0);

		// m_dirid is read only in mode 2, so in other modes it keeps its default 0 and filters
		// nothing.
		if(m_from == 2){
			m_dirid = getIntent().getLongExtra("fav_dir_id",0);
		}
		logger.info("resid="+m_resid+",from="+m_from+",dirid="+m_dirid);
	}

	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		m_lv_dirs = (ListView) findViewById(R.id.lv_dirs);
		m_lv_dirs.setAdapter(m_adapter);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void rend() {
		if(m_from == 0) {
			_titlebar_.setVisibility(0, 0);
			_titlebar_.setBtnRightImage(R.mipmap.icon_add_fav_folder, true);
		} else {
			_titlebar_.setVisibility(0, 8);
		}

		_titlebar_.setBtnLeftImage(R.mipmap.icon_title_close);
		_titlebar_.setTitleText(m_from == 0? "收藏到" : "移动到");
		// Example: cache [A(id 5), B(id 7)], mode 2, m_dirid 5 gives [default(0), B]; mode 1 gives
		// [A, B]. A missing or empty cache yields an empty list, without even the default entry.
		List<FavorFolderItem> m_dirs = new ArrayList<FavorFolderResult.FavorFolderItem>();
		Object obj_dirs = mapp.VarLoad("fav_dirs", "fav_dirs_identity");
		if(obj_dirs != null){
			// dirs_cache keeps this list reference so the create-folder flow can insert into it.
			dirs_cache = (List<FavorFolderItem>)obj_dirs;
			if(!dirs_cache.isEmpty()){
				if( m_from != 1){
					FavorFolderItem default_dir = new FavorFolderItem();
					default_dir.setId(0); //default favor_id is zero
					default_dir.setName(getString(R.string.label_tv_favorite_default));
					m_dirs.add(default_dir);
				}
				//user dirs
				for(FavorFolderItem dir : dirs_cache){
					if(m_from == 2 && m_dirid == dir.getId())continue;
					m_dirs.add(dir);
				}
			}
		}

		// The adapter is only built here, after the list is filled, and is then attached to the
		// list view below.
		m_adapter = new ZuvAdapter<FavorFolderItem>(this, m_dirs, R.layout.activity_fav_dir_chooser_list_item) {
			@Override
			public void convert(ZuvViewHolder holder, FavorFolderItem item) {
				holder.setText(R.id.tv_dir_name, item.getName());
			}
		};
		m_lv_dirs.setAdapter(m_adapter);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(clicklistener);
		if(m_from == 0)_titlebar_.setBtnRightOnclickListener(clicklistener);
		m_lv_dirs.setOnItemClickListener(itemclicklistener);
	}

	@Override
	public void post() {
	}

	@Override
	public void _destroy() {
		// Both network tasks are cancelled with interruption so their listeners stop when the
		// activity goes away.
		super._destroy();
		_destroy_logout();
		destroy_createdir();
		destroy_move_res();
	}

	private OnItemClickListener itemclicklistener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object obj = parent.getItemAtPosition(position);
			if (obj == null) return;
			FavorFolderItem dir_choosed = (FavorFolderItem) obj;
			// With no "res_id" extra m_resid is 0 and taps do nothing.
			if (m_resid != 0) {
				// The default entry's id 0 becomes null, so the request omits folderid.
				if(dir_choosed.getId() == 0) dir_choosed = null;
				execute_move_res(m_resid, dir_choosed);
			}
		}
	};

	private View.OnClickListener clicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.title_left_btn:
					finish();
					break;
				case R.id.title_right_btn:
					// Creating a folder needs a common or third-party login; otherwise the logon
					// prompt is shown instead.
					if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
						UserLogonShow();
						break;
					}
					proc_create_dir();
					break;
			}
		}
	};

	protected void execute_move_res(long resid, FavorFolderItem dir) {
		// The argument order (resid, then folder or null) must match what preload unpacks.
		task_move_res = new ProviderConnector<RspFavoriteIDResult>(_context_, lstn_move_res).execute(resid, dir);
	}

	protected void destroy_move_res() {
		if (task_move_res != null) {
			logger.debug("runing : " + (task_move_res.getStatus() == Status.RUNNING));
			task_move_res.cancel(true);
		}
	}

	private Listener<RspFavoriteIDResult> lstn_move_res = new Listener<RspFavoriteIDResult>() {
		private long _resid_;
		private FavorFolderItem _dir_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Exactly two parameters are required; the second may be null for the default folder.
			if (params == null || params.length != 2) throw new ZuvException("参数错误.", 101);
			this._resid_ = (Long) params[0];
			this._dir_ = (FavorFolderItem) params[1];
		}

		@Override
		public RspFavoriteIDResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/users/favors");
			final Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("resid", _resid_);
			// folderid is sent only for a real folder, so the default folder is chosen by leaving
			// it out.
			if (_dir_ != null)
				_params.put("folderid", _dir_.getId());
			ProviderCaller<RspFavoriteIDResult> caller = mapp.getCaller();
			return caller.post_json(_url, _params, RspFavoriteIDResult.class);
		}

		@Override
		public void render(final RspFavoriteIDResult result) {
			if (result != null) {
				// An invalid token leads to logout only when the logon prompt is actually shown;
				// otherwise the result is handled normally.
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else {
					if(!result.isSuccess()){
						toast(result.getDescription());
					} else {
						// A successful result without data does nothing, leaving the activity
						// open.
						if (result.getData() != null) {
							RspFavoriteIDResult.Data _data = result.getData();
							// The count is raised on the chosen item object itself, the same
							// object held in the list built from the cache.
							if (_dir_ != null) _dir_.setDoccount(_dir_.getDoccount() + 1);
							// Only mode 1 passes the resource id as the event's first argument;
							// modes 0 and 2 pass 0.
							switch(m_from){
								case 0:
									postEvent(new RefreshFavsEvent(0, true,_data.getFavorid(),_data.getNewcount()));
									break;
								case 1:
									postEvent(new RefreshFavsEvent(_resid_, true,_data.getFavorid(),_data.getNewcount()));
									break;
								case 2:
									postEvent(new RefreshFavsEvent(0, true,_data.getFavorid(),_data.getNewcount()));
									break;
							}
							finish();
						}
					}
				}
			}
		}
	};

	protected void execute_createdir(String dirname) {
		task_createdir = new ProviderConnector<CreateFavFolderResult>(_context_, lstn_createdir).execute(dirname);
	}

	protected void destroy_createdir() {
		if (task_createdir != null) {
			logger.debug("runing : " + (task_createdir.getStatus() == Status.RUNNING));
			task_createdir.cancel(true);
		}
	}

	private Listener<CreateFavFolderResult> lstn_createdir = new Listener<CreateFavFolderResult>() {
		private String _dir_name_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// preload expects exactly one argument, the folder name.
			if (params == null || params.length != 1) throw new ZuvException("参数错误.", 101);
			this._dir_name_ = (String) params[0];
		}

		@Override
		public CreateFavFolderResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/users/favorfolders");
			final Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("name", _dir_name_);
			ProviderCaller<CreateFavFolderResult> caller = mapp.getCaller();
			return caller.post_json(_url, _params, CreateFavFolderResult.class);
		}

		@Override
		public void render(final CreateFavFolderResult result) {
			// The dialog is closed first, whatever the outcome.
			if (dir_create_dialog != null && dir_create_dialog.isShowing())dir_create_dialog.dismiss();
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else {
					// This branch runs on failure (toast the description) or on success with data;
					// a success without data is ignored.
					if(result.getData() != null || !result.isSuccess()){
						if(!result.isSuccess()){
							toast(result.getDescription());
						} else {
							FavorFolderItem newdir = new FavorFolderItem();
							newdir.setId(result.getData().getFolderid());
							newdir.setName(_dir_name_);
							if(dirs_cache != null){
								// The new folder goes to the front of the cached list, so later
								// loads show it first.
								dirs_cache.add(0, newdir); //first
							}
							// Creation is chained straight into adding the resource to the new
							// folder, which then ends with finish.
							execute_move_res(m_resid, newdir);
						}
					}
				}
			}
		}
	};

	private void proc_create_dir() {
		// This check repeats the title-button check, because the method can be reached without it.
		if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
			UserLogonShow();
			return;
		}
		// A throwaway LinearLayout parent with attach false lets the layout's params resolve
		// without adding the view anywhere.
		View v_et = LayoutInflater.from(_container_).inflate(R.layout.favorite_dir_name, new LinearLayout(_container_), false);
		final EditText et_dir = (EditText)v_et.findViewById(R.id.et_dir_name);
		et_dir.setFocusable(true);
        et_dir.setFocusableInTouchMode(true);

		// The timer fires once after 300 ms on its own thread, asks the input method to show the
		// keyboard for the field, and then cancels itself.
		final Timer timer = new Timer();

		// show the soft keyboard shortly after the dialog appears
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager)
						et_dir.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(et_dir, 0);
				timer.cancel();
			}
		}, 300);
		dir_create_dialog = new AlertDialog.Builder(_container_).setTitle("新建收藏夹").setView(v_et)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The trimmed name is checked in order: empty, longer than 15 characters,
						// equal to the default folder's label, then a duplicate of an existing
						// folder; only a name that passes all four is created.
						String dirName = et_dir.getText().toString().trim();
						if (StringUtils.IsEmpty(dirName)) {
							toast("收藏夹名称不能为空");
						} else if (dirName.length() > 15) {
							toast("最大长度为15个字符");
						} else if (getString(R.string.label_tv_favorite_default).equals(dirName.trim())) {
							toast(getString(R.string.label_tv_cant_create_favorite_default));
						} else if(checkDirNameExists(dirName)){
							toast("已有该名称的收藏夹");
						} else {
							execute_createdir(dirName);
						}
					}
				}).create();
		dir_create_dialog.show();
	}

	@SuppressWarnings("unchecked")
	private boolean checkDirNameExists(String dirname){
		boolean isNameExists = false;
		Object obj_dirs = mapp.VarLoad("fav_dirs", "fav_dirs_identity");
		if(obj_dirs != null){
			dirs_cache = (List<FavorFolderItem>)obj_dirs;
			if(!dirs_cache.isEmpty()){
				for(FavorFolderItem dir : dirs_cache){
					if(dir.getName().trim().equals(dirname)){
						isNameExists = true;
						break;
					}
				}
			}
		}
		return isNameExists;
	}

}

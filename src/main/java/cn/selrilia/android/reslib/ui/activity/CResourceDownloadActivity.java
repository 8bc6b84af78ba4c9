/*
 * Lists the current user's downloaded resources, read from the local database, as a swipe list
 * with thumbnails taken from each resource's cache directory. The base-class hooks run in order:
 * prev builds the swipe menu creator, find looks up views, rend wires the adapter to list_items
 * and the creator, bind attaches listeners, and post starts the first load. execute_postpager runs
 * a ProviderConnector with lstn_getresdownloaded, whose loading step reads ResourceCache rows and
 * attaches image names and whose render step refills the adapter. m_is_loaded stops a second load
 * from starting while one is in flight. A long press deletes a resource's directory and row, then
 * reloads.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvMultiAdapter;
import cc.zuv.android.ui.adapter.ZuvMultiAdapterSupport;
import cc.zuv.android.ui.adapter.ZuvViewHolder;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.ResourceCache;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.result.ResourceDownloadedResult;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.HtmlParserUtil;
import cn.selrilia.android.widget.clistview.CListView;
import cn.selrilia.android.widget.swipelist.SwipeMenu;
import cn.selrilia.android.widget.swipelist.SwipeMenuCreator;
import cn.selrilia.android.widget.swipelist.SwipeMenuItem;
import cn.selrilia.android.widget.swipelist.SwipeMenuListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CResourceDownloadActivity extends CBaseFragmentActivity {

	private static final Logger logger = LoggerFactory.getLogger(CResourceDownloadActivity.class);
	
	private SwipeMenuListView lv_resource;
	/**
	 * Built in prev but attached to the list only in rend, so prev must run first.
	 */
	private SwipeMenuCreator creator;
	
	private List<ResourceCache> list_items;
	private ResourceDownloadAdapter list_adapter;
	
	private CMessageView _messageview_;
	private TitleBar _titlebar_;
	private User m_user;
	
	/**
	 * True while no load is in flight; execute_postpager clears it, and render or
	 * destroy_postpager sets it again.
	 */
	private boolean m_is_loaded = true;
	/**
	 * Kept so destroy_postpager can cancel an in-flight load.
	 */
	private AsyncTask<Object, Void, ResourceDownloadedResult> task_getresdownloaded;
	
	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		
		setContentView(R.layout.activity_resource_download);
		
		final String resdownloadpath = mapp.getStoragePath("/cache/resource");
		logger.debug(resdownloadpath);
		setStopLoadDataOnPause(true);
		
		// If no user is returned, execute_postpager never starts a load and the list stays empty.
		m_user = mapp.getUser_2();
		logger.debug("user=" + m_user);
		
		// Every row gets exactly one swipe item: a red delete button 90 dp wide.
		creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(CResourceDownloadActivity.this);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                // Converts with the screen density, e.g. 90 dp at density 2.0 gives 180 px.
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.mipmap.icon_delete);
                menu.addMenuItem(deleteItem);
            }
		};
	}

	@Override
	public void find() {
		_titlebar_=(TitleBar)getView(R.id.title_bar);
		_messageview_ = (CMessageView)getView(R.id.loading);
		lv_resource=(SwipeMenuListView)getView(R.id.lv_resource);
	}

	@Override
	public void rend() {

		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(R.string.user_download);
	    _titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
	    
	    // The same list instance backs the adapter; the long-click handler indexes into it
	    // directly.
	    list_items = new ArrayList<ResourceCache>();
	    list_adapter = new ResourceDownloadAdapter(_context_, mapp, list_items);
	    lv_resource.setAdapter(list_adapter);
	    lv_resource.setMenuCreator(creator);
	    lv_resource.setCanLoadMore(false);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(clickListener);
		
		// Pull-to-refresh reloads from the database; it is ignored while a load is already
		// running.
		lv_resource.setOnRefreshListener(new CListView.OnRefreshListener() {
			 		            
			@Override
			public void onRefresh() {
				execute_postpager();
			}
		 });
		 
		// step 2. listener item click event
		lv_resource.setOnItemClickListener(itemClickListener);
		
		// step 3. listener item long click event
		lv_resource.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are one ahead of list_items, so position 0 maps to no item and is
				// skipped; position 3 deletes list_items index 2. Returning true consumes the long
				// press.
				if (position-1>=0) {
					ResourceCache item = list_items.get(position-1);
					proc_del(item);
				}
			
				return true;
			}
		});
	}

	@Override
	public void post() {
		// Set before the first load so the listener has a view to show its messages in.
		lstn_getresdownloaded.setMessageView(_messageview_);
		execute_postpager();
	}
	
	@Override
	public void _destroy() {
		super._destroy();
		// Cancels any running load and re-arms m_is_loaded, so a later execute_postpager can
		// start.
		destroy_postpager();
	}
	
	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		// Same cancellation as on destroy, so loading can restart cleanly afterwards.
		destroy_postpager();
	}
	
	
	private int dp2px(int dp) {
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	/**
	 * Shows a cancel/confirm dialog; only the confirm button deletes, and only for a non-null
	 * item.
	 */
	private void proc_del(final ResourceCache resitem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除下载");
		builder.setMessage("您要删除该下载吗？");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (resitem != null) {
					
					final String resdownloadpath = mapp.getStoragePath("/cache/resource" + File.separator);
					
					// The directory is localPath up to its last separator, e.g. "12/index.html"
					// gives "<cache>/12". localPath must contain a separator, or substring throws
					// on index -1.
					File del_dir = new File(resdownloadpath + File.separator + resitem.getLocalPath().substring(0, resitem.getLocalPath().lastIndexOf(File.separator)));
					// A directory that is already gone counts as deleted.
					boolean isDelSuccess = !del_dir.exists() || HtmlParserUtil.deleteDir(del_dir);
					logger.info("删除资源"+resitem.getResId()+"的缓存目录成功?"+isDelSuccess);
					// The database row is dropped only after the directory is gone. If
					// deletion fails, the row stays and the item will reappear.
					if (isDelSuccess) {
						// Rows are removed by both resource id and user id, so other users' copies
						// of the same resource keep their rows.
						mapp.DbDrop(ResourceCache.class, "resId="+resitem.getResId()+ " and userId=" + m_user.getUserId());
						logger.info("删除缓存"+resitem.getResId()+"成功");
					} else {
						logger.info("删除缓存"+resitem.getResId()+"失败");						
					}
					
					// Reloads whether or not deletion worked, so the list matches the database.
					execute_postpager();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Starts a load only when none is running and a user is known; otherwise the call does
	 * nothing.
	 */
	protected void execute_postpager() {
		if (m_is_loaded) {
			if (m_user != null) {
				m_is_loaded = false;
				task_getresdownloaded = new ProviderConnector<ResourceDownloadedResult>(_context_, lstn_getresdownloaded).execute();
			}
		}
	}
	
	protected void destroy_postpager() {
		if (task_getresdownloaded != null) {
			// Logs whether the task was still running before it is cancelled.
			logger.debug("runing : " + (task_getresdownloaded.getStatus() == AsyncTask.Status.RUNNING));
    		task_getresdownloaded.cancel(true);
		}
		m_is_loaded = true;
	}
	
	/**
	 * Collects image file names from a directory, matching .png, .jpg, .jpeg and .bmp in any case.
	 * A missing or empty directory gives an empty list. With at least maxCount images it returns
	 * the first maxCount; with fewer it returns only the first. With maxCount 3, five images give
	 * three names and two images give one. The order is whatever File.list returns.
	 */
	private List<String> getDirectorImgs(int maxCount, String dirPath) {
		List<String> pics = new ArrayList<String>();
		
		File dir = new File(dirPath);
		
		String[] imgs = dir.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				String lowernamme = filename.toLowerCase(Locale.getDefault());
				return lowernamme.endsWith(".png") 
						|| lowernamme.endsWith(".jpg") 
						|| lowernamme.endsWith(".jpeg") 
						|| lowernamme.endsWith(".bmp");
			}
		});
		
		if (!(imgs == null || imgs.length == 0)) {
			
			if (imgs.length < maxCount) {
				pics.add(imgs[0]);
			} else {
				for (int i = 0; i < maxCount; i++) {
					pics.add(imgs[i]);
				};
			}
		}
		
		return pics;
	}
	
	/**
	 * Chooses one of two row layouts per item from the number of pictures found, and decodes
	 * thumbnails from disk on every bind.
	 */
	private class ResourceDownloadAdapter extends ZuvMultiAdapter<ResourceCache> implements MainerConfig {
		private Context _context_;
		private MainerApplication _mapp_;
		private List<ResourceCache> _itemdata_;
		private int item_img_width;
		private int item_img_height;
		
		private int item_img_height_special;
		private int item_img_width_special;

		public ResourceDownloadAdapter(Context context, MainerApplication mapp, List<ResourceCache> itemdata) {
			
			super(context, itemdata, new ZuvMultiAdapterSupport<ResourceCache>() {
				
				@Override
				public int getLayoutId(int position, ResourceCache item) {
					// Three or more pictures select the three-image layout; anything else uses the
					// single-icon layout.
					return item.getPics().size()>=3 ? R.layout.resource_item_img : R.layout.resource_item_txt_video;
				}

				@Override
				public int getViewTypeCount() {
					// The view types returned below, 1 and 2, must stay below this count.
					return 3;
				}

				@Override
				public int getItemViewType(int postion, ResourceCache item) {
					// Must stay consistent with getLayoutId so recycled views always match their
					// layout.
					return item.getPics().size()>=3 ? 2 : 1;
				}
			});
			
			_context_ = context;
			_mapp_ = mapp;
			_itemdata_ = itemdata;
			item_img_width = _context_.getResources().getDimensionPixelSize(R.dimen.resource_index_list_item_image_width);
			item_img_height = _context_.getResources().getDimensionPixelSize(R.dimen.resource_index_list_item_image_height);
			
			item_img_height_special = _context_.getResources().getDimensionPixelSize(R.dimen.resource_index_list_height);
			// The special width is derived from the height, e.g. a 100 px height gives 250 px.
			item_img_width_special = (int) (item_img_height_special * 2.5);
		}

		@Override
		public void convert(ZuvViewHolder holder, ResourceCache item) {
			
			List<String> pics = item.getPics();
			
			switch (holder.getLayoutId()) {
			case R.layout.resource_item_img:
				{
					holder.setText(R.id.item_bottom_title, item.getTitle());
					
					holder.setText(R.id.item_top_level, item.getTopLevel());
					holder.setBackgroundResource(R.id.item_top_level, getTypeTagBgResId(item.getTopLevel()));
					
					// The getLayoutId check guarantees at least three entries here.
					String pic1 = pics.get(0);
					String pic2 = pics.get(1);
					String pic3 = pics.get(2);
					
					// Each thumbnail is loaded from the resource's cache directory and downsampled
					// toward the configured item size.
					Bitmap bitmap1 = getImgFromSDCard(mapp.getStoragePath("/cache/resource")+File.separator + item.getLocalPath().substring(0, item.getLocalPath().lastIndexOf(File.separator)), pic1, item_img_width, item_img_height);
					holder.setImageBitmap(R.id.item_bottom_img1, bitmap1);
					
					Bitmap bitmap2 = getImgFromSDCard(mapp.getStoragePath("/cache/resource")+File.separator + item.getLocalPath().substring(0, item.getLocalPath().lastIndexOf(File.separator)), pic2, item_img_width, item_img_height);
					holder.setImageBitmap(R.id.item_bottom_img2, bitmap2);
					
					Bitmap bitmap3 = getImgFromSDCard(mapp.getStoragePath("/cache/resource")+File.separator + item.getLocalPath().substring(0, item.getLocalPath().lastIndexOf(File.separator)), pic3, item_img_width, item_img_height);
					holder.setImageBitmap(R.id.item_bottom_img3, bitmap3);
				}
				break;
			case R.layout.resource_item_txt_video:
				{
					holder.setText(R.id.item_bottom_title, item.getTitle());
					
					holder.setText(R.id.item_top_level, item.getTopLevel());
					holder.setBackgroundResource(R.id.item_top_level, getTypeTagBgResId(item.getTopLevel()));
					
					String iconfile;
					
					if (pics != null && !pics.isEmpty()) {
						iconfile = pics.get(0);
					} else {
						iconfile = "drawable://2130903219";
					}
					
					if (!iconfile.startsWith("drawable://")) {
						Bitmap bitmap = getImgFromSDCard(mapp.getStoragePath("/cache/resource")+"/" + item.getLocalPath().substring(0, item.getLocalPath().lastIndexOf("/")), iconfile, item_img_width, item_img_height);
						holder.setImageBitmap(R.id.item_bottom_img, bitmap);
					} else {
						holder.setImageResource(_container_, R.id.item_bottom_img, iconfile);
					}
				}
				break;
			default:
				break;
			}
			
		}
		
		/**
		 * Maps a type label to its tag background by comparing it with localized type strings. The
		 * experience-sharing and news types share one drawable, and an unknown or null label gets
		 * the default one.
		 */
		public int getTypeTagBgResId(String typeName) {
			int i = R.drawable.bg_res_tag_jingyan;
			if (_context_.getString(R.string.resource_type_jiankanganquan).equals(typeName)) {
				i = R.drawable.bg_res_tag_jiankanganquan;
			} else if (_context_.getString(R.string.resource_type_huodong).equals(typeName)) {
				i = R.drawable.bg_res_tag_huodong;
			} else if (_context_.getString(R.string.resource_type_jiaoan).equals(typeName)) {
				i = R.drawable.bg_res_tag_jiaoan;
			} else if (_context_.getString(R.string.resource_type_huanchuang).equals(typeName)) {
				i = R.drawable.bg_res_tag_huanchuang;
			} else if (_context_.getString(R.string.resource_type_qujiao).equals(typeName)) {
				i = R.drawable.bg_res_tag_qujiao;
			} else if (_context_.getString(R.string.resource_type_sucai).equals(typeName)) {
				i = R.drawable.bg_res_tag_sucai;
			} else if (_context_.getString(R.string.resource_type_jingyanfenxiang).equals(typeName) ||
					_context_.getString(R.string.resource_type_zixun).equals(typeName)) {
				i = R.drawable.bg_res_tag_jingyan;
			} else {
				i = R.drawable.bg_res_tag_default;
			}
			return i;
		}

		/**
		 * Decodes in two passes: bounds only, then a sampled decode. Returns null when the file is
		 * missing or cannot be decoded.
		 */
		private Bitmap getImgFromSDCard(String path, String photoName, int width, int height) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			String filePath = path +"/"+ photoName;
			BitmapFactory.decodeFile(filePath, options);
			// When the bounds pass fails, outWidth and outHeight are -1, so the sample size stays
			// 1.
			options.inSampleSize = calculateInSampleSize(options, width, height);
			
			options.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeFile(filePath, options);
			
			if (bm == null) {
				return null;
			}
			
			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream();
				// The bitmap is compressed into a memory stream and the stream is closed; the
				// decoded bitmap is what gets returned.
				bm.compress(Bitmap.CompressFormat.JPEG, 30, baos);
			} finally {
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
			
			return bm;
		}

		/**
		 * Uses the larger of the rounded height and width ratios, so the larger overshoot decides
		 * the reduction. Example: a 1200x800 image with a 200x150 target gives round(5.33)=5 and
		 * round(6.0)=6, so the sample size is 6. Images within both limits keep 1.
		 */
		private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;
			
			if (height > reqHeight || width > reqWidth) {
				
				final int heightRatio = Math.round((float) height / (float) reqHeight);
				final int widthRatio = Math.round((float) width / (float) reqWidth);
				
				inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
			}
			
			return inSampleSize;
		}
	}
	
	private Listener<ResourceDownloadedResult> lstn_getresdownloaded = new Listener<ResourceDownloadedResult>() {

		@Override
		public void preload(Object... args) throws ZuvException {
		}

		@Override
		public ResourceDownloadedResult loading() throws ZuvException {
			
			// Starts with no data, so an empty database makes render show the no-data message.
			ResourceDownloadedResult result = new ResourceDownloadedResult();
			// m_user is non-null here because execute_postpager checks it before starting.
			List<ResourceCache> caches = mapp.DbLoadWhere(ResourceCache.class, "userId=" + m_user.getUserId());
			if (caches != null && !caches.isEmpty()) {
				result = new ResourceDownloadedResult();
				ResourceDownloadedResult.Data data = new ResourceDownloadedResult.Data();
				data.setItems(new ArrayList<ResourceCache>());
				result.setData(data);
				
				// Walks the rows in reverse of the order DbLoadWhere returns them.
				for (int i = caches.size()-1; i >= 0; i--) {
					ResourceCache cache = caches.get(i);
					// Picture names are re-read from disk on every load, so deleted or added files
					// show up after a refresh.
					List<String> pics = getDirectorImgs(3, mapp.getStoragePath("/cache/resource") + File.separator + cache.getLocalPath().substring(0, cache.getLocalPath().lastIndexOf(File.separator)));
					cache.setPics(pics);
					data.getItems().add(cache);
				}
				
				logger.debug("items="+data.getItems());
			}
			
			return result;
		}

		@Override
		public void render(ResourceDownloadedResult result) {
			if (result != null) {
				if(result.getData() != null && result.getData().getItems() != null && result.getData().getItems().size() > 0){
		    		list_adapter.clear();
					List<ResourceCache> list = result.getData().getItems();
					if (list != null && !list.isEmpty()) {
						for (ResourceCache cache : list) {
							list_adapter.add(cache);
						}
						list_adapter.notifyDataSetChanged();
					}
				} else {
					list_adapter.clear();
					list_adapter.notifyDataSetChanged();
					logger.debug("无数据");
					message("暂无数据");
				}
			}
			// The refresh header is always stopped and m_is_loaded always re-armed, whatever the
			// result, so later refreshes can run.
			lv_resource.onRefreshComplete();
        	// The message view is hidden only when rows are present.
        	if(list_adapter.getCount()>0){
        		hide();
        	}
        	m_is_loaded = true;
		}
		
	};

	/**
	 * Only the title bar's left button is handled; it closes the activity.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
				case R.id.title_left_btn:
					finish();
					break;
	
				default:
					break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// getItemAtPosition handles the list's position offset itself, unlike the long-click
			// handler's manual minus one.
			Object obj = parent.getItemAtPosition(position);
			if (obj != null) {
				ResourceCache res = (ResourceCache)obj;
				
				String url = "file://" + mapp.getStoragePath("/cache/resource") + File.separator + res.getLocalPath();
				ViewerShow(url, false, "", false, false, -1L, -1);
			}
		}
		
	};
	
}

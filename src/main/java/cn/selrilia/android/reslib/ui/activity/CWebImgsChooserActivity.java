/*
 * Lets the user pick up to eight camera images from device storage, upload them, and return the
 * server file names to the calling screen. A single-thread executor queries the media store off
 * the UI thread and posts the found paths to a handler, which fills the grid adapter. The upload
 * button copies the adapter's static selection into an array and runs an upload task through the
 * listener. The listener turns the server's replies into a comma-joined name string. Every outcome
 * reaches the handler as a message, and the handler closes the progress dialog, sets the activity
 * result and finishes.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.ViewRenderFragmentActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.ResultString;
import cn.selrilia.android.reslib.ui.adapter.ImgsAdapter;
import cn.selrilia.android.reslib.ui.result.UploadResult;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CWebImgsChooserActivity extends CBaseCommonActivity {
	private static final Logger logger = LoggerFactory.getLogger(CWebImgsChooserActivity.class);

	private static final int UPLOAD_FILE_REFRESH = 4165;
	/**
	 * Passed to the adapter as the selection limit; going past it triggers the toastMax callback.
	 */
	private static final int MAX_UPLOAD_COUNT = 8;

	private ProgressDialog mProgressDialog;
	private TitleBar _titlebar_;
	private Handler handler;
	private ScheduledExecutorService m_imgloader_service;
	private AsyncTask<Object, Void, ResultString> task_uploadfile;
	private ScheduledExecutorService m_upload_service;

	private List<String> m_imgs;
	private GridView m_gv_imgs;
	private ImgsAdapter m_imgs_adapter;
	private TextView m_tv_img_count;
	private TextView m_tv_selected_count;
	private String m_actionpath;
	private String m_method;

	/**
	 * Upload callbacks: preload stores the arguments, loading performs the blocking upload, and
	 * render posts the outcome to the handler.
	 */
	private Listener<ResultString> lstn_upload = new Listener<ResultString>() {
		
		private String _url_;
		private int _filetype_;
		private String[] _filepaths_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// The arguments must come in the order execute_uploadfile passes them: URL, integer
			// file type and path array; any other count fails with code 101.
			if(params==null||params.length!=3){
				throw new ZuvException("参数错误.", 101);
			}
			_url_=(String)params[0];
			_filetype_=(Integer)params[1];
			_filepaths_=(String[])params[2];
		}

		@Override
		public ResultString loading() throws ZuvException {
			// The only form field sent alongside the files is the file type.
			Map<String, Object> _para_ = new TreeMap<String, Object>();
			_para_.put("filetype", _filetype_);
			ProviderCaller<UploadResult> caller = mapp.getCaller();
			List<UploadResult> list = caller.upload_post(_url_, _para_, _filepaths_, UploadResult.class);
			ResultString result = new ResultString();
			if (list != null && list.size() > 0) {
				int listsize = list.size();
				// Names are joined with commas, and an entry whose data is null still keeps its
				// comma slot. For example, three results whose middle one has null data give
				// "a.jpg,,c.jpg".
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < listsize; i++) {
					UploadResult upload = list.get(i);
					if (upload.getData() != null) {
						sb.append(upload.getData().getFilename());
					}
					if (i < listsize - 1) {
						sb.append(",");
					}
				}
				result.setResult(1);
				result.setData(sb.toString());
			} else {
				// A null or empty reply list counts as failure, and render then reports failure
				// because the result is not 1.
				result.setResult(0);
			}
			return result;
		}

		@Override
		public void render(ResultString result) {
			if (result != null) {
				// 4161: upload succeeded, 4162: upload failed
				if (result.getResult() == 1&& result.getData() != null) {
					handler.obtainMessage(UPLOAD_FILE_SUCCESS,result.getData()).sendToTarget();
				} else {
					handler.obtainMessage(UPLOAD_FILE_FAIL).sendToTarget();
				}
			}
		}
	};

	private ImgsAdapter.ImgsChooserListener mChooseListener = new ImgsAdapter.ImgsChooserListener() {
		@Override
		public void toastMax(String msg) {
			toast(msg);
		}

		@Override
		public void refreshSelectedCount() {
			// The count is read from the adapter's static selection list, so it matches what
			// proc_upload will send.
			m_tv_selected_count.setText("已选中"+ ImgsAdapter.mSelectedImage.size()+"张");
		}
	};

	private View.OnClickListener clicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_left_btn:
				proc_back();
				break;
			case R.id.title_right_btn:
				proc_upload();
				break;
			}
		}
	};

	private ViewRenderHandlerListener handlerListener = new ViewRenderHandlerListener() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// Every closing path dismisses the progress dialog before finish(), and the chosen
			// result code tells the caller which outcome happened.
			case UPLOAD_FILE_FAIL: { // upload failed
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Intent intent = new Intent(_context_, CViewerActivity.class);
				setResult(UPLOAD_FILE_FAIL, intent);
				finish();
				break;
			}
			case UPLOAD_FILE_SUCCESS: { // upload succeeded
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				String obj = (String) message.obj;
				Intent intent = new Intent(_context_, CViewerActivity.class);
				// The caller receives the comma-joined server file names from the upload listener
				// under this key.
				intent.putExtra("image_paths", obj);
				setResult(UPLOAD_FILE_SUCCESS, intent);
				finish();
				break;
			}
			case UPLOAD_FILE_CANCEL: { // upload cancelled
				Intent intent = new Intent(_context_, CViewerActivity.class);
				setResult(UPLOAD_FILE_CANCEL, intent);
				finish();
				break;
			}
			case UPLOAD_FILE_REFRESH:
				if (message.obj != null) {
					// The adapter was built over this same list, so appending here and then
					// calling notifyDataSetChanged is enough to show the new images.
					m_imgs.addAll((List<String>) message.obj);
				}
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				m_tv_img_count.setText("共" + m_imgs_adapter.getCount() + "张");
				m_imgs_adapter.notifyDataSetChanged();
				break;
			case UPLOAD_FILE_START: { // upload started
				mProgressDialog = new ProgressDialog(_container_);
				mProgressDialog.setMessage("正在上传，请稍等......");
				// The dialog cannot be dismissed by the user, so it stays up until a success or
				// failure message closes it.
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the loader executor, so its results reach the UI only through the handler message at
	 * the end.
	 */
	private class LoadImgsTask implements Runnable {
		@Override
		public void run() {
			ContentResolver contentResolver = getContentResolver();
			List<String> found = new ArrayList<String>();
			String[] projection = { Images.Media._ID, Images.Media.DATA };
			String sortOrder = Images.Media.DATE_ADDED + " asc";
			// Only images whose stored path contains "Camera" are returned, oldest first by date
			// added.
			Cursor cursor = contentResolver.query(Images.Media.EXTERNAL_CONTENT_URI, projection, Images.Media.DATA + " like ?", new String[] { "%Camera%" }, sortOrder);
			if (cursor.moveToFirst()) {
				int index_id = cursor.getColumnIndex(Images.Media._ID);
				int index_data = cursor.getColumnIndex(Images.Media.DATA);
				while (true) {
					cursor.getInt(index_id);
					String image_path = cursor.getString(index_data);
					File file = new File(image_path);
					// Media-store rows can point at files that no longer exist, so only paths
					// present on disk are kept.
					if (file.exists()) {
						found.add(image_path);
					}
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
			cursor.close();
			handler.obtainMessage(UPLOAD_FILE_REFRESH, found).sendToTarget();
		}
	};

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_imgs_chooser);
		// 外来的数据
		Intent intent = getIntent();
		m_actionpath = intent.getStringExtra("action_url");
		m_method = intent.getStringExtra("method");
		logger.info("action="+m_actionpath+",method="+m_method);
	}

	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		m_gv_imgs = (GridView) getView(R.id.gv_imgs);
		m_tv_selected_count = (TextView) getView(R.id.id_selected_count);
		m_tv_img_count = (TextView) getView(R.id.id_total_count);
	}

	@Override
	public void rend() {
		// The handler must exist before loadImgs runs, because the loader task and upload
		// callbacks post to it; rend also relies on find having already set up the views.
		handler = new ViewRenderFragmentActivity.SafeHandler(_container_, handlerListener);

		_titlebar_.setVisibility(0, View.VISIBLE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_title_close);
		_titlebar_.setTitleText("选择图片");
		_titlebar_.setBtnRight("上传");

		m_tv_selected_count.setText("已选中0张");
		m_tv_img_count.setText("总共0张");
		m_imgs = new ArrayList<String>();

		m_imgs_adapter = new ImgsAdapter(_context_, m_imgs, R.layout.activity_imgs_item, MAX_UPLOAD_COUNT, mChooseListener);
		m_gv_imgs.setAdapter(m_imgs_adapter);

		loadImgs();
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(clicklistener);
		_titlebar_.setBtnRightOnclickListener(clicklistener);
	}

	@Override
	public void _destroy() {
		logger.info("destory");
		if (m_imgloader_service != null) {
			m_imgloader_service.shutdownNow();
		}
		// The selection list is static, so it is cleared here so that a later instance of this
		// activity does not start with these picks.
		if (null != m_imgs_adapter) {
			ImgsAdapter.mSelectedImage.clear();
		}
		if (m_imgs != null) {
			m_imgs.clear();
		}

		ImageLoader.getInstance(3, ImageLoader.Type.LIFO).clearLruCache();
		System.gc();
	}

	@Override
	public void post() {
	}

	private void loadImgs() {
		// A new load starts only if no loader is running, which prevents a second query and a
		// second progress dialog.
		if (m_imgloader_service == null || m_imgloader_service.isShutdown() || m_imgloader_service.isTerminated()) {
			mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);

			m_imgloader_service = Executors.newSingleThreadScheduledExecutor();
			// A zero delay makes the query start at once on the executor's single background
			// thread.
			m_imgloader_service.schedule(new LoadImgsTask(), 0, TimeUnit.SECONDS);
		}
	}

	private void proc_upload() {
		if (null == ImgsAdapter.mSelectedImage || ImgsAdapter.mSelectedImage.size() == 0) {
			toast("请至少选择一张图片");
			return;
		}
		List<String> uploads = ImgsAdapter.mSelectedImage;
		try {
			// Copies the static selection so that the upload works on a fixed array even if the
			// selection changes later.
			String[] imgs = new String[uploads.size()];
			for (int i = 0; i < uploads.size(); i++)
				imgs[i] = uploads.get(i);
			// The file type value 5 is passed through to preload and sent as the "filetype" form
			// field.
			execute_uploadfile(mapp.getFileURL("/file"), 5, imgs);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			handler.obtainMessage(UPLOAD_FILE_FAIL).sendToTarget();
		}
	}

	private void proc_back() {
		// A confirmation dialog appears only when something is selected; with no selection, the
		// activity cancels at once.
		if (ImgsAdapter.mSelectedImage.size() != 0) {
			new AlertDialog.Builder(this).setTitle("要取消上传吗？").setPositiveButton("取消上传", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message mess = new Message();
					mess.what = UPLOAD_FILE_CANCEL;
					mess.obj = "取消上传";
					handler.obtainMessage(UPLOAD_FILE_CANCEL, "取消上传").sendToTarget();
				}
			}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		} else {
			handler.obtainMessage(UPLOAD_FILE_CANCEL, "取消上传").sendToTarget();
		}
	}

	protected void execute_uploadfile(String url, int filetype, String[] filepaths) {
		// The start message is posted first, so the progress dialog is queued before the task can
		// report a result.
		handler.obtainMessage(UPLOAD_FILE_START).sendToTarget();
		task_uploadfile = new ProviderConnector<ResultString>(_context_, lstn_upload).execute(url, filetype, filepaths);
	}

	protected void destroy_uploadfile() {
		if (null != task_uploadfile) {
			// Passing true allows the running upload thread to be interrupted.
			task_uploadfile.cancel(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Only the first back-key event is handled here, and it is consumed by returning true;
		// repeats and other keys fall through to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			proc_back();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
}

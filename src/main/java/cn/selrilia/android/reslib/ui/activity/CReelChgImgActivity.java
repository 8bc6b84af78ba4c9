/*
 * Shows a bottom-anchored picker that offers camera capture, album selection or cancel, and
 * returns the chosen image paths to its caller. When the camera is picked, a JPEG path is built
 * and kept in a field before the capture intent starts, so onActivityResult can hand it back.
 * Album results come back from CImgsChooserActivity as a list and are passed on unchanged. Once
 * any child result arrives, whether OK or not, the activity finishes.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CReelChgImgActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CReelChgImgActivity.class);

	/**
	 * Request codes that tell the two child results apart in onActivityResult, so they must differ
	 * from each other.
	 */
	private static final int CHOOSE_PICTURE = 2087; // 系统相册
	private static final int TAKE_PICTURE = 2088; // 相机拍照

	private TextView btn_takepicture;
	private TextView btn_systemalbum;
	private TextView btn_cancel;

	/**
	 * Absolute path the camera was asked to write to. It is set just before capture starts and
	 * read when the result returns, so it stays null if capture never started.
	 */
	private String m_camera_pic_path;

	/**
	 * Count of images the caller already holds, taken from the "current_img_count" extra with a
	 * default of 0. It caps how many more can be picked from the album.
	 */
	private int m_current_img_count;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_reel_chgimg);
		m_current_img_count = getIntent().getIntExtra("current_img_count", 0);
	}

	@Override
	public void find() {
		btn_takepicture = (TextView) getView(R.id.btn_takepicture);
		btn_systemalbum = (TextView) getView(R.id.btn_systemalbum);
		btn_cancel = (TextView) getView(R.id.btn_cancel);
	}

	@Override
	public void bind() {
		btn_takepicture.setOnClickListener(onClickListener);
		btn_systemalbum.setOnClickListener(onClickListener);
		btn_cancel.setOnClickListener(onClickListener);
	}

	@Override
	public void rend() {

	}

	@Override
	public void post() {

	}

	@Override
	public void _destroy() {
		super._destroy();
	}

	@Override
	public void cancel_loaddata() {

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		View view = getWindow().getDecorView();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindowManager().updateViewLayout(view, lp);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			Intent intent = null;
			switch (requestCode) {
			case TAKE_PICTURE:
				// An empty path means no capture was launched from this instance, so nothing is
				// returned.
				if (StringUtils.NotEmpty(m_camera_pic_path)) {
					intent = new Intent(_context_, CReelEditActivity.class);
					intent.putExtra("takepic", m_camera_pic_path);
					setResult(8, intent);
				}
				break;
			case CHOOSE_PICTURE:
				if (data != null) {
					// The album chooser returns its selection under "imgs". A null or empty list
					// leaves the result unset.
					ArrayList<String> imgs = data.getStringArrayListExtra("imgs");
					if (imgs != null && !imgs.isEmpty()) {
						intent = new Intent(_context_, CReelEditActivity.class);
						intent.putStringArrayListExtra("sysimgs", imgs);
						setResult(9, intent);
					}
				}
				break;
			}
		}
		finish();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.btn_takepicture:
				String img_dir_path = mapp.getStoragePath("/cache/imgs");
				// Capture is offered only when the app storage path is non-empty. The directory is
				// created first so the camera has somewhere to write.
				if (StringUtils.NotEmpty(img_dir_path)) {
					File dir = new File(img_dir_path);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// The file name is the current time to the second plus ".jpg", so two captures
					// within the same second would get the same path.
					m_camera_pic_path = new StringBuilder().append(img_dir_path).append(File.separator)
							.append(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA)
									.format(new Date(System.currentTimeMillis())))
							.append(".jpg").toString();
					logger.debug("takephoto path=" + m_camera_pic_path);
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File out = new File(m_camera_pic_path);
					// The file Uri goes in EXTRA_OUTPUT so the camera app writes the full image to
					// that path rather than returning a thumbnail in the result Intent.
					Uri uri = Uri.fromFile(out);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, TAKE_PICTURE);
				}
				break;
			case R.id.btn_systemalbum:
				intent = new Intent(_context_, CImgsChooserActivity.class);
				intent.putExtra("class_from", this.getClass().getName());
				// Limits the album pick to 9 images in total; for example, with 3 already held the
				// chooser allows 6 more.
				intent.putExtra("max_chooser_count", 9 - m_current_img_count);
				CReelChgImgActivity.this.startActivityForResult(intent, CHOOSE_PICTURE);
				break;
			case R.id.btn_cancel:
				CReelChgImgActivity.this.finish();
				break;
			}
		}
	};

	/**
	 * Maps a Uri to a filesystem path. With no scheme or the file scheme, it returns the path
	 * part. With the content scheme, it returns the MediaStore DATA column of the first row. A
	 * null Uri, any other scheme or a failed query gives null.
	 */
	private String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri)
			return null;
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null)
			data = uri.getPath();
		else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					// getColumnIndex returns -1 when the column is absent, which leaves data null.
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}
}

/*
 * Lets the user pick up to nine local JPEG or PNG images from a grid, with a camera tile first,
 * and returns the chosen file paths to the caller. A LoaderManager cursor over the MediaStore
 * fills the grid through mLoaderCallback once post() starts it. selectedImages is the shared
 * selection state: the grid's check icons toggle it in place, the preview screen
 * (ImageLocalChooserActivity) replaces it via onActivityResult, and proc_confirm sends it back
 * under "images". The caller's "selectedCount" extra lowers how many more can be picked.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.ui.view.CLoadingProg;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.PlayerTimeUtils;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图片选择器
 */
public class ImageChooserActivity extends CBaseCommonActivity {
	private static final Logger logger = LoggerFactory.getLogger(ImageChooserActivity.class);
	/**
	 * Request codes let onActivityResult tell the camera result from the preview screen's result.
	 */
	private final static int TAKE_PICTURE = 0x767;
	private final static int SELECT_IMAGE = 0x777;
	/**
	 * Marker entry placed in the image list so the adapter draws the camera tile instead of
	 * loading a file.
	 */
	private static final String TAKEPICTURE = "takepicture";
	private static final int LOADER_ALL = 0;
	private static final int MAX_SELECTED_COUNT = 9;
	private TitleBar tb_chooser;
	private GridView gv_chooser;
	private CLoadingProg ld_chooser;
	private TextView tv_chooser_preview;
	private TextView tv_chooser_count;
	private TextView tv_chooser_complete;
	/**
	 * Number of images the caller already holds; the remaining capacity is MAX_SELECTED_COUNT
	 * minus this.
	 */
	private int selectedCount = 0;
	/**
	 * Paths the user has ticked, in tick order; read by the adapter, the counter, the preview
	 * screen and proc_confirm.
	 */
	private ArrayList<String> selectedImages;
	private ArrayList<String> allImages;
	private ZuvAdapter<String> madapter;
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Drops repeated taps that PlayerTimeUtils reports as a fast double click, so one tap
			// cannot open two screens.
			if (PlayerTimeUtils.isFastDoubleClick(v)) return;
			switch (v.getId()) {
			case R.id.title_left_btn:
			case R.id.title_right_btn:
				closeActivity();
				break;
			case R.id.tv_chooser_preview:
				if (selectedImages.size() == 0) {
					toast("请先选择图片");
					break;
				}
				// The selection is passed as both the image list and the selection, so the preview
				// pages through only the picked images, starting at the first.
				Intent p_intent = new Intent(_context_, ImageLocalChooserActivity.class);
				p_intent.putStringArrayListExtra("allImages", selectedImages);
				p_intent.putStringArrayListExtra("selectedImages", selectedImages);
				p_intent.putExtra("position", 0);
				startActivityForResult(p_intent, SELECT_IMAGE);
				break;
			case R.id.tv_chooser_complete:
				if (selectedImages.size() == 0) {
					toast("请先选择图片");
					break;
				}
				proc_confirm();
				break;
			}
		}
	};

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_imageschooser);
	}

	@Override
	public void find() {
		tb_chooser = (TitleBar) getView(R.id.title_bar);
		gv_chooser = (GridView) getView(R.id.gv_chooser);
		tv_chooser_preview = (TextView) getView(R.id.tv_chooser_preview);
		tv_chooser_count = (TextView) getView(R.id.tv_chooser_count);
		tv_chooser_complete = (TextView) getView(R.id.tv_chooser_complete);
		ld_chooser = (CLoadingProg) getView(R.id.loading);
	}

	@Override
	public void bind() {
		tb_chooser.setBtnLeftOnclickListener(onClickListener);
		tb_chooser.setBtnRightOnclickListener(onClickListener);
		gv_chooser.setOnItemClickListener(onItemClickListener);
		tv_chooser_preview.setOnClickListener(onClickListener);
		tv_chooser_complete.setOnClickListener(onClickListener);
	}

	@Override
	public void rend() {
		tb_chooser.setVisibility(View.VISIBLE, View.VISIBLE);
		tb_chooser.setTitleText("选择图片");
		tb_chooser.setBtnLeftImage(R.mipmap.public_title_back);
		tb_chooser.setBtnRight(getString(R.string._cancel_));
		ld_chooser.setText(getString(R.string.emotional_edit_sending));
		// With "selectedCount" 3 the counter starts at "0/6" and at most 6 images can be ticked.
		selectedCount = getIntent().getIntExtra("selectedCount", 0);
		tv_chooser_count.setText("0/" + (MAX_SELECTED_COUNT - selectedCount));
		selectedImages = new ArrayList<>();
		allImages = new ArrayList<>();
		madapter = new ZuvAdapter<String>(_context_, allImages, R.layout.item_imagechooser) {
			@Override
			public void convert(ZuvViewHolder holder, final String item) {
				// The marker tile hides the check icon, so it can never enter the selection.
				if (TAKEPICTURE.equals(item)) {
					holder.setImageResource(_container_, R.id.iv_chooser, R.mipmap.icon_takepicture);
					holder.setVisible(R.id.iv_chooser_check, false);
				} else {
					holder.setImageResource(_container_, R.id.iv_chooser, new File(item), R.mipmap.icon_em_default, R.mipmap.icon_em_default);
					// The icon is chosen from the field on each bind, so a list swapped in by
					// onActivityResult shows up after notifyDataSetChanged.
					int i = selectedImages.contains(item) ? R.mipmap.icon_picture_selected : R.mipmap.icon_picture_unselected;
					holder.setImageResource(_container_, R.id.iv_chooser_check, i);
					holder.setVisible(R.id.iv_chooser_check, true);
					holder.setOnClickListener(R.id.iv_chooser_check, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean check = selectedImages.contains(item);
							if (!check) {
								// Example: selectedCount 3 gives a limit of 6; with 6 already
								// ticked, a seventh tap only shows the toast and changes nothing.
								if (selectedImages.size() >= MAX_SELECTED_COUNT - selectedCount) {
									toast("最多只能选择" + (MAX_SELECTED_COUNT - selectedCount) + "张");
									return;
								}
								selectedImages.add(item);
								// Only this cell's icon is redrawn; the rest of the grid is not
								// rebound.
								holder.setImageResource(_container_, R.id.iv_chooser_check, R.mipmap.icon_picture_selected);
							} else {
								if (selectedImages.contains(item)) selectedImages.remove(item);
								holder.setImageResource(_container_, R.id.iv_chooser_check, R.mipmap.icon_picture_unselected);
							}
							tv_chooser_count.setText(selectedImages.size() + "/" + (MAX_SELECTED_COUNT - selectedCount));
						}
					});
				}
			}
		};
		gv_chooser.setAdapter(madapter);
	}

	@Override
	public void post() {
		// Starts the MediaStore query; results arrive in mLoaderCallback.onLoadFinished, which
		// rebuilds the adapter's list.
		getLoaderManager().initLoader(LOADER_ALL, null, mLoaderCallback);
	}

	@Override
	public void _destroy() {
		super._destroy();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through closeActivity so a non-empty selection asks for confirmation first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
		}
		return false;
	}

	private void closeActivity() {
		// An empty selection closes at once without a result; a null list, as before rend has run,
		// also takes the dialog branch.
		if (selectedImages != null && selectedImages.size() == 0) {
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(_container_);
			builder.setTitle("是否放弃已选操作?");
			builder.setPositiveButton(getString(R.string._determine_), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ImageChooserActivity.this.finish();
				}
			});
			builder.setNegativeButton(getString(R.string._cancel_), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results from either screen are ignored, leaving the current
		// selection as it was.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TAKE_PICTURE:
				// The image list is not reloaded here; the grid is only switched to stack from the
				// bottom if needed and then back to stacking from the top.
				if (!gv_chooser.isStackFromBottom()) gv_chooser.setStackFromBottom(true);
				gv_chooser.setStackFromBottom(false);
				break;
			case SELECT_IMAGE:
				ArrayList<String> m_selectedImages = data.getExtras().getStringArrayList("selectedImages");
				if (m_selectedImages != null) {
					// The returned list replaces the field object itself, and the counter is
					// recomputed against the same remaining limit.
					selectedImages = m_selectedImages;
					madapter.notifyDataSetChanged();
					tv_chooser_count.setText((selectedImages != null ? selectedImages.size() : "0") + "/" + (MAX_SELECTED_COUNT - selectedCount));
				}
				break;
			}
		}
	}

	private void proc_confirm() {
		// The caller receives the paths under "images" with RESULT_OK; this runs only after the
		// click handler has checked that the selection is not empty.
		Intent intent = new Intent();
		intent.putStringArrayListExtra("images", selectedImages);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the camera tile because the loader always puts the marker first.
			if (position == 0) {
				Intent c_intent = new Intent(_context_, CUserCameraActivity.class);
				c_intent.putExtra("localimageType", 803);
				startActivityForResult(c_intent, TAKE_PICTURE);
			} else {
				Intent intent = new Intent(_context_, ImageLocalChooserActivity.class);
				// Removing the marker shifts every photo down by one, so grid position p maps to
				// index p - 1 here; tapping position 5 opens the preview at index 4.
				ArrayList<String> mallImages = new ArrayList<String>();
				for (String imagePath : allImages) {
					if (TAKEPICTURE.equals(imagePath)) continue;
					mallImages.add(imagePath);
				}
				intent.putStringArrayListExtra("allImages", mallImages);
				intent.putStringArrayListExtra("selectedImages", selectedImages);
				intent.putExtra("position", position - 1);
				startActivityForResult(intent, SELECT_IMAGE);
			}
		}
	};
	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		// Later code uses these columns by index: 0 is the file path, 2 the date added, 3 the MIME
		// type and 4 the size.
		private final String[] IMAGE_PROJECTION = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Images.ImageColumns._ID };

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader cursorLoader = null;
			// Selects rows with a size above zero and a MIME type of image/jpeg or image/png,
			// newest first by date added; any other loader id returns null.
			if (id == LOADER_ALL)
				cursorLoader = new CursorLoader(_context_, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, IMAGE_PROJECTION[4] + ">0 AND ("
						+ IMAGE_PROJECTION[3] + "=? OR " + IMAGE_PROJECTION[3] + "=?)", new String[] { "image/jpeg", "image/png" }, IMAGE_PROJECTION[2] + " DESC");
			return cursorLoader;
		}

		private boolean fileExist(String path) {
			// Rows whose path is empty or whose file no longer exists on disk are skipped, so the
			// grid shows only readable files.
			return StringUtils.NotEmpty(path) && new File(path).exists();
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// A null cursor leaves the adapter untouched; an empty one leaves the camera tile alone.
			if (data != null) {
				ArrayList<String> mImages = new ArrayList<String>();
				// The marker is added first on every reload, keeping the camera tile at grid
				// position 0.
				mImages.add(TAKEPICTURE);
				if (data.moveToFirst()) do {
					String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
					if (fileExist(path)) mImages.add(path);
				} while (data.moveToNext());
				madapter.replaceAll(mImages);
				madapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};
}

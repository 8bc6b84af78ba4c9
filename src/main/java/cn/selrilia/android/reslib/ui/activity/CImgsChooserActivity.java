/*
 * Lets the user pick a capped number of JPEG or PNG images from the device's media store in a grid
 * and returns their file paths to the caller. A CursorLoader started in rend runs the query, and
 * onLoadFinished fills the adapter with rows whose file still exists. Each grid cell toggles its
 * path in m_selected_imgs. The confirm label shows the selected count over the available count and
 * is refreshed after every toggle and load. Confirming puts the chosen paths under the imgs extra
 * of a RESULT_OK result intent, while cancel or back finishes without setting a result.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import java.io.File;
import java.util.ArrayList;

public class CImgsChooserActivity extends CBaseCommonActivity {

	private static final int LOADER_ALL = 0;
	private static final int GRID_COLUMN_COUNT = 3;
	private static final int MAX_SELECTED_COUNT = 8;

	private TitleBar _titlebar_;
	private GridView m_gv_imgs;
	private TextView m_tv_confirm;

	private String m_class_from;
	private int m_max_chooser_count;
	private ZuvAdapter<ImageItem> m_imgs_adapter;
	/**
	 * Selected images are tracked by file path rather than by grid position, so the selection
	 * survives cell reuse and reloads.
	 */
	private ArrayList<String> m_selected_imgs;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		this.setContentView(R.layout.activity_images_chooser);

		this.m_selected_imgs = new ArrayList<String>();
		// Fully qualified class name of the calling screen, used only to build the result intent.
		this.m_class_from = this.getIntent().getStringExtra("class_from");
		// Cap on selections; falls back to 8 when the caller passes none.
		this.m_max_chooser_count = this.getIntent().getIntExtra("max_chooser_count", MAX_SELECTED_COUNT);
	}

	@Override
	public void find() {
		this._titlebar_ = this.getView(R.id.title_bar);
		this.m_gv_imgs = this.getView(R.id.gv_imgs);
		this.m_tv_confirm = this.getView(R.id.tv_confirm);
	}

	@Override
	public void rend() {
		// The left button is hidden and the right one is shown as cancel, which the click listener
		// maps to proc_back.
		this._titlebar_.setVisibility(View.GONE, View.VISIBLE);
		this._titlebar_.setBtnRight(R.string.cancel);
		this._titlebar_.setTitleText("选择图片");
		this.m_tv_confirm.setText("确定(0/0)");
		this.m_imgs_adapter = new ZuvAdapter<ImageItem>(this._context_, null, R.layout.activity_imgs_item) {
			@Override
			public void convert(ZuvViewHolder holder, final ImageItem item) {
				// The image and its check mark carry the same toggle, so tapping either one
				// selects or deselects the picture.
				holder.setOnClickListener(R.id.id_item_image, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (m_selected_imgs.contains(item.getImage_path())) {
							m_selected_imgs.remove(item.getImage_path());
							holder.setImageResource(_container_, R.id.id_item_select, R.mipmap.icon_picture_unselected);
						} else {
							// Adds only below the cap; e.g. with a cap of 8 and 8 already chosen,
							// a ninth tap just shows a toast and leaves the list unchanged.
							if (m_selected_imgs.size() < m_max_chooser_count) {
								m_selected_imgs.add(item.getImage_path());
								holder.setImageResource(_container_, R.id.id_item_select, R.mipmap.icon_picture_selected);
							} else {
								toast("最多只能选择" + m_max_chooser_count + "张");
							}
						}
						// The label reads selected/available, e.g. 3 picked out of 40 listed
						// images gives 确定(3/40).
						m_tv_confirm.setText(String.valueOf("确定(" + m_selected_imgs.size() + "/" + m_imgs_adapter.getCount() + ")"));
					}
				});
				holder.setOnClickListener(R.id.id_item_select, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (m_selected_imgs.contains(item.getImage_path())) {
							m_selected_imgs.remove(item.getImage_path());
							holder.setImageResource(_container_, R.id.id_item_select, R.mipmap.icon_picture_unselected);
						} else {
							if (m_selected_imgs.size() < m_max_chooser_count) {
								m_selected_imgs.add(item.getImage_path());
								holder.setImageResource(_container_, R.id.id_item_select, R.mipmap.icon_picture_selected);
							} else {
								toast("最多只能选择" + m_max_chooser_count + "张");
							}
						}
						m_tv_confirm.setText(String.valueOf("确定(" + m_selected_imgs.size() + "/" + m_imgs_adapter.getCount() + ")"));
					}
				});
				holder.setImageResource(_container_, R.id.id_item_image, new File(item.getImage_path()), R.mipmap.icon_res_default, R.mipmap.icon_res_default);
				// The mark is recomputed from m_selected_imgs on every bind, so a reused cell
				// never shows the previous item's state.
				holder.setImageResource(_container_, R.id.id_item_select, m_selected_imgs.contains(item.getImage_path()) ? R.mipmap.icon_picture_selected : R.mipmap.icon_picture_unselected);
			}
		};
		this.m_gv_imgs.setAdapter(this.m_imgs_adapter);
		// Starts the media query only after the adapter exists, since onLoadFinished writes into
		// it.
		this.getLoaderManager().initLoader(LOADER_ALL, null, this.mLoaderCallback);
	}

	@Override
	public void bind() {
		this._titlebar_.setBtnLeftOnclickListener(this.clicklistener);
		this._titlebar_.setBtnRightOnclickListener(this.clicklistener);
		this.m_tv_confirm.setOnClickListener(this.clicklistener);
	}

	@Override
	public void post() {
	}

	@Override
	public void _destroy() {
		if (this.m_imgs_adapter != null) {
			this.m_imgs_adapter.clear();
			this.m_imgs_adapter.notifyDataSetChanged();
		}
	}

	private View.OnClickListener clicklistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.title_right_btn:// 返回
					proc_back();
					break;
				case R.id.tv_confirm:
					proc_confirm();
					break;
			}
		}
	};

	private void proc_back() {
		this.finish();
	}

	private void proc_confirm() {
		// Confirming with nothing selected only shows a toast and keeps the screen open.
		if (!this.m_selected_imgs.isEmpty()) {
			Intent intent = null;
			try {
				intent = new Intent(this._context_, Class.forName(this.m_class_from));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			// Paths are returned in the order they were tapped, as stored in m_selected_imgs.
			intent.putStringArrayListExtra("imgs", this.m_selected_imgs);
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		} else {
			this.toast("请至少选择一张图片");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Only the first back-key event is handled here, finishing like cancel with no result;
		// repeats and other keys get the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			this.proc_back();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

		// Column order matters: index 0 is the file path, 2 the date added, 3 the MIME type, 4 the
		// size and 5 the row id, as used by the query and the cursor reads.
		private final String[] IMAGE_PROJECTION = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media._ID };

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader cursorLoader = null;
			if (id == LOADER_ALL) {
				// Non-empty JPEG and PNG images, newest first
				cursorLoader = new CursorLoader(_context_,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, IMAGE_PROJECTION[4] + ">0 AND (" + IMAGE_PROJECTION[3] + "=? OR " + IMAGE_PROJECTION[3] + "=?)", new String[] { "image/jpeg",
						"image/png" },
						IMAGE_PROJECTION[2] + " DESC");
			}
			return cursorLoader;
		}

		private boolean fileExist(String path) {
			return StringUtils.NotEmpty(path) && new File(path).exists();
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// A null or empty cursor leaves the grid and the label as they were, so on a first
			// load with no matches the label stays at 确定(0/0).
			if (data != null && data.getCount() > 0) {
				// Cleared first, so a reloaded cursor replaces the grid instead of duplicating it.
				m_imgs_adapter.clear();
				data.moveToFirst();
				// 这里需要注意的是，某些情况下，图片文件可能已经被删了，但图片索引表还没有更新，会导致出现路径不存在的图片名称
				do {
					String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
					int id = data.getInt(data.getColumnIndexOrThrow(IMAGE_PROJECTION[5]));
					if (this.fileExist(path)) {
						m_imgs_adapter.add(new ImageItem(id, path));
					}
				} while (data.moveToNext());
				// The selected count is shown here, with the total counting only rows whose
				// file exists.
				m_tv_confirm.setText(String.valueOf("确定(" + m_selected_imgs.size() + "/" + m_imgs_adapter.getCount() + ")"));
				m_imgs_adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	/**
	 * One media-store row with its id and file path; equality and hash use only the id, so two
	 * items with the same id match even if their paths differ.
	 */
	public static class ImageItem {
		private int image_id;
		private String image_path;

		public ImageItem(int image_id, String image_path) {
			this.image_id = image_id;
			this.image_path = image_path;
		}

		public String getImage_path() {
			return this.image_path;
		}

		@Override
		public int hashCode() {
			return this.image_id;
		}

		@Override
		public boolean equals(Object o) {
			boolean iseq = false;
			if (o != null && o instanceof ImageItem) {
				ImageItem i_item = (ImageItem) o;
				if (i_item.image_id == this.image_id)
					iseq = true;
			}
			return iseq;
		}
	}
}

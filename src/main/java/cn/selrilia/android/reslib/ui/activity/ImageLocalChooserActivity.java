/*
 * Full-screen pager that previews a list of local image paths and lets the user tick or untick
 * each one, up to nine in total. The caller supplies "allImages", "selectedImages" and a starting
 * "position"; the PagerAdapter built in rend reads these lists, and each page's check icon changes
 * selectedImages in place. The confirm button returns the list as "selectedImages" inside a Bundle
 * with RESULT_OK, which is the key ImageChooserActivity reads. Leaving by back never sets a
 * result, and after any toggle it first asks for confirmation.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.ui.view.HackyViewPager;
import cn.selrilia.android.reslib.utility.PlayerTimeUtils;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.photoview.PhotoView;

/**
 * 图片选择器-预览本地图片
 */
public class ImageLocalChooserActivity extends CBaseCommonActivity {
	private static final Logger logger = LoggerFactory.getLogger(ImageLocalChooserActivity.class);
	/**
	 * Set on any tick or untick, even one that is later undone, and never cleared; closeActivity
	 * uses it to decide whether to confirm.
	 */
	private boolean changestate = false;
	private static final int MAX_SELECTED_COUNT = 9;
	private HackyViewPager hk_lchooser;
	private TextView tv_lchooser_checked;
	private TextView tv_lchooser_number;
	private TextView tv_lchooser_determine;
	private ArrayList<String> selectedImages;
	private ArrayList<String> allImages;
	private int mposition;
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (PlayerTimeUtils.isFastDoubleClick(v)) return;
			switch (v.getId()) {
			case R.id.tv_lchooser_determine:
				// The list is wrapped in a Bundle so the caller can read it through
				// data.getExtras().
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("selectedImages", selectedImages);
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			}
		}
	};
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Kept in sync with the visible page; the counter is one-based, so page index 2 of 10
			// shows "3/10".
			mposition = position;
			tv_lchooser_number.setText((position + 1) + "/" + allImages.size());
		}
	};

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_localimages_chooser);
	}

	@Override
	public void find() {
		hk_lchooser = (HackyViewPager) getView(R.id.hk_lchooser);
		tv_lchooser_checked = (TextView) getView(R.id.tv_lchooser_checked);
		tv_lchooser_number = (TextView) getView(R.id.tv_lchooser_number);
		tv_lchooser_determine = (TextView) getView(R.id.tv_lchooser_determine);
	}

	@Override
	public void bind() {
		hk_lchooser.setOnPageChangeListener(onPageChangeListener);
		tv_lchooser_determine.setOnClickListener(onClickListener);
	}

	@Override
	public void rend() {
		// Missing extras fall back to empty lists, so the counts and the adapter never see null.
		allImages = getIntent().getStringArrayListExtra("allImages");
		selectedImages = getIntent().getStringArrayListExtra("selectedImages");
		mposition = getIntent().getIntExtra("position", 0);
		if (allImages == null) allImages = new ArrayList<String>();
		if (selectedImages == null) selectedImages = new ArrayList<String>();
		// The "已选" counter uses the fixed limit of nine and does not read any count the caller
		// already holds.
		tv_lchooser_checked.setText("已选 " + selectedImages.size() + "/" + MAX_SELECTED_COUNT);
		tv_lchooser_number.setText((mposition + 1) + "/" + allImages.size());
		hk_lchooser.setIsShowIndicator(false);
		// Two pages on each side stay instantiated, so instantiateItem can run for pages that are
		// not yet visible; each check icon reflects the selection at the moment its page is built.
		hk_lchooser.setOffscreenPageLimit(2);
		PagerAdapter madapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return allImages != null ? allImages.size() : 0;
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				View view = getLayoutInflater().inflate(R.layout.item_localimages_chooser, container, false);
				PhotoView photoView = (PhotoView) view.findViewById(R.id.pv_lchooser);
				// The path is captured per page, so the click handler below toggles exactly the
				// image shown on that page.
				String img = allImages.get(position);
				logger.debug("[img]=" + img);
				Glide.with(_container_).load(new File(img)).error(R.mipmap.icon_res_default).into(photoView);
				ImageView iv_check = (ImageView) view.findViewById(R.id.iv_lchooser_check);
				int i = selectedImages.contains(img) ? R.mipmap.icon_picture_selected : R.mipmap.icon_picture_unselected;
				Glide.with(_container_).load(i).placeholder(R.mipmap.icon_picture_unselected).error(R.mipmap.icon_picture_unselected).into(iv_check);
				iv_check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean check = selectedImages.contains(img);
						if (!check) {
							// With nine already ticked, another tick only shows the toast and
							// leaves the selection and changestate unchanged.
							if (selectedImages.size() >= MAX_SELECTED_COUNT) {
								toast("最多只能选择" + MAX_SELECTED_COUNT + "张");
								return;
							}
							changestate = true;
							selectedImages.add(img);
							Glide.with(_container_).load(R.mipmap.icon_picture_selected).error(R.mipmap.icon_picture_selected).into((ImageView) v);
						} else {
							changestate = true;
							if (selectedImages.contains(img)) selectedImages.remove(img);
							Glide.with(_container_).load(R.mipmap.icon_picture_unselected).error(R.mipmap.icon_picture_unselected).into((ImageView) v);
						}
						tv_lchooser_checked.setText("已选 " + selectedImages.size() + "/" + MAX_SELECTED_COUNT);
					}
				});
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				logger.debug("destroyItem:" + position);
				// The pager asks to remove pages that fall outside the offscreen limit; the view
				// object returned by instantiateItem is removed here.
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so an identity check is
				// enough.
				return view == object;
			}
		};
		hk_lchooser.setAdapter(madapter);
		// Must follow setAdapter, because before that the pager has no pages to move to.
		hk_lchooser.setCurrentItem(mposition);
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
		super.cancel_loaddata();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
		}
		return false;
	}

	private void closeActivity() {
		// Without changes the screen closes straight away; otherwise the dialog's positive button
		// finishes without setting a result, and the caller's selection stays as it was.
		if (!changestate) {
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(_container_);
			builder.setTitle("是否放弃已选操作?");
			builder.setPositiveButton(getString(R.string._determine_), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ImageLocalChooserActivity.this.finish();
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

}

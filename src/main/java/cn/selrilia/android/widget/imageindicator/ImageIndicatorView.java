/*
 * Hosts a ViewPager whose pages come from viewList, with a row of dot ImageViews below it. show
 * copies the list, gives each page a click listener that knows its index, and sets a new adapter
 * over the copy. It also rebuilds one dot per page. The page change listener and rendIndicator
 * keep the dot for the current page lit. showNext is the method AutoPlayManager uses to advance
 * pages.
 */
package cn.selrilia.android.widget.imageindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import cn.selrilia.android.reslib.R;

/**
 * 横向翻页的图片(或任意视图)组, 下方一排圆点指示当前页.
 * 调用者往 getViewList() 里放页面, 再 show() 按它重建.
 */
public class ImageIndicatorView extends FrameLayout {

	public interface OnItemClickListener {
		void OnItemClick(View view, int position);
	}

	private final List<View> viewList = new ArrayList<View>();
	private final ViewPager viewPager;
	private final LinearLayout indicatorLayout;
	/**
	 * Read only in show, so it must be set before show to take effect.
	 */
	private int indicateStyle;
	private OnItemClickListener onItemClickListener;

	public ImageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.widget_imageindicator, this);
		viewPager = (ViewPager) findViewById(R.id.widget_imageindicator_pager);
		indicatorLayout = (LinearLayout) findViewById(R.id.widget_imageindicator_dots);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				rendIndicator(position);
			}
		});
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		onItemClickListener = l;
	}

	/**
	 * @param style 1: 页面下方一排圆点 (调用者都用它); 其他值不显示指示
	 */
	public void setIndicateStyle(int style) {
		indicateStyle = style;
	}

	public List<View> getViewList() {
		return viewList;
	}

	public void addViewItem(View view) {
		viewList.add(view);
	}

	public void show() {
		// The adapter works on this copy, so changes to viewList after show appear only after the
		// next show.
		final List<View> pages = new ArrayList<View>(viewList);
		for (int i = 0; i < pages.size(); i++) {
			final int position = i;
			View page = pages.get(i);
			// AdapterView 不许 setOnClickListener, 其条目自有点击
			if (!(page instanceof AdapterView)) {
				// position is captured per page, so the listener reports the page's index as of
				// this show.
				page.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onItemClickListener != null) {
							onItemClickListener.OnItemClick(v, position);
						}
					}
				});
			}
		}
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = pages.get(position);
				// A page may still have a parent from an earlier adapter, and a view can have only
				// one parent, so it is detached first.
				if (page.getParent() != null) {
					((ViewGroup) page.getParent()).removeView(page);
				}
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});

		// Dots are sized and spaced from dimension resources, with the margin on both sides of
		// each dot.
		int size = getResources().getDimensionPixelSize(R.dimen.widget_imageindicator_dot_size);
		int margin = getResources().getDimensionPixelSize(R.dimen.widget_imageindicator_dot_margin);
		indicatorLayout.removeAllViews();
		for (int i = 0; i < pages.size(); i++) {
			ImageView dot = new ImageView(getContext());
			dot.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(margin, 0, margin, 0);
			indicatorLayout.addView(dot, lp);
		}
		// A single page gets no dots, even with style 1.
		indicatorLayout.setVisibility(indicateStyle == 1 && pages.size() > 1 ? View.VISIBLE : View.GONE);
		// A fresh adapter starts at page 0, so the dots are drawn for page 0 here.
		rendIndicator(0);
	}

	/**
	 * 翻到下一页, 末页之后回到首页 (AutoPlayManager 用).
	 */
	void showNext() {
		int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		if (count > 1) {
			int next = (viewPager.getCurrentItem() + 1) % count;
			// With 3 pages, the page after page 2 is 0, which is set without animation so the
			// pager jumps back instead of scrolling across every page.
			viewPager.setCurrentItem(next, next != 0);
		}
	}

	private void rendIndicator(int position) {
		// The dot at position is lit and every other dot is dimmed.
		for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
			((ImageView) indicatorLayout.getChildAt(i)).setImageResource(
					i == position ? R.mipmap.widget_imageindicator_dot_on : R.mipmap.widget_imageindicator_dot_off);
		}
	}
}

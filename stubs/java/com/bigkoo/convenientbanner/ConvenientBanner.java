/*
 * Stand-in for the ConvenientBanner library's banner view (com.bigkoo:convenientbanner): a
 * ViewPager of pages made by a holder creator from a data list, with a row of page indicators
 * (normal and focused images) at the bottom. Pages loop round unless looping is turned off. The
 * banner turns pages only as the user swipes: automatic turning is never started.
 */
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;

import java.util.ArrayList;
import java.util.List;

public class ConvenientBanner<T> extends FrameLayout
{
	public enum PageIndicatorAlign
	{
		/**
		 * Only centring is offered here, whereas the library's enum also has left and right
		 * alignments.
		 */
		CENTER_HORIZONTAL(Gravity.CENTER_HORIZONTAL);

		final int gravity;

		PageIndicatorAlign(int gravity)
		{
			this.gravity = gravity;
		}
	}

	private static final int LOOP_ROUNDS = 200;

	private final ViewPager pager;
	private final LinearLayout indicators;
	private CBViewHolderCreator<? extends Holder<T>> creator;
	private List<T> datas = new ArrayList<>();
	private int[] indicatorids;
	private boolean canloop = true;

	public ConvenientBanner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		pager = new ViewPager(context);
		pager.setId(View.generateViewId());
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicators = new LinearLayout(context);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
		params.bottomMargin = dp(10);
		addView(indicators, params);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position)
			{
				focus(position % datas.size());
			}
		});
	}

	public void setCanLoop(boolean canloop)
	{
		this.canloop = canloop;
		if (creator != null)
		{
			setPages(creator, datas);
		}
	}

	/**
	 * Automatic turning is never started, so the pages already stand still.
	 */
	public void stopTurning()
	{
	}

	/**
	 * The indicator images: {normal, focused}.
	 */
	public void setPageIndicator(int[] indicatorids)
	{
		this.indicatorids = indicatorids;
		bindIndicators();
	}

	public void setPageIndicatorAlign(PageIndicatorAlign align)
	{
		((LayoutParams) indicators.getLayoutParams()).gravity = Gravity.BOTTOM | align.gravity;
		indicators.requestLayout();
	}

	public void setPages(CBViewHolderCreator<? extends Holder<T>> creator, List<T> datas)
	{
		this.creator = creator;
		this.datas = datas;
		pager.setAdapter(new Pages());
		pager.setCurrentItem(looping() ? LOOP_ROUNDS / 2 * datas.size() : 0, false);
		bindIndicators();
	}

	private boolean looping()
	{
		return canloop && datas.size() > 1;
	}

	private void bindIndicators()
	{
		indicators.removeAllViews();
		if (indicatorids == null)
		{
			return;
		}
		for (int i = 0; i < datas.size(); i++)
		{
			ImageView indicator = new ImageView(getContext());
			indicator.setPadding(dp(5), 0, dp(5), 0);
			indicators.addView(indicator);
		}
		if (!datas.isEmpty())
		{
			focus(pager.getCurrentItem() % datas.size());
		}
	}

	private void focus(int index)
	{
		for (int i = 0; indicatorids != null && i < indicators.getChildCount(); i++)
		{
			((ImageView) indicators.getChildAt(i)).setImageResource(indicatorids[i == index ? 1 : 0]);
		}
	}

	private int dp(int value)
	{
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	private class Pages extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return looping() ? datas.size() * LOOP_ROUNDS : datas.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			int index = position % datas.size();
			Holder<T> holder = creator.createHolder();
			View view = holder.createView(getContext());
			holder.UpdateUI(getContext(), index, datas.get(index));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}
}

/*
 * Wraps both touch entry points in a catch for IllegalArgumentException, logs the exception and
 * reports the event as unhandled. After the children are drawn, it paints page dots on top of the
 * pages.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.selrilia.android.reslib.R;

/**
 * 放 PhotoView 页的 ViewPager: 多指缩放时 ViewPager 拦截触摸会抛出 IllegalArgumentException, 这里吞掉它.
 * setIsShowIndicator(true) 时在底部画出页码圆点.
 */
public class HackyViewPager extends ViewPager {

	private static final Logger logger = LoggerFactory.getLogger(HackyViewPager.class.getSimpleName());

	/**
	 * Dots are on by default; setIsShowIndicator calls invalidate so the change is drawn at once.
	 */
	private boolean	showindicator	= true;
	private Paint	paint			= new Paint(Paint.ANTI_ALIAS_FLAG);

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsShowIndicator(boolean show) {
		this.showindicator = show;
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			logger.debug("intercept " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			logger.debug("touch " + e.getMessage());
			return false;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// A missing adapter counts as zero pages, and fewer than two pages draws no dots.
		int count = getAdapter() == null ? 0 : getAdapter().getCount();
		if (!showindicator || count < 2) {
			return;
		}
		float radius = getResources().getDimension(R.dimen.view_indicator_radius);
		float space = radius * 4;
		// Adding getScrollX moves the dots with the scroll, so they stay fixed on screen. Example:
		// width 1080, radius 5, space 20 and 3 pages give x = scroll + (1080 - 40) / 2 = scroll +
		// 520, so the dots sit at 520, 540 and 560.
		float x = getScrollX() + (getWidth() - space * (count - 1)) / 2;
		float y = getHeight() - space * 2;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == getCurrentItem() ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + space * i, y, radius, paint);
		}
	}

}

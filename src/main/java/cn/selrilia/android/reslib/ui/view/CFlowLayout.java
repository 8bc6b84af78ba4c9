/*
 * Lays children out left to right and wraps to a new row when the next child would pass the
 * content width. onMeasure and onLayout apply the same wrap rule, so the rows that are measured
 * are the rows that are placed, and both skip GONE children.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局: 子控件从左到右排, 一行放不下时换行 (标签)
 */
public class CFlowLayout extends ViewGroup {

	public CFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthsize = MeasureSpec.getSize(widthMeasureSpec);
		// With an UNSPECIFIED width nothing ever wraps, so every visible child ends up in a single
		// row.
		int maxwidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthsize - getPaddingLeft() - getPaddingRight();
		int x = 0, rowheight = 0, height = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// The x > 0 test keeps at least one child per row, so a child wider than the row still
			// goes on it instead of leaving an empty row. Example: maxwidth 300 and widths 120,
			// 120, 100; the third child gives 340 > 300, so it starts row two.
			if (x > 0 && x + w > maxwidth) {
				height += rowheight;
				x = 0;
				rowheight = 0;
			}
			x += w;
			width = Math.max(width, x);
			rowheight = Math.max(rowheight, child.getMeasuredHeight());
		}
		height += rowheight;
		// resolveSize lets an EXACTLY parent spec override the wanted size and an AT_MOST spec cap
		// it.
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxright = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowheight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > maxright) {
				x = getPaddingLeft();
				y += rowheight;
				rowheight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w;
			rowheight = Math.max(rowheight, h);
		}
	}

}

/*
 * Only height measurement differs from a plain GridView.
 */
package cc.zuv.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的网格, 按全部内容的高度测量, 用于嵌在可滚动的列表中
 */
public class FixedGridView extends GridView {

	public FixedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The max value shifted right by 2 fits the 30 bits a MeasureSpec leaves for size, and
		// AT_MOST lets the grid take all the height its rows need.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

}

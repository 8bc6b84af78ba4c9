package cn.selrilia.android.widget.swipelist;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 列表的一行: 行内容铺满宽度, 菜单排在其右侧之外; 横向滚动本身即露出菜单.
 */
class SwipeMenuLayout extends ViewGroup {

	private final LinearLayout menuView;
	private View contentView;
	private int menuWidth;

	SwipeMenuLayout(Context context, SwipeMenu menu, final SwipeMenuListView listView) {
		super(context);
		menuView = new LinearLayout(context);
		for (SwipeMenuItem item : menu.getMenuItems()) {
			ImageView button = new ImageView(context);
			button.setBackground(item.getBackground());
			button.setImageDrawable(item.getIcon());
			button.setScaleType(ImageView.ScaleType.CENTER);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listView.onMenuItemClick(SwipeMenuLayout.this);
				}
			});
			menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT, 0));
			menuWidth += item.getWidth();
		}
		menuView.setGravity(Gravity.CENTER_VERTICAL);
		addView(menuView);
	}

	View getContentView() {
		return contentView;
	}

	void setContentView(View view) {
		if (view != contentView) {
			if (contentView != null) {
				removeView(contentView);
			}
			contentView = view;
			addView(view, 0);
		}
	}

	boolean hasMenu() {
		return menuWidth > 0;
	}

	boolean isOpen() {
		return getScrollX() > 0;
	}

	/**
	 * 露出菜单 offset 像素 (0 到菜单宽).
	 */
	void setOffset(int offset) {
		scrollTo(Math.max(0, Math.min(offset, menuWidth)), 0);
	}

	/**
	 * 松手时露出过半即打开, 否则收起.
	 */
	void settle() {
		setOffset(getScrollX() * 2 > menuWidth ? menuWidth : 0);
	}

	void close() {
		scrollTo(0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		if (contentView != null) {
			ViewGroup.LayoutParams lp = contentView.getLayoutParams();
			contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					getChildMeasureSpec(heightMeasureSpec, 0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
			height = contentView.getMeasuredHeight();
		}
		menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		if (contentView != null) {
			contentView.layout(0, 0, width, height);
		}
		menuView.layout(width, 0, width + menuWidth, height);
	}
}

package cn.selrilia.android.widget.swipelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * 侧滑菜单中的一个按钮: 背景, 宽度(px), 图标.
 */
public class SwipeMenuItem {

	private final Context context;
	private Drawable background;
	private Drawable icon;
	private int width;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setIcon(int resId) {
		this.icon = ContextCompat.getDrawable(context, resId);
	}

	Drawable getBackground() {
		return background;
	}

	Drawable getIcon() {
		return icon;
	}

	int getWidth() {
		return width;
	}
}

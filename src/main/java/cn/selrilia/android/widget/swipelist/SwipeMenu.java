package cn.selrilia.android.widget.swipelist;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单: 按加入的次序从左到右排列的项.
 */
public class SwipeMenu {

	private final List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

	SwipeMenu() {
	}

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	List<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}
}

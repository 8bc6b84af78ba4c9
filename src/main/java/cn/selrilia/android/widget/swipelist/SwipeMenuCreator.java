package cn.selrilia.android.widget.swipelist;

/**
 * 为每一行建侧滑菜单的项.
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}

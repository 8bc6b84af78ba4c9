/*
 * Per-row layout and view-type choices that a ZuvMultiAdapter asks for.
 */
package cc.zuv.android.ui.adapter;

/**
 * 多布局列表: 每行的布局与视图类型
 */
public interface ZuvMultiAdapterSupport<T> {

	int getLayoutId(int position, T item);

	int getViewTypeCount();

	int getItemViewType(int position, T item);

}

/*
 * Adapter whose layout id and view type come, for each position, from a ZuvMultiAdapterSupport,
 * both looked up with the item at that position.
 */
package cc.zuv.android.ui.adapter;

import android.content.Context;

import java.util.List;

/**
 * 多布局列表适配器: 每行的布局与视图类型由support决定, convert按holder.getLayoutId()填充
 */
public abstract class ZuvMultiAdapter<T> extends ZuvAdapter<T> {

	private final ZuvMultiAdapterSupport<T> _adapter_support_;

	public ZuvMultiAdapter(Context context, List<T> data, ZuvMultiAdapterSupport<T> support) {
		// The single-layout id passed here is unused, since getLayoutId below replaces it.
		super(context, data, -1);
		_adapter_support_ = support;
	}

	@Override
	int getLayoutId(int position) {
		return _adapter_support_.getLayoutId(position, getItem(position));
	}

	@Override
	public int getViewTypeCount() {
		return _adapter_support_.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return _adapter_support_.getItemViewType(position, getItem(position));
	}

}

/*
 * Serves as a base list adapter for rows that all use one layout. getView asks ImgsViewHolder for
 * a holder built from convertView, the parent and the layout id, and hands it with the row's item
 * to the subclass's convert. The item list is kept by reference, so changes made to it show after
 * notifyDataSetChanged.
 */
package cn.selrilia.android.reslib.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.selrilia.android.reslib.utility.ImgsViewHolder;

import java.util.List;

/**
 * 单一布局的列表适配器: 每行由 ImgsViewHolder 按 itemLayoutId 生成或复用, 交给 convert 填充.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

	private final Context _context_;
	private final List<T> _itemdata_;
	private final int _itemlayoutid_;

	public CommonAdapter(Context context, List<T> itemdata, int itemLayoutId) {
		this._context_ = context;
		this._itemdata_ = itemdata;
		this._itemlayoutid_ = itemLayoutId;
	}

	public abstract void convert(ImgsViewHolder helper, T item);

	@Override
	public int getCount() {
		return _itemdata_.size();
	}

	@Override
	public T getItem(int position) {
		return _itemdata_.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuse of convertView, or inflation when there is none, is left to ImgsViewHolder.get.
		ImgsViewHolder holder = ImgsViewHolder.get(_context_, convertView, parent, _itemlayoutid_);
		convert(holder, getItem(position));
		return holder.getConvertView();
	}
}

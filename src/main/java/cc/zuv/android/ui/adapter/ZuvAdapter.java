/*
 * Binds a list of items to rows. getView reuses a recycled row only when its holder was built for
 * the same layout; otherwise it inflates a fresh holder, then passes the holder and the item to
 * the subclass's convert. Holders are found through a weak map keyed by row view, so an entry
 * vanishes once its row is garbage-collected. The add, remove and clear methods change the backing
 * list directly. The layout for each position comes from getLayoutId, which subclasses in this
 * package override.
 */
package cc.zuv.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 列表适配器: 按layoutId生成行, 交给convert填充. 持有并修改调用者自己的列表(为null时自建一个);
 * 修改后由调用者notifyDataSetChanged.
 */
public abstract class ZuvAdapter<T> extends BaseAdapter {

	private final Context _adapter_context_;
	private final List<T> _adapter_data_;
	private final int _adapter_layoutid_;
	/**
	 * Holders are kept here, not in the row's tag, which Glide uses on image rows.
	 */
	private final Map<View, ZuvViewHolder> _adapter_holders_ = new WeakHashMap<View, ZuvViewHolder>();

	public ZuvAdapter(Context context, List<T> data, int layoutId) {
		_adapter_context_ = context;
		_adapter_data_ = data != null ? data : new ArrayList<T>();
		_adapter_layoutid_ = layoutId;
	}

	public abstract void convert(ZuvViewHolder holder, T item);

	int getLayoutId(int position) {
		return _adapter_layoutid_;
	}

	@Override
	public int getCount() {
		return _adapter_data_.size();
	}

	@Override
	public T getItem(int position) {
		return _adapter_data_.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it changes when items are inserted or removed before
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int layoutId = getLayoutId(position);
		ZuvViewHolder holder = convertView == null ? null : _adapter_holders_.get(convertView);
		// A recycled row built for another layout, such as a header row offered for a text item,
		// gets a new holder instead of being refilled.
		if (holder == null || holder.getLayoutId() != layoutId) {
			holder = new ZuvViewHolder(_adapter_context_, parent, layoutId);
			_adapter_holders_.put(holder.getConvertView(), holder);
		}
		holder.setPosition(position);
		convert(holder, getItem(position));
		return holder.getConvertView();
	}

	public void add(T item) {
		_adapter_data_.add(item);
	}

	public void add(int index, T item) {
		_adapter_data_.add(index, item);
	}

	public void addAll(List<T> items) {
		_adapter_data_.addAll(items);
	}

	/**
	 * Passing the adapter's own list leaves it as it is.
	 */
	public void replaceAll(List<T> items) {
		if (items != _adapter_data_) {
			_adapter_data_.clear();
			_adapter_data_.addAll(items);
		}
	}

	public void remove(int position) {
		_adapter_data_.remove(position);
	}

	public void remove(T item) {
		_adapter_data_.remove(item);
	}

	public void clear() {
		_adapter_data_.clear();
	}

	public boolean contains(T item) {
		return _adapter_data_.contains(item);
	}

}

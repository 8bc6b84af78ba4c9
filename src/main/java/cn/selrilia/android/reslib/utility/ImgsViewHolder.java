/*
 * Pairs one inflated item layout with a cache of its child views, for use in adapter getView code.
 * On first use get creates a holder that tags its own root view, and on later calls it reads the
 * holder back from the recycled view. getView memoises findViewById by id, and the setters act on
 * those cached children.
 */
package cn.selrilia.android.reslib.utility;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 图片格子的 ViewHolder: 保存在所填充的 convertView 的 tag 中, 复用时取回. 本地图片经 ImageLoader 加载.
 */
public class ImgsViewHolder {

	private final SparseArray<View> views = new SparseArray<View>();
	private final View convertView;

	private ImgsViewHolder(Context context, ViewGroup parent, int layoutId) {
		convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		convertView.setTag(this);
	}

	/**
	 * convertView 为 null 时填充 layoutId 新建, 否则取回其 holder.
	 */
	public static ImgsViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ImgsViewHolder(context, parent, layoutId);
		}
		// Assumes convertView was created by this class, so its tag holds a holder for the same
		// layout.
		return (ImgsViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return convertView;
	}

	public View getView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = convertView.findViewById(viewId);
			// Each id is searched in the view tree once and then served from the SparseArray.
			views.put(viewId, view);
		}
		return view;
	}

	public void setImageResource(int viewId, int resId) {
		((ImageView) getView(viewId)).setImageResource(resId);
	}

	public void setImageByUrl(int viewId, String path) {
		// Uses the shared ImageLoader; if it already exists, 3 and LIFO are ignored and its first
		// settings stay.
		ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(path, (ImageView) getView(viewId));
	}
}

/*
 * Wraps one inflated row for ZuvAdapter. getView finds a child by id once and caches it in a
 * SparseArray, and every setter goes through it, casting to the view type that setter needs. The
 * adapter sets the position before each convert call, so getPosition reflects the row's current
 * item. Image setters that take an Activity or Fragment build a Glide request and pass it to load,
 * which applies the placeholder and error resources and binds the request to the ImageView.
 */
package cc.zuv.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableRequestBuilder;

import java.io.File;

/**
 * 一行的视图缓存. 带Activity/Fragment的图片方法经Glide加载(随页面生命周期), 新的加载取消该视图上未完成的加载.
 */
public class ZuvViewHolder {

	private final SparseArray<View> _views_ = new SparseArray<View>();
	private final View _convertview_;
	private final int _layoutid_;
	private int _position_;

	/**
	 * A layout id below 1 (a support that knows no layout for the item) gives an empty row.
	 */
	ZuvViewHolder(Context context, ViewGroup parent, int layoutId) {
		_layoutid_ = layoutId;
		// Inflates against parent without attaching to it, so the parent's layout params apply
		// while the adapter view stays in charge of adding the row.
		_convertview_ = layoutId > 0 ? LayoutInflater.from(context).inflate(layoutId, parent, false) : new View(context);
	}

	void setPosition(int position) {
		_position_ = position;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		// A missing id is cached as null, which SparseArray reads back as absent, so later calls
		// search again and still return null.
		View view = _views_.get(viewId);
		if (view == null) {
			view = _convertview_.findViewById(viewId);
			_views_.put(viewId, view);
		}
		return (T) view;
	}

	public View getConvertView() {
		return _convertview_;
	}

	public int getPosition() {
		return _position_;
	}

	public int getLayoutId() {
		return _layoutid_;
	}

	public void setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
	}

	public void setTextColor(int viewId, int color) {
		TextView view = getView(viewId);
		view.setTextColor(color);
	}

	public void setVisible(int viewId, boolean visible) {
		// Hiding uses GONE, so the hidden view also gives up its space in the layout.
		getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setBackgroundResource(int viewId, int drawableRes) {
		getView(viewId).setBackgroundResource(drawableRes);
	}

	public void setBackgroundColor(int viewId, int color) {
		getView(viewId).setBackgroundColor(color);
	}

	public void setImageBitmap(int viewId, Bitmap bitmap) {
		ImageView view = getView(viewId);
		view.setImageBitmap(bitmap);
	}

	public void setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
	}

	public void setImageResource(Activity activity, int viewId, int resId) {
		load(viewId, Glide.with(activity).load(resId), 0, 0);
	}

	/**
	 * "drawable://<resource id>" names a resource of the app; any other uri is loaded as it is.
	 */
	public void setImageResource(Activity activity, int viewId, String uri) {
		if (uri.startsWith("drawable://")) {
			setImageResource(activity, viewId, Integer.parseInt(uri.substring("drawable://".length())));
		} else {
			load(viewId, Glide.with(activity).load(uri), 0, 0);
		}
	}

	public void setImageResource(Activity activity, int viewId, String url, int placeholderRes) {
		// The placeholder also serves as the error image.
		load(viewId, Glide.with(activity).load(url), placeholderRes, placeholderRes);
	}

	public void setImageResource(Activity activity, int viewId, String url, int placeholderRes, int errorRes) {
		load(viewId, Glide.with(activity).load(url), placeholderRes, errorRes);
	}

	public void setImageResource(Activity activity, int viewId, File file, int placeholderRes, int errorRes) {
		load(viewId, Glide.with(activity).load(file), placeholderRes, errorRes);
	}

	public void setImageResource(Fragment fragment, int viewId, int resId) {
		load(viewId, Glide.with(fragment).load(resId), 0, 0);
	}

	public void setImageResource(Fragment fragment, int viewId, String url, int placeholderRes) {
		load(viewId, Glide.with(fragment).load(url), placeholderRes, placeholderRes);
	}

	public void setImageResource(Fragment fragment, int viewId, String url, int placeholderRes, int errorRes) {
		load(viewId, Glide.with(fragment).load(url), placeholderRes, errorRes);
	}

	/**
	 * No animation: the round avatar views draw no cross-fade.
	 */
	private void load(int viewId, DrawableRequestBuilder<?> request, int placeholderRes, int errorRes) {
		ImageView view = getView(viewId);
		// into(view) binds the request to this ImageView, which shows the placeholder first and
		// then the result or the error image.
		request.placeholder(placeholderRes).error(errorRes).dontAnimate().into(view);
	}

	public void setOnClickListener(int viewId, View.OnClickListener listener) {
		getView(viewId).setOnClickListener(listener);
	}

	public void setOnLongClickListener(int viewId, View.OnLongClickListener listener) {
		getView(viewId).setOnLongClickListener(listener);
	}

	public void setGridViewAdapter(int viewId, ZuvAdapter<?> adapter) {
		GridView view = getView(viewId);
		view.setAdapter(adapter);
	}

	public void setListViewAdapter(int viewId, ZuvAdapter<?> adapter) {
		ListView view = getView(viewId);
		view.setAdapter(adapter);
	}

	public void setViewOnItemClickListener(int viewId, AdapterView.OnItemClickListener listener) {
		// Works for any AdapterView, including GridView and ListView; the id must name one.
		AdapterView<?> view = getView(viewId);
		view.setOnItemClickListener(listener);
	}

}

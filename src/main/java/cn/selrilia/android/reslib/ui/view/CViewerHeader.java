/*
 * Inflates its layout into a padded horizontal row and fills the name, description and avatar from
 * setters. It raises on_click for taps on the bar and on_subscribe for taps on the subscribe text.
 * The subscribe label and its selected state follow the subscribed flag, and the avatar loads
 * through Glide with a default image.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import cn.selrilia.android.reslib.R;

/**
 * 网页上方的作者栏: 头像, 名字, 介绍和订阅按钮; 点击作者栏 on_click, 点击订阅 on_subscribe
 */
public class CViewerHeader extends LinearLayout {

	public interface Listener {
		boolean on_click();

		boolean on_subscribe();
	}

	private ImageView	iv_logo;
	private TextView	tv_name;
	private TextView	tv_desc;
	private TextView	tv_subscribe;
	private Listener	listener;

	public CViewerHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int space = getResources().getDimensionPixelSize(R.dimen.view_space);
		setPadding(space, 0, space, 0);
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.view_viewer_header_height));
		// A background given in XML wins; the panel color applies only when none was set.
		if (getBackground() == null) {
			setBackgroundResource(R.color.view_panel_bg);
		}
		LayoutInflater.from(context).inflate(R.layout.view_viewer_header, this, true);
		iv_logo = (ImageView) findViewById(R.id.viewerheader_logo);
		tv_name = (TextView) findViewById(R.id.viewerheader_name);
		tv_desc = (TextView) findViewById(R.id.viewerheader_desc);
		tv_subscribe = (TextView) findViewById(R.id.viewerheader_subscribe);

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.on_click();
				}
			}
		});
		// The subscribe view has its own click listener and consumes its own taps, so tapping it
		// raises only on_subscribe and not the bar's on_click.
		tv_subscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.on_subscribe();
				}
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setAuthorName(String name) {
		tv_name.setText(name);
	}

	public void setAuthorDesc(String desc) {
		tv_desc.setText(desc);
	}

	/** subscribed: 已订阅; show: 是否显示订阅按钮 (作者是自己时不显示) */
	public void setAuthorSubscribe(boolean subscribed, boolean show) {
		tv_subscribe.setText(subscribed ? R.string.view_viewer_subscribed : R.string.view_viewer_subscribe);
		tv_subscribe.setSelected(subscribed);
		tv_subscribe.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setAuthorLogo(String url) {
		// The default avatar shows while the image loads and when loading fails; dontAnimate turns
		// off Glide's load animation, so the image appears at once.
		Glide.with(getContext()).load(url).placeholder(R.mipmap.icon_logo_user_default)
				.error(R.mipmap.icon_logo_user_default).dontAnimate().into(iv_logo);
	}

}

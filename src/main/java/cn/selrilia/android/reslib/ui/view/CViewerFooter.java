/*
 * Inflates a four-item action bar and sends every click through one shared handler, which compares
 * the clicked view with each field to pick the Listener method. The four set*Count methods show
 * counts as plain numbers. toggle_praise and toggle_favorite swap the top icon and the selected
 * state to match the state the caller passes in.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;

/**
 * 网页下方的操作栏: 评论, 点赞, 收藏, 分享, 各带数目; 点击交给 Listener
 */
public class CViewerFooter extends LinearLayout {

	public interface Listener {
		boolean on_comment();

		boolean on_praise();

		boolean on_favorite();

		boolean on_download();

		boolean on_share();
	}

	private TextView	tv_comment;
	private TextView	tv_praise;
	private TextView	tv_favorite;
	private TextView	tv_share;
	private Listener	listener;

	public CViewerFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.view_viewer_footer_height));
		// A background given in XML is kept; the panel color is used only when none was set.
		if (getBackground() == null) {
			setBackgroundResource(R.color.view_panel_bg);
		}
		LayoutInflater.from(context).inflate(R.layout.view_viewer_footer, this, true);
		tv_comment = (TextView) findViewById(R.id.viewerfooter_comment);
		tv_praise = (TextView) findViewById(R.id.viewerfooter_praise);
		tv_favorite = (TextView) findViewById(R.id.viewerfooter_favorite);
		tv_share = (TextView) findViewById(R.id.viewerfooter_share);

		// One instance serves all four views. Comparing view identity picks the callback, and a
		// click with no listener does nothing.
		View.OnClickListener clicklistener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					return;
				}
				if (v == tv_comment) {
					listener.on_comment();
				} else if (v == tv_praise) {
					listener.on_praise();
				} else if (v == tv_favorite) {
					listener.on_favorite();
				} else if (v == tv_share) {
					listener.on_share();
				}
			}
		};
		tv_comment.setOnClickListener(clicklistener);
		tv_praise.setOnClickListener(clicklistener);
		tv_favorite.setOnClickListener(clicklistener);
		tv_share.setOnClickListener(clicklistener);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void toggle_praise(boolean on) {
		// The icon is set as the top compound drawable with its intrinsic bounds; the zeros leave
		// the other three sides without a drawable.
		tv_praise.setCompoundDrawablesWithIntrinsicBounds(0,
				on ? R.mipmap.icon_res_praise_click : R.mipmap.icon_res_praise_normal, 0, 0);
		tv_praise.setSelected(on);
	}

	public void toggle_favorite(boolean on) {
		tv_favorite.setCompoundDrawablesWithIntrinsicBounds(0,
				on ? R.mipmap.icon_res_favorite_click : R.mipmap.icon_res_favorite_normal, 0, 0);
		tv_favorite.setSelected(on);
	}

	public void setCCount(int count) {
		// Only the number is shown and it replaces any label text from the layout; for example, 12
		// becomes "12".
		tv_comment.setText(String.valueOf(count));
	}

	public void setPCount(int count) {
		tv_praise.setText(String.valueOf(count));
	}

	public void setFCount(int count) {
		tv_favorite.setText(String.valueOf(count));
	}

	public void setSCount(int count) {
		tv_share.setText(String.valueOf(count));
	}

}

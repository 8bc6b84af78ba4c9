/*
 * A popup listing four size views whose positions line up with SIZES. A click at index i marks it
 * with setIndicator, passes SIZES[i] and i to the listener, then dismisses. setIndicator is public
 * so the saved index can be marked before the popup is shown.
 */
package cn.selrilia.android.reslib.ui.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;

/**
 * 网页字体大小的选择: 小, 标准, 大, 特大 (序号 0..3); 选中后交给 Listener 并收起
 */
public class FontPopWindow extends PopupWindow {

	public interface Listener {
		void set_web_font_size(WebSettings.TextSize size);

		void save_text_size(int index);
	}

	/**
	 * IDS and SIZES are parallel arrays, with the same index naming a view and its web text size,
	 * so both must keep four entries in the same order.
	 */
	private static final int[] IDS = { R.id.fontpop_size0, R.id.fontpop_size1, R.id.fontpop_size2, R.id.fontpop_size3 };
	private static final WebSettings.TextSize[] SIZES = { WebSettings.TextSize.SMALLER, WebSettings.TextSize.NORMAL,
			WebSettings.TextSize.LARGER, WebSettings.TextSize.LARGEST };

	/**
	 * The activity is kept only to resolve colors in setIndicator.
	 */
	private Activity	_container_;
	private TextView[]	tv_sizes	= new TextView[IDS.length];
	private Listener	listener;

	public FontPopWindow(Activity activity) {
		super(LayoutInflater.from(activity).inflate(R.layout.view_font_pop, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this._container_ = activity;
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.view_panel_bg)));
		for (int i = 0; i < IDS.length; i++) {
			final int index = i;
			tv_sizes[i] = (TextView) getContentView().findViewById(IDS[i]);
			tv_sizes[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setIndicator(index);
					if (listener != null) {
						listener.set_web_font_size(SIZES[index]);
						listener.save_text_size(index);
					}
					dismiss();
				}
			});
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** 标出当前的字体大小 */
	public void setIndicator(int index) {
		for (int i = 0; i < tv_sizes.length; i++) {
			// Only the chosen index gets the accent color and the selected state; an index outside
			// 0..3 clears every view.
			int color = (i == index) ? R.color.view_accent : R.color.view_text;
			tv_sizes[i].setTextColor(ContextCompat.getColor(_container_, color));
			tv_sizes[i].setSelected(i == index);
		}
	}

}

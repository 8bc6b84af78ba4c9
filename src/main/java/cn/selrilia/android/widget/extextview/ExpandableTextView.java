/*
 * Shows text cut to three lines, with a toggle under it when the full text is longer. The layout
 * decision is made in onMeasure and guarded by relayout. setText and a toggle click set the flag.
 * The next measure pass then measures the full text, counts its lines, applies the line limit and
 * toggle label, and measures again.
 */
package cn.selrilia.android.widget.extextview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;

/**
 * 可展开的文字: 超过 COLLAPSED_LINES 行时先只显示这几行, 下方的"展开"/"收起"切换全文.
 */
public class ExpandableTextView extends LinearLayout {

	private static final int COLLAPSED_LINES = 3;

	private final TextView textView;
	private final TextView toggleView;
	private boolean collapsed = true;
	private boolean relayout = true;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.widget_extextview, this);
		textView = (TextView) findViewById(R.id.widget_extextview_text);
		toggleView = (TextView) findViewById(R.id.widget_extextview_toggle);
		toggleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapsed = !collapsed;
				relayout = true;
				requestLayout();
			}
		});
	}

	public void setText(CharSequence text) {
		relayout = true;
		textView.setText(text);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without the flag, measuring keeps the current line limit and toggle, so plain relayouts
		// skip the two passes.
		if (!relayout) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		relayout = false;
		// 先量全文, 行数多于 COLLAPSED_LINES 才出现切换
		toggleView.setVisibility(View.GONE);
		textView.setMaxLines(Integer.MAX_VALUE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Text of three or fewer lines keeps unlimited lines and a hidden toggle, and the sizes
		// from this first pass stand.
		if (textView.getLineCount() <= COLLAPSED_LINES) {
			return;
		}
		if (collapsed) {
			textView.setMaxLines(COLLAPSED_LINES);
		}
		toggleView.setText(collapsed ? R.string.widget_extextview_expand : R.string.widget_extextview_collapse);
		toggleView.setVisibility(View.VISIBLE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

/*
 * Caps the text at 2 lines when the XML leaves maxLines unset, which is reported as
 * Integer.MAX_VALUE, and ends overflowing text with an ellipsis.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 超出行数时以省略号结尾的文字 (未指定 maxLines 时为 2 行)
 */
public class EllipsizeTextView extends TextView {

	public EllipsizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getMaxLines() == Integer.MAX_VALUE || getMaxLines() < 1) {
			setMaxLines(2);
		}
		setEllipsize(TextUtils.TruncateAt.END);
	}

}

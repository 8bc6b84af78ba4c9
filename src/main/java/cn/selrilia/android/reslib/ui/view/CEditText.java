/*
 * An EditText subclass with only the XML-inflation constructor, so it behaves exactly as EditText
 * does.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 输入框 (标题栏的搜索框, 反馈的输入框): EditText 的行为
 */
public class CEditText extends EditText {

	public CEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}

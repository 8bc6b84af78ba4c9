/*
 * Turns focusability back on before requesting focus, because requestFocus does nothing on a view
 * that cannot take focus, and then moves the cursor to the end of the text.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 评论输入框: et_requestFocus() 让它取得焦点, 光标在文字末尾, 以便弹出软键盘输入
 */
public class MEditText extends EditText {

	public MEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void et_requestFocus() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		setSelection(getText().length());
	}

}

/*
 * Keeps a single selection across RadioButtons at any depth under this group. onFinishInflate
 * walks the tree once and gives every button it finds the same listener. When a button becomes
 * checked, the listener records its id in checkedId, walks the tree again to uncheck every other
 * button, and notifies the listener. Only buttons present when inflation ends are bound.
 */
package cn.selrilia.android.widget.radiogroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * 也管嵌在子布局里的 RadioButton 的 RadioGroup: 其中一个被选中时其余都取消, 并以它的 id 通知监听者.
 */
public class CustomRadioGroup extends RadioGroup {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(CustomRadioGroup group, int checkedId);
	}

	/**
	 * NO_ID until a button is checked, either in XML or by the user.
	 */
	private int checkedId = View.NO_ID;
	private OnCheckedChangeListener onCheckedChangeListener;

	private final CompoundButton.OnCheckedChangeListener buttonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// The unchecks caused by uncheckOthers return here, so the walk does not recurse;
			// buttons that share an id count as already checked.
			if (!isChecked || button.getId() == checkedId) {
				return;
			}
			checkedId = button.getId();
			uncheckOthers(CustomRadioGroup.this, button);
			if (onCheckedChangeListener != null) {
				onCheckedChangeListener.onCheckedChanged(CustomRadioGroup.this, checkedId);
			}
		}
	};

	public CustomRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes this class's own listener type, as an overload beside RadioGroup's setter.
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
		onCheckedChangeListener = l;
	}

	@Override
	public int getCheckedRadioButtonId() {
		return checkedId;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindButtons(this);
	}

	private void bindButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				((RadioButton) child).setOnCheckedChangeListener(buttonListener);
				if (((RadioButton) child).isChecked()) {
					// If several buttons are checked in XML, the last one in tree order is
					// recorded; the others are unchecked only when a different button is checked.
					checkedId = child.getId();
				}
			} else if (child instanceof ViewGroup) {
				bindButtons((ViewGroup) child);
			}
		}
	}

	private void uncheckOthers(ViewGroup group, View checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton && child != checked) {
				((RadioButton) child).setChecked(false);
			} else if (child instanceof ViewGroup) {
				uncheckOthers((ViewGroup) child, checked);
			}
		}
	}
}

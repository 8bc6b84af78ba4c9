/*
 * Builds a fixed title bar from an inflated layout and gives setters that each reach into one of
 * its child views: left button, left close text, centre title, search field and right button. The
 * constructor looks up the child references that every setter works on. Each setter changes only
 * the child it names, so callers combine them; for example, setSearchVisibility swaps the title
 * for the search field and then reuses setVisibility for the buttons.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;

/**
 * 标题栏: 左按钮(返回), 关闭文字, 标题或搜索框, 右按钮(文字或图片).
 * 点击监听挂在子控件上, 调用者按 R.id.title_left_btn / title_right_btn / title_left_txt 区分.
 */
public class TitleBar extends RelativeLayout {

	private TextView	btn_left;
	private TextView	txt_left;
	private TextView	btn_right;
	private TextView	txt_title;
	private CEditText	et_search;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with this as root and attach set to true makes the layout's children the bar's
		// own content, so the findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.view_title_bar, this, true);
		// A background given in XML is kept; only a bar without one gets the default colour.
		if (getBackground() == null) {
			setBackgroundResource(R.color.view_titlebar_bg);
		}
		btn_left = (TextView) findViewById(R.id.title_left_btn);
		txt_left = (TextView) findViewById(R.id.title_left_txt);
		btn_right = (TextView) findViewById(R.id.title_right_btn);
		txt_title = (TextView) findViewById(R.id.title_center_txt);
		et_search = (CEditText) findViewById(R.id.title_search);
	}

	/** 左右按钮的可见性 */
	public void setVisibility(int left, int right) {
		btn_left.setVisibility(left);
		btn_right.setVisibility(right);
	}

	/** 搜索模式: 标题换成搜索框, 左右按钮的可见性同 setVisibility(left, right) */
	public void setSearchVisibility(int left, int right) {
		txt_title.setVisibility(View.GONE);
		et_search.setVisibility(View.VISIBLE);
		setVisibility(left, right);
	}

	public CEditText getTitleSearch() {
		return et_search;
	}

	public void setTitleText(int resid) {
		txt_title.setText(resid);
	}

	public void setTitleText(String text) {
		txt_title.setText(text);
	}

	public void setBtnLeftImage(int resid) {
		// Passing 0 clears the left drawable, since the other three sides are 0 as well.
		btn_left.setCompoundDrawablesWithIntrinsicBounds(resid, 0, 0, 0);
	}

	public void setBtnRight(int resid) {
		btn_right.setText(resid);
	}

	public void setBtnRight(String text) {
		btn_right.setText(text);
	}

	/** 右按钮的图片, resid 为 -1 时去掉图片 */
	public void setBtnRightImage(int resid) {
		// -1 is mapped to 0, which setCompoundDrawablesWithIntrinsicBounds treats as no drawable.
		btn_right.setCompoundDrawablesWithIntrinsicBounds(resid == -1 ? 0 : resid, 0, 0, 0);
	}

	/** 右按钮的图片, show 为 true 时同时显示右按钮 */
	public void setBtnRightImage(int resid, boolean show) {
		setBtnRightImage(resid);
		if (show) {
			btn_right.setVisibility(View.VISIBLE);
		}
	}

	/** 右按钮的图片按给定的像素大小显示 */
	public void setBtnRightImage(int resid, int width, int height, boolean show) {
		Drawable drawable = ContextCompat.getDrawable(getContext(), resid);
		// setCompoundDrawables draws with the bounds already on the drawable, so they must be set
		// first; for example, 48 and 48 show a 48x48 pixel icon whatever its intrinsic size.
		drawable.setBounds(0, 0, width, height);
		btn_right.setCompoundDrawables(drawable, null, null, null);
		if (show) {
			btn_right.setVisibility(View.VISIBLE);
		}
	}

	public void setBtnLeftOnclickListener(View.OnClickListener listener) {
		btn_left.setOnClickListener(listener);
	}

	public void setBtnRightOnclickListener(View.OnClickListener listener) {
		btn_right.setOnClickListener(listener);
	}

	public void setTextLeftOnclickListener(View.OnClickListener listener) {
		txt_left.setOnClickListener(listener);
	}

	/** 左侧"关闭"文字的可见性 */
	public void setCloseVisibility(int visibility) {
		txt_left.setVisibility(visibility);
	}

	/** 在 anchor 下方弹出 pop, 已弹出时收起 */
	public void setPopWindow(PopupWindow pop, View anchor) {
		if (pop.isShowing()) {
			pop.dismiss();
		} else {
			pop.showAsDropDown(anchor);
		}
	}
}

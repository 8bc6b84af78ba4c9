/*
 * An IMessageView that turns every message call into a short toast; show and hide do nothing
 * because a toast manages its own display.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;

import cc.zuv.android.ui.compent.UIToast;

/**
 * 以 toast 显示请求结果的文字 (给应用的 context, 关闭界面后仍可见); 图片不显示
 */
public class CMessageToast implements IMessageView {

	/**
	 * The context is held for this object's lifetime and is used for every toast.
	 */
	private Context _context_;

	public CMessageToast(Context context) {
		this._context_ = context;
	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
	}

	@Override
	public void message(String message) {
		UIToast.showToastShort(_context_, message);
	}

	@Override
	public void message(String message, int resid) {
		UIToast.showToastShort(_context_, message);
	}

	@Override
	public void message(int strid, int resid) {
		UIToast.showToastShort(_context_, strid);
	}

}

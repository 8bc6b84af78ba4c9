/*
 * Base ProviderListener callback for requests returning a Result, turning the prepare, cancel and
 * error events into updates of an optional loading view and message view set before the request. A
 * null view disables that part of the feedback without error. Subclasses add the remaining
 * callbacks and can test the result with isTokenInvalid.
 */
package cn.selrilia.android.reslib.provider;

import cc.zuv.android.httpprovider.ProviderListener;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.view.ILoadingView;
import cn.selrilia.android.reslib.ui.view.IMessageView;

public abstract class Listener<T extends Result> implements ProviderListener<T>, MainerConfig {

	private ILoadingView _loading_;
	private IMessageView _message_;

	public void setLoadingView(ILoadingView loadview) {
		this._loading_ = loadview;
	}

	public void setMessageView(IMessageView msgview) {
		this._message_ = msgview;
	}

	@Override
	public void prepare() {
		this.loading_show();
	}

	@Override
	public void cancel(T t) {
		this.loading_hide();
		this.message("请求取消");
	}

	@Override
	public void error(int code, String message) {
		// Each code hides the loading view. Codes 101, 20482, 20483 and 20737 show the caller's
		// message, 20481 shows the no-network string and icon, and all others show a fixed failure
		// text, each with an icon resource.
		switch (code) {
		case 101:
		case 20482:
		case 20483:
		case 20737:
			this.loading_hide();
			this.message(message, R.mipmap.icon_emptyview_null);
			break;
		case 20481:
			this.loading_hide();
			this.message(R.string._nonetwork, R.mipmap.public_nonetwork);
			break;
		default:
			this.loading_hide();
			this.message("请求失败", R.mipmap.icon_emptyview_null);
			break;
		}
	}

	protected void loading_show() {
		if (_loading_ != null) {
			_loading_.show();
		}
	}

	protected void loading_hide() {
		if (_loading_ != null) {
			_loading_.hide();
		}
	}

	protected void message(String message) {
		if (_message_ != null) {
			_message_.show();
			_message_.message(message);
		}
	}

	protected void message(String message, int resid) {
		if (_message_ != null) {
			_message_.show();
			_message_.message(message, resid);
		}
	}

	protected void message(int strid, int resid) {
		if (_message_ != null) {
			_message_.show();
			_message_.message(strid, resid);
		}
	}

	protected void show() {
		if (_message_ != null) {
			_message_.show();
		}
	}

	protected void hide() {
		if (_message_ != null) {
			_message_.hide();
		}
	}

	protected boolean isTokenInvalid(T t) {
		return (t != null) && t.isTokenInvalid();
	}
}

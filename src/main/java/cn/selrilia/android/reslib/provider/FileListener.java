/*
 * Base ProviderListener callback for requests whose result is a ResultFile. It turns the prepare,
 * cancel and error events into updates of an optional loading view and an optional message view.
 * Both views should be injected through the setters before the request starts. Each helper checks
 * its view for null, so a listener without views skips that feedback silently. Subclasses supply
 * the remaining callbacks.
 */
package cn.selrilia.android.reslib.provider;

import cc.zuv.android.httpprovider.ProviderListener;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.result.ResultFile;
import cn.selrilia.android.reslib.ui.view.ILoadingView;
import cn.selrilia.android.reslib.ui.view.IMessageView;

public abstract class FileListener<T extends ResultFile> implements ProviderListener<T>, MainerConfig {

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
		// Every branch first hides the loading view. Codes 101, 20482, 20483 and 20737 show the
		// message passed in, 20481 shows the _nonetwork string with the no-network icon, and any
		// other code shows a fixed failure text.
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

	/**
	 * Gives false for a null result, so a subclass can pass a possibly absent result without
	 * checking it first.
	 */
	protected boolean isTokenInvalid(T t) {
		return (t != null) && t.isTokenInvalid();
	}
}

/*
 * A WebView that enables JavaScript and multiple windows, installs two private clients, and
 * forwards their callbacks to one optional Listener set with setListener. Every forwarding path
 * checks for a null listener first, so events that arrive before setListener are dropped and URL
 * overrides fall back to normal loading. Helper methods add to the user agent, switch caching, run
 * script through javascript: URLs and show an HTML-escaped error page.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 应用内的网页: 标题, 图标, 进度, 页面开始/结束, 出错和滚动交给 Listener;
 * tel:, mailto:, taobao:// 链接和新窗口打开的页面交给 Listener 处理; 网页选文件也交给 Listener.
 */
public class CViewer extends WebView {

	private static final Logger logger = LoggerFactory.getLogger(CViewer.class.getSimpleName());

	public interface Listener {
		void on_title(String title);

		void on_icon(Bitmap icon);

		void on_progress(int progress);

		void on_start(String url, Bitmap favicon);

		void on_finish(String url);

		void on_error();

		/** oldt: 与上次相比的纵向滚动量 (向下为正) */
		void on_scroll(int l, int t, int oldl, int oldt);

		void make_call(String phone);

		void send_email(String addr);

		void open_page(String url);

		void open_taobao(String url);

		void open_file_chooser(ValueCallback<Uri> uploadMsg);

		boolean open_files_chooser(ValueCallback<Uri[]> filePathCallback);
	}

	/**
	 * This is the single receiver for all page events; it stays null until setListener is called
	 * and may be set back to null.
	 */
	private Listener listener;

	public CViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Multiple-window support is what routes the page's new windows to onCreateWindow below
		// instead of loading them in this view.
		settings.setSupportMultipleWindows(true);
		setWebViewClient(new ViewerClient());
		setWebChromeClient(new ViewerChromeClient());
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void appendUserAgent(String extra) {
		WebSettings settings = getSettings();
		String ua = settings.getUserAgentString();
		settings.setUserAgentString((ua == null ? "" : ua) + extra);
	}

	/** 打开或关闭网页缓存, 缓存放在 cachedir */
	public void setCacheEnable(boolean enable, String cachedir) {
		WebSettings settings = getSettings();
		settings.setCacheMode(enable ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
		settings.setDomStorageEnabled(enable);
		settings.setDatabaseEnabled(enable);
		settings.setAppCacheEnabled(enable);
		// The cache path is set only when enabling with a directory; disabling leaves whatever
		// path was set before.
		if (enable && cachedir != null) {
			settings.setAppCachePath(cachedir);
		}
	}

	/** 执行页面里的脚本, 如 "JsNoticeLoginInfo('t','1')" */
	public void LoadJavaScript(String js) {
		loadUrl("javascript:" + js);
	}

	/** 以本地页面显示出错信息 */
	public void ShowErrorMessage(String message) {
		// The message is HTML-escaped, so text such as a < b shows literally instead of being
		// parsed as markup; a null message becomes an empty body.
		String html = "<html><body style=\"text-align:center;padding-top:40%;color:#999999\">"
				+ TextUtils.htmlEncode(message == null ? "" : message) + "</body></html>";
		loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.on_scroll(l, t, oldl, t - oldt);
		}
	}

	private class ViewerClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the URL itself; that happens when there is no
			// listener and for any scheme not matched below.
			if (listener == null || url == null) {
				return false;
			}
			if (url.startsWith("tel:")) {
				// substring(4) drops the tel: prefix, so tel:123 hands over 123.
				listener.make_call(url.substring(4));
				return true;
			}
			if (url.startsWith("mailto:")) {
				listener.send_email(url.substring(7));
				return true;
			}
			if (url.startsWith("taobao://")) {
				listener.open_taobao(url);
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (listener != null) {
				listener.on_start(url, favicon);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (listener != null) {
				listener.on_finish(url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			logger.debug("error " + errorCode + " " + description + " " + failingUrl);
			if (listener != null) {
				listener.on_error();
			}
		}
	}

	private class ViewerChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (listener != null) {
				listener.on_title(title);
			}
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			if (listener != null) {
				listener.on_icon(icon);
			}
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (listener != null) {
				listener.on_progress(progress);
			}
		}

		/** 新窗口打开的页面 (target=_blank, window.open) 交给 open_page */
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message resultMsg) {
			// A throwaway WebView receives the new window, so the request never loads in this
			// view. Its client takes the first URL that starts, destroys itself and passes that
			// URL to open_page.
			WebView window = new WebView(view.getContext());
			window.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					view.stopLoading();
					view.destroy();
					if (listener != null) {
						listener.open_page(url);
					}
				}
			});
			((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
			resultMsg.sendToTarget();
			return true;
		}

		// Android 4.1 - 4.4 (not an override: the method is hidden there)
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			if (listener != null) {
				listener.open_file_chooser(uploadMsg);
			} else {
				// With no listener, the callback is answered with null at once so the page's file
				// input is not left waiting.
				uploadMsg.onReceiveValue(null);
			}
		}

		@Override
		public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
				FileChooserParams params) {
			// Returning false when there is no listener tells the WebView the chooser was not
			// shown. If open_files_chooser returns true, it must later call the callback.
			return listener != null && listener.open_files_chooser(filePathCallback);
		}
	}

}

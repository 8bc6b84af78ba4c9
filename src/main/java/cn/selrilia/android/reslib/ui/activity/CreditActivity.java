/*
 * Shows a web page inside the app, with a title bar whose colours come from the intent and whose
 * title follows the page's own title. bind sets up the WebView with JavaScript and DOM storage,
 * keeps navigation inside the view and copies the received title into the title bar. rend applies
 * the colours, clears the launching notification and loads "url". Back steps through the page
 * history before closing, and _destroy releases the WebView.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UIHotDotEvent;
import cn.selrilia.android.reslib.persist.PushMsg;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 积分商城: 在网页里打开 "url", 标题栏用 "navColor" 作底色, "titleColor" 作标题颜色, 标题取网页标题.
 * "notiid" 为打开它的通知, 打开后撤掉, 其推送消息记为已读.
 */
public class CreditActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CreditActivity.class.getSimpleName());

	private TitleBar _titlebar_;
	private WebView viewer;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_credit);
	}

	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		viewer = (WebView) getView(R.id.viewer);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				action_exec_back();
			}
		});
		// Script and DOM storage are turned on because the loaded pages may rely on them.
		viewer.getSettings().setJavaScriptEnabled(true);
		viewer.getSettings().setDomStorageEnabled(true);
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to an outside browser.
		viewer.setWebViewClient(new WebViewClient());
		viewer.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Every title the page reports replaces the title bar text, so the bar follows the
				// page as it navigates.
				_titlebar_.setTitleText(title);
			}
		});
	}

	@Override
	public void rend() {
		// Only the left back button is shown. The right button is hidden.
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		String navcolor = getIntent().getStringExtra("navColor");
		String titlecolor = getIntent().getStringExtra("titleColor");
		if (StringUtils.NotEmpty(navcolor)) {
			// Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
			// IllegalArgumentException on text it cannot parse.
			_titlebar_.setBackgroundColor(Color.parseColor(navcolor));
		}
		if (StringUtils.NotEmpty(titlecolor)) {
			((TextView) _titlebar_.findViewById(R.id.title_center_txt)).setTextColor(Color.parseColor(titlecolor));
		}
		int notiid = getIntent().getIntExtra("notiid", -1);
		// A positive notiid dismisses the notification, marks its push message as read and posts a
		// UIHotDotEvent. The default of -1 skips this.
		if (notiid > 0) {
			mapp.notifierCancel(notiid);
			mapp.DbSave(PushMsg.class, "readed = 1", "notiid = " + notiid);
			postEvent(new UIHotDotEvent(true));
		}
		String url = getIntent().getStringExtra("url");
		logger.debug("url=" + url);
		if (StringUtils.NotEmpty(url)) {
			viewer.loadUrl(url);
		}
	}

	@Override
	public void post() {
	}

	@Override
	public void _destroy() {
		super._destroy();
		// The WebView is destroyed after the base cleanup, which frees its resources once the
		// activity is done.
		viewer.destroy();
	}

	/** 网页能后退则后退, 否则关闭 */
	private void action_exec_back() {
		// Walks back through the page history one step per press. The activity closes only when no
		// earlier page remains.
		if (viewer.canGoBack()) {
			viewer.goBack();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			action_exec_back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

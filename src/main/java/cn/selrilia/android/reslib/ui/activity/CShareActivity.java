/*
 * Opens the share sheet for the app itself and then closes, so it never shows a screen of its own.
 * prev sets up ShareSDK. rend then passes the app name, a fixed text, an image link and a page
 * link to ShareSDKUtils.showShare, and calls finish right after.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.os.Bundle;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.utility.ShareSDKUtils;

import cn.sharesdk.framework.ShareSDK;

/**
 * 分享应用: MainerIntentCaller.getShareIntent() 的 action 打开它 (selrilia://…/share 链接, 分享推送,
 * NativeShow("share")). 调用者不带参数, 它用 ShareSDKUtils.showShare 分享应用本身, 然后关闭.
 */
public class CShareActivity extends CBaseCommonActivity {

	private static final String SHARE_CONTENT = "幼儿园老师的资源库: 教案、活动、环创与健康安全";
	private static final String SHARE_URL = "http://www.app.example";
	private static final String SHARE_IAMGE_URL = "http://www.app.example/img/logo.png";

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		// ShareSDK has to be set up here, before rend's showShare call uses it.
		ShareSDK.initSDK(this);
	}

	@Override
	public void find() {
	}

	@Override
	public void bind() {
	}

	@Override
	public void rend() {
		ShareSDKUtils.showShare(null, _context_, getString(R.string.app_name), SHARE_CONTENT, SHARE_IAMGE_URL, SHARE_URL);
		finish();
	}

	@Override
	public void post() {
	}
}

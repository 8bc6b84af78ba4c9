/*
 * Opens the ShareSDK one-key share dialog for a page. The short overload reuses the share URL as
 * the title link, passes an empty comment and a fixed site name and site URL, and delegates to the
 * full overload. The full overload does nothing unless ConnMan reports an active connection. It
 * hides each platform whose client is not valid on the device and always hides Tencent Weibo and
 * WeChat favourites. It also installs ShareContentCustomize, which gives Sina Weibo its own text.
 */
package cn.selrilia.android.reslib.utility;

import android.content.Context;

import cc.zuv.android.manager.ConnMan;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.selrilia.android.reslib.MainerConfig;

public class ShareSDKUtils implements MainerConfig
{
	public static void showShare(PlatformActionListener callback, Context context, String title, String text,
			String imgUrl, String shareUrl)
	{
		showShare(callback, context, title, shareUrl, text, imgUrl, shareUrl, "", "幼师宝典",
				"http://www.eduapp.example");
	}

	public static void showShare(PlatformActionListener callback, Context context, String title, String titleUrl,
			String text, String imgUrl, String shareUrl, String comment, String site, String siteUrl)
	{
		if (new ConnMan(context).isActiveAvailable())
		{
			// A new OnekeyShare is built on each call, so settings from one share never carry over
			// to the next.
			OnekeyShare oks = new OnekeyShare();
			oks.setTitle(title);
			oks.setTitleUrl(titleUrl);
			oks.setText(text);
			oks.setImageUrl(imgUrl);
			oks.setUrl(shareUrl);
			oks.setComment(comment);
			oks.setSite(site);
			oks.setSiteUrl(siteUrl);
			oks.setSilent(false);
			oks.setVenueName("启明星");
			oks.setVenueDescription("启明星学堂");
			oks.setDialogMode();
			oks.disableSSOWhenAuthorize();
			// 定义分享的图文在选择平台后的回调监听器
			oks.setCallback(callback);
			// 将自定义分享文字链接回调加入分享menu
			ShareContentCustomizeCallback customContentCallback = new ShareContentCustomize(text, shareUrl, imgUrl);
			oks.setShareContentCustomizeCallback(customContentCallback);
			// 隐藏未安装客户端或不使用的平台
			if (!ShareSDK.getPlatform(SinaWeibo.NAME).isClientValid())
			{
				oks.addHiddenPlatform(SinaWeibo.NAME);
			}
			if (!ShareSDK.getPlatform(Wechat.NAME).isClientValid())
			{
				oks.addHiddenPlatform(Wechat.NAME);
			}
			if (!ShareSDK.getPlatform(QQ.NAME).isClientValid())
			{
				oks.addHiddenPlatform(QQ.NAME);
			}
			if (!ShareSDK.getPlatform(QZone.NAME).isClientValid())
			{
				oks.addHiddenPlatform(QZone.NAME);
			}
			if (!ShareSDK.getPlatform(WechatMoments.NAME).isClientValid())
			{
				oks.addHiddenPlatform(WechatMoments.NAME);
			}

			// These two platforms are hidden whatever their client state.
			oks.addHiddenPlatform(TencentWeibo.NAME);

			oks.addHiddenPlatform(WechatFavorite.NAME);
			oks.show(context);
		}
	}

	/**
	 * Only for Sina Weibo, the share URL is appended to the text and the image URL is set again.
	 * Other platforms keep the parameters from the dialog unchanged.
	 */
	private static class ShareContentCustomize implements ShareContentCustomizeCallback
	{
		private String m_text;
		private String m_url;
		private String m_img_url;
		
		public ShareContentCustomize(String text, String url, String img_url)
		{
			m_text = text;
			m_url = url;
			m_img_url = img_url;
		}
		
		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			if (SinaWeibo.NAME.equals(platform.getName())) {
				m_text = m_text + m_url;
				paramsToShare.setText(m_text);
				paramsToShare.setImageUrl(m_img_url);
			}
		}
	}
}

/*
 * Stand-in for ShareSDK's ShareSDK entry point: hands out the platforms by name. It holds no app
 * keys and no platform client, so there is nothing to set up.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK
{
	private static final Map<String, Platform> platforms = new HashMap<>();

	static
	{
		for (Platform platform : new Platform[] { new Wechat(), new WechatMoments(), new WechatFavorite(), new QQ(),
				new QZone(), new SinaWeibo(), new TencentWeibo() })
		{
			platforms.put(platform.getName(), platform);
		}
	}

	public static void initSDK(Context context)
	{
	}

	/**
	 * The platform of that name, or null for a name this stand-in does not know.
	 */
	public static Platform getPlatform(String name)
	{
		return platforms.get(name);
	}

	public static Platform getPlatform(Context context, String name)
	{
		return getPlatform(name);
	}
}

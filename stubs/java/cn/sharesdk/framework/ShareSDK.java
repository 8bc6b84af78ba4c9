/*
 * Stand-in for ShareSDK's ShareSDK entry point: hands out the platforms by name. It holds no app
 * keys and no platform client; setting up only keeps an id for this install (in the app's
 * preferences), from which the platforms' stand-in accounts are made.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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

	private static String install;

	public static void initSDK(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("sharesdk", Context.MODE_PRIVATE);
		install = prefs.getString("install", null);
		if (install == null)
		{
			prefs.edit().putString("install", install()).apply();
		}
	}

	static String install()
	{
		if (install == null)
		{
			install = UUID.randomUUID().toString().replace("-", "");
		}
		return install;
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

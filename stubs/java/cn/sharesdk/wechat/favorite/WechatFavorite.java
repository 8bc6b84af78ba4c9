/*
 * Stand-in for ShareSDK's WechatFavorite platform (WeChat favourites): see Platform for what it does.
 */
package cn.sharesdk.wechat.favorite;

import cn.sharesdk.framework.Platform;

public class WechatFavorite extends Platform
{
	public static final String NAME = "WechatFavorite";

	public WechatFavorite()
	{
		super(NAME);
	}
}

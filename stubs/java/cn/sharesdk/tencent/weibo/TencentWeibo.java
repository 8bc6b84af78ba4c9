/*
 * Stand-in for ShareSDK's TencentWeibo platform (Tencent Weibo): see Platform for what it does.
 */
package cn.sharesdk.tencent.weibo;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform
{
	public static final String NAME = "TencentWeibo";

	public TencentWeibo()
	{
		super(NAME);
	}
}

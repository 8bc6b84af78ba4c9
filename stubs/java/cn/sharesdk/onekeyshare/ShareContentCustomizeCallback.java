/*
 * Stand-in for ShareSDK's ShareContentCustomizeCallback (OnekeyShare): changes what is shared to
 * the platform the user picks.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback
{
	void onShare(Platform platform, Platform.ShareParams params);
}

/*
 * Stand-in for ShareSDK's OnekeyShare share menu. No platform app is reachable through this
 * stand-in (see Platform), so show() hands the title, text and link to Android's own share sheet
 * and reports to the callback: onComplete once the sheet is up, onError when nothing can share
 * text. The platform-specific settings (link of the title, image, comment, site, venue, hidden
 * platforms, per-platform customizing, dialog and SSO modes) have no platform to go to.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OnekeyShare
{
	private static final int ACTION_SHARE = 9;

	private String title;
	private String text;
	private String url;
	private PlatformActionListener callback;

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setCallback(PlatformActionListener callback)
	{
		this.callback = callback;
	}

	public void setTitleUrl(String titleurl)
	{
	}

	public void setImageUrl(String imageurl)
	{
	}

	public void setComment(String comment)
	{
	}

	public void setSite(String site)
	{
	}

	public void setSiteUrl(String siteurl)
	{
	}

	public void setSilent(boolean silent)
	{
	}

	public void setVenueName(String venuename)
	{
	}

	public void setVenueDescription(String venuedescription)
	{
	}

	public void setDialogMode()
	{
	}

	public void disableSSOWhenAuthorize()
	{
	}

	public void addHiddenPlatform(String platform)
	{
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback customizecallback)
	{
	}

	/**
	 * Shows the share sheet on the main thread, whichever thread calls.
	 */
	public void show(final Context context)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, title);
			send.putExtra(Intent.EXTRA_TEXT, url == null || url.isEmpty() ? text : text + " " + url);
			Intent chooser = Intent.createChooser(send, title);
			if (!(context instanceof Activity))
			{
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try
			{
				context.startActivity(chooser);
			}
			catch (ActivityNotFoundException e)
			{
				if (callback != null)
				{
					callback.onError(null, ACTION_SHARE, e);
				}
				return;
			}
			if (callback != null)
			{
				callback.onComplete(null, ACTION_SHARE, new HashMap<String, Object>());
			}
		});
	}
}

/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMImageMessageBody: an image file. The remote
 * and thumbnail URLs are set once the hub has stored the image (the thumbnail is the image itself).
 */
package com.hyphenate.chat;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody
{
	public EMImageMessageBody(File file)
	{
		super(file);
	}

	public String getRemoteUrl()
	{
		return remoteurl;
	}

	public String getThumbnailUrl()
	{
		return remoteurl;
	}

	@Override
	EMFileMessageBody stored(File copy)
	{
		EMImageMessageBody body = new EMImageMessageBody(copy);
		body.remoteurl = remoteurl;
		return body;
	}
}

/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's file bodies (the part image and voice bodies
 * share): a local file, and once the hub has stored its copy, the remote URL of that copy.
 */
package com.hyphenate.chat;

import java.io.File;

abstract class EMFileMessageBody extends EMMessageBody
{
	volatile String localurl;
	volatile String remoteurl;

	EMFileMessageBody(File file)
	{
		localurl = file.getAbsolutePath();
	}

	public String getLocalUrl()
	{
		return localurl;
	}

	/**
	 * A receiver's body for the stored copy: its local file is that copy.
	 */
	abstract EMFileMessageBody stored(File copy);
}

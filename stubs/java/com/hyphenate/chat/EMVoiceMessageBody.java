/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMVoiceMessageBody: a recorded voice file and
 * its length in seconds.
 */
package com.hyphenate.chat;

import java.io.File;

public class EMVoiceMessageBody extends EMFileMessageBody
{
	private final int length;

	public EMVoiceMessageBody(File file, int length)
	{
		super(file);
		this.length = length;
	}

	public int getLength()
	{
		return length;
	}

	@Override
	EMFileMessageBody stored(File copy)
	{
		EMVoiceMessageBody body = new EMVoiceMessageBody(copy, length);
		body.remoteurl = remoteurl;
		return body;
	}
}

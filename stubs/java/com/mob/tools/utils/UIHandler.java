/*
 * Stand-in for MobTools' UIHandler (used with ShareSDK): hands a message to a Handler.Callback on
 * the main thread, so share and sign-in results can touch views.
 */
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler
{
	public static boolean sendMessage(Message msg, Handler.Callback callback)
	{
		return new Handler(Looper.getMainLooper(), callback).sendMessage(msg);
	}
}

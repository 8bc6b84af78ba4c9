/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's DateUtils: the time shown above chat messages,
 * and whether two messages are close enough in time to share one.
 */
package com.hyphenate.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils
{
	private static final long CLOSE_ENOUGH_MS = 60 * 1000;

	/**
	 * "HH:mm" today, "昨天 HH:mm" yesterday, "M月d日 HH:mm" this year, else "yyyy年M月d日 HH:mm".
	 */
	public static String getTimestampString(Date date)
	{
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		String pattern = "yyyy年M月d日 HH:mm";
		if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR))
		{
			int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
			pattern = days == 0 ? "HH:mm" : (days == 1 ? "昨天 HH:mm" : "M月d日 HH:mm");
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * True when the two times (ms) are less than a minute apart.
	 */
	public static boolean isCloseEnough(long time1, long time2)
	{
		return Math.abs(time1 - time2) < CLOSE_ENOUGH_MS;
	}
}

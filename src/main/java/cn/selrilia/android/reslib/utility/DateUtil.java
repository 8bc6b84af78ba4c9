/*
 * Formats a past moment as a short Chinese relative time, stepping from minutes to hours to days
 * and falling back to a calendar date after 30 days.
 */
package cn.selrilia.android.reslib.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间显示.
 */
public class DateUtil {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * 距今多久: 一分钟内"刚刚", 然后"N分钟前", "N小时前", 30 天内"N天前", 更早为日期 yyyy-MM-dd.
	 * timeMillis 为毫秒; 晚于现在的时间也显示"刚刚".
	 */
	public static String getElapsedTime(long timeMillis) {
		long elapsed = System.currentTimeMillis() - timeMillis;
		if (elapsed < MINUTE) {
			return "刚刚";
		} else if (elapsed < HOUR) {
			// Integer division truncates, so 119 seconds gives 1 minute, and 90 minutes falls to
			// the next branch as "1小时前".
			return (elapsed / MINUTE) + "分钟前";
		} else if (elapsed < DAY) {
			return (elapsed / HOUR) + "小时前";
		} else if (elapsed < 30 * DAY) {
			return (elapsed / DAY) + "天前";
		}
		// Exactly 30 days or more lands here; the date is formatted in the device's default time
		// zone.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(timeMillis));
	}
}

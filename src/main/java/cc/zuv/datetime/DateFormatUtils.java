/*
 * Formats epoch milliseconds with a pattern in the default locale and time zone.
 */
package cc.zuv.datetime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 */
public class DateFormatUtils {

	public static String format(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}

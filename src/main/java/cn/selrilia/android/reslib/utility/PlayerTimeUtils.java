/*
 * Filters repeat clicks using one process-wide record of the last click time and view id.
 */
package cn.selrilia.android.reslib.utility;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止连续点击.
 */
public class PlayerTimeUtils {

	private static final long INTERVAL = 500;

	private static long lastClickTime;
	private static int lastViewId;

	/**
	 * 同一个控件(按 id)在 500 毫秒内再次点击时返回 true; 首次点击或点击另一个控件返回 false.
	 */
	public static synchronized boolean isFastDoubleClick(View view) {
		long now = SystemClock.elapsedRealtime();
		// Example: A at 1000 ms then A at 1300 ms gives true, but A, B, A at 1000, 1100 and 1300
		// ms gives false each time, because B replaced the record.
		boolean fast = lastClickTime > 0 && view.getId() == lastViewId && now - lastClickTime < INTERVAL;
		lastClickTime = now;
		lastViewId = view.getId();
		return fast;
	}
}

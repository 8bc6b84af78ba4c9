/*
 * Schedules page flips for an ImageIndicatorView on a main-thread Handler. The player runnable
 * calls showNext and re-posts itself. loop resets the count and replaces any pending post, and
 * setBroadcastEnable(false) removes it.
 */
package cn.selrilia.android.widget.imageindicator;

import android.os.Handler;
import android.os.Looper;

/**
 * 定时让 ImageIndicatorView 翻页: loop() 后等 startDelay 翻第一页, 之后每 interval 一页.
 * 次数为 -1 时不停; 关掉或视图离开窗口即停.
 */
public class AutoPlayManager {

	private final ImageIndicatorView indicatorView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean broadcastEnable = false;
	private int broadcastTimes = -1;
	private long startDelay = 3000;
	private long interval = 3000;
	private int playedTimes;

	private final Runnable player = new Runnable() {
		@Override
		public void run() {
			// Checked before each flip: with times set to 5, the posts stop after five flips. A
			// view that is no longer in a window ends the posting until loop is called again.
			if (!broadcastEnable || indicatorView.getWindowToken() == null
					|| (broadcastTimes >= 0 && playedTimes >= broadcastTimes)) {
				return;
			}
			indicatorView.showNext();
			playedTimes++;
			handler.postDelayed(this, interval);
		}
	};

	public AutoPlayManager(ImageIndicatorView view) {
		this.indicatorView = view;
	}

	public void setBroadcastEnable(boolean enable) {
		broadcastEnable = enable;
		if (!enable) {
			handler.removeCallbacks(player);
		}
	}

	public void setBroadCastTimes(int times) {
		broadcastTimes = times;
	}

	public void setBroadcastTimeIntevel(long startDelayMs, long intervalMs) {
		startDelay = startDelayMs;
		interval = intervalMs;
	}

	public void loop() {
		handler.removeCallbacks(player);
		playedTimes = 0;
		// Enabling alone starts nothing; loop must be called after enabling.
		if (broadcastEnable) {
			handler.postDelayed(player, startDelay);
		}
	}
}

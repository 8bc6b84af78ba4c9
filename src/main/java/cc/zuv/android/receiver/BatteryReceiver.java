package cc.zuv.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import cc.zuv.android.ZuvConfig;

/**
 * 电量变化, 低于15%(系统低电量提示的界线)时发 EVENT_SYS_LOWBAT(BATVAL = 百分比)
 */
public class BatteryReceiver extends BroadcastReceiver {

	private final static int LOWBAT_LEVEL = 15;

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		if (level < 0 || scale <= 0) {
			return;
		}
		int batval = level * 100 / scale;
		if (batval <= LOWBAT_LEVEL) {
			Intent event = new Intent(ZuvConfig.EVENT_SYS_LOWBAT);
			event.putExtra(ZuvConfig.EVENT_EXTRA_NAME_BATVAL, batval);
			context.sendBroadcast(event);
		}
	}

}

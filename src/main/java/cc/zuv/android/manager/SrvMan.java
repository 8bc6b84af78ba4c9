package cc.zuv.android.manager;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 服务状态
 */
public class SrvMan {

	private final ActivityManager _am_;

	public SrvMan(Context context) {
		_am_ = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * Since API 26 the system lists only this app's own services, which is all the callers ask about.
	 */
	public boolean isServiceRunning(String serviceClassName) {
		List<ActivityManager.RunningServiceInfo> services = _am_.getRunningServices(Integer.MAX_VALUE);
		if (services == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service != null && info.service.getClassName().equals(serviceClassName)) {
				return true;
			}
		}
		return false;
	}

}

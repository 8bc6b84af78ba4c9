package cc.zuv.android.manager;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WIFI信息
 */
public class WifiMan {

	private final static Logger logger = LoggerFactory.getLogger(WifiMan.class.getSimpleName());

	private final WifiManager _wm_;

	public WifiMan(Context context) {
		_wm_ = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Since API 23 the system answers 02:00:00:00:00:00 for every device.
	 */
	public String getMacAddress() {
		WifiInfo info = info();
		return info == null ? null : info.getMacAddress();
	}

	public String getIpAddress() {
		WifiInfo info = info();
		if (info == null) {
			return null;
		}
		int ip = info.getIpAddress();
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}

	@SuppressWarnings("deprecation")
	private WifiInfo info() {
		try {
			return _wm_ == null ? null : _wm_.getConnectionInfo();
		} catch (SecurityException e) {
			logger.warn("getConnectionInfo : " + e.getMessage());
			return null;
		}
	}

}

package cc.zuv.android.manager;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 电话信息
 */
public class TeleMan {

	private final static Logger logger = LoggerFactory.getLogger(TeleMan.class.getSimpleName());

	private final TelephonyManager _tm_;

	public TeleMan(Context context) {
		_tm_ = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Since API 29 only privileged apps may read the IMEI; others get null, as a device gives.
	 */
	@SuppressWarnings("deprecation")
	public String getDeviceID() {
		try {
			return _tm_.getDeviceId();
		} catch (SecurityException e) {
			logger.warn("getDeviceID : " + e.getMessage());
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public void listen(PhoneStateListener listener, int events) {
		try {
			_tm_.listen(listener, events);
		} catch (SecurityException e) {
			logger.warn("listen : " + e.getMessage());
		}
	}

}

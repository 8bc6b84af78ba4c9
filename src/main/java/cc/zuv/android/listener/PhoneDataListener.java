package cc.zuv.android.listener;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * 数据连接状态监听, 转给PhoneListener
 */
public class PhoneDataListener extends PhoneStateListener {

	private final PhoneListener _listener_;

	public PhoneDataListener(PhoneListener listener) {
		_listener_ = listener;
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		if (state == TelephonyManager.DATA_CONNECTED) {
			_listener_.on_data_connect();
		} else if (state == TelephonyManager.DATA_DISCONNECTED) {
			_listener_.on_data_disconn();
		}
	}

}

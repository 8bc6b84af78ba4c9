package cc.zuv.android.listener;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * 通话状态监听, 转给PhoneListener
 */
public class PhoneCallListener extends PhoneStateListener {

	private final PhoneListener _listener_;

	public PhoneCallListener(PhoneListener listener) {
		_listener_ = listener;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			_listener_.on_phone_ringing();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			_listener_.on_phone_offhook();
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			_listener_.on_phone_idle();
			break;
		}
	}

}

package cc.zuv.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cc.zuv.android.ZuvConfig;

/**
 * 应用事件广播, 按action转给Listener
 */
public class EventReceiver extends BroadcastReceiver {

	public interface Listener {

		void on_net_connect(boolean mobile, boolean wifi);

		void on_net_disconn();

		void on_sys_lowbat(int batval);

		void on_app_launch();

		void on_app_quit();

	}

	private final Listener _listener_;

	public EventReceiver(Listener listener) {
		_listener_ = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ZuvConfig.EVENT_NET_CONNECT.equals(action)) {
			_listener_.on_net_connect(intent.getBooleanExtra(ZuvConfig.EVENT_EXTRA_NAME_MOBILE, false),
					intent.getBooleanExtra(ZuvConfig.EVENT_EXTRA_NAME_WIFI, false));
		} else if (ZuvConfig.EVENT_NET_DISCONN.equals(action)) {
			_listener_.on_net_disconn();
		} else if (ZuvConfig.EVENT_SYS_LOWBAT.equals(action)) {
			_listener_.on_sys_lowbat(intent.getIntExtra(ZuvConfig.EVENT_EXTRA_NAME_BATVAL, 0));
		} else if (ZuvConfig.EVENT_APP_LAUNCH.equals(action)) {
			_listener_.on_app_launch();
		} else if (ZuvConfig.EVENT_APP_QUIT.equals(action)) {
			_listener_.on_app_quit();
		}
	}

}

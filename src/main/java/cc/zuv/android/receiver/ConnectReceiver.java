package cc.zuv.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cc.zuv.android.ZuvConfig;

/**
 * 系统网络变化转为应用事件 EVENT_NET_CONNECT(WIFI, MOBILE) / EVENT_NET_DISCONN
 */
public class ConnectReceiver extends BroadcastReceiver {

	@Override
	@SuppressWarnings("deprecation")
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			Intent event = new Intent(ZuvConfig.EVENT_NET_CONNECT);
			event.putExtra(ZuvConfig.EVENT_EXTRA_NAME_WIFI, info.getType() == ConnectivityManager.TYPE_WIFI);
			event.putExtra(ZuvConfig.EVENT_EXTRA_NAME_MOBILE, info.getType() == ConnectivityManager.TYPE_MOBILE);
			context.sendBroadcast(event);
		} else {
			context.sendBroadcast(new Intent(ZuvConfig.EVENT_NET_DISCONN));
		}
	}

}

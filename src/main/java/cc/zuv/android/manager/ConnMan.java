package cc.zuv.android.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接状态
 */
public class ConnMan {

	private final ConnectivityManager _cm_;

	public ConnMan(Context context) {
		_cm_ = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isActiveAvailable() {
		NetworkInfo info = _cm_.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	public boolean isActiveConnected() {
		NetworkInfo info = _cm_.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

}

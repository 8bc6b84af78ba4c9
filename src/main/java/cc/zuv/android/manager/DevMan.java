package cc.zuv.android.manager;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备信息
 */
public class DevMan {

	private final Context _context_;

	public DevMan(Context context) {
		_context_ = context;
	}

	public String getAndroidID() {
		return Settings.Secure.getString(_context_.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getDeviceInfo() {
		return Build.MODEL;
	}

	public String getVendorInfo() {
		return Build.MANUFACTURER;
	}

	public String getVersionInfo() {
		return "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
	}

}

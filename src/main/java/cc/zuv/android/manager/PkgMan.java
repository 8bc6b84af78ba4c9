package cc.zuv.android.manager;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用包信息
 */
public class PkgMan {

	private final PackageManager _pm_;

	public PkgMan(Context context) {
		_pm_ = context.getPackageManager();
	}

	public boolean isInstalled(String packageName) {
		try {
			_pm_.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}

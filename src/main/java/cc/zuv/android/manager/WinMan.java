package cc.zuv.android.manager;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 屏幕信息
 */
public class WinMan {

	private final WindowManager _wm_;

	public WinMan(Context context) {
		_wm_ = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * 宽x高, 密度dpi, e.g. "1080x1920,480"
	 */
	@SuppressWarnings("deprecation")
	public String getScreenInfo() {
		DisplayMetrics dm = new DisplayMetrics();
		_wm_.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels + "x" + dm.heightPixels + "," + dm.densityDpi;
	}

}

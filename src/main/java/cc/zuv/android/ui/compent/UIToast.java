/*
 * Static helpers that show a toast at once: short with text or a string resource id, or long with
 * text.
 */
package cc.zuv.android.ui.compent;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示
 */
public class UIToast {

	public static void showToastShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showToastShort(Context context, int resid) {
		Toast.makeText(context, resid, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

}

/*
 * Builds Intents for system actions (dial, mail, SMS, map, package install) and finds another
 * package's Context or launch Intent; the builders start nothing, so the caller passes each result
 * to startActivity itself.
 */
package cc.zuv.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统功能的Intent: 拨号, 邮件, 短信, 地图, 安装, 启动应用
 */
public class IntentCaller {
	private static final Logger logger = LoggerFactory.getLogger(IntentCaller.class.getSimpleName());

	public Intent make_call(String phone) {
		// ACTION_DIAL opens the dialer with the number filled in and places no call; the number
		// goes into the tel: URI unchanged.
		return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
	}

	public Intent send_mail(String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		return intent;
	}

	public Intent send_sms(String phone, String message) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.putExtra("sms_body", message);
		return intent;
	}

	public Intent open_geo(double lat, double lon) {
		// Doubles print through Java's default conversion, so 31.2304 and 121.4737 give
		// geo:31.2304,121.4737.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
	}

	public Intent install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Data and type are set together because setData alone clears the type and setType alone
		// clears the data.
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		return intent;
	}

	/**
	 * 指定包的Context, 包不存在时返回null
	 */
	public Context get_context(Context context, String packageName) {
		try {
			return context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("package not found : " + packageName);
			return null;
		}
	}

	/**
	 * 指定包的启动Intent, 没有启动页时返回null
	 */
	public Intent open_package(Context context, String packageName) {
		return context.getPackageManager().getLaunchIntentForPackage(packageName);
	}
}

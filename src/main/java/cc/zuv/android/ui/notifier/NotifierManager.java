/*
 * Posts notifications through the system NotificationManager, using icon, vibration, sound and
 * auto-cancel settings held in the instance. Setters change these fields and affect only
 * notifications posted afterwards. The shorter notify overloads fill in defaults and end in the
 * full one, with the id derived from the current session key, so notifications for one session
 * share an id. On API 26 and later the constructor registers the channel that every notification
 * is posted to.
 */
package cc.zuv.android.ui.notifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

/**
 * 通知栏: 点击通知时启动给定的Intent. 不带编号的通知使用当前会话(用户)的编号, 同一会话的通知相互替换,
 * 注销时按会话取消.
 */
public class NotifierManager {

	private final static String CHANNEL_ID = "zuv_notifier";

	private final Context _context_;
	private final NotificationManager _nm_;
	private String sessionKey;
	private int smallIcon;
	private Bitmap largeIcon;
	private boolean useVibra = false;
	private Uri soundUri;
	private boolean autoCancel = true;

	public NotifierManager(Context context) {
		_context_ = context;
		_nm_ = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
			_nm_.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
		}
		// An application without an icon falls back to the platform's default app icon, since a
		// notification needs a small icon.
		smallIcon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
	}

	@SuppressWarnings("deprecation")
	public void notify(int notifierId, Intent intent, String title, String contentText, String tickerText, String contentInfo) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(_context_, CHANNEL_ID)
				: new Notification.Builder(_context_);
		builder.setSmallIcon(smallIcon).setContentTitle(title).setContentText(contentText).setTicker(tickerText)
				.setContentInfo(contentInfo).setAutoCancel(autoCancel).setWhen(System.currentTimeMillis());
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		if (useVibra) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		if (soundUri != null) {
			builder.setSound(soundUri);
		}
		if (intent != null) {
			// notifierId also serves as the request code, so each id keeps its own PendingIntent,
			// and FLAG_UPDATE_CURRENT puts the new intent's extras into the existing one for that
			// id.
			builder.setContentIntent(PendingIntent.getActivity(_context_, notifierId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		_nm_.notify(notifierId, builder.build());
	}

	public void notify(Intent intent, String title, String contentText, String tickerText, String contentInfo) {
		notify(getNotifieridBySession(sessionKey), intent, title, contentText, tickerText, contentInfo);
	}

	public void notify(Intent intent, String title, String contentText, String tickerText) {
		notify(intent, title, contentText, tickerText, null);
	}

	public void notify(Intent intent, String title, String contentText) {
		// The title doubles as the ticker text, and no content info is set.
		notify(intent, title, contentText, title, null);
	}

	public void cancel(int notifierId) {
		_nm_.cancel(notifierId);
	}

	public void cancelAll() {
		_nm_.cancelAll();
	}

	public void setSessionKey(String key) {
		sessionKey = key;
	}

	/**
	 * 会话的通知编号; 没有会话时为0
	 */
	public int getNotifieridBySession(String key) {
		// Example: key "u1" always maps to "u1".hashCode(), so repeated notifies for one session
		// replace each other; two keys with equal hash codes also share an id.
		return key == null ? 0 : key.hashCode();
	}

	public void setSmallIcon(int resId) {
		smallIcon = resId;
	}

	public void setLargeIcon(Bitmap bmp) {
		largeIcon = bmp;
	}

	public void setUseVibra(boolean vibra) {
		useVibra = vibra;
	}

	public void setSoundUri(Uri uri) {
		soundUri = uri;
	}

	public void setAutoCancel(boolean auto) {
		autoCancel = auto;
	}

}

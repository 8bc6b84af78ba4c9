/*
 * Runs a service that sends two ordered broadcasts on creation, but only when the application's
 * pusher type is 0. Each broadcast uses the application's pusher key as both the action suffix and
 * the app key, and carries fixed source, destination, type and data extras. Under the same
 * condition, destruction sends a pusher-service broadcast one second later. Binding returns a
 * PusherBinder, and the remaining lifecycle steps only log.
 */
package cc.zuv.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cc.zuv.android.ZuvConfig;
import cc.zuv.android.application.UDemonApplication;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UPusherService extends Service implements ZuvConfig {

	private final static Logger logger = LoggerFactory.getLogger(UPusherService.class.getSimpleName());

	private UDemonApplication mapp;
	
	/**
	 * 交互接口，绑定时使用
	 * 
	 */
	public class PusherBinder extends Binder {
		public void init() {
			logger.trace("init");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		logger.trace("bind");
		return new PusherBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		logger.trace("unbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		logger.trace("create");
		// The cast throws ClassCastException unless the application object is a UDemonApplication;
		// mapp is read again in startup and onDestroy.
		mapp = (UDemonApplication)getApplication();
		// Any non-zero pusher type skips setup, and the same test in onDestroy keeps teardown
		// paired with it.
		if(mapp.getPusherType() == 0) {
			initial();
			register();
			startup();
		}
	}

	@Override
	public void onDestroy() {
		logger.trace("destory");
		if(mapp.getPusherType() == 0) {
			shutdown();
			unregister();
			self_restart();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.trace("start-command");
		restart();
		// START_STICKY asks for re-creation after the process is killed; restart() here only logs.
		return Service.START_STICKY;
	}

	/**
	 * 守护服务
	 * 
	 */
	private void self_restart() {
		logger.trace("self_restart");
		start_pusher();
	}

	/**
	 * 延时发送推送服务消息广播
	 */
	private void start_pusher() {
		logger.trace("start_pusher");
		// Fires once, on a new Timer thread, after 1000 ms.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				logger.trace("start_pusher-run");
				sendBroadcast(new Intent("cc.zuv.android.action.pusherservice.message"));
			}
		}, 1000);
	}

	public UPusherService() {
		logger.info("construct");
	}

	protected void initial() {
		logger.info("initial");
	}

	protected void register() {
		logger.info("register");
	}

	protected void unregister() {
		logger.info("unregister");
	}

	protected void startup() {
		logger.info("startup");

		String pusherkey = mapp.getPusherKey();
		// The MAC address is only logged, never sent.
		String macaddress = mapp.getMacAddress();
		logger.trace("BindPusher :  PusherKey {}, MacAddress {}", pusherkey, macaddress);
		
		// The key doubles as the app key; the two sends share source, destination and type 10 and
		// differ only in the data extra.
		pusher(pusherkey, pusherkey, "001", "002", 10, "test");
		pusher(pusherkey, pusherkey, "001", "002", 10, "{count:10, data:[]}");
	}

	protected void shutdown() {
		logger.info("shutdown");
	}

	protected void restart() {
		logger.info("restart");
	}

	// -----------------------------------------------------------------------
	// p u s h e r
	// -----------------------------------------------------------------------

	private void pusher(String pusherkey, String appkey, String source, String distin, int type,
			String data) {
		// The pusher key is appended to the action, e.g. "zuv" gives
		// "cc.zuv.android.pusher.message.zuv", so each receiver filters on its own key.
		Intent intent = new Intent("cc.zuv.android.pusher.message." + pusherkey);
		intent.putExtra("cc.zuv.android.pusher.extra.appkey", appkey);
		intent.putExtra("cc.zuv.android.pusher.extra.source", source);
		intent.putExtra("cc.zuv.android.pusher.extra.distin", distin);
		intent.putExtra("cc.zuv.android.pusher.extra.type", type);
		intent.putExtra("cc.zuv.android.pusher.extra.data", data);
		// Ordered: receivers get it one at a time by priority and any of them may abort it. Only
		// receivers holding this permission get it. The extras also start the result extras,
		// which each receiver reads and passes on.
		sendOrderedBroadcast(intent, "cc.zuv.android.permission.PUSHER_BROADCAST_PERMISSION", null, null, android.app.Activity.RESULT_OK, null, intent.getExtras());
	}
	
}

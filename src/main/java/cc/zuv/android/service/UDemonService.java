/*
 * Runs a long-lived Android service. On creation it listens for connectivity, battery, custom
 * event and heartbeat broadcasts, and for phone data and call state. It also starts a wakeup alarm
 * that fires the heartbeat action about every second. Its event callbacks are empty hooks, and
 * work can be handed to three executors built in the constructor: a single-thread one for ordered
 * tasks, a two-thread pool and a two-thread scheduler. Creation runs initial, register and startup
 * in that order because register uses the receivers and listeners that initial builds. Destruction
 * undoes them and then sends a broadcast one second later.
 */
package cc.zuv.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;

import cc.zuv.android.ZuvConfig;
import cc.zuv.android.listener.PhoneCallListener;
import cc.zuv.android.listener.PhoneDataListener;
import cc.zuv.android.listener.PhoneListener;
import cc.zuv.android.manager.TeleMan;
import cc.zuv.android.receiver.BatteryReceiver;
import cc.zuv.android.receiver.ConnectReceiver;
import cc.zuv.android.receiver.EventReceiver;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDemonService extends Service implements ZuvConfig, PhoneListener, EventReceiver.Listener {

	private final static Logger logger = LoggerFactory.getLogger(UDemonService.class.getSimpleName());

	protected Context _context_;

	private AlarmManager _am_;
	private PendingIntent _pi_;

	private TeleMan m_teleman;

	private BroadcastReceiver m_event_receiver;
	private BroadcastReceiver m_connect_receiver;
	private BroadcastReceiver m_battery_receiver;
	private PhoneStateListener m_phonedata_listener;
	private PhoneStateListener m_phonecall_listener;

	/**
	 * Bridges the heartbeat alarm to on_sys_heartbeat; it is built with the instance, so it
	 * already exists when register adds it for the EVENT_SYS_HEARTBEAT action.
	 */
	private BroadcastReceiver m_heartbeat_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			on_sys_heartbeat();
		}
	};

	/**
	 * All three are created once in the constructor and shut down in onDestroy; tasks submitted
	 * after shutdown are rejected by the executor, so the submit methods only work between
	 * construction and destruction.
	 */
	protected ExecutorService m_flow_exec_srv;
	protected ExecutorService m_mult_exec_srv;
	protected ScheduledExecutorService m_schd_exec_srv;

	public class DemonBinder extends Binder {
		public void init() {
			logger.trace("init");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		logger.trace("bind");
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		logger.trace("unbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		logger.trace("create");
		initial();
		register();
		startup();
	}

	@Override
	public void onDestroy() {
		// The heartbeat alarm and executors are stopped before the receivers are unregistered, and
		// the delayed broadcast is scheduled last; it runs on its own Timer thread, so it is still
		// sent after teardown.
		logger.trace("destory");
		shutdown();
		unregister();
		self_restart();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.trace("start-command");
		restart();
		// START_STICKY asks the system to recreate the service after it is killed; restart is a
		// hook that does nothing here.
		return Service.START_STICKY;
	}

	/**
	 * 守护服务
	 * 
	 */
	private void self_restart() {
		logger.trace("self_restart");
		start_demon();
	}

	/**
	 * 延时发送守护服务消息广播
	 */
	private void start_demon() {
		logger.trace("start_demon");
		// A new Timer is created for each call and runs the task once, 1000 ms later, on the
		// Timer's own thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				logger.trace("start_demon-run");
				sendBroadcast(new Intent("cc.zuv.android.action.demonservice.message"));
			}
		}, 1000);
	}

	public UDemonService() {
		logger.debug("construct");
		m_flow_exec_srv = Executors.newSingleThreadExecutor();
		m_mult_exec_srv = Executors.newFixedThreadPool(2);
		m_schd_exec_srv = Executors.newScheduledThreadPool(2);
	}

	protected void initial() {
		logger.debug("initial");
		_context_ = getApplicationContext();
		m_teleman = new TeleMan(_context_);
		m_event_receiver = new EventReceiver(this);
		m_connect_receiver = new ConnectReceiver();
		m_battery_receiver = new BatteryReceiver();
		m_phonedata_listener = new PhoneDataListener(this);
		m_phonecall_listener = new PhoneCallListener(this);
	}

	public void submitCaller(Runnable caller) {
		m_mult_exec_srv.submit(caller);
	}

	public void submitFlowCaller(Runnable caller) {
		m_flow_exec_srv.submit(caller);
	}

	/**
	 * Runs caller once after delays seconds; for example, delays 5 runs it five seconds after the
	 * call.
	 */
	public void submitSchdCaller(Runnable caller, long delays) {
		m_schd_exec_srv.schedule(caller, delays, TimeUnit.SECONDS);
	}

	/**
	 * Fixed rate: runs start at delays, delays+periods, delays+2*periods seconds, so with delays 0
	 * and periods 10, a run that takes 3 s is followed by the next start 7 s after it ends.
	 */
	public void submitSchdRateCaller(Runnable caller, long delays, long periods) {
		m_schd_exec_srv.scheduleAtFixedRate(caller, delays, periods, TimeUnit.SECONDS);
	}

	/**
	 * Fixed delay: the wait of periods seconds counts from the end of each run, so with periods
	 * 10, a 3 s run gives starts 13 s apart.
	 */
	public void submitSchdDelayCaller(Runnable caller, long delays, long periods) {
		m_schd_exec_srv.scheduleWithFixedDelay(caller, delays, periods, TimeUnit.SECONDS);
	}

	protected void register() {
		logger.debug("register");

		IntentFilter if_conn = new IntentFilter();
		if_conn.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(m_connect_receiver, if_conn);

		IntentFilter if_batt = new IntentFilter();
		if_batt.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(m_battery_receiver, if_batt);

		IntentFilter if_event = new IntentFilter();
		if_event.addAction("EVENT_NET_CONNECT");
		if_event.addAction("EVENT_NET_DISCONN");
		if_event.addAction("EVENT_SYS_LOWBAT");
		if_event.addAction("EVENT_APP_LAUNCH");
		if_event.addAction("EVENT_APP_QUIT");
		registerReceiver(m_event_receiver, if_event);

		IntentFilter if_beat = new IntentFilter();
		if_beat.addAction("EVENT_SYS_HEARTBEAT");
		registerReceiver(m_heartbeat_receiver, if_beat);

		// The phone listeners are attached through TeleMan with the state masks they need;
		// unregister passes LISTEN_NONE with the same listener objects to detach them.
		m_teleman.listen(m_phonedata_listener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		m_teleman.listen(m_phonecall_listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	protected void unregister() {
		logger.debug("unregister");
		// Each receiver must have been registered by register, so unregister relies on onCreate
		// having completed.
		unregisterReceiver(m_event_receiver);
		unregisterReceiver(m_connect_receiver);
		unregisterReceiver(m_battery_receiver);
		unregisterReceiver(m_heartbeat_receiver);
		m_teleman.listen(m_phonedata_listener, PhoneStateListener.LISTEN_NONE);
		m_teleman.listen(m_phonecall_listener, PhoneStateListener.LISTEN_NONE);
	}

	protected void startup() {
		logger.debug("startup");
		startup_heartbeat();
	}

	protected void shutdown() {
		logger.debug("shutdown");
		shutdown_heartbeat();
		m_flow_exec_srv.shutdown();
		m_mult_exec_srv.shutdown();
		m_schd_exec_srv.shutdown();
	}

	protected void restart() {
		logger.debug("restart");
	}

	@Override
	public void on_net_connect(boolean mobile, boolean wifi) {
	}

	@Override
	public void on_net_disconn() {
	}

	@Override
	public void on_sys_lowbat(int batval) {
	}

	/**
	 * 心跳处理
	 * 
	 */
	public void on_sys_heartbeat() {
	}

	@Override
	public void on_app_launch() {
	}

	@Override
	public void on_app_quit() {
	}

	@Override
	public void on_data_connect() {
	}

	@Override
	public void on_data_disconn() {
	}

	@Override
	public void on_phone_ringing() {
	}

	@Override
	public void on_phone_offhook() {
	}

	@Override
	public void on_phone_idle() {
	}

	public void startup_heartbeat() {
		_am_ = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// FLAG_UPDATE_CURRENT with request code 0 yields the same PendingIntent for this action,
		// so shutdown_heartbeat can cancel the alarm with the stored _pi_.
		_pi_ = PendingIntent.getBroadcast(this, 0, new Intent("EVENT_SYS_HEARTBEAT"),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Interval and first trigger are both 1000 ms on the elapsed-realtime clock, which keeps
		// counting during sleep; the wakeup type wakes the device, and inexact repeating lets the
		// system batch and shift deliveries.
		long interval = 1000;
		long trigger = SystemClock.elapsedRealtime() + interval;
		_am_.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, interval, _pi_);
	}

	public void shutdown_heartbeat() {
		// Skips cancelling when startup_heartbeat has not yet set the alarm manager and intent.
		if (_am_ != null && _pi_ != null) {
			_am_.cancel(_pi_);
		}
	}

}

/*
 * Acts as the process-wide Application. On creation it reads the package version and manifest
 * meta-data, then builds the preference stores, crash handler, leak watcher, storage paths,
 * database, file cache, notifier and properties in a fixed order, and finally schedules two
 * delayed broadcasts. Later steps read fields set by earlier ones: vendor and mode name the
 * preference file, the database and the folders, and the cache manager is configured with the
 * database. Most public methods are thin facades over these objects or over an in-memory
 * catalog/identity variable pool, so they work only after onCreate has run. Subclasses hook in
 * through post, on_low_memory and on_db_upgrade.
 */
package cc.zuv.android.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;

import cc.zuv.android.ZuvConfig;
import cc.zuv.android.crash.CrashCollectListener;
import cc.zuv.android.crash.CrashHandler;
import cc.zuv.android.database.SmartRecord;
import cc.zuv.android.fileio.FileIoUtil;
import cc.zuv.android.fileio.SharePref;
import cc.zuv.android.fileio.StorageUtil;
import cc.zuv.android.manager.ConnMan;
import cc.zuv.android.manager.DevMan;
import cc.zuv.android.manager.TeleMan;
import cc.zuv.android.manager.WifiMan;
import cc.zuv.android.smartcache.Cachable;
import cc.zuv.android.smartcache.impl.CacheDbEntity;
import cc.zuv.android.smartcache.impl.CacheDbMan;
import cc.zuv.android.ui.notifier.NotifierManager;
import cc.zuv.digest.DigestCoder;
import cc.zuv.lang.StringUtils;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDemonApplication extends Application implements ZuvConfig {
	private static final Logger logger = LoggerFactory.getLogger(UDemonApplication.class.getSimpleName());

	private String deviceId; // 标识设备信息
	private String androidId;
	private String macAddress;
	private int appVerCode; // 当前应用版本号
	private String appVerName; // 当前应用版本名称
	/**
	 * Read from meta-data key ZUV_APP_MODE; it also suffixes the preference file name, the
	 * database file name and each raw property resource name.
	 */
	private String appVerMode; // 运行环境
	private String appVendor; // 厂家标识
	private boolean appLog; // 是否开启目志
	/**
	 * Passed to SmartRecord as the schema version; a missing meta-data key yields 0.
	 */
	private int appDbVer; // 数据库文件版本
	private String appChannel; // 安装渠道
	/**
	 * Comma-separated list of raw resource base names, expanded in init_properties.
	 */
	private String appProps; // 资源文件properties文件
	private String pusherKey; // 推送KEY
	private int pusherType; // 推送服务类型

	private SharePref sharepref; // 键值对
	private SharePref share_sharepref; // 共享安装键值对
	private SmartRecord smartrecord; // 数据库自描述
	private CacheDbMan cacheman; // 文件自描述
	private Properties properties; // 应用资源标示
	private NotifierManager notifierman; // 通知
	/**
	 * Outer map keyed by catalog; each inner TreeMap keeps identities sorted by String order,
	 * which VarLoadLast relies on. Values live only in memory for the life of the process.
	 */
	private Map<String, TreeMap<String, Object>> _var_pool_ = new ConcurrentHashMap<String, TreeMap<String, Object>>(); // 内存变量池
	private RefWatcher refWatcher;

	/**
	 * DB更新监听
	 */
	private SmartRecord.DbUpdateListener dbupdatelistener = new SmartRecord.DbUpdateListener() {
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			on_db_upgrade(db, oldVersion, newVersion);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// All initialisation completes before the broadcasts are scheduled, and post runs last as
		// a subclass hook.
		initial(getApplicationContext());
		startup();
		post();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Frees Glide's in-memory image cache before giving subclasses their own low-memory hook.
		Glide.get(this).clearMemory();
		on_low_memory();
	}

	protected void on_low_memory() {

	}

	/**
	 * Order matters: meta-data must come first because vendor and mode name the preference file,
	 * crash folder and database, storage must precede smartrecord because the database folder
	 * starts from storageRoot, and smartrecord must precede smartcache because the cache is
	 * configured with it.
	 */
	private void initial(Context context) {
		logger.info("------ initial begin.");
		logger.debug("initial meta info");
		init_metainfo(context);
		logger.debug("loading share prefence");
		init_sharepref(context);
		logger.debug("initial crash handler");
		init_crashhandler(context);
		logger.debug("initial memleak");
		init_memleak(context);
		logger.debug("initial netstate");
		init_netstate(context);
		logger.debug("initial storage");
		init_storage(context);
		logger.debug("initial smartrecord");
		init_smartrecord(context);
		logger.debug("initial smartcache");
		init_smartcache(context);
		logger.debug("initial notiferman");
		init_notiferman(context);
		logger.debug("initial imageloader");
		init_imageloader(context);
		init_picasso(context);
		init_glide(context);
		logger.debug("initial properties");
		init_properties(context);
		logger.info("------ initial finish.");
	}

	private void startup() {
		logger.info("------ startup begin.");
		start_demon();
		start_pusher();
		logger.info("------ startup finish.");
	}

	/**
	 * Creates its own Timer whose task fires once after 500 ms and cancels the timer from inside
	 * run, so the timer's background thread ends after this single broadcast. The intent is sent
	 * from that timer thread, not the main thread.
	 */
	private void start_demon() {
		logger.trace("start_demon");
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				logger.trace("start_demon-run");
				sendBroadcast(new Intent("cc.zuv.android.action.demonservice.message"));
			}
		}, 500);
	}

	/**
	 * Same one-shot 500 ms pattern as start_demon with the pusher action; the two timers are
	 * independent, so their broadcasts have no guaranteed order.
	 */
	private void start_pusher() {
		logger.trace("start_pusher");
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				logger.trace("start_pusher-run");
				sendBroadcast(new Intent("cc.zuv.android.action.pusherservice.message"));
			}
		}, 500);
	}

	protected void post() {
		logger.info("post");
	}

	/**
	 * 应用控制信息
	 * 
	 * @param context
	 */
	private void init_metainfo(Context context) {
		final String pkgname = context.getPackageName();
		try {
			// Thrown here, NameNotFoundException skips every assignment below, leaving deviceId,
			// androidId, macAddress, appVerCode and appVerName at their defaults.
			final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkgname, PackageManager.GET_META_DATA);
			deviceId = new TeleMan(context).getDeviceID();
			androidId = new DevMan(context).getAndroidID();
			macAddress = new WifiMan(context).getMacAddress();
			appVerCode = context.getPackageManager().getPackageInfo(pkgname, 0).versionCode;
			appVerName = context.getPackageManager().getPackageInfo(pkgname, 0).versionName;
			// The Bundle is null when the manifest declares no meta-data; substituting an empty
			// one makes the reads below return null, false or 0 for missing keys instead of
			// throwing.
			if (appInfo.metaData == null) {
				appInfo.metaData = new android.os.Bundle();
			}
			appVerMode = appInfo.metaData.getString("ZUV_APP_MODE");
			appVendor = appInfo.metaData.getString("ZUV_APP_VENDOR");
			appLog = appInfo.metaData.getBoolean("ZUV_APP_LOG");
			appDbVer = appInfo.metaData.getInt("ZUV_APP_DBVER");
			appChannel = appInfo.metaData.getString("ZUV_APP_CHANNEL");
			appProps = appInfo.metaData.getString("ZUV_APP_PROPS");
			pusherKey = appInfo.metaData.getString("ZUV_APP_PUSHER_KEY");
			pusherType = appInfo.metaData.getInt("ZUV_APP_PUSHER_TYPE");
			logger.trace("MetaInfo (" + pkgname + ") : vercode=" + appVerCode + ", vername=" + appVerName + ", verMode=" + appVerMode + ", log=" + appLog
					+ ", dbver=" + appDbVer + ", channel=" + appChannel + ", props=" + appProps);
		} catch (PackageManager.NameNotFoundException e) {
			// Fallback values keep later steps working; appProps stays null here, so
			// init_properties loads nothing.
			logger.error("Could not found package : " + pkgname);
			appVerMode = "debug";
			appVendor = "zuv";
			appLog = true;
			appDbVer = 0;
			appChannel = "mainer";
			pusherKey = "zuv";
			pusherType = 0;
		}
	}

	/**
	 * 用户数据
	 * 
	 * @param context
	 */
	private void init_sharepref(Context context) {
		// With vendor zuv and mode debug the file is zuv.debug, so each mode gets a separate
		// store.
		String spfile = appVendor + "." + appVerMode;
		sharepref = new cc.zuv.android.fileio.SharePref(context, spfile);
		// 根据版本号，计算是否是首次安装
		share_sharepref = new cc.zuv.android.fileio.SharePref(context, "share", 1);
		// These three values describe the install seen on the previous start; a first install
		// reads 0, 0 and an empty string.
		final int curr_vercode = share_sharepref.getInt("curr_vercode", 0);
		final long curr_insdate = share_sharepref.getLong("curr_insdate", 0);
		final String curr_channel = share_sharepref.getString("curr_channel", "");
		// Only a higher version rewrites history: stored 3 with current 5 records curr_vercode 5,
		// the current time and channel, and moves 3 with its old date and channel to the prev_
		// keys. A restart with the same version, or a downgrade, writes nothing.
		if (curr_vercode < appVerCode) {
			share_sharepref.setInt("curr_vercode", appVerCode);
			share_sharepref.setLong("curr_insdate", System.currentTimeMillis());
			share_sharepref.setString("curr_channel", appChannel);
			share_sharepref.setInt("prev_vercode", curr_vercode);
			share_sharepref.setLong("prev_insdate", curr_insdate);
			share_sharepref.setString("prev_channel", curr_channel);
		}
	}

	public void init_crashhandler(Context context) {
		// Builds the path from StorageUtil directly because storageRoot is not set until
		// init_storage runs later.
		String crashDir = StorageUtil.getAvaRoot() + "/" + appVendor + "/crash";
		FileIoUtil.makeFolder(crashDir);
		final CrashHandler handler = CrashHandler.instance();
		handler.initial(context, crashDir, new CrashCollectListener() {
			@Override
			public void notifyLogger(String filePath) {
				logger.trace("crash filepath : {}", filePath);
				// Only a non-empty path is recorded, flagged true through CrashAppend in the
				// shared store.
				if (StringUtils.NotEmpty(filePath)) {
					CrashAppend(true, filePath);
				}
			}
		});
		// Installs the handler as the process default, replacing the default handler set before.
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	public void init_memleak(Context context) {
		// The returned watcher is kept so the static getRefWatcher can hand it out.
		refWatcher = LeakCanary.install(this);
	}

	/**
	 * 网络状态
	 * 
	 * @param context
	 */
	private void init_netstate(Context context) {
		ConnMan connman = new ConnMan(context);
		boolean conn = connman.isActiveConnected();
		logger.trace("netstate : " + conn);
		// A single snapshot taken at start; the value changes later only when other code calls
		// setConnected.
		setConnected(conn);
	}

	/**
	 * 文件存储
	 * 
	 * @param context
	 */
	private void init_storage(Context context) {
		storageExist = StorageUtil.isExtExist();
		storageRoot = StorageUtil.getAvaRoot();
		logger.trace("storage : " + storageExist + "," + storageRoot);
	}

	/**
	 * 数据库管理
	 * 
	 * @param context
	 */
	private void init_smartrecord(Context context) {
		// Requires init_storage to have run, since the folder path starts from storageRoot.
		String dbDir = getStorageRoot() + "/" + appVendor + "/db";
		FileIoUtil.makeFolder(dbDir);
		String dbFile = appVendor + "." + appVerMode;
		// appLog and appDbVer come from meta-data; upgrades SmartRecord reports reach
		// on_db_upgrade through the listener above.
		smartrecord = SmartRecord.create(context, null, dbFile, appLog, appDbVer, dbupdatelistener);
	}

	/**
	 * 文件自描述
	 * 
	 * @param context
	 */
	private void init_smartcache(Context context) {
		String cacheDir = getStorageRoot() + "/" + appVendor + "/cache/common";
		FileIoUtil.makeFolder(cacheDir);
		cacheman = new cc.zuv.android.smartcache.impl.CacheDbMan();
		// Must follow init_smartrecord because the cache manager is configured with that database
		// object.
		cacheman.configureCache(context, smartrecord);
	}

	public void init_notiferman(Context context) {
		notifierman = new NotifierManager(context);
	}

	private void init_imageloader(Context context) {

	}

	private void init_picasso(Context context) {

	}

	private void init_glide(Context context) {

	}

	/**
	 * 资源文件
	 * 
	 * @param context
	 */
	public void init_properties(Context context) {
		// Created before the early return so the object exists, empty, when no resources are
		// listed.
		properties = new java.util.Properties();
		if (StringUtils.IsEmpty(appProps) || appProps.split(",").length <= 0)
			return;
		String[] props = appProps.split(",");
		for (String prop : props) {
			// Each name gets the mode as suffix: ZUV_APP_PROPS of app,api with mode debug loads
			// raw resources app_debug then api_debug, and a key in a later file overwrites the
			// same key from an earlier one.
			int id = getResources().getIdentifier(prop + "_" + appVerMode, "raw", getPackageName());
			InputStream in = null;
			try {
				in = getResources().openRawResource(id);
				properties.load(in);
			} catch (IOException e) {
				logger.error("Could not find the properties file." + e.getMessage(), e);
			} finally {
				// Closing in finally releases the stream whether or not load succeeded; a close
				// failure is only logged.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						logger.error("Could not close the properties file." + e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Creates the catalog's TreeMap on first use; saving an existing identity overwrites its
	 * value. A null catalog or identity throws NullPointerException from the maps.
	 */
	public void VarSave(String catalog, String identity, Object value) {
		TreeMap<String, Object> data = _var_pool_.get(catalog);
		if (data == null) {
			data = new TreeMap<String, Object>();
		}
		data.put(identity, value);
		_var_pool_.put(catalog, data);
	}

	public Object VarLoad(String catalog, String identity) {
		TreeMap<String, Object> data = _var_pool_.get(catalog);
		if (data == null) {
			return null;
		}
		return data.get(identity);
	}

	/**
	 * The fallback is returned only when the whole catalog is missing; if the catalog exists but
	 * lacks the identity, null is returned.
	 */
	public Object VarLoad(String catalog, String identity, Object value) {
		TreeMap<String, Object> data = _var_pool_.get(catalog);
		if (data != null) {
			return data.get(identity);
		}
		return value;
	}

	/**
	 * lastEntry gives the greatest identity in String order, not the most recently saved one: with
	 * identities 9 and 10 the value under 9 is returned. A missing or empty catalog yields null.
	 */
	public Object VarLoadLast(String catalog) {
		Object value = null;
		TreeMap<String, Object> data = _var_pool_.get(catalog);
		if (data != null && data.size() > 0) {
			Map.Entry<String, Object> entry = data.lastEntry();
			value = entry.getValue();
		}
		return value;
	}

	/**
	 * Returns the live inner map, so changes made through it show up in later loads.
	 */
	public TreeMap<String, Object> VarLoad(String catalog) {
		return _var_pool_.get(catalog);
	}

	public boolean VarContain(String catalog, String identity) {
		TreeMap<String, Object> data = _var_pool_.get(catalog);
		if (data == null) {
			return false;
		}
		return data.containsKey(identity);
	}

	/**
	 * 保存文件缓存
	 * 
	 * @param catalog
	 * @param object
	 */
	public <T extends Cachable> void CacheSave(String catalog, T object) {
		// Adds or replaces one entry without clearing the catalog; the object is stored as Gson
		// JSON with sequence 0 and the current time.
		String identity = object.getIdentity();
		CacheDbEntity entity = new cc.zuv.android.smartcache.impl.CacheDbEntity();
		entity.setKey(catalog, identity);
		entity.setValue(new Gson().toJson(object));
		entity.setEmpired(false);
		entity.setTimestamp(System.currentTimeMillis());
		entity.setSequence(0);
		cacheman.put(entity);
	}

	public <T extends Cachable> void CacheSave(String catalog, List<T> objects) {
		// A non-empty list replaces the catalog: existing entries are cleared first, then each
		// element is stored with its list index as sequence. A null or empty list leaves the
		// catalog unchanged.
		if (objects != null && objects.size() > 0) {
			cacheman.clear(catalog);
			int size = objects.size();
			for (int i = 0; i < size; i++) {
				T object = objects.get(i);
				String identity = object.getIdentity();
				CacheDbEntity entity = new cc.zuv.android.smartcache.impl.CacheDbEntity();
				entity.setKey(catalog, identity);
				entity.setValue(new Gson().toJson(object));
				entity.setEmpired(false);
				entity.setTimestamp(System.currentTimeMillis());
				entity.setSequence(i);
				cacheman.put(entity);
			}
		}
	}

	/**
	 * 获得文件缓存列表 类型不匹配或转码失败将会抛异常
	 * 
	 * @param catalog
	 * @return
	 */
	public <T extends Cachable> List<T> CacheLoad(String catalog, Class<T> clazz) {
		// Returns an empty list, never null, when nothing is cached; entries without a value are
		// skipped, so the result can be shorter than the catalog.
		List<T> data = new ArrayList<T>();
		List<cc.zuv.android.smartcache.impl.CacheDbEntity> entities = cacheman.getCatalog(catalog);
		if (entities != null && entities.size() > 0) {
			for (cc.zuv.android.smartcache.impl.CacheDbEntity entity : entities) {
				if (entity.getValue() == null) {
					continue;
				}
				String value = entity.getValue();
				T object = new Gson().fromJson(value, clazz);
				data.add(object);
			}
		}
		return data;
	}

	/**
	 * 获得文件缓存 类型不匹配或转码失败将会抛异常
	 * 
	 * @param catalog
	 * @return
	 */
	public <T extends Cachable> T CacheLoad(String catalog, String identity, Class<T> clazz) {
		T data = null;
		// The lookup key is the MD5 digest of catalog, a dash and identity; catalog user with
		// identity 42 hashes user-42. An entry is found only if the cache stored it under that
		// same digest.
		String prekey = catalog + "-" + identity;
		String key = DigestCoder.getDigestStr("MD5", prekey);
		CacheDbEntity entity = cacheman.get(key);
		if (entity != null && entity.getValue() != null) {
			String value = entity.getValue();
			data = new Gson().fromJson(value, clazz);
		}
		return data;
	}

	/**
	 * 判断文件缓存是否存在
	 * 
	 * @param catalog
	 * @return
	 */
	public boolean CacheContain(String catalog, String identity) {
		String prekey = catalog + "-" + identity;
		// Builds the same digest key as the single CacheLoad, so both agree on which entries
		// exist.
		String key = DigestCoder.getDigestStr("MD5", prekey);
		return cacheman.contain(key);
	}

	/**
	 * 读取property标示
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String PropertyLoad(String key, String defaultValue) {
		// Returns null, ignoring defaultValue, only when called before init_properties has created
		// the Properties object.
		return properties == null ? null : properties.getProperty(key, defaultValue);
	}

	/**
	 * 读取property标示
	 * 
	 * @param key
	 * @return
	 */
	public String PropertyLoad(String key) {
		return properties == null ? null : properties.getProperty(key);
	}

	/**
	 * 通知栏显示
	 * 
	 * @param notifierid
	 * @param intent
	 * @param title
	 * @param contentText
	 * @param tickerText
	 * @param contentInfo
	 */
	public void notifierShow(int notifierid, Intent intent, String title, String contentText, String tickerText, String contentInfo) {
		// Every notifier method delegates to the NotifierManager built in init_notiferman and
		// needs onCreate to have run.
		notifierman.notify(notifierid, intent, title, contentText, tickerText, contentInfo);
	}

	public void notifierShow(Intent intent, String title, String contentText, String tickerText, String contentInfo) {
		notifierman.notify(intent, title, contentText, tickerText, contentInfo);
	}

	public void notifierShow(Intent intent, String title, String contentText, String tickerText) {
		notifierman.notify(intent, title, contentText, tickerText);
	}

	public void notifierShow(Intent intent, String title, String contentText) {
		notifierman.notify(intent, title, contentText);
	}

	/**
	 * 通知栏取消
	 * 
	 * @param notifierid
	 */
	public void notifierCancel(int notifierid) {
		notifierman.cancel(notifierid);
	}

	public void notifierCancelAll() {
		notifierman.cancelAll();
	}

	public void notifierSessionKey(String key) {
		notifierman.setSessionKey(key);
	}

	public int notifierIdFromKey(String key) {
		return notifierman.getNotifieridBySession(key);
	}

	public void notifierSmallIcon(int resid) {
		notifierman.setSmallIcon(resid);
	}

	public void notifierLargeIcon(Bitmap bmp) {
		notifierman.setLargeIcon(bmp);
	}

	public void notifierUseVibra(boolean vibra) {
		notifierman.setUseVibra(vibra);
	}

	public void notifierSoundUri(Uri uri) {
		notifierman.setSoundUri(uri);
	}

	public void notifierAutoCancel(boolean auto) {
		notifierman.setAutoCancel(auto);
	}

	/**
	 * 
	 * @param oldVersion
	 * @param newVersion
	 */
	protected void on_db_upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The default only logs; subclasses override it to migrate tables when SmartRecord reports
		// a version change against appDbVer.
		logger.trace("oldVersion=" + oldVersion + ", newVersion=" + newVersion);
	}

	/**
	 * Exposes the shared database for direct use; the Db methods below are one-line pass-throughs
	 * to it.
	 */
	public SmartRecord SmartRecord() {
		return smartrecord;
	}

	public void DbSave(Object entity) {
		smartrecord.save(entity);
	}

	public void DbSave(Class<?> clazz, String setter, String where) {
		smartrecord.update(clazz, setter, where);
	}

	public void DbDelete(Object entity) {
		smartrecord.delete(entity);
	}

	public void DbDelete(Class<?> clazz) {
		smartrecord.deleteAll(clazz);
	}

	public void DbDrop(Class<?> clazz, String where) {
		smartrecord.deleteByWhere(clazz, where);
	}

	public <T> List<T> DbLoad(Class<T> clazz) {
		return smartrecord.findAll(clazz);
	}

	public <T> List<T> DbLoad(Class<T> clazz, String where, String order) {
		return smartrecord.findAllByWhere(clazz, where, order);
	}

	public <T> List<T> DbLoad(Class<T> clazz, String where, String order, String limit) {
		return smartrecord.findAllByWhere(clazz, where, order, limit);
	}

	public <T> List<T> DbLoadOrder(Class<T> clazz, String order) {
		return smartrecord.findAll(clazz, order);
	}

	public <T> List<T> DbLoadWhere(Class<T> clazz, String where) {
		return smartrecord.findAllByWhere(clazz, where);
	}

	/**
	 * Reads the history init_sharepref writes on a version increase; 0 means no earlier version
	 * was recorded, as on a first install.
	 */
	public int SharePrefLoadPrevVerCode() {
		return share_sharepref.getInt("prev_vercode", 0);
	}

	public long SharePrefLoadPrevInsDate() {
		return share_sharepref.getLong("prev_insdate", 0);
	}

	/**
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public boolean SharePrefLoad(String key, boolean defaultValue) {
		return sharepref.getBoolean(key, defaultValue);
	}

	/**
	 * 
	 * @param key
	 * @param value
	 */
	public void SharePrefSave(String key, boolean value) {
		// Each save wraps its single write in trans_begin and trans_commit on the app's own store,
		// unlike writes to the shared store, which call setters directly.
		sharepref.trans_begin();
		sharepref.setBoolean(key, value);
		sharepref.trans_commit();
	}

	/**
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String SharePrefLoad(String key, String defaultValue) {
		return sharepref.getString(key, defaultValue);
	}

	/**
	 * 
	 * @param key
	 * @param value
	 */
	public void SharePrefSave(String key, String value) {
		sharepref.trans_begin();
		sharepref.setString(key, value);
		sharepref.trans_commit();
	}

	/**
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public int SharePrefLoad(String key, int defaultValue) {
		return sharepref.getInt(key, defaultValue);
	}

	/**
	 * 
	 * @param key
	 * @param value
	 */
	public void SharePrefSave(String key, int value) {
		sharepref.trans_begin();
		sharepref.setInt(key, value);
		sharepref.trans_commit();
	}

	/**
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public long SharePrefLoad(String key, long defaultValue) {
		return sharepref.getLong(key, defaultValue);
	}

	/**
	 * 
	 * @param key
	 * @param value
	 */
	public void SharePrefSave(String key, long value) {
		sharepref.trans_begin();
		sharepref.setLong(key, value);
		sharepref.trans_commit();
	}

	/**
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public float SharePrefLoad(String key, float defaultValue) {
		return sharepref.getFloat(key, defaultValue);
	}

	/**
	 * 
	 * @param key
	 * @param value
	 */
	public void SharePrefSave(String key, float value) {
		sharepref.trans_begin();
		sharepref.setFloat(key, value);
		sharepref.trans_commit();
	}

	public String getAppVendor() {
		return appVendor;
	}

	public int getAppVerCode() {
		return appVerCode;
	}

	public String getAppVerName() {
		return appVerName;
	}

	public String getAppVerMode() {
		return appVerMode;
	}

	public boolean isAppLog() {
		return appLog;
	}

	public int getAppDbVer() {
		return appDbVer;
	}

	public String getAppChannel() {
		return appChannel;
	}
	
	public String getDeviceId_2() {
		return deviceId;
	}
	public String getAndroidId() {
		return androidId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getPusherKey() {
		return pusherKey;
	}

	public int getPusherType() {
		return pusherType;
	}

	/**
	 * Starts true and is overwritten from ConnMan by init_netstate during onCreate.
	 */
	private boolean connected = true;

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean _connected) {
		this.connected = _connected;
	}

	/**
	 * Set by init_storage; before that getStorageRoot returns null and derived paths begin with
	 * the text null.
	 */
	private boolean storageExist = false;
	private String storageRoot = null;

	public boolean isStorageExist() {
		return storageExist;
	}

	public String getStorageRoot() {
		return storageRoot;
	}

	/**
	 * Creates the folder on each call and returns it; sub logs gives storageRoot/logs.
	 */
	public String getStorageRoot(String sub) {
		String dir = getStorageRoot() + "/" + sub;
		FileIoUtil.makeFolder(dir);
		return dir;
	}

	public String getStoragePath(String path) {
		// path is appended with no separator, so callers pass a leading slash: vendor zuv and path
		// /img give storageRoot/zuv/img, created if absent.
		String dir = getStorageRoot() + "/" + appVendor + path;
		FileIoUtil.makeFolder(dir);
		return dir;
	}

	public boolean isCrashDeal() {
		// Reads the flag CrashAppend writes to the shared store, false when no crash has been
		// recorded.
		return share_sharepref.getBoolean("crash_deal", false);
	}

	public String getCrashFile() {
		return share_sharepref.getString("crash_file", null);
	}

	/**
	 * Stores both values in the shared store, overwriting any earlier crash flag and path.
	 */
	public void CrashAppend(boolean deal, String path) {
		share_sharepref.setBoolean("crash_deal", deal);
		share_sharepref.setString("crash_file", path);
	}
	
	public static RefWatcher getRefWatcher(Context context) {
		// Casts the application context, so it throws ClassCastException unless the running
		// Application is this class or a subclass.
		UDemonApplication application = (UDemonApplication) context.getApplicationContext();
		return application.refWatcher;
	}
}

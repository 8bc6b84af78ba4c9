/*
 * Keeps the app's server state in step from a background service. At start it schedules two
 * repeating jobs, fetches server addresses, reports device details and, when a live token and a
 * user exist, refreshes the user's profile. Each network job is a Runnable field that works the
 * same way: it checks connectivity through connman, builds a sorted TreeMap of parameters, calls
 * mapp's ProviderCaller and writes a successful result back into mapp as a token, user, server
 * URLs, database rows or preferences. The service registers itself on the default EventBus, so
 * login, logoff, sync and statistics events posted anywhere, including by its own anonymous login,
 * queue these jobs again. mapp and connman are set in initial(), and every job reads them only
 * when it runs.
 */
package cn.selrilia.android.reslib.service;

import cc.zuv.ZuvException;
import cc.zuv.android.ZuvERRCode;
import cc.zuv.android.fileio.FileIoUtil;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.manager.ConnMan;
import cc.zuv.android.manager.DevMan;
import cc.zuv.android.manager.TeleMan;
import cc.zuv.android.manager.WifiMan;
import cc.zuv.android.manager.WinMan;
import cc.zuv.android.service.UDemonService;
import cc.zuv.digest.DigestCoder;
import cc.zuv.ios.support.HttpFileListener;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.event.SrvCfgSyncEvent;
import cn.selrilia.android.reslib.event.SrvDataSyncEvent;
import cn.selrilia.android.reslib.event.SrvUserSyncEvent;
import cn.selrilia.android.reslib.event.StatDataEvent;
import cn.selrilia.android.reslib.event.StatEvent;
import cn.selrilia.android.reslib.event.StatPageEvent;
import cn.selrilia.android.reslib.event.UserLogoffedEvent;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.event.UserNeedAuthEvent;
import cn.selrilia.android.reslib.persist.Catalog;
import cn.selrilia.android.reslib.persist.ConfigPage;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.AccountAnonySignin;
import cn.selrilia.android.reslib.ui.result.AccountLoginToken;
import cn.selrilia.android.reslib.ui.result.AccountUserGet;
import cn.selrilia.android.reslib.ui.result.ConfigStartPage;
import cn.selrilia.android.reslib.ui.result.GslbServers;
import cn.selrilia.android.reslib.ui.result.NsmTags;
import cn.selrilia.android.reslib.ui.result.NsmTags.Tag;
import cn.selrilia.android.reslib.ui.result.PskbCatalog;
import cn.selrilia.android.reslib.ui.result.PskbCatalog.Item;

import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainerService extends UDemonService implements ZuvERRCode, MainerConfig {

	private static final Logger logger = LoggerFactory.getLogger(MainerService.class);

	/**
	 * Values sent as the type parameter by CallerStat; the StatDataEvent handler maps a "share"
	 * event to 2 and a "download" event to 4.
	 */
	public static final int STAT_TYPE_SHARE = 2;
	public static final int STAT_TYPE_DOWNLOAD = 4;

	/**
	 * Set in initial(); every job and event handler dereferences it, so the jobs below must not
	 * run before initial() has set it.
	 */
	private MainerApplication mapp;
	private ConnMan connman;

	/**
	 * Each holds a single-thread scheduler or null; null or shut down tells the matching startup_
	 * method to build a new one.
	 */
	private ScheduledExecutorService service_keepalive;
	private ScheduledExecutorService service_synccfg;

	@Override
	protected void initial() {
		super.initial();
		logger.debug("initial");

		// The cast requires the running application object to be a MainerApplication, otherwise a
		// ClassCastException is thrown here.
		this.mapp = (MainerApplication) getApplication();
		this.connman = new ConnMan(_context_);
	}

	@Override
	protected void register() {
		super.register();
		logger.debug("register");

		// Registering makes EventBus deliver the onEventBackgroundThread handlers below;
		// unregister() must balance it, since EventBus rejects a second registration of the same
		// subscriber.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void unregister() {
		super.unregister();
		logger.debug("unregister");

		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void startup() {
		super.startup();
		logger.debug("startup");

		// Both schedulers are started before the one-off jobs are submitted.
		startup_keepalive();
		startup_synccfg();

		submitFlowCaller(caller_gslb);
		submitFlowCaller(caller_rptdevinfo);

		// The profile refresh is only queued when the token is still valid and a user is stored,
		// the same guard caller_getuserinfo repeats itself.
		if (!mapp.isTokenEmpired() && mapp.getUser_2() != null) submitFlowCaller(caller_getuserinfo);
	}

	@Override
	protected void shutdown() {
		super.shutdown();
		logger.debug("shutdown");

		// Stopping both schedulers nulls their fields, so a later startup() schedules fresh
		// executors instead of reusing dead ones.
		shutdown_keepalive();
		shutdown_synccfg();
	}

	@Override
	protected void restart() {
		super.restart();
		logger.debug("restart");

		// An anonymous login is queued when the token has expired, no user is stored, or the
		// stored user has id 0; the catalog and grade syncs are queued in every case.
		if (mapp.isTokenEmpired() || mapp.getUser_2() == null || mapp.getUser_2().getUserId() == 0) {
			submitFlowCaller(caller_anonylogin);
		}

		submitFlowCaller(caller_pskbcatalog);
		submitFlowCaller(caller_grades);
	}

	/**
	 * Copies one catalog item's id, level, name, icon file, grade flag and parent id into a new
	 * Catalog row; caller_pskbcatalog uses it for every level of the tree.
	 */
	public Catalog getCatalog(PskbCatalog.Item item) {

		Catalog catalog = new Catalog();

		catalog.setCatalogId(item.getCatid());
		catalog.setCatalogLevel(item.getLevel());
		catalog.setCatalogName(item.getName());
		catalog.setCatalogIconFile(item.getIconfile());
		catalog.setHasGrade(item.isHasgrade());
		catalog.setParentId(item.getUpid());

		return catalog;
	}

	/**
	 * Resolves both paths canonically, which folds "..", then requires the target to start with
	 * the folder plus a trailing separator. Example: folder /x/cfgpage with file ../a.png resolves
	 * to /x/a.png and fails; /x/cfgpage2/a.png also fails because of the separator;
	 * /x/cfgpage/a.png passes. An IOException during resolution counts as outside.
	 */
	private static boolean isWithinFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Only builds a scheduler when none is usable, so repeated calls while one is running leave it
	 * alone. The first token refresh runs two hours after start, then every four hours.
	 */
	public void startup_keepalive() {
		if (service_keepalive == null || service_keepalive.isShutdown() || service_keepalive.isTerminated()) {
			// Drops any shut-down executor before replacing it.
			shutdown_keepalive();

			service_keepalive = Executors.newSingleThreadScheduledExecutor();
			service_keepalive.scheduleAtFixedRate(caller_keepalive, 2, 4, TimeUnit.HOURS);
		}
	}

	public void shutdown_keepalive() {
		if (service_keepalive != null) {
			// shutdownNow interrupts a refresh in progress and drops pending runs; the field is
			// then nulled so startup_keepalive rebuilds.
			service_keepalive.shutdownNow();
			service_keepalive = null;
		}
	}

	public void startup_synccfg() {
		if (service_synccfg == null || service_synccfg.isShutdown() || service_synccfg.isTerminated()) {
			shutdown_synccfg();

			service_synccfg = Executors.newSingleThreadScheduledExecutor();
			// The first configuration sync runs one hour after start, then hourly, under the same
			// rebuild rules as startup_keepalive.
			service_synccfg.scheduleAtFixedRate(caller_synccfg, 1, 1, TimeUnit.HOURS);
		}
	}

	public void shutdown_synccfg() {
		if (service_synccfg != null) {
			service_synccfg.shutdownNow();
			service_synccfg = null;
		}
	}

	/**
	 * 获取服务器地址
	 */
	public Runnable caller_gslb = new Runnable() {

		@Override
		public void run() {
			logger.trace("caller_gslb");

			// Every job returns early with only an error log when no network is active; nothing is
			// retried here, so a later submission or scheduled run has to do the work.
			if (!connman.isActiveAvailable()) {
				logger.error("(20481) 无可用网络,请检查网络设置后再试.");
				return;
			}

			String _url = mapp.getDispURL("/gslb/servers");

			Map<String, Object> _params = new TreeMap<String, Object>();

			// The username is optional; without a stored user the server gets only the app type
			// and version code.
			if (mapp.getUser_2() != null) {
				_params.put("username", mapp.getUser_2().getUserName());
			}

			_params.put("apptype", mapp.PropertyLoad("router.apptype"));
			_params.put("appvercode", mapp.getAppVerCode());

			try {
				ProviderCaller<GslbServers> caller = mapp.getCaller();
				GslbServers result = caller.get(_url, _params, GslbServers.class);

				// The three server URLs are replaced together and only on a successful response
				// with data; any failure keeps the previous values.
				if (result != null && result.isSuccess() && result.getData() != null) {
					String auth = result.getData().getAuthURL();
					String apis = result.getData().getApisURL();
					String file = result.getData().getFileURL();

					mapp.setServerURL(auth, apis, file);
				}
			} catch (ZuvException e) {
				logger.error(e.getCurrentMessage(), e);
			}
		}
	};

	/**
	 * 上报设备信息
	 */
	public Runnable caller_rptdevinfo = new Runnable() {

		@Override
		public void run() {
			logger.trace("caller_rptdeviceinfo");

			if (!connman.isActiveAvailable()) {
				logger.error("(20481) 无可用网络,请检查网络设置后再试.");
				return;
			}

			// Each run builds four fresh managers to gather device identifiers, screen details and
			// network details.
			DevMan devman = new DevMan(_context_);
			TeleMan teleman = new TeleMan(_context_);
			WifiMan wifiman = new WifiMan(_context_);
			WinMan winman = new WinMan(_context_);

			String _url = mapp.getApisURL("/app/rpts/devinfos");
			Map<String, Object> _params = new TreeMap<String, Object>();

			_params.put("userid", mapp.getUserId_2());
			_params.put("apptype", mapp.PropertyLoad("router.apptype"));
			_params.put("appvercode", mapp.getAppVerCode());
			_params.put("appvername", mapp.getAppVerName());

			_params.put("devicecode", teleman.getDeviceID());
			_params.put("emulatecode", devman.getAndroidID());

			_params.put("deviceinfo", devman.getDeviceInfo());
			_params.put("vendorinfo", devman.getVendorInfo());
			_params.put("systeminfo", devman.getVersionInfo());
			_params.put("screeninfo", winman.getScreenInfo());

			_params.put("netcardmac", wifiman.getMacAddress());
			_params.put("netcardip", wifiman.getIpAddress());

			boolean deal = mapp.isCrashDeal();
			String file = mapp.getCrashFile();

			// The crash text is attached only when crash handling is on, a crash file path is set,
			// the file exists and its content is non-empty. A read failure is logged, and the
			// report is still sent without it.
			if (deal && StringUtils.NotEmpty(file) && new File(file).exists()) {
				try {
					String content = FileIoUtil.read(new FileInputStream(new File(file)), "UTF-8");
					if (StringUtils.NotEmpty(content)) _params.put("debuginfo", content);
				} catch (IOException e) {
					logger.error("crash file load error", e);
				}
			}

			try {
				ProviderCaller<Result> caller = mapp.getCaller();
				Result result = caller.post_json(_url, _params, Result.class);

				// CrashAppend(false, "") runs only when the server accepts the report, so a failed
				// post leaves the crash flag and file as this method found them.
				if (result != null && result.isSuccess()) {
					mapp.CrashAppend(false, "");
				}
			} catch (ZuvException e) {
				logger.error(e.getCurrentMessage(), e);
			}
		}
	};

	/**
	 * 获取目录索引
	 */
	public Runnable caller_pskbcatalog = new Runnable() {

		@Override
		public void run() {
			logger.trace("caller_pskbcatalog");

			if (!connman.isActiveAvailable()) {
				logger.error("(20481) 无可用网络,请检查网络设置后再试.");
				return;
			}

			String _url = mapp.getApisURL("/pskb/cats");
			Map<String, Object> _params = new TreeMap<String, Object>();
			// Asks for the "layer" view, which is read below as a nested tree of categories.
			_params.put("vtype", "layer");

			try {
				ProviderCaller<PskbCatalog> caller = mapp.getCaller();
				PskbCatalog result = caller.get(_url, _params, PskbCatalog.class);

				if (result != null && result.isSuccess() && result.getData() != null) {
					// The tree is flattened depth-first to at most three levels, each parent
					// before its children. Example: category A with child B, and B with child C,
					// gives [A, B, C]; items below a third level are not read.
					List<Catalog> catalog = new ArrayList<Catalog>();
					List<Item> subitems = null, subchils = null, suberchil = null;

					subitems = result.getData().getCategorys();

					if (subitems != null && subitems.size() > 0) {

						for (Item subitem : subitems) {

							catalog.add(getCatalog(subitem));

							subchils = subitem.getSubcats();
							if (subchils == null || subchils.size() == 0) continue;

							for (Item subchil : subchils) {

								catalog.add(getCatalog(subchil));

								suberchil = subchil.getSubcats();
								if (suberchil == null || suberchil.size() == 0) continue;

								for (Item subfile : suberchil) {

									catalog.add(getCatalog(subfile));
								}
							}
						}
					}

					int size = catalog.size();

					// The table is cleared only when at least one item was collected, so an empty
					// or missing tree keeps the old catalog instead of wiping it.
					if (size > 0) {
						mapp.DbDelete(Catalog.class);

						for (Catalog v : catalog)
							mapp.DbSave(v);
					}
				}
			} catch (ZuvException e) {
				logger.error(e.getCurrentMessage(), e);
			}
		}
	};

	/**
	 * 获取年级标签索引
	 */
	public Runnable caller_grades = new Runnable() {

		@Override
		public void run() {
			logger.trace("caller_grades");

			if (!connman.isActiveAvailable()) {
				logger.error("(20481) 无可用网络,请检查网络设置后再试.");
				return;
			}

			String _url = mapp.getApisURL("/pskb/tags");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("type", 1);

			try {
				ProviderCaller<NsmTags> caller = mapp.getCaller();
				NsmTags result = caller.get(_url, _params, NsmTags.class);

				if (result != null && result.isSuccess() && result.getData() != null) {
					List<Tag> tags = result.getData().getTags();

					// A synthetic tag with id 0 and type 1 is stored under key "0" before the
					// server list is checked, so it exists even when the server sends no tags.
					Tag tag = new Tag();
					tag.setName("全部");
					tag.setType(1);
					tag.setTagid(0);

					mapp.VarSave("res_resource_grade", "0", tag);

					if (tags == null || tags.isEmpty()) return;

					TreeMap<String, Object> grades_map = mapp.VarLoad("res_resource_grade");

					// Server tags are added to the loaded map keyed by their id as text, so id 7
					// goes under "7"; a server tag with id 0 replaces the synthetic entry.
					for (Tag grade : tags) {
						grades_map.put(String.valueOf(grade.getTagid()), grade);
					}
				}
			} catch (ZuvException e) {
				logger.error(e.getCurrentMessage(), e);
			}
		}
	};

	/**
	 * 匿名登录
	 */
	public Runnable caller_anonylogin = new Runnable() {

		@Override
		public void run() {
			logger.trace("caller_anonylogin");

			if (!connman.isActiveAvailable()) {
				logger.error("(20481) 无可用网络,请检查网络设置后再试.");
				return;
			}

			// The anonymous device id is the MD5 digest of the MAC address, or of the Android id
			// when no MAC is known, so one device sends the same id on each login.
			String macaddr = mapp.getMacAddress();
			if (macaddr == null) macaddr = mapp.getAndroidId();

			String anonyid = DigestCoder.getDigestStr("MD5", macaddr);

			String _url = mapp.getAuthURL("/um/login/anonym");
			Map<String, Object> _params = new TreeMap<String, Object>();

			_params.put("apptype", mapp.PropertyLoad("router.apptype"));
			_params.put("ostype", mapp.PropertyLoad("router.ostype"));
			_params.put("usertype", mapp.PropertyLoad("router.usertype"));

			// The push client id is only sent when one is known.
			if (mapp.getPusherClientId() != null) {
				_params.put("getuiclientid", mapp.getPusherClientId());
			}

			_params.put("anonydevid", anonyid);

			try {
				ProviderCaller<AccountAnonySignin> caller = mapp.getCaller();
				AccountAnonySignin result = caller.post_json(_url, _params, AccountAnonySignin.class);

				if (result != null && result.isSuccess() && result.getData() != null) {

					String token = result.getData().getAccesstoken();

					long expiretime = result.getData().getExpiretime();

					// Token and expiry are stored before the event is posted, because the logon
					// handler in this class checks isTokenEmpired before queueing the profile
					// refresh.
					mapp.setTokenKey(token, expiretime);

					long userid = result.getData().getUserid();
					String username = result.getData().getUsername();

					User user = new User();
					user.setUserId(userid);
					user.setUserName(username);
					// Login type 3 marks this account as anonymous; the logoff handler skips a new
					// anonymous login for users of this type.
					user.setLoginType(3);

					mapp.setUser(user);

					// This service also receives the event and, with the token now set, queues
					// caller_getuserinfo.
					postEvent(new UserLogonedEvent(user));
				}
			} catch (ZuvException e) {
				logger.error(e.getCurrentMessage(), e);
			}
		}
	};

	/**
	 * 获取用户信息
	 */
	public Runnable caller_getuserinfo = new Runnable() {

		@Override
		public void run() {
			logger.trace("caller_getuserinfo");

			if (!connman.isActiveAvailable()) {
				logger.error("(20481) 无可用网络,请检查网络设置后再试.");
				return;
			}

			// The guard is repeated here because several places queue this job; a stored user with
			// id 0 is never fetched.
			if (mapp.isTokenEmpired() || mapp.getUser_2() == null || mapp.getUser_2().getUserId() == 0) {
				logger.debug("caller_getuserinfo : token empired or user have not login");
				return;
			}

			// The stored User object is updated in place and handed back to mapp.setUser, so
			// fields not copied below keep their current values.
			User user = mapp.getUser_2();
			long userid = user.getUserId();

			String _url = mapp.getApisURL("/um/users/" + userid);

			try {
				ProviderCaller<AccountUserGet> caller = mapp.getCaller();
				// The user id is in the path, so no query parameters are sent.
				AccountUserGet result = caller.get(_url, null, AccountUserGet.class);

				if (result != null && result.isSuccess() && result.getData() != null) {

					String username = result.getData().getUsername();
					String usertype = result.getData().getUsertype();
					String displayname = result.getData().getDisplayname();

					String rolename = result.getData().getRolename();
					String pysname = result.getData().getPyshortname();

					String realname = result.getData().getRealname();
					String nickname = result.getData().getNickname();
					String mobile = result.getData().getMobilephone();

					String headfile = result.getData().getHeadfile();
					String gender = result.getData().getGender();

					int creditcnt = result.getData().getCredits();

					boolean chgpass = result.getData().isChangepasswd();

					String qq = result.getData().getQq();
					String wx = result.getData().getWx();
					String wb = result.getData().getWb();

					String qqopenid = result.getData().getQqopenid();
					String qqnickname = result.getData().getQqnickname();

					String wxopenid = result.getData().getWxopenid();
					String wxnickname = result.getData().getWxnickname();

					String wbopenid = result.getData().getWbopenid();
					String wbnickname = result.getData().getWbnickname();

					String email = result.getData().getEmail();

					String intro = result.getData().getIntroduce();
					String schoolname = result.getData().getSchoolname();
					String qrcode = result.getData().getQrcodefile();

					boolean ispub = result.getData().ispub();

					String invitecodeurl = result.getData().getInvitecodeurl();
					String myinvitecode = result.getData().getMyinvitecode();

					String appshareurl = result.getData().getAppshareurl();

					boolean onlythird = result.getData().isOnlythird();

					boolean onlyanony = result.getData().isOnlyanony();

					int posid = result.getData().getPositionid();

					String posname = result.getData().getPositionname();

					logger.debug("third:{}, anony:{}", onlythird, onlyanony);

					user.setUserName(username);
					user.setRealName(realname);
					user.setNickName(nickname);
					user.setMobilePhone(mobile);

					// An empty head file from the server does not clear the current one; every
					// other field below is copied as received, nulls included.
					if (StringUtils.NotEmpty(headfile)) user.setHeadFile(headfile);

					user.setGender(gender);
					user.setCreditCnt(creditcnt);
					user.setNeedChgpass(chgpass);

					user.setQqOpenId(qqopenid);
					user.setQqNickName(qqnickname);

					user.setWxOpenId(wxopenid);
					user.setWxNickName(wxnickname);

					user.setWbOpenId(wbopenid);
					user.setWbNickName(wbnickname);

					user.setUserType(usertype);
					user.setRoleName(rolename);
					user.setPyshortName(pysname);

					user.setQq(qq);
					user.setWx(wx);
					user.setWb(wb);

					user.setPub(ispub);
					user.setEmail(email);
					user.setIntroduce(intro);
					user.setSchoolName(schoolname);
					user.setQrCode(qrcode);
					user.setInviteCodeUrl(invitecodeurl);
					user.setAppShareUrl(appshareurl);
					user.setMyInviteCode(myinvitecode);

					user.setPositionId(posid);
					user.setPositionName(posname);

					mapp.setUser(user);
				}
			} catch (ZuvException e) {
				logger.error(e.getCurrentMessage(), e);
			}
		}
	};

	/**
	 * 刷新token
	 */
	public Runnable caller_keepalive = new Runnable() {

		@Override
		public void run() {
			logger.trace("caller_keepalive");

			if (!connman.isActiveAvailable()) {
				logger.error("(20481) 无可用网络,请检查网络设置后再试.");
				return;
			}

			String _url = mapp.getAuthURL("/um/login/token");
			Map<String, Object> _params = new TreeMap<String, Object>();

			if (mapp.getUser_2() != null) {
				_params.put("username", mapp.getUser_2().getUserName());
			}

			_params.put("usertype", mapp.PropertyLoad("router.usertype"));

			// Nothing is sent when the token has already expired or no user is stored, so this job
			// only extends a live token; an expired one is handled by the anonymous login queued
			// from restart() or on_net_connect.
			if (mapp.isTokenEmpired() || mapp.getUser_2() == null) {
				logger.trace("caller_keepalive : token empired");
				return;
			}

			try {
				ProviderCaller<AccountLoginToken> caller = mapp.getCaller();
				AccountLoginToken result = caller.post_json(_url, _params, AccountLoginToken.class);

				if (result != null && result.isSuccess() && result.getData() != null) {
					String token = result.getData().getAccesstoken();
					long expiretime = result.getData().getEmpiretime();

					// A successful refresh replaces the token and its expiry; a failure leaves the
					// stored token unchanged.
					mapp.setTokenKey(token, expiretime);
				}
			} catch (ZuvException e) {
				logger.error(e.getCurrentMessage(), e);
			}
		}

	};

	/**
	 * 同步启动配置
	 */
	public Runnable caller_synccfg = new Runnable() {

		@Override
		public void run() {
			logger.trace("caller_synccfg");

			if (!connman.isActiveAvailable()) {
				logger.error("(20481) 无可用网络,请检查网络设置后再试.");
				return;
			}

			String _url = mapp.getApisURL("/config/startpages");

			try {
				ProviderCaller<ConfigStartPage> caller = mapp.getCaller();
				ConfigStartPage result = caller.get(_url, null, ConfigStartPage.class);

				if (result != null && result.isSuccess() && result.getData() != null) {

					final int serverver = result.getData().getDataversion();

					final List<ConfigPage> pages = result.getData().getPages();

					// The stored page version defaults to 0, so on a fresh install any server
					// version above 0 that has at least one page triggers a sync.
					int clientver = mapp.SharePrefLoad("_SPREF_CONFIG_PAGEVER_", 0);

					// Pages are only replaced when the server version is newer and pages are
					// listed; an equal or older version does nothing.
					if (clientver < serverver && pages != null && pages.size() > 0) {

						final int serversize = pages.size();

						// All stored pages are deleted before downloading, and each page row is
						// saved again only by its own download listener.
						mapp.DbDelete(ConfigPage.class);

						for (final ConfigPage page : pages) {

							String filename = page.getPhotofile();

							String fileurl = mapp.getImageURL(filename);

							String folder = mapp.getStoragePath("/cache/cfgpage");

							// The file name comes from the server and is joined onto the cache
							// folder; a name that resolves outside it is logged and skipped, so
							// that page is not saved.
							String filepath = folder + "/" + filename;

							if (!isWithinFolder(folder, filepath)) {
								logger.error("invalid page file name: {}", filename);
								continue;
							}

							// Downloads use getCaller(false); download errors are only logged,
							// which leaves that page out of the table.
							mapp.getCaller(false).download_get(fileurl, null, filepath, null, new HttpFileListener() {

								// Total size from onLength; stays 0 until that callback arrives.
								private long length;

								@Override
								public void onLength(String title, long total) {
									length = total;
								}

								@Override
								public void onProgess(String title, long progress) {
									// The page row is saved when the reported progress reaches the
									// stored total length.
									if (length == progress) mapp.DbSave(page);
								}

								@Override
								public void onError(String title, Throwable e) {
									logger.error("download error", e);
								}

							});
						}

						// The new version is recorded only when the table holds at least as many
						// pages as the server listed. Example: version 5 with 3 pages, of which 2
						// were saved, keeps the old version, so the next hourly run fetches all 3
						// again.
						List<ConfigPage> clientdata = mapp.DbLoad(ConfigPage.class);

						if (clientdata != null && clientdata.size() >= serversize) {
							mapp.SharePrefSave("_SPREF_CONFIG_PAGEVER_", serverver);
						}
					}
				}
			} catch (ZuvException e) {
				logger.error(e.getCurrentMessage(), e);
			}
		}

	};

	/**
	 * Queues a profile refresh for a newly logged-in user while the token is valid;
	 * caller_anonylogin posts this event too.
	 */
	public void onEventBackgroundThread(UserLogonedEvent event) {
		logger.trace("user logon");

		User user = event.getData();

		if (!mapp.isTokenEmpired() && user != null) submitFlowCaller(caller_getuserinfo);
	}

	/**
	 * 用户注销事件
	 */
	public void onEventBackgroundThread(UserLogoffedEvent event) {
		logger.trace("user logout");

		User user = event.getData();

		// After a user whose login type is not 3 logs off, an anonymous login is queued; logging
		// off an anonymous user or a null user queues nothing.
		if (user != null && user.getLoginType() != 3) {
			submitFlowCaller(caller_anonylogin);
		}
	}

	/**
	 * 用户权限变更事件
	 */
	public void onEventBackgroundThread(UserNeedAuthEvent event) {
	}

	/**
	 * 统计数据事件
	 */
	public void onEventBackgroundThread(StatDataEvent event) {
		logger.trace("stat data");

		String dataid = event.getDataid();
		String userid = event.getUserid();
		String devcid = event.getDevcid();
		String data = event.getData();

		// userid, devcid and data are sent to MobclickAgent under the event's dataid.
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("devcid", devcid);
		map.put("data", data);

		MobclickAgent.onEvent(_context_, dataid, map);

		if ("share".equalsIgnoreCase(dataid)) {//分享日志上报

			// For share and download events the data is read as a resource id. Text that is not a
			// number leaves it at 0, and ids of 0 or less are not reported. Example: a download
			// event with data "123" queues CallerStat(4, 123), while data "abc" queues nothing.
			long resid = 0;

			try {
				resid = Long.parseLong(data);
			} catch (NumberFormatException e) {
				// do nothing
			}

			if (resid > 0) submitCaller(new CallerStat(STAT_TYPE_SHARE, resid));
		}

		if ("download".equalsIgnoreCase(dataid)) {//下载日志上报

			long resid = 0;

			try {
				resid = Long.parseLong(data);
			} catch (NumberFormatException e) {
				// do nothing
			}

			if (resid > 0) submitCaller(new CallerStat(STAT_TYPE_DOWNLOAD, resid));
		}
	}

	/**
	 * 统计页面事件
	 */
	public void onEventBackgroundThread(StatPageEvent event) {
		logger.trace("stat page");

		String pageid = event.getPageid();
		String userid = event.getUserid();
		String devcid = event.getDevcid();
		String data = event.getData();

		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userid);
		map.put("devcid", devcid);
		map.put("data", data);

		MobclickAgent.onEvent(_context_, pageid, map);
	}

	/**
	 * 轻量级日志统计上报事件
	 */
	public void onEventBackgroundThread(StatEvent event) {
		logger.trace("stat");

		// Each StatEvent is posted alone, in a new CallerEmbedStat.
		submitCaller(new CallerEmbedStat(event));
	}

	/**
	 * 数据同步事件
	 */
	public void onEventBackgroundThread(SrvDataSyncEvent event) {
		// Runs the catalog and grade syncs again, the same pair restart() queues.
		submitFlowCaller(caller_pskbcatalog);
		submitFlowCaller(caller_grades);
	}

	/**
	 * 服务地址调整事件
	 */
	public void onEventBackgroundThread(SrvCfgSyncEvent event) {
		// Fetches the server addresses again.
		submitFlowCaller(caller_gslb);
	}

	/**
	 * 帐户变更事件
	 */
	public void onEventBackgroundThread(SrvUserSyncEvent event) {
		// Same guard as in startup() before refreshing the profile.
		if (!mapp.isTokenEmpired() && mapp.getUser_2() != null) submitFlowCaller(caller_getuserinfo);
	}

	/**
	 * Posts on the default bus, where this service is itself a subscriber.
	 */
	public void postEvent(Object event) {
		EventBus.getDefault().post(event);
	}

	/**
	 * 轻量级统计上报
	 */
	public class CallerEmbedStat implements Runnable {

		/**
		 * Holds at most the one event passed in; a null event leaves it empty, and the post then
		 * sends totalcnt 0.
		 */
		private List<StatEvent> list = new ArrayList<StatEvent>();

		public CallerEmbedStat(StatEvent stat) {
			if (stat != null) list.add(stat);
		}

		@Override
		public void run() {
			logger.trace("caller_statlog");

			if (!connman.isActiveAvailable()) {
				logger.error("(20481) 无可用网络,请检查网络设置后再试.");
				return;
			}

			String _url = mapp.getAuthURL("/opdata/appstats");
			Map<String, Object> _params = new TreeMap<String, Object>();

			_params.put("totalcnt", list.size());
			_params.put("appstats", list);

			try {
				ProviderCaller<Result> caller = mapp.getCaller();
				// The response is ignored; only a ZuvException is logged.
				caller.post_json(_url, _params, Result.class);
			} catch (ZuvException e) {
				logger.error(e.getCurrentMessage(), e);
			}
		}

	}

	/**
	 * 日志统计上报
	 */
	public class CallerStat implements Runnable {

		/**
		 * When built by the StatDataEvent handler, type is one of the STAT_TYPE values and resid
		 * is positive.
		 */
		private int m_type;
		private long m_resid;

		public CallerStat(int type, long resid) {
			m_type = type;
			m_resid = resid;
		}

		@Override
		public void run() {
			logger.trace("caller_statlog");

			if (!connman.isActiveAvailable()) {
				logger.error("(20481) 无可用网络,请检查网络设置后再试.");
				return;
			}

			// Posts type and resid as JSON to a path on the auth server; the result is not
			// checked.
			String _url = mapp.getAuthURL("/pskb/users/logs");
			Map<String, Object> _params = new TreeMap<String, Object>();

			_params.put("type", m_type);
			_params.put("resid", m_resid);

			try {
				ProviderCaller<Result> caller = mapp.getCaller();
				caller.post_json(_url, _params, Result.class);
			} catch (ZuvException e) {
				logger.error(e.getCurrentMessage(), e);
			}
		}

	}

	@Override
	public void on_net_connect(boolean mobile, boolean wifi) {
		logger.trace("net connected");
		// The connected flag is recorded before the login check. An anonymous login is queued when
		// the token has expired or no user is stored; unlike restart(), a stored user with id 0
		// does not trigger it.
		mapp.setConnected(true);

		if (mapp.isTokenEmpired() || mapp.getUser_2() == null) {
			submitFlowCaller(caller_anonylogin);
		}
	}

	@Override
	public void on_net_disconn() {
		logger.trace("net disconnected");
		// Only the flag changes; the scheduled jobs keep running and skip themselves through their
		// own connectivity check.
		mapp.setConnected(false);
	}

	/**
	 * The remaining callbacks do nothing beyond trace logging.
	 */
	@Override
	public void on_data_connect() {}

	@Override
	public void on_data_disconn() {}

	@Override
	public void on_phone_ringing() {}

	@Override
	public void on_phone_offhook() {}

	@Override
	public void on_phone_idle() {}

	@Override
	public void on_sys_lowbat(int batval) {
		logger.trace("sys lowbat");

	}

	@Override
	public void on_sys_heartbeat() {}

	@Override
	public void on_app_launch() {
		logger.trace("app launched");

	}

	@Override
	public void on_app_quit() {
		logger.trace("app quited");

	}

}

/*
 * Holds the session state above the base application: server base URLs, the access token and its
 * expiry, the current user, and the push and chat flags. URLs, token and expiry go through
 * SharePrefSave/SharePrefLoad. The user is kept in a field and also in the cache store. isLogin
 * needs both a user and an unexpired token, so setUser and setTokenKey must both have run for a
 * session to count as logged in.
 */
package cn.selrilia.android.reslib.application;

import cc.zuv.android.application.UDemonApplication;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderResult;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.persist.User;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 应用: 服务器地址(先取配置中的调度地址, /gslb/servers 应答后存入键值对), 令牌及其过期时间, 当前用户及登录方式,
 * 推送标识.
 */
public class MainerApplication extends UDemonApplication implements MainerConfig {

	private static final Logger logger = LoggerFactory.getLogger(MainerApplication.class.getSimpleName());

	/**
	 * volatile so that a user set or lazily loaded on one thread is seen by others reading the
	 * field.
	 */
	private volatile User user; // 当前用户, 缓存于 CACHE_NAME_USER
	private String pusherClientId; // 推送标识
	private boolean huanXinLogoned; // 环信是否已登录

	/********************************** 服务器地址 **********************************/

	/**
	 * 调度地址, 取自配置 router.dispurl; 也是其它地址在调度应答前的缺省值
	 */
	public String getDispURL(String path) {
		// path is appended as it is, with no slash inserted, so callers pass paths that start with
		// "/", as getImageURL does.
		return PropertyLoad("router.dispurl", "") + path;
	}

	public String getAuthURL(String path) {
		// Until setServerURL stores a value, this falls back to the dispatch URL, so early
		// requests go to the dispatch host. The same holds for the apis and file getters.
		return SharePrefLoad(SHAREPREF_PARAM_AUTH_URL, getDispURL("")) + path;
	}

	public String getApisURL(String path) {
		return SharePrefLoad(SHAREPREF_PARAM_APIS_URL, getDispURL("")) + path;
	}

	public String getFileURL(String path) {
		return SharePrefLoad(SHAREPREF_PARAM_FILE_URL, getDispURL("")) + path;
	}

	/**
	 * All three bases are written together. After this, getAuthURL, getApisURL and getFileURL read
	 * these values instead of the dispatch default.
	 */
	public void setServerURL(String auth, String apis, String file) {
		logger.trace("server url : {}, {}, {}", auth, apis, file);
		SharePrefSave(SHAREPREF_PARAM_AUTH_URL, auth);
		SharePrefSave(SHAREPREF_PARAM_APIS_URL, apis);
		SharePrefSave(SHAREPREF_PARAM_FILE_URL, file);
	}

	/**
	 * 已存文件名的地址
	 */
	public String getImageURL(String filename) {
		return getFileURL("/file/" + filename);
	}

	public String getImageURL(String filename, int type) {
		return getImageURL(filename) + "?type=" + type;
	}

	/**
	 * The extras become query parameters. For example, type 1 with width 200 and height 100 gives
	 * .../file/abc.jpg?type=1&width=200&height=100.
	 */
	public String getImageURL(String filename, int type, int width, int height) {
		return getImageURL(filename, type) + "&width=" + width + "&height=" + height;
	}

	/**
	 * 图片保存路径, 目录已建
	 */
	public String getImageSavePath(String filename) {
		return getStoragePath(C_IMAGE_PATH) + "/" + filename;
	}

	/**
	 * 带当前令牌的请求器
	 */
	public <T extends ProviderResult> ProviderCaller<T> getCaller() {
		return getCaller(isAppLog());
	}

	public <T extends ProviderResult> ProviderCaller<T> getCaller(boolean debug) {
		// The token is read when the caller is built, so a caller made before setTokenKey keeps
		// sending the old token.
		return new ProviderCaller<T>(getTokenKey(), debug);
	}

	/********************************** 令牌 **********************************/

	public String getTokenKey() {
		return SharePrefLoad(SHAREPREF_PARAM_TOKEN_KEY, "");
	}

	/**
	 * @param expiretime 过期时刻(毫秒)
	 */
	public void setTokenKey(String token, long expiretime) {
		// Token and expiry are stored under separate keys. isTokenEmpired compares expiretime with
		// System.currentTimeMillis, so it must be an absolute epoch time in milliseconds, not a
		// duration.
		SharePrefSave(SHAREPREF_PARAM_TOKEN_KEY, token);
		SharePrefSave(SHAREPREF_PARAM_EMPIRE_IN, expiretime);
	}

	/**
	 * 只清令牌, 当前用户保留(注销事件还要读它的登录方式)
	 */
	public void clearTokenKey() {
		// The empty token and the zero expiry each make isTokenEmpired return true by themselves.
		setTokenKey("", 0);
	}

	/**
	 * 没有令牌或已过期
	 */
	public boolean isTokenEmpired() {
		// Counts as expired at or after the stored instant: expiry 1000 with now 1000 is already
		// expired. With no stored expiry the default 0 makes any token expired.
		return StringUtils.IsEmpty(getTokenKey()) || System.currentTimeMillis() >= SharePrefLoad(SHAREPREF_PARAM_EMPIRE_IN, 0L);
	}

	/********************************** 用户 **********************************/

	public User getUser_2() {
		// Loads at most once per value. The first cached entry is kept in the field, and an empty
		// cache leaves it null so the next call tries again.
		if (user == null) {
			List<User> users = CacheLoad(CACHE_NAME_USER, User.class);
			if (users.size() > 0) user = users.get(0);
		}
		return user;
	}

	public long getUserId_2() {
		User u = getUser_2();
		// 0 stands for "no current user".
		return u == null ? 0 : u.getUserId();
	}

	public void setUser(User user) {
		this.user = user;
		// Field and cache are written together so that getUser_2 in a later process returns the
		// same user.
		CacheSave(CACHE_NAME_USER, java.util.Collections.singletonList(user));
	}

	public boolean isLogin() {
		// clearTokenKey alone makes this false while the user is kept.
		return getUser_2() != null && !isTokenEmpired();
	}

	public boolean isCommonLogin() {
		// isLogin has just filled the user field through getUser_2, which is why the field can be
		// read directly here.
		return isLogin() && user.getLoginType() == USER_LOGIN_TYPE_COMMON;
	}

	public boolean isThirdLogin() {
		return isLogin() && user.getLoginType() == USER_LOGIN_TYPE_THIRD;
	}

	public boolean isAnonyLogin() {
		return isLogin() && user.getLoginType() == USER_LOGIN_TYPE_ANONY;
	}

	/********************************** 其它 **********************************/

	public String getPusherClientId() {
		return pusherClientId;
	}

	/**
	 * Held only in memory, so a new process starts without it until it is set again.
	 */
	public void setPusherClientId(String clientid) {
		this.pusherClientId = clientid;
	}

	public void setHuanXinLogoned(boolean logoned) {
		this.huanXinLogoned = logoned;
	}

	public boolean isFirstRun() {
		// Defaults to true when never saved, so it reports first run until setFirstRun(false) is
		// stored.
		return SharePrefLoad(SHAREPREF_PARAM_FIRST_RUN, true);
	}

	public void setFirstRun(boolean first) {
		SharePrefSave(SHAREPREF_PARAM_FIRST_RUN, first);
	}
}

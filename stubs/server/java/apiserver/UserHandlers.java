// Stand-in for the app's API server (which can't be had): sign-in, tokens and user profiles.
package apiserver;

import static apiserver.ApiServer.GSON;
import static apiserver.ApiServer.map;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Call;

import com.google.gson.JsonObject;

class UserHandlers {

	static void register(ApiServer s) {
		s.route("POST", "/um/login/anonym", UserHandlers::anonym);
		s.route("POST", "/um/login/token", UserHandlers::token);
		s.route("POST", "/um/login/authorize", UserHandlers::authorize);
		s.route("POST", "/um/login/signin", UserHandlers::signin);
		s.route("GET", "/um/users/(\\d+)", UserHandlers::user);
	}

	/** One anonymous account per device id (a new one when the device sends none). */
	static Object anonym(Call c) {
		String devid = c.str("anonydevid");
		Store.User u = devid == null || devid.isEmpty() ? null : c.store.anonymous(devid);
		if (u == null) {
			u = new Store.User();
			u.userid = c.store.nextUserId();
			u.username = "anony" + u.userid;
			u.nickname = "游客" + u.userid;
			u.anonydevid = devid;
			u.onlyanony = true;
			c.store.users.add(u);
		}
		u.usertype = c.str("usertype");
		if (c.str("getuiclientid") != null) u.getuiclientid = c.str("getuiclientid");
		Store.Session s = c.store.issue(u);
		return map("accesstoken", s.token, "expiretime", s.expiretime, "userid", u.userid, "username", u.username);
	}

	/** A fresh nonce for the named account, kept until its sign-in. */
	static Object authorize(Call c) throws ApiError {
		String username = c.str("username");
		if (c.store.account(username) == null) throw new ApiError(1004, "用户不存在");
		String nonce = java.util.UUID.randomUUID().toString().replace("-", "");
		c.store.nonces.put(username, nonce);
		return map("nonce", nonce);
	}

	/** Checks credentials = MD5(username:nonce:MD5(password)) against the nonce given to that account. */
	static Object signin(Call c) throws ApiError {
		String username = c.str("username");
		Store.User u = c.store.account(username);
		String nonce = c.store.nonces.remove(username);
		if (u == null || nonce == null) throw new ApiError(1004, "用户不存在");
		if (!Store.md5(username + ":" + nonce + ":" + Store.md5(u.password)).equalsIgnoreCase(String.valueOf(c.str("credentials")))) {
			throw new ApiError(1005, "密码错误");
		}
		if (c.str("getuiclientid") != null) u.getuiclientid = c.str("getuiclientid");
		Store.Session s = c.store.issue(u);
		return map("accesstoken", s.token, "expiretime", s.expiretime, "userid", u.userid, "username", u.username,
				"realname", u.realname, "nickname", u.nickname, "mobilephone", u.mobilephone, "headfile", u.headfile,
				"gender", u.gender, "creditcnt", u.credits, "changepasswd", u.changepasswd, "qq", u.qq, "wx", u.wx, "wb", u.wb,
				"email", u.email, "introduce", u.introduce);
	}

	/** Swaps a live token of the named user for a new one. */
	static Object token(Call c) throws ApiError {
		Store.Session old = c.session();
		Store.User u = c.store.user(old.userid);
		String username = c.str("username");
		if (username != null && !username.equals(u.username)) throw new ApiError(1003, "用户与会话不符");
		c.store.sessions.remove(old.token);
		Store.Session s = c.store.issue(u);
		return map("accesstoken", s.token, "empiretime", s.expiretime);
	}

	static Object user(Call c) throws ApiError {
		c.session();
		Store.User u = c.store.user(Long.parseLong(c.var(1)));
		if (u == null) throw new ApiError(1002, "用户不存在");
		JsonObject o = GSON.toJsonTree(u).getAsJsonObject();
		o.remove("password");
		o.remove("anonydevid");
		o.remove("getuiclientid");
		o.addProperty("displayname", u.nickname != null ? u.nickname : u.username);
		o.addProperty("rolename", u.onlyanony ? "游客" : "教师");
		return o;
	}
}

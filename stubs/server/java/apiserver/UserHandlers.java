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
		s.route("POST", "/um/login/third/signin", UserHandlers::thirdSignin);
		s.route("POST", "/um/login/signup", UserHandlers::signup);
		s.route("POST", "/um/login/third/signup", UserHandlers::thirdSignup);
		s.route("POST", "/um/login/resetpwd", UserHandlers::resetpwd);
		s.route("POST", "/um/login/checkpwd", UserHandlers::checkpwd);
		s.route("POST", "/um/login/updatepwd", UserHandlers::updatepwd);
		s.route("POST", "/um/login/signout", UserHandlers::signout);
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
		if (!Store.md5(username + ":" + nonce + ":" + u.passhash).equalsIgnoreCase(String.valueOf(c.str("credentials")))) {
			throw new ApiError(1005, "密码错误");
		}
		return signed(c, u);
	}

	/** A new session for the user, answered with the profile fields the app keeps. */
	static Object signed(Call c, Store.User u) {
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
		o.remove("passhash");
		o.remove("anonydevid");
		o.remove("getuiclientid");
		o.addProperty("displayname", PeopleHandlers.name(u));
		o.addProperty("rolename", u.onlyanony ? "游客" : "教师");
		return o;
	}

	/** Signs in by a platform's account (openid, or WeChat's unionid); an unknown one gets a new account without a phone. */
	static Object thirdSignin(Call c) throws ApiError {
		String type = String.valueOf(c.str("opentype")), openid = c.str("openid"), unionid = c.str("unionid");
		if (openid == null || openid.isEmpty() || !type.matches("WEIXIN|QQ|WEIBO")) throw new ApiError(1001, "参数错误");
		Store.User u = c.store.users.stream().filter(x -> type.equals("WEIXIN") ? unionid != null ? unionid.equals(x.wxunionid) : openid.equals(x.wxopenid)
				: openid.equals(type.equals("QQ") ? x.qqopenid : x.wbopenid)).findFirst().orElse(null);
		if (u == null) {
			u = new Store.User();
			u.userid = c.store.nextUserId();
			u.username = type.toLowerCase() + u.userid;
			u.usertype = c.str("usertype");
			u.onlythird = true;
			c.store.users.add(u);
		}
		String nick = c.str("nickname");
		if (u.nickname == null) u.nickname = nick;
		switch (type) {
		case "WEIXIN" -> {
			u.wxopenid = openid;
			u.wxnickname = nick;
			if (unionid != null) u.wxunionid = unionid;
		}
		case "QQ" -> {
			u.qqopenid = openid;
			u.qqnickname = nick;
		}
		default -> {
			u.wbopenid = openid;
			u.wbnickname = nick;
		}
		}
		return signed(c, u);
	}

	/** A new account for a phone whose signup code is checked; signed in at once. */
	static Object signup(Call c) throws ApiError {
		String phone = AccountHandlers.phone(c, "mobilephone");
		String password = c.str("password");
		if (password == null || password.length() < 6) throw new ApiError(1001, "参数错误");
		if (c.store.account(phone) != null) throw new ApiError(1009, "该手机号已注册");
		AccountHandlers.useCode(c, phone, "signup");
		Store.User u = new Store.User();
		u.userid = c.store.nextUserId();
		u.username = phone;
		u.mobilephone = phone;
		u.nickname = "用户" + phone.substring(7);
		u.usertype = c.str("usertype");
		u.anonydevid = c.str("anonydevid");
		u.passhash = Store.md5(password);
		c.store.users.add(u);
		return signed(c, u);
	}

	/** Binds a phone and a password to the signed-in (third-party) account. */
	static Object thirdSignup(Call c) throws ApiError {
		Store.User u = self(c);
		String phone = AccountHandlers.phone(c, "mobilephone");
		String password = c.str("password");
		if (password == null || password.length() < 6) throw new ApiError(1001, "参数错误");
		Store.User other = c.store.account(phone);
		if (other != null && other != u) throw new ApiError(1009, "该手机号已注册");
		AccountHandlers.useCode(c, phone, "updatephone");
		u.mobilephone = phone;
		u.passhash = Store.md5(password);
		u.onlythird = false;
		return null;
	}

	/** A new password (MD5) for the account of a phone, with its resetpwd code. */
	static Object resetpwd(Call c) throws ApiError {
		String phone = AccountHandlers.phone(c, "mobilephone");
		Store.User u = c.store.account(phone);
		if (u == null) throw new ApiError(1004, "该手机号未注册");
		String hash = c.str("newpassword");
		if (hash == null || !hash.matches("[0-9a-fA-F]{32}")) throw new ApiError(1001, "参数错误");
		AccountHandlers.useCode(c, phone, "resetpwd");
		u.passhash = hash.toLowerCase();
		return null;
	}

	/** Checks credentials = MD5(username:timestamp:MD5(password)) of the signed-in user. */
	static Object checkpwd(Call c) throws ApiError {
		Store.User u = self(c);
		if (u.passhash == null || !Store.md5(u.username + ":" + c.str("timestamp") + ":" + u.passhash).equalsIgnoreCase(String.valueOf(c.str("credentials")))) {
			throw new ApiError(1005, "密码错误");
		}
		return null;
	}

	/** Old and new password as MD5; the old one must match. */
	static Object updatepwd(Call c) throws ApiError {
		Store.User u = self(c);
		String hash = c.str("newpassword");
		if (hash == null || !hash.matches("[0-9a-fA-F]{32}")) throw new ApiError(1001, "参数错误");
		if (u.passhash == null || !u.passhash.equalsIgnoreCase(String.valueOf(c.str("oldpassword")))) throw new ApiError(1005, "原密码错误");
		u.passhash = hash.toLowerCase();
		return null;
	}

	/** Ends the session of the token. */
	static Object signout(Call c) throws ApiError {
		Store.Session s = c.session();
		self(c);
		c.store.sessions.remove(s.token);
		return null;
	}

	/** The user of the session, who must be the one named by username when it is sent. */
	static Store.User self(Call c) throws ApiError {
		Store.User u = c.store.user(c.session().userid);
		String username = c.str("username");
		if (u == null || username != null && !username.equals(u.username)) throw new ApiError(1003, "用户与会话不符");
		return u;
	}
}

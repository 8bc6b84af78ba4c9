// Stand-in for the app's API server (which can't be had): SMS codes, profile, phone, positions, notify settings, legal page.
package apiserver;

import static apiserver.ApiServer.map;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Call;
import apiserver.ApiServer.Raw;

import java.security.SecureRandom;

class AccountHandlers {

	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(ApiServer s) {
		s.route("POST", "/sms/smscode", AccountHandlers::smscode);
		s.route("POST", "/um/users/(\\d+)", AccountHandlers::profile);
		s.route("GET", "/um/users/position", AccountHandlers::positions);
		s.route("POST", "/um/users/updatephone", AccountHandlers::updatephone);
		s.route("GET", "/um/users/notifysetting", AccountHandlers::notifysetting);
		s.route("POST", "/um/users/notifysetting", AccountHandlers::notifysetting);
		s.route("GET", "/config/legaldocs", c -> map("legalurl", c.base() + "/config/legaldocs/page"));
		s.route("GET", "/config/legaldocs/page", AccountHandlers::legalpage);
	}

	/** The phone number under key: 11 digits starting with 1, else 1001. */
	static String phone(Call c, String key) throws ApiError {
		String phone = c.str(key);
		if (phone == null || !phone.matches("1\\d{10}")) throw new ApiError(1001, "参数错误");
		return phone;
	}

	/** Takes the code sent to the phone for the reason; the smscode given must match and be unexpired. */
	static void useCode(Call c, String phone, String reason) throws ApiError {
		Store.SmsCode code = c.store.smscodes.get(phone + "/" + reason);
		if (code == null || !code.code.equalsIgnoreCase(String.valueOf(c.str("smscode")))) throw new ApiError(1007, "验证码不正确");
		c.store.smscodes.remove(phone + "/" + reason);
		if (code.expiretime <= System.currentTimeMillis()) throw new ApiError(1008, "验证码已过期");
	}

	/**
	 * A new six-digit code for the phone and reason, kept for smsminutes (the store is the phone's inbox). signup wants a
	 * phone not yet registered, resetpwd a registered one, updatephone a signed-in user and a phone no one else has.
	 */
	static Object smscode(Call c) throws ApiError {
		String phone = phone(c, "mobilephone"), reason = String.valueOf(c.str("reason"));
		Store.User owner = c.store.account(phone);
		switch (reason) {
		case "signup" -> {
			if (owner != null) throw new ApiError(1009, "该手机号已注册");
		}
		case "resetpwd" -> {
			if (owner == null) throw new ApiError(1004, "该手机号未注册");
		}
		case "updatephone" -> {
			long me = c.session().userid;
			if (owner != null && owner.userid != me) throw new ApiError(1009, "该手机号已注册");
		}
		default -> throw new ApiError(1001, "参数错误");
		}
		Store.SmsCode code = new Store.SmsCode();
		code.code = String.format("%06d", RANDOM.nextInt(1_000_000));
		code.expiretime = System.currentTimeMillis() + c.store.smsminutes * 60_000L;
		c.store.smscodes.put(phone + "/" + reason, code);
		return map("smscode", code.code);
	}

	/** Changes the fields sent of the signed-in user's profile: its own id only. */
	static Object profile(Call c) throws ApiError {
		Store.User u = UserHandlers.self(c);
		if (u.userid != Long.parseLong(c.var(1))) throw new ApiError(1003, "用户与会话不符");
		if (c.params.has("positionid")) {
			long id = c.num("positionid");
			Store.Position p = c.store.positions.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new ApiError(1001, "参数错误"));
			u.positionid = p.id;
			u.positionname = p.name;
		}
		if (c.params.has("iconfile")) {
			if (!c.store.files.containsKey(c.str("iconfile"))) throw new ApiError(1002, "文件不存在");
			u.headfile = c.str("iconfile");
		}
		if (c.params.has("nickname")) {
			if (c.str("nickname") == null || c.str("nickname").isEmpty()) throw new ApiError(1001, "参数错误");
			u.nickname = c.str("nickname");
		}
		if (c.params.has("schoolname")) u.schoolname = c.str("schoolname");
		if (c.params.has("introduce")) u.introduce = c.str("introduce");
		if (c.params.has("qq")) u.qq = c.str("qq");
		if (c.params.has("weixin")) u.wx = c.str("weixin");
		if (c.params.has("email")) u.email = c.str("email");
		if (c.params.has("ispub")) u.ispub = c.bool("ispub");
		return null;
	}

	static Object positions(Call c) throws ApiError {
		c.session();
		return map("items", c.store.positions);
	}

	/** The signed-in user's new phone, with its updatephone code. */
	static Object updatephone(Call c) throws ApiError {
		Store.User u = UserHandlers.self(c);
		String phone = phone(c, "newphone");
		Store.User owner = c.store.account(phone);
		if (owner != null && owner != u) throw new ApiError(1009, "该手机号已注册");
		useCode(c, phone, "updatephone");
		u.mobilephone = phone;
		return null;
	}

	/** GET gives the signed-in user's settings; POST changes the ones sent. */
	static Object notifysetting(Call c) throws ApiError {
		Store.Notify n = c.store.notifysettings.computeIfAbsent(c.session().userid, id -> new Store.Notify());
		if (c.params.has("notifycomment")) n.notifycomment = c.bool("notifycomment");
		if (c.params.has("notifyflower")) n.notifyflower = c.bool("notifyflower");
		if (c.params.has("notifyfavor")) n.notifyfavor = c.bool("notifyfavor");
		if (c.params.has("notifysubs")) n.notifysubs = c.bool("notifysubs");
		return n;
	}

	static Object legalpage(Call c) {
		return Raw.html(c.store.legaltitle, "<p>" + c.store.legalcontent + "</p>");
	}
}

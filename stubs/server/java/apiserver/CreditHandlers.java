// Stand-in for the app's API server (which can't be had): the credits store page and each user's credit tasks.
package apiserver;

import static apiserver.ApiServer.map;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Call;
import apiserver.ApiServer.Raw;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

class CreditHandlers {

	static void register(ApiServer s) {
		s.route("GET", "/credits/storehome/index", CreditHandlers::storehome);
		s.route("GET", "/credits/usercredittaskinfo", CreditHandlers::taskinfo);
	}

	/** The store's home page for the user of the accesstoken in the query: his credits, and the column asked for. */
	static Object storehome(Call c) throws ApiError {
		Store.Session s = c.store.session(c.str("accesstoken"));
		if (s == null) throw new ApiError(1006, "会话失效");
		Store.User u = c.store.user(s.userid);
		String column = c.str("redirect");
		return Raw.html("积分商城", "<p>" + u.nickname + " 的积分: <b id=\"credits\">" + u.credits + "</b></p>"
				+ (column == null || column.isEmpty() ? "" : "<p>栏目: " + column + "</p>"));
	}

	/** The user's credits and the seeded tasks, each finished or not from what the store holds for him. */
	static Object taskinfo(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.User u = c.store.user(s.userid);
		List<Object> perday = new ArrayList<>(), onetime = new ArrayList<>();
		for (Store.CreditTask t : c.store.credittasks) {
			(t.perday ? perday : onetime).add(map("iconfile", t.iconfile, "taskname", t.taskname, "taskcredits", t.taskcredits,
					"isfinished", finished(c.store, u, t.record)));
		}
		return map("credits", u.credits, "perdaytasks", perday, "onetimetasks", onetime);
	}

	/** Daily records count from today's start; one-time ones are the profile fields the user has filled. */
	static boolean finished(Store store, Store.User u, String record) {
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return switch (record) {
		case "signin" -> store.sessions.values().stream().anyMatch(x -> x.userid == u.userid && x.expiretime - store.tokenttl >= today);
		case "share" -> store.userlogs.stream().anyMatch(l -> l.userid == u.userid && l.type == 2 && l.time >= today);
		case "comment" -> store.comments.stream().anyMatch(k -> k.userid == u.userid && !k.isflower && k.createtime >= today);
		case "headfile" -> u.headfile != null && !u.headfile.isEmpty();
		case "introduce" -> u.introduce != null && !u.introduce.isEmpty();
		case "mobilephone" -> u.mobilephone != null && !u.mobilephone.isEmpty();
		default -> false;
		};
	}
}

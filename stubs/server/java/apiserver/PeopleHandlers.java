// Stand-in for the app's API server (which can't be had): subscriptions and follows, authors, home pages, fans and following.
package apiserver;

import static apiserver.ApiServer.esc;
import static apiserver.ApiServer.map;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Call;
import apiserver.ApiServer.Raw;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class PeopleHandlers {

	/** How many of his latest documents come with each author of "my subscriptions". */
	static final int LATEST = 3;
	/** The folder of the favourites that have none, which no folder may be named after. */
	static final String DEFAULT_FOLDER = "默认收藏夹";

	static void register(ApiServer s) {
		s.route("GET", "/pskb/subscribe/authors/mine", PeopleHandlers::mine);
		s.route("GET", "/pskb/subscribe/authors/all", PeopleHandlers::all);
		s.route("GET", "/pskb/subscribe/authors/search", PeopleHandlers::search);
		s.route("GET", "/pskb/subscribe/authors/searchAssoc", PeopleHandlers::searchAssoc);
		s.route("POST", "/pskb/subscribe/authors", PeopleHandlers::subscribe);
		s.route("DELETE", "/pskb/subscribe/authors/(\\d+)", PeopleHandlers::unsubscribe);
		s.route("GET", "/pskb/subscribe/userfans", c -> people(c, true));
		s.route("GET", "/pskb/subscribe/usersubs", c -> people(c, false));
		s.route("GET", "/um/users/(\\d+)/authorinfo", PeopleHandlers::authorinfo);
		s.route("GET", "/um/users/(\\d+)/page", PeopleHandlers::page);
		s.route("GET", "/pskb/docs/byauthor", PeopleHandlers::byauthor);
		s.route("GET", "/pskb/users/favorfolders", PeopleHandlers::folders);
		s.route("POST", "/pskb/users/favorfolders", PeopleHandlers::createFolder);
		s.route("POST", "/pskb/users/favorfolders/(\\d+)", PeopleHandlers::renameFolder);
		s.route("DELETE", "/pskb/users/favorfolders/(\\d+)", PeopleHandlers::deleteFolder);
		s.route("GET", "/pskb/users/favors", PeopleHandlers::favors);
	}

	static String name(Store.User u) {
		return u.nickname != null ? u.nickname : u.username;
	}

	static Store.User person(Store store, long userid) throws ApiError {
		Store.User u = store.user(userid);
		if (u == null || u.onlyanony) throw new ApiError(1002, "用户不存在");
		return u;
	}

	static long fans(Store store, long userid) {
		return store.subscribes.stream().filter(s -> s.authoruserid == userid).count();
	}

	/** An author's documents, newest first (or most read first for "hot"). */
	static List<Store.Doc> docs(Store store, long userid, String sort) {
		return store.docs.stream().filter(d -> d.authoruserid == userid).sorted(PskbHandlers.order(sort)).toList();
	}

	/** Registered users with at least one document. */
	static List<Store.User> authors(Store store) {
		return store.users.stream().filter(u -> !u.onlyanony && store.docs.stream().anyMatch(d -> d.authoruserid == u.userid)).toList();
	}

	static Map<String, Object> author(Store store, Store.User u, long viewer) {
		return map("authoruserid", u.userid, "authorname", name(u), "schoolname", u.schoolname, "description", u.description,
				"iconfile", u.headfile, "subcount", fans(store, u.userid), "issubscribed", store.subscribed(viewer, u.userid));
	}

	/** The token's subscriptions, newest first, each author with his latest documents. */
	static Object mine(Call c) throws ApiError {
		long me = c.session().userid;
		List<Store.Subscribe> subs = c.store.subscribes.stream().filter(s -> s.userid == me)
				.sorted(Comparator.comparingLong((Store.Subscribe s) -> -s.subid)).toList();
		List<Object> items = new ArrayList<>();
		for (Store.Subscribe s : c.page(subs, 10)) {
			Store.User a = c.store.user(s.authoruserid);
			items.add(map("subid", s.subid, "authoruserid", a.userid, "iconfile", a.headfile, "authorname", name(a),
					"schoolname", a.schoolname, "description", a.description,
					"docs", docs(c.store, a.userid, "new").stream().limit(LATEST).map(d -> PskbHandlers.resource(c, d)).toList()));
		}
		return map("totalcnt", subs.size(), "items", items);
	}

	static Object all(Call c) throws ApiError {
		return authorPage(c, authors(c.store));
	}

	/** Authors whose name holds the keyword (any author for an empty one). */
	static Object search(Call c) throws ApiError {
		return authorPage(c, matching(c));
	}

	/** Names of the authors that the keyword would find, ten at most. */
	static Object searchAssoc(Call c) {
		return matching(c).stream().map(PeopleHandlers::name).limit(10).toList();
	}

	private static List<Store.User> matching(Call c) {
		String keyword = c.str("keyword") == null ? "" : c.str("keyword").trim().toLowerCase();
		return authors(c.store).stream().filter(u -> name(u).toLowerCase().contains(keyword)).toList();
	}

	private static Object authorPage(Call c, List<Store.User> authors) throws ApiError {
		long me = c.session().userid;
		List<Object> items = new ArrayList<>();
		for (Store.User u : c.page(authors, 10)) items.add(author(c.store, u, me));
		return map("totalcnt", authors.size(), "items", items);
	}

	/** The token's user follows each of authoruseridlist; each comes back with his fans count. */
	static Object subscribe(Call c) throws ApiError {
		long me = c.session().userid;
		JsonElement list = c.params.get("authoruseridlist");
		if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) throw new ApiError(1001, "参数错误");
		List<Store.User> authors = new ArrayList<>();
		for (JsonElement id : list.getAsJsonArray()) {
			Store.User a = person(c.store, id.getAsLong());
			if (a.userid == me) throw new ApiError(1001, "不能订阅自己");
			authors.add(a);
		}
		List<Object> items = new ArrayList<>();
		for (Store.User a : authors) {
			Store.Subscribe s = c.store.subscribes.stream().filter(x -> x.userid == me && x.authoruserid == a.userid).findFirst().orElse(null);
			if (s == null) {
				s = new Store.Subscribe();
				s.subid = Store.next(c.store.subscribes, x -> x.subid);
				s.userid = me;
				s.authoruserid = a.userid;
				s.time = System.currentTimeMillis();
				c.store.subscribes.add(s);
			}
			items.add(map("subscribeid", s.subid, "authoruserid", a.userid, "fanscount", fans(c.store, a.userid)));
		}
		return map("items", items);
	}

	/** Ends the token's user's subscription (if any) to the author; he comes back with his fans count. */
	static Object unsubscribe(Call c) throws ApiError {
		long me = c.session().userid;
		Store.User a = person(c.store, Long.parseLong(c.var(1)));
		long subid = 0;
		for (Store.Subscribe s : new ArrayList<>(c.store.subscribes)) {
			if (s.userid == me && s.authoruserid == a.userid) {
				c.store.subscribes.remove(s);
				subid = s.subid;
			}
		}
		return map("items", List.of(map("subscribeid", subid, "authoruserid", a.userid, "fanscount", fans(c.store, a.userid))));
	}

	/** The fans of userid (fans) or the users he follows, newest first, each marked if the token's user follows him. */
	static Object people(Call c, boolean fans) throws ApiError {
		long me = c.session().userid, userid = c.num("userid");
		person(c.store, userid);
		List<Store.Subscribe> subs = c.store.subscribes.stream().filter(s -> (fans ? s.authoruserid : s.userid) == userid)
				.sorted(Comparator.comparingLong((Store.Subscribe s) -> -s.subid)).toList();
		List<Object> items = new ArrayList<>();
		for (Store.Subscribe s : c.page(subs, 10)) {
			Store.User u = c.store.user(fans ? s.userid : s.authoruserid);
			items.add(map("subid", s.subid, "authoruserid", u.userid, "authorname", name(u), "description", u.description,
					"iconfile", u.headfile, "isSubcribed", c.store.subscribed(me, u.userid)));
		}
		return map("totalcnt", subs.size(), "items", items);
	}

	/** A user's page head: profile, contacts, fans and follows, document count, whether the token's user follows him. */
	static Object authorinfo(Call c) throws ApiError {
		long me = c.session().userid;
		Store.User u = person(c.store, Long.parseLong(c.var(1)));
		return map("userid", u.userid, "nickname", name(u), "description", u.description, "iconfile", u.headfile,
				"schoolname", u.schoolname, "qq", u.qq, "wx", u.wx, "email", u.email, "ispub", u.ispub,
				"shareurl", c.base() + "/um/users/" + u.userid + "/page", "issubscribed", c.store.subscribed(me, u.userid),
				"subcount", fans(c.store, u.userid), "subtocount", c.store.subscribes.stream().filter(s -> s.userid == u.userid).count(),
				"cmsdoccount", docs(c.store, u.userid, "new").size(),
				"showfielddoccount", c.store.reels.stream().filter(r -> r.authoruserid == u.userid && (r.poststatus == 4 || u.userid == me)).count(),
				"ezpostcount", c.store.emotionposts.stream().filter(p -> p.userid == u.userid && (!p.anonymous || u.userid == me)).count());
	}

	/** The shared page of a user: name, school and description. */
	static Object page(Call c) throws ApiError {
		Store.User u = person(c.store, Long.parseLong(c.var(1)));
		return Raw.html(esc(name(u)), "<p>" + esc(u.schoolname) + "</p><p>" + esc(u.description) + "</p>");
	}

	static Object byauthor(Call c) throws ApiError {
		return PskbHandlers.pager(c, docs(c.store, c.num("userid"), c.str("sort")));
	}

	/** The token's folders, newest first, each with the number of its favourites. */
	static Object folders(Call c) throws ApiError {
		long me = c.session().userid;
		List<Store.Folder> mine = c.store.favorfolders.stream().filter(f -> f.userid == me)
				.sorted(Comparator.comparingLong((Store.Folder f) -> -f.id)).toList();
		List<Object> items = new ArrayList<>();
		for (Store.Folder f : c.page(mine, 10)) items.add(map("id", f.id, "name", f.name, "doccount", doccount(c.store, f.id)));
		return map("totalcnt", mine.size(), "items", items);
	}

	static Object createFolder(Call c) throws ApiError {
		long me = c.session().userid;
		Store.Folder f = new Store.Folder();
		f.name = folderName(c, "name", me, 0);
		f.id = Store.next(c.store.favorfolders, x -> x.id);
		f.userid = me;
		c.store.favorfolders.add(f);
		return map("folderid", f.id);
	}

	static Object renameFolder(Call c) throws ApiError {
		Store.Folder f = folder(c);
		f.name = folderName(c, "newname", f.userid, f.id);
		return null;
	}

	/** A folder goes; its favourites go with it (delFavor) or stay without a folder. */
	static Object deleteFolder(Call c) throws ApiError {
		Store.Folder f = folder(c);
		c.store.favorfolders.remove(f);
		for (Store.Favor x : new ArrayList<>(c.store.favors)) {
			if (x.folderid != f.id) continue;
			if (c.bool("delFavor")) {
				c.store.favors.remove(x);
				Store.Doc d = c.store.doc(x.resid);
				if (d != null) d.favorcnt--;
			} else {
				x.folderid = 0;
			}
		}
		return null;
	}

	/** The token's folder of the path. */
	private static Store.Folder folder(Call c) throws ApiError {
		long me = c.session().userid, id = Long.parseLong(c.var(1));
		return c.store.favorfolders.stream().filter(f -> f.id == id && f.userid == me).findFirst()
				.orElseThrow(() -> new ApiError(1002, "收藏夹不存在"));
	}

	/** A folder's new name: given, 15 characters at most, not the default folder's, not another of the user's. */
	private static String folderName(Call c, String key, long me, long id) throws ApiError {
		String name = c.str(key) == null ? "" : c.str(key).trim();
		if (name.isEmpty() || name.length() > 15 || name.equals(DEFAULT_FOLDER)) throw new ApiError(1001, "收藏夹名称无效");
		if (c.store.favorfolders.stream().anyMatch(f -> f.userid == me && f.id != id && f.name.equals(name))) {
			throw new ApiError(1003, "已有该名称的收藏夹");
		}
		return name;
	}

	static long doccount(Store store, long folderid) {
		return store.favors.stream().filter(x -> x.folderid == folderid).count();
	}

	/** The token's favourites in folderid (none: those without a folder), newest first, as resources with his marks. */
	static Object favors(Call c) throws ApiError {
		long me = c.session().userid, folderid = c.num("folderid", 0);
		if (folderid != 0 && c.store.favorfolders.stream().noneMatch(f -> f.id == folderid && f.userid == me)) throw new ApiError(1002, "收藏夹不存在");
		List<Store.Doc> docs = c.store.favors.stream().filter(x -> x.userid == me && x.folderid == folderid && c.store.doc(x.resid) != null)
				.sorted(Comparator.comparingLong((Store.Favor x) -> -x.favorid)).map(x -> c.store.doc(x.resid)).toList();
		List<JsonObject> page = new ArrayList<>();
		for (Store.Doc d : c.page(docs, 10)) page.add(ResourceHandlers.mine(c, d, me));
		return map("totalcnt", docs.size(), "docs", page);
	}
}

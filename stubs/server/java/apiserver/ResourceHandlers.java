// Stand-in for the app's API server (which can't be had): resource details, comments and praise, favourites,
// search and hot words, search feedback, knowledge documents and bought documents.
package apiserver;

import static apiserver.ApiServer.map;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Call;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ResourceHandlers {

	static void register(ApiServer s) {
		s.route("GET", "/pskb/docs/details", ResourceHandlers::details);
		s.route("GET", "/pskb/docs/comments", ResourceHandlers::comments);
		s.route("POST", "/pskb/docs/comments", ResourceHandlers::comment);
		s.route("DELETE", "/pskb/docs/comments/(\\d+)", ResourceHandlers::uncomment);
		s.route("POST", "/pskb/users/favors", ResourceHandlers::favor);
		s.route("DELETE", "/pskb/users/favors/(\\d+)", ResourceHandlers::unfavor);
		s.route("GET", "/pskb/docs/search", ResourceHandlers::search);
		s.route("GET", "/pskb/words/hots", ResourceHandlers::hots);
		s.route("POST", "/feedback/search", ResourceHandlers::feedback);
		s.route("GET", "/pskb/knowledgedocs", ResourceHandlers::knowledge);
		s.route("GET", "/pskb/user/mypaiddocs", ResourceHandlers::paid);
	}

	/** The user of the token when there is a live one; reading needs none. */
	static long reader(Call c) {
		try {
			return c.session().userid;
		} catch (ApiError e) {
			return 0;
		}
	}

	static Store.Doc doc(Call c) throws ApiError {
		Store.Doc d = c.store.doc(c.num("resid"));
		if (d == null) throw new ApiError(1002, "资源不存在");
		return d;
	}

	/** The resource with the reader's own praise and favourite ids and subscription to its author, and a series' sub-documents. */
	static Object details(Call c) throws ApiError {
		Store.Doc d = doc(c);
		long me = reader(c);
		JsonObject o = mine(c, d, me);
		JsonArray subdocs = new JsonArray();
		for (int id : d.subresids) {
			Store.Doc sub = c.store.doc(id);
			if (sub != null) subdocs.add(mine(c, sub, me));
		}
		o.add("subdocs", subdocs);
		return o;
	}

	static JsonObject mine(Call c, Store.Doc d, long me) {
		JsonObject o = PskbHandlers.resource(c, d);
		Store.Comment flower = flower(c.store, d.resid, 0, me);
		Store.Favor favor = c.store.favors.stream().filter(f -> f.resid == d.resid && f.userid == me).findFirst().orElse(null);
		o.addProperty("myflowerid", flower == null ? 0 : flower.comid);
		o.addProperty("myfavorid", favor == null ? 0 : favor.favorid);
		o.addProperty("issubscribed", c.store.subscribed(me, d.authoruserid));
		return o;
	}

	/** The praise by the user of the resource (parentcomid 0) or of a comment. */
	static Store.Comment flower(Store store, long resid, long parentcomid, long userid) {
		return store.comments.stream().filter(k -> k.isflower && k.resid == resid && k.parentcomid == parentcomid && k.userid == userid)
				.findFirst().orElse(null);
	}

	/** A user as the lists show him: id, name and head picture. */
	static Map<String, Object> owner(Store store, long userid) {
		Store.User u = store.user(userid);
		return u == null ? map("userid", userid) : map("userid", u.userid, "nickname", PeopleHandlers.name(u), "headfile", u.headfile);
	}

	/** The comment a reply finally answers. */
	static Store.Comment root(Store store, Store.Comment k) {
		while (k != null && k.comtype == 2) {
			long parent = k.parentcomid;
			k = store.comments.stream().filter(x -> x.comid == parent).findFirst().orElse(null);
		}
		return k;
	}

	/** Comments newest first, each with its praise count, the reader's praise and its replies in order. */
	static Object comments(Call c) throws ApiError {
		Store.Doc d = doc(c);
		long me = reader(c);
		List<Store.Comment> top = c.store.comments.stream().filter(k -> k.resid == d.resid && !k.isflower && k.comtype != 2)
				.sorted(Comparator.comparingLong((Store.Comment k) -> -k.createtime).thenComparingLong(k -> -k.comid)).toList();
		List<Map<String, Object>> items = new ArrayList<>();
		for (Store.Comment k : c.page(top, 10)) {
			List<Map<String, Object>> subcoms = new ArrayList<>();
			for (Store.Comment r : c.store.comments) {
				if (r.isflower || r.comtype != 2 || root(c.store, r) != k) continue;
				Store.Comment parent = c.store.comments.stream().filter(x -> x.comid == r.parentcomid).findFirst().get();
				subcoms.add(map("comid", r.comid, "content", r.content, "createtime", r.createtime, "ownuser", owner(c.store, r.userid),
						"reply2ownuser", owner(c.store, parent.userid)));
			}
			Store.Comment mine = flower(c.store, d.resid, k.comid, me);
			items.add(map("comid", k.comid, "content", k.content, "createtime", k.createtime, "ownuser", owner(c.store, k.userid),
					"flowercnt", c.store.comments.stream().filter(x -> x.isflower && x.parentcomid == k.comid).count(),
					"myflowerid", mine == null ? 0 : mine.comid, "subcoms", subcoms));
		}
		Store.Comment mine = flower(c.store, d.resid, 0, me);
		return map("totalcnt", top.size(), "myflowerid", mine == null ? 0 : mine.comid, "comments", items);
	}

	/** A comment, a reply (comtype 2 to parentcomid), or a praise (isflower) of the resource or of parentcomid. */
	static Object comment(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.Doc d = doc(c);
		long parentcomid = c.num("parentcomid", 0);
		boolean isflower = c.bool("isflower");
		int comtype = (int) c.num("comtype", 0);
		Store.Comment parent = c.store.comments.stream().filter(x -> x.comid == parentcomid && x.resid == d.resid && !x.isflower)
				.findFirst().orElse(null);
		if ((comtype == 2 || parentcomid != 0) && parent == null) throw new ApiError(1002, "评论不存在");
		String content = c.str("content") == null ? "" : c.str("content").trim();
		if (!isflower && content.isEmpty()) throw new ApiError(1001, "评论内容不能为空");
		Store.Comment k = isflower ? flower(c.store, d.resid, parentcomid, s.userid) : null;
		if (k == null) {
			k = new Store.Comment();
			k.comid = Store.next(c.store.comments, x -> x.comid);
			k.resid = d.resid;
			k.userid = s.userid;
			k.parentcomid = parentcomid;
			k.comtype = isflower ? comtype : parent == null ? 1 : 2;
			k.isflower = isflower;
			k.content = content;
			k.createtime = System.currentTimeMillis();
			c.store.comments.add(k);
			if (!isflower) d.commentcnt++;
			else if (parentcomid == 0) d.flowercnt++;
		}
		return map("comid", k.comid, "newcount", count(c.store, d, k));
	}

	/** The count that a comment or praise changes: comments, praise of the resource, or praise of a comment. */
	static long count(Store store, Store.Doc d, Store.Comment k) {
		if (!k.isflower) return d.commentcnt;
		if (k.parentcomid == 0) return d.flowercnt;
		return store.comments.stream().filter(x -> x.isflower && x.parentcomid == k.parentcomid).count();
	}

	/** Deletes one's own praise, or one's own comment or reply with the replies and praise under it. */
	static Object uncomment(Call c) throws ApiError {
		Store.Session s = c.session();
		long comid = Long.parseLong(c.var(1));
		Store.Comment k = c.store.comments.stream().filter(x -> x.comid == comid).findFirst().orElse(null);
		if (k == null) throw new ApiError(1002, "评论不存在");
		if (k.userid != s.userid) throw new ApiError(1003, "只能删除自己的评论");
		Store.Doc d = c.store.doc(k.resid);
		List<Store.Comment> gone = new ArrayList<>(List.of(k));
		for (int i = 0; i < gone.size(); i++) {
			long id = gone.get(i).comid;
			for (Store.Comment x : c.store.comments) if (x.parentcomid == id && x.resid == k.resid && !gone.contains(x)) gone.add(x);
		}
		c.store.comments.removeAll(gone);
		for (Store.Comment x : gone) {
			if (!x.isflower) d.commentcnt--;
			else if (x.parentcomid == 0) d.flowercnt--;
		}
		return map("newcount", count(c.store, d, k));
	}

	/** Favours a resource, in folderid when given (0 or none: the default folder); favouring it again moves it there. */
	static Object favor(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.Doc d = doc(c);
		long folderid = c.num("folderid", 0);
		if (folderid != 0 && c.store.favorfolders.stream().noneMatch(x -> x.id == folderid && x.userid == s.userid)) throw new ApiError(1002, "收藏夹不存在");
		Store.Favor f = c.store.favors.stream().filter(x -> x.resid == d.resid && x.userid == s.userid).findFirst().orElse(null);
		if (f == null) {
			f = new Store.Favor();
			f.favorid = Store.next(c.store.favors, x -> x.favorid);
			f.userid = s.userid;
			f.resid = d.resid;
			f.createtime = System.currentTimeMillis();
			c.store.favors.add(f);
			d.favorcnt++;
		}
		f.folderid = folderid;
		return map("favorid", f.favorid, "newcount", d.favorcnt);
	}

	static Object unfavor(Call c) throws ApiError {
		Store.Session s = c.session();
		long favorid = Long.parseLong(c.var(1));
		Store.Favor f = c.store.favors.stream().filter(x -> x.favorid == favorid && x.userid == s.userid).findFirst().orElse(null);
		if (f == null) throw new ApiError(1002, "收藏不存在");
		c.store.favors.remove(f);
		Store.Doc d = c.store.doc(f.resid);
		if (d != null) d.favorcnt--;
		return map("newcount", d == null ? 0 : d.favorcnt);
	}

	/**
	 * Resources whose title, brief or text holds the keyword, within catid and grade tagid, newest or "hot" first.
	 * A first page (no firstsid) is a new search, kept for the hot words; its searchid comes back on every page.
	 */
	static Object search(Call c) throws ApiError {
		String keyword = c.str("keyword") == null ? "" : c.str("keyword").trim();
		long catid = c.num("catid", 0), tagid = c.num("tagid", 0), firstsid = c.num("firstsid", 0);
		List<Store.Doc> docs = new ArrayList<>();
		for (Store.Doc d : c.store.docs) {
			String text = (d.title + " " + d.brief + " " + d.content).toLowerCase();
			if (text.contains(keyword.toLowerCase()) && (catid == 0 || c.store.within(d.catid, catid))
					&& (tagid == 0 || d.tagids.contains((int) tagid))) docs.add(d);
		}
		docs.sort(PskbHandlers.order(c.str("sort")));
		Store.Search search = c.store.searches.stream().filter(x -> x.searchid == firstsid && firstsid != 0).findFirst().orElse(null);
		if (search == null) {
			search = new Store.Search();
			search.searchid = Store.next(c.store.searches, x -> x.searchid);
			search.userid = reader(c);
			search.keyword = keyword;
			search.wordsrc = (int) c.num("wordsrc", 0);
			search.time = System.currentTimeMillis();
			c.store.searches.add(search);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> page = (Map<String, Object>) PskbHandlers.pager(c, docs);
		page.put("searchid", search.searchid);
		return page;
	}

	/** Keywords by how often they were searched, the latest searched first among equals; with word, only those that hold it. */
	static Object hots(Call c) {
		String word = c.str("word") == null ? "" : c.str("word").trim().toLowerCase();
		Map<String, Integer> counts = new LinkedHashMap<>();
		Map<String, Long> latest = new LinkedHashMap<>();
		for (Store.Search s : c.store.searches) {
			if (s.keyword.isEmpty() || !s.keyword.toLowerCase().contains(word)) continue;
			counts.merge(s.keyword, 1, Integer::sum);
			latest.merge(s.keyword, s.time, Math::max);
		}
		List<Map<String, Object>> keywords = counts.keySet().stream()
				.sorted(Comparator.comparingInt((String k) -> -counts.get(k)).thenComparingLong(k -> -latest.get(k)))
				.map(k -> map("kwname", k, "searchcnt", counts.get(k))).toList();
		return map("totalcnt", keywords.size(), "keywords", keywords);
	}

	static Object feedback(Call c) throws ApiError {
		Store.Session s = c.session();
		String content = c.str("content") == null ? "" : c.str("content").trim();
		if (content.isEmpty()) throw new ApiError(1001, "请填写反馈内容");
		Store.Feedback f = new Store.Feedback();
		f.id = c.store.feedbacks.size() + 1;
		f.userid = s.userid;
		f.content = content;
		f.time = System.currentTimeMillis();
		c.store.feedbacks.add(f);
		return map("id", f.id);
	}

	/** Knowledge documents of knowcatid (0: all), recommended first, then the most read. */
	static Object knowledge(Call c) throws ApiError {
		long knowcatid = c.num("knowcatid", 0);
		List<Store.Doc> docs = new ArrayList<>(c.store.docs.stream().filter(d -> d.knowcatid != 0 && (knowcatid == 0 || d.knowcatid == knowcatid)).toList());
		docs.sort(Comparator.comparing((Store.Doc d) -> !d.recom).thenComparingInt(d -> -d.readcnt));
		return PskbHandlers.pager(c, docs);
	}

	/** The documents the token's user bought, the latest purchase first. */
	static Object paid(Call c) throws ApiError {
		Store.Session s = c.session();
		List<Store.Doc> docs = new ArrayList<>();
		c.store.purchases.stream().filter(p -> p.userid == s.userid).sorted(Comparator.comparingLong(p -> -p.time))
				.forEach(p -> docs.add(c.store.doc(p.resid)));
		docs.remove(null);
		return PskbHandlers.pager(c, docs);
	}
}

// Stand-in for the app's API server (which can't be had): reels (showfield posts) of pictures in steps, their categories and tags.
package apiserver;

import static apiserver.ApiServer.GSON;
import static apiserver.ApiServer.esc;
import static apiserver.ApiServer.map;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Call;
import apiserver.ApiServer.Raw;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

class ReelHandlers {

	static final String[] STATUS = {"", "草稿", "审核中", "未通过", "已发布"};

	static void register(ApiServer s) {
		s.route("GET", "/showfield/cats", ReelHandlers::cats);
		s.route("GET", "/showfield/tags", ReelHandlers::tags);
		s.route("GET", "/showfield/posts", c -> page(c, r -> r.poststatus == 4));
		s.route("GET", "/showfield/postsbytag", c -> {
			String tag = c.str("tags");
			return page(c, r -> r.poststatus == 4 && r.tags.contains(tag));
		});
		s.route("GET", "/showfield/myposts", c -> {
			long me = c.session().userid;
			return page(c, r -> r.authoruserid == me);
		});
		s.route("GET", "/showfield/userposts", c -> {
			long me = c.session().userid, userid = c.num("userid");
			return page(c, r -> r.authoruserid == userid && (userid == me || r.poststatus == 4));
		});
		s.route("GET", "/showfield/editpost", ReelHandlers::editpost);
		s.route("POST", "/showfield/posts", c -> save(c, null));
		s.route("PUT", "/showfield/posts/(\\d+)", c -> save(c, mine(c, Long.parseLong(c.var(1)))));
		s.route("DELETE", "/showfield/posts/(\\d+)", ReelHandlers::delete);
		s.route("GET", "/showfield/pages/(\\d+)", ReelHandlers::show);
	}

	static Object cats(Call c) {
		List<Object> items = new ArrayList<>();
		for (Store.ReelCat k : c.store.reelcats) items.add(map("catid", k.catid, "name", k.name));
		return map("totalcnt", items.size(), "categorys", items);
	}

	/** The system tags of a category. */
	static Object tags(Call c) throws ApiError {
		Store.ReelCat k = cat(c.store, c.num("catid"));
		List<Object> tags = new ArrayList<>();
		if (k != null) for (String name : k.tags) tags.add(map("name", name));
		return map("totalcnt", tags.size(), "tags", tags);
	}

	static Store.ReelCat cat(Store store, long catid) {
		return store.reelcats.stream().filter(k -> k.catid == catid).findFirst().orElse(null);
	}

	/** One page of the matching reels, sort "hot" by reads, otherwise newest first. */
	static Object page(Call c, Predicate<Store.Reel> which) throws ApiError {
		long me = c.session().userid;
		List<Store.Reel> reels = c.store.reels.stream().filter(which).sorted(PskbHandlers.order(c.str("sort"))).toList();
		List<JsonObject> docs = new ArrayList<>();
		for (Store.Reel r : c.page(reels, 10)) docs.add(resource(c, me, r));
		return map("totalcnt", reels.size(), "docs", docs);
	}

	/** A reel as a resource: its page, category, tags, status words and whether me follows its author. */
	static JsonObject resource(Call c, long me, Store.Reel r) {
		JsonObject o = PskbHandlers.resource(c, r);
		o.remove("steps");
		o.addProperty("weburl", c.base() + "/showfield/pages/" + r.resid);
		Store.ReelCat k = cat(c.store, r.catid);
		o.add("allcats", GSON.toJsonTree(k == null ? List.of() : List.of(k.name)));
		o.add("alltags", GSON.toJsonTree(r.tags));
		o.addProperty("poststatusmsg", STATUS[r.poststatus]);
		o.addProperty("issubscribed", c.store.subscribed(me, r.authoruserid));
		return o;
	}

	/** A reel of the token's user. */
	static Store.Reel mine(Call c, long resid) throws ApiError {
		Store.Session s = c.session();
		Store.Reel r = c.store.reels.stream().filter(x -> x.resid == resid).findFirst().orElseThrow(() -> new ApiError(1002, "作品不存在"));
		if (r.authoruserid != s.userid) throw new ApiError(1003, "只能修改自己的作品");
		return r;
	}

	static Object editpost(Call c) throws ApiError {
		Store.Reel r = mine(c, c.num("postid"));
		Store.ReelCat k = cat(c.store, r.catid);
		return map("realpostid", r.resid, "catid", r.catid, "title", r.title, "brief", r.brief, "steps", r.steps,
				"cats", k == null ? List.of() : List.of(k.name), "basecat", k == null ? null : map("catid", k.catid, "name", k.name),
				"tags", r.tags, "grades", r.grades);
	}

	/** Creates a reel (r null) or replaces one: title, brief, at least 3 stored pictures in steps (first is the cover), category by name, tags, grades. */
	static Object save(Call c, Store.Reel r) throws ApiError {
		Store.Session s = c.session();
		String title = c.str("title"), brief = c.str("brief");
		if (title == null || title.trim().length() < 4 || brief == null || brief.isBlank()) throw new ApiError(1001, "请填写作品标题和简介");
		JsonElement cats = c.params.get("cats"), steps = c.params.get("steps");
		String catname = cats != null && cats.isJsonArray() && cats.getAsJsonArray().size() > 0 ? cats.getAsJsonArray().get(0).getAsString() : null;
		Store.ReelCat k = c.store.reelcats.stream().filter(x -> x.name.equals(catname)).findFirst().orElseThrow(() -> new ApiError(1001, "作品分类不存在"));
		List<Store.ReelStep> list = new ArrayList<>();
		if (steps != null && steps.isJsonArray()) for (JsonElement e : steps.getAsJsonArray()) list.add(GSON.fromJson(e, Store.ReelStep.class));
		if (list.size() < 3) throw new ApiError(1001, "至少选择3张图片");
		for (Store.ReelStep step : list) if (!c.store.files.containsKey(step.picfilename)) throw new ApiError(1002, "图片不存在");
		List<String> tags = strings(c.params.get("tags")), grades = strings(c.params.get("grades"));
		if (tags.size() > 5) throw new ApiError(1001, "最多只能选择5个标签");
		if (r == null) {
			r = new Store.Reel();
			r.resid = (int) Math.max(Store.next(c.store.docs, d -> d.resid), Store.next(c.store.reels, d -> d.resid));
			r.authoruserid = s.userid;
			c.store.reels.add(r);
		}
		r.title = title.trim();
		r.brief = brief;
		r.catid = k.catid;
		r.steps = list;
		r.iconfile = list.stream().filter(x -> x.iscover).findFirst().orElse(list.get(0)).picfilename;
		r.tags = tags;
		r.grades = grades;
		r.poststatus = c.bool("isdraft") ? 1 : 4;
		r.postauditmsg = null;
		r.updatetime = System.currentTimeMillis();
		return map("postid", r.resid);
	}

	static Object delete(Call c) throws ApiError {
		c.store.reels.remove(mine(c, Long.parseLong(c.var(1))));
		return null;
	}

	static List<String> strings(JsonElement list) {
		List<String> names = new ArrayList<>();
		if (list != null && list.isJsonArray()) for (JsonElement e : list.getAsJsonArray()) names.add(e.getAsString());
		return names;
	}

	/** The reel's page: title, brief, then each picture with its caption. */
	static Object show(Call c) throws ApiError {
		long resid = Long.parseLong(c.var(1));
		Store.Reel r = c.store.reels.stream().filter(x -> x.resid == resid).findFirst().orElseThrow(() -> new ApiError(404, 1002, "作品不存在"));
		StringBuilder html = new StringBuilder("<p>" + esc(r.brief) + "</p>");
		for (Store.ReelStep step : r.steps) html.append("<p><img src=\"/file/").append(esc(step.picfilename)).append("\"></p><p>").append(esc(step.content)).append("</p>");
		return Raw.html(esc(r.title), html.toString());
	}
}

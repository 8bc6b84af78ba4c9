// Stand-in for the app's API server (which can't be had): catalogs, tags, banners, resources and their pages.
package apiserver;

import static apiserver.ApiServer.GSON;
import static apiserver.ApiServer.esc;
import static apiserver.ApiServer.map;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Call;
import apiserver.ApiServer.Raw;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class PskbHandlers {

	static void register(ApiServer s) {
		s.route("GET", "/pskb/cats", PskbHandlers::cats);
		s.route("GET", "/pskb/tags", PskbHandlers::tags);
		s.route("GET", "/pskb/banners", PskbHandlers::banners);
		s.route("GET", "/pskb/docs/recoms", PskbHandlers::recoms);
		s.route("POST", "/pskb/users/logs", PskbHandlers::logs);
		s.route("GET", "/pskb/pages/(\\d+)", PskbHandlers::page);
	}

	/** vtype "layer": the top level with subcats nested; otherwise the flat list. */
	static Object cats(Call c) {
		boolean layer = "layer".equals(c.str("vtype"));
		List<JsonObject> items = new ArrayList<>();
		for (Store.Catalog k : c.store.catalogs) if (!layer || k.upid == 0) items.add(layer ? tree(c.store, k) : GSON.toJsonTree(k).getAsJsonObject());
		return map("totalcnt", c.store.catalogs.size(), "dataversion", c.store.catversion, "categorys", items);
	}

	private static JsonObject tree(Store store, Store.Catalog k) {
		JsonObject o = GSON.toJsonTree(k).getAsJsonObject();
		JsonArray subcats = new JsonArray();
		for (Store.Catalog sub : store.catalogs) if (sub.upid == k.catid) subcats.add(tree(store, sub));
		o.add("subcats", subcats);
		return o;
	}

	static Object tags(Call c) throws ApiError {
		long type = c.num("type", 0);
		List<Store.Tag> tags = c.store.tags.stream().filter(t -> type == 0 || t.type == type).toList();
		return map("totalcnt", tags.size(), "tags", tags);
	}

	/** rawdoc: a banner that links a resource carries that resource's page and kind. */
	static Object banners(Call c) {
		List<JsonObject> items = new ArrayList<>();
		for (Store.Banner b : c.store.banners) {
			JsonObject o = GSON.toJsonTree(b).getAsJsonObject();
			Store.Doc d = b.linktype == 2 && c.bool("rawdoc") ? c.store.doc(b.resid) : null;
			if (d != null) {
				o.addProperty("weburl", c.base() + "/pskb/pages/" + d.resid);
				o.addProperty("restype", d.doctype == 2 ? 2 : 1);
			} else if (b.weburl != null && b.weburl.startsWith("/")) {
				o.addProperty("weburl", c.base() + b.weburl);
			}
			items.add(o);
		}
		return map("totalcnt", items.size(), "banners", items);
	}

	/** Recommended resources, or those of catid and its sub-catalogs; tagid filters by grade; sort "hot" or newest. */
	static Object recoms(Call c) throws ApiError {
		long catid = c.num("catid", -1), tagid = c.num("tagid", 0);
		List<Store.Doc> docs = new ArrayList<>();
		for (Store.Doc d : c.store.docs) {
			if ((catid > 0 ? c.store.within(d.catid, catid) : d.recom) && (tagid == 0 || d.tagids.contains((int) tagid))) docs.add(d);
		}
		docs.sort(order(c.str("sort")));
		return pager(c, docs);
	}

	/** Most read first for sort "hot", otherwise newest first. */
	static Comparator<Store.Doc> order(String sort) {
		return "hot".equals(sort) ? Comparator.comparingInt((Store.Doc d) -> -d.readcnt) : Comparator.comparingLong((Store.Doc d) -> -d.updatetime);
	}

	/** One page (pagenum from 0, pagesize rows) of resources with their total count. */
	static Object pager(Call c, List<Store.Doc> docs) throws ApiError {
		List<JsonObject> page = new ArrayList<>();
		for (Store.Doc d : c.page(docs, 10)) page.add(resource(c, d));
		return map("totalcnt", docs.size(), "docs", page);
	}

	/** A stored resource with its page URL, catalog and tag names and its author filled in. */
	static JsonObject resource(Call c, Store.Doc d) {
		JsonObject o = GSON.toJsonTree(d).getAsJsonObject();
		o.addProperty("weburl", c.base() + "/pskb/pages/" + d.resid);
		o.addProperty("shareurl", c.base() + "/pskb/pages/" + d.resid);
		o.add("allcats", GSON.toJsonTree(c.store.catnames(d.catid)));
		o.add("alltags", GSON.toJsonTree(c.store.tags.stream().filter(t -> d.tagids.contains(t.tagid)).map(t -> t.name).toList()));
		Store.User a = c.store.user(d.authoruserid);
		if (a != null) {
			o.addProperty("authorname", a.nickname);
			o.addProperty("authoriconfile", a.headfile);
			o.addProperty("authordescription", a.description);
			o.addProperty("authorschool", a.schoolname);
			o.addProperty("schoolname", a.schoolname);
		}
		return o;
	}

	/** A share (type 2) or download (type 4) of a resource by the token's user. */
	static Object logs(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.Doc d = ResourceHandlers.doc(c);
		Store.Log log = new Store.Log();
		log.userid = s.userid;
		log.resid = d.resid;
		log.type = (int) c.num("type");
		log.time = System.currentTimeMillis();
		c.store.userlogs.add(log);
		if (log.type == 2) d.sharecnt++;
		return null;
	}

	/** The resource's page as the viewer loads it. */
	static Object page(Call c) throws ApiError {
		Store.Doc d = c.store.doc(Long.parseLong(c.var(1)));
		if (d == null) throw new ApiError(404, 1002, "资源不存在");
		return Raw.html(esc(d.title), "<p>" + esc(d.brief) + "</p><p>" + esc(d.content) + "</p>");
	}
}

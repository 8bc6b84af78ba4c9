// Stand-in for the app's API server (which can't be had): server bases, device and stat reports, config, versions, files.
package apiserver;

import static apiserver.ApiServer.GSON;
import static apiserver.ApiServer.map;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Call;
import apiserver.ApiServer.Raw;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Routes server-base lookup, device and stat reports, start pages, dynamic features, the latest
 * version and file upload and download onto the shared store. Reports are kept with their receive
 * time, and paths starting with "/" in features and versions get this request's base prepended.
 * Uploads are stored as userid_random plus their extension, and file() types them by extension as
 * png, jpeg or octet-stream.
 */
class AppHandlers {

	static void register(ApiServer s) {
		s.route("GET", "/gslb/servers", AppHandlers::gslb);
		s.route("POST", "/app/rpts/devinfos", AppHandlers::devinfos);
		s.route("POST", "/opdata/appstats", AppHandlers::appstats);
		s.route("GET", "/config/startpages", AppHandlers::startpages);
		s.route("GET", "/config/dynfeatures", AppHandlers::dynfeatures);
		s.route("GET", "/app/vers/latest", AppHandlers::latest);
		s.route("GET", "/file/([^/]+)", c -> file(c.store, c.var(1)));
		s.route("HEAD", "/file/([^/]+)", c -> file(c.store, c.var(1)));
		s.route("POST", "/file", AppHandlers::upload);
		s.route("PUT", "/file", AppHandlers::upload);
	}

	/** All three bases are this server, as the client reached it. */
	static Object gslb(Call c) {
		String base = c.base();
		return map("authURL", base, "apisURL", base, "fileURL", base);
	}

	static Object devinfos(Call c) {
		JsonObject report = c.params.deepCopy();
		report.addProperty("rpttime", System.currentTimeMillis());
		c.store.devinfos.add(report);
		return null;
	}

	/** Each stat of the list is kept with the user of the token. */
	static Object appstats(Call c) throws ApiError {
		Store.Session s = c.session();
		JsonElement list = c.params.get("appstats");
		if (list == null || !list.isJsonArray()) throw new ApiError(1001, "参数错误");
		for (JsonElement stat : list.getAsJsonArray()) {
			JsonObject o = stat.getAsJsonObject().deepCopy();
			o.addProperty("userid", s.userid);
			o.addProperty("rpttime", System.currentTimeMillis());
			c.store.appstats.add(o);
		}
		return map("totalcnt", list.getAsJsonArray().size());
	}

	/** Pages not yet ended, with the data version the client compares. */
	static Object startpages(Call c) {
		long now = System.currentTimeMillis();
		List<Store.Page> pages = new ArrayList<>();
		for (Store.Page p : c.store.startpages) if (p.endtime >= now) pages.add(p);
		return map("dataversion", c.store.pagesversion, "pages", pages);
	}

	static Object dynfeatures(Call c) {
		List<JsonObject> items = new ArrayList<>();
		for (Store.Feature f : c.store.dynfeatures) {
			JsonObject o = GSON.toJsonTree(f).getAsJsonObject();
			if (f.weburl != null && f.weburl.startsWith("/")) o.addProperty("weburl", c.base() + f.weburl);
			items.add(o);
		}
		return map("totalcnt", items.size(), "dynfeatures", items);
	}

	static Object latest(Call c) throws ApiError {
		Store.Version v = c.store.versions.stream().max(Comparator.comparingInt(x -> x.appvercode))
				.orElseThrow(() -> new ApiError(1002, "没有版本信息"));
		JsonObject o = GSON.toJsonTree(v).getAsJsonObject();
		if (v.appurl != null && v.appurl.startsWith("/")) o.addProperty("appurl", c.base() + v.appurl);
		return o;
	}

	/** Keeps the part "file1" under a new name (its extension kept), the name that getImageURL then serves. */
	static Object upload(Call c) throws ApiError {
		Store.Session s = c.session();
		ApiServer.Upload up = c.files.get("file1");
		if (up == null || up.body().length == 0) throw new ApiError(1001, "参数错误");
		String ext = up.filename().contains(".") ? up.filename().substring(up.filename().lastIndexOf('.')) : "";
		String name = s.userid + "_" + java.util.UUID.randomUUID().toString().replace("-", "") + ext;
		c.store.files.put(name, up.body());
		c.store.uploads.put(name, (int) c.num("filetype", 0));
		return map("filename", name);
	}

	static Object file(Store store, String name) throws ApiError {
		byte[] body = store.files.get(name);
		if (body == null) throw new ApiError(404, 1002, "文件不存在");
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return new Raw(ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg" : "application/octet-stream", body);
	}
}

// Stand-in for the app's API server (which can't be had): the HTTP server, its router and the JSON envelope.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One process, data in memory, seeded from stubs/server/seed.json. Every reply is the envelope
 * {"code":0,"description":"执行成功","data":...}; errors carry another code, an expired or unknown
 * token gives 1006 "会话失效".
 */
public class ApiServer {

	public static final int PORT = 18700;
	public static final String SEED = "stubs/server/seed.json";
	static final Gson GSON = new Gson();

	interface Handler {
		Object handle(Call call) throws ApiError;
	}

	private record Route(String method, Pattern path, Handler handler) {}

	/** Bytes sent as they are (images, pages) instead of the envelope. */
	record Raw(String type, byte[] body) {

		/** A page headed by its title (as given: callers escape what they must), then body. */
		static Raw html(String title, String body) {
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
					+ body + "</body></html>";
			return new Raw("text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static class ApiError extends Exception {
		final int status, code;

		ApiError(int code, String description) {
			this(200, code, description);
		}

		ApiError(int status, int code, String description) {
			super(description);
			this.status = status;
			this.code = code;
		}
	}

	/** A file part of a multipart request. */
	record Upload(String filename, byte[] body) {}

	private static class Envelope {
		int code;
		String description;
		Object data;
	}

	/** One request: path variables, params (query, form or JSON body merged), token and store. */
	static class Call {
		final HttpExchange ex;
		final Matcher vars;
		final JsonObject params = new JsonObject();
		final Map<String, Upload> files = new LinkedHashMap<>();
		final Store store;

		Call(HttpExchange ex, Matcher vars, Store store) throws IOException {
			this.ex = ex;
			this.vars = vars;
			this.store = store;
			form(ex.getRequestURI().getRawQuery());
			byte[] raw = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String body = new String(raw, StandardCharsets.UTF_8).trim();
			if (type.startsWith("multipart") && type.contains("boundary=")) {
				multipart(new String(raw, StandardCharsets.ISO_8859_1), type.substring(type.indexOf("boundary=") + 9));
			} else if (body.startsWith("{")) {
				JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e -> params.add(e.getKey(), e.getValue()));
			} else if (!body.isEmpty()) {
				form(body);
			}
		}

		/** Fields go to params, file parts to files (part name to its file name and bytes). */
		private void multipart(String body, String boundary) {
			for (String part : body.split(Pattern.quote("--" + boundary))) {
				int split = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?").matcher(part);
				if (split < 0 || !name.find() || name.start() > split) continue;
				String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
				if (name.group(2) != null) {
					files.put(name.group(1), new Upload(name.group(2), bytes));
				} else {
					params.addProperty(name.group(1), new String(bytes, StandardCharsets.UTF_8));
				}
			}
		}

		private void form(String raw) {
			if (raw == null || raw.isEmpty()) return;
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) params.addProperty(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}

		/** http://host:port of this request, so every URL handed out stays on this machine. */
		String base() {
			return "http://" + ex.getRequestHeaders().getFirst("Host");
		}

		String var(int group) {
			return vars.group(group);
		}

		String str(String key) {
			JsonElement v = params.get(key);
			return v == null || v.isJsonNull() ? null : v.getAsString();
		}

		long num(String key, long def) throws ApiError {
			String v = str(key);
			if (v == null || v.isEmpty()) return def;
			try {
				return (long) Double.parseDouble(v);
			} catch (NumberFormatException e) {
				throw new ApiError(1001, "参数错误");
			}
		}

		/** A required number: missing or not a number gives 1001. */
		long num(String key) throws ApiError {
			long v = num(key, Long.MIN_VALUE);
			if (v == Long.MIN_VALUE) throw new ApiError(1001, "参数错误");
			return v;
		}

		boolean bool(String key) {
			return Boolean.parseBoolean(str(key));
		}

		/** One page (pagenum from 0, pagesize rows; the pagesize given when none is sent) of a list. */
		<T> List<T> page(List<T> all, int pagesize) throws ApiError {
			int size = (int) num("pagesize", pagesize), from = Math.max(0, (int) num("pagenum", 0)) * size;
			if (size <= 0) throw new ApiError(1001, "参数错误");
			return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
		}

		/** The session of "Authorization: Token <accesstoken>"; none or expired gives 1006. */
		Store.Session session() throws ApiError {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			Store.Session s = store.session(auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null);
			if (s == null) throw new ApiError(1006, "会话失效");
			return s;
		}
	}

	private final List<Route> routes = new ArrayList<>();
	private final Store store;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private ApiServer(int port, Store store) throws IOException {
		this.store = store;
		AppHandlers.register(this);
		UserHandlers.register(this);
		PskbHandlers.register(this);
		AccountHandlers.register(this);
		CreditHandlers.register(this);
		PeopleHandlers.register(this);
		EmotionHandlers.register(this);
		ReelHandlers.register(this);
		RoomHandlers.register(this);
		ResourceHandlers.register(this);
		MessageHandlers.register(this);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::dispatch);
		http.setExecutor(pool);
		http.start();
	}

	public static ApiServer start(int port) throws IOException {
		return start(port, Path.of(SEED));
	}

	public static ApiServer start(int port, Path seed) throws IOException {
		return new ApiServer(port, Store.load(seed));
	}

	public Store store() {
		return store;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** args: [port (default 18700)] [seed file (default stubs/server/seed.json)] */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port, Path.of(args.length > 1 ? args[1] : SEED));
		System.out.println("apiserver: http://127.0.0.1:" + port);
	}

	void route(String method, String path, Handler handler) {
		routes.add(new Route(method, Pattern.compile(path), handler));
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private void dispatch(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Route hit = null;
		Matcher m = null;
		for (Route r : routes) {
			m = r.path.matcher(path);
			if (r.method.equals(ex.getRequestMethod()) && m.matches()) {
				hit = r;
				break;
			}
		}
		Envelope env = new Envelope();
		env.description = "执行成功";
		int status = 200;
		Object data;
		try {
			Call call = new Call(ex, m, store);
			synchronized (store) {
				if (hit != null) {
					data = hit.handler.handle(call);
				} else if ("GET".equals(ex.getRequestMethod()) && store.files.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
					// Stored files also answer by their name as the last path segment, whatever the
					// prefix the image URLs carry.
					data = AppHandlers.file(store, path.substring(path.lastIndexOf('/') + 1));
				} else {
					throw new ApiError(404, 1000, "接口不存在");
				}
			}
			env.data = data;
		} catch (ApiError e) {
			status = e.status;
			env.code = e.code;
			env.description = e.getMessage();
			data = null;
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			env.code = 1500;
			env.description = "服务器内部错误";
			data = null;
		}
		if (data instanceof Raw raw) {
			send(ex, 200, raw.type, raw.body);
			return;
		}
		send(ex, status, "application/json;charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) ex.getResponseBody().write(body);
		ex.close();
	}
}

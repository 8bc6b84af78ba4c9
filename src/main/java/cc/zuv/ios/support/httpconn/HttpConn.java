/*
 * Fluent request builder. The data, header and option methods only store state on the instance.
 * Calling get, post, put, delete or head runs execute, which picks the body mode, opens the
 * connection via open, writes any body, and reads the status, headers and content into an
 * HttpResponse. The static helpers query, open and copy are shared with HttpConnFile.
 */
package cc.zuv.ios.support.httpconn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.LongConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpURLConnection request. The map goes into the query string, except for POST/PUT without a
 * raw body, where it is the form body. With file parts the body is multipart/form-data and the
 * map travels as its fields. The form and multipart bodies set their own Content-Type.
 */
public class HttpConn implements IHttpConn {

	private static final Logger logger = LoggerFactory.getLogger(HttpConn.class.getSimpleName());

	private String _url_;
	/**
	 * Insertion-ordered, so query and form fields keep the order they were added in; a repeated
	 * key keeps its first position with the latest value.
	 */
	private Map<String, Object> _params_ = new LinkedHashMap<String, Object>();
	private String _body_;
	/**
	 * Each part is {name, filename, stream, offset, length}; the casts in write_multipart rely on
	 * this order, with offset a Long and length an Integer.
	 */
	private List<Object[]> _parts_ = new ArrayList<Object[]>();
	private Map<String, String> _headers_ = new LinkedHashMap<String, String>();
	private boolean _debug_;
	private boolean _redirects_ = true;
	private int _timeout_ = 3000;

	private HttpConn(String url) {
		this._url_ = url;
	}

	public static IHttpConn connect(String url) {
		return new HttpConn(url);
	}

	public IHttpConn data(Map<String, Object> params) {
		_params_.putAll(params);
		return this;
	}

	public IHttpConn data(String body) {
		_body_ = body;
		return this;
	}

	public IHttpConn data(String name, String filename, InputStream is) {
		return data(name, filename, is, 0, -1);
	}

	public IHttpConn data(String name, String filename, InputStream is, long offset, int length) {
		_parts_.add(new Object[] { name, filename, is, offset, length });
		return this;
	}

	public IHttpConn header(String name, String value) {
		_headers_.put(name, value);
		return this;
	}

	public IHttpConn debug(boolean debug) {
		_debug_ = debug;
		return this;
	}

	public IHttpConn timeout(int millis) {
		_timeout_ = millis;
		return this;
	}

	public IHttpConn followRedirects(boolean follow) {
		_redirects_ = follow;
		return this;
	}

	public Response get() throws IOException {
		return execute("GET");
	}

	public Response post() throws IOException {
		return execute("POST");
	}

	public Response put() throws IOException {
		return execute("PUT");
	}

	public Response delete() throws IOException {
		return execute("DELETE");
	}

	public Response head() throws IOException {
		return execute("HEAD");
	}

	static String query(String url, Map<String, Object> params) throws IOException {
		if (params.isEmpty()) {
			return url;
		}
		return url + (url.indexOf('?') == -1 ? "?" : "&") + form(params);
	}

	private static String form(Map<String, Object> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// %20 for a space: read back the same by URI and by URLDecoder
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8").replace("+", "%20")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8").replace("+", "%20"));
		}
		return sb.toString();
	}

	static HttpURLConnection open(String url, String method, Map<String, String> headers, int timeout, boolean redirects) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setInstanceFollowRedirects(redirects);
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			conn.setRequestProperty(entry.getKey(), entry.getValue());
		}
		return conn;
	}

	private Response execute(String method) throws IOException {
		boolean multipart = !_parts_.isEmpty();
		// A POST or PUT with neither parts nor a raw body sends the map as its form body, even
		// when the map is empty; other methods put the map in the query.
		boolean formbody = !multipart && _body_ == null && ("POST".equals(method) || "PUT".equals(method));
		// With a multipart or form body the map travels in the body, so it is kept out of the url
		// rather than sent twice.
		String url = (multipart || formbody) ? _url_ : query(_url_, _params_);
		if (_debug_) {
			logger.debug(method + " " + url);
		}

		HttpURLConnection conn = open(url, method, _headers_, _timeout_, _redirects_);
		try {
			if (multipart) {
				String boundary = "----ZuvBoundary" + System.currentTimeMillis();
				// Set after open has applied the caller's headers, so this Content-Type replaces
				// any given through header().
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				conn.setDoOutput(true);
				write_multipart(conn.getOutputStream(), boundary);
			} else if (_body_ != null || formbody) {
				String body = _body_;
				if (formbody) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
					body = form(_params_);
				}
				conn.setDoOutput(true);
				try (OutputStream os = conn.getOutputStream()) {
					os.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}

			int status = conn.getResponseCode();
			// Case-insensitive keys let header("content-type") find Content-Type. The null key
			// holding the status line is skipped, and getHeaderField gives the last value of a
			// repeated header.
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (String key : conn.getHeaderFields().keySet()) {
				if (key != null) {
					headers.put(key, conn.getHeaderField(key));
				}
			}
			// A 4xx or 5xx status yields the error body; when that is absent, content stays null.
			InputStream is = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
			String content = null;
			if (is != null) {
				try (InputStream in = is) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					copy(in, bos, -1, null);
					// An unknown charset name throws UnsupportedEncodingException, an IOException
					// that reaches the caller.
					content = new String(bos.toByteArray(), charset(conn.getContentType()));
				}
			}
			if (_debug_) {
				logger.debug("status : " + status);
			}
			return new HttpResponse(status, content, headers);
		} finally {
			conn.disconnect();
		}
	}

	private void write_multipart(OutputStream out, String boundary) throws IOException {
		// Closing the connection's output stream here ends the request body; the part streams are
		// left open for the caller to close.
		try (OutputStream os = out) {
			for (Map.Entry<String, Object> entry : _params_.entrySet()) {
				os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
						+ entry.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			for (Object[] part : _parts_) {
				os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part[0] + "\"; filename=\"" + part[1]
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				InputStream is = (InputStream) part[2];
				long offset = (Long) part[3];
				// skip may move fewer bytes than asked, so it loops; a return of 0 or less ends
				// the loop, and copying then starts wherever the stream stands.
				while (offset > 0) {
					long skipped = is.skip(offset);
					if (skipped <= 0) {
						break;
					}
					offset -= skipped;
				}
				copy(is, os, (Integer) part[4], null);
				os.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Copies at most limit bytes (all when limit is negative), telling progress the running total.
	 */
	static long copy(InputStream is, OutputStream os, long limit, LongConsumer progress) throws IOException {
		byte[] buff = new byte[8 * 1024];
		long total = 0;
		while (limit < 0 || total < limit) {
			// Example: limit 10000 reads 8192 bytes, then min(8192, 1808) = 1808, and the loop
			// ends; end of stream can stop it earlier, so the returned total may be below the
			// limit.
			int len = is.read(buff, 0, (int) (limit < 0 ? buff.length : Math.min(buff.length, limit - total)));
			if (len == -1) {
				break;
			}
			os.write(buff, 0, len);
			total += len;
			if (progress != null) {
				progress.accept(total);
			}
		}
		return total;
	}

	private static String charset(String contenttype) {
		if (contenttype != null && contenttype.toLowerCase().contains("charset=")) {
			// Example: for text/html; Charset="GBK"; x=y it finds charset= regardless of case,
			// takes "GBK"; x=y, drops the quotes, cuts at ';' and trims to GBK.
			return contenttype.substring(contenttype.toLowerCase().indexOf("charset=") + 8).replace("\"", "").split(";")[0].trim();
		}
		return "UTF-8";
	}

	private static class HttpResponse implements Response {

		private int status;
		private String content;
		private Map<String, String> headers;

		HttpResponse(int status, String content, Map<String, String> headers) {
			this.status = status;
			this.content = content;
			this.headers = headers;
		}

		public int statusCode() {
			return status;
		}

		public String content() {
			return content;
		}

		public String header(String name) {
			return headers.get(name);
		}

		public Map<String, String> headers() {
			return headers;
		}
	}
}

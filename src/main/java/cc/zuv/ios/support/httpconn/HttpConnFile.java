/*
 * Builder for a download: the setters store url parameters, headers, target path, listener and
 * options, and get or head runs execute. execute reuses the query, open and copy helpers from
 * HttpConn and reads the status and metadata into a FileResponse. For a GET with a path set, it
 * also streams the body into the file while passing running totals to the listener.
 */
package cc.zuv.ios.support.httpconn;

import cc.zuv.ios.support.HttpFileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpURLConnection download. The map goes into the query string. get() writes the body, or the
 * error body for a 4xx/5xx status, into the file, telling the listener the length and the bytes
 * written so far; a failure is told to the listener and thrown.
 */
public class HttpConnFile implements IHttpConnFile {

	private static final Logger logger = LoggerFactory.getLogger(HttpConnFile.class.getSimpleName());

	private String _url_;
	private Map<String, Object> _params_ = new LinkedHashMap<String, Object>();
	private Map<String, String> _headers_ = new LinkedHashMap<String, String>();
	private String _filepath_;
	private HttpFileListener _listener_;
	private boolean _debug_;
	private boolean _redirects_ = true;
	private int _timeout_ = 3000;

	private HttpConnFile(String url) {
		this._url_ = url;
	}

	public static IHttpConnFile connect(String url) {
		return new HttpConnFile(url);
	}

	public IHttpConnFile data(Map<String, Object> params) {
		_params_.putAll(params);
		return this;
	}

	public IHttpConnFile header(String name, String value) {
		_headers_.put(name, value);
		return this;
	}

	public IHttpConnFile file(String filepath) {
		_filepath_ = filepath;
		return this;
	}

	public IHttpConnFile listener(HttpFileListener listener) {
		_listener_ = listener;
		return this;
	}

	public IHttpConnFile followRedirects(boolean follow) {
		_redirects_ = follow;
		return this;
	}

	public IHttpConnFile debug(boolean debug) {
		_debug_ = debug;
		return this;
	}

	public IHttpConnFile timeout(int millis) {
		_timeout_ = millis;
		return this;
	}

	public Response head() throws IOException {
		return execute("HEAD");
	}

	public Response get() throws IOException {
		return execute("GET");
	}

	private Response execute(String method) throws IOException {
		// Parameters always go in the query string, as neither method sends a body; url is final
		// so the progress lambda can capture it.
		final String url = HttpConn.query(_url_, _params_);
		if (_debug_) {
			logger.debug(method + " " + url);
		}
		HttpURLConnection conn = null;
		try {
			// conn stays null if open throws, which the finally block checks before disconnecting.
			conn = HttpConn.open(url, method, _headers_, _timeout_, _redirects_);
			int status = conn.getResponseCode();
			// Content length is -1 when the server announces none, and that -1 is what onLength
			// receives; ranges is true only for an Accept-Ranges value of bytes, in any letter
			// case.
			FileResponse response = new FileResponse(status, conn.getContentType(), conn.getContentLengthLong(),
					conn.getHeaderField("Content-Disposition"), "bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges")));
			// HEAD, or GET without file(), returns only the metadata, and contentAsFile stays
			// null.
			if ("GET".equals(method) && _filepath_ != null) {
				File file = new File(_filepath_);
				// Creates missing parent directories; a bare file name has no parent and is
				// written relative to the working directory.
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				if (_listener_ != null) {
					_listener_.onLength(url, response.length);
				}
				InputStream body = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
				// The file is created or truncated before the body is checked, so a response
				// without a body leaves an empty file.
				try (OutputStream os = new FileOutputStream(file)) {
					if (body != null) {
						try (InputStream is = body) {
							HttpConn.copy(is, os, -1, (_listener_ == null) ? null : total -> _listener_.onProgess(url, total));
						}
					}
				}
				// Set only after the copy completes; a failure mid-copy throws before reaching
				// this line.
				response.file = file;
			}
			if (_debug_) {
				logger.debug("status : " + status);
			}
			return response;
		} catch (IOException e) {
			// Only IOExceptions reach the listener, which hears of the failure before the same
			// exception is rethrown.
			if (_listener_ != null) {
				_listener_.onError(url, e);
			}
			throw e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static class FileResponse implements Response {

		private int status;
		private String type;
		private long length;
		private String disposition;
		private boolean ranges;
		private File file;

		FileResponse(int status, String type, long length, String disposition, boolean ranges) {
			this.status = status;
			this.type = type;
			this.length = length;
			this.disposition = disposition;
			this.ranges = ranges;
		}

		public int statusCode() {
			return status;
		}

		public String contentType() {
			return type;
		}

		public long contentLength() {
			return length;
		}

		public String contentDisposition() {
			return disposition;
		}

		public boolean supportRanges() {
			return ranges;
		}

		public File contentAsFile() {
			return file;
		}
	}
}

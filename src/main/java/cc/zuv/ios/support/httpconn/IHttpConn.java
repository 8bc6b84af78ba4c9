/*
 * Declares one HTTP request built by chaining: every data, header, debug, timeout and
 * followRedirects call returns the same connection type. One of get, post, put, delete or head
 * then sends the request and returns a Response.
 */
package cc.zuv.ios.support.httpconn;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * One HTTP request, built fluently and sent by get/post/put/delete/head.
 */
public interface IHttpConn {

	IHttpConn data(Map<String, Object> params);

	IHttpConn data(String body);

	IHttpConn data(String name, String filename, InputStream is);

	IHttpConn data(String name, String filename, InputStream is, long offset, int length);

	IHttpConn header(String name, String value);

	IHttpConn debug(boolean debug);

	IHttpConn timeout(int millis);

	IHttpConn followRedirects(boolean follow);

	Response get() throws IOException;

	Response post() throws IOException;

	Response put() throws IOException;

	Response delete() throws IOException;

	Response head() throws IOException;

	/**
	 * Result of a sent request: the status code, the body as text, and the headers, read one at a
	 * time by name or as a whole map.
	 */
	interface Response {

		int statusCode();

		String content();

		String header(String name);

		Map<String, String> headers();
	}
}

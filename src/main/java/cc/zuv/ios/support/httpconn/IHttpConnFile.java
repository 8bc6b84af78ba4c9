/*
 * Declares one chained HTTP download: the setters return the connection so calls can be chained.
 * head and get each send the request and return a Response. That Response reports the status code,
 * content type, length and disposition, whether ranges are supported, and the downloaded file.
 */
package cc.zuv.ios.support.httpconn;

import cc.zuv.ios.support.HttpFileListener;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * One HTTP download: head() reads the headers only, get() streams the body into file(...).
 */
public interface IHttpConnFile {

	IHttpConnFile data(Map<String, Object> params);

	IHttpConnFile header(String name, String value);

	IHttpConnFile file(String filepath);

	IHttpConnFile listener(HttpFileListener listener);

	IHttpConnFile followRedirects(boolean follow);

	IHttpConnFile debug(boolean debug);

	IHttpConnFile timeout(int millis);

	Response head() throws IOException;

	Response get() throws IOException;

	interface Response {

		int statusCode();

		String contentType();

		long contentLength();

		String contentDisposition();

		boolean supportRanges();

		File contentAsFile();
	}
}

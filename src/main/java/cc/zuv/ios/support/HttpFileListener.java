package cc.zuv.ios.support;

/**
 * Download progress: onLength once with the announced length, then onProgess with the bytes
 * written so far; onError when the transfer fails.
 */
public interface HttpFileListener {

	void onLength(String url, long length);

	void onProgess(String url, long progress);

	void onError(String url, Throwable e);
}

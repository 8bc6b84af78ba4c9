package cc.zuv.android.httpprovider;

import cc.zuv.ZuvException;

/**
 * ProviderConnector 一次执行的回调: prepare/render/cancel/error 在主线程, preload/loading 在后台线程.
 */
public interface ProviderListener<T> {

	void prepare();

	void preload(Object... params) throws ZuvException;

	T loading() throws ZuvException;

	void render(T result);

	void cancel(T result);

	void error(int code, String message);
}

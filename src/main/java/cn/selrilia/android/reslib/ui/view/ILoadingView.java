package cn.selrilia.android.reslib.ui.view;

/**
 * 请求进行中的加载提示 (provider.Listener, FileListener).
 */
public interface ILoadingView {

	void show();

	void hide();
}

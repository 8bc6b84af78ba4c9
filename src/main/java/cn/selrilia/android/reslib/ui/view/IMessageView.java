package cn.selrilia.android.reslib.ui.view;

/**
 * 请求结果的提示: 文字, 或文字(字符串或其资源 id)加图片资源 id (provider.Listener, FileListener).
 */
public interface IMessageView {

	void show();

	void hide();

	void message(String message);

	void message(String message, int resid);

	void message(int strid, int resid);
}

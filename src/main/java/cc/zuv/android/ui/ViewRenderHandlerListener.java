/*
 * One-method callback: implementers do the message's work on the page.
 */
package cc.zuv.android.ui;

import android.os.Message;

/**
 * SafeHandler把消息交给页面处理
 */
public interface ViewRenderHandlerListener {

	void handleMessage(Message msg);

}

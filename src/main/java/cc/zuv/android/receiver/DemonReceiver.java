package cc.zuv.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cc.zuv.android.ZuvConfig;
import cc.zuv.android.service.UPusherService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 守护广播: 守护服务消息(应用启动时及守护服务销毁后发出)启动守护服务; 推送服务消息启动推送服务及附加服务; 其它服务
 * 消息(附加服务销毁后的自启消息)启动附加服务. 子类在start_demon/start_extra中启动各自的服务.
 */
public abstract class DemonReceiver extends BroadcastReceiver {

	private final static Logger logger = LoggerFactory.getLogger(DemonReceiver.class.getSimpleName());

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		logger.trace("onReceive : " + action);
		if (ZuvConfig.ACTION_DEMON_SERVICE_MESSAGE.equals(action)) {
			start_demon(context);
		} else if (ZuvConfig.ACTION_PUSHER_SERVICE_MESSAGE.equals(action)) {
			context.startService(new Intent(context, UPusherService.class));
			start_extra(context);
		} else if (action != null) {
			start_extra(context);
		}
	}

	protected abstract void start_demon(Context context);

	protected abstract void start_extra(Context context);

}

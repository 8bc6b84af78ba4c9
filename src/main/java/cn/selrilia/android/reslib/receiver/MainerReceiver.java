/*
 * Supplies the two start hooks of DemonReceiver: one brings up MainerService unless it is already
 * running, the other starts ThirdService. onReceive adds nothing to the base handling.
 */
package cn.selrilia.android.reslib.receiver;

import android.content.Context;
import android.content.Intent;

import cc.zuv.android.manager.SrvMan;
import cc.zuv.android.receiver.DemonReceiver;

import cn.selrilia.android.reslib.service.MainerService;
import cn.selrilia.android.reslib.service.ThirdService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainerReceiver extends DemonReceiver {

	private static final Logger logger = LoggerFactory.getLogger(MainerReceiver.class.getName());

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	protected void start_demon(Context context) {
		SrvMan srvman = new SrvMan(context);
		// Checked by class name through SrvMan so a running MainerService gets no second start
		// request.
		if (!srvman.isServiceRunning(MainerService.class.getName())) {
			logger.trace("start_demon");
			context.startService(new Intent("cc.zuv.android.action.demonservice.message", null, context, MainerService.class));
		}
	}

	@Override
	protected void start_extra(Context context) {
		logger.trace("start_extra");
		// No running check here; startService on a running service delivers another start command
		// to it.
		context.startService(new Intent(context, ThirdService.class));
	}

}

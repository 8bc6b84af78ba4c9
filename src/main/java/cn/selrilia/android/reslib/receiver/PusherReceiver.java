/*
 * Acts as one step in an ordered broadcast. It reads five pusher extras from the result extras
 * left by earlier receivers and aborts the broadcast unless the app key equals zuv in any letter
 * case. Otherwise it replaces the result extras with tagged copies for later receivers.
 */
package cn.selrilia.android.reslib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cc.zuv.android.ZuvConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 说明: <br />
 * 1. 收到消息,根据指定判断是否丢弃<br />
 * 2. 附加相关数据后继续传递<br />
 * </p>
 */
public class PusherReceiver extends BroadcastReceiver implements ZuvConfig {

	private static final Logger logger = LoggerFactory.getLogger(PusherReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionname = intent.getAction();
		String datastring = intent.getDataString();
		logger.trace("Action : {}, Data : {}", actionname, datastring);
		// getResultExtras(true) creates an empty Bundle when none exists, so missing keys yield
		// null strings and type 0 instead of an exception.
		String appkey = this.getResultExtras(true).getString("cc.zuv.android.pusher.extra.appkey");
		String source = this.getResultExtras(true).getString("cc.zuv.android.pusher.extra.source");
		String distin = this.getResultExtras(true).getString("cc.zuv.android.pusher.extra.distin");
		int type = this.getResultExtras(true).getInt("cc.zuv.android.pusher.extra.type");
		String data = this.getResultExtras(true).getString("cc.zuv.android.pusher.extra.data");
		if ((!"zuv".equalsIgnoreCase(appkey))) {
			this.abortBroadcast();
		} else {
			Bundle bundle = new Bundle();
			// Concatenation tags null values too, e.g. a missing source is passed on as null@Core;
			// type and data are copied unchanged.
			bundle.putString("cc.zuv.android.pusher.extra.appkey", appkey + "@Core");
			bundle.putString("cc.zuv.android.pusher.extra.source", source + "@Core");
			bundle.putString("cc.zuv.android.pusher.extra.distin", distin + "@Core");
			bundle.putInt("cc.zuv.android.pusher.extra.type", type);
			bundle.putString("cc.zuv.android.pusher.extra.data", data);
			this.setResultExtras(bundle);
		}
	}
}

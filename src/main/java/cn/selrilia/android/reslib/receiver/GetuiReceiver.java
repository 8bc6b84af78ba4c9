/*
 * Receives Getui push broadcasts and dispatches on the integer "action" extra. For a payload
 * message it sends feedback through PushManager and, if the text is non-empty, rebroadcasts it as
 * GETUI_ACTION_GETMSG with _appid_ and _data_ extras. For a client id it rebroadcasts as
 * GETUI_ACTION_GETCID with _cid_. Other actions are only logged.
 */
package cn.selrilia.android.reslib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.MainerConfig;

import com.igexin.sdk.PushManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetuiReceiver extends BroadcastReceiver implements MainerConfig {

	private static final Logger logger = LoggerFactory.getLogger(GetuiReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionname = intent.getAction();
		String datastring = intent.getDataString();
		logger.info("Action : {}, Data : {}", actionname, datastring);
		Bundle bundle = intent.getExtras();
		switch (bundle.getInt("action")) {
		case 10001: {
			String appid = bundle.getString("appid");
			String taskid = bundle.getString("taskid");
			String msgid = bundle.getString("messageid");
			byte[] payload = bundle.getByteArray("payload");
			// Feedback is sent before the payload is inspected, so empty messages are acknowledged
			// too.
			boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, msgid, 90001);
			// A null payload becomes the empty string, which the NotEmpty check then drops; bytes
			// are decoded with the platform default charset.
			String s = payload != null ? new String(payload) : "";
			logger.info("Getui MsgData : appid=" + appid + ",data=" + s + " (" + result + ")");
			if (StringUtils.NotEmpty(s)) {
				Intent getmsgintent = new Intent("GETUI_ACTION_GETMSG");
				getmsgintent.putExtra("_appid_", appid);
				getmsgintent.putExtra("_data_", s);
				context.sendBroadcast(getmsgintent);
			}
		}
			break;
		case 10002: {
			String cid = bundle.getString("clientid");
			logger.info("Getui ClientId : clientid=" + cid);
			if (StringUtils.NotEmpty(cid)) {
				Intent getcidintent = new Intent("GETUI_ACTION_GETCID");
				getcidintent.putExtra("_cid_", cid);
				context.sendBroadcast(getcidintent);
			}
		}
			break;
		default:
			logger.info("Getui Receive : action=" + bundle.getInt("action"));
			break;
		}
	}
}

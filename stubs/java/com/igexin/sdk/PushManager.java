/*
 * Stand-in for the Getui (igexin) push SDK's PushManager. initialize() gives this install a client
 * id (kept in the "igexin" preferences) and announces it; the push hub (PushHub) then delivers
 * payloads sent to that id. Both go to the app as ACTION broadcasts within the app's package, with
 * the extras GetuiReceiver reads: int "action" 10002 with "clientid", or 10001 with "appid",
 * "taskid", "messageid" and byte[] "payload". The app id is the app's package name.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager
{
	static final String ACTION = "com.igexin.sdk.action.PUSH";

	static final int ACTION_PAYLOAD = 10001;
	static final int ACTION_CLIENTID = 10002;

	private static final PushManager instance = new PushManager();

	private volatile Context context;
	private volatile String clientid;

	private PushManager()
	{
	}

	public static PushManager getInstance()
	{
		return instance;
	}

	public void initialize(Context context)
	{
		this.context = context.getApplicationContext();
		SharedPreferences prefs = this.context.getSharedPreferences("igexin", Context.MODE_PRIVATE);
		String id = prefs.getString("clientid", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", id).apply();
		}
		clientid = id;
		Intent intent = intent(ACTION_CLIENTID);
		intent.putExtra("clientid", id);
		this.context.sendBroadcast(intent);
	}

	/**
	 * Stops receiving pushes until the next initialize().
	 */
	public void stopService(Context context)
	{
		clientid = null;
	}

	/**
	 * The client id while the service runs, else null.
	 */
	public String getClientid(Context context)
	{
		return clientid;
	}

	/**
	 * Tells the hub the message was handled; false when the hub delivered no such message.
	 */
	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid)
	{
		return PushHub.feedback(taskid, messageid);
	}

	/**
	 * Delivers a payload to the app; false when the service does not run under that client id.
	 */
	boolean deliver(String id, String taskid, String messageid, byte[] payload)
	{
		if (clientid == null || !clientid.equals(id))
		{
			return false;
		}
		Intent intent = intent(ACTION_PAYLOAD);
		intent.putExtra("appid", context.getPackageName());
		intent.putExtra("taskid", taskid);
		intent.putExtra("messageid", messageid);
		intent.putExtra("payload", payload);
		context.sendBroadcast(intent);
		return true;
	}

	private Intent intent(int action)
	{
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", action);
		return intent;
	}
}

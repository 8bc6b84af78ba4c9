/*
 * Stand-in for the Getui (igexin) push server: sends a payload to a client id as one task and one
 * message, delivered by the PushManager running under that id, and takes the app's feedback on
 * each delivered message once.
 */
package com.igexin.sdk;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class PushHub
{
	private static final AtomicLong ids = new AtomicLong();
	private static final Set<String> delivered = new HashSet<>();

	private PushHub()
	{
	}

	/**
	 * Pushes the payload to the client; false when no client runs under that id.
	 */
	public static boolean push(String clientid, byte[] payload)
	{
		long id = ids.incrementAndGet();
		String taskid = "task" + id;
		String messageid = "msg" + id;
		synchronized (delivered)
		{
			delivered.add(taskid + "/" + messageid);
		}
		if (PushManager.getInstance().deliver(clientid, taskid, messageid, payload))
		{
			return true;
		}
		synchronized (delivered)
		{
			delivered.remove(taskid + "/" + messageid);
		}
		return false;
	}

	static boolean feedback(String taskid, String messageid)
	{
		synchronized (delivered)
		{
			return delivered.remove(taskid + "/" + messageid);
		}
	}
}

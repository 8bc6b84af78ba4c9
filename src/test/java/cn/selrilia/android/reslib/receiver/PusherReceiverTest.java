package cn.selrilia.android.reslib.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import cc.zuv.android.service.UPusherService;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.service.ThirdService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pusher chain: the Application's pusher broadcast reaches MainerReceiver, which starts UPusherService (and
 * the app's ThirdService); UPusherService's ordered messages pass PusherReceiver, which tags the app's own for the
 * receivers after it and stops those of other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class PusherReceiverTest {

	@Test
	public void pusherBroadcastStartsThePusherServices() throws Exception {
		final List<String> started = new ArrayList<String>();
		Host.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent intent;
				while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
					started.add(intent.getComponent().getClassName());
				}
				return started.contains(UPusherService.class.getName());
			}
		});
		assertTrue(started.contains(ThirdService.class.getName()));
	}

	/**
	 * One message at a time, in UPusherService's form: Robolectric keeps one pending result per receiver, so it
	 * can't deliver the service's two messages that are queued at once to the same receiver.
	 */
	@Test
	public void pusherReceiverPassesTheAppsMessagesAndStopsOthers() {
		Context context = RuntimeEnvironment.getApplication();
		final List<Bundle> received = new ArrayList<Bundle>();
		IntentFilter filter = new IntentFilter("cc.zuv.android.pusher.message.zuv");
		filter.setPriority(-1);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(getResultExtras(true));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		push(context, "zuv");
		assertEquals(1, received.size());
		assertEquals("zuv@Core", received.get(0).getString("cc.zuv.android.pusher.extra.appkey"));
		assertEquals("001@Core", received.get(0).getString("cc.zuv.android.pusher.extra.source"));
		assertEquals(10, received.get(0).getInt("cc.zuv.android.pusher.extra.type"));
		assertEquals("test", received.get(0).getString("cc.zuv.android.pusher.extra.data"));

		push(context, "1001");
		assertEquals(1, received.size());
	}

	private static void push(Context context, String appkey) {
		Intent intent = new Intent("cc.zuv.android.pusher.message.zuv");
		intent.putExtra("cc.zuv.android.pusher.extra.appkey", appkey);
		intent.putExtra("cc.zuv.android.pusher.extra.source", "001");
		intent.putExtra("cc.zuv.android.pusher.extra.type", 10);
		intent.putExtra("cc.zuv.android.pusher.extra.data", "test");
		context.sendOrderedBroadcast(intent, "cc.zuv.android.permission.PUSHER_BROADCAST_PERMISSION", null, null, Activity.RESULT_OK, null, intent.getExtras());
		shadowOf(Looper.getMainLooper()).idle();
	}
}

package cc.zuv.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cc.zuv.android.service.UPusherService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DemonReceiverTest {

	private final List<String> started = new ArrayList<String>();

	private final DemonReceiver receiver = new DemonReceiver() {
		@Override
		protected void start_demon(Context context) {
			started.add("demon");
		}

		@Override
		protected void start_extra(Context context) {
			started.add("extra");
		}
	};

	@Test
	public void demonActionStartsDemonOtherServiceActionsStartExtra() {
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Context context = RuntimeEnvironment.getApplication();
		receiver.onReceive(context, new Intent("cc.zuv.android.action.demonservice.message"));
		assertEquals("[demon]", started.toString());
		receiver.onReceive(context, new Intent("cc.zuv.android.action.pusherservice.message"));
		receiver.onReceive(context, new Intent("cn.selrilia.android.reslib.action.thirdservice.message"));
		assertEquals("[demon, extra, extra]", started.toString());
		// the pusher action also starts the framework's pusher service
		assertEquals(UPusherService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

}

package cc.zuv.android.httpprovider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import cc.zuv.ZuvException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProviderConnectorTest {

	private static class Recorder implements ProviderListener<String> {
		final List<String> calls = new ArrayList<String>();
		Object[] params;
		ZuvException fail;

		public void prepare() {
			calls.add("prepare");
		}

		public void preload(Object... params) throws ZuvException {
			this.params = params;
		}

		public String loading() throws ZuvException {
			if (fail != null) {
				throw fail;
			}
			return params[0] + "-" + params[1];
		}

		public void render(String result) {
			calls.add("render:" + result);
		}

		public void cancel(String result) {
			calls.add("cancel");
		}

		public void error(int code, String message) {
			calls.add("error:" + code + ":" + message);
		}
	}

	private List<String> run(Recorder lstn) throws Exception {
		new ProviderConnector<String>(RuntimeEnvironment.getApplication(), lstn).execute("a", 1).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return lstn.calls;
	}

	@Test
	public void loading_result_reaches_render() throws Exception {
		assertEquals(Arrays.asList("prepare", "render:a-1"), run(new Recorder()));
	}

	@Test
	public void zuv_exception_reaches_error_with_its_code() throws Exception {
		Recorder lstn = new Recorder();
		lstn.fail = new ZuvException("用户尚未登录.", 20737);
		assertEquals(Arrays.asList("prepare", "error:20737:用户尚未登录."), run(lstn));
	}

	@Test
	public void no_network_gives_20481() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(Arrays.asList("prepare", "error:20481:无可用网络,请检查网络设置后再试."), run(new Recorder()));
	}
}

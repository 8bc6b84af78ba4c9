package cn.selrilia.android.reslib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import apiserver.ApiServer;
import apiserver.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part in tests: Robolectric records startService calls without running them, so a
 * recorded start is built and started here; waits let background threads finish while the main looper runs.
 */
public final class Host {

	private static final List<ActivityController<?>> shown = new ArrayList<>();
	private static final List<Service> started = new ArrayList<>();

	private Host() {
	}

	/**
	 * Waits until a start of the service is recorded, then creates and starts it with the recorded intent.
	 */
	public static <T extends Service> T startRecorded(final Class<T> clazz) throws Exception {
		final Intent[] found = new Intent[1];
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent intent;
				while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
					if (intent.getComponent() != null && clazz.getName().equals(intent.getComponent().getClassName())) found[0] = intent;
				}
				return found[0] != null;
			}
		});
		T service = Robolectric.buildService(clazz, found[0]).create().startCommand(0, 1).get();
		started.add(service);
		return service;
	}

	/** Starts the screen with the intent its opener gives (null: none); close() ends it. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		shown.add(controller);
		return controller.get();
	}

	/**
	 * Closes the screens opened and ends the services started here, as leaving them does, and gives the next test a
	 * fresh EventBus, so that none of them (their event subscriptions, layouts, image loads and timers) acts in a
	 * later test: what the main looper still ran after a test would run while the next one sets up.
	 */
	public static void close() throws Exception {
		for (ActivityController<?> screen : shown) screen.pause().stop().destroy();
		for (Service service : started) service.onDestroy();
		shown.clear();
		started.clear();
		shadowOf(Looper.getMainLooper()).idle();
		freshEventBus();
	}

	/**
	 * Runs the main looper until the condition holds (10 s at most).
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A fresh default EventBus, as a new start of the app has: screens that earlier tests left open (Robolectric
	 * keeps one bus for all tests) stop hearing the events of this one.
	 */
	private static void freshEventBus() throws Exception {
		java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
	}

	/**
	 * The stand-in server for one test, as a rule: started before the test; after it, the screens and services
	 * are closed (close()) and the server stops.
	 */
	public static final class Server extends ExternalResource {
		private ApiServer server;

		@Override
		protected void before() throws Throwable {
			server = ApiServer.start(ApiServer.PORT);
		}

		@Override
		protected void after() {
			try {
				close();
			} catch (Exception e) {
				throw new AssertionError(e);
			} finally {
				server.stop();
			}
		}

		public Store store() {
			return server.store();
		}
	}
}

/*
 * Checks that both ViewRenderCommonActivity and ViewRenderFragmentActivity call the restore hook
 * once the activity is set up and the save hook when it pauses. Each test screen records those two
 * hooks in a list, and the list's toString is compared after each lifecycle step. The other hooks
 * are empty, so only the base classes decide when these two run.
 */
package cc.zuv.android.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewRenderStateTest {

	/** A screen that keeps its state through the no-argument hooks. */
	public static class Screen extends ViewRenderCommonActivity {
		/**
		 * Filled in call order and compared as its toString, for example [restore, save].
		 */
		final List<String> hooks = new ArrayList<String>();

		public void prev(Bundle savedInstanceState) {
		}

		public void find() {
		}

		public void bind() {
		}

		public void rend() {
		}

		public void post() {
		}

		public void cancel_loaddata() {
		}

		public void _destroy() {
		}

		@Override
		protected void on_save_state() {
			hooks.add("save");
		}

		@Override
		protected void on_restore_state() {
			hooks.add("restore");
		}
	}

	/** A fragment screen that keeps its state through the no-argument hooks. */
	public static class FragmentScreen extends ViewRenderFragmentActivity {
		final List<String> hooks = new ArrayList<String>();

		public void prev(Bundle savedInstanceState) {
		}

		public void find() {
		}

		public void bind() {
		}

		public void rend() {
		}

		public void post() {
		}

		public void cancel_loaddata() {
		}

		public void _destroy() {
		}

		@Override
		protected void on_save_state() {
			hooks.add("save");
		}

		@Override
		protected void on_restore_state() {
			hooks.add("restore");
		}
	}

	@Test
	public void stateIsRestoredOnResumeAndSavedOnPause() {
		// setup drives the activity through create, start and resume, and only the restore hook
		// has run by then.
		ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
		assertEquals("[restore]", screen.get().hooks.toString());
		// Pausing adds the save hook after restore, with no second restore.
		screen.pause();
		assertEquals("[restore, save]", screen.get().hooks.toString());

		ActivityController<FragmentScreen> fragments = Robolectric.buildActivity(FragmentScreen.class).setup();
		assertEquals("[restore]", fragments.get().hooks.toString());
		fragments.pause();
		assertEquals("[restore, save]", fragments.get().hooks.toString());
	}
}

/*
 * Checks the update offer the home screen shows when the server lists a newer version. setUp picks
 * the version with the highest code and deletes any earlier download of its file, so each test
 * downloads again. acceptUpdate opens the home screen, waits for the option dialog, checks that
 * its message names that version and accepts it. The tests then check the install intent and the
 * progress bar, the refusal when the stored MD5 is altered, and that no offer appears once the
 * newer versions are removed.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.ui.view.COptionDialog;
import cn.selrilia.android.reslib.ui.view.CProgDialog;

import apiserver.Store;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen's update check: a newer version on the server is offered, downloaded with progress, checked
 * against its MD5 and handed to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class CContainerUpdateTest {

	@Rule
	public final Host.Server server = new Host.Server();
	/**
	 * The newest version in the store, chosen in setUp; a test may change its fields before the
	 * screen reads them.
	 */
	private Store.Version latest;

	@Before
	public void setUp() throws Exception {
		// Picks the highest appvercode; get() throws if the store lists no version at all.
		latest = server.store().versions.stream().max(Comparator.comparingInt(v -> v.appvercode)).get();
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		// Removes a leftover download of this version so one test's file cannot stand in for the
		// next test's download; delete() returns false when there is no such file.
		new File(mapp.getStoragePath("/update") + "/selrilia-release-" + latest.appvercode + ".apk").delete();
	}

	/** Opens the home screen and accepts the update it offers. */
	private CContainerActivity acceptUpdate() throws Exception {
		CContainerActivity home = Screens.open(CContainerActivity.class, null);
		Host.await(() -> ShadowDialog.getLatestDialog() instanceof COptionDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		String text = ((TextView) offer.findViewById(R.id.optiondialog_message)).getText().toString();
		// Only the start of the message is checked, the version name and build code; the text
		// itself is the failure message.
		assertTrue(text, text.startsWith("发现新版本 v" + latest.appvername + "(build " + latest.appvercode + ")"));
		offer.findViewById(R.id.optiondialog_submit).performClick();
		return home;
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		CContainerActivity home = acceptUpdate();
		Host.await(() -> shadowOf(home).peekNextStartedActivityForResult() != null);

		Intent install = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file handed to the installer must match the stored file byte for byte.
		assertArrayEquals(server.store().files.get(latest.appfile), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		ProgressBar bar = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CProgDialog).findFirst().get()
				.findViewById(R.id.progdialog_bar);
		// The bar ends at the file's length, so progress is counted in bytes.
		assertEquals(server.store().files.get(latest.appfile).length, bar.getProgress());
		assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongMd5IsRefused() throws Exception {
		// Replaces the expected MD5 before the screen reads the version list, so the downloaded
		// file's hash does not match it and no installer is started.
		latest.filemd5 = "0123456789abcdef0123456789abcdef";
		CContainerActivity home = acceptUpdate();
		Host.await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(home).peekNextStartedActivityForResult());
	}

	@Test
	public void sameVersionOffersNothing() throws Exception {
		// Keeps only versions with code 4 or lower; with those the screen must not offer an
		// update.
		server.store().versions.removeIf(v -> v.appvercode > 4);
		CContainerActivity home = Screens.open(CContainerActivity.class, null);
		// Waits on the version task's status rather than on a dialog, because the absence of a
		// dialog can only be checked once the check has finished.
		Host.await(() -> home.task_getversion.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(ShadowDialog.getLatestDialog() instanceof COptionDialog);
	}
}

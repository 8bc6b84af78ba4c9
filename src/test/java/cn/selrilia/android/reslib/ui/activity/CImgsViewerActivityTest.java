/*
 * Opens the image viewer through the viewer page's JavaScript bridge with three paths: a served
 * URL, a local file and a bare name. It then saves each image in turn. album compares the album
 * folder with a snapshot taken before the first save to find new pictures, which are checked byte
 * for byte against their sources. The bare name is refused and nothing new is saved.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;


import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The image viewer as an article's page opens it: paging through the images, saving a served one and a local one
 * to the album, and refusing a path that names no folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CImgsViewerActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();

	/** The pictures saved to the album since it held the given ones, as bytes, oldest first. */
	static List<byte[]> album(MainerApplication mapp, List<File> before) throws Exception {
		File[] files = new File(mapp.getImageSavePath("")).listFiles();
		Arrays.sort(files);
		List<byte[]> saved = new java.util.ArrayList<>();
		for (File f : files) if (!before.contains(f)) saved.add(Files.readAllBytes(f.toPath()));
		return saved;
	}

	@Test
	public void imagesPageAndSaveToTheAlbum() throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		CViewerActivity viewer = CResourceCommentActivityTest.viewer(server.store().doc(102));
		File local = new File(mapp.getStoragePath("/cache/imgs"), "local.png");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), server.store().files.get("pic102b.png"));
		String[] imgs = { mapp.getImageURL("pic102a.png"), local.getPath(), "nofolder.png" };
		// The bridge is registered under webkit_ext; exec_browser_imgs is called by reflection
		// with the three paths and start index 0.
		Object page = shadowOf((WebView) viewer.findViewById(R.id.viewer)).getJavascriptInterface("webkit_ext");
		page.getClass().getMethod("exec_browser_imgs", String[].class, int.class).invoke(page, imgs, 0);
		CImgsViewerActivity screen = Screens.opened(CImgsViewerActivity.class);
		// A snapshot taken before any save, so album returns only the pictures saved in this test.
		List<File> before = Arrays.asList(new File(mapp.getImageSavePath("")).listFiles());
		assertEquals("1/3", Screens.text(screen, R.id.tv_nums));

		screen.findViewById(R.id.tv_save).performClick();
		Host.await(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
		assertArrayEquals(server.store().files.get("pic102a.png"), album(mapp, before).get(0));

		ViewPager pager = screen.findViewById(R.id.view_pager);
		pager.setCurrentItem(1);
		assertEquals("2/3", Screens.text(screen, R.id.tv_nums));
		// Reset so the await below sees the second save's toast, which has the same text as the
		// first.
		ShadowToast.reset();
		// A short pause between the two saves before the second one is made.
		Thread.sleep(5);
		screen.findViewById(R.id.tv_save).performClick();
		Host.await(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(Files.readAllBytes(local.toPath()), album(mapp, before).get(1));

		pager.setCurrentItem(2);
		screen.findViewById(R.id.tv_save).performClick();
		// Asserted at once, and the album count below stays at 2, so the bare name is refused
		// before anything is saved.
		assertEquals("保存失败，非法的图片", ShadowToast.getTextOfLatestToast());
		assertEquals(2, album(mapp, before).size());
	}
}

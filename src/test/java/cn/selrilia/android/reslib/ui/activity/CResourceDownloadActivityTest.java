/*
 * Checks the download list against folders and database rows written by the test itself.
 * downloaded builds a resource folder under the application's /cache/resource storage path with an
 * index.html and some PNG pictures, then saves a ResourceCache row whose fields are set by
 * reflection. The test seeds three downloads, two for the signed-in user and one for another user.
 * It then checks that only the user's two are listed, that their pictures show, that a tap opens
 * the local page in the viewer, and that a long press deletes the row and its folder.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.ResourceCache;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * My downloads, started by its intent: the signed-in user's downloaded resources with their pictures, one opened
 * from its folder in the viewer, one deleted with its folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CResourceDownloadActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();

	/** What a finished download leaves: the resource's folder with its page and pictures, and its row. */
	static void downloaded(long resid, long userid, String title, String type, int pictures) throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		File folder = new File(mapp.getStoragePath("/cache/resource"), String.valueOf(resid));
		folder.mkdirs();
		Files.writeString(new File(folder, "index.html").toPath(), "<html><body>" + title + "</body></html>");
		for (int i = 0; i < pictures; i++) {
			try (FileOutputStream out = new FileOutputStream(new File(folder, "pic" + i + ".png"))) {
				// Each picture is an 8 by 8 bitmap saved as PNG, enough for a row to decode it
				// into a drawable.
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		ResourceCache row = new ResourceCache();
		// values and fields line up by index. A field name that does not exist makes
		// getDeclaredField throw NoSuchFieldException, and setAccessible lets the assignment reach
		// fields that are not public.
		Object[] values = { resid, userid, title, type, resid + "/index.html" };
		String[] fields = { "resId", "userId", "title", "topLevel", "localPath" };
		for (int i = 0; i < fields.length; i++) {
			java.lang.reflect.Field field = ResourceCache.class.getDeclaredField(fields[i]);
			field.setAccessible(true);
			field.set(row, values[i]);
		}
		// DbSave puts the row in the database that the screen reads its downloads from.
		mapp.DbSave(row);
	}

	static List<String> titles(ListView list) {
		return Screens.items(list, ResourceCache.class).stream().map(ResourceCache::getTitle).toList();
	}

	@Test
	public void downloadsOpenFromTheirFolderAndAreDeleted() throws Exception {
		long me = Accounts.signIn("13800000001", "123456").getUserId();
		downloaded(101, me, "小班语言：春天来了", "教案", 3);
		downloaded(104, me, "大班安全：过马路", "健康安全", 0);
		// This download belongs to user 10002, not the signed-in user, so the list must leave it
		// out.
		downloaded(102, 10002, "中班活动：亲子运动会", "活动", 1);
		CResourceDownloadActivity screen = Screens.open(CResourceDownloadActivity.class, null);
		ListView list = screen.findViewById(R.id.lv_resource);
		// Only two titles appear because the other user's download is filtered out.
		Host.await(() -> titles(list).size() == 2);
		// Resource 104 comes first, the reverse of the order in which the two were saved.
		assertEquals(List.of("大班安全：过马路", "小班语言：春天来了"), titles(list));
		// Position 1 holds the first title and position 2 the second, so this row is resource 101
		// with its three pictures.
		View pictured = Screens.row(list, list.getItemAtPosition(2));
		for (int id : new int[] { R.id.item_bottom_img1, R.id.item_bottom_img2, R.id.item_bottom_img3 }) {
			assertTrue(((ImageView) pictured.findViewById(id)).getDrawable() instanceof BitmapDrawable);
		}
		// Resource 104 has no pictures and shows a single image view whose drawable is filled
		// later, hence the await.
		ImageView plain = Screens.row(list, list.getItemAtPosition(1)).findViewById(R.id.item_bottom_img);
		Host.await(() -> plain.getDrawable() != null);

		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		Screens.tap(list, list.getItemAtPosition(2));
		CViewerActivity viewer = Screens.opened(CViewerActivity.class);
		// The viewer loads the page straight from the download folder as a file URL.
		assertEquals("file://" + mapp.getStoragePath("/cache/resource") + "/101/index.html",
				shadowOf((WebView) viewer.findViewById(R.id.viewer)).getLastLoadedUrl());

		Object first = list.getItemAtPosition(1);
		// The long-click listener is called directly with position 1, which is resource 104.
		list.getOnItemLongClickListener().onItemLongClick(list, Screens.row(list, first), 1, 0);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("删除下载", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.await(() -> titles(list).equals(List.of("小班语言：春天来了")));
		// Confirming removes the row and also deletes folder 104 from storage.
		assertFalse(new File(mapp.getStoragePath("/cache/resource"), "104").exists());
		// Two rows remain in the database: resource 101 and the other user's 102, which the list
		// never showed.
		assertEquals(2, mapp.DbLoad(ResourceCache.class).size());
	}
}

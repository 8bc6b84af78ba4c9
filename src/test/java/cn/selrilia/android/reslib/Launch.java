package cn.selrilia.android.reslib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Banner;
import cn.selrilia.android.reslib.persist.Catalog;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.ui.activity.CContainerActivity;
import cn.selrilia.android.reslib.ui.activity.CMainerActivityTest;
import cn.selrilia.android.reslib.ui.activity.Screens;
import cn.selrilia.android.widget.imageindicator.ImageIndicatorView;

import apiserver.ApiServer;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app under Robolectric from CMainerActivity against the API server
 * replacement, prints what the home screen shows and writes its screenshot to target/home.png. Not a test of
 * the suite (the name does not end in Test):
 * mvn -o -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		// Glide's disk cache lies outside the sandbox (java.io.tmpdir/selrilia/cache/images when no external storage
		// is mounted) and may hold images the test runs drew without native graphics, which come out black here.
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		for (File f : new File(mapp.getStoragePath("/cache/images")).listFiles()) f.delete();
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			CContainerActivity home = Screens.home();
			ImageIndicatorView banners = home.findViewById(R.id.indicate_view);
			Host.await(() -> ((ImageView) banners.getViewList().get(0)).getDrawable() instanceof GlideBitmapDrawable);

			RadioGroup tabs = home.findViewById(R.id.rg_tab_button_group);
			GridView types = home.findViewById(R.id.gv_types);
			List<Banner> shown = mapp.CacheLoad("_CACHE_CATALOG_BANNER", Banner.class);
			System.out.println("title: " + home.getTitle() + " / " + ((TextView) home.findViewById(tabs.getCheckedRadioButtonId())).getText());
			System.out.println("banners (" + banners.getViewList().size() + "):");
			for (Banner b : shown) System.out.println("  " + b.getTitle() + " [" + b.getThumbfile() + "]");
			System.out.print("catalogs:");
			for (int i = 0; i < types.getCount(); i++) System.out.print(" " + ((Catalog) types.getItemAtPosition(i)).getCatalogName());
			System.out.println();
			System.out.println("feed:");
			for (Resource r : CMainerActivityTest.feed(home)) System.out.println("  " + r.getTitle() + " (" + r.getReadcnt() + " 阅读)");

			View decor = home.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(shot));
			try (OutputStream out = new FileOutputStream("target/home.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/home.png");
		} finally {
			server.stop();
		}
	}
}

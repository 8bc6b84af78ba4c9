package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.service.MainerService;
import cn.selrilia.android.widget.imageindicator.ImageIndicatorView;

import apiserver.ApiServer;
import apiserver.Store;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app launches: CMainerActivity routes after its delay to the home screen, to the advertisement when an
 * active start page has an image, or to the viewer for a selrilia:// link.
 */
@RunWith(RobolectricTestRunner.class)
public class CMainerActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();

	/** Opens CMainerActivity with the intent and returns the intent it starts after its delay. */
	static Intent route(Intent intent) throws Exception {
		Activity mainer = Screens.open(intent);
		assertTrue(mainer instanceof CMainerActivity);
		// Three seconds of looper time covers the launch delay; the activity must be finishing
		// once it has routed.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertTrue(mainer.isFinishing());
		return shadowOf(mainer).getNextStartedActivity();
	}

	static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		// The package's own launcher Intent, so the launch goes through its manifest entry.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** The resources the home list shows. */
	public static List<Resource> feed(Activity home) {
		return Screens.items(home.findViewById(R.id.listview), Resource.class);
	}

	@Test
	public void launchShowsTheHomeFeed() throws Exception {
		CContainerActivity home = Screens.home();
		Store store = server.store();

		ImageIndicatorView banners = home.findViewById(R.id.indicate_view);
		assertEquals(store.banners.size(), banners.getViewList().size());
		// Expected feed: recommended docs, newest updatetime first (the negated key sorts
		// descending), at most 10 titles.
		List<String> recoms = store.docs.stream().filter(d -> d.recom).sorted(Comparator.comparingLong(d -> -d.updatetime))
				.map(d -> d.title).limit(10).toList();
		assertEquals(recoms, feed(home).stream().map(Resource::getTitle).toList());
		GridView types = home.findViewById(R.id.gv_types);
		// One grid cell for each catalog on level 1.
		assertEquals(store.catalogs.stream().filter(c -> c.level == 1).count(), types.getCount());
	}

	/** Leaving the brand page before its delay ends: the next screen is not opened. */
	@Test
	public void leavingTheBrandPageOpensNothing() throws Exception {
		// The activity is destroyed before the clock moves, so no screen may start when the delay
		// runs out.
		Robolectric.buildActivity(CMainerActivity.class, launcher()).setup().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void activeStartPageRoutesToTheAdvertisement() throws Exception {
		MainerService service = Host.startRecorded(MainerService.class);
		// Running the sync once loads the start-page configuration, and the first-run flag is
		// cleared before launching.
		service.caller_synccfg.run();
		((MainerApplication) RuntimeEnvironment.getApplication()).setFirstRun(false);
		Intent next = route(launcher());
		String photofile = server.store().startpages.get(0).photofile;
		// The advertisement image reaches the next screen as a file path in the configimage extra;
		// its name and bytes must match the server's first start page.
		File image = new File(next.getStringExtra("configimage"));
		assertEquals(photofile, image.getName());
		assertArrayEquals(server.store().files.get(photofile), Files.readAllBytes(image.toPath()));

		ImageView bg = Screens.open(next).findViewById(R.id.iv_ad_bg);
		// Glide loads in the background, so the test waits until the view holds a bitmap drawable.
		Host.await(() -> bg.getDrawable() instanceof GlideBitmapDrawable);
	}

	@Test
	public void selriliaLinkOpensTheViewer() throws Exception {
		Store.Doc doc = server.store().docs.get(0);
		String page = "http://127.0.0.1:" + ApiServer.PORT + "/pskb/pages/" + doc.resid;
		// buildUpon appends para1 and para3 as encoded query values, so the page URL and the title
		// pass through intact.
		Uri link = Uri.parse("selrilia://ysbd/viewer?verc=10&sign=xbd__edu&para2=false").buildUpon()
				.appendQueryParameter("para1", page).appendQueryParameter("para3", doc.title).build();
		Intent next = route(new Intent(Intent.ACTION_VIEW, link));

		Activity viewer = Screens.open(next);
		assertTrue(viewer instanceof CViewerActivity);
		// The viewer loads the page given in para1 and shows para3 as its title.
		assertEquals(page, shadowOf((WebView) viewer.findViewById(R.id.viewer)).getLastLoadedUrl());
		assertEquals(doc.title, ((TextView) viewer.findViewById(R.id.title_center_txt)).getText().toString());
	}
}

/*
 * Tests MainerService's start-up flows against the API server that the Host.Server rule starts
 * fresh for each test. startup() builds the service from its recorded start and runs the main
 * looper until the profile, the catalog table and the grade pool are all stored. Each test then
 * runs one of the service's callers directly on the test thread. It compares the server's Store
 * with what the app persisted.
 */
package cn.selrilia.android.reslib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.event.StatEvent;
import cn.selrilia.android.reslib.persist.Catalog;
import cn.selrilia.android.reslib.persist.ConfigPage;
import cn.selrilia.android.reslib.persist.User;

import apiserver.ApiServer;
import apiserver.Store;

import java.io.File;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts: the Application's demon broadcast reaches MainerReceiver, and MainerService runs its
 * start-up flows against the API server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainerServiceTest {

	/**
	 * After each test the rule closes the screens and services that Host opened, then stops the
	 * server, so no flow from one test reaches the next test's server.
	 */
	@Rule
	public final Host.Server server = new Host.Server();
	private MainerApplication mapp;

	@Before
	public void setUp() throws Exception {
		mapp = (MainerApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * The Application's demon broadcast reaches MainerReceiver, which starts MainerService; the host starts it
	 * here and the test waits for the anonymous user's profile.
	 */
	private MainerService startup() throws Exception {
		MainerService service = Host.startRecorded(MainerService.class);
		// The wait covers every start-up result the tests read. Waiting on the profile alone could
		// let a test read the catalog table or the grade pool before it is filled.
		Host.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				User user = mapp.getUser_2();
				TreeMap<String, Object> grades = mapp.VarLoad("res_resource_grade");
				// A grade pool of a single entry is not yet loaded: the full pool holds one entry
				// more than the server's type-1 tags.
				return user != null && user.getNickName() != null && !mapp.DbLoad(Catalog.class).isEmpty()
						&& grades != null && grades.size() > 1;
			}
		});
		return service;
	}

	@Test
	public void appStartsAgainstTheServer() throws Exception {
		// A fresh application has an expired token, so any valid token seen later must come from
		// startup.
		assertTrue(mapp.isTokenEmpired());
		startup();
		Store store = server.store();

		// server bases from /gslb/servers
		assertEquals("http://127.0.0.1:" + ApiServer.PORT, mapp.SharePrefLoad("apis_url", ""));
		// device report
		assertEquals(1, store.devinfos.size());
		assertEquals(4, store.devinfos.get(0).get("appvercode").getAsInt());
		// anonymous sign-in: token and user stored, profile fetched
		assertFalse(mapp.isTokenEmpired());
		assertTrue(mapp.isAnonyLogin());
		User user = mapp.getUser_2();
		// The server's session for the app's stored token belongs to the stored user, which ties
		// the token to that sign-in.
		assertEquals(user.getUserId(), store.sessions.get(mapp.getTokenKey()).userid);
		assertEquals(store.user(user.getUserId()).nickname, user.getNickName());
		// catalog table and grade pool
		assertEquals(store.catalogs.size(), mapp.DbLoad(Catalog.class).size());
		// Both sides use the same level filter, so the app's level-1 query must match the server's
		// level-1 catalogs one for one.
		assertEquals(store.catalogs.stream().filter(c -> c.level == 1).count(), mapp.DbLoadWhere(Catalog.class, "catalogLevel=1").size());
		TreeMap<String, Object> grades = mapp.VarLoad("res_resource_grade");
		long types = store.tags.stream().filter(t -> t.type == 1).count();
		// The pool holds one entry per type-1 tag plus one more.
		assertEquals(types + 1, grades.size());
	}

	@Test
	public void keepaliveRenewsTheToken() throws Exception {
		MainerService service = startup();
		String token = mapp.getTokenKey();
		// Running the caller directly avoids waiting for the service to schedule it.
		service.caller_keepalive.run();
		assertNotEquals(token, mapp.getTokenKey());
		// The old token's session is gone from the server and the new token maps to the same user,
		// so this is a renewal and not a second sign-in.
		assertNull(server.store().session(token));
		assertEquals(mapp.getUserId_2(), server.store().session(mapp.getTokenKey()).userid);
	}

	@Test
	public void synccfgStoresTheStartPagesWithTheirImages() throws Exception {
		MainerService service = startup();
		service.caller_synccfg.run();
		List<ConfigPage> pages = mapp.DbLoad(ConfigPage.class);
		assertEquals(server.store().startpages.size(), pages.size());
		// The image file takes its name from the page's photofile inside the cfgpage cache.
		// Matching its length to the server's bytes shows the whole file was downloaded, though
		// only the first page is checked.
		File image = new File(mapp.getStoragePath("/cache/cfgpage"), pages.get(0).getPhotofile());
		assertEquals(server.store().files.get(pages.get(0).getPhotofile()).length, image.length());
		assertEquals(server.store().pagesversion, mapp.SharePrefLoad("_SPREF_CONFIG_PAGEVER_", 0));
	}

	@Test
	public void statsReachTheServer() throws Exception {
		MainerService service = startup();
		// Both callers are inner classes, so they need the service as their enclosing instance.
		// Each one runs once, synchronously.
		service.new CallerEmbedStat(new StatEvent(5, 8, 3, 101, null, 0, 0)).run();
		service.new CallerStat(MainerService.STAT_TYPE_SHARE, 101).run();
		Store store = server.store();
		// The two calls land in different server lists: one app stat carrying the resource and
		// user ids, and one user log of the share type.
		assertEquals(1, store.appstats.size());
		assertEquals(101, store.appstats.get(0).get("resid").getAsLong());
		assertEquals(mapp.getUserId_2(), store.appstats.get(0).get("userid").getAsLong());
		assertEquals(1, store.userlogs.size());
		assertEquals(MainerService.STAT_TYPE_SHARE, store.userlogs.get(0).type);
	}
}

/*
 * Sends real pushes through PushHub to the client id that ThirdService obtains and checks what the
 * app does with them. setUp waits for that id and checks the server stored the same one at
 * sign-in. push sends a payload and returns the row it saved, and follow fires that row's
 * notification and opens the screen it starts. The tests cover one payload per screen kind, a geo
 * payload and a payload that is not JSON.
 */
package cn.selrilia.android.reslib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.PushMsg;
import cn.selrilia.android.reslib.ui.activity.CContainerActivity;
import cn.selrilia.android.reslib.ui.activity.CResourceSpecialActivity;
import cn.selrilia.android.reslib.ui.activity.CUserMessage8Activity;
import cn.selrilia.android.reslib.ui.activity.CViewerActivity;

import apiserver.ApiServer;

import com.igexin.sdk.PushHub;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push to screen: ThirdService runs the push client whose id sign-in hands the server; a payload pushed to that
 * id is saved, notified and dotted, and its notification opens the screen it names, which marks it read.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdServiceTest {

	@Rule
	public final Host.Server server = new Host.Server();
	private MainerApplication mapp;
	private NotificationManager notifications;
	private String clientid;

	@Before
	public void setUp() throws Exception {
		mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) mapp.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.startRecorded(ThirdService.class);
		// The id comes in asynchronously, so sign-in waits until the app has one to hand the
		// server.
		Host.await(() -> mapp.getPusherClientId() != null);
		clientid = server.store().user(Accounts.signIn("13800000001", "123456").getUserId()).getuiclientid;
		assertEquals(mapp.getPusherClientId(), clientid);
	}

	/** Pushes the payload to this client and returns the PushMsg it saved. */
	private PushMsg push(String payload) throws Exception {
		// Counting rows before the push lets the wait spot the new one even after earlier pushes
		// in the same test.
		int saved = mapp.DbLoad(PushMsg.class).size();
		assertTrue(PushHub.push(clientid, payload.getBytes(StandardCharsets.UTF_8)));
		Host.await(() -> mapp.DbLoad(PushMsg.class).size() > saved);
		// Ordering by id descending puts the newest row first.
		return mapp.DbLoad(PushMsg.class, null, "id desc").get(0);
	}

	/** Follows the message's notification as the host does and returns the screen it opens, once that has read it. */
	private Activity follow(PushMsg message) throws Exception {
		Notification shown = shadowOf(notifications).getNotification(message.getNotiid());
		shown.contentIntent.send();
		// The Intent the notification started is read back from the application's shadow.
		Intent next = shadowOf(mapp).getNextStartedActivity();
		// Resolving the Intent gives the activity class name, so the test opens exactly the class
		// the notification targets, with the same Intent.
		String name = mapp.getPackageManager().resolveActivity(next, 0).activityInfo.name;
		Activity screen = Host.open(Class.forName(name).asSubclass(Activity.class), next);
		// Opening the screen must have cancelled the notification and marked the row read.
		assertNull(shadowOf(notifications).getNotification(message.getNotiid()));
		assertTrue(mapp.DbLoad(PushMsg.class, "notiid = " + message.getNotiid(), null).get(0).isReaded());
		return screen;
	}

	@Test
	public void pushesOpenTheScreensTheyName() throws Exception {
		CContainerActivity home = Host.open(CContainerActivity.class, null);
		String page = "http://127.0.0.1:" + ApiServer.PORT + "/pskb/pages/101";
		PushMsg viewer = push("{\"locktitle\":\"新文章\",\"lockmsg\":\"春天来了\",\"pushtime\":1001,\"objtype\":1,\"objid\":101,"
				+ "\"data\":{\"weburl\":\"" + page + "\",\"title\":\"小班语言：春天来了\"}}");
		// A viewer push shows its locktitle as the notification title, sets the common hot-dot
		// preference and shows the iv_tip_fourth marker on the home screen.
		assertEquals("新文章", shadowOf(shadowOf(notifications).getNotification(viewer.getNotiid())).getContentTitle());
		assertTrue(mapp.SharePrefLoad("_SPREF_HOTDOT_COMMON_", false));
		assertEquals(View.VISIBLE, home.findViewById(R.id.iv_tip_fourth).getVisibility());
		CViewerActivity doc = (CViewerActivity) follow(viewer);
		assertEquals(page, shadowOf((android.webkit.WebView) doc.findViewById(R.id.viewer)).getLastLoadedUrl());
		// Idling runs queued main-thread work, so the hot-dot update from reading the message
		// reaches the home screen before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, home.findViewById(R.id.iv_tip_fourth).getVisibility());

		PushMsg series = push("{\"locktitle\":\"新专辑\",\"lockmsg\":\"语言教案合集\",\"pushtime\":1002,\"objtype\":4,\"objid\":103,"
				+ "\"data\":{\"title\":\"语言教案合集\"}}");
		CResourceSpecialActivity special = (CResourceSpecialActivity) follow(series);
		// An objtype 4 push opens the special screen with objid 103 passed as itemid.
		assertEquals(103L, special.getIntent().getLongExtra("itemid", 0));

		PushMsg praise = push("{\"locktitle\":\"新的赞\",\"lockmsg\":\"李老师赞了你的文章\",\"pushtime\":1003,\"objtype\":8,\"objid\":101}");
		// An objtype 8 push opens CUserMessage8Activity.
		assertTrue(follow(praise) instanceof CUserMessage8Activity);
	}

	@Test
	public void aPlacePushedWithDecimalCoordinatesOpensTheMapThere() throws Exception {
		PushMsg place = push("{\"meta\":true,\"title\":\"园所位置\",\"content\":\"点击查看地图\",\"action\":\"geo\","
				+ "\"para1\":\"31.2304\",\"para2\":\"121.4737\",\"notiid\":7,\"notify\":true}");
		// Idling lets the notification be posted before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf(notifications).getNotification(place.getNotiid());
		// The decimal strings para1 and para2 arrive unchanged in the geo: URI of the
		// notification's saved Intent.
		assertEquals("geo:31.2304,121.4737", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void payloadNotJsonIsDropped() throws Exception {
		assertTrue(PushHub.push(clientid, "新消息".getBytes(StandardCharsets.UTF_8)));
		shadowOf(Looper.getMainLooper()).idle();
		List<PushMsg> saved = mapp.DbLoad(PushMsg.class);
		// DbLoad may give null or an empty list; both mean nothing was saved.
		assertTrue(saved == null || saved.isEmpty());
		assertFalse(shadowOf(notifications).size() > 0);
	}
}

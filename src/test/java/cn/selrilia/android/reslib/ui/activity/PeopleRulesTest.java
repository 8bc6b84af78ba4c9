package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.PeopleScreens.items;
import static cn.selrilia.android.reslib.ui.activity.PeopleScreens.row;
import static cn.selrilia.android.reslib.ui.activity.PeopleScreens.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.SubscribeAuthor;
import cn.selrilia.android.reslib.service.MainerService;

import apiserver.ApiServer;
import apiserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that favourites, subscriptions and follows rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleRulesTest {

	private ApiServer server;
	private Store store;

	@Before
	public void setUp() throws Exception {
		server = ApiServer.start(ApiServer.PORT);
		store = server.store();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The screen started the sign-in screen, and nothing else. */
	private static void sentToSignIn(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(CUserLogonActivity.class.getName(), target(next));
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aGuestWhoSubscribesOrFollowsIsSentToSignIn() throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		Host.startRecorded(MainerService.class);
		Host.await(mapp::isAnonyLogin);
		int subscriptions = store.subscribes.size();

		SubscribeAddActivity add = Robolectric.buildActivity(SubscribeAddActivity.class).setup().get();
		ListView all = add.findViewById(R.id.lv_subscribeadd);
		Host.await(() -> !items(all, SubscribeAuthor.class).isEmpty());
		row(all, 0).findViewById(R.id.tv_subscribeadd_subscribe).performClick();
		sentToSignIn(add);

		SubscribeAuthorActivity author = Robolectric.buildActivity(SubscribeAuthorActivity.class,
				new Intent().putExtra("authorname", "张老师").putExtra("authoruserid", 10001L)).setup().get();
		TextView subscribe = author.findViewById(R.id.tv_subscribeauthor_subscribe);
		// the layout already says "+ 订阅": wait for the author info, which sets the button's listener
		Host.await(() -> "张老师".equals(((TextView) author.findViewById(R.id.tv_subscribeauthor_name)).getText().toString()));
		subscribe.performClick();
		sentToSignIn(author);

		CUserHomePageActivity page = CUserHomePageActivityTest.homePage(10001);
		Host.await(() -> "张老师".equals(CUserHomePageActivityTest.text(page, R.id.tv_homepage_name)));
		page.findViewById(R.id.tv_homepage_fllow).performClick();
		sentToSignIn(page);

		assertEquals(subscriptions, store.subscribes.size());
		assertTrue(mapp.isAnonyLogin());
	}
}

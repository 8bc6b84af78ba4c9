/*
 * Drives the settings screens against the Host.Server rule's Store. The settings screen is reached
 * from the me tab, shows the masked phone, clears its cache and signs out through the exit dialog.
 * The message-setting toggles are written to the server under the user's id and read back when the
 * screen reopens. The about screen shows the version and opens the legal page whose address it
 * fetches. The screens answer from background requests, so each check waits with Host.await on a
 * toast, a text or a finishing state.
 */
package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;

import apiserver.ApiServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings: the account's labels, cache, sign-out; message settings; about and its legal page.
 */
@RunWith(RobolectricTestRunner.class)
public class CUserSettingActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();
	private final MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();

	@Test
	public void settingsThenSignOut() throws Exception {
		Accounts.signIn("13800000001", "123456");
		// The token is kept before sign-out so the test can check afterwards that the server
		// dropped that session.
		String token = mapp.getTokenKey();
		CContainerActivity home = CUserLogonActivityTest.meTab();
		home.findViewById(R.id.ll_profile_setting).performClick();
		CUserSettingActivity setting = next();
		// The phone is shown with its middle four digits masked: 13800000001 keeps 138 and 0001,
		// giving 138****0001.
		assertEquals("138****0001", ((TextView) setting.findViewById(R.id.tv_setting_phonnum)).getText().toString());
		// For this account, signed in by phone and password, the third-info row stays hidden.
		assertFalse(setting.findViewById(R.id.rl_setting_thirdinfo).isShown());
		TextView cache = setting.findViewById(R.id.tv_setting_clean);
		// The cache size is filled in after a background computation; clicking before any text
		// appears could race that first computation.
		Host.await(() -> cache.getText().length() > 0);
		setting.findViewById(R.id.rl_setting_cacheclean).performClick();
		Host.await(() -> "完成清理缓存".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", cache.getText().toString());

		setting.findViewById(R.id.bt_setting_quit).performClick();
		CUserExitDialog exit = next();
		exit.findViewById(R.id.bt_exit_submit).performClick();
		Host.await(setting::isFinishing);
		// Signing out has three visible effects: the local token is expired, the server session is
		// removed, and the home screen shows its logon entry again.
		assertTrue(mapp.isTokenEmpired());
		assertFalse(server.store().sessions.containsKey(token));
		assertTrue(home.findViewById(R.id.tv_profile_logon).isShown());
	}

	@Test
	public void messageSettingsAreKeptPerUser() throws Exception {
		Accounts.signIn("13800000001", "123456");
		CUserMessageSettingActivity screen = Screens.open(CUserMessageSettingActivity.class, null);
		ToggleButton praise = screen.findViewById(R.id.tb_message_setting_praise);
		// The toggles are only checked once the settings have loaded, so the click waits for that;
		// the click then turns notifyflower off on the server and leaves notifycomment on.
		Host.await(praise::isChecked);
		praise.performClick();
		Host.await(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.store().notifysettings.get(10001L).notifyflower);
		assertTrue(server.store().notifysettings.get(10001L).notifycomment);

		// A fresh screen reloads from the server, so the praise toggle staying unchecked shows
		// that the change was stored for user 10001.
		CUserMessageSettingActivity again = Screens.open(CUserMessageSettingActivity.class, null);
		ToggleButton comment = again.findViewById(R.id.tb_message_setting_comment);
		Host.await(comment::isChecked);
		assertFalse(((ToggleButton) again.findViewById(R.id.tb_message_setting_praise)).isChecked());
	}

	@Test
	public void aboutOpensTheLegalPage() throws Exception {
		CUserSettingActivity setting = Screens.open(CUserSettingActivity.class, null);
		setting.findViewById(R.id.rl_setting_aboutus).performClick();
		CAboutUsActivity about = next();
		// The version label combines the version name and the build number.
		assertEquals("V0.0.4( build4 )", ((TextView) about.findViewById(R.id.tv_aboutus_version)).getText().toString());
		// the link opens once its address has come
		Intent[] opened = new Intent[1];
		// A click before the legal page's address has arrived starts nothing, so the click is
		// repeated inside the await until an intent is started; the one-element array carries that
		// intent out of the lambda.
		Host.await(() -> {
			about.findViewById(R.id.tv_aboutus_clause).performClick();
			return (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
		});
		CViewerActivity viewer = Screens.open(opened[0]);
		String url = shadowOf((WebView) viewer.findViewById(R.id.viewer)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:" + ApiServer.PORT + "/config/legaldocs/page", url);
		// The page is fetched from the local ApiServer to confirm that the address the viewer
		// loaded serves the store's legal content.
		String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains(server.store().legalcontent));
	}
}

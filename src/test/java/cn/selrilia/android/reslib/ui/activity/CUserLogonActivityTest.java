/*
 * Signs in from the me tab in two ways, first with phone and password and then through the
 * third-party button. Each way checks the app's login state, the server's sessions and the profile
 * header. For the new third-party account, a phone is then bound through settings, using an SMS
 * code read from the store followed by a password. The meTab helper is static and is reused by
 * other tests to open home on its fourth tab.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.service.MainerService;

import apiserver.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in from the me tab: with phone and password, and with a third-party platform whose new account then binds a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CUserLogonActivityTest {

	/**
	 * Toast text the phone-binding step waits for after asking for a code, before it reads the
	 * code from the store.
	 */
	static final String SENT = "验证码已通过短信方式发送到您手机，请注意查收";

	@Rule
	public final Host.Server server = new Host.Server();
	/**
	 * Application object queried for the login type and the current user.
	 */
	private final MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();

	/** The home screen on the me tab, as a guest. */
	static CContainerActivity meTab() {
		CContainerActivity home = Screens.open(CContainerActivity.class, null);
		home.findViewById(R.id.rb_tab_button_forth).performClick();
		// Runs the main-thread work queued by the tab click before the home screen is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void signInWithPhoneAndPassword() throws Exception {
		CContainerActivity home = meTab();
		home.findViewById(R.id.tv_profile_logon).performClick();
		CUserLogonActivity logon = Screens.next();
		((EditText) logon.findViewById(R.id.user_account)).setText("13800000001");
		((EditText) logon.findViewById(R.id.user_password)).setText("123456");
		logon.findViewById(R.id.user_execlogin).performClick();
		// Sign-in is asynchronous; the logon screen finishing marks that it is done.
		Host.await(logon::isFinishing);

		assertTrue(mapp.isCommonLogin());
		assertEquals(10001, mapp.getUser_2().getUserId());
		// The token the app holds must be a live session key on the server.
		assertTrue(server.store().sessions.containsKey(mapp.getTokenKey()));
		TextView name = home.findViewById(R.id.tv_profile_name);
		assertTrue(name.isShown());
		assertEquals("张老师", name.getText().toString());
	}

	@Test
	public void thirdPartySignInThenBindAPhone() throws Exception {
		// The service is started and must set a current user before the me tab opens and the
		// third-party sign-in runs.
		Host.startRecorded(MainerService.class);
		Host.await(() -> mapp.getUser_2() != null);
		CContainerActivity home = meTab();
		home.findViewById(R.id.tv_profile_logon).performClick();
		CUserLogonActivity logon = Screens.next();
		assertTrue(logon.findViewById(R.id.logon_wechat).isShown());
		logon.findViewById(R.id.logon_wechat).performClick();
		Host.await(logon::isFinishing);

		assertTrue(mapp.isThirdLogin());
		Store.User user = server.store().user(mapp.getUser_2().getUserId());
		// The new account exists only through the third party, and the header shows its WeChat
		// nickname.
		assertTrue(user.onlythird);
		assertEquals(user.wxnickname, ((TextView) home.findViewById(R.id.tv_profile_name)).getText().toString());
		// the service fetches the profile with the binding
		Host.await(() -> user.wxopenid.equals(mapp.getUser_2().getWxOpenId()));

		// settings → bind a phone: code, then password
		home.findViewById(R.id.ll_profile_setting).performClick();
		CUserSettingActivity setting = Screens.next();
		assertEquals("微信(" + user.wxnickname + ")", ((TextView) setting.findViewById(R.id.tv_setting_thirdinfo)).getText().toString());
		setting.findViewById(R.id.rl_setting_phoneinfo).performClick();
		CUserInitPhoneActivity phone = Screens.next();
		((EditText) phone.findViewById(R.id.et_phonenum)).setText("13700000007");
		phone.findViewById(R.id.bt_validate).performClick();
		Host.await(() -> SENT.equals(ShadowToast.getTextOfLatestToast()));
		((EditText) phone.findViewById(R.id.et_smscode)).setText(server.store().smscodes.get("13700000007/updatephone").code);
		phone.findViewById(R.id.bt_process).performClick();
		CUserInitPassActivity pass = Screens.next();
		((EditText) pass.findViewById(R.id.et_setpsd_password1)).setText("secret77");
		((EditText) pass.findViewById(R.id.et_setpsd_password2)).setText("secret77");
		pass.findViewById(R.id.bt_process).performClick();
		Host.await(pass::isFinishing);

		assertEquals("13700000007", user.mobilephone);
		assertEquals("13700000007", mapp.getUser_2().getMobilePhone());
		// Settings shows the bound phone masked, with its middle four digits as stars.
		assertEquals("137****0007", ((TextView) setting.findViewById(R.id.tv_setting_phonnum)).getText().toString());
	}
}

/*
 * Drives the account screens through Robolectric against the server rule to check the rules behind
 * logon, password change, SMS signup and session expiry. Each test opens a screen, fills fields
 * through type, clicks a button, and then reads the latest toast, the application's login state or
 * the server store. Checks that wait on a server answer are awaited. Checks the screen makes on
 * its own input are asserted right after the click.
 */
package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.CUserLogonActivityTest.SENT;
import static cn.selrilia.android.reslib.ui.activity.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the account jobs rest on: passwords, SMS codes, and an ended session.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	/**
	 * A fresh server rule for each test, so store edits made here (cleared sessions, a back-dated
	 * SMS code) stay within the test that made them.
	 */
	@Rule
	public final Host.Server server = new Host.Server();
	/**
	 * The application instance Robolectric created; its login and token flags are read after each
	 * flow.
	 */
	private final MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();

	/**
	 * Sets a field's text by view id; the cast throws ClassCastException if the id names a view
	 * that is not an EditText.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void wrongOrMissingPasswords() throws Exception {
		CUserLogonActivity logon = Screens.open(CUserLogonActivity.class, null);
		// The empty-account and empty-password cases are asserted without waiting, so the screen
		// must reject them before any request is sent.
		logon.findViewById(R.id.user_execlogin).performClick();
		assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
		type(logon, R.id.user_account, "13800000001");
		logon.findViewById(R.id.user_execlogin).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(logon, R.id.user_password, "1234567");
		logon.findViewById(R.id.user_execlogin).performClick();
		// Seven digits, one more than the password this account signs in with below, so the server
		// answers with the wrong-password toast and the app stays logged out.
		Host.await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(mapp.isLogin());

		// changing it needs the old one
		Accounts.signIn("13800000001", "123456");
		CUserChgPassActivity chgpass = Screens.open(CUserChgPassActivity.class, null);
		// The old password typed here differs from the real one while both new fields agree, so
		// only the old-password check can fail.
		type(chgpass, R.id.et_password_old, "654321");
		type(chgpass, R.id.et_password_new1, "another1");
		type(chgpass, R.id.et_password_new2, "another1");
		chgpass.findViewById(R.id.bt_process).performClick();
		Host.await(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Signing in again with the first password still returns the same user id, which shows the
		// refused change left the password as it was.
		assertEquals(10001, Accounts.signIn("13800000001", "123456").getUserId());
	}

	@Test
	public void smsCodesMustMatchAndBeFresh() throws Exception {
		CUserRegisterPhoneActivity phone = Screens.open(CUserRegisterPhoneActivity.class, null);
		type(phone, R.id.et_phonenum, "13800000002");
		phone.findViewById(R.id.bt_validate).performClick();
		// This number already has an account, so the server refuses, and no code is stored under
		// its number + "/signup" key.
		Host.await(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(server.store().smscodes.get("13800000002/signup"));

		CUserRegisterPhoneActivity fresh = Screens.open(CUserRegisterPhoneActivity.class, null);
		type(fresh, R.id.et_phonenum, "13600000009");
		fresh.findViewById(R.id.bt_validate).performClick();
		Host.await(() -> SENT.equals(ShadowToast.getTextOfLatestToast()));
		// The code the server generated for this number, read from the store under the same
		// phone/purpose key.
		String code = server.store().smscodes.get("13600000009/signup").code;
		// Types a code that cannot match: if the real code is 000000 the test types 111111,
		// otherwise it types 000000.
		type(fresh, R.id.et_smscode, code.equals("000000") ? "111111" : "000000");
		fresh.findViewById(R.id.bt_process).performClick();
		assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(fresh.isFinishing());

		// the right code, typed after it expired
		server.store().smscodes.get("13600000009/signup").expiretime = System.currentTimeMillis() - 1;
		type(fresh, R.id.et_smscode, code);
		// The phone screen accepts the expired code and opens the password screen; the expiry is
		// reported only once the new password is submitted.
		fresh.findViewById(R.id.bt_process).performClick();
		Activity pass = next();
		type(pass, R.id.et_setpsd_password1, "newpass9");
		type(pass, R.id.et_setpsd_password2, "newpass9");
		pass.findViewById(R.id.bt_process).performClick();
		Host.await(() -> "验证码已过期".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal no account exists for the number and nobody is logged in.
		assertNull(server.store().account("13600000009"));
		assertFalse(mapp.isLogin());
	}

	@Test
	public void anEndedSessionLogsOut() throws Exception {
		Accounts.signIn("13800000001", "123456");
		CContainerActivity home = CUserLogonActivityTest.meTab();
		// Dropping every server session ends the token from the sign-in above while the app still
		// holds it.
		server.store().sessions.clear();
		home.findViewById(R.id.tv_profile_name).performClick();
		// The screen started by the profile click is taken here; its request meets the ended
		// session.
		next();
		Host.await(mapp::isTokenEmpired);
		// After the app marks the token expired, the next started screen is the logon screen and
		// the me tab falls back to its guest form.
		assertTrue(next() instanceof CUserLogonActivity);
		assertTrue(home.findViewById(R.id.tv_profile_logon).isShown());
	}
}

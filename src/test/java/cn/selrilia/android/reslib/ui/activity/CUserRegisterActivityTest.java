/*
 * Drives the logon screen's register and forgotten-password links through a shared two-step flow:
 * phoneStep types the phone, waits for the SENT toast, reads the code the Host.Server rule's Store
 * holds under "phone/reason" and submits, then passStep types one password into both fields and
 * submits. Each step waits for its screen to finish so that the caller's Screens.next() returns
 * the screen that step started, which makes the order phoneStep, next, passStep, next a
 * requirement. The tests then check the application's sign-in state and the Store: either a new
 * account is signed in, or the old password is refused and the new one accepted.
 */
package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.CUserLogonActivityTest.SENT;
import static cn.selrilia.android.reslib.ui.activity.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import cn.selrilia.android.reslib.Accounts;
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
 * Registering a phone, and retrieving a forgotten password, each through its SMS code and its password screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CUserRegisterActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();
	/**
	 * The application Robolectric built for the test; the assertions read its sign-in state once
	 * the screens have finished.
	 */
	private final MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();

	/** Types the phone, asks for its code, types the code the server sent and goes on. */
	static void phoneStep(Activity screen, Store store, String phone, String reason) throws Exception {
		((EditText) screen.findViewById(R.id.et_phonenum)).setText(phone);
		screen.findViewById(R.id.bt_validate).performClick();
		// The code enters the store only after the server has answered the send request, so
		// reading it before the toast would find no entry and the .code dereference would throw.
		Host.await(() -> SENT.equals(ShadowToast.getTextOfLatestToast()));
		((EditText) screen.findViewById(R.id.et_smscode)).setText(store.smscodes.get(phone + "/" + reason).code);
		screen.findViewById(R.id.bt_process).performClick();
		// Finishing is the signal that the screen has started its successor, which the caller
		// collects with next().
		Host.await(screen::isFinishing);
	}

	/** Types the password twice and sends it. */
	static void passStep(Activity screen, String password) throws Exception {
		((EditText) screen.findViewById(R.id.et_setpsd_password1)).setText(password);
		((EditText) screen.findViewById(R.id.et_setpsd_password2)).setText(password);
		screen.findViewById(R.id.bt_process).performClick();
		Host.await(screen::isFinishing);
	}

	@Test
	public void registerAPhone() throws Exception {
		CUserLogonActivity logon = Screens.open(CUserLogonActivity.class, null);
		logon.findViewById(R.id.user_register).performClick();
		// The reason is part of the key the code is stored under; for this call the key is
		// "13600000006/signup".
		phoneStep(next(), server.store(), "13600000006", "signup");
		passStep(next(), "newpass6");

		assertTrue(mapp.isCommonLogin());
		Store.User user = server.store().account("13600000006");
		// The user id the server assigned to the new account must match the user the app now
		// holds.
		assertEquals(user.userid, mapp.getUser_2().getUserId());
		assertEquals("13600000006", mapp.getUser_2().getMobilePhone());
		assertTrue(next() instanceof CContainerActivity);
	}

	@Test
	public void retrieveAForgottenPassword() throws Exception {
		Host.startRecorded(MainerService.class);
		// The service must have loaded a user into the application before the logon screen opens;
		// the await holds the test until getUser_2() is set.
		Host.await(() -> mapp.getUser_2() != null);
		CUserLogonActivity logon = Screens.open(CUserLogonActivity.class, null);
		logon.findViewById(R.id.user_forgetpass).performClick();
		phoneStep(next(), server.store(), "13800000002", "resetpwd");
		passStep(next(), "fresh222");
		assertEquals("密码修改成功, 请使用新密码登录", ShadowToast.getTextOfLatestToast());

		CUserLogonActivity again = next();
		((EditText) again.findViewById(R.id.user_account)).setText("13800000002");
		((EditText) again.findViewById(R.id.user_password)).setText("654321");
		again.findViewById(R.id.user_execlogin).performClick();
		Host.await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(mapp.isCommonLogin());
		assertEquals(10002, Accounts.signIn("13800000002", "fresh222").getUserId());
	}
}

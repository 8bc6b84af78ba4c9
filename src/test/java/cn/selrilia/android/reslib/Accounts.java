package cn.selrilia.android.reslib;

import android.widget.EditText;

import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.ui.activity.CUserLogonActivity;

import org.robolectric.RuntimeEnvironment;

/**
 * Signs a user in as the user does it: the logon screen, account and password typed, the logon button.
 */
public final class Accounts {

	private Accounts() {
	}

	/** Returns the signed-in user the app stored, once the logon screen has closed. */
	public static User signIn(String account, String password) throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		CUserLogonActivity logon = Host.open(CUserLogonActivity.class, null);
		((EditText) logon.findViewById(R.id.user_account)).setText(account);
		((EditText) logon.findViewById(R.id.user_password)).setText(password);
		logon.findViewById(R.id.user_execlogin).performClick();
		Host.await(logon::isFinishing);
		if (!mapp.isCommonLogin()) throw new AssertionError("not signed in");
		return mapp.getUser_2();
	}
}

/*
 * Signs in a seeded account and walks the account screens against the test server. It changes the
 * password and then the phone, and edits the nickname, kindergarten and position. It also replaces
 * the avatar, once from a simulated camera and once from a picked album file. Each time the test
 * checks the store, the app's current user and what the screens show. The loaded helper recognises
 * a picture that Glide has loaded, so the avatar waits can tell when the image is ready.
 */
package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.Screens.next;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;

import apiserver.Store;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The signed-in user's account: password and phone, profile, avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class CUserProfileActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();
	/**
	 * Application object queried for the current user after each change.
	 */
	private final MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();

	@Test
	public void changePasswordThenPhone() throws Exception {
		Accounts.signIn("13800000001", "123456");
		CUserSettingActivity setting = Screens.open(CUserSettingActivity.class, null);
		setting.findViewById(R.id.rl_setting_phoneinfo).performClick();
		CUserProfileViewActivity view = next();
		// The profile view shows the phone masked.
		assertEquals("138****0001", ((TextView) view.findViewById(R.id.tv_phonenum)).getText().toString());

		view.findViewById(R.id.bt_chgpass).performClick();
		CUserChgPassActivity chgpass = next();
		((EditText) chgpass.findViewById(R.id.et_password_old)).setText("123456");
		((EditText) chgpass.findViewById(R.id.et_password_new1)).setText("changed1");
		((EditText) chgpass.findViewById(R.id.et_password_new2)).setText("changed1");
		chgpass.findViewById(R.id.bt_process).performClick();
		Host.await(chgpass::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		view.findViewById(R.id.bt_chgphone).performClick();
		// Changing the phone first asks for the password, which is now the new one.
		CUserValidatePassActivity validate = next();
		((EditText) validate.findViewById(R.id.et_password)).setText("changed1");
		validate.findViewById(R.id.bt_validate).performClick();
		// The validate screen finishes and the change-phone screen is the next one started.
		Host.await(validate::isFinishing);
		CUserChgPhoneActivity chgphone = next();
		// Reuses the register test's phone step, with code and submit, for the updatephone
		// purpose.
		CUserRegisterActivityTest.phoneStep(chgphone, server.store(), "13500000005", "updatephone");

		assertEquals("13500000005", server.store().user(10001).mobilephone);
		// The profile view shows the new masked number without being reopened.
		assertEquals("135****0005", ((TextView) view.findViewById(R.id.tv_phonenum)).getText().toString());
	}

	@Test
	public void editTheProfile() throws Exception {
		Accounts.signIn("13800000001", "123456");
		CContainerActivity home = CUserLogonActivityTest.meTab();
		home.findViewById(R.id.tv_profile_name).performClick();
		CUserProfileEditActivity edit = next();
		Spinner positions = edit.findViewById(R.id.sp_user_position);
		// Waits until the spinner holds every position in the store, then checks which one is
		// preselected.
		Host.await(() -> positions.getCount() == server.store().positions.size());
		assertEquals("主班教师", positions.getSelectedItem());
		// Selection index 2 is expected to be saved as the position name asserted below.
		positions.setSelection(2);
		((EditText) edit.findViewById(R.id.et_user_nickname)).setText("张园长");
		((EditText) edit.findViewById(R.id.et_user_kindergarten)).setText("向日葵幼儿园");
		// Runs pending main-thread work so the new selection and text are applied before save is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		edit.findViewById(R.id.title_right_btn).performClick();
		Host.await(edit::isFinishing);

		Store.User user = server.store().user(10001);
		assertEquals("张园长", user.nickname);
		assertEquals("向日葵幼儿园", user.schoolname);
		assertEquals("保育员", user.positionname);
		assertEquals("保育员", mapp.getUser_2().getPositionName());
		assertEquals("张园长", ((TextView) home.findViewById(R.id.tv_profile_name)).getText().toString());
	}

	@Test
	public void takeANewAvatar() throws Exception {
		Accounts.signIn("13800000002", "654321");
		CContainerActivity home = CUserLogonActivityTest.meTab();
		ImageView avatar = home.findViewById(R.id.ci_profile_avatar);
		// Waits for the first avatar to load and keeps its drawable, to compare with the new one
		// afterwards.
		Host.await(() -> loaded(avatar));
		Drawable before = avatar.getDrawable();
		avatar.performClick();
		next().findViewById(R.id.bt_chglogo_takepicture).performClick();
		CUserCameraActivity camera = next();
		// the device's surface comes up
		SurfaceView preview = camera.findViewById(R.id.camera_preview);
		SurfaceHolder holder = preview.getHolder();
		// Plays the device's part by calling surfaceCreated and then surfaceChanged, for a 720 by
		// 1280 surface, on each registered callback.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 720, 1280);
		}
		// Takes the picture and saves it; the camera then finishes and the cut screen is started,
		// whose right button uploads the result.
		camera.findViewById(R.id.camera_perform).performClick();
		camera.findViewById(R.id.camera_save).performClick();
		Host.await(camera::isFinishing);
		CUserCutPicturesActivity cut = next();
		cut.findViewById(R.id.title_right_btn).performClick();
		Host.await(cut::isFinishing);

		String icon = server.store().user(10002).headfile;
		// The new head file name appears in the uploads with a count of 1, so it was uploaded
		// once.
		assertEquals(Integer.valueOf(1), server.store().uploads.get(icon));
		assertEquals(icon, mapp.getUser_2().getHeadFile());
		// The avatar must show a different drawable, and that drawable must be Glide-loaded.
		Host.await(() -> avatar.getDrawable() != before && loaded(avatar));
	}

	@Test
	public void avatarFromTheAlbum() throws Exception {
		Accounts.signIn("13800000001", "123456");
		CUserChgLogoActivity chooser = Screens.open(CUserChgLogoActivity.class, null);
		chooser.findViewById(R.id.bt_chglogo_systemalbum).performClick();
		// The album pick is started for a result, and its ACTION_PICK intent is kept so the result
		// can be matched to it.
		Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// the album hands back a picture of the device
		File picture = new File(mapp.getImageSavePath("album.png"));
		// Writes the stored head10002.png bytes to the app's image path, to serve as the picked
		// picture.
		Files.write(picture.toPath(), server.store().files.get("head10002.png"));
		// Hands RESULT_OK with the file's URI back to the chooser, which then opens the cut
		// screen.
		shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		CUserCutPicturesActivity cut = next();
		cut.findViewById(R.id.title_right_btn).performClick();
		Host.await(cut::isFinishing);

		String icon = server.store().user(10001).headfile;
		assertEquals(Integer.valueOf(1), server.store().uploads.get(icon));
		assertEquals(icon, mapp.getUser_2().getHeadFile());
	}

	/** Whether the view shows a picture that Glide loaded. */
	static boolean loaded(ImageView view) {
		// getCurrent is checked so that a drawable wrapping another one is judged by the drawable
		// it currently shows.
		return view.getDrawable() != null && view.getDrawable().getCurrent() instanceof GlideBitmapDrawable;
	}
}

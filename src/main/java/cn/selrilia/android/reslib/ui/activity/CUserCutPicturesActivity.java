/*
 * Lets the user crop an image passed in through the intent to a fixed square frame, saves the crop
 * as a JPEG and uploads it, then sets the uploaded file as the user's profile icon. The right
 * title button starts the chain: cutAndsend crops, saveBitmap writes the file, and
 * execute_uploadFile runs a ProviderConnector task with the upload listener. On a successful
 * upload that listener's render calls execute_chgprofile, whose listener posts the returned
 * filename to the user endpoint, updates the cached User, signals FourthAuthFragment to redraw and
 * closes the screen. Both task references are shared fields, so _destroy and cancel_loaddata can
 * cancel them.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.utility.ImageUtils;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UIRendEvent;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.fragment.FourthAuthFragment;
import cn.selrilia.android.reslib.ui.result.UploadResult;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CUserCutPicturesActivity extends CBaseCommonActivity {
	private static final Logger logger = LoggerFactory
			.getLogger(CUserCutPicturesActivity.class);

	private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
	/**
	 * Using this value for both sides gives a 10:10 ratio, which is a square.
	 */
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
	private static final int ROTATE_NINETY_DEGREES = 90;

	private CropImageView cv_cut;

	private TitleBar tb_cut;

	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_user_cutpictures);
	}

	@Override
	public void find() {
		tb_cut = (TitleBar) getView(R.id.title_bar);
		cv_cut = (CropImageView) getView(R.id.cv_cut);
	}

	@Override
	public void bind() {
		tb_cut.setBtnLeftOnclickListener(onClickListener);
		tb_cut.setBtnRightOnclickListener(onClickListener);
	}

	@Override
	public void rend() {

		tb_cut.setVisibility(View.VISIBLE, View.VISIBLE);
		tb_cut.setTitleText(R.string.user_chglogi_cut);
		tb_cut.setBtnLeftImage(R.mipmap.public_title_back);
		tb_cut.setBtnRight(R.string._determine_);
		cv_cut.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES,
				DEFAULT_ASPECT_RATIO_VALUES);
		cv_cut.setFixedAspectRatio(true);// 设置我们裁剪的比例为1：1

		String localimageUrl = getIntent().getStringExtra("localimageUrl");
		getIntent().getStringExtra("mylogoid");
		// An absent extra defaults to 0, which matches neither case below, so the crop view gets
		// no image.
		final int localimageType = getIntent()
				.getIntExtra("localimageType", 0);

		// 801: local image file, 802: photo taken with the camera
		switch (localimageType) {
		case 801:
			// Local files are decoded as they are, while camera photos go through
			// ImageUtils.getBitmap with a 1280 argument; a null result leaves the view untouched.
			if (localimageUrl != null) {
				cv_cut.setImageBitmap(BitmapFactory.decodeFile(localimageUrl));
			}
			break;
		case 802:
			Bitmap smallBitmap;
			smallBitmap = ImageUtils.getBitmap(localimageUrl, 1280f);
			if (smallBitmap != null) {
				cv_cut.setImageBitmap(smallBitmap);
			}
			break;
		}

	}

	@Override
	public void post() {

	}

	@Override
	public void _destroy() {
		super._destroy();

		// Each cancel helper null-checks its task, so this is safe to run before any upload was
		// started.
		destory_uploadFile();
		destroy_chgprofile();
		_destroy_logout();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();

		destory_uploadFile();
		destroy_chgprofile();
		_destroy_logout();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The ratio fields are written here and read back in onRestoreInstanceState when the
		// activity is recreated.
		savedInstanceState.putInt(ASPECT_RATIO_X, mAspectRatioX);
		savedInstanceState.putInt(ASPECT_RATIO_Y, mAspectRatioY);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
		mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_left_btn:
				finish();
				break;
			case R.id.title_right_btn:
				cutAndsend();
				break;
			}
		}
	};

	private void cutAndsend() {
		Bitmap croppedImage = cv_cut.getCroppedImage();
		// A null crop only shows a toast, and nothing is saved or uploaded.
		if (croppedImage == null) {
			toast("截取头像失败");
		} else {
			saveBitmap(croppedImage);
		}
	}

	String mylogo = "";

	public void saveBitmap(Bitmap bm) {
		// The name is a random UUID with its hyphens removed, 32 hex characters plus ".jpg", under
		// the app's image save path; mylogo keeps the most recent path.
		mylogo = mapp.getImageSavePath(UUID.randomUUID().toString()
				.replaceAll("\\-", "") + ".jpg");
		File f = new File(mylogo);
		if (f.exists()) {
			f.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			// The JPEG is written at quality 90; an IOException skips the upload and shows a
			// save-failed toast.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

			File file = new File(mylogo);
			if (file.exists()) {
				execute_uploadFile(mylogo);
			}
		} catch (IOException e) {
			e.printStackTrace();
			toast("图片保存失败");
		}
	}

	private Listener<UploadResult> listener = new Listener<UploadResult>() {
		// Holds the file that preload checked, so that loading can upload it.
		private File file;

		@Override
		public void preload(final Object... keys) throws ZuvException {
			// Requires exactly one argument that is a non-empty path to an existing file;
			// otherwise it fails with code 101.
			if (keys == null || keys.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}

			String filesource = (String) keys[0];
			if (StringUtils.IsEmpty(filesource)) {
				throw new ZuvException("参数错误.", 101);
			}
			File source = new File(filesource);
			if (!source.exists()) {
				throw new ZuvException("参数错误.", 101);
			}
			file = source;
		}

		@Override
		public UploadResult loading() throws ZuvException {
			// The file size goes into the query string, so a 20480-byte file gives
			// "/file?filetype=1&filelen=20480".
			String url = mapp.getFileURL("/file?filetype=1&filelen="
					+ file.length());
			ProviderCaller<UploadResult> caller = mapp.getCaller();
			return caller.upload_put(url, null, file, UploadResult.class);
		}

		@Override
		public void render(final UploadResult result) {
			if (null != result) {
				// An invalid token while logon is shown triggers logout and stops here; a null
				// result is ignored.
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
					return;
				}
				if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					if (null != result.getData()) {
						toast(result.getDescription());
						String iconfile = result.getData().getFilename();
						// Only a non-empty server filename moves on to the profile update.
						if (StringUtils.NotEmpty(iconfile)) {
							execute_chgprofile(iconfile);
						}
					}
				}
			}
		}
	};

	AsyncTask<Object, Void, Result> task_chgHeadFile;

	private Listener<Result> lstn_chgprofile = new Listener<Result>() {
		private String iconfile;

		@Override
		public void preload(final Object... keys) throws ZuvException {
			// The logged-in check comes before the argument check and uses its own code, 0x5101.
			if (null == mapp.getUser_2()) {
				throw new ZuvException("用户尚未登录.", 0x5101);
			}
			if (keys == null || keys.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			this.iconfile = (String) keys[0];
		}

		@Override
		public Result loading() throws ZuvException {
			// Targets the current user's id, with a body that holds the single key "iconfile".
			String _url = mapp.getAuthURL("/um/users/" + mapp.getUserId_2());
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("iconfile", this.iconfile);
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.post_json(_url, _params, Result.class);
		}

		@Override
		public void render(final Result result) {
			// The loading indicator is hidden first, whatever the outcome.
			loading_hide();

			if (null != result) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
					return;
				}
				if (!result.isSuccess()) {
					message(result.getDescription());
				} else {
					// On success the cached user gets the new head file and is stored back, an
					// event tells FourthAuthFragment to re-render, and the crop screen closes.
					User user = mapp.getUser_2();
					user.setHeadFile(this.iconfile);
					mapp.setUser(user);
					postEvent(new UIRendEvent(FourthAuthFragment.class));
					finish();
				}
			}
		}
	};

	AsyncTask<Object, Void, UploadResult> task_uploadFile;

	private void execute_uploadFile(String filepath) {
		// The task is kept in a field so destory_uploadFile can cancel it; a new upload overwrites
		// the previous reference.
		task_uploadFile = new ProviderConnector<UploadResult>(_context_,
				listener).execute(filepath);
	}

	protected void destory_uploadFile() {
		if (null != task_uploadFile) {
			// Logs whether the task was running before cancel(true), which also allows the running
			// thread to be interrupted.
			logger.debug("runing : "
					+ (AsyncTask.Status.RUNNING == task_uploadFile.getStatus()));
			task_uploadFile.cancel(true);
		}
	}

	protected void execute_chgprofile(String iconfile) {
		task_chgHeadFile = new ProviderConnector<Result>(_context_,
				lstn_chgprofile).execute(iconfile);
	}

	protected void destroy_chgprofile() {
		if (null != task_chgHeadFile) {
			task_chgHeadFile.cancel(true);
		}
	}

}

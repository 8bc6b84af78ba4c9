/*
 * Runs a full-screen back-camera capture screen and turns the shot into a saved JPEG. rend reads
 * the caller's extras, sizes the preview and configures the ZuvCamera; the buttons then switch
 * between a shooting panel and a retake/confirm panel through rendUI. When the camera delivers a
 * bitmap, a worker thread compresses it to a file and reports through safeHandler. That handler is
 * created in bind, so it exists before any capture. A successful save is handed to the media
 * scanner, and only when the scan completes does the screen return RESULT_OK or pass the file to
 * CUserCutPicturesActivity, closing itself in both cases.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.zuv.android.ui.ViewRenderCommonActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.android.utility.ImageUtils;

import cn.selrilia.android.hardware.camera.ZuvCamera;
import cn.selrilia.android.reslib.R;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CUserCameraActivity extends CBaseCommonActivity {

	public static final int CRCA_PREVIEWCODE = 2167;
	public static final int CRCA_REQUESTCODE = 2168;
	/**
	 * Result code set, with an empty intent, when the user leaves by the back key or the cancel
	 * button.
	 */
	public static final int CRCA_SUCESS = 2169;

	private static final Logger logger = LoggerFactory.getLogger(CUserCameraActivity.class);

	// 同步view
	private SurfaceView mSurfaceView = null;
	// 拍照按钮
	private TextView mPerformBtn = null;
	// 取消按钮
	private TextView mCancelBtn = null;
	// 保存图片
	private TextView mSaveBtn = null;
	// 重拍按钮
	private TextView mRetalk = null;
	// 裁剪头像
	private TextView mDuck = null;
	// 照相机
	private ZuvCamera zuvcamera;

	// 摄像头变焦调节
	private SeekBar mZoomBar = null;
	// 摄像头灯光开关
	private ToggleButton mLightBtn = null;

	private RelativeLayout rl_camera_before ;
	private RelativeLayout rl_camera_after ;
	/**
	 * Avatar id passed on to the crop screen. rend overwrites this default with the intent extra,
	 * which is null if the extra is missing.
	 */
	private String mylogoid = "";
	//是否是本地像册过来的
	private int localimageType=0;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_user_camera);
	}

	@Override
	public void find() {
		mSurfaceView = (SurfaceView) getView(R.id.camera_preview);
		mZoomBar = (SeekBar) getView(R.id.seekbar_zoom);
		mPerformBtn = (TextView) getView(R.id.camera_perform);
		mCancelBtn = (TextView) getView(R.id.camera_cancel);
		mSaveBtn = (TextView) getView(R.id.camera_save);
		mRetalk = (TextView) getView(R.id.camera_retalk);
		mDuck = (TextView) getView(R.id.camera_duck);
		mLightBtn = (ToggleButton) getView(R.id.camera_light);

		rl_camera_before= (RelativeLayout) getView(R.id.rl_camera_before);
		rl_camera_after= (RelativeLayout) getView(R.id.rl_camera_after);
	}

	@Override
	public void bind() {
		mSurfaceView.setOnClickListener(listener);
		mPerformBtn.setOnClickListener(listener);
		mCancelBtn.setOnClickListener(listener);
		mSaveBtn.setOnClickListener(listener);
		mRetalk.setOnClickListener(listener);
		mDuck.setOnClickListener(listener);
		mZoomBar.setOnSeekBarChangeListener(seekbarlistener);
		mLightBtn.setOnCheckedChangeListener(lightlistener);
		safeHandler = new ViewRenderCommonActivity.SafeHandler(_container_, handlerlistener);
	}

	@Override
	public void rend() {
		// 获取头像id
		mylogoid = getIntent().getStringExtra("mylogoid");
		//是否是本地像册过来的
		localimageType = getIntent().getIntExtra("localimageType", 0);

		// 根据手机分辨率，动态调整 SurfaceView的大小为整个屏幕 - 90像素
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Sizes the preview to the display width and the display height minus 90 pixels; a 1080 x
		// 1920 display gives 1080 x 1830.
		android.view.ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		lp.width = width;
		lp.height = height - 90;
		mSurfaceView.setLayoutParams(lp);

		// 默认拍照模式为单张拍摄
		// 实例化照像机
		zuvcamera = new ZuvCamera(this, cameralistener);
		// 设置拍摄清晰
		zuvcamera.setSize(1280, 720);
		// 设置JPG照片的质量
		zuvcamera.setQuality(100);
		// 设置拍照模式，单张拍摄or连拍
		zuvcamera.setContinueMode(false);
		// 调用后置摄像头
		zuvcamera.setBackCamera();
		// 开始渲染照相界面
		zuvcamera.rendView(mSurfaceView);

	}

	@Override
	public void post() {

	}

	@Override
	public void _destroy() {
		super._destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The camera key shoots and consumes the event. The back key returns CRCA_SUCESS and
		// finishes but still passes the event to the superclass, as do all other keys.
		boolean result = false;
		// 如果按下相机键,拍照
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			zuvcamera.takepicture();
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			this.setResult(CRCA_SUCESS, intent);
			finish();
		}
		return result ? true : super.onKeyDown(keyCode, event);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The view swaps to the retake/confirm panel before the shot is requested.
			case R.id.camera_perform:
				// 显示重拍、确定
				rendUI(false);
				// 拍照并保存图片
				zuvcamera.takepicture();
				break;
			case R.id.camera_cancel:
				// 取消拍摄
				Intent intent = new Intent();
				CUserCameraActivity.this.setResult(CRCA_SUCESS, intent);
				finish();
				break;
			case R.id.camera_save:
				// 保存拍摄结果
				zuvcamera.save();
				break;
			case R.id.camera_retalk:
				// 重拍
				zuvcamera.restart();
				// Returns to the shooting panel after zuvcamera.restart().
				rendUI(true);
				break;
			default:
				break;
			}

		}
	};

	/** 变焦条调用 */
	private SeekBar.OnSeekBarChangeListener seekbarlistener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Seek progress goes straight to the camera as the zoom level, and onSetMaxZoom sets
			// the bar's upper bound.
			zuvcamera.zoom(progress);
		}
	};

	/**
	 * 灯光调节
	 */
	private CompoundButton.OnCheckedChangeListener lightlistener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mLightBtn.setChecked(isChecked);
			zuvcamera.light(isChecked);
		}
	};

	/**
	 * 照片拍摄结果回调接口
	 */
	ZuvCamera.ZuvCameraListener cameralistener = new ZuvCamera.ZuvCameraListener() {

		@Override
		public boolean onSaveBitmap(final Bitmap bitmap) {
			new Thread() {
				@Override
				public void run() {
					// The file name is a random UUID with its dashes removed plus .jpg, so each
					// save gets a new file under the app's image path.
					String imgurl = mapp.getImageSavePath(UUID.randomUUID().toString().replaceAll("\\-", "") + ".jpg");
					// Compression runs on this worker thread with a limit of 400 * 1024 = 409600
					// bytes. The outcome goes to safeHandler as success with the path, or as
					// failure.
					if (ImageUtils.compressMaxsize(bitmap, imgurl, 400 * 1024) != null) {
						safeHandler.obtainMessage(USE_PICTURE_SUCCESS, imgurl).sendToTarget();
					} else {
						safeHandler.obtainMessage(USE_PICTURE_FAILURE).sendToTarget();
					}
				}
			}.start();

			return true;
		}

		@Override
		public void onSetMaxZoom(int MaxZoom) {
			mZoomBar.setMax(MaxZoom);
		}

		@Override
		public int getRatation() {
			// 获取当前屏幕旋转角度
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Returns the display's rotation constant, from Surface.ROTATION_0 to ROTATION_270.
			return wm.getDefaultDisplay().getRotation();
		}
	};

	/**
	 * Message codes for the save outcome: success starts a media scan of the new file, and failure
	 * shows a retry toast.
	 */
	private static final int USE_PICTURE_SUCCESS = 368;
	private static final int USE_PICTURE_FAILURE = 369;
	private ViewRenderCommonActivity.SafeHandler safeHandler;
	private ViewRenderHandlerListener handlerlistener = new ViewRenderHandlerListener() {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case USE_PICTURE_SUCCESS:
				String imageurl = (String) message.obj;
				new MediaScannerNotifier(imageurl);
				break;
			case USE_PICTURE_FAILURE:
				toast("保存图片失败,请重试");
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Connects to the media scanner as soon as it is constructed. After scanning one saved image,
	 * it finishes the camera screen, with the next step chosen by localimageType.
	 */
	public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
		String imageurl;
		private MediaScannerConnection mediaScannerConnection;

		MediaScannerNotifier(String imageurl) {
			this.imageurl = imageurl;
			mediaScannerConnection = new MediaScannerConnection(_context_, this);
			mediaScannerConnection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			// The scan is issued here because it can start only after the scanner connection is
			// up.
			mediaScannerConnection.scanFile(imageurl, "image/jpg");
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mediaScannerConnection.disconnect();

			// 803: 本地像册过来的, 直接返回结果
			if (localimageType==803) {
				// For type 803 the file is also passed to the static scanFile helper, and
				// RESULT_OK is returned with an empty intent.
				MediaScannerConnection.scanFile(_context_, new String[] { imageurl }, null, null);
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
			} else {
				// Every other type sends the avatar id, the type and the saved file path to the
				// crop screen.
				Intent intent = new Intent(_context_, CUserCutPicturesActivity.class);
				intent.putExtra("mylogoid", mylogoid);
				intent.putExtra("localimageType", localimageType);
				intent.putExtra("localimageUrl", imageurl);
				startActivity(intent);
			}
			finish();
		}
	}

	/**
	 * 根据显示类型改变button
	 */
	public void rendUI(boolean trueisBefore) {
		// Passing true shows the shooting panel and hides the retake/confirm panel; false does the
		// reverse.
		rl_camera_after.setVisibility(trueisBefore ? View.GONE : View.VISIBLE);
		rl_camera_before.setVisibility(!trueisBefore ? View.GONE : View.VISIBLE);
	}
	
}

/*
 * Runs a camera preview on a SurfaceView and captures JPEG stills with the android.hardware.Camera
 * API. rendView registers surfaceCallback: the camera opens when the surface is created, is
 * configured and previewing once surfaceChanged calls initCamera, and is released when the surface
 * is destroyed. takepicture hands JPEG bytes to jpegCallback, which stores them with the
 * orientation seen at that moment; save decodes and rotates them and passes the bitmap to the
 * listener. isPreview gates capture, flash and zoom, and mContinue decides whether each capture is
 * saved at once or waits for save and restart.
 */
package cn.selrilia.android.hardware.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class ZuvCamera {

    /**
     * Callbacks to the host. save returns the result of onSaveBitmap, getRatation supplies the
     * Surface rotation for the preview orientation, and onSetMaxZoom reports the highest zoom
     * index each time initCamera runs.
     */
    public interface ZuvCameraListener {
        boolean onSaveBitmap(Bitmap bmp);
        int getRatation();
        void onSetMaxZoom(int max);
    }
    
	private Context mContext = null;
    private SurfaceHolder mSurfaceHolder = null;
    private Camera mCamera = null;
    private byte[] buffer = null;
    /**
     * True only between a startPreview here and the next stop or release. Capture, flash and zoom
     * do nothing while it is false.
     */
    private boolean isPreview = false;
    private int mCameraId = 0;
    private int mWidth = 1920;
    private int mHeight = 1080;
    private int mQuality = 80;
    /**
     * When true, each capture is saved at once and preview resumes. When false, preview stays
     * stopped until restart.
     */
    private boolean mContinue = false;
    
    private ZuvCameraListener mListener;
    private OrientationEventListener mOrientationListener;
    /**
     * mOrientation follows the device angle from the orientation listener once it is enabled.
     * mLastOrientation freezes that angle when a picture arrives, so save rotates by the pose at
     * capture time.
     */
    private int mOrientation, mLastOrientation;
    
	public ZuvCamera(Context context, ZuvCameraListener listener)
	{
		mContext = context;
		mListener = listener;
		
		mOrientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL){
			@Override
			public void onOrientationChanged(int orientation) {
				mOrientation = orientation;
			}
		};
	}
	
	public void rendView(SurfaceView surfaceView)
	{
		mSurfaceHolder = surfaceView.getHolder();
    	mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
    	mSurfaceHolder.addCallback(surfaceCallback);
    	mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);	
	}
	
	public int getMaxCameraNum()
	{	
		return Camera.getNumberOfCameras();
	}
	
	/**
	 * Switches only when more than one camera exists. The choice takes effect at the next
	 * surfaceCreated, where Camera.open reads mCameraId.
	 */
	public void setFrontCamera()
	{		
		if(Camera.getNumberOfCameras() > 1){
			mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
	}
	
	public void setBackCamera()
	{
		mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	}
	
	public boolean getContinueMode()
	{
		return mContinue;
	}
	
	public void setContinueMode(boolean _continue)
	{
		mContinue = _continue;
	}
	
	public int getQuality()
	{
		return mQuality;
	}
	
	public void setQuality(int quality)
	{
		mQuality = quality;
	}
	
	public int getWidth()
	{
		return mWidth;
	}
	
	public int getHeight()
	{
		return mHeight;
	}
	
	public void setSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}
	
	public void EnableOrientation()
	{
		if(mOrientationListener != null)
			mOrientationListener.enable();
	}
	
	public void DisableOrientation()
	{
		if(mOrientationListener != null)
			mOrientationListener.disable();
	}
	
	public static boolean isCameraExist(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	public static boolean supportAutoFocus(Context context) 
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
	} 
	
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			 try{
	    		  mCamera = Camera.open(mCameraId);
	    	  }catch(RuntimeException e){
	    		  
	    	  }
			// camera could not be opened
			if(mCamera == null)
				return;
	        try
	        {
	            mCamera.setPreviewDisplay(mSurfaceHolder);
	        }
	        catch (IOException exception)
	        {
	        	// Without a preview display the camera is released, so the initCamera call from
	        	// surfaceChanged finds mCamera null and does nothing.
	        	if(mCamera != null){
		        	mCamera.setPreviewCallback(null);
		        	mCamera.stopPreview();
			        isPreview = false;
			        mCamera.release();
			        mCamera = null;
	        	}
	        }
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if(mCamera != null){
	        	mCamera.setPreviewCallback(null);
	        	mCamera.stopPreview();
		        isPreview = false;
		        mCamera.release();
		        mCamera = null;
        	}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			initCamera();
		}
	};
	
	/**
	 * Stops any running preview, applies JPEG format, quality, picture size, focus mode and
	 * display orientation, then starts preview again. Calling it again applies later setQuality or
	 * setSize values.
	 */
	public void initCamera()
	{
		if(isPreview)
		{
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			isPreview = false;
		}
		
		if(mCamera != null)
		{
	    	//获取参数
	    	Camera.Parameters myParam = mCamera.getParameters();
	    	myParam.setPictureFormat(ImageFormat.JPEG);
	    	myParam.setJpegQuality(mQuality);
	    	mListener.onSetMaxZoom(myParam.getMaxZoom());
	    	
	    	List<Size> pictureSizes = myParam.getSupportedPictureSizes();
	    	// Takes the first supported size that is no wider than mWidth, so the result depends
	    	// on the list's order. With 1920 requested and sizes 4000x3000 then 1920x1080, it
	    	// picks 1920x1080. If no size fits, the requested size is passed on unchanged.
	    	for(int i = 0; i < pictureSizes.size(); i++)
	    	{
	    		Size size = pictureSizes.get(i);
	    		if(mWidth >= size.width)
	    		{	    			
    				mWidth = size.width;
    				mHeight = size.height;
    				break;
	    		}
	    	}
	    	myParam.setPictureSize(mWidth, mHeight);
	    	
	    	StringBuffer sb_focusmode = new StringBuffer();
	    	List<String> focuseMode = myParam.getSupportedFocusModes();
	    	for(int i = 0; i < focuseMode.size(); i++)
	    	{
	    		sb_focusmode.append(focuseMode.get(i)).append(",");
	    	}
	    	String supportfocusmode = sb_focusmode.toString();
	    	// Prefers continuous-video, then continuous-picture, then auto, matched against the
	    	// comma-joined list. If none of them is present, the default focus mode stays.
	    	if(supportfocusmode.contains("continuous-video"))
	    	{
	    		myParam.setFocusMode("continuous-video");
	    	}
	    	else if(supportfocusmode.contains("continuous-picture"))
	    	{
	    		myParam.setFocusMode("continuous-picture");
	    	}
	    	else if(supportfocusmode.contains("auto"))
	    	{
	    		myParam.setFocusMode("auto");
	    	}    	
	    	
	    	int ratation = mListener.getRatation();
	    	mCamera.setDisplayOrientation(getOriention(ratation));    		
	    	mCamera.setParameters(myParam);
	    	mCamera.startPreview();
	    	isPreview = true;
		}
	}
	
	ShutterCallback shutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() 
		{

		}
	};
	
	PictureCallback rawCallback = new PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			
		}
	};
	
	PictureCallback jpegCallback = new PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera camera) 
		{	
			if(data != null)
			{
				buffer = new byte[data.length];
				buffer = data.clone();
				mLastOrientation = mOrientation;
				// In single mode preview stops, and the caller calls save and restart. In
				// continuous mode the picture is saved here and preview is started again, because
				// preview does not resume by itself after takePicture.
				if(!mContinue){
			    	mCamera.setPreviewCallback(null);
			    	mCamera.stopPreview();
			    	isPreview = false;
				}
				else{
					save();
					mCamera.startPreview();
					isPreview = true;
				}
			}
		}
	};
	
	PreviewCallback previewCallback = new PreviewCallback(){
		
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) 
		{
		}
	};
	
	public void takepicture()
	{
		if(isPreview && (mCamera != null))
			mCamera.takePicture(shutterCallback, null, jpegCallback);
	}
	
	public void light(boolean light)
	{
		if(isPreview && (mCamera != null)){
			Camera.Parameters p = mCamera.getParameters();
			p.setFlashMode(light ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(p);		
		}
	}
	
	public void zoom(int value)
	{
		if(isPreview && (mCamera != null)){
			Camera.Parameters p = mCamera.getParameters();
			p.setZoom(value);
			mCamera.setParameters(p);	
		}
	}
	
	public boolean save()
	{
		boolean ret = false;
		if(buffer != null){
			Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			if(bitmap != null)
			{
				Matrix matrix = new Matrix();
				// Maps the captured angle to a rotation: above 325 or up to 45 gives 90, 46 to 135
				// gives 180, 136 to 224 gives 270, and anything else gives 0. The unknown value -1
				// falls in the first branch and gets 90.
				if(mLastOrientation > 325 || mLastOrientation <= 45){
					matrix.setRotate(90);
				}else if(mLastOrientation > 45 && mLastOrientation <= 135){
					matrix.setRotate(180);
				}else if(mLastOrientation > 135 && mLastOrientation < 225){
					matrix.setRotate(270);
				} else {
					matrix.setRotate(0);
				}
				Bitmap rotaBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);  
				if(rotaBitmap != null) 
				{
					// buffer is cleared only once a rotated bitmap exists, so a failed decode
					// leaves the bytes in place for another attempt.
					buffer = null;
					ret = mListener.onSaveBitmap(rotaBitmap);
				}
			}		
		}		
		
		return ret;
	}
	
	public void restart()
	{
		// Resumes preview after a single-mode capture. Does nothing if preview is already running
		// or no camera is open.
		if(!isPreview && (mCamera != null)){
			mCamera.startPreview();
			isPreview = true;
		}
	}
	
	public void focus()
	{
		if(supportAutoFocus(mContext) && (mCamera != null))
		{
			mCamera.autoFocus(autoFocusCallback);  
		}
	}
	
	AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {  
		
        public void onAutoFocus(boolean success, Camera camera) 
        {  

        }  
    };
    
    /**
     * Converts a Surface rotation to a display orientation in degrees: ROTATION_0 gives 90,
     * ROTATION_270 gives 180, and any other value gives 0.
     */
    public int getOriention(int rotation)
    {
    	int degree = 0;
    	if(rotation == Surface.ROTATION_0){
    		degree = 90;
    	}else if(rotation == Surface.ROTATION_270){
    		degree = 180;
    	}
    	
    	return degree;
    } 
	
}

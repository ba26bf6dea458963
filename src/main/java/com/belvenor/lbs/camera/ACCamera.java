/*
 * Runs a full-screen portrait camera screen that takes one or more photos, saves each as a rotated
 * JPEG at half resolution in a folder on external storage, and returns the accepted paths to the
 * caller. The surface callbacks and onResume open and configure the camera. The Take button starts
 * autofocus, whose callback calls takePicture, and jpegCallback saves the image, stops the preview
 * and shows the Resume, Retake and OK buttons. imgFullPath holds the latest shot until Resume or
 * OK adds it to mImagesPath or Retake deletes it, and Cancel or Back deletes the files still
 * tracked.
 */
package com.belvenor.lbs.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.belvenor.lbs.Config;
import com.belvenor.lbs.R;
import com.belvenor.lbs.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ACCamera extends Activity implements SurfaceHolder.Callback,View.OnClickListener{
	private String TAG = "photos.example";
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;
	private String folderPath;	//存放照片的文件夹
	/**
	 * Passed to Bitmap.compress as the JPEG quality, on its 0 to 100 scale.
	 */
	private int mQulity = 90;//相片质量
	private LinearLayout mImagesView;	//相片列表容器
	private ImageView mPreview;	//用户最新拍照成功后，预览图片
	/**
	 * Filled by Resume and OK, and shortened when a thumbnail is tapped; joined by Utils.list2str
	 * into the "data" result extra.
	 */
	private List<String> mImagesPath = new ArrayList<String>();	//相片绝对路径列表
	/**
	 * Set by surfaceChanged after it configures the camera; takePicture does nothing while it is
	 * false.
	 */
	private boolean isPreview = false;	//预览模式
	/**
	 * Stays empty until the first successful save; after that it names the shot awaiting Resume,
	 * OK or Retake.
	 */
	private String imgFullPath = "";	//用户最新拍照成功后，的图片绝对路径

	private View btns;	//容器
	private View layoutFlash;	//字容器
	private Button btnResume;	//继续
	private Button btnRetake;	//重新
	private Button btnOK;	//完成
	private Button btnCancel;	//取消
	private Button btnTake;	//拍照
	private Button btnFlashMode;
	private Button btnFlashAuto;
	private Button btnFlashOn;
	private Button btnFlashOff;
	
	private Bitmap mPreviewBitmap;
	
	/**
	 * When false, Resume is hidden, so a single shot can only be accepted with OK, retaken or
	 * cancelled.
	 */
	private Boolean mIsMulti = true;	//是否支持连拍
	/**
	 * Resume compares the list size against this after adding the current shot, so at most this
	 * many paths come back through Resume.
	 */
	private int maxPhotos = 5;
	private int intScreenX;
	private int intScreenY;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//去掉应用程序标题
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// requestWindowFeature has to be called before setContentView, or Android throws when the
		// window is created.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//去掉Activity上面的状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera);
		
		// The early return skips registering the surface callback and the button listeners, so
		// without storage the screen shows the layout but nothing responds.
		if (!Utils.checkSDCard()) {
			Utils.showToast(this, getString(R.string.camera_str_err_nosd), true);
			return;
		}


		// The trailing slash lets the timestamped file name be appended directly when a shot is
		// saved.
		folderPath = Environment.getExternalStorageDirectory().toString() + "/" + "WRU" + "/";
		
		//计算屏幕大小
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		intScreenX = dm.widthPixels; //获取屏幕宽
		intScreenY = dm.heightPixels; //获取屏幕高
		
		Intent _intent = getIntent();
		Bundle _bundle = _intent.getExtras();
		if (_bundle != null) {
			// get() is checked first so that a missing key keeps the default instead of getBoolean
			// or getInt returning false or 0.
			if (_bundle.get("isMulti")!= null) {
				mIsMulti = _bundle.getBoolean("isMulti");
			}
			if (_bundle.get("maxPhotos") != null) {
				maxPhotos = _bundle.getInt("maxPhotos");
			}
		}

		//设置屏幕方向，默认竖屏
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		//取得截取的图像
		mPreview = (ImageView)findViewById(R.id.preview);
		
		//取LinearLayout在xml camera对应的文件
		mImagesView = (LinearLayout)findViewById(R.id.images);
		
		//取得SurfaceView在xml camera对应的文件
		mSurfaceView = (SurfaceView)findViewById(R.id.mSurfaceView1);
		mSurfaceHolder = mSurfaceView.getHolder();//取得SurfaceHolder对象 
		mSurfaceHolder.addCallback(this);//绑定接口
		// Older Android versions need push buffers for a camera preview surface; later versions
		// ignore this setting.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//设置类型为后台缓冲
		
		//相片按钮容器
		btns = findViewById(R.id.btns);
		//闪光灯按钮容器
		layoutFlash = findViewById(R.id.layoutFlash);
		
		//初始化所有按钮，并绑定事件
		btnResume = (Button)findViewById(R.id.btnResume);
		if (!mIsMulti) {
			btnResume.setVisibility(View.GONE);
		}
		btnRetake = (Button)findViewById(R.id.btnRetake);
		btnOK = (Button)findViewById(R.id.btnOK);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnTake = (Button)findViewById(R.id.btnTake);
		btnFlashMode = (Button)findViewById(R.id.btnFlashMode);
		btnFlashAuto = (Button)findViewById(R.id.btnFlashAuto);
		btnFlashOn = (Button)findViewById(R.id.btnFlashOn);
		btnFlashOff = (Button)findViewById(R.id.btnFlashOff);
		

		btnResume.setOnClickListener(this);
		btnRetake.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnTake.setOnClickListener(this);
		btnFlashMode.setOnClickListener(this);
		btnFlashAuto.setOnClickListener(this);
		btnFlashOn.setOnClickListener(this);
		btnFlashOff.setOnClickListener(this);
	}
	
	/** 对焦回调，对焦后自动拍照 */
	private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();

		/**
		 * Both branches shoot, so a failed focus still takes the picture, just possibly out of
		 * focus.
		 */
		private final class AutoFocusCallback implements Camera.AutoFocusCallback {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if (success) {
					takePicture();
				}else {
					takePicture();
				}
			}
		}
	
    /** Handles data for raw picture */
    private PictureCallback rawCallback = new PictureCallback() 
    {
		public void onPictureTaken(byte[] _data, Camera _camera) {}
    };
    
	/** 快门回调，在拍照时做点声音啊，提示什么的，避开... */
    private ShutterCallback shutterCallback = new ShutterCallback() 
    {
        public void onShutter() {}
    };
	
	/**
	 * onClick hid the Take button before focusing, so a failure here shows it again to let the
	 * user retry.
	 */
	private void takePicture() {
			if (mCamera != null && isPreview) {
				try {
					mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
				} catch (Exception e) {
					e.printStackTrace();
					btnTake.setVisibility(View.VISIBLE);
				}
			}
	}
    
    /** 拍照完成的回调 */
    private PictureCallback jpegCallback  = new PictureCallback()
    {
		@Override
		public void onPictureTaken(byte[] _data, Camera _camera) 
		{			
			//得到相片
			if(_data != null)
			{
				// A sample size of 2 halves both sides, so a 1280x960 JPEG decodes to a 640x480
				// bitmap with a quarter of the memory; inTempStorage gives the decoder a
				// 204800-byte scratch buffer.
				BitmapFactory.Options mOptions = new BitmapFactory.Options();
				mOptions.inSampleSize = 2;
				mOptions.inTempStorage = new byte[100*2048]; 
				Bitmap bmOrg = BitmapFactory.decodeByteArray(_data, 0, _data.length,mOptions); 
				if(bmOrg != null) {
					int width = bmOrg.getWidth(); 
					int height = bmOrg.getHeight(); 
					Matrix matrix = new Matrix(); 
					// The sensor delivers landscape frames, so a 90 degree turn makes a 640x480
					// bitmap 480x640 to match the portrait screen.
					matrix.postRotate(90); 
					//旋转Bitmap，并生成新的Bitmap 
					Bitmap bm = Bitmap.createBitmap(bmOrg, 0, 0, width, height, matrix,true); 
					if (bm != null) {
						// The original is recycled only once the rotated copy exists, so a failed
						// rotation leaves nothing half-freed.
						bmOrg.recycle();

						//判断如果路径不存在则创建
						File file = new File(folderPath);
						if (!file.exists()) 
						{
							file.mkdirs();
						}	
						
						// The name has one-second resolution, so two saves within the same second
						// get the same path and the second file replaces the first.
						String strPicName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".jpg";
						imgFullPath = folderPath + strPicName;
						
						//保存相片
						File myCaptureFile = new File(imgFullPath);
						try
						{
							BufferedOutputStream bos;
							
							// The inner finally closes the stream even if compress throws; the
							// outer catch then restarts the preview.
							bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
							try {
								bm.compress(Bitmap.CompressFormat.JPEG, mQulity, bos);
								bos.flush();
							} finally {
								bos.close();
							}
							//关闭捕获之后就停止预览，直到下一次拍照
							mCamera.stopPreview();
							
							//设置提示
							btns.setVisibility(View.VISIBLE);
							//说明 这个时候出现了俩个按钮了
							
							//释放回收图片
							if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()) {
								mPreviewBitmap.recycle();
							}
							
							// The preview shows a fresh decode of the saved file because the
							// rotated bitmap bm is recycled in the finally block below.
							mPreviewBitmap=BitmapFactory.decodeFile(imgFullPath);
							mPreview.setImageBitmap(mPreviewBitmap);
							mPreview.setVisibility(View.VISIBLE);
							
						} catch(Exception e) {
							// On a save failure imgFullPath already names the unwritten file; the
							// preview restarts and Take reappears so another shot can be taken.
							Utils.log(4,e.toString());
							try {
								mCamera.startPreview();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							btnTake.setVisibility(View.VISIBLE);
							
						} finally {
							//释放回收图片
							bm.recycle();
						}
					}
				}
			}
		}
    };
    
		@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			Utils.log(2,"surfaceChanged w:" + w + ",h:" + h);
			if(mCamera != null)
			{
				// The preview is stopped before the preview size is changed, since Android rejects
				// a new preview size while previewing.
				if (isPreview) {
					mCamera.stopPreview();
				}
				Camera.Parameters parameters = mCamera.getParameters();
				List<Camera.Size> pictureSizes = SupportedSizesReflect.getSupportedPictureSizes(parameters);
				List<Camera.Size> previewSizes = SupportedSizesReflect.getSupportedPreviewSizes(parameters);
				parameters.setPictureFormat(256); // JPEG
				if (pictureSizes != null && pictureSizes.size() > 0) {
					// Falls back to the first listed size when no size has a long side of 1280 or
					// less.
					Camera.Size pictureSize = pictureSizes.get(0);
					int maxSize = 1280;
					//取第一个长边不超过maxSize的尺寸
					if (maxSize > 0) {
						for (Camera.Size size : pictureSizes) {
							Utils.log(2, "支持的图片尺寸:" + size.width + "," + size.height);
							// Takes the first match in list order, not the largest: for 2592x1944,
							// 1600x1200, 1280x960, 640x480 it picks 1280x960.
							if (Math.max(size.width, size.height) <= maxSize) {
								pictureSize = size;
								break;
							}
						}
					}
					// Screen height is passed as the target width and screen width as the target
					// height, so a portrait screen yields a landscape ratio comparable with the
					// camera's sizes.
					Camera.Size previewSize = getOptimalPreviewSize(previewSizes, Config.SCREEN_HEIGHT, Config.SCREEN_WIDTH);
					if (previewSize == null) {
						// This return is reached only when the preview size list is null; it skips
						// setParameters, startPreview and setting isPreview.
						return;
					}
					parameters.setPreviewSize(previewSize.width, previewSize.height);
					parameters.setPictureSize(pictureSize.width, pictureSize.height);
				}
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
					// Every surface change resets the flash to auto by writing the raw
					// "flash-mode" parameter.
					parameters.set("flash-mode", "auto");
				}
				try {
					mCamera.setParameters(parameters);
					mCamera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// isPreview becomes true even when setParameters or startPreview threw, because
				// both exceptions are only printed.
				isPreview = true;
			}
		}

		/** 选取宽高比接近w/h且高度最接近h的预览尺寸，没有比例相符的则只按高度选取 */
		private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
			// Example: for target 1280x720 (ratio 1.78) and sizes 640x480, 1920x1080 and 1280x720,
			// the first pass skips 640x480 (ratio 1.33) and keeps 1280x720, whose height
			// difference is 0 against 360; ties keep the earlier size because the comparison is
			// strict.
			double targetRatio = (double) w / h;
			if (sizes == null) {
				return null;
			}
			Camera.Size optimalSize = null;
			double minDiff = Double.MAX_VALUE;
			int targetHeight = h;
			for (Camera.Size size : sizes) {
				double ratio = (double) size.width / size.height;
				if (!(Math.abs(ratio - targetRatio) > 0.1) && Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
			// The second pass ignores the ratio and picks the nearest height, so only a null or
			// empty list returns null.
			if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Camera.Size size : sizes) {
					if (Math.abs(size.height - targetHeight) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
			return optimalSize;
		}
			  
		@Override
	public void surfaceCreated(SurfaceHolder holder) {
			Utils.log(2,"surfaceCreated");
			// onResume may already have opened the camera, so it is opened here only if still
			// null; Camera.open throws if another client holds it.
			if (mCamera == null) {
				try {
					mCamera = Camera.open();
				} catch (RuntimeException e) {
					e.printStackTrace();
					return;
				}
			}
			
			//针对2.1版本以上做处理
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
				try {
					// Called through reflection so the class still loads on API levels without
					// setDisplayOrientation; 90 turns the preview upright in portrait.
					Method methodSetDisplayOrientation = Camera.class.getMethod("setDisplayOrientation", int.class);
					methodSetDisplayOrientation.invoke(mCamera, 90);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			
			try {
				//设置预览SurfaceHolder
				mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		  
		@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		//停止预览并释放摄像头资源
			try {
				// If onPause already released the camera, mCamera is null here and the resulting
				// exception is caught and printed.
				mCamera.stopPreview();
				// 释放相机资源
				mCamera.release();
				mCamera = null;
				Log.i(TAG, "Surface Destroyed");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPause() {
			// release the camera immediately on pause event
			if (mCamera != null){
				// The camera is released on every pause so that other apps can use it; onResume
				// opens it again.
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			super.onPause();
		}
		
		@Override
		protected void onDestroy()
		{
			super.onDestroy();
			// The last review bitmap is freed here, since jpegCallback recycles only the one it
			// replaces.
			if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()) {
				mPreviewBitmap.recycle();
			}	
		}
		
		@Override
		protected void onResume() {
			try {
				if(mCamera == null){
					// After a pause the surface can still be valid, so no new surfaceCreated
					// arrives; both callbacks are then called directly to reattach the display and
					// restart the preview.
					mCamera = Camera.open();
					if (mSurfaceHolder != null && mSurfaceHolder.getSurface() != null && mSurfaceHolder.getSurface().isValid()) {
						surfaceCreated(mSurfaceHolder);
						surfaceChanged(mSurfaceHolder, PixelFormat.UNKNOWN, mSurfaceView.getWidth(), mSurfaceView.getHeight());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onResume();
		}
		  
		public void onClick(View v) {
			int btnId = v.getId();
			switch (btnId) {
			case R.id.btnResume:
				// With maxPhotos 5, the fifth Resume makes the size 5, which is not below 5, so
				// the activity shows a toast and returns all five paths.
				mImagesPath.add(imgFullPath);
				//生成预览图
				setSrc(imgFullPath);
				
				//如果图片小于最大数
				if (mImagesPath.size() < maxPhotos) {
					//设置提示
					btns.setVisibility(View.GONE);
					
					// 重新预览
					try {
						mCamera.startPreview();
					} catch (Exception e) {
						e.printStackTrace();
					}
					btnTake.setVisibility(View.VISIBLE);
					
				}
				//如果超过最大上传数目
				else {
					Utils.showToast(this, getString(R.string.ac_shuoshuo_photo_error_toomany), true);
					
					// The result is the launching Intent with the joined paths added under "data".
					Intent intent = getIntent();
					intent.putExtra("data", Utils.list2str(mImagesPath));
					setResult(RESULT_OK, intent);
					finish();
				}
				mPreview.setVisibility(View.GONE);
				break;
			case R.id.btnOK:
				// OK is reachable only while the review buttons are shown, so imgFullPath names
				// the shot just saved.
				mImagesPath.add(imgFullPath);
				//结束程序，返回数据
				Intent intent = getIntent();
				intent.putExtra("data", Utils.list2str(mImagesPath));
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.btnRetake:
				//设置提示
				btns.setVisibility(View.GONE);
				
				//删除刚刚拍的照片
				Utils.delFile(imgFullPath);
				
				// 重新预览
				try {
					mCamera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
				btnTake.setVisibility(View.VISIBLE);
				
				mPreview.setVisibility(View.GONE);
				break;
			case R.id.btnTake:
				//设置提示
				btnTake.setVisibility(View.GONE);
				//autofocus->takePicture()
				try{
				// Focus completion calls takePicture through mAutoFocusCallback; Take stays hidden
				// meanwhile to block a second tap.
				mCamera.autoFocus(mAutoFocusCallback);
				} catch (Exception e) {
					e.printStackTrace();
					btnTake.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.btnCancel:
				//删除所有拍摄的照片
				_cancel();
				break;
			case R.id.btnFlashMode:
				// Shows or hides the row of flash choices.
				if (layoutFlash.getVisibility() == View.GONE) {
					layoutFlash.setVisibility(View.VISIBLE);
				}else {
					layoutFlash.setVisibility(View.GONE);
				}
				break;
			case R.id.btnFlashOff:
				// The parameter is written only when the API level and camera allow it, but the
				// icon and panel update in every case.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1 && mCamera != null) {
					Parameters _parameters = mCamera.getParameters();
					_parameters.set("flash-mode", "off");
					try {
						mCamera.setParameters(_parameters);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				btnFlashMode.setBackgroundResource(R.drawable.flash_off);
				layoutFlash.setVisibility(View.GONE);
				break;
			case R.id.btnFlashOn:
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1 && mCamera != null) {
					Parameters _parameters = mCamera.getParameters();
					_parameters.set("flash-mode", "on");
					try {
						mCamera.setParameters(_parameters);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				btnFlashMode.setBackgroundResource(R.drawable.flash_on);
				layoutFlash.setVisibility(View.GONE);
				break;
			case R.id.btnFlashAuto:
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1 && mCamera != null) {
					Parameters _parameters = mCamera.getParameters();
					_parameters.set("flash-mode", "auto");
					try {
						mCamera.setParameters(_parameters);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				btnFlashMode.setBackgroundResource(R.drawable.flash_auto);
				layoutFlash.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}

		/**
		 * Each accepted shot gets a 50dp thumbnail decoded from the saved file and stretched with
		 * FIT_XY to fill it.
		 */
		private void setSrc(final String path) {
			ImageView _iv = new ImageView(this);
			Bitmap bm = BitmapFactory.decodeFile(path) ;
			_iv.setLayoutParams(new ViewGroup.LayoutParams(Utils.Dip2Px(50f),Utils.Dip2Px(50f)));
			_iv.setPadding(0, 0, 2, 0);
			_iv.setScaleType(ScaleType.FIT_XY);
			_iv.setImageBitmap(bm);
			
			_iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mImagesView.removeView(v);	//移除预览图
					// List.remove(Object) drops the first equal path only; the file stays on disk
					// and is no longer returned or deleted by cancel.
					mImagesPath.remove(path);	//移除路径列表
				}
			});
			
			mImagesView.addView(_iv);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// After _cancel finishes the activity, super still handles Back as usual.
				_cancel();
			}

			return super.onKeyDown(keyCode, event);
		}
		
		/**
		 * Deletes the listed paths and the shot still waiting on Resume, OK or Retake.
		 */
		private void _cancel() {
			// 删除所有拍摄的照片
			for (int i = 0; i < mImagesPath.size(); i++) {
				// Only paths still in the list are deleted, so files whose thumbnails were tapped
				// away stay on disk.
				Utils.delFile(mImagesPath.get(i));
			}
			Utils.delFile(imgFullPath);
			// RESULT_CANCELED carries no data, so the caller gets no paths.
			setResult(RESULT_CANCELED);
			finish();
		}
}

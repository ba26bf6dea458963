/*
 * Runs the first registration step, where the user can set a logo through the UserLogo view and a
 * square cover picture, then submit. A cover comes from the camera or the gallery and goes through
 * a crop screen. The cropped bitmap is written as a JPEG on external storage and shown in a
 * screen-wide square. onActivityResult drives that chain by request code: 109 for the camera, 110
 * for the gallery and 111 for the crop, with other codes forwarded to the logo view. Submitting
 * uploads the cover file if there is one, then posts the returned value to the server and moves on
 * to ACRegStep2 when the reply code is 1. Two translate animations restart each other, so a hint
 * arrow bounces while the screen is shown.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.belvenor.lbs.camera.ACCamera;
import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.control.UserLogo;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.ImageTool;
import com.belvenor.lbs.util.Utils;
import com.belvenor.lbs.util.crop.CropImage;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Acts as the click listener for both the submit button and the cover button, telling them apart
 * by view id in onClick.
 */
public class ACRegStep1 extends Activity implements View.OnClickListener {

	private Button mBtnCover;
	private LinearLayout mSpaceCover;
	private UserLogo mBtnLogo;
	private Http mHttp;
	
	/**
	 * The bitmap currently used as the cover area's background. setCover replaces it and onDestroy
	 * recycles it.
	 */
	private Bitmap mBm;
	
	private boolean mIsFirst = true;
	/**
	 * The local file of the cropped cover. When it is empty or null, submit posts an empty cover
	 * without uploading.
	 */
	private String mCoverPath;
	private ImageView help_tip;

	/**
	 * The folder for cropped cover files. doPickPhotoAction sets it before the camera or gallery
	 * is opened, and saveCropFile needs it.
	 */
	private String folderPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_reg_step1);
		init();
		render();
		events();
	}

	private void init() {
		mHttp = new Http(this);
		
		mBtnLogo = (UserLogo)findViewById(R.id.btnLogo);
		mBtnLogo.setHttp(mHttp);
		
		mBtnCover = (Button)findViewById(R.id.btnCover);
		mSpaceCover = (LinearLayout)findViewById(R.id.space_cover);
		// A square whose side is the screen width, which matches the crop output size set in
		// getCropImageIntent.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Config.SCREEN_WIDTH, Config.SCREEN_WIDTH);
		mSpaceCover.setLayoutParams(lp);
		
		help_tip = (ImageView)findViewById(R.id.help_tip);
		help_tip.setImageResource(R.drawable.arrow_uploadlogo);
	}
	
	private void render() {
		
	}
	
	private void events() {
		Button btnFabu = (Button)findViewById(R.id.btnFabu);
		btnFabu.setOnClickListener(this);
		mBtnCover.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The logo view releases its own resources before this screen's cover bitmap is recycled.
		mBtnLogo.onDestroy();
		if(mBm != null && mBm.isRecycled() == false) {
			mBm.recycle();
		}
		mBm = null;
	}
	
	@Override
	protected void onResume() {
		// An exception from super.onResume is logged and swallowed, so the analytics call and the
		// hint animation still start.
		try {
			super.onResume();
		} catch (Exception e) {
			Utils.log(Log.INFO, "wru error: " + e.toString());
		}
		MobclickAgent.onResume(this);
		setImageAnimation(help_tip);
	}
	
	private void setImageAnimation(final View v) {
		// Moves the view from 1.2 of its own width right and 0 down to 1.0 width right and 0.2 of
		// its height down, over 400 ms. When it ends, the reverse animation starts, so the arrow
		// keeps bouncing.
		TranslateAnimation am = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, 1.2f, 
			TranslateAnimation.RELATIVE_TO_SELF, 1, 
			TranslateAnimation.RELATIVE_TO_SELF, 0, 
			TranslateAnimation.RELATIVE_TO_SELF, 0.2f
		);
		am.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				help_tip.clearAnimation();
				setImageBackAnimation(help_tip);
			}
		});
		
		am.setDuration(400);
		am.setRepeatCount(0);
		
		v.setAnimation(am);
		am.startNow();
		// The arrow becomes visible only once the first bounce has started.
		v.setVisibility(View.VISIBLE);
	}
	
	private void setImageBackAnimation(final View v) {
		// The reverse path runs over 600 ms and ends at the starting offset of setImageAnimation,
		// which it then restarts.
		TranslateAnimation am = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, 1f, 
			TranslateAnimation.RELATIVE_TO_SELF, 1.2f, 
			TranslateAnimation.RELATIVE_TO_SELF, 0.2f, 
			TranslateAnimation.RELATIVE_TO_SELF, 0
		);
		am.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				help_tip.clearAnimation();
				setImageAnimation(help_tip);
			}
		});
		
		am.setDuration(600);
		am.setRepeatCount(0);
		
		v.setAnimation(am);
		am.startNow();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	// 返回键退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean finished = false;
		// The back key is always consumed here by returning true. The activity closes only if the
		// user confirms with OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new MyAlertDialog.Builder(this)
			.setIcon(R.drawable.icon_small)
			.setTitle(R.string.main_exit)
			.setMessage(getString(R.string.main_exit_body))
			.setNegativeButton(getString(R.string.main_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton(getString(R.string.main_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.create().show();
			finished = true;
		} else {
			finished = super.onKeyDown(keyCode, event);
		}
		return finished;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnFabu:
			MobclickAgent.onEvent(this, "reg_step_2");
			
			// With a cover, the file is uploaded first, and save runs only from the upload
			// callback with the first returned string.
			if(TextUtils.isEmpty(mCoverPath) == false) {
				ArrayList<String> srcs = new ArrayList<String>();
				srcs.add(mCoverPath);
				Utils.showLoading(this);
				mHttp.upload(srcs, true, false, new Http.UploadCallback() {
					@Override
					public void onLoaded(ArrayList<String> obj) {
						// An empty result list means the upload failed. The spinner is hidden, a
						// toast is shown, and the user stays on this step.
						if(obj.size() == 0) {
							Utils.hideLoading();
							Utils.showToast(ACRegStep1.this, getString(R.string.ac_my_upload_error));
						} else {
							save(obj.get(0));
						}
					}
				});
			} else {
				// Without a cover, registration goes ahead with an empty cover value and no
				// upload.
				save("");
			}
			break;
		case R.id.btnCover:
			doPickPhotoAction();
			break;
		}
	}

	private void save(String cover) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "registerStep1"));
		params.add(new BasicNameValuePair("userId", Config.user_id + ""));
		params.add(new BasicNameValuePair("cover", cover));
		mHttp.post(params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				if(r != null) {
					try {
						int code = r.getInt("code");
						// Only reply code 1 advances to step two. Other codes, a null reply or a
						// parse error leave the user here with no message.
						switch(code) {
						case 1:
							Intent it = new Intent(ACRegStep1.this, ACRegStep2.class);
							startActivity(it);
							finish();
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancel, are ignored for every request code,
		// including those that belong to the logo view.
		switch(resultCode) {
		case RESULT_OK:
			switch(requestCode) {
			case 111: {// 裁剪完成
				MobclickAgent.onEvent(this, "reg_step_2_cover");
				
				// The crop screen returns the bitmap under "data" because getCropImageIntent sets
				// return-data to true.
				Bitmap bm = (Bitmap)data.getExtras().get("data");
				String f = saveCropFile(bm);
				if(f != null) {
					setCover(f);
				} else {
					Utils.showToast(this, getString(R.string.ac_my_upload_error));
				}
				break;
			}
			
			case 109: {// 拍完照裁剪
				Bundle bundle = data.getExtras();
				// The camera activity returns a file path string under "data", not a bitmap.
				String path = bundle.getString("data");
				
				// 开始剪裁
				Intent intent = getCropImageIntent(path);
				startActivityForResult(intent, 111);
				break;
			}
				
			case 110:// 选择照片
				// The gallery returns a Uri, which getPath turns into a file path before cropping
				// starts.
				if(data != null) {
					Uri cacheUri = data.getData();
					String imagePath = getPath(cacheUri);
					// 开始剪裁
					Intent intent = getCropImageIntent(imagePath);
					startActivityForResult(intent, 111);
				}
				break;
			default:
				// Request 108 also shows the loading spinner before its result is handed to the
				// logo view. Any other code is forwarded without the spinner.
				if(requestCode == 108) {
					Utils.showLoading(this);
				}
				MobclickAgent.onEvent(this, "reg_step_2_logo");
				mBtnLogo.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void addFirstShuoshuo() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "addShuoShuo"));
		params.add(new BasicNameValuePair("hostId", Config.user_id + ""));
		// Math.random() is in [0,1), so times 26 and truncated gives 0 to 25. For example, 0.5
		// gives 13 and the resource "first_shuoshuo_13".
		int random = (int)(Math.random() * 26);
		int m = this.getResources().getIdentifier("first_shuoshuo_" + random, "string", this.getPackageName());
		params.add(new BasicNameValuePair("body", getString(m)));
		new Http(this).post(params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				if(r != null) {
					try {
						int code = r.getInt("code");
						switch(code) {
						case 1:
							// The local counter goes up only when the server reports success.
							Config.user_shuoshuo_total++;
							finish();
							break;
						}
					} catch (Exception e) {
						Utils.log(Log.INFO, e.toString());
					}
				}
			}
		});
	}

	/**
	 * The previous cover bitmap is recycled once the new one is shown, so only one is kept. If
	 * decoding fails the previous one stays. mCoverPath is set even if decoding fails, and that
	 * path is what gets uploaded.
	 */
	private void setCover(String path) {
		mCoverPath = path;
		
		Bitmap old = mBm;
		mBm = ImageTool.decodeFile(new File(path));
		if(mBm != null) {
			mBm = ImageTool.ImageCrop(mBm);
			if(mBm != null) {
				mSpaceCover.setBackgroundDrawable(new BitmapDrawable(mBm));
			}
		}
		if(mBm == null) {
			mBm = old;
		} else if(old != null && old != mBm && old.isRecycled() == false) {
			old.recycle();
		}
	}
	
	/**
	 * Asks for a 1:1 crop whose output side is the screen width, returned as a bitmap that request
	 * 111 reads.
	 */
	private Intent getCropImageIntent(String photoUrl) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path",photoUrl);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", Config.SCREEN_WIDTH);
		intent.putExtra("outputY", Config.SCREEN_WIDTH);
		intent.putExtra("return-data", true);
		return intent;
	}
	
	private String getPath(Uri uri) {
		String imagePath = "";
        if(uri.toString().indexOf("file://") == 0) {
        	imagePath = uri.getPath();
        	return imagePath;
        }
		String[] projection = { MediaStore.Images.Media.DATA }; 
		Cursor cursor = managedQuery(uri, projection, null, null, null); 
		// A document or cloud provider has no data column: its image is copied instead.
		if(cursor != null && cursor.getCount() > 0) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA); 
			cursor.moveToFirst();
			if(column_index >= 0) imagePath = cursor.getString(column_index);
		}
		if(TextUtils.isEmpty(imagePath)) imagePath = ImageTool.copyToCache(this, uri);
		return imagePath;
	}
	
	private void doPickPhotoAction() {
		// Wrap our context to inflate list items using correct theme
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Utils.showToast(this, this.getString(R.string.setphoto_nosdcard));
			return;
		} else {
			// The folder is the external storage root followed by "/WRU/".
			folderPath = Environment.getExternalStorageDirectory().toString() + "/" + "WRU" + "/";
		}
		final Context dialogContext = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);
		String cancel = this.getString(R.string.setphoto_cancel);
		String[] choices = new String[2];
		choices[0] = this.getString(R.string.setphoto_choices_camera); // 拍照
		choices[1] = this.getString(R.string.setphoto_choices_gallery); // 从相册中选择
		final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choices);

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				dialogContext);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.setTitle(this.getString(R.string.setphoto_title));
		// Passing -1 means no item starts selected. Tapping item 0 opens the camera and item 1
		// opens the gallery, each after the dialog is dismissed.
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0: {
							// 用户点击了从照相机获取
							doTakePhoto();
							break;
						}
						case 1: {
							// 从相册中去获取
							doPickPhotoFromGallery();
							break;
						}
						}
					}
				});
		builder.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel fires the empty cancel listener, and dismiss closes the dialog.
						dialog.cancel();
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Writes into folderPath, which doPickPhotoAction sets. Null is returned if the write
	 * failed. The name has one-second resolution, so two crops in the same second write to the
	 * same file. The bitmap is always recycled on the way out.
	 */
	private String saveCropFile(Bitmap bm) {
		// The pattern yields a 14-digit timestamp, so the file name is those digits followed by
		// ".jpg".
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = sdf.format(new Date()) + ".jpg";
		
		String imgFullPath = folderPath + fileName;
		File croppedFile = new File(imgFullPath);
		// The folder is created when it is missing; mkdirs does nothing if it already exists.
		new File(folderPath).mkdirs();
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(
					new FileOutputStream(croppedFile));
			// Quality 100 keeps full JPEG quality for the file that later gets uploaded.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
			imgFullPath = null;
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception ignored) {
				}
			}
			if (!bm.isRecycled()) {
				bm.recycle();
			}
		}
		return imgFullPath;
	}
	
	private void doTakePhoto() {
		Intent intent = new Intent(this, ACCamera.class);
		// Single-picture mode. The result comes back as request 109 with a path under "data".
		intent.putExtra("isMulti", false);
		startActivityForResult(intent, 109);
	}

	private void doPickPhotoFromGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			// The result comes back as request 110. If no app can pick an image, the error is only
			// logged and nothing is shown to the user.
			startActivityForResult(intent, 110);
		} catch (ActivityNotFoundException e) {
			Log.e("photo.example", "ImageInserter:" + e.toString());
		}
	}
	
}

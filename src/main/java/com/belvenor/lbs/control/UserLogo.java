/*
 * An image view that lets the user replace their profile logo or cover: a tap opens a
 * camera-or-gallery dialog, and the chosen picture goes through a square crop. The crop is saved
 * as a JPEG under the WRU folder on external storage, uploaded through the Http object, and the
 * server is then told to store the returned address. The host must call setHttp before any upload
 * and must pass its activity results on to onActivityResult, since request codes 101, 102 and 108
 * drive each step. mMode picks the placeholder, crop size, server method and how the picture is
 * drawn, and mBm holds the shown bitmap until onDestroy recycles it.
 */
package com.belvenor.lbs.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belvenor.lbs.Config;
import com.belvenor.lbs.R;
import com.belvenor.lbs.camera.ACCamera;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.ImageTool;
import com.belvenor.lbs.util.Utils;
import com.belvenor.lbs.util.crop.CropImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLogo extends ImageView {
	/**
	 * Display mode: 1 and 2 change the logo (1 drawn with rounded corners, 2 as a circle), and any
	 * other value changes the cover; 3 is the only other value the code draws.
	 */
	private int mMode = 1;
	private Context mContext;
	/**
	 * folderPath is set only when the pick dialog opens, and saveCropFile builds its file path
	 * from it; logo holds the uploaded address once the server accepts a logo change.
	 */
	private String folderPath, logo;
	private Http mHttp;
	/**
	 * Bitmap decoded after the last successful upload; it is recycled before being replaced and
	 * again in onDestroy.
	 */
	private Bitmap mBm;

	public UserLogo(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The attribute at index 1 of the control styleable sets the mode, or 1 when it is absent,
		// and the typed array is recycled straight after reading it.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.control);
		setMode(a.getInt(1, 1));
		a.recycle();
		// The round placeholder is used for mode 2 and the square one for modes 1 and 3; other
		// values set no placeholder.
		switch (mMode) {
		case 1:
			setImageResource(R.drawable.add_pic);
			break;
			
		case 2:
			setImageResource(R.drawable.add_pic_round);
			break;
			
		case 3:
			setImageResource(R.drawable.add_pic);
			break;
		}
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doPickPhotoAction();
			}
		});
	}

	public void setMode(int mode) {
		this.mMode = mode;
	}

	public void setHttp(Http http) {
		mHttp = http;
	}

	private String getPath(Uri uri) {
		String path = "";
		if (uri.toString().indexOf("file://") == 0) {
			path = uri.getPath();
		} else {
			String[] proj = {MediaStore.Images.Media.DATA};
			Cursor cursor = ((Activity) mContext).managedQuery(uri, proj,
					null, null, null);
			// A document or cloud provider has no data column: its image is copied instead.
			if (cursor == null || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0)
				path = ImageTool.copyToCache(mContext, uri);
			else {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
				// managedQuery leaves the cursor to the activity, so it is closed by hand only
				// below API level 14.
				if (Build.VERSION.SDK_INT < 14)
					cursor.close();
			}
		}
		return path;
	}

	/***
	 * 上传图片并保存为头像或封面
	 */
	private void setSrc(final String path) {
		// The uploader takes a list, so the single path is wrapped in one.
		ArrayList<String> src = new ArrayList<String>();
		src.add(path);
		mHttp.upload(src, true, true,
				new Http.UploadCallback() {
					@Override
					public void onLoaded(final ArrayList<String> dest) {
						// An empty result means no file was stored, so the user sees the upload
						// error and nothing is posted.
						if (dest.size() == 0) {
							Utils.hideLoading();
							Utils.showToast(
									mContext,
									mContext.getString(R.string.ac_my_upload_error));
						} else {
							ArrayList<NameValuePair> mNvp = new ArrayList<NameValuePair>();
							// hostId is the logged-in user's id from Config, turned into text.
							mNvp.add(new BasicNameValuePair("hostId", ""
									+ Config.user_id));
							// Logo modes send setMyLogo with the new address, while the cover goes
							// through setMyInfo, which also carries the current nick, mobile and
							// sex from Config.
							if (mMode == 1 || mMode == 2) {
								mNvp.add(new BasicNameValuePair("method",
										"setMyLogo"));
								mNvp.add(new BasicNameValuePair("logo", dest
										.get(0)));
							} else {
								mNvp.add(new BasicNameValuePair("method",
										"setMyInfo"));
								mNvp.add(new BasicNameValuePair("nick",
										Config.user_nick));
								mNvp.add(new BasicNameValuePair("mobile",
										Config.user_mobile));
								mNvp.add(new BasicNameValuePair("sex",
										"" + Config.user_sex));
								mNvp.add(new BasicNameValuePair("cover", dest
										.get(0)));
							}
							mHttp.post(mNvp, new Http.HttpCallback() {
								@Override
								public void onLoaded(JSONObject jObj) {
									if (jObj != null) {
										try {
											// Code 1 is success; any other code, or a null reply,
											// shows the upload error instead.
											switch (jObj.getInt("code")) {
											case 1:
												// The previous bitmap is freed before the local
												// cropped file is decoded again for display.
												if(mBm != null && !mBm.isRecycled())mBm.recycle();
												mBm = ImageTool
														.decodeFile(new File(
																path));
												switch (mMode) {
												case 1:// 圆角图像
													// If ImageCrop gives null, neither the logo address
													// nor the picture changes.
													mBm = ImageTool
															.ImageCrop(mBm);
													if (mBm != null) {
														setLogo(dest.get(0));
														setImageDrawable(new BitmapDrawable(
																ImageTool.toRoundCorner(mBm)));
													}
													break;
												case 2:// 圆形图像
													mBm = ImageTool
															.ImageCrop(mBm);
													if (mBm != null) {
														setLogo(dest.get(0));
														// A corner radius of half the width turns the square
														// bitmap into a circle, so a 400-pixel-wide bitmap
														// gets a radius of 200.
														setImageDrawable(new BitmapDrawable(
																ImageTool.toRoundCorner(
																		mBm,
																		mBm.getWidth() / 2)));
													}
													break;
												// The cover is drawn as decoded, and logo is left
												// unchanged.
												case 3: // 比例图像
													setImageDrawable(new BitmapDrawable(
															mBm));
													break;
												}
												Utils.hideLoading();
												break;
											default:
												Utils.hideLoading();
												Utils.showToast(
														mContext,
														mContext.getString(R.string.ac_my_upload_error));
												break;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										Utils.hideLoading();
										Utils.showToast(
												mContext,
												mContext.getString(R.string.ac_my_upload_error));
									}
								}
							});
						}
					}
				});
	}

	/***
	 * 获取照片
	 */
	private void doPickPhotoAction() {
		String cancel;
		// Without mounted external storage there is nowhere to save the crop, so only a toast is
		// shown and no dialog opens.
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			Utils.showToast(mContext, mContext.getString(R.string.setphoto_nosdcard));
		} else {
			// saveCropFile later writes into this folder.
			folderPath = Environment.getExternalStorageDirectory().toString()
					+ "/" + "WRU" + "/";
			// The light theme wrapper styles both the dialog and its list rows.
			Context dialogContext = new ContextThemeWrapper(mContext,
					android.R.style.Theme_Light);
			cancel = mContext.getString(R.string.setphoto_cancel);
			String[] choices = new String[2];
			choices[0] = mContext.getString(R.string.setphoto_choices_camera); // 拍照
			choices[1] = mContext.getString(R.string.setphoto_choices_gallery); // 从相册中选择
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					dialogContext, android.R.layout.simple_list_item_1, choices);
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (dialog != null) {
						dialog.cancel();
					}
				}
			});
			builder.setTitle(mContext.getString(R.string.setlogo_title));
			// No item starts checked (-1); a tap dismisses the dialog, and index 0 opens the
			// camera while 1 opens the gallery, matching the order of the choices array.
			builder.setSingleChoiceItems(adapter, -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
							case 0:
								doTakePhoto();// 用户点击了从照相机获取
								break;
							case 1:
								doPickPhotoFromGallery();// 从相册中选取
								break;
							}
						}
					});
			builder.setNegativeButton(cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * Opens the app's own camera for a single photo, whose result comes back under request code
	 * 101.
	 */
	private void doTakePhoto() {
		Intent photo = new Intent(mContext, ACCamera.class);
		photo.putExtra("isMulti", false);
		((Activity) mContext).startActivityForResult(photo,
				101);
	}

	/**
	 * Asks any app that offers images for one, with the result under 102; if no app can handle the
	 * request, the error is only logged.
	 */
	private void doPickPhotoFromGallery() {
		try {
			Intent pic = new Intent(Intent.ACTION_GET_CONTENT, null);
			pic.setType("image/*");
			((Activity) mContext).startActivityForResult(pic,
					102);
		} catch (ActivityNotFoundException e) {
			Utils.log(4, "ImageInserter:" + e.toString());
		}
	}

	/**
	 * The host activity must call this with its results. Camera (101) and gallery (102) results
	 * each start the crop under 108, and the crop's bitmap is then saved and uploaded; other
	 * request codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 101:
			// The camera activity returns the photo's path as a string extra named data.
			Bundle extras = data.getExtras();
			String photoUrl = extras.getString("data");
			Intent cropIntent = getCropImageIntent(photoUrl);
			((Activity) mContext).startActivityForResult(cropIntent,
					108);
			break;
		case 102:
			try {
				Uri uri = data.getData();
				String photoUrl2 = getPath(uri);
				Intent cropIntent2 = getCropImageIntent(photoUrl2);
				((Activity) mContext).startActivityForResult(cropIntent2,
						108);
			} catch (Exception e) {
				Utils.log(4, "wru error: " + e.toString());
			}
			break;
		case 108:
			// Because return-data is set, the crop result carries the bitmap itself in the data
			// extra.
			Bitmap bm = (Bitmap) data.getExtras().get("data");
			try {
				String finalPath = saveCropFile(bm);
				setSrc(finalPath);
			} catch (Exception e) {
				Utils.log(4, e.toString());
			}
			break;
		}
	}

	/**
	 * Builds a square crop request: 1:1 aspect and 400 by 400 output for logos, or the screen
	 * width on both sides for the cover, so a 1080-wide screen gives 1080 by 1080.
	 */
	private Intent getCropImageIntent(String photoUrl) {
		Intent cropIntent = new Intent(mContext, CropImage.class);
		cropIntent.putExtra("image-path", photoUrl);
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		if (mMode == 1 || mMode == 2 ) {
			cropIntent.putExtra("outputX", 400);
			cropIntent.putExtra("outputY", 400);
		} else {
			cropIntent.putExtra("outputX", Config.SCREEN_WIDTH);
			cropIntent.putExtra("outputY", Config.SCREEN_WIDTH);
		}
		cropIntent.putExtra("return-data", true);
		return cropIntent;
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG named by the current time to the second
	 * (yyyyMMddHHmmss plus .jpg) in folderPath and returns that path. The bitmap is recycled in
	 * every case, so the caller must not use it afterwards, and the path is returned even when the
	 * write fails.
	 */
	private String saveCropFile(Bitmap mBitmap) {
		String nDate, imgName, fileName;
		File file = null;
		nDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		imgName = nDate + ".jpg";
		fileName = folderPath + imgName;
		file = new File(fileName);
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file));
			try {
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
			} finally {
				// Closing in finally releases the file even if compress throws.
				bos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!mBitmap.isRecycled())
				mBitmap.recycle();
		}
		return fileName;
	}

	/**
	 * Frees the shown bitmap; the host should call this when it is torn down.
	 */
	public void onDestroy() {
		if(mBm != null && !mBm.isRecycled())mBm.recycle();
		mBm = null;
	}

	/**
	 * Returns null until a logo upload succeeds, because cover uploads never set it.
	 */
	public String getLogo() {
		return logo;
	}

	private void setLogo(String logo) {
		this.logo = logo;
	}

}

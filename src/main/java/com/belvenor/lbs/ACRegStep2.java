/*
 * Second registration screen: it collects optional profile text fields plus a required birthday,
 * posts them to the server, and lets the user fill a row of photo slots. A photo travels from a
 * slot click to a source chooser, then the camera or the gallery, then the cropper. The cropped
 * image is saved as a JPEG on external storage, uploaded, and recorded with an addOrEditPhoto
 * call. mCurImageView and folderPath are set when a slot is clicked and read only when the crop
 * result returns, so that order must hold. URLs of bitmaps put in Cache are kept in mTmpBitmapUrls
 * and recycled in onDestroy; submitting or skipping ends by starting ACSplash and finishing.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.belvenor.lbs.cache.Cache;
import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.cache.ImageManager.ImageCallback;
import com.belvenor.lbs.camera.ACCamera;
import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.io.LocalSettingManager;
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
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ACRegStep2 extends Activity implements OnClickListener{
	private EditText mMark,mNativePlace,mBirthday,mAddress,mProfession,mPurpose,mInterest,
					mCharacter,mHeight,mEducation;
	private Context mContext;
	private Resources mRes;
	private LocalSettingManager sm;
	private LinearLayout mGallery;
	/**
	 * URLs whose bitmaps this screen put into Cache; onDestroy recycles each of them, and setSrc
	 * adds a URL only if it is not already listed.
	 */
	private List<String> mTmpBitmapUrls = new ArrayList<String>();
	/**
	 * Slot that the next cropped photo is uploaded into; set by a slot click before the picker
	 * opens and read in onActivityResult for request 108.
	 */
	private ImageView mCurImageView;
	private InputMethodManager mImm;
	/**
	 * Directory for cropped JPEGs, assigned in doPickPhotoAction, which always runs before
	 * saveCropFile in the pick flow.
	 */
	private String folderPath;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_reg_step2);
		mContext = this;
		mRes = getResources();
		sm = new LocalSettingManager(this);
		mImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		mMark = (EditText)findViewById(R.id.mark);
		mNativePlace = (EditText)findViewById(R.id.nativePlace);
		mBirthday = (EditText)findViewById(R.id.birthday);
		mBirthday.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		mAddress = (EditText)findViewById(R.id.address);
		mProfession = (EditText)findViewById(R.id.profession);
		mPurpose = (EditText)findViewById(R.id.purpose);
		mInterest = (EditText)findViewById(R.id.interest);
		mCharacter = (EditText)findViewById(R.id.character);
		mHeight = (EditText)findViewById(R.id.height);
		mEducation = (EditText)findViewById(R.id.education);
		
		findViewById(R.id.btnFabu).setOnClickListener(this);
		findViewById(R.id.btnSkip).setOnClickListener(this);
		findViewById(R.id.btnDemo).setOnClickListener(this);
		
		mGallery = (LinearLayout)findViewById(R.id.gallery);
		// Touching the scroll area hides the keyboard; returning false leaves the touch to scroll
		// normally.
		findViewById(R.id.rootScroll).setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(getCurrentFocus()!=null)
					mImm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
				return false;
			}
		});
		final Date date = new Date();
		// The picker opens on 1991 with today's month and day; Date.getMonth is zero-based,
		// matching DatePickerDialog.
		mYear = 1991;
		mMonth = date.getMonth();
		mDay = date.getDate();
		// One empty 80dp slot per allowed photo; setMargins takes pixels, so the gap is 2px rather
		// than 2dp.
		for(int i=0;i<Config.SPACE_MAX_PHOTOS;i++){
	    	final ImageView iv = new ImageView(this);
		    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.Dip2Px(80),Utils.Dip2Px(80));
		    lp.setMargins(0, 0, 2, 0);
	    	iv.setBackgroundResource(R.drawable.add_pic);
			mGallery.addView(iv,lp);
			iv.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					mCurImageView = (ImageView)v;
					doPickPhotoAction();
				}
			});
	    }
	}
	private static final int DATE_DIALOG_ID = 0;
	private int mYear;
    private int mMonth;
    private int mDay;
	/**
	 * Creates the birthday picker from the current mYear/mMonth/mDay; an IllegalArgumentException
	 * from the dialog, or any other id, yields null.
	 */
	protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
        	try{
        		return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        	}catch(IllegalArgumentException e){
        		Utils.log(1, "ACRegStep2 IllegalArgumentException: "+e.toString());
        	}
        }
        return null;
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		for(int i=0;i<mTmpBitmapUrls.size();i++)
			Cache.recycle(mTmpBitmapUrls.get(i));
	}
	/**
	 * Stores the chosen date and writes it into the birthday field, so saveInfo sees it as
	 * non-empty.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateBirthday();
            }
        };

	/**
	 * Umeng session tracking needs onResume and onPause calls paired on every screen.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Consumes the back key so the screen closes only when the user confirms; cancel leaves it
	 * open.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			new MyAlertDialog.Builder(this)
			.setIcon(R.drawable.icon_small)
			.setTitle(R.string.main_exit)
			.setMessage(getString(R.string.main_exit_body))
			.setNegativeButton(getString(R.string.main_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			})
			.setPositiveButton(getString(R.string.main_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * monthOfYear is zero-based, so one is added, and no zero padding is applied: 1991, month 0,
	 * day 5 becomes "1991-1-5".
	 */
	private void updateBirthday(){
		 mBirthday.setText(
	                new StringBuilder()
	                .append(mYear).append("-")
	                .append(mMonth + 1).append("-")
	                .append(mDay));
	}
	/**
	 * Submit saves the profile, skip goes straight to ACSplash, and the demo button opens
	 * ACUserInfo for the current user id as a string.
	 */
	public void onClick(View v) {
		Intent _intent;
		switch(v.getId()){
		case R.id.btnFabu:
			MobclickAgent.onEvent(this, "reg_step_3");
			saveInfo();
			break;
		case R.id.btnSkip:
			MobclickAgent.onEvent(this, "reg_step_3");
			MobclickAgent.onEvent(this, "reg_step_3_skip");
			_next();
			break;
		case R.id.btnDemo:
			_intent = new Intent(this,ACUserInfo.class);
			_intent.putExtra("userId", ""+Config.user_id);
			startActivity(_intent);
			break;
		}
	}
	/**
	 * With an empty birthday only a toast is shown and nothing is sent. Otherwise every field is
	 * posted as setMyExtraInfo. Code 0 shows a retry toast and code 1 opens the follow-up dialog.
	 * A null reply or any other code does nothing, and a parse error is only logged.
	 */
	private void saveInfo(){
		if(TextUtils.isEmpty(mBirthday.getText().toString()))
			Utils.showToast(this, "请填写出生日期");
		else{
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method","setMyExtraInfo"));
			params.add(new BasicNameValuePair("hostId",""+Config.user_id));
			params.add(new BasicNameValuePair("mark",mMark.getText().toString()));
			params.add(new BasicNameValuePair("birthday",mBirthday.getText().toString()));
			params.add(new BasicNameValuePair("nativePlace",mNativePlace.getText().toString()));
			params.add(new BasicNameValuePair("address",mAddress.getText().toString()));
			params.add(new BasicNameValuePair("profession",mProfession.getText().toString()));
			params.add(new BasicNameValuePair("purpose",mPurpose.getText().toString()));
			params.add(new BasicNameValuePair("interest",mInterest.getText().toString()));
			params.add(new BasicNameValuePair("character",mCharacter.getText().toString()));
			params.add(new BasicNameValuePair("height",mHeight.getText().toString()));
			params.add(new BasicNameValuePair("education",mEducation.getText().toString()));
			Utils.showLoading(mContext);
			new Http(this).post(params, new Http.HttpCallback(){
				public void onLoaded(JSONObject r) {
					if(r!=null){
						try{
							switch(r.getInt("code")){
							case 0:
								Utils.showToast(ACRegStep2.this, "服务器忙操作失败，请重试一下");
								break;
							case 1:
								showDialog();
								break;
							}
						}catch(Exception e){
							Utils.log(4,e.toString());
						}
					}
				}
			});
		}
	}
	/**
	 * The dialog cannot be cancelled, so the user must pick a button. Both buttons first call
	 * _next, which starts ACSplash and finishes. They then start ACFriendInfo or ACBindLover,
	 * which is launched after ACSplash and so opens on top of it.
	 */
	private void showDialog(){
		MyAlertDialog.Builder _dialog = new MyAlertDialog.Builder(this);
		_dialog.setIcon(R.drawable.icon_small);
		_dialog.setTitle(R.string.ac_my_profile_reg_step_2_dialog_title);
		_dialog.setMessage(getString(R.string.ac_my_profile_reg_step_2_dialog_body));
		_dialog.setNegativeButton(getString(R.string.ac_my_profile_reg_step_2_dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				_next();
				Intent it = new Intent(ACRegStep2.this,ACFriendInfo.class);
				startActivity(it);
			}
		})
		.setPositiveButton(getString(R.string.ac_my_profile_reg_step_2_dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_next();
				Intent it = new Intent(ACRegStep2.this,ACBindLover.class);
				startActivity(it);
			}
		});
		MyAlertDialog alertDialog = _dialog.create();
		alertDialog.setCancelable(false);
		alertDialog.show();	
	}
	private void _next(){
		Intent it = new Intent(this,ACSplash.class);
		startActivity(it);
		finish();
	}
	/**
	 * Builds one slot per entry of pics. Each entry is {photo id, image URL} and is stored as the
	 * view tag that setSrc reads back. The loading drawable stays as background until the URL's
	 * bitmap arrives, and a null bitmap leaves it in place.
	 */
	private void fillPhotos(String[][] pics){
		for(int i=0;i<pics.length;i++){
	    	final ImageView iv = new ImageView(this);
	    	iv.setTag(pics[i]);
		    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.Dip2Px(80),Utils.Dip2Px(80));
		    lp.setMargins(0, 0, 2, 0);
	    	iv.setBackgroundDrawable(mRes.getDrawable(R.drawable.loading_big));
	    	iv.setImageResource(R.drawable.add_pic_bg);
	    	iv.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					mCurImageView = (ImageView)v;
		    		doPickPhotoAction();
				}
	    	});
	    	mGallery.addView(iv, lp);
	    	String _imageUrl = pics[i][1];
	    	try{
	    		// A failure while starting the load is only printed; that slot keeps its loading
	    		// background.
	    		ImageManager.setOnLoadDrawable(_imageUrl,false,true,null,new ImageCallback(){
					public void onLoaded(BitmapDrawable image, String url) {
						if(image==null || image.getBitmap()==null)
							return;
						iv.setBackgroundDrawable(image);
					}
					public void onLoadState(int total_size, int cur_size) {}
					public void onProgress(int progress, int max) {}
	    		});
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	}
	/**
	 * Uploads the file at path, then records it with addOrEditPhoto. An untagged slot sends an
	 * empty photoId, while a tagged slot sends its existing id. Only code 1 updates the view. Code
	 * 2 means the slot limit Config.SPACE_MAX_PHOTOS is reached.
	 */
	private void setSrc(final ImageView imageView,final String path){
		if(imageView!=null){
			ArrayList<String> srcs = new ArrayList<String>();
			srcs.add(path);
			final String[] arr;
			if(imageView.getTag()==null)
				arr = new String[]{"",""};
			else
				arr = (String[])imageView.getTag();
			final String photoId = arr[0];
			final String photoUrl = arr[1];
			Utils.showLoading(mContext);
			new Http(this).upload(srcs,true,false,new Http.UploadCallback(){
				public void onLoaded(final ArrayList<String> obj) {
					// An empty list from the upload means no URL came back, so nothing is recorded
					// on the server.
					if(obj.size()==0){
						Utils.hideLoading();
						Utils.showToast(ACRegStep2.this,getString(R.string.ac_my_upload_error));
					}else{
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("method","addOrEditPhoto"));
						params.add(new BasicNameValuePair("hostId",""+Config.user_id));
						params.add(new BasicNameValuePair("photoId",photoId));
						params.add(new BasicNameValuePair("url",obj.get(0)));
						params.add(new BasicNameValuePair("maxPhotos",""+Config.SPACE_MAX_PHOTOS));
						new Http(mContext).post(params, new Http.HttpCallback(){
							public void onLoaded(JSONObject r) {
								if(r!=null){
									try{
										switch(r.getInt("code")){
										case 1:
											// On success the local cropped file is decoded for
											// display instead of downloading the uploaded URL.
											Bitmap bm = ImageTool.decodeFile(new File(path));
											String _imageUrl = obj.get(0);
											// The server's result id is stored with the new URL,
											// so the next upload into this slot sends that id and
											// edits the photo rather than adding one.
											if(r.has("result")){
												String _imageId = r.getString("result");
												String[] tag = { _imageId,_imageUrl };
												imageView.setTag(tag);
											}
											if(!mTmpBitmapUrls.contains(_imageUrl))
												mTmpBitmapUrls.add(_imageUrl);
											Cache.put(_imageUrl,bm);
											imageView.setBackgroundDrawable(new BitmapDrawable(bm));
											imageView.setImageResource(R.drawable.add_pic_bg);
											// The replaced photo's cached bitmap is recycled only
											// after the new one is shown, and only if the slot had
											// a URL.
											if(!TextUtils.isEmpty(photoUrl))
												Cache.recycle(photoUrl);
											Utils.hideLoading();
											break;
										case 2:
											Utils.showToast(ACRegStep2.this, getString(R.string.ac_my_upload_too_many,Config.SPACE_MAX_PHOTOS));
											break;
										}
									}catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});
					}
				}
			});
		}
	}
	/**
	 * Requires mounted external storage, because the cropped file is written there. The choice
	 * list maps index 0 to the camera and index 1 to the gallery.
	 */
	private void doPickPhotoAction() {
		if(!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			Utils.showToast(this, "您的手机需要先安装SD卡以便存储照片");
			return;
		}	
		folderPath=android.os.Environment.getExternalStorageDirectory().toString()+"/"+"WRU"+"/";
		Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
		String 	cancel 		= 	"返回";
		String[] choices;
		choices = new String[] { "拍照","从相册中选择 " };
		ListAdapter adapter 	= 	new ArrayAdapter<String>(dialogContext,android.R.layout.simple_list_item_1, choices);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

			}
		});
		builder.setTitle("请选择图片来源");
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0: {
					doTakePhoto();
				}
					break;
				case 1: {
					doPickPhotoFromGallery();
				}
					break;
				}
			}
		});	
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Request 101 is the in-app camera; its result is forwarded to the cropper in
	 * onActivityResult.
	 */
	private void doTakePhoto() {
		Intent i = new Intent(this,ACCamera.class);i.putExtra("isMulti", false);
		startActivityForResult(i, 101);
	}
	/**
	 * Request 102 is the system content picker; without a matching app the error is only logged
	 * and no dialog follows.
	 */
	private void doPickPhotoFromGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);intent.setType("image/*");
			startActivityForResult(intent, 102);
		} catch (ActivityNotFoundException e) {
			Log.e("devblog.example", "ImageInserter:" + e.toString());
		}
	}
	/**
	 * Only RESULT_OK (-1) is handled. A camera (101) or gallery (102) result is turned into an
	 * image path and sent to the cropper as request 108. The crop result's "data" bitmap is saved
	 * and then uploaded into mCurImageView. Cancelled results are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case -1: {
			switch (requestCode) {
			case 101:
				// The camera screen returns the taken photo's path in its "data" string extra.
				Intent intent = getCropImageIntent(data.getExtras().getString("data"));
				startActivityForResult(intent, 108);
				return;
			case 102:
				Uri uri = data.getData();
				intent = getCropImageIntent(_getPath(uri));
				startActivityForResult(intent, 108);
				return;
			case 108:
				Bundle extras = data.getExtras();
				if (extras != null) {
					// getCropImageIntent sets return-data, so the cropped bitmap comes back in the
					// "data" extra.
					Bitmap bm = (Bitmap) extras.get("data");
					if(bm!=null){
						String _path = saveCropFile(bm);
						if(_path!=null)
							setSrc(mCurImageView,_path);
						else
							Utils.showToast(this,getString(R.string.ac_my_upload_error));
					}
				}
				return;
			}
			break;
		}
		}
	}
	private String _getPath(Uri uri){
		String path;
		if (uri.toString().indexOf("file://")==0){
			path = uri.getPath();
		} else {
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			// A document or cloud provider has no data column: its image is copied instead.
			if (cursor!=null && cursor.getCount()!=0) {
				int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = column_index>=0 ? cursor.getString(column_index) : "";
			}else{
				path = "";
			}
			if (TextUtils.isEmpty(path)) path = ImageTool.copyToCache(this, uri);
		}
		return path;
	}
	/**
	 * The file name is the current time to the second, for example "yyyyMMddHHmmss" gives 14
	 * digits plus ".jpg", so two crops within one second share a name. The bitmap is recycled in
	 * finally whatever the outcome, so callers must not use it afterwards.
	 */
	private String saveCropFile(Bitmap bm) {
		String dirPath = folderPath;
		String fileName = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date()) + ".jpg";
		String imgFullPath = dirPath + fileName;
		File croppedFile = new File(imgFullPath);
		BufferedOutputStream bos = null;
		try {
			// mkdirs creates the directory under external storage on first use; if it already
			// exists the call changes nothing.
			new File(dirPath).mkdirs();
			bos = new BufferedOutputStream(new FileOutputStream(croppedFile));
			if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {//将图片压缩到流中
				imgFullPath = null;
			}
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
			imgFullPath = null;
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!bm.isRecycled()) {
				bm.recycle();
			}
		}
		// Null is returned when the write failed.
		return imgFullPath;
	}
    /**
     * Asks CropImage for a square 1:1 crop scaled to 400x400 pixels. Because return-data is set,
     * the result comes back as a bitmap extra rather than a file.
     */
    public Intent getCropImageIntent(String photoUrl) {
        Intent intent = new Intent(this,CropImage.class);
        intent.putExtra("image-path",photoUrl);
        intent.putExtra("aspectX",1);
        intent.putExtra("aspectY",1);
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);
        intent.putExtra("return-data",true);
        return intent;
    }
}

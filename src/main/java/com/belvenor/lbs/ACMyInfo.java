/*
 * Lets the signed-in user view and edit their extended profile: text fields, a birthday picked
 * from a date dialog, native place, character and education chosen on a list screen, a cover image
 * and a row of profile photos. onCreate wires the views and calls getData, which posts
 * getMyExtraInfo and hands the parsed result to render to fill the form and build the photo row.
 * Tapping a photo slot sets mCurImageView and runs a camera or gallery, then crop, then save, then
 * upload chain through onActivityResult and setSrc. saveInfo posts the edited fields and, on
 * success, opens the profile preview.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.camera.ACCamera;
import com.belvenor.lbs.control.UserLogo;
import com.belvenor.lbs.entity.UserExtraInfo;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.ImageTool;
import com.belvenor.lbs.util.Utils;
import com.belvenor.lbs.util.crop.CropImage;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the publish and preview buttons; the other views get their own
 * anonymous listeners.
 */
public class ACMyInfo extends Activity implements OnClickListener {
	
	/**
	 * Request codes for the three list screens; onActivityResult tells them apart from 108, 109,
	 * 110 and 111, which the photo and cover flows use.
	 */
	private static final int ACTION_SECTION = 200;
	private static final int ACTION_CHARACTER = 201;
	private static final int ACTION_EDUCATION = 202;
	
	private Context mContext;
	private Resources mRes;
	private EditText mMark,
					mBirthday, 
					mAddress, 
					mProfession, 
					mPurpose, 
					mInterest,
					mHeight;
	private TextView mMyphotoTip;
	private Button mNativePlace, mCharacter, mEducation;
	private UserLogo mCover;
	private LinearLayout mGallery;
	private ImageView mCurImageView;
	/**
	 * Bitmaps of photos uploaded from this screen, keyed by their uploaded URL, so a replaced
	 * photo's bitmap can be recycled and all of them can be freed in onDestroy.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Birthday parts as DatePicker uses them: month is zero-based, so July is 6 here and shown as
	 * 7.
	 */
	private int 
	mYear,
	mMonth,
	mDay;
	
	private static final int DATE_DIALOG_ID = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_my_info);
        
        mRes = this.getResources();
        mContext = this;
        
        mMark = (EditText) findViewById(R.id.mark);
        mBirthday = (EditText) findViewById(R.id.birthday);
        // Opens the managed date dialog built in onCreateDialog.
        mBirthday.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}        	
        });
        mMyphotoTip = (TextView) findViewById(R.id.wode_myphoto_tip);
        mAddress = (EditText) findViewById(R.id.address);
        mProfession = (EditText) findViewById(R.id.profession);
        mPurpose = (EditText) findViewById(R.id.purpose);
        mInterest = (EditText) findViewById(R.id.interest);
        mHeight = (EditText) findViewById(R.id.height);
        mNativePlace = (Button) findViewById(R.id.nativePlace);
        // Each list button starts ACExListView with its own "page" value and request code; the
        // reply is handled in onActivityResult.
        mNativePlace.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ACMyInfo.this, ACExListView.class);
				Bundle b = new Bundle();
				b.putInt("page", 1003);
				it.putExtras(b);
				startActivityForResult(it, ACTION_SECTION);
			}        	
        });
        mCharacter = (Button) findViewById(R.id.character);
        mCharacter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ACMyInfo.this, ACExListView.class);
				Bundle b = new Bundle();
				b.putInt("page", 1001);
				it.putExtras(b);
				startActivityForResult(it, ACTION_CHARACTER);
			}        	
        });
        mEducation = (Button) findViewById(R.id.education);
        mEducation.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ACMyInfo.this, ACExListView.class);
				Bundle b = new Bundle();
				b.putInt("page", 1002);
				it.putExtras(b);
				startActivityForResult(it, ACTION_EDUCATION);
			}        	
        });
        findViewById(R.id.btnFabu).setOnClickListener(this);
        findViewById(R.id.btnPreview).setOnClickListener(this);
        
        mGallery = (LinearLayout) findViewById(R.id.gallery);
        
        mCover = (UserLogo) findViewById(R.id.cover);
        mCover.setHttp(new Http(this));
        
        // The form starts empty and is filled only when the server reply arrives.
        getData();
    }
    
	@Override
	protected void onResume() {
		// A failure inside super.onResume is logged rather than thrown, so the analytics session
		// still starts.
		try {
			super.onResume();
		}
		catch (Exception e){
			Utils.log(4, "wru error: " + e.toString());
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume so each visit is counted as one session.
		MobclickAgent.onPause(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    // The dialog is seeded from mYear, mMonth and mDay; if the date picker rejects them, the
	    // error is logged and null is returned, so no dialog appears.
	    Dialog dialog = null;
	    switch (id) {
	        case DATE_DIALOG_ID:
	            try {
		        	dialog = new DatePickerDialog(this,
	                        mDateSetListener,
	                        mYear,
	                        mMonth,
	                        mDay);
	            } catch (IllegalArgumentException  iae) {
	            	Utils.log(1, "ACRegStep2 IllegalArgumentException: " + iae.toString());
	            }
	            break;
	    }
	    return dialog;
	}
	
	/**
	 * Stores the picked date and rewrites the birthday field; the stored parts stay zero-based in
	 * month.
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        
        // Recycles every cached bitmap not yet recycled or collected, so their memory is freed
        // before the activity goes.
        for(String key:imageCache.keySet()) {
        	if (imageCache.get(key).get() != null && !imageCache.get(key).get().isRecycled()) {
        		imageCache.get(key).get().recycle();
        	}
        }
		
		imageCache.clear();
		// Set to null after clearing; the upload callbacks in setSrc check for null because they
		// may arrive after this point.
		imageCache = null;
		
		mCover.onDestroy();
	}
	
    private void updateBirthday() {
    	// Builds "year-month-day" text with no zero padding; picking day 5 of March in a given
    	// year gives month 2 stored and "year-3-5" shown.
    	mBirthday.setText(new StringBuilder()
                		.append(mYear).append("-")
        				.append((mMonth + 1)).append("-")
        				.append(mDay));
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnFabu:
				saveInfo();
				break;
			// Preview shows the profile as saved on the server, so unsaved edits are not in it.
			case R.id.btnPreview:
				Intent _intent = new Intent(this, ACUserInfo.class);
				_intent.putExtra("userId", ""+Config.user_id);
				startActivity(_intent);
				break;
		}
	}
	
	/**
	 * 获取基本信息
	 */
	private void getData() {
		// Requests the extra info of the current user; hostId comes from Config.user_id.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getMyExtraInfo"));
		params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		
		Utils.showLoading(mContext);
		Http _http = new Http(this);
		_http.post(params, new Http.HttpCallback() {

			@Override
			public void onLoaded(JSONObject r) {
				if (r != null) {
					try {
						// Only code 1 renders; any other code, or a null reply, leaves the form
						// empty. A missing or mistyped key throws inside the try, is logged, and
						// render is skipped.
						switch (r.getInt("code")) {
						case 1:
							JSONObject data = r.getJSONObject("result");
							
							UserExtraInfo item = new UserExtraInfo();
							item.setMark(data.getString("mark"));
							item.setBirthday(data.getDouble("birthday"));
							item.setBirthdayType(data.getBoolean("birthdayType"));
							item.setPhotos(data.getString("photos"));
							item.setNativePlace(data.getString("nativePlace"));
							item.setAddress(data.getString("address"));
							item.setProfession(data.getString("profession"));
							item.setPurpose(data.getString("purpose"));
							item.setInterest(data.getString("interest"));
							item.setHonour(data.getString("honour"));
							item.setCover(data.getString("cover"));
							item.setCharacter(data.getString("ch"));
							item.setHeight(data.getInt("he"));
							item.setEducation(data.getString("ed"));
							
							render(item);
							break;
						}
					} catch (Exception e) {
						Utils.log(4, e.toString());
					}
				}
			}		
		});
	}
	
	/**
	 * 绑定数据
	 */
	private void render(UserExtraInfo item) {
		// Fills every form field from the item, builds the photo row with add icons first and
		// existing photos after, and loads the cover image.
		mMark.setText(item.getMark());
		Date date = null;
		/**
		 * 时间戳需要*1000
		 */
		long timestamp = (long) (item.getBirthday() * 1000);
		date = new Date(timestamp);
		// getYear counts from 1900 and getMonth is zero-based, which is why 1900 is added here and
		// 1 is added only when showing the month.
		mYear = date.getYear()+1900;
		mMonth = date.getMonth();
		mDay = date.getDate();
		mBirthday.setText(new StringBuilder(String.valueOf(mYear)).append("-").append(mMonth+1).append("-").append(mDay));
		mAddress.setText(item.getAddress());
		mProfession.setText(item.getProfession());
		mPurpose.setText(item.getPurpose());
		mInterest.setText(item.getInterest());
		mHeight.setText(""+item.getHeight());
		String title = "";
		
		// Native place is stored as comma-separated codes. Each code is looked up in the first
		// SECTION_LIST entry that holds it past position 0; its label is the text starting one
		// character after the code and ending before the next comma. Labels are joined with
		// commas.
		String[] strs = item.getNativePlace().split(",");
		for(String key:strs) {
			for(String list:Config.SECTION_LIST) {
				if (list.indexOf(key) > 0) {
					String v = list.substring(list.indexOf(key)+key.length()+1);
					if (v.indexOf(",") > 0) {
						v = v.substring(0, v.indexOf(","));
					}
					if (TextUtils.isEmpty(title)) {
						title += v;
					} else {
						title += ","+v;
					}
					break;
				}
			}
		}
		// The button keeps its layout text unless a label was found; the tag keeps the raw codes,
		// which saveInfo sends back.
		if (!TextUtils.isEmpty(title)) {
			mNativePlace.setText(title);
			mNativePlace.setTag(item.getNativePlace());
		}
		title = "";

		// Character codes are turned into labels the same way, using CHARACTER_LIST.
		strs = item.getCharacter().split(",");
		for(String key:strs) {
			for(String list:Config.CHARACTER_LIST) {
				if (list.indexOf(key) > 0) {
					String v = list.substring(list.indexOf(key)+key.length()+1);
					if (v.indexOf(",") > 0) {
						v = v.substring(0, v.indexOf(","));
					}
					if (TextUtils.isEmpty(title)) {
						title += v;
					} else {
						title += ","+v;
					}
					break;
				}
			}
		}
		if (!TextUtils.isEmpty(title)) {
			mCharacter.setText(title);
			mCharacter.setTag(item.getCharacter());
		}
		title = "";

		String list = "1:初中及以下,2:高中或相当学历,3:大专,4:本科,5:双学士,6:研究生,7:博士,8:博士后";
		// An education code is matched inside the "code:label" list, and the label runs to the
		// next comma or to the end. For "4" the tail is "本科,5:双学士,..." and is cut to "本科"; for "8"
		// there is no later comma, so the whole "博士后" is kept. An empty code matches nothing.
		if (!TextUtils.isEmpty(item.getEducation()) && list.indexOf(item.getEducation()) >= 0) {
			String v = list.substring(list.indexOf(item.getEducation())+item.getEducation().length()+1);
			if (v.indexOf(",") > 0) {
				v = v.substring(0, v.indexOf(","));
			}
			if (TextUtils.isEmpty(title)) {
				title += v;
			} else {
				title += ","+v;
			}
		}
		if (!TextUtils.isEmpty(title)) {
			mEducation.setText(title);
			mEducation.setTag(item.getEducation());
		}
		
		String[] photos = null;
		// An empty photos string gives zero photos rather than one empty entry.
		if (TextUtils.isEmpty(item.getPhotos())) {
			photos = new String[0];
		} else {
			photos = item.getPhotos().split(",");
		}
		
		mMyphotoTip.setText("↓可以传"+Config.SPACE_MAX_PHOTOS+"张个人照片哦");
		
		/**
		 * 增加照片的图标
		 */
		int i=0;
		// One add icon is appended per free slot: with a limit of 8 and 3 photos, 5 icons are
		// added. Their views carry no tag, which setSrc treats as a new photo.
		for(i=0;i<Config.SPACE_MAX_PHOTOS-photos.length;i++) {
			ImageView iv = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.Dip2Px(80), Utils.Dip2Px(80));
			params.setMargins(0, 0, 2, 0);
			iv.setBackgroundResource(R.drawable.add_pic);
			mGallery.addView(iv, params);
			
			iv.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mCurImageView = (ImageView) v;
					doPickPhotoAction();
				}
			});
		}
		
		// The cover is loaded asynchronously and set only if a bitmap arrives; with no cover URL
		// the default cover drawable is shown.
		try{
			if(!TextUtils.isEmpty(item.getCover())){
				ImageManager.setOnLoadDrawable(item.getCover(), false, true, null, new ImageManager.ImageCallback() {
					@Override
					public void onLoadState(int state, int allSize) {
					}
					
					@Override
					public void onProgress(int allSize, int currentSize) {
					}
					
					@Override
					public void onLoaded(BitmapDrawable image, String url) {
						if (image != null && image.getBitmap() != null) {
							mCover.setImageDrawable(image);
						}
					}
				});
			}else{
				mCover.setImageResource(R.drawable.space_cover);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if (photos.length > 0) {
			String[][] pics = new String[photos.length][2];
			for(i=0;i<photos.length;i++) {
				// Each photo entry is "id_url", split at the first underscore: "12_pic.jpg" gives
				// id "12" and URL "pic.jpg".
				pics[i][0] = photos[i].substring(0, photos[i].indexOf("_"));
				pics[i][1] = photos[i].substring(photos[i].indexOf("_")+1);
			}
			fillPhotos(pics);
		}
	}
	
	/**
	 * 保存基本信息
	 */
	private void saveInfo() {
		// Sends every form field as text. Birthday goes as the shown "year-month-day" string, not
		// as seconds. The list fields send their tags, the codes, or an empty string if none was
		// chosen.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "setMyExtraInfo"));
		params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
		params.add(new BasicNameValuePair("mark", mMark.getText().toString()));
		params.add(new BasicNameValuePair("birthday", mBirthday.getText().toString()));
		params.add(new BasicNameValuePair("address", mAddress.getText().toString()));
		params.add(new BasicNameValuePair("profession", mProfession.getText().toString()));
		params.add(new BasicNameValuePair("purpose", mPurpose.getText().toString()));
		params.add(new BasicNameValuePair("interest", mInterest.getText().toString()));
		params.add(new BasicNameValuePair("height", mHeight.getText().toString()));
		String value = (mNativePlace.getTag() == null) ? "" : mNativePlace.getTag().toString();
		params.add(new BasicNameValuePair("nativePlace", value));
		value = (mCharacter.getTag() == null) ? "" : mCharacter.getTag().toString();
		params.add(new BasicNameValuePair("character", value));
		value = (mEducation.getTag() == null) ? "" : mEducation.getTag().toString();
		params.add(new BasicNameValuePair("education", value));
		
		Utils.showLoading(mContext);
		Http _http = new Http(this);
		_http.post(params, new Http.HttpCallback() {

			@Override
			public void onLoaded(JSONObject r) {
				if (r != null) {
					try {
						// On code 1 a success toast is shown and the preview opens, replacing this
						// screen; any other code leaves the form open.
						switch (r.getInt("code")) {
						case 1:
							Utils.showToast(ACMyInfo.this, getString(R.string.myprofile_info_success));
							Intent _intent = new Intent(ACMyInfo.this, ACUserInfo.class);
							_intent.putExtra("userId", ""+Config.user_id);
							startActivity(_intent);
							finish();
							break;
						}
					} catch (Exception e) {
						Utils.log(4, e.toString());
					}
				}
			}		
		});
	}
	
	private void fillPhotos(String[][] pics) {
		// Each photo view is inserted at index 0, so photos come before the add icons and appear
		// in reverse of their order in pics. The tag holds the {id, url} pair that setSrc reads.
		for(int i=0;i<pics.length;i++) {
			final ImageView iv = new ImageView(this);
			iv.setTag(pics[i]);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.Dip2Px(80), Utils.Dip2Px(80));
			params.setMargins(0, 0, 2, 0);
			// The loading drawable stays as background until the image loads; the add_pic_bg image
			// is drawn over whatever background is set.
			iv.setBackgroundDrawable(mRes.getDrawable(R.drawable.loading_big));
			iv.setImageResource(R.drawable.add_pic_bg);
			iv.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mCurImageView = (ImageView) v;
					doPickPhotoAction();
				}
			});
			mGallery.addView(iv, 0, params);
			
			try{
				// The loaded image replaces the background only if a bitmap arrives; otherwise the
				// loading drawable remains.
				ImageManager.setOnLoadDrawable(pics[i][1], false, true, null, new ImageManager.ImageCallback() {
					@Override
					public void onLoadState(int state, int allSize) {
					}
					
					@Override
					public void onProgress(int allSize, int currentSize) {
					}
					
					@Override
					public void onLoaded(BitmapDrawable image, String url) {
						if (image != null && image.getBitmap() != null) {
							iv.setBackgroundDrawable(image);
						}
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Folder for cropped photos; set in doPickPhotoAction and read by saveCropFile, so a pick must
	 * come before a save.
	 */
	private String folderPath;
	/**
	 * Uploads the file at path, then registers its URL with addOrEditPhoto for the slot shown by
	 * imageView. If imageView is null, only a toast is shown, whose text depends on whether the
	 * API level is at least 14.
	 */
	private void setSrc(final ImageView imageView, final String path) {
		final ArrayList<String> srcs = new ArrayList<String>();
		srcs.add(path);
		if (imageView == null) {
			if (Build.VERSION.SDK_INT >= 14) {
				Utils.showToast(this, getApplicationContext().getString(R.string.crash_4_0), true);
			} else {
				Utils.showToast(this, getApplicationContext().getString(R.string.crash_0), true);
			}
		} else {
			// A slot with no tag is an add icon, so photoId and photoUrl are empty; a filled slot
			// supplies its id, so the server edits that photo instead of adding one.
			String[] arr = (imageView.getTag() == null) ? new String[]{"",""} : (String[])imageView.getTag();
			final String photoId = arr[0];
			final String photoUrl = arr[1];
			
			Utils.showLoading(mContext);
			Http _http = new Http(this);
			_http.upload(srcs, true, false, new Http.UploadCallback() {
				
				@Override
				public void onLoaded(final ArrayList<String> obj) {
					// The first uploaded URL is the one used; a null or empty result shows an
					// upload error.
					if (obj != null && obj.size() != 0) {
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("method", "addOrEditPhoto"));
						params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
						params.add(new BasicNameValuePair("photoId", photoId));
						params.add(new BasicNameValuePair("url", obj.get(0)));
						params.add(new BasicNameValuePair("maxPhotos", "" + Config.SPACE_MAX_PHOTOS));
						Http _http = new Http(mContext);
						_http.post(params, new Http.HttpCallback() {
							@Override
							public void onLoaded(JSONObject r) {
								if (r != null) {
									try {
										switch (r.getInt("code")) {
										// On success the cropped file is decoded again for
										// display, because saveCropFile recycled the bitmap it was
										// given.
										case 1:
											Bitmap bm = ImageTool.decodeFile(new File(path));
											String _imageUrl = obj.get(0);
											
											// The new id and URL replace the tag, so the next tap
											// on this slot edits this photo.
											if (r.has("result")) {
												String _imageId = r.getString("result");
												String[] tag = new String[]{_imageId, _imageUrl};
												imageView.setTag(tag);
											}
	
											// The new bitmap is cached under its URL unless the
											// cache was already cleared by onDestroy.
											if (imageCache != null && !imageCache.containsKey(_imageUrl)) {
												imageCache.put(_imageUrl, new SoftReference<Bitmap>(bm));
											}
											
											imageView.setBackgroundDrawable(new BitmapDrawable(bm));
											imageView.setImageResource(R.drawable.add_pic_bg);
											// The bitmap of the photo being replaced is recycled
											// and dropped from the cache; add icons skip this as
											// their photoUrl is empty.
											if (!TextUtils.isEmpty(photoUrl)) {
												if (imageCache != null && imageCache.containsKey(photoUrl)) {
													Bitmap _oImage = imageCache.get(photoUrl).get();
													if (_oImage != null && !_oImage.isRecycled()) {
														_oImage.recycle();
													}
													imageCache.remove(photoUrl);
												}
											}
											Utils.hideLoading();
											break;
										// Code 2 means the photo limit was reached; the toast
										// shows Config.SPACE_MAX_PHOTOS.
										case 2:
											Utils.showToast(ACMyInfo.this, getString(R.string.ac_my_upload_too_many,Config.SPACE_MAX_PHOTOS));
											break;
										}
									} catch (JSONException e) {
										Utils.log(4, e.toString());
									}
								}
							}		
						});
					} else {
						Utils.hideLoading();
						Utils.showToast(ACMyInfo.this, getString(R.string.ac_my_upload_error));
					}
				}		
			});
		}
	}
	
	private void doPickPhotoAction() {
		// Without mounted external storage there is nowhere to save the crop, so the chain stops
		// here with a toast.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Utils.showToast(ACMyInfo.this,getString(R.string.setphoto_nosdcard));
		} 
		else {
			// Cropped files go to a WRU folder at the root of external storage.
			folderPath = Environment.getExternalStorageDirectory().toString() + "/" + "WRU" + "/";

			// Wrap our context to inflate list items using correct theme
			final Context dialogContext = new ContextThemeWrapper(
					ACMyInfo.this, android.R.style.Theme_Light);
			String cancel = getString(R.string.setphoto_cancel);
			String[] choices;
			choices = new String[2];
			choices[0] = getString(R.string.setphoto_choices_camera); // 拍照
			choices[1] = getString(R.string.setphoto_choices_gallery); // 从相册中选择
			final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
					android.R.layout.simple_list_item_1, choices);

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					dialogContext);
			builder.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
			builder.setTitle(getString(R.string.setphoto_title));
			// Choice 0 opens the camera screen (request 109) and choice 1 opens the gallery
			// (request 110); the dialog is dismissed first either way.
			builder.setSingleChoiceItems(adapter, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							switch (which) {
							case 0:
								doTakePhoto();
								break;
							case 1:
								doPickPhotoFromGallery();
				
								break;
							}
						}
					});

			builder.setNegativeButton(cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							dialog.dismiss();
						}
					});

			builder.create().show();
		}
	}
	
	private void doTakePhoto() {
		// Asks ACCamera for a single photo; its result path is read from the "data" extra under
		// request 109.
		Intent intent = new Intent(this, ACCamera.class);
		intent.putExtra("isMulti", false);
		
		startActivityForResult(intent, 109);
	}
	
	/**
	 * Constructs an intent for image cropping. 调用图片剪辑程序
	 */
	public Intent getCropImageIntent(String photoUrl) {
		// Requests a square crop scaled to 400 by 400, returned as a bitmap under "data" because
		// return-data is set; request 111 reads it.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", photoUrl);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra("return-data", true);
		return intent;
	}
	
	private void doPickPhotoFromGallery() {
		try {
			// Any content provider serving images may answer; if none exists, the error is logged
			// and nothing else happens.
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			startActivityForResult(intent, 110);
		} 
		catch (final ActivityNotFoundException e) {
			Log.e("blog.example", "ACMyInfo.doPickPhotoFromGallery:"+e.toString());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK replies are handled; a cancelled camera, gallery, crop or list screen
		// changes nothing.
		switch(resultCode) {
		case RESULT_OK:
			switch(requestCode) {
			// Both the camera path and the gallery path feed the crop screen, so every photo is
			// cropped before it is saved and uploaded.
			case 109://用户拍摄完毕 调用相册剪辑
				Intent intent = getCropImageIntent(data.getExtras().getString("data"));
				startActivityForResult(intent, 111);
				break;
			case 110://用户从相册中选择照片
				Uri uri = data.getData();
				String filePath = _getPath(uri);
				Intent intent2 = getCropImageIntent(filePath);
				startActivityForResult(intent2, 111);
				break;
			// The crop bitmap is written to folderPath and uploaded into the slot that was tapped.
			case 111://相册剪辑完毕 获得Bitmap
				Bundle extras = data.getExtras();
				Bitmap bm = (Bitmap) extras.get("data");
				String cropPath = saveCropFile(bm);
				if (cropPath != null) {
					setSrc(mCurImageView, cropPath);
				} else {
					Utils.showToast(ACMyInfo.this, getString(R.string.ac_my_upload_error));
				}
				break;
			// List screens reply with "name", kept as the tag and sent on save, and "value", shown
			// on the button.
			case ACTION_SECTION:
				if (data != null) {
					Bundle sb = data.getExtras();
					if (sb != null && sb.get("value") != null) {
						String sname = sb.getString("name");
						String svalue = sb.getString("value");
						mNativePlace.setText(svalue);
						mNativePlace.setTag(sname);
					}
				}
				break;
			case ACTION_CHARACTER:
				if (data != null) {
					Bundle cb = data.getExtras();
					if (cb != null && cb.get("value") != null) {
						String cname = cb.getString("name");
						String cvalue = cb.getString("value");
						mCharacter.setText(cvalue);
						mCharacter.setTag(cname);
					}
				}
				break;
			case ACTION_EDUCATION:
				if (data != null) {
					Bundle eb = data.getExtras();
					if (eb != null && eb.get("value") != null) {
						String ename = eb.getString("name");
						String evalue = eb.getString("value");
						mEducation.setText(evalue);
						mEducation.setTag(ename);
					}
				}
				break;
			// Any other request code, including 108, is passed to the cover view; 108 also shows
			// the loading indicator first.
			default:
				if (requestCode == 108) {
					Utils.showLoading(this);
				}
				mCover.onActivityResult(requestCode, resultCode, data);
				break;
			}
			break;
		}
	}
	
	private String _getPath(Uri uri) {
		String path = null;
		if (uri.toString().indexOf("file://") == 0) {
			path = uri.getPath();
		} else {
			final String[] projection = new String[]{"_data"};
			final Cursor cursor = this.managedQuery(uri, projection, null,
					null, null);
			// A document or cloud provider has no data column: its image is copied instead.
			int column_index = cursor == null ? -1 : cursor.getColumnIndex("_data");
			path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
			if (TextUtils.isEmpty(path))
				path = ImageTool.copyToCache(this, uri);
		}
		return path;
	}
	
	/**
	 * 保存剪切后的图像
	 */
	private String saveCropFile(Bitmap bm) {
		// The file name is the current time to the second, such as yyyyMMddHHmmss followed by
		// ".jpg".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = dateFormat.format(new Date()) + ".jpg";

		String imgFullPath = folderPath + fileName;
		File croppedFile = new File(imgFullPath);
		// Creates the folder if needed; the write below fails, and null is returned, if the folder
		// still cannot be made.
		new File(folderPath).mkdirs();
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(croppedFile));
			// Written as JPEG at quality 100, so the crop is saved at full quality before upload.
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
			// The bitmap is recycled even if writing failed, so the caller must not use it after
			// this call. Null is returned if writing failed.
			if (!bm.isRecycled()) {
				bm.recycle();
			}
		}
		return imgFullPath;
	}
}

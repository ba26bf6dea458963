/*
 * Composes a short post (text of at most 140 characters, up to five pictures and a channel) and
 * sends it to the app's server, optionally sharing it to Sina Weibo first. Pressing post runs
 * _postShuoshuo, which sets mIsBusy and either posts at once through _post2wru or queues
 * SHARE_SINA on mHandler. That message starts a worker thread for _share2sina, and the Weibo
 * callback onComplete then queues SHARE_WRU, which runs the server post. Pictures arrive from
 * ACCamera (request 101) or the gallery (request 102) and pass through setSrc, which keeps
 * mUploadImgs and mTmpBitmapList parallel by index. The context menu removes or rotates a picture
 * by the index stored in currImageIndex.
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
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvenor.lbs.camera.ACCamera;
import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.control.SnsBtnSina;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.ImageTool;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.AsyncWeiboRunner.RequestListener;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表说说
 */
@SuppressWarnings("deprecation")
public class ACShuoshuo extends Activity implements OnClickListener, RequestListener {

	/**
	 * Message codes for mHandler: SHARE_WRU runs the server post, and SHARE_SINA starts the Weibo
	 * share on a worker thread.
	 */
	private static final int SHARE_WRU = 10;
	private static final int SHARE_SINA = 11;

	private SnsBtnSina mBtnSina;
	private EditText mShuoshuo;
	private ImageButton mBtnTakephoto;
	private Button mBtnPost;
	private TextView mTextNum;
	private Context mContext;
	/**
	 * Holds the string returned by the camera screen, which setSrc treats as one or more
	 * comma-joined paths.
	 */
	private String mImgFullPath;
	private InputMethodManager mImm;
	private ImageView mFace;
	private ViewGroup mFaceList;
	private AdapterFace mFaceAdapter0;
	/**
	 * Snapshot of the editor text taken when post is pressed; both the Weibo share and the server
	 * post send this value.
	 */
	private String mInfo = "";
	private LinearLayout mImagesView;
	/**
	 * Local picture paths in the order they were added; entry i belongs with bitmap i in
	 * mTmpBitmapList.
	 */
	private ArrayList<String> mUploadImgs;
	/**
	 * Index of the thumbnail last tapped; it is set before the context menu opens and read by
	 * onContextItemSelected and _rotateImage.
	 */
	private int currImageIndex;
	private Handler mHandler;
	/**
	 * Decoded thumbnails, recycled when a picture is removed and in onDestroy.
	 */
	private List<Bitmap> mTmpBitmapList = new ArrayList<Bitmap>();

	private boolean mIsBusy = false;
	/**
	 * Channel id sent with the post; it stays "0" until the spinner reports a selection.
	 */
	private String mChannelId = "0";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_shuoshuo);
		init();
	}

	/**
	 * Must run after setContentView, since every view here is looked up by id; it wires listeners,
	 * fills the channel spinner and builds the handler.
	 */
	private void init() {
		mContext = this;
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mImagesView = (LinearLayout) findViewById(R.id.images);
		mUploadImgs = new ArrayList<String>();
		mShuoshuo = (EditText) findViewById(R.id.shuoshuo_editor);
		mBtnTakephoto = (ImageButton) findViewById(R.id.btnTakephoto);
		mBtnSina = (SnsBtnSina) findViewById(R.id.btnWeiboSina);
		mBtnPost = (Button) findViewById(R.id.btnShuoshuo);
		mTextNum = (TextView) findViewById(R.id.textNum);
		mBtnTakephoto.setOnClickListener(this);
		mBtnPost.setOnClickListener(this);
		// Touching the picture strip hides the keyboard and the face panel; returning false leaves
		// the event unconsumed, so the strip's own touch handling still runs.
		mImagesView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (getCurrentFocus() != null) {
					mImm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				// mFaceList is assigned further down in init, but this listener only fires after
				// init has finished.
				mFaceList.setVisibility(View.GONE);
				mFace.setImageResource(R.drawable.chat_emotion);
				mShuoshuo.clearFocus();
				return false;
			}

		});
		findViewById(R.id.root).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getCurrentFocus() != null) {
					mImm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				mFaceList.setVisibility(View.GONE);
				mFace.setImageResource(R.drawable.chat_emotion);
				mShuoshuo.clearFocus();
				return false;
			}
		});
		mShuoshuo.addTextChangedListener(new TextWatcher() {

			// Counter example: 100 characters shows 40 in gray with post enabled; 150 characters
			// shows 10 in red with post disabled. Length counts UTF-16 units.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String mText = mShuoshuo.getText().toString();
				int len = mText.length();
				if (len <= 140) {
					len = 140 - len;
					mTextNum.setTextColor(getResources().getColor(R.color.text_num_gray));
					if (!mBtnPost.isEnabled()) {
						mBtnPost.setEnabled(true);
					}
				} else {
					len = len - 140;
					mTextNum.setTextColor(Color.RED);
					if (mBtnPost.isEnabled()) {
						mBtnPost.setEnabled(false);
					}
				}
				mTextNum.setText(String.valueOf(len));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		mFace = (ImageView) findViewById(R.id.btnFace);
		mFace.setOnClickListener(this);
		mFaceList = (ViewGroup) findViewById(R.id.faceList);

		_createSelectChannel();
		// Registering the strip lets the performLongClick in each thumbnail's click handler open
		// the picture menu.
		registerForContextMenu(mImagesView);

		// Created on the main thread, so handleMessage runs there; SHARE_SINA moves the Weibo
		// network call onto a new thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case SHARE_SINA:
					new Thread() {
						public void run() {
							// Only the first picture goes to Weibo; an empty path makes
							// _share2sina send a text-only status.
							_share2sina(mInfo, mUploadImgs.size() > 0 ? mUploadImgs.get(0) : "");
						}
					}.start();
					break;
				case SHARE_WRU:
					Utils.hideLoading();
					// Swaps the Weibo loading dialog for the server one before posting.
					Utils.showLoading(mContext, "正在发布说说", "");
					_post2wru();
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles each bitmap still live, skipping null entries and ones already recycled by
		// removal.
		for (int i = 0; i < mTmpBitmapList.size(); i++) {
			if (mTmpBitmapList.get(i) != null && !mTmpBitmapList.get(i).isRecycled()) {
				mTmpBitmapList.get(i).recycle();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnShuoshuo:// 发表说说
			// The text is read once here, so edits made while posting do not change what is sent.
			mInfo = mShuoshuo.getText().toString();
			if (!TextUtils.isEmpty(mInfo)) {
				MobclickAgent.onEvent(this, "shuoshuo_fabu");
				_postShuoshuo();
			} else {
				Utils.showToast(this, getString(R.string.ac_shuoshuo_info_empty));
			}
			break;
		case R.id.btnTakephoto:// 照相
			if (getCurrentFocus() != null) {
				mImm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			// Five pictures at most, matching the maxPhotos count computed in doTakePhoto.
			if (mUploadImgs.size() >= 5) {
				Utils.showToast(this, getString(R.string.ac_shuoshuo_photo_error_toomany));
			} else {
				doPickPhotoAction();// 照片对话框
			}
			break;
		case R.id.btnFace:// 表情
			_openFaceList();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With text present, the user must confirm before the screen finishes; cancel keeps it
			// open. Both branches return false.
			if (!TextUtils.isEmpty(mShuoshuo.getText().toString())) {
				MyAlertDialog.Builder b = new MyAlertDialog.Builder(mContext).setIcon(R.drawable.edit_icon)
						.setTitle(mContext.getString(R.string.ac_shuoshuo_unsave_title))
						.setMessage(mContext.getString(R.string.ac_shuoshuo_unsave));
				b.setPositiveButton(mContext.getString(R.string.main_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).setNegativeButton(mContext.getString(R.string.main_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						}).create().show();
			} else {
				finish();
			}
			return false;
		} else {
			return false;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// 101 is the camera screen, whose "data" extra holds the path string; 102 is the
			// gallery, whose content Uri is resolved to a path by _getPath. Results other than
			// RESULT_OK are ignored.
			if (requestCode == 101) {
				mImgFullPath = data.getExtras().getString("data");
				setSrc(mImgFullPath);
			} else if (requestCode == 102) {
				Uri uri = data.getData();
				setSrc(_getPath(uri));
			}
		}
	}

	private void setSrc(String paths) {
		// Splits on commas, so "a.jpg,b.jpg" adds two thumbnails, and paths already in mUploadImgs
		// are skipped. One 50dp-square layout object with a 2px right margin is shared by all new
		// views.
		String[] paths_array = paths.split(",");
		LayoutParams mlp = new ViewGroup.MarginLayoutParams(Utils.Dip2Px(50.0F), Utils.Dip2Px(50.0F));
		((MarginLayoutParams) mlp).setMargins(0, 0, 2, 0);
		// String.split always yields at least one element, so this hides the tip.
		findViewById(R.id.tipPhoto).setVisibility(paths_array.length > 0 ? View.GONE : View.VISIBLE);
		for (int i = 0; i < paths_array.length; i++) {
			if (!mUploadImgs.contains(paths_array[i])) {
				mUploadImgs.add(paths_array[i]);
				ImageView _iv = new ImageView(this);
				Bitmap bm = ImageTool.decodeFile(new File(paths_array[i]));
				mTmpBitmapList.add(bm);
				_iv.setLayoutParams(mlp);
				_iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// The decoded picture is the background, and add_pic_bg is drawn over it as the
				// image.
				_iv.setImageResource(R.drawable.add_pic_bg);
				_iv.setBackgroundDrawable(new BitmapDrawable(bm));
				// The path tag lets the removal and rotation code find this view with
				// findViewWithTag.
				_iv.setTag(paths_array[i]);
				final String path = paths_array[i];
				_iv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Records this picture's index, then fakes a long click on the strip to
						// open the context menu.
						currImageIndex = mUploadImgs.indexOf(path);
						mImagesView.performLongClick();
					}
				});
				// Inserted at position 0, so the newest picture shows first while the lists keep
				// the oldest first.
				mImagesView.addView(_iv, 0);
			}
		}
	}

	// 说说频道
	private void _createSelectChannel() {
		// Each channel entry is a JSON array of id then name. Two passes put channel "0" first and
		// then the rest in array order, with names in _list1 and ids at the same positions in
		// _list2. Example: [["3","A"],["0","All"]] gives names All, A and ids 0, 3. Entries that
		// fail to parse are logged and skipped.
		Spinner sp = (Spinner) findViewById(R.id.sp1);
		ArrayList<String> _list1 = new ArrayList<String>();
		final ArrayList<String> _list2 = new ArrayList<String>();
		if (Config.CHANNEL_JSON_ARRAY != null) {

			for (int i = 0; i < Config.CHANNEL_JSON_ARRAY.length(); i++) {
				try {
					JSONArray ja = Config.CHANNEL_JSON_ARRAY.getJSONArray(i);
					if (ja.getString(0).equals("0")) {
						_list1.add(ja.getString(1));
						_list2.add(ja.getString(0));
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			for (int i = 0; i < Config.CHANNEL_JSON_ARRAY.length(); i++) {
				try {
					JSONArray ja = Config.CHANNEL_JSON_ARRAY.getJSONArray(i);
					if (!ja.getString(0).equals("0")) {
						_list1.add(ja.getString(1));
						_list2.add(ja.getString(0));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, _list1);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
			sp.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The spinner position indexes the id list built alongside the names.
					mChannelId = _list2.get(position);
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			// Without channel data the spinner stays empty and mChannelId keeps "0".
			Utils.showToast(mContext, mContext.getString(R.string.data_null_network_error));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids: 0 removes, 1 rotates right, 2 rotates left; no menu is built when no pictures
		// are chosen.
		if (mUploadImgs.size() != 0) {
			menu.setHeaderTitle("选择一种操作");
			menu.add(0, 0, 0, "移除");
			menu.add(0, 1, 0, "右旋90°");
			menu.add(0, 2, 0, "左旋90°");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// With no thumbnails the selection is consumed and nothing is done.
		if (mTmpBitmapList.size() == 0) {
			return true;
		} else {
			Utils.log(1, "onContextItemSelected:" + item.getItemId());
			switch (item.getItemId()) {

			case 0:
				// Removes the view found by its path tag, the path by value and the bitmap by
				// index, so both lists stay aligned; the index then resets to 0.
				View v = mImagesView.findViewWithTag(mUploadImgs.get(currImageIndex));
				mImagesView.removeView(v);
				mUploadImgs.remove(v.getTag().toString());
				if (mTmpBitmapList.get(currImageIndex) != null
						&& !mTmpBitmapList.get(currImageIndex).isRecycled()) {
					mTmpBitmapList.get(currImageIndex).recycle();
				}
				mTmpBitmapList.remove(currImageIndex);
				currImageIndex = 0;
				break;
			case 1:
				_rotateImage(currImageIndex, 90);
				break;
			case 2:
				// A 270-degree turn gives the left quarter turn.
				_rotateImage(currImageIndex, 270);
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}
	}

	/**
	 * Rotates the bitmap, stores it back in the list and overwrites the source file at quality
	 * 100, so the later upload sends the rotated picture. The format follows the extension: png
	 * gives PNG, and anything else gives JPEG. Exceptions are only logged.
	 */
	private void _rotateImage(int index, int degree) {
		Bitmap bm = mTmpBitmapList.get(index);
		ImageView v = (ImageView) mImagesView.findViewWithTag(mUploadImgs.get(currImageIndex));
		v.setBackgroundDrawable(null);
		// 源图片
		String img_full_path = mUploadImgs.get(index);
		File file = new File(img_full_path);
		CompressFormat cf;
		if (Utils.getExt(img_full_path).equals("jpg") || Utils.getExt(img_full_path).equals("jpeg")) {
			cf = Bitmap.CompressFormat.JPEG;
		} else {
			if (Utils.getExt(img_full_path).equals("png")) {
				cf = Bitmap.CompressFormat.PNG;
			} else {
				cf = Bitmap.CompressFormat.JPEG;
			}
		}
		try {
			bm = ImageTool.rotateImage(bm, degree);
			mTmpBitmapList.set(index, bm);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			// The inner finally closes the stream even when compress or flush throws.
			try {
				bm.compress(cf, 100, bos);// 把数据写入文件
				bos.flush();
			} finally {
				bos.close();
			}
			v.setBackgroundDrawable(new BitmapDrawable(bm));
		} catch (Exception e) {
			Utils.log(4, e.toString());
		}
	}

	/**
	 * Needs mounted external storage; the dialog's position 0 opens the camera and position 1
	 * opens the gallery.
	 */
	private void doPickPhotoAction() {
		// 是否有SDCard
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Utils.showToast(this, getString(R.string.setphoto_nosdcard));
		} else {

			// Wrap our context to inflate list items using correct theme
			final Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);

			final String cancel = getString(R.string.setphoto_cancel);
			final String[] choices = new String[] { getString(R.string.setphoto_choices_camera),
					getString(R.string.setphoto_choices_gallery) };

			final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
					android.R.layout.simple_list_item_1, choices);

			final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Do nothing now
				}
			});

			builder.setTitle(getString(R.string.setphoto_title));
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch (which) {
					case 0:
						doTakePhoto();
						break;
					case 1:
						doPickPhotoFromGallery();
						break;
					default:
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
	}

	/**
	 * 照相
	 */
	private void doTakePhoto() {
		Intent it = new Intent(mContext, ACCamera.class);
		// Tells the camera screen how many pictures still fit; for example, with 2 chosen it
		// allows 3.
		it.putExtra("maxPhotos", (5 - mUploadImgs.size()));
		((Activity) mContext).startActivityForResult(it, 101);
	}

	/**
	 * 从相册选择
	 */
	private void doPickPhotoFromGallery() {
		try {
			// Accepts any image type; the result returns to onActivityResult with request 102.
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			((Activity) mContext).startActivityForResult(intent, 102);
		} catch (final ActivityNotFoundException e) {
			Log.e("blog.example", "ImageInserter:" + e.toString());
		}
	}

	private String _getPath(Uri uri) {
		String path = "";
		if (uri.toString().indexOf("file://") == 0) {
			path = uri.getPath();
		} else {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = ((Activity) mContext).managedQuery(uri, projection, null, null, null);
			// A document or cloud provider has no data column: its image is copied instead.
			int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
			if (TextUtils.isEmpty(path))
				path = ImageTool.copyToCache(mContext, uri);
		}
		return path;
	}

	/**
	 * 打开表情
	 */
	private void _openFaceList() {
		// Opening the panel hides the keyboard and switches the icon to the keypad; the grid and
		// its adapter are built only on the first opening. Closing restores focus and the
		// keyboard.
		if (mFaceList.getVisibility() == View.GONE) {
			mFaceList.setVisibility(View.VISIBLE);
			mFace.setImageResource(R.drawable.chat_keypad);
			if (getCurrentFocus() != null) {
				mImm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			if (mFaceAdapter0 == null) {
				LayoutInflater mInflater = LayoutInflater.from(this);
				View layout = mInflater.inflate(R.layout.face, null);
				GridView gvFace0 = (GridView) layout.findViewById(R.id.gvFace0);
				mFaceList.addView(layout);
				mFaceAdapter0 = new AdapterFace(this, Config.FACES_JSON_ARRAY, gvFace0, mShuoshuo);
				gvFace0.setAdapter(mFaceAdapter0);
				// Focusing the editor closes the panel, so the panel and the keyboard are not
				// shown together.
				mShuoshuo.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							mFaceList.setVisibility(View.GONE);
							mFace.setImageResource(R.drawable.chat_emotion);
						}
					}
				});
			}
			// Clearing focus lets the next tap on the editor gain focus and trigger the listener
			// that closes the panel.
			mShuoshuo.clearFocus();
		} else {
			mFaceList.setVisibility(View.GONE);
			mFace.setImageResource(R.drawable.chat_emotion);
			mShuoshuo.requestFocus();
			// Flag 1 is InputMethodManager.SHOW_IMPLICIT.
			mImm.showSoftInput(mShuoshuo, 1);
		}
	}

	/**
	 * 发表说说
	 */
	private void _postShuoshuo() {
		// mIsBusy blocks a second post while one runs. It is cleared in the server post callback,
		// or when the Weibo share fails.
		if (!mIsBusy) {
			mIsBusy = true;
			// With Weibo sync on, the share runs first and the server post follows from
			// onComplete; hasMessages prevents queuing a second share.
			if (mBtnSina.getSync()) {
				Utils.showLoading(this, "正在同步到微博", "");
				if (!mHandler.hasMessages(SHARE_SINA)) {
					Message m = new Message();
					m.what = SHARE_SINA;
					mHandler.sendMessageDelayed(m, 100);
				}
			} else {
				Utils.showLoading(mContext, "正在发布说说", "");
				_post2wru();
			}
		}
	}

	/**
	 * Uploads the pictures first, then posts the text with the returned picture addresses.
	 */
	private void _post2wru() {
		// 上传图片
		Http _h = new Http(mContext);
		_h.upload(mUploadImgs, true, false, new Http.UploadCallback() {
			@Override
			public void onLoaded(ArrayList<String> uploadedSrcs) {
				String pic = "";
				// Joins the returned addresses with commas; for example, ["u1","u2"] gives
				// "u1,u2".
				for (int i = 0; i < uploadedSrcs.size(); i++) {
					if (i < uploadedSrcs.size() - 1) {
						pic = pic + uploadedSrcs.get(i) + ",";
					} else {
						pic = pic + uploadedSrcs.get(i);
					}
				}
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("method", "addShuoShuo"));
				params.add(new BasicNameValuePair("hostId", "" + Config.user_id));
				params.add(new BasicNameValuePair("body", mInfo));
				params.add(new BasicNameValuePair("channelId", mChannelId));
				// With no pictures the pic parameter is left out.
				if (!pic.equals(""))
					params.add(new BasicNameValuePair("pic", pic));
				new Http(mContext).post(params, new Http.HttpCallback() {
					public void onLoaded(JSONObject response) {
						// The busy flag clears as soon as any response arrives, including a null
						// one.
						mIsBusy = false;
						if (response != null) {
							try {
								// Code 1 counts the post, shows the reward (GAIN_MONEY entry 3
								// with pictures, 2 without), opens the new post by its id and
								// finishes; codes 2 and 3 show error toasts.
								switch (response.getInt("code")) {
								case 1:
									Config.user_shuoshuo_total++;
									int shuoshuoId = response.getInt("result");
									Utils.showToast(
											ACShuoshuo.this,
											getString(R.string.ac_shuoshuo_commit_success,
													(mUploadImgs.size() > 0 ? Config.GAIN_MONEY.getDouble(3)
															: Config.GAIN_MONEY.getDouble(2))));
									Intent _intent = new Intent(ACShuoshuo.this, ACSingleShuoshuo.class);
									Bundle _bundle = new Bundle();
									_bundle.putString("shuoshuoId", "" + shuoshuoId);
									_intent.putExtras(_bundle);
									startActivity(_intent);
									finish();
									break;
								case 2:
									Utils.showToast(ACShuoshuo.this,
											getString(R.string.ac_shuoshuo_commit_error));
									break;
								case 3:
									Utils.showToast(ACShuoshuo.this,
											getString(R.string.ac_shuoshuo_commit_expire_error));
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Runs for every non-null response, even when parsing throws.
								Utils.hideLoading();
							}
						}
					}
				});
			}
		});
	}

	private void _share2sina(String content, String picPath) {
		Weibo weibo = Weibo.getInstance();
		// Without a Weibo token the share is skipped and the server post goes on.
		if (TextUtils.isEmpty(weibo.getAccessToken().getToken())) {
			Utils.log(4, "accessToken 缺失");
			mHandler.sendEmptyMessage(SHARE_WRU);
		} else {
			// A picture path selects the upload endpoint; otherwise a text-only status is sent
			// with the user's coordinates as strings.
			if (!TextUtils.isEmpty(picPath)) {
				upload(weibo, picPath, content, Config.user_lng + "", Config.user_lat + "");
			} else {
				upload(weibo, content, Config.user_lng + "", Config.user_lat + "");
			}

		}
	}

	/***
	 * upload a weibo and a picture
	 * 
	 * @param file
	 *            /sdcard/pic.jpg
	 */
	private String upload(Weibo weibo, String file, String status, String lon, String lat) {
		// Builds token, picture path, status and any non-empty coordinates, then sends them
		// asynchronously; the result arrives through this class's listener methods. The return
		// value is always empty.
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", weibo.getAccessToken().getToken());
		bundle.add("pic", file);
		bundle.add("status", status);
		if (!TextUtils.isEmpty(lon)) {
			bundle.add("lon", lon);
		}
		if (!TextUtils.isEmpty(lat)) {
			bundle.add("lat", lat);
		}

		String url = Weibo.SERVER + "statuses/upload.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(this, url, bundle, "POST", this);
		return "";
	}

	/***
	 * upload a weibo
	 */
	private String upload(Weibo weibo, String status, String lon, String lat) {

		// The text-only variant: the same parameters without pic, sent to the update endpoint.
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", weibo.getAccessToken().getToken());
		bundle.add("status", status);
		if (!TextUtils.isEmpty(lon)) {
			bundle.add("lon", lon);
		}
		if (!TextUtils.isEmpty(lat)) {
			bundle.add("lat", lat);
		}

		String url = Weibo.SERVER + "statuses/update.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(this, url, bundle, "POST", this);
		return "";
	}

	@Override
	public void onComplete(String response) {
		// Ignores the Weibo response body and queues SHARE_WRU, so the server post runs on the
		// main thread; the check keeps one pending post at most.
		if (!mHandler.hasMessages(SHARE_WRU)) {
			Message m = new Message();
			m.what = SHARE_WRU;
			mHandler.sendMessageDelayed(m, 0);
		}
	}

	@Override
	public void onIOException(IOException e) {
		// An IO failure clears the busy flag and the loading dialog, and no server post is made.
		Utils.log(4, e.toString());
		mIsBusy = false;
		Utils.hideLoading();
	}

	/**
	 * A Weibo error turns sync off and logs the Weibo account out, so the next post skips Weibo.
	 * It comes on the request's thread, so the screen is changed on the main thread.
	 */
	@Override
	public void onError(final WeiboException e) {
		runOnUiThread(new Runnable() {
			public void run() {
				Utils.showToast(mContext, getString(R.string.ac_shuoshuo_weibo_expired), true);
				mBtnSina.setSync(false);
				mBtnSina.weiboLogout();
				Utils.log(4, "WeiboException:" + e.getStatusCode());
				Utils.hideLoading();
				mIsBusy = false;
			}
		});
	}

}

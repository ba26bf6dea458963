/*
 * Builds the signed-in user's "my" screen: profile text, coin count, avatar, and a list of counted
 * entries that each open another screen. init wires the views, registers a receiver for the "1205"
 * broadcast and attaches click handlers. render() rebuilds the list from Config and the
 * unread-message count on each onResume and whenever that broadcast arrives; onPause drops the
 * adapter and rows again. Changing the password goes through a dialog that checks the input, posts
 * to the server, stores the MD5 of the new password in local settings, then re-registers the user
 * with the push service.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.control.UserLogo;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.io.LocalSettingManager;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.provider.WPManager;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 我的
 */
public class ACMy extends Activity implements View.OnClickListener {
	private Context mContext;
	private Http mHttp;
	private APP mApp;
	private UserLogo mUserLogo;// 用户头像
	private ListView lvCount;// 用户信息子节点List
	private TextView mMyMoney;// 我的彩邦数量
	private TextView mTxtProfile;
	/**
	 * Created with the activity so that the same instance registered in init is the one
	 * unregistered in onDestroy.
	 */
	private MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();

	private LocalSettingManager sm;

	protected String nickname;
	protected String mobile;
	/**
	 * One row per list entry, each a string map with keys title, count, icon and position; it is
	 * null between onPause and the next render.
	 */
	private List<Map<String, String>> mData;
	private AdapterMyCount mAdapter;

	/**
	 * These codes are stored in each row's "position" value and switched on when a row is tapped.
	 * Row order differs from code order: the gift box (16) is the fifth row, before who-saw-me
	 * (14) and the blacklist (15). So clicks must use the stored code, never the list index.
	 */
	private static final int DATA_POSITION_ITEM0 = 10;// 消息盒子
	private static final int DATA_POSITION_ITEM1 = 11;// 粉丝
	private static final int DATA_POSITION_ITEM2 = 12;// 我的说说
	private static final int DATA_POSITION_ITEM3 = 13;// 我的评论
	private static final int DATA_POSITION_ITEM4 = 14;// 谁看过我
	private static final int DATA_POSITION_ITEM5 = 15;// 黑名单
	private static final int DATA_POSITION_ITEM6 = 16;// 礼品盒

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_my);
		init();
	}

	/**
	 * Upsert of one setting: if the cursor for the key has any row the value is updated, otherwise
	 * inserted, and the cursor is closed afterwards. The caller opens and closes sm around it, as
	 * changePassword does.
	 */
	private void _localSetting(LocalSettingManager sm, String type, String value) {
		Cursor c = sm.get(type);
		if (c.getCount() > 0) {
			sm.update(type, value);
		} else {
			sm.insert(type, value);
		}
		c.close();
	}

	//初始化方法
	private void init() {
		mContext = this;
		mHttp = new Http(this);
		mApp = ((APP) getApplication());
		sm = new LocalSettingManager(this);

		lvCount = (ListView) findViewById(R.id.lvCount);
		mTxtProfile = (TextView) findViewById(R.id.wode_txtProfile);
		mMyMoney = (TextView) findViewById(R.id.myMoney);
		mUserLogo = (UserLogo) findViewById(R.id.user_logo);
		// The avatar control gets its own Http instance, separate from mHttp, which is used for
		// the password request.
		mUserLogo.setHttp(new Http(this));

		//获取子NODE个数
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "users.getItemsCount"));
		//更新NODE
		IntentFilter itf = new IntentFilter("1205");
		// Each "1205" broadcast triggers render(); this registration is paired with the unregister
		// in onDestroy.
		registerReceiver(myBroadcastReceiver, itf);

		// events() needs lvCount, so it must run after the views above are found.
		events();
	}

	//刷新子NODE的个数，显示方法
	private void render() {
		// Name, mobile and address are shown only when neither the nick nor the mobile equals "";
		// otherwise a placeholder string is shown. The address is appended without any check.
		boolean _isProfile = false;
		if (!"".equals(Config.user_nick) && !"".equals(Config.user_mobile)) {
			_isProfile = true;
		}
		mMyMoney.setText("" + mApp.getUMoney());
		mTxtProfile
				.setText(_isProfile ? Config.user_nick + "\n" + Config.user_mobile + "\n" + Config.user_address
						: getString(R.string.acmy_no_info));

		// Exceptions from the image load are printed and ignored. The callback replaces the avatar
		// only when a bitmap arrived, so a failed load keeps the current image.
		try {
			ImageManager.setOnLoadDrawable(Config.user_logo, true, true, null,
					new ImageManager.ImageCallback() {

						@Override
						public void onLoaded(BitmapDrawable image, String url) {
							if (image != null && image.getBitmap() != null) {
								mUserLogo.setImageDrawable(image);
							}
						}

						@Override
						public void onProgress(int allSize, int currentSize) {
						}

						@Override
						public void onLoadState(int state, int size) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The rows are rebuilt from scratch on every render, and the adapter is detached before
		// the new list is made.
		if (mData != null) {
			mData.clear();
			mData = null;
		}
		lvCount.setAdapter(null);
		mData = new ArrayList<Map<String, String>>();
		//显示未读消息条数
		long _count = WPManager.getUnreadMsgCount(getApplicationContext());
		Map<String, String> _dataItem0 = new HashMap<String, String>();
		_dataItem0.put("title", getString(R.string.acmy_message));
		_dataItem0.put("count", _count + "");
		_dataItem0.put("icon", (_count > 0 ? true : false) + "");
		_dataItem0.put("position", DATA_POSITION_ITEM0 + "");
		mData.add(_dataItem0);

		Map<String, String> _dataItem1 = new HashMap<String, String>();
		_dataItem1.put("title", getString(R.string.acmy_fans));
		_dataItem1.put("count", Config.user_fans_total + "");
		_dataItem1.put("icon", "false");
		_dataItem1.put("position", DATA_POSITION_ITEM1 + "");
		mData.add(_dataItem1);

		Map<String, String> _dataItem2 = new HashMap<String, String>();
		_dataItem2.put("title", getString(R.string.acmy_shuoshuo));
		_dataItem2.put("count", Config.user_shuoshuo_total + "");
		_dataItem2.put("icon", "false");
		_dataItem2.put("position", DATA_POSITION_ITEM2 + "");
		mData.add(_dataItem2);

		Map<String, String> _dataItem3 = new HashMap<String, String>();
		_dataItem3.put("title", getString(R.string.acmy_comment));
		_dataItem3.put("count", Config.user_comment_total + "");
		_dataItem3.put("icon", "false");
		_dataItem3.put("position", DATA_POSITION_ITEM3 + "");
		mData.add(_dataItem3);

		// The last three rows carry an empty count, so the adapter receives "" for them.
		Map<String, String> _dataItem4 = new HashMap<String, String>();
		_dataItem4.put("title", getString(R.string.acmy_mygift));
		_dataItem4.put("count", "");
		_dataItem4.put("icon", "false");
		_dataItem4.put("position", DATA_POSITION_ITEM6 + "");
		mData.add(_dataItem4);

		Map<String, String> _dataItem5 = new HashMap<String, String>();
		_dataItem5.put("title", getString(R.string.acmy_whoseeme));
		_dataItem5.put("count", "");
		_dataItem5.put("icon", "false");
		_dataItem5.put("position", DATA_POSITION_ITEM4 + "");
		mData.add(_dataItem5);

		Map<String, String> _dataItem6 = new HashMap<String, String>();
		_dataItem6.put("title", getString(R.string.acmy_blacklist));
		_dataItem6.put("count", "");
		_dataItem6.put("icon", "false");
		_dataItem6.put("position", DATA_POSITION_ITEM5 + "");
		mData.add(_dataItem6);

		// A new adapter is built on each render over the freshly built rows.
		mAdapter = new AdapterMyCount(this, mData, lvCount);
		lvCount.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		Button mLover = (Button) findViewById(R.id.wode_btn_lover);

		// A nonzero lover id shows the partner's nick on the button; otherwise a fixed label is
		// shown.
		if (Config.user_lover_id != 0) {
			mLover.setText(Config.user_lover_nick);
		} else {
			mLover.setText("设定情侣");
		}
	}

	private void events() {
		lvCount.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This ignores taps while mData is null (after onPause) or past the last row.
				if (mData == null || position >= mData.size())
					return;
				// The stored code, not the row index, selects the target screen; an unknown code
				// is only logged.
				int pos = Integer.parseInt(mData.get(position).get("position"));
				switch (pos) {
				case DATA_POSITION_ITEM0:// 消息盒子
					Intent _intent = new Intent(ACMy.this, ACMessageBox.class);
					// The message box is the only target started for a result, with request code
					// 103.
					startActivityForResult(_intent, 103);
					break;
				case DATA_POSITION_ITEM1:// 粉丝
					Intent _intent3 = new Intent(ACMy.this, ACFans.class);
					_intent3.putExtra("userId", Config.user_id + "");
					startActivity(_intent3);
					break;
				case DATA_POSITION_ITEM2:// 我的说说
					Intent _intent1 = new Intent(ACMy.this, ACShuoshuoList.class);
					_intent1.putExtra("userId", Config.user_id + "");
					startActivity(_intent1);
					break;
				case DATA_POSITION_ITEM3:// 我的评论
					Intent _intent2 = new Intent(ACMy.this, ACMyCommentList.class);
					_intent2.putExtra("userId", Config.user_id + "");
					startActivity(_intent2);
					break;
				case DATA_POSITION_ITEM4:// 谁看过我
					Intent _intent5 = new Intent(ACMy.this, ACWhoSeeMe.class);
					_intent5.putExtra("userId", Config.user_id + "");
					startActivity(_intent5);
					break;
				case DATA_POSITION_ITEM5:// 黑名单
					Intent _intent6 = new Intent(ACMy.this, ACBlackList.class);
					_intent6.putExtra("userId", Config.user_id + "");
					startActivity(_intent6);
					break;
				case DATA_POSITION_ITEM6:// 礼品盒
					Intent _intent7 = new Intent(ACMy.this, ACGiftList.class);
					_intent7.putExtra("userId", Config.user_id + "");
					startActivity(_intent7);
					break;
				default:
					Utils.log(1, "ACMy position error: " + pos);
					break;
				}
			}
		});
		findViewById(R.id.wode_btn_edit).setOnClickListener(this);// 编辑信息
		findViewById(R.id.wode_btn_changePassword).setOnClickListener(this);// 更改密码
		findViewById(R.id.wode_btn_preview).setOnClickListener(this);// 概览
		findViewById(R.id.wode_btn_lover).setOnClickListener(this);// 情侣
		findViewById(R.id.wode_btn_friend).setOnClickListener(this);// 好基友
		
		
		// The friend button is hidden when the lover id is positive; the lover button itself tests
		// for nonzero.
		if(Config.user_lover_id > 0 ){
			findViewById(R.id.wode_btn_friend).setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wode_btn_preview:
			// 概览
			Intent _intent = new Intent(ACMy.this, ACUserInfo.class);
			_intent.putExtra("userId", Config.user_id + "");
			startActivity(_intent);
			break;
		case R.id.wode_btn_lover:
			// With a partner set, the button opens that partner's profile; otherwise it opens the
			// binding screen.
			if (Config.user_lover_id != 0) {
				Intent it1 = new Intent().setClass(this, ACUserInfo.class);
				it1.putExtra("userId", Config.user_lover_id + "");
				startActivity(it1);
			} else {
				Intent it1 = new Intent().setClass(this, ACBindLover.class);
				startActivity(it1);
			}
			break;
		case R.id.wode_btn_edit:
			Intent intent = new Intent().setClass(this, ACMyInfo.class);
			startActivity(intent);
			break;
		case R.id.wode_btn_changePassword:
			editPassword();
			break;
		case R.id.wode_btn_friend:
			Intent it = new Intent (ACMy.this, ACFriendInfo.class);
			startActivity(it);
			break;
		}
	}

	/**
	 * Checks run in order: the old password must be non-empty, the new one non-empty, and the
	 * confirmation equal to it. The first failure shows its toast and stops. Only when all pass is
	 * the request sent, with the dialog passed along so that success can cancel it.
	 */
	private void editPassword() {
		MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
		builder.setTitle(getString(R.string.acmy_changePassword));
		final ViewGroup body = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.edit_password, null);
		builder.setBodyView(body);
		builder.setPositiveButton(getString(R.string.main_ok), false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String _old = ((EditText) body.findViewById(R.id.oldPassword)).getText().toString();
				String _new = ((EditText) body.findViewById(R.id.newPassword)).getText().toString();
				String _new2 = ((EditText) body.findViewById(R.id.newPassword2)).getText().toString();
				if (TextUtils.isEmpty(_old)) {
					Utils.showToast(ACMy.this, getString(R.string.acmy_changePassword_error_1));
				} else if (TextUtils.isEmpty(_new)) {
					Utils.showToast(ACMy.this, getString(R.string.acmy_changePassword_error_2));
				} else if (!_new.equals(_new2)) {
					Utils.showToast(ACMy.this, getString(R.string.acmy_changePassword_error_3));
				} else {
					changePassword(dialog, _old, _new);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.main_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * The request posts the user id and both passwords as entered. On code 1 the MD5 of the new
	 * password is stored under "login_password", sent to the push server, and the dialog is
	 * cancelled. Other codes show a failure toast; a null response does nothing, and parse errors
	 * are only logged.
	 */
	private void changePassword(final DialogInterface dialog, String oldPassword, final String newPassword) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "changePassword"));
		params.add(new BasicNameValuePair("hostId", Config.user_id + ""));
		params.add(new BasicNameValuePair("oldPassword", oldPassword));
		params.add(new BasicNameValuePair("newPassword", newPassword));
		Utils.showLoading(this);
		mHttp.post(params, new Http.HttpCallback() {

			@Override
			public void onLoaded(JSONObject json) {
				if (json != null) {
					try {
						switch (json.getInt("code")) {
						case 1:
							sm.open();
							// The store is opened just for the upsert and closed right after.
							_localSetting(sm, "login_password", Utils.str2md5(newPassword));
							sm.close();
							// 更新用户信息到PUSH服务器
							updateUserToPush(Utils.str2md5(newPassword));
							dialog.cancel();
							break;
						default:
							Utils.showToast(ACMy.this, getString(R.string.acmy_changePassword_fail));
							break;
						}
					} catch (Exception e) {
						Utils.log(4, "ACMy.changePassword: " + e.toString());
					}
				}
			}
		});
	}

	/**
	 * 更新用户到PUSH服务器
	 */
	private void updateUserToPush(final String pass) {
		// An empty hash skips the push update. The push username is the user id as a string. The
		// success toast appears only after the push server answers code 1, which also saves the
		// name/password pair and marks the user registered. Code 2 is silent, and any other code
		// is logged.
		if (!TextUtils.isEmpty(pass)) {
			final String _username = Config.user_id + "";
			MessageManager.updateUserToPush(mContext.getApplicationContext(), _username, pass,
					new Http.HttpCallback() {

						@Override
						public void onLoaded(JSONObject json) {
							if (json != null) {
								try {
									switch (json.getInt("code")) {
									case 1:
										MessageManager.setNamePassword(mContext.getApplicationContext(),
												_username, pass);
										MessageManager.setRegistered(mContext.getApplicationContext(), true);
										Utils.showToast(ACMy.this,
												getString(R.string.acmy_changePassword_success));
										break;
									case 2:
										break;
									default:
										Utils.log(1, "updateUserToPush error: "
												+ json.getInt("code"));
										break;
									}
								} catch (JSONException e) {
									Utils.log(4, "updateUserToPush:" + e.toString());
								}
							}
						}
					});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// render runs on every resume, so returning from other screens refreshes the counts and
		// profile.
		render();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The adapter and rows are released while the screen is hidden; the next onResume rebuilds
		// them through render.
		lvCount.setAdapter(null);
		mAdapter = null;
		if (mData != null) {
			mData.clear();
			mData = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This matches the registration in init.
		unregisterReceiver(myBroadcastReceiver);
		mUserLogo.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is reported as unhandled without calling super, so the Activity's default key
		// handling in onKeyDown is skipped here.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are forwarded to the avatar control; request code 108 also shows
		// the loading indicator first.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == 108) {
				Utils.showLoading(this);
			}
			mUserLogo.onActivityResult(requestCode, resultCode, data);
			break;
		case RESULT_CANCELED:
			break;
		}
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A receiver registered without a handler runs on the main thread, so render can touch
			// the views directly.
			if (action.equals("1205")) {
				render();
			}
		}
	}
}

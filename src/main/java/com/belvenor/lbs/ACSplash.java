/*
 * Launch screen that decides whether to skip straight to the main screen, log in with stored
 * credentials, or show the login form, and that fills the global Config with device, package and
 * profile values on the way. onCreate wires the views, runs init, and only then creates mHandler,
 * which runs every delayed step: unlocking, rotating the background, showing the featured-user
 * grid, moving on, and opening a tapped user's profile. A successful login stores the credentials
 * and calls getMyInfo. getMyInfo fills Config, registers with the message server and posts
 * NEXT_AND_FINISH, and _next then picks the help or main screen. onResume starts the background
 * cycle, and onPause and onDestroy drop its pending message.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.io.LocalSettingManager;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.message.WRUService;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACSplash extends Activity implements View.OnClickListener {
	/**
	 * Message codes for mHandler; AdapterSplash.OPEN_USERINFO shares the same switch, so its value
	 * must differ from these four.
	 */
	private static final int UNLOCK = 10;
	private static final int CHANGE_SPLASH_BG = 11;
	private static final int SHOW_TOP_USERLIST = 12;
	private static final int NEXT_AND_FINISH = 13;
	private Http mHttp;
	private Context mContext;
	private LocalSettingManager sm;
	private TextView mUsername;
	private TextView mPassword;
	private APP mApp;
	private Handler mHandler;
	private GridView mUserLogoList;// 今日漂流用户
	private Button mBtnGetPassWord;
	private InputMethodManager mImm;
	private Resources res;
	/**
	 * Index 0 to 2 of the background last shown, or -1 before the first pick so any index is
	 * accepted then.
	 */
	private int mCurrentBg = -1;
	private RelativeLayout mSplashBg;
	private AdapterSplash mListAdapter;
	/**
	 * Shared with mListAdapter: refreshSplashUserList refills it in place and the handler reads it
	 * by tapped position.
	 */
	private ArrayList<User> mDataList = new ArrayList<User>();
	/**
	 * Guards the password-recovery dialog against double taps; an UNLOCK message about 300 ms
	 * later, or the cancel button, clears it.
	 */
	private boolean mLocked = false;
	/**
	 * Start and end times of the getMyInfo request, used to hold the splash for at least 2000 ms
	 * in total.
	 */
	private long d1,d2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_splash);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		MobclickAgent.setDebugMode(Config.DBG);
		// Error reporting is switched on only for non-debug builds.
		if(!Config.DBG){
			MobclickAgent.onError(this.getApplicationContext());
		}
		mApp = (APP) getApplication();
		res = getResources();
		mHttp = new Http(this);
		mContext = this;
		mLocked = false;
		sm = new LocalSettingManager(mApp);
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mUsername = (TextView) findViewById(R.id.username);
		mPassword = (TextView) findViewById(R.id.password);
		Button btn = (Button) findViewById(R.id.btnLogin);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnReg);
		btn.setOnClickListener(this);
		mBtnGetPassWord = (Button) findViewById(R.id.btnGetPassWord);
		mBtnGetPassWord.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnHiapkDown);
		btn.setOnClickListener(this);
		mSplashBg = (RelativeLayout) findViewById(R.id.splash);
		// Tapping the background hides the keyboard and moves focus to the recovery button, so
		// neither text field keeps focus and background rotation can resume; returning false lets
		// the touch go on to other listeners.
		mSplashBg.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(getCurrentFocus() != null){
					mImm.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							0);
				}
				mBtnGetPassWord.requestFocus();
				return false;
			}
		});
		
		//友盟自定义策略
		MobclickAgent.updateOnlineConfig(mApp);
		
		mUserLogoList = (GridView) findViewById(R.id.user_logo_list);
		mListAdapter = new AdapterSplash(mApp, mDataList);
		mUserLogoList.setAdapter(mListAdapter);
		
		// Runs before mHandler exists, so nothing init does synchronously may post to the handler.
		init();
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UNLOCK:
					mLocked = false;
					break;
				case CHANGE_SPLASH_BG:
					// The background is left alone while the user is typing, but the next change
					// is scheduled either way, so the 8-second cycle never stops.
					if (!mUsername.hasFocus() && !mPassword.hasFocus()) {
						// Math.random() * 10 + 1 lies in [1, 11), so the cast yields 1 to 10;
						// getSplashBgId reduces it to one of three backgrounds.
						int resid = getSplashBgId((int)(Math.random() * 10 + 1));
						mSplashBg.setBackgroundResource(resid);
						setImageAnimation();
					}
					startChangeSplash(false);
					break;
				case SHOW_TOP_USERLIST: // 显示排行榜
					// The grid stays hidden when the list parsed to no users.
					if (mDataList != null && mDataList.size() > 0) {
						mUserLogoList.setVisibility(View.VISIBLE);
					}
					break;
				case NEXT_AND_FINISH:
					_next();
					finish();
					break;
				case AdapterSplash.OPEN_USERINFO: // 点击用户头像
					// arg1 is the tapped grid position; the size check drops taps whose position
					// is past the end of the current list.
					if(mDataList != null && mDataList.size() > msg.arg1){
						mBtnGetPassWord.requestFocus();
						Bundle _bundle = new Bundle();
						Intent _intent = new Intent(mApp, ACUserInfo.class);
						_bundle.putString("userId", "" + mDataList.get(msg.arg1).getUserId());
						// A user id of zero or less means nobody is logged in, so the profile
						// screen opens in anonymous mode.
						if (Config.user_id <= 0) {
							// 未登陆状态
							_bundle.putBoolean("AnonymousUser", true);
						}
						_intent.putExtras(_bundle);
						startActivity(_intent);
					}
					break;
				}
			}
		};
		// From here on, the adapter posts avatar taps as OPEN_USERINFO messages to this handler.
		mListAdapter.setListHandler(mHandler);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Passing true uses the short first delays and reloads the featured-user list on every
		// resume.
		startChangeSplash(true);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Without this removal, the background cycle would keep running while paused, and the next
		// onResume would start a second chain of messages.
		if (mHandler.hasMessages(CHANGE_SPLASH_BG)) {
			mHandler.removeMessages(CHANGE_SPLASH_BG);
		}
	}

	private void init() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId may return null, which is stored as an empty string so later string use of
		// IMEI does not meet null.
		Config.IMEI = tm.getDeviceId() == null ? "" : tm.getDeviceId();
		// The line number is read only when the screen will not jump straight to the main
		// activity.
		if (!gotoMain()) {
			Config.user_mobile = tm.getLine1Number();
			Config.user_sim_mobile = tm.getLine1Number();
		}
		Config.OS = "Android";
		Config.DENSITY = res.getDisplayMetrics().density;
		Config.SCREEN_WIDTH = res.getDisplayMetrics().widthPixels;
		Config.SCREEN_HEIGHT = res.getDisplayMetrics().heightPixels;
		Config.IS_GPS_OPENED = isGPSEnable();
		// Static JSON tables come from string resources; a parse error is only printed, so the
		// affected Config fields keep their previous values.
		try {
			Config.FACES_JSON_ARRAY = new JSONArray(
					getString(R.string.acsplash_faces_json_array));
			Config.FACES_JSON_OBJECT = new JSONObject(
					getString(R.string.acsplash_faces_json_object));
			Config.GAIN_MONEY = new JSONArray(
					getString(R.string.gain_money_json_array));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info;
			try {
				info = manager.getPackageInfo(this.getPackageName(), 0);
				Config.APP_versionName = info.versionName;
				Config.APP_versionCode = info.versionCode;
				// The key carries the version code (versionCode 12 gives "is_first_time_12"), so
				// _next shows the help screen once for each new version.
				Config.SETTING_is_first_time_version = "is_first_time_"
						+ Config.APP_versionCode;
				TextView tv = (TextView) findViewById(R.id.version_name);
				tv.setText(Config.APP_versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
			throw e;
		}
		// add shortcut
		try {
			// With no is_first_time row, this is the first run: the launcher shortcut is removed
			// and then re-added to avoid duplicates, and the flag is written so this happens once.
			// Any failure is only logged.
			sm.open();
			Cursor c = sm.get(Config.SETTING_is_first_time);
			if (c.getCount() == 0) {
				// 删除快捷方式
				delShortcut();
				// 添加快捷方式
				addShortcut();
				sm.insert(Config.SETTING_is_first_time, "false");
			}
			c.close();
			sm.close();
		} catch (Exception e) {
			Utils.log(1, "SETTING_is_first_time error: " + e.toString());
		}
		// When the online parameter sys_isOpen is "false", only a notice dialog appears: no login,
		// loading animation or service start follows.
		if(MobclickAgent.getConfigParams(this.getApplicationContext(), "sys_isOpen").equals("false")){
			String sys_notify_when_close = MobclickAgent.getConfigParams(this.getApplicationContext(), "sys_notify_when_close");
			Utils.showDialog(this, "系统公告", sys_notify_when_close);
		}else{
			// The skip path goes straight to _next and finishes; otherwise autoLogin runs.
			if (gotoMain()) {
				_next();
				finish();
			} else {
				oldUserRegister();
			}
			final ImageView loadingImageView = (ImageView) this.findViewById(R.id.loading);
			// Posting defers the frame animation until after onCreate returns and the view is in
			// the window.
			loadingImageView.post(new Runnable() {
				 @Override
				 public void run() {
				 AnimationDrawable frameAnimation = (AnimationDrawable) loadingImageView.getDrawable();
				 frameAnimation.start();
				 }
			 });
			// 增加位置未知用户处理服务
			Intent it = new Intent();
			// The service starts on every launch that passes the sys_isOpen check, including the
			// path that has already called finish().
			it.setClass(this, WRUService.class);
			startService(it);
		}
	}

	/**
	 * True when both stored name and password are non-empty; used only to choose the splash
	 * timings.
	 */
	private boolean gotoLogin() {
		String _username = mApp.getUName();
		String _password = mApp.getUPassword();
		return !TextUtils.isEmpty(_username) && !TextUtils.isEmpty(_password);
	}

	/**
	 * Same credential check as gotoLogin, but it also needs the app's main-in-background flag
	 * before skipping the login screen.
	 */
	private boolean gotoMain() {
		String _username = mApp.getUName();
		String _password = mApp.getUPassword();
		return (mApp.getMainInBackground() && !TextUtils.isEmpty(_username) && !TextUtils
				.isEmpty(_password));
	}

	private void oldUserRegister() {
		autoLogin();
	}

	/**
	 * The stored password goes to login as is, without the MD5 step that the login button applies
	 * to typed input.
	 */
	private void autoLogin() {
		String _username = mApp.getUName();
		String _password = mApp.getUPassword();
		if (!TextUtils.isEmpty(_username) && !TextUtils.isEmpty(_password)) {
			login(_username, _password);
		} else {
			shLogin(true);
		}
	}

	/**
	 * False shows the loading panel while a request is in flight; true swaps back to the login
	 * form.
	 */
	private void shLogin(boolean isShow) {
		if (isShow) {
			findViewById(R.id.modulLoading).setVisibility(View.GONE);
			findViewById(R.id.modulLogin).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.modulLoading).setVisibility(View.VISIBLE);
			findViewById(R.id.modulLogin).setVisibility(View.GONE);
		}
	}

	/**
	 * Requests the profile by the SIM line number read in init; the result fills Config before
	 * navigation.
	 */
	private void getMyInfo() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getMyInfo"));
		params.add(new BasicNameValuePair("simMobile", Config.user_sim_mobile));
		d1 = System.currentTimeMillis();
		mHttp.post(params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				try {
					if (r != null) {
						// Code 1 fills Config field by field; a missing or mistyped key throws
						// JSONException, which lands in the catch below and shows the login form.
						switch (r.getInt("code")) {
						case 1: { // 成功
							JSONObject data = r.getJSONObject("result");
							Config.user_id = data.getInt("userId");
							Config.user_nick = data.getString("nick");
							Config.user_mobile = data.getString("mobile");
							Config.user_sex = data.getBoolean("sex");
							Config.user_logo = data.getString("logo");
							Config.user_grade = data.getInt("grade");
							Config.user_lover_id = data.getInt("loverId");
							Config.user_lover_nick = data
									.getString("loverNick");
							Config.user_fans_total = data.getInt("fansTotal");
							Config.user_shuoshuo_total = data
									.getInt("shuoshuoTotal");
							Config.user_comment_total = data
									.getInt("commentTotal");
							// config2 arrives as a string holding JSON, so it is parsed a second
							// time.
							Config.user_config = new JSONObject(
									data.getString("config2"));
							Config.SPACE_MAX_PHOTOS = data
									.getInt("albumMaxPhotoNum");
							Config.CHANNEL_JSON_ARRAY = data
									.getJSONArray("channel");
							mApp.setUMoney(data.getDouble("money"));
							// 向客户端server注册帐号
							initMessageServer("" + Config.user_id,
									mApp.getUPassword());
							// 更新本地缓存配置
							sm.open();
							_localSetting(sm, "fangdao_nick", Config.user_nick);
							_localSetting(sm, "fangdao_moible",
									Config.user_mobile);
							sm.close();
							// 显示主界面
							d2 = System.currentTimeMillis();
							Message m = new Message();
							m.what = NEXT_AND_FINISH;
							// Pads the splash to 2000 ms: a request that took 700 ms waits 1300 ms
							// more, one that took 2500 ms gives a negative value, which is clamped
							// to 0.
							int time = (int) (2000 - (d2 - d1));
							mHandler.sendMessageDelayed(m, time > 0 ? time : 0);
						}
							break;
						// A blocked account has its stored credentials blanked, so the next launch
						// does not log in again automatically.
						case -5: { // 被屏蔽
							sm.open();
							_localSetting(sm, "login_username", "");
							_localSetting(sm, "login_password", "");
							sm.close();
							shLogin(true);
							Utils.showToast(ACSplash.this,
									getString(R.string.splash_login_banned),
									true);
						}
							break;
						default:
							shLogin(true);
							break;
						}
					} else {
						shLogin(true);
					}
				} catch (JSONException e) {
					Utils.log(4, e.toString());
					shLogin(true);
				}
			}
		});
	}

	/**
	 * Must run after init has set SETTING_is_first_time_version. The flag is written after the
	 * help screen starts, so the next launch of this version goes to Main.
	 */
	private void _next() {
		sm.open();
		Cursor c = sm.get(Config.SETTING_is_first_time_version);
		if (c.getCount() == 0) { // 新版本第一次启动
			Intent intent = new Intent(this, ACHelp.class);
			startActivity(intent);
			sm.insert(Config.SETTING_is_first_time_version, "false");
		} else {
			Intent it = new Intent(this, Main.class);
			startActivity(it);
		}
		c.close();
		sm.close();
	}

	/**
	 * Inserts or updates one key. The caller must open sm before the call and close it after;
	 * errors are logged and swallowed, so one failed write does not stop the writes after it.
	 */
	private void _localSetting(LocalSettingManager sm, String key,
			String value) {
		try {
			Cursor c = sm.get(key);
			if (c.getCount() > 0) { // 更新
				sm.update(key, value);
			} else { // 插入
				sm.insert(key, value);
			}
			c.close();
		} catch (SQLiteDiskIOException e) {
			Utils.log(1, "acsplash _localSetting : " + e.toString());
		} catch (Exception e) {
			Utils.log(1, "acsplash _localSetting : " + e.toString());
		}
	}

	/**
	 * The secure setting is a comma-separated list of enabled providers; a null value is treated
	 * as GPS off.
	 */
	private boolean isGPSEnable() {
		String str = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (str != null) {
			return str.contains("gps");
		} else {
			return false;
		}
	}

	/**
	 * After this, mDataList is null; the handler's list cases check for null, so a late message
	 * does nothing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mImm = null;
		mUserLogoList.setAdapter(null);
		mListAdapter = null;
		mDataList.clear();
		mDataList = null;
		mHttp.onDestroy();
		if (mHandler.hasMessages(CHANGE_SPLASH_BG)) {
			mHandler.removeMessages(CHANGE_SPLASH_BG);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// The keyboard is hidden after every click at the end of this method, whichever button was
		// pressed.
		case R.id.btnGetPassWord:
			getPassWord();
			break;
		case R.id.btnReg:
			MobclickAgent.onEvent(this, "reg_start");
			// Registration finishes the splash, so back does not return here.
			reg(false);
			break;
		case R.id.btnLogin:
			if(getCurrentFocus() != null){
				mImm.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						0);
			}
			// The typed password is MD5-hashed before sending, and login stores that hashed form.
			login(mUsername.getText().toString(), Utils.str2md5(mPassword
					.getText().toString()));
			break;
		case R.id.btnHiapkDown:
			// Opens an external download page in whatever app handles ACTION_VIEW.
			String download_url = "http://sc.hiapk.com/Download.aspx?aid=51&sc=1";
		    Uri uri = Uri.parse(download_url);
		    Intent it = new Intent("android.intent.action.VIEW", uri);
		    startActivity(it);
			break;
		}
		if(getCurrentFocus() != null){
			mImm.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(),
					0);
		}
	}

	/**
	 * The lock stops rapid taps from stacking dialogs; a single UNLOCK, 300 ms after the dialog
	 * shows, lets the send button act again.
	 */
	private void getPassWord() {
		if (!mLocked) {
			mLocked = true;
			final MyAlertDialog.Builder builder = new MyAlertDialog.Builder(
					ACSplash.this);
			builder.setTitle(getString(R.string.acsplash_getpassword_title));
			LinearLayout body = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.ac_splash_getpassword, null);
			final EditText phone = (EditText) body.findViewById(R.id.get_password_phone);
			builder.setBodyView(body);
			builder.setPositiveButton(getString(R.string.acuserinfo_pmsg_send),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// A send tapped while still locked is ignored. Otherwise the entered
							// text, with a fixed prefix, goes by SMS to the number in online
							// config, and nothing is sent when either value is empty.
							if (!mLocked) {
								mLocked = true;
								String _body = phone.getText().toString();
								String _sendToMobile = MobclickAgent.getConfigParams(mContext.getApplicationContext(), "findpassword_send2mobile");
								if (!TextUtils.isEmpty(_body) && !TextUtils.isEmpty(_sendToMobile)) {
									Utils.sendSMSBackground(mContext, _sendToMobile, "xh"
											+ _body);
									Utils.showToast(mContext, mApp
											.getString(R.string.acsplash_getpassword_sended),
											true);
								}
								Message m = new Message();
								m.what = UNLOCK;
								mHandler.sendMessageDelayed(m, 300);
							}
						}
					});
			builder.setNegativeButton(
					getString(R.string.acuserinfo_pmsg_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							mLocked = false;
						}
					});
			builder.create().show();
			// Skips posting when an UNLOCK is already pending, so only one is queued.
			if (!mHandler.hasMessages(UNLOCK)) {
				Message m = new Message();
				m.what = UNLOCK;
				mHandler.sendMessageDelayed(m, 300);
			}
		}
	}

	/**
	 * isUpgrade travels to the first registration step in the extras bundle.
	 */
	private void reg(boolean isUpgrade) {
		Intent it = new Intent(this, ACRegStep0.class);
		Bundle _bundle = new Bundle();
		_bundle.putBoolean("isUpgrade", isUpgrade);
		it.putExtras(_bundle);
		startActivity(it);
		finish();
	}

	/**
	 * The password is sent exactly as given, so callers pass the hashed form. Code 1 saves the
	 * session and credentials and chains to getMyInfo; -2 means wrong credentials; any other code,
	 * a null response or bad JSON shows the form again.
	 */
	private void login(final String username, final String password) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "login"));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		shLogin(false);
		mHttp.post(params, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				if (r != null) {
					try {
						switch (r.getInt("code")) {
						case 1: // 成功
							// 记录session串
							mApp.setSessionID(r.getString("result"));
							// 更新本地缓存配置
							sm.open();
							_localSetting(sm, "login_username", username);
							_localSetting(sm, "login_password", password);
							_localSetting(sm, "login_type", "mobile");
							sm.close();
							// 取得用户信息, 并自动进入主程序
							getMyInfo();
							break;
						case -2:
							Utils.showToast(mContext, "用户名或密码不对", true);
							shLogin(true);
							break;
						default:
							shLogin(true);
							break;
						}
					} catch (JSONException e) {
						Utils.log(4, e.toString());
						shLogin(true);
					}
				} else {
					shLogin(true);
				}
			}
		});
	}

	/**
	 * Has three branches: when needChangePassword says so, the push account is updated; an account
	 * already registered under this name only has its name and password stored; otherwise it is
	 * registered.
	 */
	private void initMessageServer(final String name, final String pass) {
		Utils.log(1, "initMessageServer");
		if(MessageManager.needChangePassword(mApp, name, pass)){
			MessageManager.updateUserToPush(mApp, name, pass,
					new Http.HttpCallback() {
						@Override
						public void onLoaded(JSONObject r) {
							if (r != null) {
								try {
									switch (r.getInt("code")) {
									// Codes 1 and 2 both count as success.
									case 1:
									case 2:
										Utils.log(1,
												"updateUserToPush ok 1");
										MessageManager.setRegistered(
												mApp, true);
										break;
									default:
										Utils.log(
												1,
												"updateUserToPush error: "
														+ r.getInt("code"));
										break;
									}
								} catch (JSONException e) {
									Utils.log(4, e.toString());
								} finally {
									// The finally block stores name and password even on an error
									// code or bad JSON, but not when the response is null.
									MessageManager.setNamePassword(mApp, name,
											pass);
								}
							}
						}
					});
		}else{
			// Already registered: no request is made, and only the local name and password are
			// refreshed.
			if(MessageManager.isRegistered(mApp, name)){
				Utils.log(1, "MessageManager.setNamePassword isRegistered true");
				MessageManager.setNamePassword(mApp, name, pass);
			}else{
				MessageManager.registerToPush(mApp, name, pass,
						new Http.HttpCallback() {
							@Override
							public void onLoaded(JSONObject r) {
								if (r != null) {
									try {
										switch (r.getInt("code")) {
										case 1:
										case 2:
											Utils.log(1,
													"registerToPush ok 1");
											MessageManager.setRegistered(
													mApp, true);
											break;
										default:
											Utils.log(
													1,
													"registerToPush error: "
															+ r.getInt("code"));
											break;
										}
									} catch (JSONException e) {
										Utils.log(4, e.toString());
									} finally {
										// Runs on any non-null response, as in the update branch.
										MessageManager.setNamePassword(mApp, name,
												pass);
									}
								}
							}
						});
			}
		}
	}

	/**
	 * Asks the launcher, by broadcast, for a shortcut to this activity; "duplicate" false asks it
	 * not to add a second copy.
	 */
	private void addShortcut() {
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		shortcut.putExtra("duplicate", false); // 不允许重复创建
		ComponentName comp = new ComponentName(this.getPackageName(),
				ACSplash.class.getName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				new Intent().setComponent(comp));
		// 快捷方式的图标
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
				ACSplash.this, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		sendBroadcast(shortcut);
	}

	/**
	 * getLocalClassName is relative to the package, so appClass names this activity in full,
	 * matching the component that addShortcut installs.
	 */
	private void delShortcut() {
		Intent shortcut = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		// 快捷方式的名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		String appClass = this.getPackageName() + "."
				+ this.getLocalClassName();
		ComponentName comp = new ComponentName(this.getPackageName(), appClass);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				new Intent(Intent.ACTION_MAIN).setComponent(comp));
		sendBroadcast(shortcut);
	}

	/**
	 * Looks up launcher favorites whose title equals the trimmed app name; any row counts as an
	 * installed shortcut, and a null cursor counts as none.
	 */
	private boolean hasShortcut() {
		boolean hasInstalledShortcut = false;
		// 得到ContentResolver对象
		ContentResolver cr = getContentResolver();
		// 取得titile列
		Uri CONTENT_URI = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
		Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?",
				new String[] { getString(R.string.app_name).trim()}, null);
		// 如果Cursor的数量大于0表示该快捷方式已经存在
		if (c != null && c.getCount() > 0) {
			hasInstalledShortcut = true;
		}
		return hasInstalledShortcut;
	}
	
	/**
	 * Fades the background from 10% to full opacity over 1200 ms, then clears the animation from
	 * the view when it ends.
	 */
	private void setImageAnimation(){
		Animation am = new AlphaAnimation(0.1f, 1.0f);
		am.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mSplashBg.clearAnimation();
			}
		});
		am.setDuration(1200);
		am.setRepeatCount(0);
		mSplashBg.setAnimation(am);
		am.startNow();
	}
	
	/**
	 * With stored credentials, the first change comes after 10 ms and the grid after 500 ms;
	 * without them, after 3000 ms and 2000 ms. Each later change comes after 8000 ms.
	 */
	private void startChangeSplash(boolean init){
		Message m = new Message();
		m.what = CHANGE_SPLASH_BG;
		long time = 8000;
		if(init){
			if(gotoLogin()){
				time = 10;
				refreshSplashUserList(500);
			}else{
				time = 3000;
				refreshSplashUserList(2000);
			}
		}
		mHandler.sendMessageDelayed(m, time);
	}
	
	/**
	 * Each online parameter is a list of "nick,logo,userId" entries separated by ";", with a
	 * built-in list used when a parameter is empty. Parsing stops at the first empty or short
	 * entry: "a,b,12;c,d" yields one user, because the second entry has only two fields.
	 */
	private void refreshSplashUserList(long time){
		String sys_splash_user = MobclickAgent.getConfigParams(this.getApplicationContext(), "splash_user_nick_photo_1");
		if(TextUtils.isEmpty(sys_splash_user)) sys_splash_user = "示例用户1,120714/1f352240d886469ea94a48d357e7a81f.jpg,43185;示例用户2,120628/a940ea27cc584812b952078fa85997b2.jpg,39939;示例用户3,120711/fe6fb886debd47798cb1b7ed6be16620.jpg,45416;示例用户4,120628/6aa76f66dfd9487482d527d07f6cbe8c.jpg,40127";
		mDataList.clear();
		
		for(String user : sys_splash_user.split(";")){
			if(TextUtils.isEmpty(user))break;
			String []str = user.split(",");
			if(str == null || str.length < 3) break;
			User g = new User();
			g.setNick(str[0]);
			g.setLogo(str[1]);
			g.setUserId(Integer.parseInt(str[2]));
			mDataList.add(g);
		}
		
		// The second list is appended to the first; the list is cleared only once, above.
		sys_splash_user = MobclickAgent.getConfigParams(this.getApplicationContext(), "splash_user_nick_photo_2");
		if(TextUtils.isEmpty(sys_splash_user)) sys_splash_user = "示例用户5,120706/f61674e214434f0487d39e9511271ba1.jpg,43161;示例用户6,120708/6a16250efe48472b94a8e269e9f03f6d.jpg,44219;示例用户7,120721/71d717bf440649328401b984c9ba9c3d.jpg,51310;示例用户8,120714/565b8766f56148448979b3363d0d09ae.jpg,15507";
		for(String user : sys_splash_user.split(";")){
			if(TextUtils.isEmpty(user))break;
			String []str = user.split(",");
			if(str == null || str.length < 3) break;
			User g = new User();
			g.setNick(str[0]);
			g.setLogo(str[1]);
			g.setUserId(Integer.parseInt(str[2]));
			mDataList.add(g);
		}
		
		// The grid redraws now but stays hidden until SHOW_TOP_USERLIST arrives after the given
		// delay.
		mListAdapter.notifyDataSetChanged();
		Message m = new Message();
		m.what = SHOW_TOP_USERLIST;
		mHandler.sendMessageDelayed(m, time);
	}
	
	/**
	 * Fades the featured-user grid in over 500 ms, then clears the animation from the view.
	 */
	private void showUserListAnimation(){
		Animation am = new AlphaAnimation(0.1f, 1.0f);
		am.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mUserLogoList.clearAnimation();
			}
		});
		am.setDuration(500);
		am.setRepeatCount(0);
		mUserLogoList.setAnimation(am);
		am.startNow();
	}
	
	/**
	 * Maps any int to a background index 0 to 2 that never repeats the previous one: 7 gives 1,
	 * and if 1 was last shown, it becomes 2. The chosen index is remembered in mCurrentBg.
	 */
	private int getSplashBgId(int i){
		int resid;
		i = i % 3;
		if(mCurrentBg == i){
			i = (i + 1) % 3;
		}
		mCurrentBg = i;
		switch(mCurrentBg){
		case 0:
			resid = R.drawable.splash_1;
			break;
		case 1:
			resid = R.drawable.splash_2;
			break;
		case 2:
			resid = R.drawable.splash_3;
			break;
		default:
			resid = R.drawable.splash_1;
			break;
		}
		return resid;
	}
}

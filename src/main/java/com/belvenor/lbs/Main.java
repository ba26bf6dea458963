/*
 * Runs the app's main tabbed screen: a radio-button bar switches three activity tabs, one button
 * opens the map activity, and another shows a bottom popup menu of extra actions. onCreate
 * prepares the cache folder, then init builds the tabs and popup, registers a receiver for
 * unread-message refreshes, and starts and binds the background service through the application's
 * connection object; onDestroy stops location, unbinds, unregisters and clears image memory. Saved
 * settings such as login and the anti-theft contact number go through LocalSettingManager, opened
 * before and closed after each use. The popup is shared state that tab changes, clicks, the back
 * key and the menu key all dismiss or toggle.
 */
package com.belvenor.lbs;

import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.control.MyWebview;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.game.ACShop;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.io.LocalSettingManager;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.message.WRUService;
import com.belvenor.lbs.provider.WPManager;
import com.belvenor.lbs.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the checked-change listener for the radio tabs and the click listener for
 * tab1, tab4 and all nine popup menu items, so both switch statements must list every id wired in
 * init.
 */
public class Main extends TabActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	/**
	 * Assigned to this in init; used for broadcasts and by the receiver to reach the application
	 * context.
	 */
	private Context mContext = null;
	private APP mApp = null;

	private TabHost mTabHost;
	/**
	 * Tabs are looked up by these tags, not by position; the entry at index 1 is never added to
	 * the host, because the map is opened as a separate activity from tab1.
	 */
	private String[] mTabTags = { "ACConcern", "ACMap",
			"ACMy",
			"ACShop" };

	/* 重用的 */
	private Intent intent0;
	private Intent intent2;
	private Intent intent3;
	/**
	 * Settings store shared by logout and the anti-theft dialog; callers open it before reading or
	 * writing and close it afterwards.
	 */
	private LocalSettingManager sm;
	/**
	 * Created with the activity so the same instance can be registered twice in init and
	 * unregistered once in onDestroy.
	 */
	private MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();
	/**
	 * Popup menu built once in init and reused; null checks guard calls made before init finishes.
	 */
	private PopupWindow mPop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Asks the update SDK to check for a newer version on every launch of this screen.
		UmengUpdateAgent.update(this);
		nomedia();
		// init must run before the next statement, since it is what assigns mApp.
		init();

		// 标志主界面已经存在
		mApp.setMainInBackground(true);
	}

	private void init() {
		mContext = this;
		mApp = (APP) getApplication();

		// 设置图片是否省流量
		ImageManager.setSaveLiuliang(((APP) getApplication()).isSaveLiuliang());

		// Only constructed here; each later use wraps its reads and writes in open and close.
		sm = new LocalSettingManager(this);
		RadioGroup group1 = (RadioGroup) findViewById(R.id.tabRadioGroup);

		// Tabs are added in tag order 0, 2, 3, so inside the host they sit at positions 0, 1, 2
		// while keeping the array tags; selection always goes by tag.
		mTabHost = getTabHost();
		intent0 = new Intent(this, ACConcern.class);
		intent2 = new Intent(this, ACMy.class);
		intent3 = new Intent(this, ACShop.class);
		mTabHost.addTab(buildTabSpec(mTabTags[0], mTabTags[0],
				R.drawable.find, intent0));
		mTabHost.addTab(buildTabSpec(mTabTags[2], mTabTags[2],
				R.drawable.find, intent2));
		mTabHost.addTab(buildTabSpec(mTabTags[3], mTabTags[3],
				R.drawable.mine, intent3));

		((RadioButton) findViewById(R.id.tab0))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.tab2))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.tab3))
				.setOnCheckedChangeListener(this);

		// These two are plain buttons rather than tab radios: tab1 opens the map activity and tab4
		// toggles the popup, both in onClick.
		findViewById(R.id.tab1).setOnClickListener(this);
		findViewById(R.id.tab4).setOnClickListener(this);

		LinearLayout popLayout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.menu_more, null);
		// Touching anywhere on the popup closes it; returning false lets the touch still reach the
		// menu item underneath, so its click handler runs as well.
		popLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (mPop != null && mPop.isShowing()) {
					mPop.dismiss();
				}
				return false;
			}
		});

		// Every menu item routes to onClick, which dismisses the popup before acting.
		popLayout.findViewById(R.id.menu_01).setOnClickListener(this);
		popLayout.findViewById(R.id.menu_02).setOnClickListener(this);
		popLayout.findViewById(R.id.menu_03).setOnClickListener(this);
		popLayout.findViewById(R.id.menu_04).setOnClickListener(this);
		popLayout.findViewById(R.id.menu_05).setOnClickListener(this);
		popLayout.findViewById(R.id.menu_06).setOnClickListener(this);
		popLayout.findViewById(R.id.menu_07).setOnClickListener(this);
		popLayout.findViewById(R.id.menu_08).setOnClickListener(this);
		popLayout.findViewById(R.id.menu_09).setOnClickListener(this);

		// Full width here; the height is set each time it is shown from tab4 so it fills the space
		// above the bottom bar.
		mPop = new PopupWindow(popLayout, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		// 注册广播
		IntentFilter filter0 = new IntentFilter("1205");
		IntentFilter filter1 = new IntentFilter("request_acmore");
		// One receiver handles both actions; a single unregisterReceiver in onDestroy removes both
		// registrations.
		registerReceiver(myBroadcastReceiver, filter0);
		registerReceiver(myBroadcastReceiver, filter1);

		// 启动 service，并且绑定 mServiceConnection
		Intent it = new Intent();
		it.setClass(this, WRUService.class);
		// startService keeps the service alive on its own, while the bind with BIND_AUTO_CREATE
		// hands the APP's connection a handle that onDestroy later uses to stop location before
		// unbinding.
		startService(it);
		bindService(it, mApp.mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 让外卡里面允许搜索
	 */
	private void nomedia() {
		// Builds the app folder on external storage with a trailing slash, so later paths are
		// built by appending names.
		String AppFolder = Environment.getExternalStorageDirectory()
				.toString() + "/" + "WRU" + "/";
		String CacheFolder = AppFolder + "cache/";

		File tmp = new File(CacheFolder);
		// mkdirs creates the app folder and its cache subfolder in one call, so the marker file
		// below can be created.
		tmp.mkdirs();

		File delfile = new File(AppFolder + "/.nomedia");
		// Removing the marker from the app folder lets the media scanner index it, while the one
		// created below keeps cached images in the cache folder out of galleries.
		if (delfile.exists()) {
			delfile.delete();
		}

		File nofile = new File(CacheFolder + ".nomedia");
		if (!nofile.exists()) {
			try {
				nofile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Announces the app folder as mounted so the media scanner rescans it after the marker
		// changes.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
				.parse("file://" + AppFolder)));
	}

	private void _update() {
		// The latest version number comes from the analytics SDK's remote config; a missing or
		// non-numeric value makes parseInt throw, which is logged and ends the check with no
		// message to the user.
		String sys_version = MobclickAgent.getConfigParams(
				getApplicationContext(), "sys_current_version");
		int version;
		try {
			version = Integer.parseInt(sys_version);
		} catch (NumberFormatException e) {
			Utils.log(4, e.toString());
			return;
		}

		// Example: with versionCode 12 a remote value of 12 shows the "already newest" toast,
		// while 13 reads the download URL and opens it with ACTION_VIEW.
		if (Config.APP_versionCode >= version) {
			// 当前是新版本
			Utils.showToast(this, getString(R.string.main_current_is_newversion));
		} else {
			// 有可用的更新，打开下载地址
			String download_url = MobclickAgent.getConfigParams(
					getApplicationContext(), "apk_download_url");
			Uri uri = Uri.parse(download_url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}

	private void _logout() {
		MyAlertDialog.Builder  builder = new MyAlertDialog.Builder(this);
		builder.setTitle(getString(R.string.main_logout_title));
		builder.setMessage(R.string.main_logout_body);
		builder.setPositiveButton(getString(R.string.main_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Saved credentials are overwritten with empty strings rather than
						// deleted, and user_id goes back to 0 before the splash screen is opened
						// and this screen finishes.
						sm.open();
						_localSetting(sm, "login_username", "");
						_localSetting(sm, "login_password", "");
						sm.close();
						Config.user_id = 0;

						// 跳转到开始界面
						Intent intent = new Intent(Main.this, ACSplash.class);
						startActivity(intent);
						finish();
					}
				});

		builder.setNegativeButton(getString(R.string.main_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		builder.create().show();
	}

	private TabHost.TabSpec buildTabSpec(String tag, String label, int resIcon,
			final Intent content) {
		// Tag and label are the same string; the content intent starts that activity inside the
		// tab.
		return mTabHost.newTabSpec(tag)
				.setIndicator(label, getResources().getDrawable(resIcon))
				.setContent(content);
	}

	@Override
	protected void onResume() {
		// An exception from the superclass resume is logged and swallowed so the steps below still
		// run.
		try{
			super.onResume();
		}catch(Exception e){
			Utils.log(4, "wru error: "+e.toString());
		}

		// 设置图片是否省流量
		ImageManager.setSaveLiuliang(mApp.isSaveLiuliang());

		// 刷新未读消息提示
		mContext.sendBroadcast(new Intent("1205"));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//关闭定位
		if(mApp.mService != null){
			try {
				mApp.mService.stopLocation();
			} catch (RemoteException e) {
				Utils.log(4, e.toString());
			}
		}

		// When the flag is false and GPS is currently on, toggleGPS is broadcast to switch it as
		// this screen closes.
		if(!Config.IS_GPS_OPENED){
			if(isGPSEnable()){
				toggleGPS();
			}
		}

		// Pairs with the bind and register calls in init; skipping these would leak the connection
		// and the receiver.
		unbindService(mApp.mServiceConnection);
		unregisterReceiver(myBroadcastReceiver);
		ImageManager.IMClear();

		mApp.setMainInBackground(false);
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking one radio button also unchecks the previous one, which fires this listener with
		// false; only the newly checked button is handled.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.tab0:
				mTabHost.setCurrentTabByTag(mTabTags[0]);

				if (mPop != null && mPop.isShowing()) {
					mPop.dismiss();
				}
				break;
			case R.id.tab2:
				// With unread messages the message box is opened for result before the tab
				// switches, so the My tab is already showing beneath it when it closes.
				if (WPManager.getUnreadMsgCount(getApplicationContext()) > 0) {
					Intent _intent = new Intent(this, ACMessageBox.class);
					startActivityForResult(_intent, 103);
				}
				
				mTabHost.setCurrentTabByTag(mTabTags[2]);
				
				if (mPop != null && mPop.isShowing()) {
					mPop.dismiss();
				}
				break;
			case R.id.tab3:
				mTabHost.setCurrentTabByTag(mTabTags[3]);

				if (mPop != null && mPop.isShowing()) {
					mPop.dismiss();
				}
				break;
			}
		}
	}

	public void onClick(View v) {
		// Records whether the popup was open before this click, so a click on tab1 or tab4 while
		// it is open only closes it.
		boolean popIsShow = false;
		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();
			popIsShow = true;
		}

		switch (v.getId()) {
		case R.id.tab1:
			if (!popIsShow) {
				Intent imap = new Intent(this, ACMap.class);
				startActivity(imap);
			}
			break;
		case R.id.menu_01:
			Intent _it1 = new Intent(this, ACSearch.class);
			startActivity(_it1);
			break;
		case R.id.menu_02:
			_invite();
			break;
		case R.id.menu_03:
			_antiSteal();
			break;
		case R.id.menu_04:
			feedBack();
			break;
		case R.id.menu_05:
			Intent _it5 = new Intent(this, ACHelp.class);
			startActivity(_it5);
			break;
		case R.id.menu_06:
			Intent _it3 = new Intent().setClass(this, MyWebview.class);
			_it3.putExtra("url", Config.domain + "/about.htm?"
					+ Config.APP_versionName);
			_it3.putExtra("title", getString(R.string.main_about));
			startActivity(_it3);
			break;
		case R.id.menu_07:
			Intent _it4 = new Intent().setClass(this, ACMoreSetting.class);
			startActivity(_it4);
			break;
		case R.id.menu_08:
			_update();
			break;
		case R.id.menu_09:
			_logout();
			break;
		case R.id.tab4:
			if (!popIsShow && mPop != null && !mPop.isShowing()) {
				// Example: a screen height of 800 and a bar button 80 high give a popup 720 high,
				// shown from the bottom with a y offset of 80, so it sits just above the bar.
				mPop.setHeight(Config.SCREEN_HEIGHT - v.getHeight());
				mPop.setAnimationStyle(R.style.popupAnimation);
				mPop.showAtLocation((View) findViewById(R.id.main_root),
						Gravity.BOTTOM, 0, v.getHeight());
				mPop.update();
			}
			break;
		}
	}

	private void _invite() {
		// Records an analytics event before opening the invite screen.
		MobclickAgent.onEvent(this, "invite_start");
		Intent intent = new Intent(this, ACInvite.class);
		startActivity(intent);
	}

	@SuppressWarnings("unused")
	private void startACYaoyao() {
		Intent intent = new Intent();
		intent.setAction("com.belvenor.lbs.acyaoyao");
		startActivity(intent);
	}

	@SuppressWarnings("unused")
	private void startACMore() {
		Intent intent = new Intent();
		intent.setAction("com.belvenor.lbs.acmore");
		Bundle _bundle = new Bundle();
		_bundle.putInt("mainPage", 4);
		_bundle.putInt("childPage", 3);
		intent.putExtras(_bundle);
		startActivity(intent);
	}
	
	private void feedBack(){
		// Final so the send listener can read the text typed into body when the button is pressed.
		final MyAlertDialog.Builder  builder = new MyAlertDialog.Builder(this);
		builder.setTitle(getString(R.string.feedback_title));
		final EditText body = (EditText) LayoutInflater.from(this).inflate(
				R.layout.edit_msg, null);
		body.setHint(R.string.feedback_hint);
		builder.setBodyView(body);
		builder.setBlockKeyBack(true);
		builder.setPositiveButton(getString(R.string.acuserinfo_pmsg_send), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
							// Sends whatever was typed; an empty entry is dropped in
							// sendPrivateMsg without any message.
							sendPrivateMsg(body.getText().toString());
                    }
                });

		builder.setNegativeButton(getString(R.string.acuserinfo_pmsg_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.cancel();
                    }
                });

		builder.create().show();
	}
	
	private void sendPrivateMsg(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			// The text is prefixed with the feedback title and addressed from the current user to
			// the admin id, marked as sent-direction and not yet sent.
			Msg m = MessageManager.getNormalMsgBody(getString(R.string.feedback_title)+": "+msg);
			m.setOwnerId("" + Config.user_id);
			m.setMsgId("" + Config.ADMIN_user_id);
			m.setMsgGroup(Msg.MSG_GROUP_NORMAL);
			m.setDirection(Msg.MSG_DIRECTION_SEND);
			m.setState(Msg.MSG_STATE_UNSEND);
			m.setName(Config.user_nick);
			m.setLogo(Config.user_logo);

			sendToPushServer(m);
		}
	}

	private void sendToPushServer(final Msg m) {
		String username = "" + Config.user_id;
		// Sends to the admin through MessageManager; the callback runs later and only shows a
		// toast, with nothing retried.
		if (!TextUtils.isEmpty(username)) {
			MessageManager.sendSingleMsg(mContext, username,
					"" + Config.ADMIN_user_id, m.toMsgBodyString(),
					new Http.HttpCallback() {
						public void onLoaded(JSONObject response) {
							// A null response is ignored; a response without an integer "code"
							// throws JSONException, which is logged.
							if (response != null) {
								try {
									switch (response.getInt("code")) {
									case 1: // 发送成功
										Utils.showToast(Main.this,
												getString(R.string.acuserinfo_pmsg_success,
														"社区管理员"));
										break;
									case 0: // 服务器错误
										Utils.showToast(Main.this,
												getString(R.string.acuserinfo_server_error));

										break;
									case -1: // 用户不存在
										Utils.showToast(Main.this,
												getString(R.string.acuserinfo_no_user), true);
										break;
									case -3: // 发送太多
										Utils.showToast(Main.this,
												getString(R.string.acuserinfo_send_too_more));
										break;
									// Code -2 is accepted silently, while any code not listed here
									// is logged with its value.
									case -2:
										break;
									default:
										Utils.log(1, "sendSingleMsg error: "
												+ response.getInt("code"));
										break;
									}
								} catch (JSONException e) {
									Utils.log(4, e.toString());
								}
							}
						}
					});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always reported as handled so the default finish does not run: it closes the
		// popup if open, otherwise asks to confirm exit.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mPop != null && mPop.isShowing()) {
				mPop.dismiss();
			} else {
				new MyAlertDialog.Builder(this).setIcon(R.drawable.icon_small)
						.setTitle(R.string.main_exit)
						.setMessage(
								getString(R.string.main_exit_body))
						.setNegativeButton(getString(R.string.main_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setPositiveButton(getString(R.string.main_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Main.this.finish();
									}
								}).create().show();
			}
			break;
		default:
			// Every other key keeps the default behaviour and its result.
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu key toggles the custom popup, offset upward by the height of the tab3 button,
		// instead of showing a standard options menu.
		if (!mPop.isShowing()) {
			mPop.showAtLocation((View) findViewById(R.id.main_root), Gravity.BOTTOM, 0,
					findViewById(R.id.tab3).getHeight());
		} else {
			mPop.dismiss();
		}
		return true;
	}

	public void _antiSteal() {
		// Reads the shared list of followed users as it currently stands; no copy is taken.
		final ArrayList<User> list = DataList.mMyConcernUsers;
		View layout = LayoutInflater.from(this).inflate(
				R.layout.menu_anti_steal, null);
		final RadioGroup antiStealType = (RadioGroup) layout
				.findViewById(R.id.antiStealType);
		final TextView whoHelpYou = (TextView) layout
				.findViewById(R.id.whoHelpYou);
		final EditText zhidingMobile = (EditText) layout
				.findViewById(R.id.zhidingMobile);
		final Spinner sp = ((Spinner) layout.findViewById(R.id.sp1));
		final ArrayList<String> _list1 = new ArrayList<String>();
		final ArrayList<String> _list2 = new ArrayList<String>();

		// Records the mode in the group's tag, 0 for choosing a friend and 1 for a typed number,
		// which the OK handler reads back; it is set before the first radio is checked below so
		// that check stores 0.
		antiStealType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (antiStealType.getChildAt(0).getId() == checkedId) {
					zhidingMobile.setVisibility(View.GONE);
					sp.setVisibility(View.VISIBLE);
					group.setTag(0);
				} else {
					zhidingMobile.setVisibility(View.VISIBLE);
					sp.setVisibility(View.GONE);
					group.setTag(1);
				}
			}
		});

		// With no friends the first radio is hidden and nothing is checked, so the group tag stays
		// null and OK takes the typed number.
		int _len = list.size();
		if (_len != 0) {
			sp.setVisibility(View.VISIBLE);
			antiStealType.getChildAt(0).setVisibility(View.VISIBLE);
			((RadioButton) antiStealType.getChildAt(0)).setChecked(true);

			User _u = null;
			for (int i = 0; i < _len; i++) {
				_u = list.get(i);
				// Keeps only users with the fans relation and a non-empty mobile; _list1 holds
				// labels and _list2 numbers at matching indexes, e.g. nick A with mobile 123 gives
				// "A(123)" and "123".
				if (_u.getRelation() == User.RELATION_CONCERN_FANS && !_u.getMobile().equals("")) {
					_list1.add(_u.getNick() + "(" + _u.getMobile() + ")");
					_list2.add(_u.getMobile());
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, _list1);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);

			sm.open();
			final String _toMobile = _getString(sm,
					"fangdao_sms_send_to_mobile");
			sm.close();

			// 读取最新设定
			boolean isMobileFromFriend = false;
			// A saved number that matches a friend selects that spinner entry and shows the friend
			// label; otherwise the raw number is shown.
			if (!_toMobile.equals("")) {
				for (int j = 0; j < _list2.size(); j++) {
					if (_toMobile.equals(_list2.get(j))) {
						sp.setSelection(j);
						whoHelpYou.setText(Utils.ToDBC("已设定:" + _list1.get(j)));
						whoHelpYou.setTextColor(getResources().getColor(
								R.drawable.nameColor));
						isMobileFromFriend = true;
						break;
					}
				}

				if (!isMobileFromFriend) {
					whoHelpYou.setText(Utils.ToDBC("已设定:" + _toMobile));
					whoHelpYou
							.setTextColor(getResources().getColor(R.drawable.nameColor));
				}
			}

			sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The selected position is stored in the spinner's tag so the OK handler can
					// index _list2.
					sp.setTag(position);
				}

				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		} else {
			sp.setVisibility(View.GONE);
			antiStealType.getChildAt(0).setVisibility(View.GONE);

			sm.open();
			String _toMobile = _getString(sm, "fangdao_sms_send_to_mobile");
			sm.close();
			if (!TextUtils.isEmpty(_toMobile)) {
				whoHelpYou.setText(Utils.ToDBC("已设定:" + _toMobile));
				whoHelpYou.setTextColor(getResources()
						.getColor(R.drawable.nameColor));
			}
		}

		new MyAlertDialog.Builder(this).setTitle("让好友协助你找回手机")
				.setIcon(R.drawable.more_03)
				.setPositiveButton(getString(R.string.main_antiSteal_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String _toMobile = "";
								// Friend mode with no recorded selection leaves _toMobile empty;
								// any other mode reads the typed field.
								if (antiStealType.getTag() != null
										&& Integer.parseInt(antiStealType
												.getTag().toString()) == 0) {
									//直接选择
									if (_list2.size() == 0) {
										_toMobile = "";
									} else {
										if (sp.getTag() != null) {
											_toMobile = _list2.get(Integer.parseInt(sp
													.getTag().toString()));
										}
									}
								} else {
									_toMobile = zhidingMobile.getText().toString();
								}
								// An empty choice leaves the saved number unchanged, so this
								// dialog never clears it.
								if (!TextUtils.isEmpty(_toMobile)) {
									sm.open();
									_localSetting(sm, "fangdao_sms_send_to_mobile",
											_toMobile);
									sm.close();
								}
							}
						})
				.setNegativeButton(getString(R.string.main_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						}).setBodyView(layout).create().show();
	}

	private void _localSetting(LocalSettingManager sm, String key, String value) {
		// Insert or update by key: an existing row is updated, otherwise a new one is inserted;
		// the store must already be open.
		Cursor c = sm.get(key);
		if (c.getCount() > 0) {
			sm.update(key, value);
		} else {
			sm.insert(key, value);
		}
		c.close();
	}

	private String _getString(LocalSettingManager sm, String key) {
		String _r = "";
		Cursor c = sm.get(key);
		// Returns "" when the key has no row; otherwise it reads the third column of the first
		// matching row.
		if (c.getCount() > 0) {
			c.moveToFirst();
			_r = c.getString(2);
		}
		c.close();
		return _r;
	}
	
	//开关 gps
	private void toggleGPS(){
		Intent gpsIntent = new Intent();
		// Targets the system settings widget provider with a PendingIntent broadcast; a cancelled
		// send is only logged.
		gpsIntent.setClassName("com.android.settings",
				"com.android.settings.widget.SettingsAppWidgetProvider");
		gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
		gpsIntent.setData(Uri.parse("custom:3"));
		try {
			PendingIntent.getBroadcast(this, 0, gpsIntent, 0).send();
		} catch (PendingIntent.CanceledException e) {
			Utils.log(4, e.toString());
		}
	}
	
	//gps是不是打开了
	private boolean isGPSEnable(){
		// Returns true when the allowed-providers list contains "gps", and false when the setting
		// is null.
		String str = Settings.Secure.getString(
				getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (str != null) {
			return str.contains("gps");
		} else {
			return false;
		}
	}
	
	/**
	 * Action "1205" shows or hides the new-message badge from the unread count; "request_acmore"
	 * is received but does nothing.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("1205")) {
				if (WPManager.getUnreadMsgCount(mContext.getApplicationContext()) > 0) {
					findViewById(R.id.newMessage).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.newMessage).setVisibility(View.GONE);
				}
			} else if (action.equals("request_acmore")) {
				// 不做处理
			}
		}
	}
}

/*
 * Holds process-wide state: a session id, a money value, a main-in-background flag and a
 * ServiceConnection for the location service. It also exposes stored login and Sina Weibo values
 * kept in a LocalSettingManager. Each stored-value accessor locks sm, opens it, reads or writes
 * one key, then closes the cursor and the manager. onCreate only creates the connection; once it
 * is connected, location is restarted with a new notify interval.
 */
package com.belvenor.lbs;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.baidu.mapapi.BMapManager;
import com.belvenor.lbs.io.LocalSettingManager;
import com.belvenor.lbs.message.IWRUService;
import com.belvenor.lbs.util.CrashHandler;
import com.belvenor.lbs.util.Utils;

import dalvik.system.VMRuntime;

public class APP extends Application {

	/**
	 * Session id and money are kept in memory only, with no persistence in this class.
	 */
	private String sessionID;
	private double UMoney;
	private String UName;
	private String UPassword;
	private LocalSettingManager sm;
	/**
	 * Flag set and read by other components through setMainInBackground and getMainInBackground.
	 */
	private boolean mMainInBackground = false;

	private static final float WRU_TARGET_HEAP_UTILIZATION = 0.75f;

	public BMapManager mBMapMan = null;
	public IWRUService mService;
	public ServiceConnection mServiceConnection;

	@Override
	public void onCreate() {
		super.onCreate();
		sm = new LocalSettingManager(this);
		
		// Asks the Dalvik runtime to keep heap utilization near 0.75.
		VMRuntime.getRuntime().setTargetHeapUtilization(WRU_TARGET_HEAP_UTILIZATION);

		// The crash handler is installed only when Config.DBG is false.
		if(!Config.DBG) {
			CrashHandler ch = CrashHandler.getInstance();
			ch.init(this);
		}
		
		mMainInBackground = false;
		mServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// Location is stopped before the interval is set and then started again, so the
				// restarted updates use the interval of 30.
				mService = IWRUService.Stub.asInterface(service);
				try {
					mService.stopLocation();
					mService.setNoitifyInternal(30);
					mService.startLocation();
				} catch (RemoteException e) {
					Utils.log(4, e.toString());
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				// Cleared on disconnect, so callers can test for null before using the service.
				mService = null;
			}
		};
		
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * 服务端回话ID
	 */
	public String getSessionID() {
		return this.sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * 获取本地存放的新浪微博账号
	 * 
	 * @return 新浪微博账号
	 */
	public String getSinaUsername() {
		String _str = "";
		// Locking on sm keeps one thread's open/close pair from interleaving with another's. The
		// value comes from column index 2 of the first row, and it is "" when the key has no row.
		synchronized (sm) {
			sm.open();
			Cursor c1 = sm.get("weibo_username_sina");
			if (c1.getCount() != 0) {
				c1.moveToFirst();
				_str = c1.getString(2);
			}
			c1.close();
			sm.close();
		}
		return _str;
	}

	/**
	 * _localSetting decides whether to update or insert, all within the lock and the open/close
	 * pair.
	 */
	public void setSinaUsername(String value) {
		synchronized (sm) {
			sm.open();
			_localSetting(sm, "weibo_username_sina", value);
			sm.close();
		}
	}

	/**
	 * 获取本地存放的新浪微博Access Token
	 * 
	 * @return token
	 */
	public String getSinaToken() {
		String _token = "";
		synchronized (sm) {
			sm.open();
			Cursor c1 = sm
					.get("weibo_accesstoken_sina");
			if (c1.getCount() != 0) {
				c1.moveToFirst();
				_token = c1.getString(2);
			}
			c1.close();
			sm.close();
		}
		return _token;
	}

	public void setSinaToken(String value) {
		synchronized (sm) {
			sm.open();
			_localSetting(sm, "weibo_accesstoken_sina",
					value);
			sm.close();
		}
	}

	/**
	 * 获取本地存放的新浪微博Expires
	 * 
	 * @return Expires
	 */
	public String getSinaExpires() {
		String _token = "";
		synchronized (sm) {
			sm.open();
			Cursor c1 = sm.get("weibo_expires_sina");
			if (c1.getCount() != 0) {
				c1.moveToFirst();
				_token = c1.getString(2);
			}
			c1.close();
			sm.close();
		}
		return _token;
	}

	public void setSinaExpires(String value) {
		synchronized (sm) {
			sm.open();
			_localSetting(sm, "weibo_expires_sina", value);
			sm.close();
		}
	}

	/**
	 * 获取本地存放的登录密码
	 */
	public String getUPassword() {
		String _password = "";
		synchronized (sm) {
			sm.open();
			Cursor c1 = sm.get("login_password");
			if (c1.getCount() != 0) {
				c1.moveToFirst();
				_password = c1.getString(2);
			}
			c1.close();
			sm.close();
		}
		return _password;
	}

	/**
	 * 获取本地存放的登录用户名
	 */
	public String getUName() {
		String _username = "";
		synchronized (sm) {
			// Unlike the other getters, errors here are logged and "" is returned.
			try {
				sm.open();
				Cursor c = sm.get("login_username");
				if (c.getCount() != 0) {
					c.moveToFirst();
					_username = c.getString(2);
				}
				c.close();
				sm.close();
			} catch (Exception e) {
				Utils.log(1, "getUName error: " + e.toString());
			}
		}
		return _username;
	}

	public double getUMoney() {
		return this.UMoney;
	}

	public void setUMoney(double uMoney) {
		UMoney = uMoney;
	}

	public boolean getMainInBackground() {
		return this.mMainInBackground;
	}

	public void setMainInBackground(boolean state) {
		this.mMainInBackground = state;
	}

	/**
	 * 是否是节约流量模式
	 */
	public boolean isSaveLiuliang() {
		// On a connected mobile network, the result is the stored preference, true by default. On
		// Wi-Fi, and with no active connection, it is false.
		boolean save = false;
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				SharedPreferences sp = getApplicationContext()
						.getSharedPreferences(
								"client_preferences", 0);
				save = sp.getBoolean(
						"liuliang_isSave ",
						true);
			} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				save = false;
			}
		}
		return save;
	}

	/**
	 * Updates the key if a row exists and inserts it otherwise. Callers must already have opened
	 * sm and hold its lock.
	 */
	private void _localSetting(LocalSettingManager sm, String key, String value) {
		Cursor c = sm.get(key);
		if (c.getCount() > 0) {
			sm.update(key, value);
		} else {
			sm.insert(key, value);
		}
		c.close();
	}
}

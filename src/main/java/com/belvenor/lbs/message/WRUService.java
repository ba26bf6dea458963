/*
 * Background service that keeps the latest position in Config.user_lat/user_lng, answers location
 * requests from other users and holds the push connection. Bound clients get an IWRUService:
 * startLocation registers GPS and network updates and applies the freshest cached fix. Each fix is
 * stored and announced with the broadcast "1201". A start intent with action 100 reports the
 * current position to the server and then sends WRU2 to the user who asked. All XMPP work runs on
 * one single-thread executor, so logins and disconnects happen in the order they were submitted.
 */
package com.belvenor.lbs.message;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.belvenor.lbs.Config;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位服务：把位置写入 Config.user_lat/user_lng，回应“你在哪”(WRU1)请求，并维持推送消息的 XMPP 连接
 */
public class WRUService extends Service {
	/**
	 * Tried in this order; a provider the device lacks is skipped.
	 */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private LocationManager mLocationManager;
	/**
	 * Read at each startLocation, so changing it does not alter listeners that are already
	 * registered.
	 */
	private int mInterval = 30;// 秒
	/**
	 * When true, the last client unbinding stops the service.
	 */
	private boolean mCanStop = false;
	private XmppManager mXmppManager;
	/**
	 * Serialises connect and disconnect, so a new login never overlaps the old connection's
	 * teardown.
	 */
	private final ExecutorService mXmppThread = Executors.newSingleThreadExecutor();

	private final LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			setLocation(location);
		}
	};

	/**
	 * Any action_init_push_message broadcast starts a fresh login with the saved account.
	 */
	private final BroadcastReceiver mInitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startPush();
		}
	};

	private final IWRUService.Stub mBinder = new IWRUService.Stub() {
		public void stopLocation() {
			mLocationManager.removeUpdates(mLocationListener);
		}

		public void startLocation() {
			Location last = null;
			for (String p : PROVIDERS) {
				// A null provider means the device does not have it.
				if (mLocationManager.getProvider(p) == null) continue;
				// minDistance 0 means updates come by time alone; with the default 30 seconds the
				// request asks for one about every 30000 ms. Callbacks arrive on the main looper.
				mLocationManager.requestLocationUpdates(p, mInterval * 1000L, 0, mLocationListener, Looper.getMainLooper());
				Location l = mLocationManager.getLastKnownLocation(p);
				// Keeps the newest cached fix across providers: a GPS fix at time 1000 loses to a
				// network fix at time 2000.
				if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
			}
			// With no cached fix at all this passes null, which setLocation ignores; the listener
			// fills the position in later.
			setLocation(last);
		}

		public void setNoitifyInternal(int seconds) {
			mInterval = seconds;
		}

		public void canStop(boolean canStop) {
			mCanStop = canStop;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The receiver is registered before the first login, so a later re-login request is not
		// missed.
		registerReceiver(mInitReceiver, new IntentFilter("action_init_push_message"));
		startPush();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called for later binds.
		if (mCanStop) stopSelf();
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system restarts a sticky service with a null intent, hence the check.
		if (intent != null && intent.getIntExtra("action", 0) == 100) {
			reportLocation(intent.getStringExtra("fromUser"));
		}
		// START_STICKY has the system recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener is removed first, so no fix arrives after destroy.
		mLocationManager.removeUpdates(mLocationListener);
		unregisterReceiver(mInitReceiver);
		// The disconnect is queued behind any pending login; shutdown lets queued tasks finish but
		// accepts no new ones.
		mXmppThread.execute(new Runnable() {
			public void run() {
				if (mXmppManager != null) mXmppManager.disconnect();
			}
		});
		mXmppThread.shutdown();
	}

	private void setLocation(Location location) {
		// A null fix is ignored and the previous position stays.
		if (location == null) return;
		Config.user_lat = location.getLatitude();
		Config.user_lng = location.getLongitude();
		// 位置变了：地图移动自己的标记、重取附近的人
		sendBroadcast(new Intent("1201"));
	}

	private SharedPreferences getPushPreferences() {
		return getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * 用 MessageManager.setNamePassword 保存的推送账号登录 XMPP
	 */
	private void startPush() {
		final String name = getPushPreferences().getString("name", "");
		final String pass = getPushPreferences().getString("pass", "");
		// Without both values no login is tried; a later action_init_push_message tries again.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) return;
		mXmppThread.execute(new Runnable() {
			public void run() {
				// The old connection is closed before it is replaced, so only one login is live at
				// a time.
				if (mXmppManager != null) mXmppManager.disconnect();
				mXmppManager = new XmppManager(getApplicationContext(), name, pass);
				mXmppManager.connect();
			}
		});
	}

	/**
	 * 把自己的位置报给服务器，再回应 fromUser：他收到 WRU2 后去服务器取这个位置
	 */
	private void reportLocation(final String fromUser) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "updateLocation"));
		// The values are sent as Config holds them, so a report made before any fix sends whatever
		// Config started with.
		params.add(new BasicNameValuePair("lat", Config.user_lat + ""));
		params.add(new BasicNameValuePair("lng", Config.user_lng + ""));
		new Http(this).post(params, true, new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				// WRU2 goes out only after the post callback, so the asker reads the position that
				// was just posted.
				answerWhereAreYou(fromUser);
			}
		});
	}

	/**
	 * 回应 fromUser 发来的 WRU1：回发系统消息 WRU2
	 */
	private void answerWhereAreYou(String fromUser) {
		// The sender is this device's own push name from the shared preferences.
		String name = getPushPreferences().getString("name", "");
		MessageManager.sendSingleMsg(this, name, fromUser, MessageManager.getSystemMsgBody("WRU2"), new Http.HttpCallback() {
			@Override
			public void onLoaded(JSONObject r) {
				// A null reply is skipped without logging.
				if (r != null) {
					try {
						Utils.log(1, "answer WRU2: " + r.getInt("code"));
					} catch (JSONException e) {
						Utils.log(4, e.toString());
					}
				}
			}
		});
	}
}

/*
 * Shows nearby users on a Baidu map around the current user's position, filtered by a distance
 * chosen on a seek bar and by a sex filter stored in shared preferences. onCreate builds a handler
 * and calls init, which wires the controls and calls getData. getData posts a search request and
 * parses the JSON into User objects, then _render zooms, re-centres and replaces the map overlay.
 * mPostState lets only one request run at a time, while mAutoZoom and mIsMove2Center are one-shot
 * flags used by _render. onResume registers a receiver whose "1201" broadcast triggers a refresh
 * and starts location through the service; onPause undoes both.
 */
package com.belvenor.lbs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.map.GoodOverlay;
import com.belvenor.lbs.message.IWRUService;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ACMapGrid extends MapActivity implements View.OnClickListener {
	/**
	 * Message codes for mHandler; they are posted 30 ms after onResume or onPause, so the service
	 * calls run after the lifecycle callback returns.
	 */
	private static final int RESUME_START_MAP = 14;
	private final static int PAUSE_STOP_MAP = 15;

	private BMapManager mBMapMan;
	private IWRUService mService;
	private MapView mapView;
	private GeoPoint locPoint = null;
	private MapController mMapCtrl;
	private ImageView myLoc;
	private List<Overlay> overlays;
	private GoodOverlay mLocationOverlay;
	private ArrayList<User> mDataList = new ArrayList<User>();
	private View popView;
	/**
	 * When true, the next _render fits the map to the farthest user and then clears it; the seek
	 * bar and _reset set it again.
	 */
	private boolean mAutoZoom = true;
	/**
	 * Only the first render animates the map to the user's own position; later renders just move
	 * the position marker.
	 */
	private boolean mIsMove2Center = true;
	private SeekBar mSeekBar;
	/**
	 * Radius in kilometres, per the toast text: 0 to mDistanceMax from the seek bar, or 3000
	 * meaning world range.
	 */
	private int mDistance = 10;
	private int mDistanceMax = 100;
	/**
	 * Filter index used by the last request; onResume compares it with the stored preference to
	 * detect a change.
	 */
	private int mCurrentMenuIndex = 0;
	private PostState mPostState = PostState.IDLE;
	private Context mContext;
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_map_grid);
		mContext = this;

		mPostState = PostState.IDLE;
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RESUME_START_MAP:
					try {
						if (mService != null) {
							// Start order is canStop(false) then startLocation; PAUSE_STOP_MAP
							// runs the reverse order.
							mService.canStop(false);
							mService.startLocation();
						}
					} catch (RemoteException e) {
						Utils.log(Log.INFO, e.toString());
					}
					break;
				case PAUSE_STOP_MAP:
					try {
						if (mService != null) {
							mService.stopLocation();
							mService.canStop(true);
						}
					} catch (RemoteException e) {
						Utils.log(Log.INFO, e.toString());
					}
					break;

				}
			}
		};
		init();
	}

	private void init() {

		// The map manager and service come from the application object, and the manager goes to
		// initMapActivity before the map view is looked up.
		mBMapMan = ((APP) getApplication()).mBMapMan;
		mService = ((APP) getApplication()).mService;

		super.initMapActivity(mBMapMan);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setClickable(true);
		// Needs mapView already set, because the popup is added as a child of the map view.
		initPopView();

		mMapCtrl = mapView.getController();

		overlays = mapView.getOverlays();

		myLoc = new ImageView(this);
		myLoc.setImageResource(R.drawable.position_icon);
		// The tag lets setCenterPoint find and remove the previous marker before adding it again.
		myLoc.setTag("myLoc");

		mSeekBar = (SeekBar) findViewById(R.id.seekBar1);
		mSeekBar.setMax(mDistanceMax);
		mSeekBar.setProgress(mDistance);
		mSeekBar.setVerticalScrollBarEnabled(true);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mDistance = seekBar.getProgress();
				// Only the world-range value 3000 is remapped, to mDistanceMax, before the range
				// test that follows.
				mDistance = (mDistance == 3000) ? mDistanceMax : mDistance;
				mAutoZoom = true;
				// For example, releasing at 25 requests 25 km, while releasing at the maximum 100
				// is turned into 3000 for world range.
				if (mDistance < mDistanceMax) {
					Utils.showToast(ACMapGrid.this, "显示" + mDistance + "公里内的人，10秒内刷新地图");
				} else {
					mDistance = 3000;
					Utils.showToast(ACMapGrid.this, "显示世界范围的人，10秒内刷新地图");
				}
				changeTopTitle(mDistance);
				// Ignored if a request is already in flight, so the new radius is only sent once
				// the seek bar is released again.
				getData();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		findViewById(R.id.btnRelocation).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.showToast(ACMapGrid.this, "正在返回自己的位置");
						setCenterPoint(true);
					}
				});

		getData();
	}

	@Override
	public void onNewIntent(Intent __intent) {
		super.onNewIntent(__intent);
		setIntent(__intent);
		// Clears markers and re-enables auto zoom but does not fetch; the next getData repaints.
		_reset();
	}

	@Override
	protected void onResume() {
		super.onResume();

		changeTopTitle(mDistance);

		// 注册集中接收器对象
		if (myBroadcastReceiver == null) {
			myBroadcastReceiver = new MyBroadcastReceiver();
			IntentFilter m_filter = new IntentFilter("1201");
			registerReceiver(myBroadcastReceiver, m_filter);
		}

		Message m = new Message();
		m.what = RESUME_START_MAP;
		mHandler.sendMessageDelayed(m, 30);

		// Refetch only when no request is running and the stored filter differs from the one last
		// sent.
		if (mPostState == PostState.IDLE) {
			int index = mContext.getSharedPreferences(
					"client_preferences", 0).getInt("map_menu_index", 0);
			if (index != mCurrentMenuIndex) {
				getData();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myBroadcastReceiver != null) {
			unregisterReceiver(myBroadcastReceiver);
			myBroadcastReceiver = null;
		}

		Message m = new Message();
		m.what = PAUSE_STOP_MAP;
		mHandler.sendMessageDelayed(m, 30);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onClick(View target) {
		switch (target.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}

	/**
	 * Broadcasts the radius, including 3000 for world range, so a title outside this activity can
	 * update.
	 */
	private void changeTopTitle(int distance) {
		Intent i = new Intent();
		i.setAction("change_toptitle");
		i.putExtra("distance", distance);
		sendBroadcast(i);
	}

	private void _reset() {
		mAutoZoom = true;
		popView.setVisibility(View.GONE);
		overlays.clear();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void initPopView() {
		if (popView == null) {
			popView = getLayoutInflater().inflate(R.layout.overlay_popup, null);
			// Added once with no geo point; the same view is passed to every GoodOverlay to show
			// details.
			mapView.addView(popView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null,
					MapView.LayoutParams.BOTTOM_CENTER));
			popView.setVisibility(View.GONE);
		}
	}

	private void getData() {
		// While BUSY, further calls are dropped rather than queued; the finally block in the
		// callback sets IDLE again.
		if (mPostState == PostState.IDLE) {
			mPostState = PostState.BUSY;
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("method",
					"searchUserByDistance"));
			parameters.add(new BasicNameValuePair("lat", Config.user_lat + ""));
			parameters.add(new BasicNameValuePair("lng", Config.user_lng + ""));
			parameters.add(new BasicNameValuePair("distance", mDistance + ""));
			parameters.add(new BasicNameValuePair("hostId", Config.user_id + ""));
			mCurrentMenuIndex = mContext.getSharedPreferences(
					"client_preferences", 0).getInt("map_menu_index", 0);

			// Index 1 sends sex=true, index 2 sends sex=false, and any other index sends no sex
			// filter.
			if (mCurrentMenuIndex == 1) {
				parameters.add(new BasicNameValuePair("sex", "true"));
			} else if (mCurrentMenuIndex == 2) {
				parameters.add(new BasicNameValuePair("sex", "false"));
			}

			Utils.showNotifyLoading(this);

			new Http(this).post(parameters, new Http.HttpCallback() {
				@Override
				public void onLoaded(JSONObject response) {
					try {
						if (response != null) {
							try {
								JSONArray d = response.getJSONArray("result");
								int len = d.length();
								// An empty result leaves the previous list and markers on the map
								// unchanged.
								if (len != 0) {
									ArrayList<User> users = new ArrayList<User>();
									for (int i = 0; i < len; i++) {
										JSONObject o = d.getJSONObject(i);
										User _user = new User();
										_user.setConcernId(o.getInt("id"));
										_user.setUserId(o.getInt("ui"));
										_user.setNick(o.getString("ni"));
										_user.setHideAddress(o.getBoolean("ih"));
										_user.setFansNum(o.getInt("fa"));
										_user.setAddress(o.getString("ad"));
										_user.setSex(o.getBoolean("se"));
										_user.setLogo(o.getString("lo"));
										// A JSON null coordinate is replaced by the Beijing
										// constants from Config.
										_user.setLat(o.get("lat").equals(null) ? Config.LAT_BEIJING
												: o.getDouble("lat"));
										_user.setLon(o.get("lng").equals(null) ? Config.LNG_BEIJING
												: o.getDouble("lng"));

										// Own coordinates of exactly 0,0 are treated as unknown,
										// so no distance is computed.
										if (Config.user_lat == 0.0 && Config.user_lng == 0.0) {
											_user.setDistance(getString(R.string.acconcern_unkown_position));
										} else {
											_user.setDistance(Utils
													.getDistanceStr(
															ACMapGrid.this,
															Utils.getDistance(
																	Config.user_lat,
																	Config.user_lng,
																	_user.getLat(),
																	_user.getLon())));
										}

										// Online means last activity "la", in epoch seconds, is
										// under an hour old; for example, now 10000 and la 7000
										// gives 3000 < 3600, so online.
										_user.setOnline((new Date().getTime() / 1000 - Long
												.parseLong(o
														.getString("la"))) < 3600L ? true
												: false);

										_user.setRelation(o.getInt("re"));

										// The current user is left out of the list.
										if (_user.getUserId() != Config.user_id) {
											users.add(_user);
										}
									}
									// The list is replaced only after every entry parses; any
									// exception leaves the old data shown.
									mDataList.clear();
									mDataList.addAll(users);
									_render();
								}
							} catch (Exception e) {
								Utils.log(Log.INFO, "ACMap.getData:"
										+ e.toString());
							}
						}
					} finally {
						// Runs on null responses and parse failures too, so the lock and loading
						// notice are always released once the callback runs.
						mPostState = PostState.IDLE;
						Utils.hideNotifyLoading(ACMapGrid.this);
					}
				}
			});
		}
	}

	private void _render() {
		if (mAutoZoom) {
			zoom(mDataList);
			mAutoZoom = false;
		}
		// Removes the previous GoodOverlay so markers are not stacked across refreshes.
		overlays.clear();
		if (mIsMove2Center) {
			setCenterPoint(true);
			mIsMove2Center = false;
		} else {
			setCenterPoint(false);
		}

		mLocationOverlay = new GoodOverlay(getResources().getDrawable(
				R.drawable.location_icon), mDataList, this, mapView, popView);

		overlays.add(mLocationOverlay);
		mapView.postInvalidate();
	}

	private void setCenterPoint(boolean isAnimateToCenter) {
		try {
			// GeoPoint takes microdegrees; for example, 39.9 becomes 39900000.
			locPoint = new GeoPoint((int) (Config.user_lat * 1E6),
					(int) (Config.user_lng * 1E6));

			// Removing the tagged view first keeps a single position marker on the map.
			mapView.removeView(mapView.findViewWithTag("myLoc"));
			mapView.addView(myLoc, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
					locPoint, MapView.LayoutParams.BOTTOM_CENTER));
			// animateTo使点p处于地图中心
			if (isAnimateToCenter) {
				mMapCtrl.animateTo(locPoint);
			}
		} catch (Exception e) {
			Utils.log(Log.INFO, e.toString());
		}
	}

	/**
	 * 集合span分数乘以系数使所有zuobiao都在地图的可视区域内。
	 * 
	 * @param datalist
	 */
	private void zoom(ArrayList<User> datalist) {
		// Finds the farthest user from the own position and zooms to a span of 2.05 times that
		// offset, so the user still fits when the map is centred on the own position; for example,
		// 40.0 vs 39.9 gives 100000 µ° × 2.05 = 205000.
		int len = datalist.size();
		if (len == 0) {
			return;
		}

		int distance = 0;// 保存最远距离
		int index = 0;// 保存最远距离的索引
		for (int i = 0; i < len; i++) {

			User user = datalist.get(i);
			int distance1 = Utils.getDistance(Config.user_lat,
					Config.user_lng, user.getLat(), user.getLon());
			// Strict comparison keeps the first of equal distances; if every distance is 0, index
			// 0 is used.
			if (distance1 > distance) {
				distance = distance1;
				index = i;
			}
		}

		User user = datalist.get(index);

		int latSpan = (int) (Math.abs((user.getLat() - Config.user_lat) * 1E6) * 2.05);
		int lonSpan = (int) (Math.abs((user.getLon() - Config.user_lng) * 1E6) * 2.05);
		int latMid = (int) (Math.abs((user.getLat() + Config.user_lat) * 1E6) / 2);
		int lonMid = (int) (Math.abs((user.getLon() + Config.user_lng) * 1E6) / 2);

		mMapCtrl.zoomToSpan(latSpan, lonSpan);
	}

	private MyBroadcastReceiver myBroadcastReceiver;

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any "1201" broadcast triggers a refresh, subject to the busy check in getData.
			if (intent.getAction().equals("1201")) {
				getData();
			}
		}
	}

	/**
	 * Guards getData so only one search request is outstanding at a time.
	 */
	private enum PostState {
		IDLE, BUSY
	}
}

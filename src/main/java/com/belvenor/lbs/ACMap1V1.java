/*
 * Shows one watched user on a map next to the device owner's own marker, and can draw a walking
 * route between them. While the screen is visible it keeps the bound location service running.
 * init reads the user id from the intent and renders that user from the in-memory cache. It then
 * asks the user for a location by message. A "1207" broadcast refetches the user from the server
 * and re-renders, and a "1201" broadcast only moves the owner's marker. mDataList, the overlays
 * list, mAutoZoom and mCanRoute are shared by the click handlers, the HTTP callbacks, the receiver
 * and the search listener.
 */
package com.belvenor.lbs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.RouteOverlay;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.map.GoodOverlay;
import com.belvenor.lbs.message.IWRUService;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示他一个人在地图上的位置
 * 
 */
public class ACMap1V1 extends MapActivity {
	protected Context mContext;
	private Http mHttp;

	private BMapManager mBMapMan;
	private APP app;
	/**
	 * The MapView's own live overlay list, so clearing or adding here changes what the map draws
	 * without any further registration.
	 */
	private List<Overlay> overlays;
	private ImageView myLoc;
	private MapView mMapView;
	private MapController mMapCtrl;
	private TextView tip1, tip2, tip3;
	private View popView;
	private IWRUService mService;
	private MyBroadcastReceiver myBroadcastReceiver;
	/**
	 * Holds at most the single viewed user after a cache hit, but after getData it holds every
	 * entry the server returned; the route button only searches when exactly one user is present.
	 */
	private ArrayList<User> mDataList = new ArrayList<User>();
	/**
	 * Zero means no user id was passed in, which disables routing and the message lookup.
	 */
	private int mUserId;// 被查看的用户的Id
	/**
	 * True only until the first render, so only the first render animates to the owner and zooms;
	 * later refreshes leave the view where the user put it.
	 */
	private boolean mAutoZoom = true;// 是否自动缩放
	private boolean mCanRoute = false;// 是否可以显示路线
	private GeoPoint locPoint = null;
	private MKSearch mMKSearch;
	private GoodOverlay mLocationOverlay;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 无标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_map1v1);

		mContext = this;
		mHttp = new Http(this);
		init();
	}

	private void init() {
		// 初始化BmapManager
		app = (APP) getApplication();
		mBMapMan = app.mBMapMan;
		mService = app.mService;

		// 开启定位服务
		try {
			// The service comes from the application object and may be null, so every call on it
			// is guarded; canStop(false) is set before starting so the service is not allowed to
			// stop while this screen uses it.
			if (mService != null) {
				mService.canStop(false);
				mService.startLocation();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// 初始化地图
		super.initMapActivity(mBMapMan);
		mMapView = (MapView) findViewById(R.id.mapview);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setClickable(true);
		mMapView.setDrawOverlayWhenZooming(true);

		mMapCtrl = mMapView.getController();
		overlays = mMapView.getOverlays();
		tip1 = (TextView) findViewById(R.id.tip1);
		tip2 = (TextView) findViewById(R.id.tip2);
		tip3 = (TextView) findViewById(R.id.tip3);

		// 初始化路线查询类
		mMKSearch = new MKSearch();
		// The search listener delivers route results asynchronously into MySearchListener, which
		// adds them to overlays.
		mMKSearch.init(mBMapMan, new MySearchListener());

		// 初始化弹出层
		initPopView();

		// 初始化自己的头像
		myLoc = new ImageView(this);
		myLoc.setImageResource(R.drawable.position_icon);
		myLoc.setTag("myLoc");

		// 注册广播
		myBroadcastReceiver = new MyBroadcastReceiver();
		// One receiver instance is registered under two filters; the single unregisterReceiver
		// call in onDestroy removes both registrations.
		IntentFilter filter0 = new IntentFilter("1201");
		IntentFilter filter1 = new IntentFilter("1207");
		registerReceiver(myBroadcastReceiver, filter0);
		registerReceiver(myBroadcastReceiver, filter1);

		// 返回到自己的位置
		findViewById(R.id.btnRelocation).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Utils.showToast(ACMap1V1.this, "正在返回自己的位置");
						setCenterPoint(true);
					}
				});

		// 路线规划
		findViewById(R.id.btnRoute).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The flag is toggled first, so the branch below sees the new state:
						// turning routing off re-renders, and render clears overlays, which
						// removes any drawn route.
						if (mCanRoute == false) {
							Utils.showToast(ACMap1V1.this, "已开启路线功能，5秒内显示路线");
							mCanRoute = true;
						} else {
							Utils.showToast(ACMap1V1.this, "已关闭路线功能");
							mCanRoute = false;
						}

						if (mUserId == 0 || mDataList.size() != 1
								|| mCanRoute == false) {
							render();
							mMapView.postInvalidate();
						} else {
							// A fresh listener is attached before each search, and the walking
							// search goes from the owner's Config position to the first listed
							// user, both converted to microdegrees (for example 39.9 becomes
							// 39900000).
							mMKSearch.init(mBMapMan, new MySearchListener());
							MKPlanNode start = new MKPlanNode();
							start.pt = new GeoPoint((int) (Config.user_lat * 1e6),
									(int) (Config.user_lng * 1e6));
							MKPlanNode end = new MKPlanNode();
							User user = mDataList.get(0);
							end.pt = new GeoPoint((int) (user.getLat() * 1e6),
									(int) (user.getLon() * 1e6));
							mMKSearch.setDrivingPolicy(0);
							mMKSearch.walkingSearch(null, start, null, end);
						}
					}
				});

		// 获取被查看用户的Id
		mUserId = getIntent().getExtras() == null ? 0
				: Integer.parseInt(getIntent().getExtras().getString("userId"));

		// 从内存中获取人员缓存数据
		initDataFromCache(mUserId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 开启定位服务
		try {
			// Mirrors onPause: allow-stop is cleared before starting, and in onPause location is
			// stopped before stopping is allowed again.
			if (mService != null) {
				mService.canStop(false);
				mService.startLocation();
			}
		} catch (RemoteException e) {
			Utils.log(4, e.toString());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 关闭定位服务
		try {
			if (mService != null) {
				mService.stopLocation();
				mService.canStop(true);
			}
		} catch (RemoteException e) {
			Utils.log(4, e.toString());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(myBroadcastReceiver);

		mHttp.onDestroy();

		System.gc();
	}

	private void reset() {
		mAutoZoom = true;
		mCanRoute = false;
		popView.setVisibility(View.GONE);
		overlays.clear();
	}

	/**
	 * 从内存中初始化缓存数据
	 */
	private void initDataFromCache(int userId) {
		// 用户数据
		if (mDataList != null) {

			// 好友缓存数据
			ArrayList<User> cacheUsers = DataList.mMyConcernUsers;
			if (cacheUsers != null) {
				Utils.showToast(this, getString(R.string.acmap_show_ta), true);
				int len = cacheUsers.size();

				// 从缓存中拿数据
				for (int i = 0; i < len; i++) {
					// 找到被查看的用户
					if (userId == cacheUsers.get(i).getUserId()) {
						// 获取缓存中的用户，并且显示
						mDataList.clear();
						mDataList.add(cacheUsers.get(i));
						render();

						// 如果有被查看的人的Id，用信息来拿位置
						if (mUserId != 0 && mDataList.size() == 1) {
							getHisLocationBySMS(mDataList.get(0));
						}
						break;
					}
				}
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * 初始化弹出层
	 */
	private void initPopView() {
		// The null check makes this idempotent; the popup starts hidden and is handed to each
		// GoodOverlay so that overlay can show it.
		if (popView == null) {
			// 弹出层
			popView = getLayoutInflater().inflate(R.layout.overlay_popup, null);
			mMapView.addView(popView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, null,
					MapView.LayoutParams.BOTTOM_CENTER));
			popView.setVisibility(View.GONE);
		}
	}

	/**
	 * 从网络中获取数据，并且显示数据
	 * 
	 * @param userId
	 *            被查看用户的Id
	 */
	private void getData(int userId) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getMyMapConcernById"));
		params.add(new BasicNameValuePair("userId", userId + ""));
		params.add(new BasicNameValuePair("hostId", Config.user_id + ""));

		mHttp.post(params, new Http.HttpCallback() {

			@Override
			public void onLoaded(JSONObject json) {
				try {
					if (json != null) {
						JSONArray array = json.getJSONArray("result");
						int length = array.length();
						if (length != 0) {
							ArrayList<User> users = new ArrayList<User>();
							for (int i = 0; i < length; i++) {
								JSONObject j = array.getJSONObject(i);
								User user = new User();
								user.setUserId(j.getInt("userId"));
								user.setNick(j.getString("nick"));
								user.setSex(j.getBoolean("sex"));
								user.setLogo(j.getString("logo"));
								user.setInfo(j.getString("shuoshuo"));
								user.setMobile(j.getString("mobile"));
								user.setSimMobile(j.getString("simMobile"));

								// org.json represents a JSON null with JSONObject.NULL, whose
								// equals(null) is true, so a null coordinate falls back to the
								// Config Beijing default instead of failing in getDouble.
								user.setLat(j.get("lat").equals(null) ? Config.LAT_BEIJING
										: j.getDouble("lat"));
								user.setLon(j.get("lng").equals(null) ? Config.LNG_BEIJING
										: j.getDouble("lng"));

								// 得到距离朋友的距离
								if (Config.user_lat == 0 && Config.user_lng == 0) {
									user.setDistance(getString(R.string.acconcern_unkown_position));
								} else {
									user.setDistance(Utils
											.getDistanceStr(
													ACMap1V1.this,
													Utils.getDistance(
															Config.user_lat,
															Config.user_lng,
															user.getLat(),
															user.getLon())));
								}
								// lastLocateTime is read as epoch seconds; the user counts as
								// online if it is under 3600 seconds old, e.g. now 1000000 and
								// last 996500 gives 3500, online.
								user.setOnline((new Date().getTime() / 1000 - Long
										.parseLong(j.getString("lastLocateTime"))) < 60 * 60);
								user.setRelation(j.getInt("relation"));
								users.add(user);
							}
							// Reached only with a non-empty result, so a null response or an empty
							// array leaves the current list and map untouched.
							mDataList.clear();
							mDataList.addAll(users);

							render();
							mMapView.postInvalidate();
							tip3.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.more_05, 0, 0);
							tip3.setTextColor(getResources().getColor(
									R.drawable.btnFontColorOn));
							return;
						}
					}
				} catch (Exception e) {
					// Any parse error marks tip3 with the failure colour and leaves mDataList as
					// it was.
					Utils.log(4, e.toString());
					tip3.setTextColor(getResources().getColor(
							R.drawable.onlineColor));
				}
			}
		});
	}

	/**
	 * 渲染界面
	 */
	private void render() {
		// Runs before overlays.clear, so the owner's marker, which is a child view and not an
		// overlay, survives the clear.
		setCenterPoint(mAutoZoom);
		if (mAutoZoom) {
			zoom(mDataList);
			mAutoZoom = false;
		}
		overlays.clear();

		// 把所有的附近的点显示
		mLocationOverlay = new GoodOverlay(getResources().getDrawable(
				R.drawable.location_icon), mDataList, this, mMapView, popView);
		overlays.add(mLocationOverlay);
	}

	/**
	 * 把中心点滑动到自己
	 * 
	 * @param isAnimateToCenter
	 */
	private void setCenterPoint(boolean isAnimateToCenter) {
		try {
			locPoint = new GeoPoint((int) (Config.user_lat * 1e6),
					(int) (Config.user_lng * 1e6));
			// Any previous marker is found by its "myLoc" tag and removed before re-adding, so
			// only one owner marker sits at the latest Config position.
			mMapView.removeView(mMapView.findViewWithTag("myLoc"));
			mMapView.addView(myLoc, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, locPoint,
					MapView.LayoutParams.BOTTOM_CENTER));

			if (isAnimateToCenter) {
				mMapCtrl.animateTo(locPoint);
			}
		} catch (Exception e) {
			Utils.log(4, e.toString());
		}
	}

	/**
	 * 缩放，使点显示得更完整
	 */
	private void zoom(ArrayList<User> data) {
		int length = data.size();
		if (length == 0) {
			return;
		}
		int index = 0;

		// 取出距离最远的朋友
		int max = 0;
		// max starts at 0, so if every user is at distance 0 the first user (index 0) is used.
		for (int i = 0; i < length; i++) {
			User user = data.get(i);
			int distance = Utils.getDistance(Config.user_lat, Config.user_lng,
					user.getLat(), user.getLon());
			if (distance > max) {
				max = distance;
				index = i;
			}
		}

		User user = data.get(index);
		// The span is slightly more than twice each offset because the map is centred on the
		// owner, so the farthest user lies half a span away; e.g. latitudes 40.0 and 39.9 give
		// 100000 microdegrees, times 2.05, a span of 205000.
		int zoomx = (int) (Math.abs((user.getLat() - Config.user_lat) * 1e6) * 2.05);
		int zoomy = (int) (Math.abs((user.getLon() - Config.user_lng) * 1e6) * 2.05);
		int centerx = (int) (Math.abs((user.getLat() + Config.user_lat) * 1e6) / 2);
		int centery = (int) (Math.abs((user.getLon() + Config.user_lng) * 1e6) / 2);
		mMapCtrl.zoomToSpan(zoomx, zoomy);
	}

	/**
	 * 通过短信，来获取他的地理位置
	 */
	private void getHisLocationBySMS(User user) {
		// Messages are sent only to a user with a non-empty mobile whose relation equals
		// RELATION_CONCERN_FANS; anything else returns without a request.
		if (user.getMobile().equals("") || user.getRelation() != User.RELATION_CONCERN_FANS) {
			return;
		}
		// 看他发不发送自己的地址给我
		String msgBody = MessageManager.getSystemMsgBody("WRU1");
		MessageManager.sendSingleMsg(mContext, Config.user_id + "",
				user.getUserId() + "", msgBody, new Http.HttpCallback() {

					@Override
					public void onLoaded(JSONObject json) {
						if (json != null) {
							try {
								// Only code 1 marks tip1 with the more_05 icon and the on colour;
								// every other code gives a toast and the onlineColor, and -1
								// additionally sends a background SMS to the user's mobile.
								switch (json.getInt("code")) {
								case -1:
									// 后台发送短信
									Utils.sendSMSBackground(mContext, user.getMobile(),
											mContext.getApplicationContext()
													.getString(R.string.acmap_sms_send, Config.user_nick));
									Utils.showToast(
											mContext,
											mContext.getApplicationContext().getString(
													R.string.acmap_sms_send_fail_3), true);
									tip1.setTextColor(getResources().getColor(
											R.drawable.onlineColor));
									break;
								case -2:
									Utils.showToast(
											mContext,
											mContext.getApplicationContext().getString(
													R.string.acmap_sms_send_fail_2), true);
									tip1.setTextColor(getResources().getColor(
											R.drawable.onlineColor));
									break;
								case 1:
									// 1 成功
									tip1.setCompoundDrawablesWithIntrinsicBounds(0,
											R.drawable.more_05, 0, 0);
									tip1.setTextColor(getResources().getColor(
											R.drawable.btnFontColorOn));
									break;
								case -3:
									Utils.showToast(
											mContext,
											mContext.getApplicationContext().getString(
													R.string.acmap_sms_send_fail_4), true);
									tip1.setTextColor(getResources().getColor(
											R.drawable.onlineColor));
									break;
								default:
									// 其他
									Utils.showToast(
											mContext,
											mContext.getApplicationContext().getString(
													R.string.acmap_sms_send_fail_1), true);
									tip1.setTextColor(getResources().getColor(
											R.drawable.onlineColor));
									break;
								}
							} catch (JSONException e) {
								Utils.log(4, e.toString());
							}
						}
					}
				});
	}

	/**
	 * my broadcast
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String ac = intent.getAction();
			if (ac.equals("1201")) {
				// Moves the owner's marker to the updated Config position without animating, so
				// the user's panning is kept.
				setCenterPoint(false);
			} else if (ac.equals("1207")) {
				// tip2 is marked before the fetch starts, so it changes even if getData later
				// fails.
				tip2.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.more_05, 0, 0);
				tip2.setTextColor(getResources().getColor(
						R.drawable.btnFontColorOn));
				getData(mUserId);
			}
		}
	}

	// 路线查询回调
	public class MySearchListener implements MKSearchListener {

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			Utils.log(1, result.strAddr);
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
			if (res == null) {
				return;
			}
			RouteOverlay routeOverlay = new RouteOverlay(ACMap1V1.this,
					mMapView);
			routeOverlay.setData(res.getPlan(0).getRoute(0));// 只显示一条
			mMapView.getOverlays().add(routeOverlay);
			mMapView.invalidate();
			mMapView.getController().animateTo(res.getStart().pt);
		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {

		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {

		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {

		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
			// Only the first route of the first plan is drawn; it goes into the shared overlays
			// list, so the next render removes it.
			if (error == 0 && res != null) {
				RouteOverlay routeOverlay = new RouteOverlay(ACMap1V1.this,
						mMapView);
				routeOverlay.setData(res.getPlan(0).getRoute(0));// 只显示一条
				overlays.add(routeOverlay);
				mMapView.invalidate();
				mMapCtrl.animateTo(res.getStart().pt);
			} else {
				Utils.showToast(ACMap1V1.this, "地形复杂，未找到路线!", true);
			}
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
		}

	}
}

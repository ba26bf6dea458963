/*
 * Baidu map overlay that draws one shared marker drawable at each user's position and handles taps
 * on the markers. draw and onTap both place that drawable with setBounds per user, so its bounds
 * always belong to the last user placed. A hit fills the shared pop view and moves it to that
 * user; a miss hides it.
 */
package com.belvenor.lbs.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.belvenor.lbs.ACUserInfo;
import com.belvenor.lbs.R;
import com.belvenor.lbs.entity.User;

import java.util.ArrayList;

/**
 * 地图上的人：每人一个标记，点标记弹出他的昵称和距离，点弹出层的按钮看他的资料
 */
public class GoodOverlay extends Overlay {
	private Drawable mMarker;
	/**
	 * The caller's list is held by reference, so users the owner adds show up on the next draw.
	 */
	private ArrayList<User> mUsers;
	private Context mContext;
	private View mPopView;

	public GoodOverlay(Drawable marker, ArrayList<User> users, Context context,
			MapView mapView, View popView) {
		mMarker = marker;
		mUsers = users;
		mContext = context;
		mPopView = popView;
	}

	private GeoPoint getPoint(User user) {
		// GeoPoint takes microdegrees: a latitude of 39.9 becomes 39900000, and the cast truncates
		// toward zero.
		return new GeoPoint((int) (user.getLat() * 1e6), (int) (user.getLon() * 1e6));
	}

	// 标记的底边中点落在用户的位置上
	private void placeMarker(MapView mapView, User user) {
		Point p = mapView.toPixels(getPoint(user));
		int w = mMarker.getIntrinsicWidth();
		// Example: a 20x30 marker at pixel (100,200) gets bounds from (90,170) to (110,200).
		mMarker.setBounds(p.x - w / 2, p.y - mMarker.getIntrinsicHeight(), p.x - w / 2 + w, p.y);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (User user : mUsers) {
			placeMarker(mapView, user);
			mMarker.draw(canvas);
		}
	}

	@Override
	public boolean onTap(int x, int y, MapView mapView) {
		// 后画的标记在上面，先检查
		for (int i = mUsers.size() - 1; i >= 0; i--) {
			placeMarker(mapView, mUsers.get(i));
			// Bounds are recomputed for each user just above, because draw left them on the last
			// user.
			if (mMarker.getBounds().contains(x, y)) {
				showPopView(mapView, mUsers.get(i));
				return true;
			}
		}
		// A tap off every marker hides the pop view and returns false, so the tap is not consumed
		// here.
		mPopView.setVisibility(View.GONE);
		return false;
	}

	private void showPopView(MapView mapView, final User user) {
		((TextView) mPopView.findViewById(R.id.map_bubbleTitle)).setText(user.getNick());
		((TextView) mPopView.findViewById(R.id.map_bubbleText)).setText(user.getDistance());
		mPopView.findViewById(R.id.map_bubblebtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ACUserInfo.class);
				// The user id travels as a String extra.
				intent.putExtra("userId", "" + user.getUserId());
				mContext.startActivity(intent);
			}
		});
		// BOTTOM_CENTER puts the bubble's bottom edge on the user's point. updateViewLayout needs
		// the pop view to be a child of the map view already.
		mapView.updateViewLayout(mPopView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				getPoint(user), MapView.LayoutParams.BOTTOM_CENTER));
		mPopView.setVisibility(View.VISIBLE);
	}
}

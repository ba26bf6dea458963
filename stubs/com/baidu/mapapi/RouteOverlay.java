// Stand-in for the Baidu map SDK's RouteOverlay: draws a route's line on the map.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class RouteOverlay extends Overlay {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private MKRoute mRoute;

	public RouteOverlay(Activity activity, MapView mapView) {
		mPaint.setColor(Color.BLUE);
		mPaint.setStrokeWidth(6);
	}

	public void setData(MKRoute route) {
		mRoute = route;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (mRoute == null) {
			return;
		}
		for (int i = 1; i < mRoute.points.length; i++) {
			Point a = mapView.toPixels(mRoute.points[i - 1]);
			Point b = mapView.toPixels(mRoute.points[i]);
			canvas.drawLine(a.x, a.y, b.x, b.y, mPaint);
		}
	}
}

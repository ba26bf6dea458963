// Stand-in for the Baidu map SDK's Overlay: something a MapView draws over the map and offers taps to.
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {

	public abstract void draw(Canvas canvas, MapView mapView, boolean shadow);

	/** A tap at view pixel (x, y); true when this overlay handled it. */
	public boolean onTap(int x, int y, MapView mapView) {
		return false;
	}
}

// Stand-in for the Baidu map SDK's MapController: keeps the map's centre and zoom span.
package com.baidu.mapapi;

public class MapController {
	private final MapView mMapView;
	GeoPoint center = new GeoPoint(0, 0);
	int latSpan = 20000;
	int lonSpan = 20000;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		center = point;
		mMapView.requestLayout();
		mMapView.invalidate();
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		latSpan = latSpanE6;
		lonSpan = lonSpanE6;
		mMapView.requestLayout();
		mMapView.invalidate();
	}
}

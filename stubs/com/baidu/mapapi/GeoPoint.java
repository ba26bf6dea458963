// Stand-in for the Baidu map SDK's GeoPoint: a position in microdegrees (degrees x 1e6).
package com.baidu.mapapi;

public class GeoPoint {
	final int lat;
	final int lon;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		lat = latitudeE6;
		lon = longitudeE6;
	}
}

// Stand-in for the Baidu map SDK's MKRoute: one route, the points of its line.
package com.baidu.mapapi;

public class MKRoute {
	final GeoPoint[] points;

	MKRoute(GeoPoint... points) {
		this.points = points;
	}
}

// Stand-in for the Baidu map SDK's MKRoutePlan: one plan of a route search, made of routes.
package com.baidu.mapapi;

public class MKRoutePlan {
	private final MKRoute[] mRoutes;

	MKRoutePlan(MKRoute... routes) {
		mRoutes = routes;
	}

	public MKRoute getRoute(int index) {
		return mRoutes[index];
	}
}

// Stand-in for the Baidu map SDK's MKDrivingRouteResult: the answer to a driving route search.
package com.baidu.mapapi;

public class MKDrivingRouteResult extends MKRouteResult {
	MKDrivingRouteResult(MKPlanNode start, MKRoutePlan... plans) {
		super(start, plans);
	}
}

// Stand-in for the Baidu map SDK's MKWalkingRouteResult: the answer to a walking route search.
package com.baidu.mapapi;

public class MKWalkingRouteResult extends MKRouteResult {
	MKWalkingRouteResult(MKPlanNode start, MKRoutePlan... plans) {
		super(start, plans);
	}
}

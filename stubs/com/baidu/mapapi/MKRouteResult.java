// Stand-in for what the Baidu map SDK's route search results share: the start node and the plans.
package com.baidu.mapapi;

abstract class MKRouteResult {
	private final MKPlanNode mStart;
	private final MKRoutePlan[] mPlans;

	MKRouteResult(MKPlanNode start, MKRoutePlan... plans) {
		mStart = start;
		mPlans = plans;
	}

	public MKRoutePlan getPlan(int index) {
		return mPlans[index];
	}

	public MKPlanNode getStart() {
		return mStart;
	}
}

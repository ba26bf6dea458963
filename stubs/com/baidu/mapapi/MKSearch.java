// Stand-in for the Baidu map SDK's MKSearch: a walking route search answered from the two points given.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

public class MKSearch {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener mListener;

	public void init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
	}

	/** Only walking searches exist here, and they take no driving policy. */
	public void setDrivingPolicy(int policy) {
	}

	/** Answers on the main thread with one plan of one route: the line from start to end. */
	public void walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKSearchListener listener = mListener;
		final MKWalkingRouteResult result = new MKWalkingRouteResult(start,
				new MKRoutePlan(new MKRoute(start.pt, end.pt)));
		mHandler.post(new Runnable() {
			public void run() {
				listener.onGetWalkingRouteResult(result, 0);
			}
		});
	}
}

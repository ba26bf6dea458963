// Stand-in for the Baidu map SDK's MapActivity: an Activity that hosts a MapView.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** The stand-in map has no engine to bind, so any manager (null too) is accepted. */
	public void initMapActivity(BMapManager manager) {
	}

	protected abstract boolean isRouteDisplayed();
}

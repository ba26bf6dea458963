/*
 * Lets an optional GestureDetector watch each touch before the scroll view dispatches it, so
 * flings over children that take the touch are still detected.
 */
package com.belvenor.lbs.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that also shows every touch to a GestureDetector, children's touches included.
 */
public class MyScrollView extends ScrollView {
	private GestureDetector mGestureDetector;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		mGestureDetector = gestureDetector;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mGestureDetector != null) {
			// The detector's return value is discarded, so it never blocks scrolling.
			mGestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}

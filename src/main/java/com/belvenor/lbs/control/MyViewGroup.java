package com.belvenor.lbs.control;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The talk page's switcher between the talk list ("LIST_PAGE") and the pics page ("PICS_PAGE"):
 * the same tag-paged, 3D-flipping group as MyMapGroup.
 */
public class MyViewGroup extends MyMapGroup {

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

// Stand-in for Umeng's ExchangeViewManager: puts exchange ads into a view; there are none, so it shows nothing.
package com.umeng.xp.view;

import android.content.Context;
import android.view.ViewGroup;

import com.umeng.xp.controller.ExchangeDataService;

public class ExchangeViewManager {

	public ExchangeViewManager(Context context, ExchangeDataService service) {
	}

	/** No ads, so nothing is added to parent. */
	public void addView(ViewGroup parent, int type, String[] keywords) {
	}
}

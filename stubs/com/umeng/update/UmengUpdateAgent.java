// Stand-in for Umeng's UmengUpdateAgent: the update check finds no update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	/** There is never a newer version to offer, so nothing is shown. */
	public static void update(Context context) {
	}
}

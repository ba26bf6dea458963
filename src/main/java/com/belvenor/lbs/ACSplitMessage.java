/*
 * Opens no screen of its own: it starts the message box action with SINGLE_TOP if another task of
 * this package is running, or the splash action if not, then finishes at once. The analytics calls
 * in onResume and onPause track these brief visits.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ACSplitMessage extends Activity {
	private ActivityManager activityManager;
	private String mClassName;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClassName = getClass().getName();
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		Intent it = new Intent();
		if (isWRURunning()) {
			it.setAction("com.belvenor.lbs.acmessagebox");
			it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			it.setAction("com.belvenor.lbs.acsplash");
		}
		startActivity(it);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Scans up to 999 running tasks, skipping any whose base activity is this class, so this
	 * activity's own task never counts; the first other base activity whose class name contains
	 * "com.belvenor.lbs" returns true.
	 */
	private boolean isWRURunning() {
		Boolean isAppRunning = false;
		List<ActivityManager.RunningTaskInfo> mTaskList = activityManager
				.getRunningTasks(999);
		if (mTaskList != null) {
			for (int i = 0; i < mTaskList.size(); i++) {
				ActivityManager.RunningTaskInfo run = mTaskList.get(i);
				if (mClassName.equals(run.baseActivity
						.getClassName())) {
					continue;
				}
				if (run.baseActivity.getClassName().contains(
						"com.belvenor.lbs")) {
					isAppRunning = true;
					break;
				}
			}
		}
		return isAppRunning;
	}

}

// Stand-in for Umeng's MobclickAgent: analytics record nothing; online parameters come from /umeng_online_config.properties.
package com.umeng.analytics;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class MobclickAgent {
	private static Properties sParams;

	public static void setDebugMode(boolean debug) {
	}

	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String event) {
	}

	/** Reads the online parameters again from the file that ships with the app. */
	public static void updateOnlineConfig(Context context) {
		Properties params = new Properties();
		try {
			InputStream in = MobclickAgent.class.getResourceAsStream("/umeng_online_config.properties");
			try {
				params.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		sParams = params;
	}

	/** The parameter's value, "" when there is none; "${lbs.server}" stands for the app's server (host:port). */
	public static String getConfigParams(Context context, String key) {
		if (sParams == null) {
			updateOnlineConfig(context);
		}
		return sParams.getProperty(key, "").replace("${lbs.server}", System.getProperty("lbs.server", "127.0.0.1:8080"));
	}
}

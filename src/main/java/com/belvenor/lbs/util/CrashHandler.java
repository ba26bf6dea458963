/*
 * Logs each uncaught exception with the package name, thread name and stack trace, then passes it
 * on to the handler that was the default before init. init must run before any crash, because
 * uncaughtException reads the stored context.
 */
package com.belvenor.lbs.util;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常写入日志后交给原来的默认处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// The previous default is saved before it is replaced, so the usual crash handling still
		// runs after the log line.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, mContext.getPackageName() + " crashed in thread " + thread.getName() + "\n" + Log.getStackTraceString(ex));
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}

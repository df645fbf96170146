package com.dordador.games.butterfly.tool;

import android.util.Log;

/**
 * Debug log through android.util.Log, one tag for the whole game.
 * Use the shared instance: LogHelper.D.d("...").
 */
public class LogHelper {
	public static final String TAG = "butterfly";

	public static final LogHelper D = new LogHelper();

	private LogHelper() {
	}

	/**
	 * logs where it is called from (class, method, line)
	 */
	public void d() {
		Log.d(TAG, where(new Throwable().getStackTrace()[1]));
	}

	public void d(String msg) {
		Log.d(TAG, where(new Throwable().getStackTrace()[1]) + " " + msg);
	}

	public void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}

	private String where(StackTraceElement caller) {
		return caller.getClassName() + "." + caller.getMethodName() + ":"
				+ caller.getLineNumber();
	}
}

/*
 * Writes debug messages only in debug builds, and error messages always.
 */
package com.selvono.cagr.app;

import android.util.Log;

public class LogUtil {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}

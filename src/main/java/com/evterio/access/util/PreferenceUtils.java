/*
 * Holds the app's default shared preferences once init has been called with a context.
 */
package com.evterio.access.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {

	/**
	 * Null until init runs.
	 */
	private static SharedPreferences sPreferences;

	public static void init(Context context) {
		sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
}

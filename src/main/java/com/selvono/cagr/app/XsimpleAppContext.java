package com.selvono.cagr.app;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * 应用上下文，保存应用私有的键值
 */
public class XsimpleAppContext extends Application {

	/**
	 * True in a new process until WelcomeActivity runs, so a tapped notification knows whether the
	 * app has to be opened again.
	 */
	public static boolean isKill = true;

	private static XsimpleAppContext instance;

	private SharedPreferences mPreferences;

	public static XsimpleAppContext getInstance() {
		// Null until onCreate has run.
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mPreferences = getSharedPreferences("xsimple", MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void putString(String key, String value) {
		// commit blocks until the value is written; its success flag is ignored.
		mPreferences.edit().putString(key, value).commit();
	}
}

/*
 * Reads the app's versionName from the package manager, and gives an empty string when the package
 * lookup fails.
 */
package com.selvono.cagr.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {

	/**
	 * 获取应用版本名(清单中的 versionName)
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}

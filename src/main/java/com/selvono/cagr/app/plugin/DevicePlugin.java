/*
 * Plugin named devicePlugin. Its checkNetwork method reports the state of the active network in
 * one of three forms, chosen by type.
 */
package com.selvono.cagr.app.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

public class DevicePlugin extends Plugin {

	public DevicePlugin() {
		name = "devicePlugin";
	}

	@Override
	public void doMethod(String method, JSONObject jsonObj, EnableCaller caller) {
		if ("checkNetwork".equals(method)) {
			String type = jsonObj.optString("type");
			ConnectivityManager mConnectivityManager = (ConnectivityManager) caller
					.getEnableCallerContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			boolean isNet = false;
			if (mNetworkInfo != null) {
				isNet = mNetworkInfo.isAvailable();
			}
			// netstate returns only true or false, nettype returns the type name, and any other
			// type returns both joined by a slash, such as true/WIFI. With no active network,
			// every type except netstate gets false/.
			if ("netstate".equals(type)) {
				caller.sCallback(jsonObj, isNet + "");
			} else {
				if (mNetworkInfo != null) {
					String state = mNetworkInfo.getTypeName();
					if ("nettype".equals(type)) {
						caller.sCallback(jsonObj, state);
					} else {
						caller.sCallback(jsonObj, isNet + "/" + state);
					}
				} else {
					caller.sCallback(jsonObj, isNet + "/");
				}
			}
		}
	}
}

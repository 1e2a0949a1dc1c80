/*
 * Plugin named calendarPlugin. Its setKndTime method shows the date widget and returns the chosen
 * value together with the page's tagID, so the page can tell which field asked.
 */
package com.selvono.cagr.app.plugin;

import android.content.Context;

import com.evterio.access.AccessInstance;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarPlugin extends Plugin {
	

	public CalendarPlugin() {
		name = "calendarPlugin";
	}
	
	@Override
	public void doMethod(String method, final JSONObject jsonObj,
			final EnableCaller caller) {
		if ("setKndTime".equals(method)) {
			final String tagID = jsonObj.optString("tagID");
			// Colons in the format and in the time bounds become dashes before use, so 10:30
			// becomes 10-30. Missing keys become empty strings.
			String format = jsonObj.optString("format").replaceAll(":","-");
			String initDTime = jsonObj.optString("initDTime").replaceAll(":", "-");
			String kndMaxTime = jsonObj.optString("kndMaxTime").replaceAll(":", "-");
			String kndMinTime = jsonObj.optString("kndMinTime").replaceAll(":", "-");
			// minInterval is 0 when missing or not a number.
			int minInterval = jsonObj.optInt("minInterval", 0);
			final Context context = caller.getEnableCallerContext();
			AccessInstance.getInstance(context).showDateWidget(context, format, initDTime, kndMaxTime, kndMinTime, minInterval, new AccessInstance.CalenderCallBack() {
				// Only a success path is wired here, so the page gets no failure callback from
				// this method.
				@Override
				public void success(String result) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("result", result);
						jsonObject.put("tagID", tagID);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					caller.sCallback(jsonObj, jsonObject.toString());
				}
			});
			
		}
	}
}

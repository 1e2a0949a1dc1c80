/*
 * Plugin named imgviewerPlugin. Its browseImages method collects the url of each entry in imgs and
 * opens the image browser at curIndex.
 */
package com.selvono.cagr.app.plugin;

import android.content.Context;

import com.evterio.access.AccessInstance;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImgviewerPlugin extends Plugin {

	public ImgviewerPlugin() {
		name = "imgviewerPlugin";
	}

	@Override
	public void doMethod(String method, JSONObject jsonObj, EnableCaller caller) {
		Context context = caller.getEnableCallerContext();
		if ("browseImages".equals(method)) {
			List<String> paths = new ArrayList<String>();
			// curIndex defaults to 0. If imgs is missing, the browser still opens with an empty
			// list.
			int curIndex = jsonObj.optInt("curIndex");
			JSONArray imageArray = jsonObj.optJSONArray("imgs");
			if (imageArray != null) {
				int len = imageArray.length();
				for (int i = 0; i < len; i++) {
					// An entry without a url adds an empty string, so list positions still line up
					// with curIndex.
					String url = imageArray.optJSONObject(i).optString("url");
					paths.add(url);
				}
			}
			AccessInstance.getInstance(context).openImageByCurIndex(paths, curIndex);
		}
	}
}

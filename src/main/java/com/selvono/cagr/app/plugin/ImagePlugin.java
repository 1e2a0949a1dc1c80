/*
 * Plugin named imgPlugin. It takes a photo (goPhoto), opens one image (openPhoto) or picks one
 * from the gallery (fromImgLibrary). The two capture paths read backType and two divisors. On
 * success they build the reply on a new thread with the file's name, size and path, and add an
 * encoded image as imgData when backType is 1 or 3. Errors and exceptions reach the caller's
 * failure callback with an empty JSON object.
 */
package com.selvono.cagr.app.plugin;

import android.content.Context;

import com.evterio.access.AccessInstance;
import com.evterio.access.util.BitmapUtil;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class ImagePlugin extends Plugin {

	public ImagePlugin() {
		name = "imgPlugin";
	}

	@Override
	public void doMethod(String method, final JSONObject jsonObj,
			final EnableCaller caller) {
		final Context context = caller.getEnableCallerContext();
		if ("goPhoto".equals(method)) {
			final String backType = jsonObj.optString("backType");
			// Both divisors default to 150 when absent and are passed, with the fixed value 80, to
			// BitmapUtil.bitmapToString.
			final int wDivisor = jsonObj.optInt("wDivisor", 150);
			final int hDivisor = jsonObj.optInt("hDivisor", 150);
			AccessInstance.getInstance(context).goPicture(new AccessInstance.AccessCallBack() {
				@Override
				public void error(String error) {
					JSONObject jsonObject = new JSONObject();
					caller.fCallback(jsonObj, jsonObject.toString());
				}

				@Override
				public void success(final String path) {
					// Reading and encoding run on this new thread, so the callbacks below are made
					// from it and not from the thread that delivered the path.
					new Thread() {
						@Override
						public void run() {
							File file = new File(path);
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("imgName", file.getName());
								// The size comes from File.length in bytes, which is 0 for a
								// missing file. This reply uses the key size, while fromImgLibrary
								// uses imgSize.
								jsonObject.put("size", file.length());
								jsonObject.put("imgPath", path);
								if ("1".equals(backType)
										|| "3".equals(backType)) {
									jsonObject.put("imgData", BitmapUtil
											.bitmapToString(path, wDivisor,
													hDivisor, 80));
								}
								caller.sCallback(jsonObj, jsonObject.toString());
							} catch (Exception e) {
								e.printStackTrace();
								caller.fCallback(jsonObj, new JSONObject().toString());
							}
						}
					}.start();
				}
			});
		} else if ("openPhoto".equals(method)) {
			String imgPath = jsonObj.optString("imgPath");
			AccessInstance.getInstance(caller.getEnableCallerContext()).openImage(imgPath);

		} else if ("fromImgLibrary".equals(method)) {
			final String backType = jsonObj.optString("backType");
			final int wDivisor = jsonObj.optInt("wDivisor", 150);
			final int hDivisor = jsonObj.optInt("hDivisor", 150);
			AccessInstance.getInstance(context).startChooseImage(true, new AccessInstance.NativeImgCallBack() {
				@Override
				public void error(String error) {
					JSONObject jsonObject = new JSONObject();
					caller.fCallback(jsonObj, jsonObject.toString());
				}

				@Override
				public void resultImgCall(List<String> paths, boolean isFull) {
					if (paths.isEmpty()) {
						// 未选图片就提交：相册关闭时回调 error
						return;
					}
					// Only the first chosen path is reported, even when several come back.
					final String path = paths.get(0);
					new Thread() {
						@Override
						public void run() {
							File file = new File(path);
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("imgName", file.getName());
								jsonObject.put("imgSize", file.length());
								jsonObject.put("imgPath", path);
								if ("1".equals(backType)
										|| "3".equals(backType)) {
									jsonObject.put("imgData", BitmapUtil
											.bitmapToString(path, wDivisor,
													hDivisor, 80));
								}
								caller.sCallback(jsonObj, jsonObject.toString());
							} catch (Exception e) {
								e.printStackTrace();
								caller.fCallback(jsonObj, new JSONObject().toString());
							}
						}
					}.start();
				}
			});
		}
	}
}

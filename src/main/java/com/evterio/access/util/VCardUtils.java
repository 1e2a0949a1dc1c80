/*
 * Sends a business card image file as the raw body of an HTTP POST on a new thread and hands the
 * reply back on the main thread. HTTP 200 delivers the body as success text. Any other status, or
 * an exception while sending, delivers an error message instead, so each call ends in exactly one
 * callback.
 */
package com.evterio.access.util;

import android.os.Handler;
import android.os.Looper;

import com.evterio.access.AccessInstance;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 名片识别：上传名片图片，识别服务返回联系人信息(JSON)
 */
public class VCardUtils {

	/** 名片识别服务 */
	private static final String VCARD_URL = "http://app.example:20000/xsimple/vcard/discern";

	private static VCardUtils instance = new VCardUtils();

	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static VCardUtils getInstance() {
		return instance;
	}

	/**
	 * 上传名片图片；识别结果交给 callBack.success，上传或识别失败交给 callBack.error
	 */
	public void upVCard(final String path, final AccessInstance.AccessCallBack callBack) {
		new Thread() {
			@Override
			public void run() {
				boolean ok = false;
				String result;
				try {
					// Timeouts are 10 seconds to connect and 45 seconds to wait for the
					// recognition reply.
					HttpURLConnection conn = (HttpURLConnection) new URL(VCARD_URL).openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(45 * 1000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					OutputStream out = conn.getOutputStream();
					copy(new FileInputStream(path), out);
					out.close();
					ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
					// Error bodies come from getErrorStream, which can be null when the server
					// sends no body.
					InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (in != null) {
						copy(in, body);
					}
					// For example, status 500 with the body "busy" gives the recognition-failed
					// prefix followed by "500 busy".
					result = ok ? body.toString("UTF-8") : "名片识别失败:" + conn.getResponseCode() + " " + body.toString("UTF-8");
				} catch (Exception e) {
					result = "名片上传失败:" + e.getMessage();
				}
				// These values are copied into final locals because the posted Runnable can only
				// capture effectively final values.
				final boolean success = ok;
				final String message = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (success) {
							callBack.success(message);
						} else {
							callBack.error(message);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Closes only the input stream; the caller closes the output.
	 */
	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
	}
}

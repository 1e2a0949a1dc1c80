/*
 * Stand-in for the Alipay payment SDK (billing, can't be had): no payment is made, every order
 * answers unpaid, i.e. cancelled by the user (resultStatus 6001), in the SDK's answer form.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Blocks like the SDK's pay call (run it off the main thread) and answers the result string. */
	public String pay(String payInfo) {
		// payInfo is ignored, unlike Alipay's SDK, which pays the order it describes.
		return "resultStatus={6001};memo={用户取消支付};result={}";
	}
}

/*
 * Stand-in for the WeChat SDK (billing, can't be had): the app's handle on WeChat.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	/** Sends the request; WeChat's answer comes back later through the app's entry activity. */
	boolean sendReq(BaseReq req);

	/** Hands the answer carried by an intent to the handler; false if the intent carries none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

/*
 * Stand-in for the WeChat SDK (billing, can't be had): receives WeChat's answers from
 * IWXAPI.handleIntent.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

	void onResp(BaseResp resp);
}

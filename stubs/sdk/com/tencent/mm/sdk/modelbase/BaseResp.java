/*
 * Stand-in for the WeChat SDK (billing, can't be had): the base of WeChat's answer;
 * errCode 0 paid, -2 cancelled.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public int errCode;
}

/*
 * Stand-in for the WeChat SDK (billing, can't be had): the base of a request sent to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}

package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK (billing, can't be had): the base of a request sent to WeChat.
 */
public abstract class BaseReq {
}

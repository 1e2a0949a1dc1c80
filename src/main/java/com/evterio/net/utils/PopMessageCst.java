/*
 * Integer codes for message kinds, compared with the type given to MessageDialog's popup.
 */
package com.evterio.net.utils;

public class PopMessageCst {
	/**
	 * 普通消息
	 */
    public final static int info			=	1;
	/**
	 * 警告消息
	 */
    public final static int warning			=	2;
	/**
	 * 错误消息
	 */
	public final static int error			=	3;
}

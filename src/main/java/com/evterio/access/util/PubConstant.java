/*
 * Broadcast action names; REFRESH_SCAN uses the prefix as it stands when the class loads.
 */
package com.evterio.access.util;

public class PubConstant {

	// 广播名前缀，AccessInstance 以包名设置
	public static String ACTION_PRE = "access.";
	// 连续扫描界面刷新显示值
	public static final String REFRESH_SCAN = (ACTION_PRE + "refresh.scan");
}

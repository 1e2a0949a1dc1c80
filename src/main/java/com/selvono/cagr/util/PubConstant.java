/*
 * Fixed strings shared across the app: server host and base path for request URLs, platform and
 * system tags sent to the backend, storage keys for the user account, and the broadcast action and
 * permission names for push messages.
 */
package com.selvono.cagr.util;

/**
 * 常量类,具体可根据项目进行扩展 保存一些固定值，扩展静态变量等
 * 
 * 
 */
public class PubConstant {
	/**
	 * BASE_URL项目基础地址
	 */
	public static final String BASE_URL_PRO = "/xsimple";
	/**
	 * APPHOST项目使用的host地址(域名 + 端口)
	 */
	public static final String APPHOST = "app-host.example:20000";
	public static final String APP_KEY = "YOUR_APP_KEY";
	//平台标识，默认 android
	public static final String PLATEFORM = "android";
	public static final String SOFT_KEY= "APP";

	//根据绑定值，用来显示当前账号信息
	public static final String ROLENAME = "roleName";
	//模拟用户account
	public static final String USER_NAME_KEY = "USER_NAME_KEY";
	//模拟用户accountPassWord
	public static final String USER_PWD_KEY = "USER_PWD_KEY";
	//构建方式(usable,dev)
	public static final String BUILD_VERSION_TYPE = "usable";

	// app接收到消息后发出的广播名前缀
	public static String ACTION_PRE = "cagr.";
	/**
	 * Evaluated once at class initialisation from ACTION_PRE, so reassigning the non-final prefix
	 * later does not change this value.
	 */
	public static final String ACTION_PUSH_MSG = (ACTION_PRE + "push.msg");
	// 收发该广播需有的权限(signature级，只有本应用)
	public static final String PERMISSION_PUSH_MSG = "com.selvono.cagr.app.permission.PUSH_MSG";
}

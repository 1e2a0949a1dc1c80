/*
 * Handles "login" and "logout" calls by posting to the backend at the host and base path from
 * PubConstant. Login posts the username and password with remember set to true. It saves the
 * username first; on success it returns the response and starts a background thread that registers
 * the account and then starts the push service. Logout posts one JSON field describing this device
 * and the stored username; on success it stops the push service on a background thread. Any other
 * method name gets no request and no callback.
 */
package com.selvono.cagr.app.plugin;

import android.content.Context;

import cn.garmefen.androidpn.ServiceManager;

import com.selvono.cagr.app.XsimpleAppContext;
import com.selvono.cagr.util.PubConstant;
import com.garmefen.pubcloud.db.AccountHelper;
import com.evterio.access.util.Util;
import com.evterio.net.entity.PubURL;
import com.evterio.net.manager.RequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户插件
 *
 */
public class UserPlugin extends Plugin {

	public UserPlugin() {
		// Registry key: PluginManager.exec must be called with "userPlugin" to reach this plugin.
		name = "userPlugin";
	}

	@Override
	public void doMethod(String method, final JSONObject jsonObj,
						 final EnableCaller caller) {
		final Context ct = caller.getEnableCallerContext();
		String host = "http://" + PubConstant.APPHOST
				+ PubConstant.BASE_URL_PRO;
		if ("login".equals(method)) {
			// A missing username or password becomes an empty string, and the request is still
			// sent.
			final String userName = jsonObj.optString("username", "");
			String userPassWord = jsonObj.optString("password", "");
			PubURL pUrl = new PubURL();
			pUrl.setUrl(host + "/api/login");
			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("user", userName);
			postParams.put("password", userPassWord);
			postParams.put("remember", "true");
			// 保存用户名
			XsimpleAppContext.getInstance().putString(PubConstant.USER_NAME_KEY, userName);
			pUrl.setPostData(postParams);
			RequestTask task = new RequestTask(ct,
					new RequestTask.RequestListener() {
						// Account registration and push start run in that order on a new thread,
						// off the callback thread, after the caller has been answered.
						public void responseResult(JSONObject result) {
							caller.sCallback(jsonObj, result.toString());
							new Thread(){
								public void run() {
									// 注册账户信息
									AccountHelper.accountRegist(ct);
									// 启动androidpush 服务
									ServiceManager serviceManager = new ServiceManager(
											ct);
									serviceManager.startService();
								};
							}.start();
						}

						@Override
						public void responseException(String msg) {
							// Login failures always report "{}" to the caller, whereas logout
							// failures pass on the message.
							caller.fCallback(jsonObj, "{}");
						}
					}, false, "", "login");
			task.execute(pUrl);
		} else if ("logout".equals(method)) {
			// 调用后台注销接口
			RequestTask task = new RequestTask(ct,
					new RequestTask.RequestListener() {
						@Override
						public void responseResult(JSONObject result) {
							caller.sCallback(jsonObj, result.toString());
							new Thread(){
								public void run() {
									//停止服务
									ServiceManager serviceManager = new ServiceManager(
											ct);
									serviceManager.stopService();
								}
							}.start();
						}

						@Override
						public void responseException(String msg) {
							caller.fCallback(jsonObj, msg);
						}
					}, false, "", "注销接口");
			PubURL pUrl = new PubURL();
			pUrl.setUrl(host + "/api/v1/phone/info");
			Map<String, String> postParams = new HashMap<String, String>();
			JSONObject jsonGetParm = new JSONObject();
			try {
				jsonGetParm.put("xtype","logOut");
				// The device id from Util.getDevId is sent under the key "totken".
				jsonGetParm.put("totken", Util.getDevId(ct));
				jsonGetParm.put("plateform", PubConstant.PLATEFORM);
				jsonGetParm.put("userid", XsimpleAppContext.getInstance().getString(PubConstant.USER_NAME_KEY, ""));
				jsonGetParm.put("userSystem", PubConstant.SOFT_KEY);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The whole JSON object travels as a single form field named jsonparm.
			postParams.put("jsonparm", jsonGetParm.toString());
			pUrl.setPostData(postParams);
			task.execute(pUrl);
		}
	}
}

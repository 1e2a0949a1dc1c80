/*
 * Plugin named appPlugin with two methods. exit closes the caller's context, cast to an Activity.
 * appVerCheck posts a version check and reacts to the reply. The request body holds the app's
 * version and build constants as JSON and is sent as the single form field jsonparm through a
 * RequestTask that shows a progress prompt. On any reply the page's success callback first gets
 * the raw JSON. Then, if newUrl is non-empty, a dialog offers the download: optional when vf is 0,
 * blocking when vf is 1.
 */
package com.selvono.cagr.app.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.selvono.cagr.app.NotifiDownLoadManager;
import com.selvono.cagr.app.R;
import com.selvono.cagr.util.AppUtil;
import com.selvono.cagr.util.PubConstant;
import com.evterio.net.entity.PubURL;
import com.evterio.net.manager.RequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPlugin extends Plugin {

	private static final String TAG = "AppPlugin";
	
	public AppPlugin() {
		name = "appPlugin";
	}
	
	@Override
	public void doMethod(String method, final JSONObject jsonObj, final EnableCaller caller) {
		final Context ct = caller.getEnableCallerContext();
		if("exit".equals(method)){
			 ((Activity)ct).finish();
		}else if("appVerCheck".equals(method)){
			RequestTask requestTask = new RequestTask(ct, new RequestTask.RequestListener() {
				@Override
				public void responseResult(JSONObject jsonObject) {
					// The page gets the raw reply before any dialog logic runs, so it sees the
					// JSON even when no update is offered or the parsing below throws.
					caller.sCallback(jsonObj, jsonObject.toString());
					try {
						String vf = "";
						String url = "";
						if(jsonObject.has("vf")){
							vf = jsonObject.getString("vf");
						}
						if(jsonObject.has("newUrl")){
							url = jsonObject.getString("newUrl");
						}
						// An absent or empty newUrl means no update. A vf other than 0 or 1 also
						// shows nothing; for example, vf 2 with a URL does nothing more.
						if(!"".equals(url)){
							if("0".equals(vf)){
								 final String s=url;
		                		 new AlertDialog.Builder(ct)
											.setTitle(R.string.app_name)
											.setMessage("软件有新版本，欢迎升级体验！")
											.setPositiveButton("确定", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													 // newUrl is appended as-is to a fixed base, so the
													 // download address is that base followed by the
													 // server's value.
													 NotifiDownLoadManager.getInstance(ct).startNotiUpdateTask("http://app.example:20000/xsimple"+s);
												}
											}).setNegativeButton("取消", null).show();
							}else if("1".equals(vf)){
								final String s=url;
								AlertDialog dlg = new AlertDialog.Builder(ct)
										.setTitle(R.string.app_name)
										.setMessage("应用有重要更新，强烈建议升级为新版本，否则将无法正常使用！")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												NotifiDownLoadManager.getInstance(ct).startNotiUpdateTask("http://app.example:20000/xsimple"+s);
											}
										}).create();
								// With both flags off, neither the back key nor an outside tap
								// closes the dialog, and its one button starts the download.
								dlg.setCanceledOnTouchOutside(false);
								dlg.setCancelable(false);
								dlg.show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void responseException(String errorMessage) {
					// A failure goes to the page's failure callback and is also shown to the user
					// in a dialog.
					caller.fCallback(jsonObj, errorMessage);
					new AlertDialog.Builder(ct)
					.setTitle(R.string.app_name)
					.setMessage(errorMessage)
					.setPositiveButton("确定", null).show();
				}
			},true,"正在检测新版本","检测新版本");
			PubURL pubURL = new PubURL();
			pubURL.setUrl("http://app.example:20000/xsimple/api/v1/phone/info");
	        Map<String, String> postData = new HashMap<String, String>();
	        JSONObject value = new JSONObject();
	        try {
	        	value.put("xtype", "checkVersion");
				value.put("plateform", PubConstant.PLATEFORM);
				value.put("version", AppUtil.getVersionName(ct));
				value.put("appkey", PubConstant.APP_KEY);
				value.put("versionType", PubConstant.BUILD_VERSION_TYPE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	       try{
	    	   postData.put("jsonparm", value.toString());
	       }catch(Exception e){
	    	   e.printStackTrace();
	       }
	        pubURL.setPostData(postData);
			// The outcome of this request reaches the listener built above.
			requestTask.execute(pubURL);
		}
	}
}

/*
 * Plugin named "qcodePlugin" that handles only "goScan" and ignores other methods. It opens the
 * scan through AccessInstance and returns the code text through the caller's success callback, or
 * the error through its failure callback, each time with the request's own JSON.
 */
package com.selvono.cagr.app.plugin;

import com.evterio.access.AccessInstance;

import org.json.JSONObject;

public class QcodePlugin extends Plugin {

	public QcodePlugin() {
		name = "qcodePlugin";
	}

	@Override
	public void doMethod(String method, final JSONObject jsonObj, final EnableCaller caller) {
		if ("goScan".equals(method)) {
			AccessInstance.getInstance(caller.getEnableCallerContext()).goScan(new AccessInstance.AccessCallBack() {
				@Override
				public void success(String result) {
					caller.sCallback(jsonObj, result);
				}

				@Override
				public void error(String error) {
					caller.fCallback(jsonObj, error);
				}
			});
		}
	}
}

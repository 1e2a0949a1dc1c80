/*
 * Callbacks a plugin uses to answer a request: fCallback on failure and sCallback on success, each
 * given the original request JSON and a message string.
 */
package com.selvono.cagr.app.plugin;

import org.json.JSONObject;

public interface PluginCallback {

	void fCallback(JSONObject jsonObj, String msg);

	void sCallback(JSONObject jsonObj, String msg);
}

/*
 * Base type for plugins. Each subclass sets name, may override the empty init and destroy hooks,
 * and must implement doMethod, which acts on the method string.
 */
package com.selvono.cagr.app.plugin;

import org.json.JSONObject;

public abstract class Plugin {

	protected final static String TAG = "Plugin";

	protected String name;

	public String getName() {
		return name;
	}

	public void init() {

	}

	public void destroy() {

	}

	public abstract void doMethod(String method, JSONObject jsonObj,
			EnableCaller caller);

}

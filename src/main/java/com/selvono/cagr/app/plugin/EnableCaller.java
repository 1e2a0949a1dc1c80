/*
 * Host side a plugin talks back to: it supplies the Android context and a caller id along with the
 * two result callbacks.
 */
package com.selvono.cagr.app.plugin;

import android.content.Context;

public interface EnableCaller extends PluginCallback{
	public Context getEnableCallerContext();
	public String getCallerId();
}

package com.selvono.cagr.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.selvono.cagr.app.plugin.EnableCaller;
import com.selvono.cagr.app.plugin.PluginManager;

/**
 * 页面调用原生插件的入口，以 "xSimpleEnaber" 注册到 WebView：
 * xSimpleEnaber.exec(插件名, 方法名, json参数)
 */
public class JS2JavaProxy {

	private EnableCaller mCaller;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	public JS2JavaProxy(EnableCaller caller) {
		mCaller = caller;
	}

	/**
	 * Called on the WebView's own thread; plugins open dialogs and activities, so the call is
	 * handed to the main thread.
	 */
	@JavascriptInterface
	public void exec(final String pluginName, final String method, final String json) {
		// exec returns before the plugin runs, so the page gets nothing back from this call
		// itself.
		mHandler.post(new Runnable() {
			public void run() {
				PluginManager.getInstance().exec(pluginName, method, json, mCaller);
			}
		});
	}
}

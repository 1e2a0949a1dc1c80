/*
 * Keeps the default WebChromeClient behaviour; the constructor stores neither its web view nor its
 * activity.
 */
package com.selvono.cagr.app;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WasWebchromeClient extends WebChromeClient {

	public WasWebchromeClient(WebView webView, Activity activity) {
	}
}

package com.selvono.cagr.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every page the shell opens inside its own WebView.
 */
public class WasWebviewClient extends WebViewClient {

	/**
	 * The webView argument is unused; WebViewClient defaults apply.
	 */
	public WasWebviewClient(WebView webView) {
	}
}

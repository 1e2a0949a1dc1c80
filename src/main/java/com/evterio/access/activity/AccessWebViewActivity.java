/*
 * Shows the page given by the "htmlPath" extra in a WebView, with JavaScript and file access
 * turned on so local HTML files and their scripts can run.
 */
package com.evterio.access.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evterio.access.R;

/**
 * 用WebView显示"htmlPath"指向的网页
 */
public class AccessWebViewActivity extends AccessBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.as_activity_webview);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// A plain WebViewClient keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("htmlPath"));
	}
}

/*
 * Hosts one full-screen WebView that loads the page named by the launching intent's "url" extra,
 * and connects that page to native code. initView places the WebView in the layout container and
 * calls initWebview to set it up before the first load. initWebview sets the settings and clients
 * and exposes a JS2JavaProxy to the page under the name xSimpleEnaber. Native results come back to
 * the page through sCallback and fCallback, which build a call to a function named by the page and
 * pass it to execJS. A receiver registered in onCreate and removed in onDestroy turns push
 * broadcasts into dialogs, update downloads or page calls, depending on the "type" extra.
 */
package com.selvono.cagr.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.garmefen.androidpn.ServiceManager;

import com.selvono.cagr.app.plugin.EnableCaller;
import com.selvono.cagr.util.PubConstant;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements EnableCaller {

	private WebView mWebView;
	
	private FrameLayout containerView;

	/**
	 * The handler is created along with the activity, so it is bound to the main looper. execJS
	 * uses it to move script calls from other threads onto the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * The "type" extra picks the branch, and any other type is ignored. Title and msg are used
	 * differently per branch: the update branches use msg as a path suffix, and the others show
	 * title and msg as the dialog text.
	 */
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();
			if(PubConstant.ACTION_PUSH_MSG.equals(action)) {
				String type = intent.getStringExtra("type");
				String title = intent.getStringExtra("title");
				String msg = intent.getStringExtra("msg");
				
				// upgrade_0 is an optional update with a cancel button. upgrade_1 further down is
				// mandatory.
				if("upgrade_0".equals(type)) {
					new AlertDialog.Builder(getEnableCallerContext()).setTitle(R.string.app_name).setMessage("软件有新版本，欢迎升级体验！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The download address is a fixed base with msg appended
									// directly, so msg must carry the rest of the path.
									NotifiDownLoadManager.getInstance(getEnableCallerContext()).startNotiUpdateTask("http://update.example:20000/xsimple"+msg);
								}
							}).setNegativeButton("取消", null).show();
				} 
				else if("upgrade_1".equals(type)) {
					AlertDialog dlg = new AlertDialog.Builder(getEnableCallerContext()).setTitle(R.string.app_name).setMessage("应用有重要更新，强烈建议升级为新版本，否则将无法正常使用！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									NotifiDownLoadManager.getInstance(getEnableCallerContext()).startNotiUpdateTask("http://update.example:20000/xsimple"+msg);
								}
							}).create();
					// With no negative button and with both cancel routes turned off, the user can
					// only accept the update.
					dlg.setCanceledOnTouchOutside(false);
					dlg.setCancelable(false);
					dlg.show();
				}
				else if("dwline".equals(type)) {
					// Only confirming the dialog calls the page's packDownLine(), while the push
					// service is stopped at once without waiting for the user.
					AlertDialog dlg = new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(msg)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									execJS("packDownLine()");
								}
							}).create();
					dlg.setCanceledOnTouchOutside(false);
					dlg.setCancelable(false);
					dlg.show();
					//停止消息推送服务
					stopPushService();
				}
				else if("HCRQ".equals(type)) {
					new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(msg)
							.setPositiveButton("确定", null).show();
					// noticeBubble() runs as soon as the dialog is shown, not when it is
					// dismissed.
					execJS("noticeBubble()");
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_activity);

		initView();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PubConstant.ACTION_PUSH_MSG);
		// Because of the permission argument, only senders holding PubConstant.PERMISSION_PUSH_MSG
		// reach this receiver.
		registerReceiver(msgReceiver, intentFilter, PubConstant.PERMISSION_PUSH_MSG, null);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(msgReceiver);
		// The receiver is removed before stopping, so no push arriving during shutdown can open a
		// dialog on a destroyed activity.
		stopPushService();
	}
	
	private void startPushService() {
		new Thread(){
			public void run() {
				ServiceManager serviceManager = new ServiceManager(MainActivity.this);
				serviceManager.startService();
			};
		}.start();
	}
	
	/**
	 * Each call runs on its own new thread with a fresh ServiceManager, keeping the service call
	 * off the UI thread.
	 */
	private void stopPushService() {
		new Thread(){
			public void run() {
				ServiceManager serviceManager = new ServiceManager(MainActivity.this);
				serviceManager.stopService();
			};
		}.start();
	}
	
	private void initView() {

		containerView = (FrameLayout)findViewById(R.id.was_ll_content);
		
		mWebView = new WebView(this);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		containerView.addView(mWebView, lp);
		
		// The WebView must be configured before loadUrl so that the first page already gets the
		// clients and the JavaScript bridge.
		initWebview();
		
		mWebView.loadUrl(getIntent().getStringExtra("url"));

	}

	private void initWebview() {
		
		mWebView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				if (url.toLowerCase().startsWith("file://")) {
					
				}
			}
		});
		
		mWebView.setWebViewClient(new WasWebviewClient(mWebView));
				
		mWebView.setWebChromeClient(new WasWebchromeClient(mWebView, this));

		final WebSettings settings = mWebView.getSettings();
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setLoadWithOverviewMode(true);
		settings.setAllowContentAccess(true);
		settings.setUseWideViewPort(true);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Caps the app cache at 8 * 1024 * 1024 = 8,388,608 bytes, stored in the app-private
		// "cache" directory.
		settings.setAppCacheMaxSize(8 * 1024 * 1024);
		final String appCacheDir = this.getDir("cache", Context.MODE_PRIVATE).getPath();
		settings.setAppCachePath(appCacheDir);
		settings.setAllowFileAccess(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		final String databasePath = this.getDir("localstorage",Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(databasePath);
		settings.setDefaultTextEncodingName("utf-8");
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);//滚动条风格，为0就是不给滚动条留空间，滚动条覆盖在网页上
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		// The page calls native code through the name xSimpleEnaber, and results return through
		// sCallback and fCallback.
		mWebView.addJavascriptInterface(new JS2JavaProxy(this), "xSimpleEnaber");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handed to the page's goBack(). Returning true consumes the key, so the
			// activity is not finished by Back.
			mWebView.loadUrl("javascript:goBack()");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public Context getEnableCallerContext() {
		return this;
	}

	@Override
	public String getCallerId() {
		return null;
	}

	@Override
	public void sCallback(JSONObject callArg, String result) {
		// optString yields "" for a missing key, so a request without a callback name produces no
		// script. For example, sCallback "onOk" with result "done" runs onOk('done').
		String sCallback = callArg.optString("sCallback");
		if (!TextUtils.isEmpty(sCallback)) {
			final String script = new StringBuilder(sCallback).append("('").append(jsString(result)).append("')").toString();
			execJS(script);
		}
	}

	@Override
	public void fCallback(JSONObject callArg, String result) {
		String fCallback = callArg.optString("fCallback", "");
		if (!TextUtils.isEmpty(fCallback)) {
			final String script = new StringBuilder(fCallback).append("('").append(jsString(result)).append("')").toString();
			execJS(script);
		}
	}
	
	/** 结果放入单引号JS字符串：转义反斜杠、单引号和换行 */
	private static String jsString(String result) {
		// String.valueOf turns a null result into the text null. For example, a'b becomes a\'b, so
		// the quote cannot end the literal early.
		return String.valueOf(result).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	private void execJS(final String script) {
		// On the main thread the script runs at once. Otherwise it is posted through mHandler, and
		// the WebView is checked for null again when the post runs.
		if( Looper.myLooper() == Looper.getMainLooper() ) {
			if( mWebView != null )
				mWebView.loadUrl("javascript:"+script);
		}
		else {
			mHandler.post(new Runnable() {
				public void run() {
					if( mWebView != null )
						mWebView.loadUrl("javascript:"+script);
				}
			});
		}
	}
}

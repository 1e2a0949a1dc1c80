/*
 * Shared base activity for the module's screens.
 */
package com.evterio.access.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * 本地功能界面的基类：界面自带标题栏(as_include_actionbar)，不显示系统标题栏
 */
public class AccessBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, which subclasses call only after this super call
		// returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}

/*
 * Receives the payment result that the WeChat SDK sends back. handleIntent hands it to onResp,
 * which passes a pay response's prepay id and its error code, as a string, to the plugin
 * registered as "payPlugin". The screen then closes, and it closes at once when the SDK does not
 * handle its intent.
 */
package com.selvono.cagr.app.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.selvono.cagr.app.plugin.PayPlugin;
import com.selvono.cagr.app.plugin.PluginManager;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调界面：把微信返回的结果交给支付插件，然后关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, PayPlugin.WXPAY_APP_ID);
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		PayPlugin payPlugin = (PayPlugin) PluginManager.getInstance().getPlugin("payPlugin");
		if (payPlugin != null && resp instanceof PayResp) {
			payPlugin.payResult(((PayResp) resp).prepayId, PayPlugin.WXPAY, String.valueOf(resp.errCode));
		}
		finish();
	}
}

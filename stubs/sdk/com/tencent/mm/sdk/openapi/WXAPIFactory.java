/*
 * Stand-in for the WeChat SDK (billing, can't be had). No payment is ever made: every PayReq is
 * answered unpaid (cancelled, errCode -2). As with WeChat, the answer is not returned by sendReq
 * but delivered later by starting the app's <package>.wxapi.WXPayEntryActivity with the answer in
 * its intent, where handleIntent hands it to the app's handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	private static final String EXTRA_ERR_CODE = "wxapi_resp_errcode";
	private static final String EXTRA_PREPAY_ID = "wxapi_resp_prepayid";

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {

			public boolean registerApp(String appId) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				// Only PayReq is sent; the WeChat SDK also sends other requests, such as sharing.
				if (!(req instanceof PayReq)) {
					return false;
				}
				String pkg = context.getPackageName();
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXPayEntryActivity"));
				intent.putExtra(EXTRA_ERR_CODE, -2);
				intent.putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				PayResp resp = new PayResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
				resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
				handler.onResp(resp);
				return true;
			}
		};
	}
}

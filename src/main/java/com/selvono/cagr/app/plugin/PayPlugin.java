/*
 * Plugin named payPlugin. It starts a payment through one of two SDKs and reports the outcome to
 * the page through payResult. WXPAY checks that the com.tencent.mm package is installed, posts the
 * order fields to the url from the page, and hands the returned prepay fields to IWXAPI; that
 * result arrives later through a call to payResult. ALIPAY pulls the trade number from payInfo,
 * runs PayTask.pay on a worker thread and passes the parsed status back through a Handler. The
 * static lastCaller, lastJsonObj and lastId link a later result to the most recent request.
 */
package com.selvono.cagr.app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.evterio.net.entity.PubURL;
import com.evterio.net.manager.RequestTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONObject;

public class PayPlugin extends Plugin {
	/**
	 * These are static so payResult can reach the latest request from any instance. Each doMethod
	 * call overwrites them, so only the most recent request gets an answer.
	 */
	private static EnableCaller lastCaller;
	private static JSONObject lastJsonObj;
	/**
	 * Order id of the pending payment. payResult drops any result whose id differs from it,
	 * ignoring case.
	 */
	private static String lastId = "";

	public final static String ALIPAY = "ALIPAY";
	public final static String WXPAY = "WXPAY";
	/**
	 * Public static copy of the appid from the latest order reply.
	 */
	public static String WXPAY_APP_ID;

	public PayPlugin() {
		name = "payPlugin";
	}

	@Override
	public void doMethod(String method, final JSONObject jsonObj, final EnableCaller caller) {
		final Context ct = caller.getEnableCallerContext();
		lastJsonObj = jsonObj;
		lastCaller = caller;
		if (WXPAY.equals(method)) {
			if (!checkApkExist(ct, "com.tencent.mm")) {
				payResult(lastId, WXPAY, "-3"); // 没有安装客户端也返回结果
			} else {
				PubURL pubURL = new PubURL();
				pubURL.setUrl(jsonObj.optString("url", ""));
				final HashMap<String, String> postData = new HashMap<String, String>();
				postData.put("companyCode",
						jsonObj.optString("companyCode", ""));
				postData.put("orderNo", jsonObj.optString("orderNo", ""));
				postData.put("body", jsonObj.optString("body", ""));
				postData.put("detail", jsonObj.optString("detail", ""));
				postData.put("meterCode", jsonObj.optString("meterCode", ""));
				postData.put("payType", jsonObj.optString("payType", ""));
				postData.put("total_fee", jsonObj.optString("total_fee", ""));
				// The client IP field is always sent as the loopback address.
				postData.put("spbill_create_ip", "127.0.0.1");

				pubURL.setPostData(postData);
				new RequestTask(ct, new RequestTask.RequestListener() {
					@Override
					public void responseResult(JSONObject jsonObject) {
						// Missing reply fields become empty strings instead of throwing.
						String appid = jsonObject.optString("appid");
						String partnerid = jsonObject.optString("partnerid");
						String prepayid = jsonObject.optString("prepayid");
						String packageValue = jsonObject
								.optString("package");
						String noncestr = jsonObject.optString("noncestr");
						String timestamp = jsonObject.optString("timestamp");
						String sign = jsonObject.optString("sign");
						WXPAY_APP_ID = appid;
						PayReq req = new PayReq();
						req.appId = appid;
						req.partnerId = partnerid;
						req.prepayId = prepayid;
						req.packageValue = packageValue;
						req.nonceStr = noncestr;
						req.timeStamp = timestamp;
						req.sign = sign;
						IWXAPI msgApi = WXAPIFactory.createWXAPI(ct, null);
						msgApi.registerApp(appid);
						msgApi.sendReq(req);
						// lastId is set to the prepay id only after the request is sent, so a
						// later payResult must carry that prepay id to be delivered.
						lastId =  prepayid;
					}

					@Override
					public void responseException(String errorMessage) {
						try {
							JSONObject json = new JSONObject();
							json.put("message", "请求支付订单失败");
							caller.fCallback(jsonObj, json.toString());
						} catch (Exception e) {
						}
					}
				}, true, "正在生成订单...", "play_test").execute(pubURL);
			}
		} else if (ALIPAY.equals(method)) {
			final String payInfo = jsonObj.optString("payInfo");
			// The trade number becomes lastId so that the Handler's result matches it in
			// payResult.
			final String id = getAlipayTradeNo(payInfo);
			lastId =  id;
			// 必须异步调用
			final Handler h = new Handler() {
				@Override
				public void dispatchMessage(android.os.Message msg) {
					// The message object carries PayTask's raw result string, which is parsed here
					// for resultStatus.
					AlipayResult result = new AlipayResult((String) msg.obj);
					payResult(id,ALIPAY,result.resultStatus);
				}
			};
			Thread payThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask((Activity) ct);
					// 调用支付接口，获取支付结果
					String result = alipay.pay(payInfo);

					// 必须异步调用
					Message msg = new Message();
					msg.obj = result;
					h.sendMessage(msg);
				}
			});
			payThread.start();
		}
	}
	
	/**
	 * Maps a channel status to a common code and message, then sends type, orderNo, code and
	 * message to the last caller's success callback. For WXPAY, 0 maps to 0, -2 to cancelled, -3
	 * to not installed, and anything else to -1. For ALIPAY, 9000 gives 0, 6001 gives -2, 8000
	 * gives -8 (result pending), 4000 gives -4, and anything else gives -1. A payType matching
	 * neither keeps code 0 with an empty message.
	 */
	public void payResult(String id,String payType,String result) {
		if (id.equalsIgnoreCase(lastId)) {
			int code = 0;
			String message = "";
			if (WXPAY.equals(payType)) {
				if ("0".equals(result)) {
					message = "支付成功";
					code = 0;
				} else if ("-2".equals(result)) {
					message = "支付取消";
					code = -2;
				} else if ("-3".equals(result)) {
					message = "微信客户端未安装";
					code = -3;
				} else {
					message = "支付失败";
					code = -1;
				}
			} else if (ALIPAY.equals(payType)) {
				if (TextUtils.equals(result, "9000")) {
					message = "支付成功";
					code = 0;
				} else if(TextUtils.equals(result, "6001")){
					message = "支付取消";
					code = -2;
				} else if(TextUtils.equals(result, "8000")){
					message = "支付结果确认中";
					code = -8;
				}else if(TextUtils.equals(result, "4000")){
					message = "系统繁忙，请稍后再试";
					code = -4;
				}else {
					message = "支付失败";
					code = -1;
				}
			}
			try {
				JSONObject json = new JSONObject();
				json.put("type", payType);
				json.put("orderNo", id);
				json.put("code", code);
				json.put("message", message);
				lastCaller.sCallback(lastJsonObj, json.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 检查程序是否安装
	 */
	public boolean checkApkExist(Context context, String packageName) {
		// A null or empty name returns false without asking the PackageManager, and a
		// NameNotFoundException also gives false.
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			context.getPackageManager().getApplicationInfo(packageName,
					8192);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 支付宝结果
	 */
	class AlipayResult {
		String resultStatus;
		String result;
		String memo;

		public AlipayResult(String rawResult) {
			if (!TextUtils.isEmpty(rawResult)) {
				// The raw string is split into semicolon-separated key={value} parts. For example,
				// resultStatus={9000};memo={} sets resultStatus to 9000. Empty input leaves every
				// field null.
				String[] resultParams = rawResult.split(";");
				for (String resultParam : resultParams) {
					if (resultParam.startsWith("resultStatus")) {
						resultStatus = gatValue(resultParam, "resultStatus");
					}
					if (resultParam.startsWith("result")) {
						result = gatValue(resultParam, "result");
					}
					if (resultParam.startsWith("memo")) {
						memo = gatValue(resultParam, "memo");
					}
				}
			}
		}

		private String gatValue(String content, String key) {
			String prefix = key + "={";
			// Returns the text after key={ up to the last closing brace in the part, so memo={ok}
			// gives ok.
			return content.substring(content.indexOf(prefix)
					+ prefix.length(), content.lastIndexOf("}"));
		}
	}

	/**
	 * 获取订单号
	 */
	private String getAlipayTradeNo(String payInfo) {
		String orderInfo = "";
		String key = "out_trade_no=\"";
		if (payInfo.contains(key)) {
			// Returns the text between out_trade_no=" and the next quote, so out_trade_no="A1"
			// gives A1. Without the key the result is empty.
			orderInfo = payInfo.substring(payInfo.indexOf(key) + key.length());
			orderInfo = orderInfo.substring(0, orderInfo.indexOf("\""));
		}
		return orderInfo;
	}
}

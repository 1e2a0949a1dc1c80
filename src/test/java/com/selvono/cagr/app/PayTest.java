/*
 * Covers payPlugin's WXPAY and ALIPAY methods through the page bridge, with BackendServer
 * answering the order request made to the url field. Results reach the page as ok or fail scripts
 * carrying a JSON object of type, orderNo, code and message, and payResult maps each channel's raw
 * code into that object. The WXPAY answer arrives by starting WXPayEntryActivity, which the test
 * builds itself to finish the flow.
 */
package com.selvono.cagr.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.selvono.cagr.app.plugin.PayPlugin;
import com.selvono.cagr.app.plugin.PluginManager;
import com.selvono.cagr.app.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/**
	 * Closes the request object, so each request string ends with CB or its own closing brace.
	 */
	static final String CB = ",\"sCallback\":\"ok\",\"fCallback\":\"fail\"}";
	/**
	 * Leaves the object open, so fields appended after it need a leading comma.
	 */
	static final String ORDER_URL = "{\"url\":\"http://app.example:20000/xsimple/api/v1/pay/order\"";

	private final Application app = RuntimeEnvironment.getApplication();
	private Bridge page;

	@Before
	public void open() throws Exception {
		BackendServer.start();
		page = Bridge.open();
		// a new process: no earlier order
		Field lastId = PayPlugin.class.getDeclaredField("lastId");
		lastId.setAccessible(true);
		lastId.set(null, "");
	}

	@After
	public void stopServer() {
		BackendServer.stop();
	}

	private void installWeChat() {
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(wx);
	}

	private static String arg(String js) {
		// Takes the text between (' and the closing '): javascript:ok('{}') gives substring(15,
		// 17), which is {}.
		return js.substring(js.indexOf("('") + 2, js.length() - 2);
	}

	@Test
	public void wxpayWithoutWeChatAnswersNotInstalled() {
		page.call("payPlugin", "WXPAY", ORDER_URL + ",\"orderNo\":\"A1\",\"total_fee\":\"1\"" + CB);
		// Without that package, WXPAY answers through sCallback at once with code -3 and an empty
		// orderNo.
		assertEquals("javascript:ok('{\"type\":\"WXPAY\",\"orderNo\":\"\",\"code\":-3,\"message\":\"微信客户端未安装\"}')", page.lastJs());
	}

	@Test
	public void wxpayOrdersAndWeChatAnswersCancelledThroughTheEntryActivity() throws Exception {
		installWeChat();
		page.call("payPlugin", "WXPAY", ORDER_URL + ",\"orderNo\":\"A1\",\"total_fee\":\"100\"" + CB);
		// The entry activity's intent is queued only after the order request returns, so the test
		// polls for it.
		Bridge.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent answer = shadowOf(app).getNextStartedActivity();
		assertEquals(app.getPackageName() + ".wxapi.WXPayEntryActivity", answer.getComponent().getClassName());
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
		JSONObject result = new JSONObject(arg(page.awaitJs("javascript:ok(")));
		assertEquals("WXPAY", result.getString("type"));
		// The answered orderNo starts with wx rather than echoing the A1 the page sent.
		assertTrue(result.getString("orderNo").startsWith("wx"));
		assertEquals(-2, result.getInt("code"));
		assertEquals("支付取消", result.getString("message"));
		assertTrue(entry.isFinishing());
	}

	@Test
	public void wxpayOrderRefusedOrServerDownFails() {
		installWeChat();
		// A request without orderNo is refused; the second request, sent with the server stopped,
		// names only fCallback down and is answered through it.
		page.call("payPlugin", "WXPAY", ORDER_URL + ",\"total_fee\":\"100\"" + CB);
		assertEquals("javascript:fail('{\"message\":\"请求支付订单失败\"}')", page.awaitJs("javascript:fail("));
		BackendServer.stop();
		page.call("payPlugin", "WXPAY", ORDER_URL + ",\"orderNo\":\"A2\",\"total_fee\":\"100\",\"fCallback\":\"down\"}");
		assertEquals("javascript:down('{\"message\":\"请求支付订单失败\"}')", page.awaitJs("javascript:down("));
	}

	@Test
	public void alipayAnswersCancelledAndResultCodesReachThePage() {
		// orderNo is read from out_trade_no inside payInfo, and the outcome is cancel, code -2.
		page.call("payPlugin", "ALIPAY", "{\"payInfo\":\"partner=\\\"2088\\\"&out_trade_no=\\\"20261213001\\\"&total_fee=\\\"0.01\\\"\"" + CB);
		assertEquals("{\"type\":\"ALIPAY\",\"orderNo\":\"20261213001\",\"code\":-2,\"message\":\"支付取消\"}",
				arg(page.awaitJs("javascript:ok(")));

		PayPlugin pay = (PayPlugin) PluginManager.getInstance().getPlugin("payPlugin");
		// Each row is channel, raw code, expected code and expected message; ALIPAY 8000, for
		// example, becomes -8.
		String[][] codes = {
				{PayPlugin.ALIPAY, "9000", "0", "支付成功"}, {PayPlugin.ALIPAY, "6001", "-2", "支付取消"},
				{PayPlugin.ALIPAY, "8000", "-8", "支付结果确认中"}, {PayPlugin.ALIPAY, "4000", "-4", "系统繁忙，请稍后再试"},
				{PayPlugin.ALIPAY, "6002", "-1", "支付失败"}, {PayPlugin.WXPAY, "0", "0", "支付成功"},
				{PayPlugin.WXPAY, "-2", "-2", "支付取消"}, {PayPlugin.WXPAY, "-3", "-3", "微信客户端未安装"},
				{PayPlugin.WXPAY, "-1", "-1", "支付失败"}};
		for (String[] c : codes) {
			pay.payResult("20261213001", c[0], c[1]);
			Bridge.idle();
			assertEquals("{\"type\":\"" + c[0] + "\",\"orderNo\":\"20261213001\",\"code\":" + c[2] + ",\"message\":\"" + c[3] + "\"}",
					arg(page.lastJs()));
		}
		// an answer for another order is not this payment's
		String before = page.lastJs();
		pay.payResult("20261213002", PayPlugin.ALIPAY, "9000");
		assertEquals(before, page.lastJs());
	}
}

/*
 * Checks the main screen's bridge from the page's side: the login page loaded first, goBack on the
 * back key, how bad JSON and unknown plugins are answered, appPlugin.exit,
 * devicePlugin.checkNetwork and quoting in answers. Each test opens its own main screen and reads
 * results from the last script loaded into the web view.
 */
package com.selvono.cagr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

	/**
	 * Spliced inside a JSON object: success answers call ok and failures call fail.
	 */
	private static final String CALLBACKS = "\"sCallback\":\"ok\",\"fCallback\":\"fail\"";

	@Test
	public void theMainScreenShowsTheLoginPageAndBackRunsGoBack() {
		Bridge page = Bridge.open();
		assertEquals(Bridge.LOGIN_PAGE, page.lastJs());
		page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:goBack()", page.lastJs());
	}

	@Test
	public void badCallsAreAnswered() {
		Bridge page = Bridge.open();
		// Input that is not JSON gets a toast, not a script, while an unknown plugin answers
		// through fCallback.
		page.call("devicePlugin", "checkNetwork", "not json");
		assertEquals("Json 格式错误!", ShadowToast.getTextOfLatestToast());
		page.call("nosuchPlugin", "x", "{" + CALLBACKS + "}");
		assertEquals("javascript:fail('plugin not found.')", page.lastJs());
	}

	@Test
	public void appPluginExitClosesTheScreen() {
		Bridge page = Bridge.open();
		page.call("appPlugin", "exit", "{}");
		assertTrue(page.activity.isFinishing());
	}

	@Test
	public void devicePluginChecksTheNetwork() {
		Bridge page = Bridge.open();
		ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		// The active network's type name is set by reflection, so nettype has a value to report.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		page.call("devicePlugin", "checkNetwork", "{\"type\":\"netstate\"," + CALLBACKS + "}");
		assertEquals("javascript:ok('true')", page.lastJs());
		page.call("devicePlugin", "checkNetwork", "{\"type\":\"nettype\"," + CALLBACKS + "}");
		assertEquals("javascript:ok('WIFI')", page.lastJs());
		// With no type both answers join as state/name; without an active network the state is
		// false and the name empty.
		page.call("devicePlugin", "checkNetwork", "{" + CALLBACKS + "}");
		assertEquals("javascript:ok('true/WIFI')", page.lastJs());
		shadowOf(cm).setActiveNetworkInfo(null);
		page.call("devicePlugin", "checkNetwork", "{" + CALLBACKS + "}");
		assertEquals("javascript:ok('false/')", page.lastJs());
	}

	@Test
	public void answersWithQuotesStayWhole() {
		Bridge page = Bridge.open();
		// A single quote in tagID comes back as \', and a double quote, escaped as \" in the JSON
		// answer, has its backslash doubled, so the single-quoted argument to ok is never cut
		// short.
		String[][] cases = { { "input[name='day']", "input[name=\\'day\\']" }, { "input[name=\\\"day\\\"]", "input[name=\\\\\"day\\\\\"]" } };
		for (String[] c : cases) {
			page.call("calendarPlugin", "setKndTime", "{\"tagID\":\"" + c[0] + "\",\"format\":\"yyyy\",\"initDTime\":\"2015-11-05 11:20\"," + CALLBACKS + "}");
			ShadowDialog.getLatestDialog().findViewById(R.id.view_calendar_ok).performClick();
			assertEquals("javascript:ok('{\"result\":\"2015\",\"tagID\":\"" + c[1] + "\"}')", page.lastJs());
		}
	}
}

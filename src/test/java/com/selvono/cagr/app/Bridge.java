package com.selvono.cagr.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evterio.access.AccessInstance;
import com.selvono.cagr.app.plugin.PluginManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test support: opens the main screen as the app does (welcome screen first, which loads the
 * plugins) and calls the page's bridge the way the page's script does.
 */
public class Bridge {

	public static final String LOGIN_PAGE = "file:///android_asset/cagr_project/login/index.html";

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final WebView webView;

	private Bridge() {
		// Resets singletons first; otherwise the screens below would bind to an earlier test's
		// application context.
		newProcess();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("url", LOGIN_PAGE);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// The page's WebView must be the first child of this frame; the cast fails if the layout
		// puts anything before it.
		webView = (WebView) ((FrameLayout) activity.findViewById(R.id.was_ll_content)).getChildAt(0);
	}

	public static Bridge open() {
		return new Bridge();
	}

	/** What the page's script does: xSimpleEnaber.exec(plugin, method, json). */
	public void call(String plugin, String method, String json) {
		JS2JavaProxy proxy = (JS2JavaProxy) shadowOf(webView).getJavascriptInterface("xSimpleEnaber");
		proxy.exec(plugin, method, json);
		// Runs the main-looper work the plugin posted, so lastJs() reflects this call when it
		// returns.
		idle();
	}

	/** The last script the app ran in the page, e.g. "javascript:ok('{}')". */
	public String lastJs() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** Waits (idling the main looper) until the app runs a script starting with the prefix. */
	public String awaitJs(String prefix) {
		await(() -> lastJs() != null && lastJs().startsWith(prefix));
		return lastJs();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, at most 15 s. */
	public static void await(BooleanSupplier condition) {
		// Deadline in milliseconds from nanoTime, which wall-clock changes do not move: now +
		// 15000 ms.
		long end = System.nanoTime() / 1000000 + 15000;
		while (true) {
			// Idles before testing, so a condition met by already-posted work returns without any
			// sleep.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.nanoTime() / 1000000 > end) {
				throw new AssertionError("timed out");
			}
			try {
				// Gives background threads time to post their results; only this loop idles the
				// main looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * A new process: the app's singletons otherwise outlive a test's application and keep the
	 * context of an earlier test.
	 */
	public static void newProcess() {
		// Unloads first, so the next welcome screen loads every plugin again.
		PluginManager.getInstance().unloadPlugins();
		clearStatic(AccessInstance.class, "instance");
		clearStatic(com.garmefen.pubcloud.db.KndNodDatabase.class, "database");
		clearStatic(com.garmefen.pubcloud.db.DbOpenHelper.class, "instance");
		clearStatic(NotifiDownLoadManager.class, "instance");
		AccessInstance.isShowScan = false;
		XsimpleAppContext.isKill = true;
	}

	public static void clearStatic(Class<?> cls, String name) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			// A null receiver addresses the static field. A renamed or missing field raises
			// AssertionError, so leaked state fails loudly.
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}

/*
 * Runs the push client against PushServer and BackendServer, which are started once for the class.
 * A page opened through Bridge either logs in or starts ServiceManager, and either way
 * NotificationService is requested; runService starts that service the way the system would and
 * waits for the login. The tests then send messages to the stored account and check what each uri
 * does: upgrade_0 downloads and installs, dwline forces the user offline and stops the service,
 * and HCRQ shows its own title and text. Further tests cover the app in the background and a
 * logout followed by a new start.
 */
package cn.garmefen.androidpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selvono.cagr.app.Bridge;
import com.selvono.cagr.app.WelcomeActivity;
import com.selvono.cagr.app.XsimpleAppContext;
import com.selvono.cagr.util.PubConstant;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;
import standin.PushSender;
import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The Robolectric application; its shadow records the services, activities and broadcasts the
	 * code starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private Bridge page;
	private ServiceController<NotificationService> service;

	@BeforeClass
	public static void servers() throws Exception {
		PushServer.start();
		BackendServer.start();
	}

	@AfterClass
	public static void stopServers() {
		BackendServer.stop();
		PushServer.stop();
	}

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	/** The service ServiceManager asked for, as the system runs it, logged in to the push server. */
	private void runService() {
		// getNextStartedService removes and returns the oldest start request, which must be for
		// NotificationService; building the service from that very intent keeps its extras.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(NotificationService.class, started).create();
		XmppManager manager = Constants.xmppManager;
		// Later pushes need a logged-in connection, so this blocks until the manager reports one.
		Bridge.await(() -> manager.isAuthenticated());
	}

	private void startPush() {
		page = Bridge.open();
		new ServiceManager(page.activity).startService();
		runService();
	}

	private String account() {
		// The XMPP user name the service stored; messages are addressed to it.
		return app.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
				.getString(Constants.XMPP_USERNAME, null);
	}

	/** Sends from the server's console and waits for the dialog the app shows. */
	private AlertDialog push(String uri, String title, String msg) throws Exception {
		// Remembering the previous dialog makes the wait end only on a dialog that this push
		// raised.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		PushSender.send(account(), title, msg, uri);
		Bridge.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private long broadcasts(String action) {
		// Counts every broadcast with that action since the test began.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
	}

	private static Intent awaitInstall() {
		// The one-element array carries the match out of the lambda. The assignment inside the
		// condition is always true there and only records the intent. Started activities that are
		// not ACTION_VIEW are skipped.
		Intent[] found = new Intent[1];
		Bridge.await(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && Intent.ACTION_VIEW.equals(next.getAction()) && (found[0] = next) != null;
		});
		return found[0];
	}

	@Test
	public void afterLoginUpgradeMessagesDownloadTheNewVersion() throws Exception {
		page = Bridge.open();
		page.call("userPlugin", "login", "{\"username\":\"admin\",\"password\":\"admin123\",\"sCallback\":\"ok\",\"fCallback\":\"fail\"}");
		// Login starts the service asynchronously, so the test waits until its start request is
		// queued.
		Bridge.await(() -> shadowOf(app).peekNextStartedService() != null);
		runService();
		// msg carries the package path on the backend; confirming the dialog must end in an
		// ACTION_VIEW intent on a file with the same bytes as the one on disk.
		AlertDialog dlg = push("upgrade_0", "", "/download/cagr.apk");
		assertEquals("软件有新版本，欢迎升级体验！", shadowOf(dlg).getMessage());
		assertTrue(shadowOf(dlg).isCancelable());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = awaitInstall();
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/download/cagr.apk")),
				Files.readAllBytes(Paths.get(install.getData().getPath())));
	}

	@Test
	public void dwlineForcesOfflineAndStopsThePush() throws Exception {
		startPush();
		AlertDialog dlg = push("dwline", "下线通知", "您的账号在别处登录");
		assertEquals("下线通知", shadowOf(dlg).getTitle());
		assertEquals("您的账号在别处登录", shadowOf(dlg).getMessage());
		// The offline dialog cannot be dismissed, and the service stop is requested before the
		// user confirms; confirming runs packDownLine in the page.
		assertFalse(shadowOf(dlg).isCancelable());
		Bridge.await(() -> shadowOf(app).getNextStoppedService() != null);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Bridge.idle();
		assertEquals("javascript:packDownLine()", page.lastJs());
	}

	@Test
	public void hcrqShowsItsTitleAndMsgAndOtherUrisDoNothing() throws Exception {
		startPush();
		// Both are sent before the HCRQ message, so push's wait passes over them; "upgrade"
		// without a suffix is not upgrade_0.
		PushSender.send(account(), "t", "m", "other");
		PushSender.send(account(), "t", "m", "upgrade");
		// For HCRQ the dialog's title and text come from the JSON in msg, not from the title
		// argument.
		AlertDialog dlg = push("HCRQ", "t", "{\"title\":\"新消息\",\"msg\":\"您有一条待办\"}");
		assertEquals("新消息", shadowOf(dlg).getTitle());
		assertEquals("您有一条待办", shadowOf(dlg).getMessage());
		assertEquals("javascript:noticeBubble()", page.lastJs());
		// Each of the three messages raises ACTION_SHOW_NOTIFICATION, but only the HCRQ one raises
		// ACTION_PUSH_MSG.
		assertEquals(3, broadcasts(Constants.ACTION_SHOW_NOTIFICATION));
		assertEquals(1, broadcasts(PubConstant.ACTION_PUSH_MSG));
	}

	@Test
	public void inTheBackgroundANotificationReopensTheAppOnlyInANewProcess() throws Exception {
		startPush();
		// With the app's only process reported at background importance, the push also posts a
		// notification whose tap opens NotifyJumperActivity.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		push("dwline", "下线通知", "您的账号在别处登录");
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("下线通知", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("您的账号在别处登录", n.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotifyJumperActivity.class.getName(), tap.getComponent().getClassName());

		while (shadowOf(app).getNextStartedActivity() != null);
		// The jumper finishes either way, but it starts WelcomeActivity only when isKill marks a
		// new process.
		for (boolean isKill : new boolean[] { false, true }) {
			XsimpleAppContext.isKill = isKill;
			NotifyJumperActivity jumper = Robolectric.buildActivity(NotifyJumperActivity.class, tap).setup().get();
			// Lets main-thread work delayed by up to 100 ms run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertTrue(jumper.isFinishing());
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(isKill, next != null && WelcomeActivity.class.getName().equals(next.getComponent().getClassName()));
		}
	}

	@Test
	public void afterLogoutNoMessageArrivesAndTheNextStartReusesTheAccount() throws Exception {
		startPush();
		String account = account();
		XmppManager manager = Constants.xmppManager;
		page.call("userPlugin", "logout", "{\"sCallback\":\"ok\",\"fCallback\":\"fail\"}");
		// Logout asks for the service to stop, and destroying it here plays the system's part,
		// after which Constants.xmppManager is null.
		Bridge.await(() -> shadowOf(app).getNextStoppedService() != null);
		service.destroy();
		service = null;
		assertNull(Constants.xmppManager);
		Bridge.await(() -> !manager.isAuthenticated());
		PushSender.send(account, "t", "{}", "HCRQ");
		// Gives a message time to arrive; none may arrive, so no notification broadcast is
		// counted.
		Thread.sleep(1000);
		Bridge.idle();
		assertEquals(0, broadcasts(Constants.ACTION_SHOW_NOTIFICATION));

		new ServiceManager(page.activity).startService();
		runService();
		// A new start after logout logs in with the account already stored, and push's wait shows
		// that messages reach it again.
		assertEquals(account, account());
		push("HCRQ", "t", "{}");
	}
}

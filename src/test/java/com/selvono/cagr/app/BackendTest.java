/*
 * Exercises the app's backend-facing parts against a local BackendServer that is started and
 * stopped around each test. It covers userPlugin and appPlugin calls made from a page opened with
 * Bridge, the update prompt and APK download, MessageDialog's timed display, and the local module
 * and file databases. Plugin answers are read back as javascript: URLs that call the named success
 * or failure callback with a JSON or text argument. Server behaviour is changed per test through
 * BackendServer.data properties set before the call. The database tests start from
 * Bridge.newProcess(), build module JSON with func and module, and render results compactly with
 * show.
 */
package com.selvono.cagr.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import cn.garmefen.androidpn.NotificationService;

import com.evterio.net.utils.PopMessageCst;
import com.evterio.net.widget.MessageDialog;
import com.garmefen.pubcloud.db.AccountHelper;
import com.garmefen.pubcloud.db.DbOpenHelper;
import com.garmefen.pubcloud.db.IMFileDao;
import com.garmefen.pubcloud.db.KndNodDatabase;
import com.garmefen.pubcloud.entity.AccountData;
import com.garmefen.pubcloud.entity.Module;
import com.garmefen.pubcloud.entity.ModuleFunc;
import com.selvono.cagr.util.PubConstant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	/**
	 * CB closes an argument object with success callback ok and failure callback fail. ONLY_CB
	 * drops CB's leading comma and adds an opening brace, giving
	 * {"sCallback":"ok","fCallback":"fail"} for calls with no other arguments.
	 */
	static final String CB = ",\"sCallback\":\"ok\",\"fCallback\":\"fail\"}", ONLY_CB = "{" + CB.substring(1);

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		BackendServer.start();
	}

	@After
	public void stopServer() {
		BackendServer.stop();
	}

	@Test
	public void loginKeepsTheUserRegistersTheDeviceAndStartsPush() {
		Bridge page = Bridge.open();
		page.call("userPlugin", "login", "{\"username\":\"admin\",\"password\":\"admin123\"" + CB);
		// A successful login calls ok with resCode 200.
		assertEquals("javascript:ok('{\"resCode\":\"200\"}')", page.awaitJs("javascript:"));
		XsimpleAppContext ctx = XsimpleAppContext.getInstance();
		assertEquals("admin", ctx.getString(PubConstant.USER_NAME_KEY, ""));
		// Under the user name, the app stores a timestamp in yyyy-MM-dd HH:mm:ss form; the test
		// waits until it appears.
		Bridge.await(() -> ctx.getString("admin", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Push starts as NotificationService once the login is accepted.
		Bridge.await(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordAndEmptyNameAreRefused() {
		Bridge page = Bridge.open();
		page.call("userPlugin", "login", "{\"username\":\"admin\",\"password\":\"nope\"" + CB);
		// A wrong password calls fail with an empty object.
		assertEquals("javascript:fail('{}')", page.awaitJs("javascript:"));
		// Only fCallback is given, named empty, so this answer can be told apart from the earlier
		// fail.
		page.call("userPlugin", "login", "{\"username\":\"\",\"password\":\"admin123\",\"fCallback\":\"empty\"}");
		assertEquals("javascript:empty('{}')", page.awaitJs("javascript:empty("));
		// Neither refused login stores a time for admin or starts the push service.
		assertEquals("", XsimpleAppContext.getInstance().getString("admin", ""));
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void logoutAnswersAndStopsPush() {
		Bridge page = Bridge.open();
		page.call("userPlugin", "logout", ONLY_CB);
		assertEquals("javascript:ok('{\"status\":\"success\"}')", page.awaitJs("javascript:"));
		Intent[] stopped = new Intent[1];
		// The stopped service is captured inside the wait, since getNextStoppedService consumes
		// it.
		Bridge.await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
		assertEquals(NotificationService.class.getName(), stopped[0].getComponent().getClassName());
	}

	@Test
	public void currentVersionAnswersWithoutDialog() {
		// With 1.0 reported as the latest version, the answer carries only status and version, and
		// no dialog appears.
		BackendServer.data.setProperty("latest.version", "1.0");
		Bridge page = Bridge.open();
		page.call("appPlugin", "appVerCheck", ONLY_CB);
		assertEquals("javascript:ok('{\"status\":\"success\",\"version\":\"1.0\"}')", page.awaitJs("javascript:"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionDownloadsTheApkWithProgressAndOpensTheInstaller() throws Exception {
		Bridge page = Bridge.open();
		page.call("appPlugin", "appVerCheck", ONLY_CB);
		// With the default server data, the answer reports 1.1 with vf 0 and a download path, and
		// the optional update dialog comes up.
		assertEquals("javascript:ok('{\"status\":\"success\",\"version\":\"1.1\",\"vf\":\"0\",\"newUrl\":\"\\\\/download\\\\/cagr.apk\"}')",
				page.awaitJs("javascript:"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件有新版本，欢迎升级体验！", shadowOf(dialog).getMessage());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// Confirming starts the download.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Bridge.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file", install.getData().getScheme());
		// The installer opens a file: URI whose bytes equal the stub file matching the newUrl
		// path.
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/download/cagr.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// The first notification shows the finished text at progress 100.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("下载完成", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));
	}

	@Test
	public void forcedUpdateCannotBeCancelled() {
		// vf 1 marks the update as forced.
		BackendServer.data.setProperty("latest.vf", "1");
		Bridge page = Bridge.open();
		page.call("appPlugin", "appVerCheck", ONLY_CB);
		Bridge.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("应用有重要更新，强烈建议升级为新版本，否则将无法正常使用！", shadowOf(dialog).getMessage());
		// The forced prompt has its own message and cannot be dismissed.
		assertFalse(shadowOf(dialog).isCancelable());
	}

	@Test
	public void versionCheckWithTheServerStoppedShowsTheNetworkError() {
		// Stopping the server before the call makes the check fail. The same network-error text
		// goes to fail and to a dialog.
		BackendServer.stop();
		Bridge page = Bridge.open();
		page.call("appPlugin", "appVerCheck", ONLY_CB);
		String text = app.getString(R.string.progress_net_error_txt);
		assertEquals("javascript:fail('" + text + "')", page.awaitJs("javascript:"));
		assertEquals(text, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void messageDialogShowsAtTheTopAndClosesAfterThreeSeconds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MessageDialog dialog = new MessageDialog(activity);
		// The text is trimmed before display, and the window sits at the top.
		dialog.show(" 已保存 ", PopMessageCst.warning);
		assertEquals("已保存", ((TextView) dialog.findViewById(R.id.pop_message_textview)).getText().toString());
		assertEquals(Gravity.TOP, dialog.getWindow().getAttributes().gravity);
		// The dialog is still up at 2900 ms and gone by 3100 ms, so it closes at about three
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(dialog.isShowing());
		// A null message shows the txt_message_isnull string instead.
		dialog.show(null, PopMessageCst.info);
		assertEquals(activity.getString(R.string.txt_message_isnull),
				((TextView) dialog.findViewById(R.id.pop_message_textview)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Showing again 2000 ms into a display restarts the timer. 2000 ms later, 4000 ms after
		// the first show, the dialog is still open.
		dialog.show("二", PopMessageCst.warning);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(dialog.isShowing());
	}

	/**
	 * Builds one function entry: K2 carries the change action, zip is /zip/pkg_<fid>.zip, and
	 * ftitle is t<fid>, so f1 shows as tf1. The other fields are filled as key plus fid, e.g.
	 * fversionf1, so each value is distinct.
	 */
	private static JSONObject func(String fid, String k2, String zipver) throws Exception {
		JSONObject f = new JSONObject().put("fid", fid).put("K2", k2).put("zipver", zipver).put("zip", "/zip/pkg_" + fid + ".zip")
				.put("ftitle", "t" + fid).put("fstatus", "usable").put("fsort", "1");
		for (String k : new String[] {"ficon", "enftitle", "interfaceUrl", "fversion", "funckey", "zipsize"}) {
			f.put(k, k + fid);
		}
		return f;
	}

	/**
	 * K1 carries the module's change action, and items holds its functions.
	 */
	private static JSONObject module(String mid, String k1, String title, String key, JSONObject... funcs) throws Exception {
		return new JSONObject().put("mid", mid).put("K1", k1).put("mtitle", title).put("moduleKey", key)
				.put("enmtitle", "e" + mid).put("micon", "i" + mid).put("mversion", "1").put("items", new JSONArray(Arrays.asList(funcs)));
	}

	/**
	 * Renders each module as "title:", then " ftitle@zipver" per function, then a closing
	 * semicolon.
	 */
	private static String show(List<Module> modules) {
		StringBuilder s = new StringBuilder();
		for (Module m : modules) {
			s.append(m.getModuleTitle()).append(":");
			for (ModuleFunc f : m.getModuleFuncs()) {
				s.append(" ").append(f.getFtitle()).append("@").append(f.getZipver());
			}
			s.append(";");
		}
		return s.toString();
	}

	@Test
	public void moduleDatabaseGivesBackWhatWasPut() throws Exception {
		Bridge.newProcess();
		// An account exists only once a userInfo row marked isme 1 is present.
		assertFalse(AccountHelper.hasAccount(app));
		ContentValues me = new ContentValues();
		me.put("isme", "1");
		KndNodDatabase.getInstance(app).insert("userInfo", me);
		assertTrue(AccountHelper.hasAccount(app));
		// Two modules and a separate function list (fdatas) are stored from one JSON answer.
		AccountHelper.insertDataBaseByParseJSONStr(new JSONObject()
				.put("mdatas", new JSONArray().put(module("m1", "", "办公", "KND_V3_WORK", func("f1", "", "1")))
						.put(module("m2", "", "我", "KND_V3_ME", func("f2", "", "1"))))
				.put("fdatas", new JSONArray().put(func("f9", "", "3"))), app);
		AccountData data = AccountHelper.findCurrentAccountData(app);
		// The stored account data keeps only mid, mversion and items, with fid, zipver and
		// fversion per function. Double quotes are swapped for single ones to keep the expected
		// text readable.
		assertEquals("[{'mid':'m1','mversion':'1','items':[{'fid':'f1','zipver':'1','fversion':'fversionf1'}]},{'mid':'m2','mversion':'1',"
				+ "'items':[{'fid':'f2','zipver':'1','fversion':'fversionf2'}]}][{'fid':'f9','zipver':'3','fversion':'fversionf9'}]",
				(data.getmDatas().toString() + data.getfDatas()).replace('"', '\''));
		// Looking up 我 returns only m2. Looking up 工作 returns the work module with an extra 更多应用
		// entry that has no zipver.
		assertEquals("我: tf2@1;", show(AccountHelper.findMeModule(app, "我")));
		assertEquals("办公: tf1@1 更多应用@null;", show(AccountHelper.findMeModule(app, "工作")));

		// One update adds m3 with f3, deletes m2, and renames m1 while raising f1 to zipver 2 and
		// adding f4.
		AccountHelper.updateDataBaseByParseJSONStr(new JSONObject().put("mdatas", new JSONArray()
				.put(module("m3", "add", "报表", "KND_V3_REPORT", func("f3", "add", "1")))
				.put(module("m2", "del", "我", "KND_V3_ME"))
				.put(module("m1", "update", "办公2", "KND_V3_WORK", func("f1", "update", "2"), func("f4", "add", "1")))), app);
		// After the delete, nothing answers to 我, and the work lookup lists both remaining modules
		// in that order, each with 更多应用 appended.
		assertEquals("", show(AccountHelper.findMeModule(app, "我")));
		assertEquals("办公2: tf1@2 tf4@1 更多应用@null;报表: tf3@1 更多应用@null;", show(AccountHelper.findMeModule(app, "工作")));
		// getModule by title returns the module without the 更多应用 entry.
		assertEquals("报表: tf3@1;", show(Collections.singletonList(AccountHelper.getModule(app, "报表"))));
		// The updated function's zip path is stored with the value update; the newly added f4 gets
		// no such entry.
		assertEquals("update", XsimpleAppContext.getInstance().getString("/zip/pkg_f1.zip", ""));
		assertEquals("", XsimpleAppContext.getInstance().getString("/zip/pkg_f4.zip", ""));
	}

	@Test
	public void emptySortValuesSortAfterNumbers() {
		List<Module> modules = new ArrayList<Module>();
		List<ModuleFunc> funcs = new ArrayList<ModuleFunc>();
		// The sort values 3, empty and 1 double as titles, so the sorted order can be read off the
		// titles.
		for (String sort : new String[] { "3", "", "1" }) {
			Module m = new Module(sort, null);
			m.setmSort(sort);
			modules.add(m);
			ModuleFunc f = new ModuleFunc(sort);
			f.setFsort(sort);
			funcs.add(f);
		}
		Collections.sort(modules);
		Collections.sort(funcs);
		// Numbers sort ascending and the empty value comes last: 1, 3, then empty.
		assertEquals("1,3,", modules.get(0).getModuleTitle() + "," + modules.get(1).getModuleTitle() + "," + modules.get(2).getModuleTitle());
		assertEquals("1,3,", funcs.get(0).getFtitle() + "," + funcs.get(1).getFtitle() + "," + funcs.get(2).getFtitle());
	}

	@Test
	public void fileTablesComeBackAfterRemoveAndTheOldConnectionCloses() {
		Bridge.newProcess();
		// removeDB closes the connection handed out before it.
		SQLiteDatabase old = DbOpenHelper.getInstance(app).getWritableDatabase();
		DbOpenHelper.getInstance(app).removeDB();
		assertFalse(old.isOpen());
		IMFileDao dao = new IMFileDao(app);
		// The file tables work again afterwards; -1 is SQLite's value for a failed insert.
		assertNotEquals(-1, dao.addUploadInfo("{}", "s1", "/a.png", "9"));
		assertEquals("{}", dao.getUploadInfo("/a.png", "9"));
		old = DbOpenHelper.getInstance(app).getWritableDatabase();
		// clearFileInfoData also closes the old connection and removes the saved upload info.
		DbOpenHelper.getInstance(app).clearFileInfoData();
		assertFalse(old.isOpen());
		assertNull(new IMFileDao(app).getUploadInfo("/a.png", "9"));
	}
}

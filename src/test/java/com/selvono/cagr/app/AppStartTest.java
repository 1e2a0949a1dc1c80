/*
 * Drives the app's start-up screens under Robolectric: the timed hand-off from WelcomeActivity to
 * GuideActivity, and the guide's swipe or tap that opens MainActivity. It also covers the offline
 * prompt and two private welcome-screen steps reached by reflection. Each test starts from
 * Bridge.newProcess(). startedAfter advances the main looper's clock and pops the next activity
 * the application started, so calling it twice checks that a screen was opened only once. The last
 * test uses ZipUtil directly: unzipping into a missing folder, failing on a cut archive, and
 * reporting progress as a share of file bytes.
 */
package com.selvono.cagr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.selvono.cagr.util.ZipUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void newProcess() {
		Bridge.newProcess();
	}

	/**
	 * Runs every main-looper task due within millis, then takes the application's next started
	 * intent, or null if there is none. The intent is consumed, so a second call returns the one
	 * after it.
	 */
	private static Intent startedAfter(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static GuideActivity guide() {
		return Robolectric.buildActivity(GuideActivity.class).setup().get();
	}

	@Test
	public void welcomeThenGuideThenMainAndTheNextStartSkipsTheGuide() {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// The welcome screen waits: nothing is started by 1900 ms, and the guide follows once the
		// clock reaches 2000 ms.
		assertNull(startedAfter(1900));
		assertEquals(GuideActivity.class.getName(), startedAfter(100).getComponent().getClassName());

		GuideActivity first = guide();
		// A first-time guide stays on its pages instead of jumping to the main screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ViewPager pager = (ViewPager) first.findViewById(R.id.guide_viewpager);
		// Moves to the second and last page and lets the pager settle before touching it.
		pager.setCurrentItem(1);
		Bridge.idle();
		View lastPage = pager.getChildAt(1);
		// This is a 100 px leftward drag on the last page, from x 300 to 200.
		lastPage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		lastPage.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
		lastPage.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 300, 0));
		Intent main = startedAfter(0);
		// Exactly one start happens: the following pop is empty.
		assertNull(startedAfter(0));
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// MainActivity is told to load the login page through its url extra.
		assertEquals(Bridge.LOGIN_PAGE, main.getStringExtra("url"));
		assertTrue(first.isFinishing());

		// Once the guide has been gone through, a new guide opens the main screen at once and
		// finishes.
		GuideActivity again = guide();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void aTapOnTheSecondGuidePageOpensTheMainScreenOnce() {
		// Runs two rounds: moves is 0, then 3, and 6 ends the loop. A clean tap and a tap with
		// three one-pixel jitters (x 101, 100, 101) must both count as a tap.
		for (int moves = 0; moves < 4; moves += 3) {
			XsimpleAppContext.getInstance().putString("lastShowVer", "");
			View page = ((ViewPager) guide().findViewById(R.id.guide_viewpager)).getChildAt(1);
			page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
			for (int i = 1; i <= moves; i++) {
				page.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, 100 + i % 2, 100, 0));
			}
			page.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 100, 100, 0));
			assertEquals(MainActivity.class.getName(), startedAfter(0).getComponent().getClassName());
			assertNull(startedAfter(0));
		}
	}

	@Test
	public void offlineTheWelcomeScreenAsksForTheNetworkAndStays() {
		Context app = RuntimeEnvironment.getApplication();
		// Removing the active network makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前网络不可用，请检查你的网络。", shadowOf(dialog).getMessage());
		// The negative button uses the platform's own No label.
		assertEquals(app.getString(android.R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// Nothing starts within 3000 ms, which is past the 2000 ms hand-off seen online, and the
		// screen stays open.
		assertNull(startedAfter(3000));
		assertFalse(welcome.isFinishing());
		// Accepting the prompt opens Wi-Fi settings from the welcome activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Bridge.idle();
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(welcome).getNextStartedActivity().getAction());
	}

	/** Nothing calls the module download today, so its steps are run by name. */
	@Test
	public void welcomeWithNoPackageToDownloadOpensTheGuideAndAnErrorShowsItsDialog() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The step is private, so it is looked up and invoked by reflection.
		Method step = WelcomeActivity.class.getDeclaredMethod("startDownOtaFuncZip");
		step.setAccessible(true);
		step.invoke(welcome);
		// With no package to download, this step goes straight to the guide and finishes the
		// welcome screen.
		assertEquals(GuideActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		step = WelcomeActivity.class.getDeclaredMethod("showErr", String.class);
		step.setAccessible(true);
		// showErr puts the given message in an alert dialog.
		step.invoke(welcome, "下载包失败");
		assertEquals("下载包失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void zipUtilUnzipsIntoNewSubfoldersAndReportsProgressByContent() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Builds an in-memory archive holding one 1000-byte entry inside a subfolder.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("sub/inner.txt"));
			zip.write(new byte[1000]);
		}
		File arc = new File(dir, "pkg.zip");
		Files.write(arc.toPath(), bytes.toByteArray());
		File out = new File(dir, "new/unzip");
		// The target new/unzip does not exist yet. unzip returns true after creating it along with
		// the entry's sub folder.
		assertTrue(ZipUtil.unzip(new FileInputStream(arc), out.getPath()));
		assertEquals(1000, new File(out, "sub/inner.txt").length());

		// Keeping only the first 50 bytes yields an archive that cannot be read to the end.
		Files.write(arc.toPath(), Arrays.copyOf(bytes.toByteArray(), 50));
		FileInputStream cut = new FileInputStream(arc);
		assertFalse(ZipUtil.unzip(cut, dir.getPath() + "/cut"));
		// On failure, unzip returns false and closes the stream it was given.
		assertFalse(cut.getChannel().isOpen());

		// A second 1000-byte file at the top of the folder splits the content into two equal
		// halves.
		Files.write(new File(out, "top.txt").toPath(), new byte[1000]);
		final List<Integer> progress = new ArrayList<Integer>();
		ZipUtil.ZipInterface onProgress = new ZipUtil.ZipInterface() {
			public void onStartTask() {}
			public void onProgress(int p) { progress.add(p); }
			public void onFailed(int state) {}
			public void onEnd(int state) {}
		};
		ZipUtil.zip(out.getPath(), arc.getPath(), onProgress);
		// Sorted so the check does not depend on the order in which the files are visited.
		Collections.sort(progress);
		// Each 1000-byte file is half of the 2000 bytes, so progress reads 50 and then 100.
		assertEquals(Arrays.asList(50, 100), progress);
		File empty = new File(dir, "empty");
		empty.mkdirs();
		new File(empty, "a.txt").createNewFile();
		progress.clear();
		ZipUtil.zip(empty.getPath(), arc.getPath(), onProgress);
		// A folder whose only file is empty has zero bytes in all, and still reports a single 100.
		assertEquals(Arrays.asList(100), progress);
	}
}

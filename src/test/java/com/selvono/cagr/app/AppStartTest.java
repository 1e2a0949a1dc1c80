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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void newProcess() {
		Bridge.newProcess();
	}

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
		assertNull(startedAfter(1900));
		assertEquals(GuideActivity.class.getName(), startedAfter(100).getComponent().getClassName());

		GuideActivity first = guide();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ViewPager pager = (ViewPager) first.findViewById(R.id.guide_viewpager);
		pager.setCurrentItem(1);
		Bridge.idle();
		View lastPage = pager.getChildAt(1);
		lastPage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		lastPage.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
		Intent main = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Bridge.LOGIN_PAGE, main.getStringExtra("url"));
		assertTrue(first.isFinishing());

		GuideActivity again = guide();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void aTapOnTheSecondGuidePageOpensTheMainScreen() {
		ViewPager pager = (ViewPager) guide().findViewById(R.id.guide_viewpager);
		pager.getChildAt(1).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineTheWelcomeScreenAsksForTheNetworkAndStays() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前网络不可用，请检查你的网络。", shadowOf(dialog).getMessage());
		assertEquals(app.getString(android.R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertNull(startedAfter(3000));
		assertFalse(welcome.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Bridge.idle();
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(welcome).getNextStartedActivity().getAction());
	}
}

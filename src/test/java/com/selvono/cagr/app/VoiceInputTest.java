/*
 * Drives the voice screen from start to finish. Each test calls goVoiceDiscern and builds the
 * activity from the intent it starts. It then sets the heard text as a system property, taps
 * record and advances the main looper. Finally it checks the prompt, the answer the callback
 * recorded and whether the screen finishes. Type 0 answers the first result at once, type 1 lists
 * results for the user to pick, and without a network no screen opens.
 */
package com.selvono.cagr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import com.evterio.access.AccessInstance;
import com.evterio.access.activity.AccessCloundVolActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AccessInstance.goVoiceDiscern and the voice screen, the microphone given by "cagr.voice.heard". */
@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {

	private final Bridge bridge = Bridge.open();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The outcome the callback last reported, prefixed "success:" or "error:"; null means no
	 * callback has run yet in this test.
	 */
	private String answer;
	private ActivityController<AccessCloundVolActivity> screen;

	private final AccessInstance.AccessCallBack callBack = new AccessInstance.AccessCallBack() {
		@Override
		public void success(String result) {
			answer = "success:" + result;
		}

		@Override
		public void error(String error) {
			answer = "error:" + error;
		}
	};

	@Before
	public void setUp() {
		// Drains any intents still queued so that open() reads the one goVoiceDiscern starts and
		// not a leftover.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	@After
	public void tearDown() {
		// System properties outlive a test, so a heard text left behind would be spoken into the
		// next test's recording.
		System.clearProperty("cagr.voice.heard");
	}

	private AccessCloundVolActivity open(int type) {
		AccessInstance.getInstance(bridge.activity).goVoiceDiscern(callBack, type);
		Intent intent = shadowOf(app).getNextStartedActivity();
		screen = Robolectric.buildActivity(AccessCloundVolActivity.class, intent).setup();
		return screen.get();
	}

	private static String prompt(AccessCloundVolActivity a) {
		return ((TextView) a.findViewById(R.id.text_prompt)).getText().toString();
	}

	/** Says the text, taps the record button and waits out the speech. */
	private static void speak(AccessCloundVolActivity a, String text) {
		System.setProperty("cagr.voice.heard", text);
		a.findViewById(R.id.record).performClick();
		// Five seconds covers the recognizer's delays: for 你好。 the speech ends after 500 + 3 × 200
		// = 1100 ms, and recognition takes 500 ms more once recording stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	@Test
	public void singleResultReturnsAtOnce() {
		AccessCloundVolActivity a = open(0);
		List<String> prompts = new ArrayList<String>();
		((TextView) a.findViewById(R.id.text_prompt)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				prompts.add(s.toString());
			}
		});
		speak(a, "你好。");
		// The watcher only sees prompts set after it was attached: exactly the please-speak text
		// and then the doing text, with nothing in between or after.
		assertEquals(Arrays.asList(a.getString(R.string.voice_please_speak), a.getString(R.string.voice_doing)), prompts);
		// The spoken text ends in 。 but the expected answer does not, so this also checks that the
		// trailing full stop is dropped.
		assertEquals("success:你好", answer);
		assertTrue(a.isFinishing());
	}

	@Test
	public void listResultsAndTapOne() {
		AccessCloundVolActivity a = open(1);
		speak(a, "第一句");
		speak(a, "第二句。");
		ListView list = (ListView) a.findViewById(R.id.cloundvol_listview);
		// On a type 1 screen each utterance adds a row, and the screen stays open until a row is
		// tapped.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(a.getString(R.string.voice_finished), prompt(a));
		assertFalse(a.isFinishing());
		list.performItemClick(null, 1, 1);
		// Position 1 is the second utterance, delivered again without its trailing 。.
		assertEquals("success:第二句", answer);
		assertTrue(a.isFinishing());
	}

	@Test
	public void nothingHeardStaysThenCancel() {
		AccessCloundVolActivity a = open(0);
		speak(a, "");
		assertEquals(a.getString(R.string.voice_no_recongnice), ShadowToast.getTextOfLatestToast());
		assertNull(answer);
		assertFalse(a.isFinishing());
		System.setProperty("cagr.voice.heard", "你好");
		// Record is tapped and cancel follows with no looper time in between, so the recognizer
		// never reaches its speech-end or result callbacks.
		a.findViewById(R.id.record).performClick();
		a.findViewById(R.id.as_actionbar_cancel).performClick();
		// Cancelling reports an error with an empty message.
		assertEquals("error:", answer);
		assertTrue(a.isFinishing());
		screen.pause().stop().destroy();
		// After the screen is destroyed, idling past any pending recognition must leave the error
		// answer unchanged rather than replace it with a late success.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("error:", answer);
	}

	@Test
	public void noNetworkNoScreen() {
		// A null active network means the device reports no connection at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AccessInstance.getInstance(bridge.activity).goVoiceDiscern(callBack, 0);
		assertEquals(app.getString(R.string.voice_network_fail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}

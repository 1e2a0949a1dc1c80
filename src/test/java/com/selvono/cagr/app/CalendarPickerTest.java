/*
 * Drives calendarPlugin.setKndTime through the page bridge and checks the wheel dialog it shows:
 * which wheels appear for a format, how the day, hour and minute ranges follow the month and the
 * min and max limits, and what script OK and cancel run. The open helper reads the dialog
 * Robolectric saw shown last, so it must come right after the setKndTime call it inspects.
 */
package com.selvono.cagr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;

import com.evterio.access.widget.calendar.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** calendarPlugin.setKndTime and its date and time picker. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPickerTest {

	private final Bridge bridge = Bridge.open();

	private Dialog open(String format, String extra) {
		// Every request starts at 2015-11-05 11:20 with tagID t1 and success callback ok; extra is
		// spliced in before the closing brace, so it must be empty or begin with a comma.
		bridge.call("calendarPlugin", "setKndTime", "{\"tagID\":\"t1\",\"sCallback\":\"ok\",\"format\":\"" + format
				+ "\",\"initDTime\":\"2015-11-05 11:20\"" + extra + "}");
		return ShadowDialog.getLatestDialog();
	}

	private static WheelView wheel(Dialog d, int id) {
		return (WheelView) d.findViewById(id);
	}

	private static String item(WheelView w, int index) {
		return w.getAdapter().getItem(index);
	}

	private static String current(WheelView w) {
		return item(w, w.getCurrentItem());
	}

	@Test
	public void okAnswersInEachFormat() {
		String[][] cases = { { "yyyy-MM-dd HH:mm", "2015-11-05 11:20" }, { "yyyy-MM-dd", "2015-11-05" }, { "yyyy-MM", "2015-11" },
				{ "MM-dd", "11-05" }, { "HH:mm", "11:20" }, { "yyyy", "2015" } };
		for (String[] c : cases) {
			open(c[0], "").findViewById(R.id.view_calendar_ok).performClick();
			String js = "javascript:ok('{\"result\":\"" + c[1] + "\",\"tagID\":\"t1\"}')";
			Bridge.await(() -> js.equals(bridge.lastJs()));
		}
	}

	@Test
	public void anUnknownFormatShowsAllTheWheelsItAnswers() {
		Dialog d = open("dd/qq", "");
		assertEquals(View.VISIBLE, d.findViewById(R.id.year_layout).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.mins).getVisibility());
		assertEquals(View.GONE, open("MM-dd", "").findViewById(R.id.year_layout).getVisibility());
	}

	@Test
	public void daysFollowTheMonth() {
		Dialog d = open("yyyy-MM-dd", "");
		WheelView day = wheel(d, R.id.day);
		// November offers 30 days, so index 30 is past the end and the wheel rests on its last
		// item, "30"; December, index 11, then offers 31.
		day.setCurrentItem(30);
		assertEquals("30", current(day));
		wheel(d, R.id.month).setCurrentItem(11);
		assertEquals(31, day.getAdapter().getItemsCount());
		day.setCurrentItem(30);
		d.findViewById(R.id.view_calendar_ok).performClick();
		bridge.awaitJs("javascript:ok('{\"result\":\"2015-12-31\"");
	}

	@Test
	public void limitsAndMinuteInterval() {
		// The limits leave one year and one month, and minInterval 15 gives minutes 00 to 45 in
		// steps; the initial 11:20 shows as 15.
		Dialog d = open("yyyy-MM-dd HH:mm", ",\"kndMaxTime\":\"2015-11-10 12:20\",\"kndMinTime\":\"2015-11-01 11:30\",\"minInterval\":15");
		WheelView day = wheel(d, R.id.day), hour = wheel(d, R.id.hour), mins = wheel(d, R.id.mins);
		assertEquals(1, wheel(d, R.id.year).getAdapter().getItemsCount());
		assertEquals(1, wheel(d, R.id.month).getAdapter().getItemsCount());
		assertEquals("00 15 30 45", item(mins, 0) + " " + item(mins, 1) + " " + item(mins, 2) + " " + item(mins, 3));
		assertEquals("15", current(mins));
		// On the first allowed day, 01, kndMinTime 11:30 makes hours start at 11 and leaves only
		// minutes 30 and 45.
		day.setCurrentItem(0);
		assertEquals("01 11", current(day) + " " + item(hour, 0));
		assertEquals("30 2", current(mins) + " " + mins.getAdapter().getItemsCount());
		// Index 99 overshoots both wheels, which settle on the last allowed day 10 and hour 12,
		// where kndMaxTime 12:20 makes 15 the last step.
		day.setCurrentItem(99);
		hour.setCurrentItem(99);
		assertEquals("10 12 15", current(day) + " " + current(hour) + " " + item(mins, mins.getAdapter().getItemsCount() - 1));
		d.findViewById(R.id.view_calendar_ok).performClick();
		bridge.awaitJs("javascript:ok('{\"result\":\"2015-11-10 12:15\"");
	}

	@Test
	public void cancelGivesNoAnswer() {
		String before = bridge.lastJs();
		Dialog d = open("yyyy-MM-dd HH:mm", "");
		d.findViewById(R.id.view_calendar_cancel).performClick();
		Bridge.idle();
		assertFalse(d.isShowing());
		assertEquals(before, bridge.lastJs());
	}
}

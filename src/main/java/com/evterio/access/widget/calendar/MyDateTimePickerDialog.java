/*
 * Builds up to five numeric wheels, from year to minute, and keeps the chosen values in value. The
 * format decides which wheels are shown. The minimum and maximum times are parsed into five-slot
 * arrays in which -1 means that field has no bound. Every change goes through refresh, which
 * rebuilds the lower wheels so day counts and bounds follow the upper choices. OK returns all five
 * values, including those of hidden wheels.
 */
package com.evterio.access.widget.calendar;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.evterio.access.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 日期时间选择框：按格式显示年、月、日、时、分的滚轮，初值、上下限与分钟间隔由调用方给出；
 * 格式与时间里的":"已由调用方换成"-"（如"yyyy-MM-dd HH-mm"、"2015-11-05 11-20"）
 */
public class MyDateTimePickerDialog extends Dialog {

	/** 各滚轮对应的格式字段，依次为年、月、日、时、分 */
	private static final List<String> KEYS = Arrays.asList("yyyy", "MM", "dd", "HH", "mm");
	/** AccessInstance.getDateType认识的格式（不分大小写），其余按"yyyy-MM-dd HH-mm"显示全部滚轮 */
	private static final String[] FORMATS = { "yyyy-MM-dd", "yyyy-MM", "MM-dd", "HH-mm", "HH:mm", "yyyy" };
	private static final int[] LOW = { 1900, 1, 1, 0, 0 };
	private static final int[] HIGH = { 2100, 12, 31, 23, 59 };
	private static final int[] WHEEL_IDS = { R.id.year, R.id.month, R.id.day, R.id.hour, R.id.mins };
	/**
	 * Hour and minute use their wheel ids as their boxes, so hiding either one hides just that
	 * wheel.
	 */
	private static final int[] BOX_IDS = { R.id.year_layout, R.id.month_layout, R.id.day_layout, R.id.hour, R.id.mins };

	private final WheelView[] wheels = new WheelView[5];
	private final boolean[] shown = new boolean[5];
	/** 当前所选：年、月（从1起）、日、时、分 */
	private final int[] value;
	private final int[] min;
	private final int[] max;
	private final int interval;
	private boolean updating;
	private boolean scrolling;

	public MyDateTimePickerDialog(Context context, String format, String initDTime, String kndMaxTime, String kndMinTime, int minInterval,
			final OnDateTimeSetListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_calendar_layout);
		// An unknown or null format falls back to all five fields, and a match keeps the canonical
		// spelling, so "YYYY-MM-DD" becomes "yyyy-MM-dd".
		String keys = "yyyy-MM-dd HH-mm";
		for (String known : FORMATS) {
			if (known.equalsIgnoreCase(format)) {
				keys = known;
			}
		}
		Calendar now = Calendar.getInstance();
		// Fields the initial time does not provide keep the current value. For example, "2015-11"
		// with "yyyy-MM" sets year 2015 and month 11 but keeps today's day, hour and minute.
		value = parse(initDTime, keys, new int[] { now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE) });
		// Without a bound string these arrays stay null, and refresh ignores that bound entirely.
		min = parse(kndMinTime, keys, null);
		max = parse(kndMaxTime, keys, null);
		interval = minInterval > 0 ? minInterval : 1;
		for (int i = 0; i < 5; i++) {
			// contains is case-sensitive, so "MM-dd" shows month and day but not minutes.
			shown[i] = keys.contains(KEYS.get(i));
			findViewById(BOX_IDS[i]).setVisibility(shown[i] ? View.VISIBLE : View.GONE);
			wheels[i] = (WheelView) findViewById(WHEEL_IDS[i]);
			final int index = i;
			wheels[i].addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					// Changes are ignored while refresh is setting adapters; otherwise each reset
					// would overwrite value in the middle of the loop.
					if (!updating) {
						value[index] = valueOf(wheel);
						// During a fling only the value is recorded, and the lower wheels refresh
						// once scrolling stops.
						if (!scrolling) {
							refresh(index + 1);
						}
					}
				}
			});
			wheels[i].addScrollingListener(new OnWheelScrollListener() {
				@Override
				public void onScrollingStarted(WheelView wheel) {
					scrolling = true;
				}

				@Override
				public void onScrollingFinished(WheelView wheel) {
					// 滚动停下后再调整下级滚轮，途经的月份不改变所选的日
					scrolling = false;
					refresh(index + 1);
				}
			});
		}
		findViewById(R.id.timePicker1).setVisibility(shown[3] || shown[4] ? View.VISIBLE : View.GONE);
		refresh(0);
		findViewById(R.id.view_calendar_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onDateTimeSet(value[0], value[1], value[2], value[3], value[4]);
			}
		});
		findViewById(R.id.view_calendar_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * 读出时间里的数字：个数与格式的字段数相同时按格式的字段，否则按"yyyy-MM-dd HH-mm"的顺序；空或无法读时返回base
	 */
	private static int[] parse(String time, String format, int[] base) {
		// Example: "2015-11-05 11-20" with "yyyy-MM" gives five numbers against two keys, so the
		// full field order is used. "11:20" with "HH:mm" fills slots 3 and 4. A string with no
		// digits, or a number too large for an int, fails parseInt and returns base.
		if (time == null || time.trim().length() == 0) {
			return base;
		}
		String[] nums = time.trim().split("\\D+");
		String[] keys = format.trim().split("[^a-zA-Z]+");
		if (nums.length != keys.length) {
			keys = KEYS.toArray(new String[0]);
		}
		// -1 marks fields that a bound does not set, and refresh ignores those fields.
		int[] result = base != null ? base : new int[] { -1, -1, -1, -1, -1 };
		try {
			for (int i = 0; i < nums.length && i < keys.length; i++) {
				int field = KEYS.indexOf(keys[i]);
				if (field >= 0) {
					result[field] = Integer.parseInt(nums[i]);
				}
			}
		} catch (NumberFormatException e) {
			return base;
		}
		return result;
	}

	private int valueOf(WheelView wheel) {
		return ((NumericAdapter) wheel.getAdapter()).valueAt(wheel.getCurrentItem());
	}

	/**
	 * 从第from个滚轮起重算各滚轮可选的范围：日随所选年月；上级所显示的字段都等于下限（上限）时，本级不低于下限（不高于上限）
	 */
	private void refresh(int from) {
		updating = true;
		for (int i = from; i < 5; i++) {
			int low = LOW[i];
			int high = i == 2 ? daysOf(value[0], value[1]) : HIGH[i];
			// Example: with a minimum of 2015-11-05 and year 2015 chosen, the month wheel starts
			// at 11. With month 11, the day wheel then starts at 5; with month 12 it starts at 1
			// again. Hidden upper fields count as matching.
			boolean atMin = min != null, atMax = max != null;
			for (int j = 0; j < i; j++) {
				atMin = atMin && (!shown[j] || min[j] < 0 || value[j] == min[j]);
				atMax = atMax && (!shown[j] || max[j] < 0 || value[j] == max[j]);
			}
			if (shown[i] && atMin && min[i] >= 0) {
				low = Math.max(low, min[i]);
			}
			if (shown[i] && atMax && max[i] >= 0) {
				high = Math.min(high, max[i]);
			}
			int step = i == 4 ? interval : 1;
			// With interval 15 and a minimum minute of 20, low rounds up to 30 and high rounds 59
			// down to 45, giving 30 and 45. If no multiple fits, high is raised to low so the
			// wheel always has at least one item.
			low = (low + step - 1) / step * step;
			high = Math.max(low, high / step * step);
			NumericAdapter adapter = new NumericAdapter(low, high, step);
			wheels[i].setAdapter(adapter);
			// The current value is clamped into range and snapped down to the step, then written
			// back into value. For example, 37 in 0..45 with step 15 gives index 2, which is 30.
			wheels[i].setCurrentItem((Math.min(Math.max(value[i], low), high) - low) / step);
			value[i] = adapter.valueAt(wheels[i].getCurrentItem());
		}
		updating = false;
	}

	private static int daysOf(int year, int month) {
		Calendar c = Calendar.getInstance();
		// clear resets the time fields, and Calendar months start at zero, hence month - 1; a
		// leap-year February then gives 29.
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** 从low到high、每隔step的数，补足两位 */
	private static class NumericAdapter implements WheelAdapter {
		private final int low, high, step;

		NumericAdapter(int low, int high, int step) {
			this.low = low;
			this.high = high;
			this.step = step;
		}

		int valueAt(int index) {
			return low + index * step;
		}

		@Override
		public int getItemsCount() {
			// The count includes both ends: 0..45 with step 15 gives 4 items.
			return (high - low) / step + 1;
		}

		@Override
		public String getItem(int index) {
			// Pads to two digits, so 5 shows as "05"; years keep all four digits.
			return String.format("%02d", valueAt(index));
		}

		@Override
		public int getMaximumLength() {
			return String.valueOf(high).length();
		}
	}

	/**
	 * 点击确定后的回调，月份从1起
	 */
	public interface OnDateTimeSetListener {
		void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute);
	}
}

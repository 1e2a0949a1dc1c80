/*
 * Draws a vertical picker of the adapter's items, with the current item in the middle row over a
 * band drawable, and lets touch move it. A press stops any fling and reports scrolling started. A
 * drag feeds pixel deltas to doScroll, and a fling drives a Scroller that flingStep samples every
 * 16 ms into the same doScroll. doScroll keeps offset under one row and moves currentItem a whole
 * row at a time. justify then snaps to the nearest row and reports scrolling finished, either on
 * release or when the fling ends.
 */
package com.evterio.access.widget.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.evterio.access.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮：显示适配器的各项，当前项在中间；拖动、抛动改变当前项，并通知改变与滚动监听
 */
public class WheelView extends View {
	/** 可见项数 */
	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	/**
	 * Index drawn in the middle row; setCurrentItem keeps it in 0..count-1, and at 0 when there is
	 * no adapter or it is empty.
	 */
	private int currentItem;
	/** 拖动中的像素偏移（向下为正） */
	private int offset;
	/**
	 * Set on the first press and cleared in justify, so each onScrollingStarted is matched by one
	 * onScrollingFinished.
	 */
	private boolean scrolling;
	/**
	 * Scroller position at the previous flingStep, used to turn positions into deltas.
	 */
	private int lastY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable centerDrawable;
	private final Scroller scroller;
	private final GestureDetector detector;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The 18 dp text size also fixes the row height at twice the text size: at density 2 the
		// text is 36 px, rows 72 px and the wheel 360 px tall.
		paint.setTextSize(18 * getResources().getDisplayMetrics().density);
		paint.setTextAlign(Paint.Align.CENTER);
		centerDrawable = getResources().getDrawable(R.drawable.wheel_val);
		setBackgroundResource(R.drawable.wheel_bg);
		scroller = new Scroller(context);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				startScrolling();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the old minus the new finger position, so it is negated to make a
				// downward drag positive like offset.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The fling starts at y 0, so lastY must start there too or the first step would
				// jump.
				lastY = 0;
				// The y range is unbounded; doScroll stops the fling when it runs past either end.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
				postDelayed(flingStep, 16);
				return true;
			}
		});
	}

	private final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			doScroll(y - lastY);
			lastY = y;
			// Running past an end in doScroll force-finishes the scroller, so justify runs in that
			// same step.
			if (scroller.isFinished()) {
				justify();
			} else {
				postDelayed(this, 16);
			}
		}
	};

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		offset = 0;
		setCurrentItem(currentItem);
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** 设置当前项（超出范围时取最近的一项），改变时通知监听 */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		// With 10 items, 12 becomes 9 and -3 becomes 0; with no items, min gives -1 and max lifts
		// it to 0.
		index = Math.max(0, Math.min(index, count - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemHeight() {
		return (int) (paint.getTextSize() * 2);
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingStarted(this);
			}
		}
	}

	/** 按像素滚动，越过一项时改变当前项，到两端停止 */
	private void doScroll(int delta) {
		int h = getItemHeight();
		offset += delta;
		// Division truncates toward zero: with h 72 and offset 150 the wheel moves two rows back,
		// so pos is currentItem - 2, and offset keeps the remaining 6.
		int pos = currentItem - offset / h;
		int last = adapter == null ? 0 : adapter.getItemsCount() - 1;
		// Past the first or last item the drag is dropped and the fling stopped; setCurrentItem
		// then clamps pos to the end item.
		if (pos < 0 || pos > last) {
			offset = 0;
			scroller.forceFinished(true);
		} else {
			offset -= (currentItem - pos) * h;
		}
		setCurrentItem(pos);
		invalidate();
	}

	/** 停在最近的一项上，并通知滚动结束 */
	private void justify() {
		int h = getItemHeight();
		// offset lies between -h and h; with h 72 an offset of 40 draws the row above 32 px from
		// the centre, so that row becomes current, and -40 picks the row below.
		int pos = offset > h / 2 ? currentItem - 1 : offset < -h / 2 ? currentItem + 1 : currentItem;
		offset = 0;
		setCurrentItem(pos);
		invalidate();
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingFinished(this);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return true;
		}
		detector.onTouchEvent(event);
		int action = event.getAction();
		// After a fling the detector has just started the scroller, so snapping is left to
		// flingStep; otherwise the wheel snaps at once.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			justify();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The cast binds to measureText only: a 10 px "0" and a longest item of 4 characters give
		// 60 px.
		int width = adapter == null ? 0 : (int) paint.measureText("0") * (adapter.getMaximumLength() + 2);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getItemHeight();
		int center = getHeight() / 2;
		centerDrawable.setBounds(0, center - h / 2, getWidth(), center + h / 2);
		centerDrawable.draw(canvas);
		if (adapter == null) {
			return;
		}
		// half is 3, so seven rows are drawn, one past each edge of the five visible, to fill the
		// gap a partial drag leaves.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index >= 0 && index < adapter.getItemsCount()) {
				paint.setColor(i == 0 ? 0xFF000000 : 0xFF888888);
				// ascent is negative and descent positive, so subtracting half their sum puts the
				// text's middle on the row's centre line.
				float y = center + i * h + offset - (paint.descent() + paint.ascent()) / 2;
				canvas.drawText(adapter.getItem(index), getWidth() / 2f, y, paint);
			}
		}
	}
}

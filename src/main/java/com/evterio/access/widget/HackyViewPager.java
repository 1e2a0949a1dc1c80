/*
 * A ViewPager that catches IllegalArgumentException from touch interception and returns false, so
 * the child view, such as a zooming photo, keeps the gesture.
 */
package com.evterio.access.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 查看大图用的ViewPager：PhotoView缩放时多点触控可能让ViewPager拦截事件时抛出异常，这里忽略该异常
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}

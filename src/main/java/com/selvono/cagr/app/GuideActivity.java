/*
 * Shows a two-page image guide in a portrait ViewPager, then opens MainActivity on a bundled login
 * page and finishes itself. onCreate builds the pages before it compares the stored "lastShowVer"
 * with the app's version name, so the guide appears once per version name and later launches go
 * straight to the main screen. The last page's touch and click listeners both call jump2Main, and
 * the shared isOut flag makes sure only the first of them starts MainActivity.
 */
package com.selvono.cagr.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selvono.cagr.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {

	private ViewPager mPager;
	private List<View> viewlist;
	/**
	 * X position of the latest ACTION_DOWN, used to measure horizontal movement on the last page.
	 */
	private int lastX;
	private boolean isOut = false;

	public GuideActivity() {
		super();
		viewlist = new ArrayList<View>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.guide);
		initDataAndViewPager();

		String lastShowVer = XsimpleAppContext.getInstance().getString("lastShowVer", "");
		// A match means the guide was already shown for this version, so it is skipped.
		if (lastShowVer.equals(AppUtil.getVersionName(this))) {
			jump2Main();
		}
		// Written after the check, so the launch that first shows the guide for a version still
		// displays it.
		XsimpleAppContext.getInstance().putString("lastShowVer", AppUtil.getVersionName(this));
	}
	private void initDataAndViewPager() {
		mPager = (ViewPager) findViewById(R.id.guide_viewpager);
		View view ;
		

	
		view = View.inflate(this, R.layout.setup_guide_item_activity, null);
		view.findViewById(R.id.setup_imageview).setBackgroundResource(R.drawable.img_guid_01);
		viewlist.add(view);
		
		view = View.inflate(this, R.layout.setup_guide_item_activity, null);
		view.findViewById(R.id.setup_imageview).setBackgroundResource(R.drawable.img_guid_02);
		viewlist.add(view);
		
		// On the last page, swiping left or tapping opens the main screen
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = (int) event.getX();
					// ACTION_DOWN goes on to the view's own onTouchEvent: the clickable view takes the
					// gesture, so the following ACTION_MOVE events still arrive and a tap clicks.
					return false;
				case MotionEvent.ACTION_MOVE:
					int x = (int) event.getX();
					// Example: down at x=200, move to x=190 gives 10 > 5, a leftward swipe, so the
					// main screen opens.
					if (lastX - x > 5) {
						if(!isOut)
						{
							jump2Main();
							isOut = true;
							return true;
						}
					}else if(Math.abs(lastX - x) < 5){
						jump2Main();
					}
				}
				return false;
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				jump2Main();
			}
		});

		mPager.setAdapter(new ViewPagerAdapter());

	}

	private void jump2Main() {
		// The moves and the click of one gesture may each get here; the main screen opens once.
		if (isOut) {
			return;
		}
		isOut = true;
		Intent mainintent = new Intent(this, MainActivity.class);
		mainintent.putExtra("url","file:///android_asset/cagr_project/login/index.html");
		startActivity(mainintent);
	
		finish();
	}

	/**
	 * Serves the prebuilt views in viewlist; each view is its own page key, so isViewFromObject
	 * compares by identity.
	 */
	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewlist.get(position));

		}

		public void finishUpdate(View container) {
		}

		public int getCount() {
			return viewlist.size();
		}

		public Object instantiateItem(View container, int position) {
			View view = viewlist.get(position);
			((ViewPager) container).addView(view);
			return view;

		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View container) {
		}

	}

}

package com.evterio.map.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterio.access.R;
import com.evterio.map.GaodeMapInstance;
import com.evterio.map.entity.BLocation;

/**
 * 地图选点界面: shows the "titleTxt" extra as its title, locates the user through
 * GaodeMapInstance and shows where they are.
 * The map itself is a plain stand-in (knd_map_gaode with the position marker).
 */
public class GaodeMapActivity extends Activity implements View.OnClickListener {

	private TextView mTitleView;
	private ImageView mCustomLoc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_gaode);
		((TextView) findViewById(R.id.map_actionbar_title)).setText(getIntent().getStringExtra("titleTxt"));
		findViewById(R.id.map_actionbar_cancel).setOnClickListener(this);
		mTitleView = (TextView) findViewById(R.id.map_title_view);
		mCustomLoc = (ImageView) findViewById(R.id.map_custom_loc);
		GaodeMapInstance.getInstance().getLocationInfo(this, new GaodeMapInstance.LocationCallBack() {

			@Override
			public void result(boolean isDone, BLocation bLocation) {
				// The location may arrive after the screen is closing; isFinishing keeps it from
				// touching the views then. bLocation is read only when isDone is true.
				if (isDone && !isFinishing()) {
					// Two lines: the full address, then latitude and longitude.
					mTitleView.setText(bLocation.addStrAll + "\n" + bLocation.lantitude + ", " + bLocation.longitude);
					mCustomLoc.setImageResource(R.drawable.navi_map_gps_locked);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.map_actionbar_cancel) {
			finish();
		}
	}
}

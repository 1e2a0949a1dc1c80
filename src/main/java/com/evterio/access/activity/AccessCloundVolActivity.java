/*
 * Records speech through CloundVolHelper and turns recognized text into an answer sent to
 * AccessInstance's AccessCallBack. Tapping the record view starts the helper and a looping frame
 * animation. The helper then calls onRecordingStop, which shows a spinning recognition indicator,
 * and later onResult, which stops it. stateChanged keeps the helper's state, which onClick reads
 * before starting again. With a type extra of 0 the first non-empty result is returned at once;
 * any other type collects results in a list for the user to pick from.
 */
package com.evterio.access.activity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evterio.access.AccessInstance;
import com.evterio.access.R;
import com.evterio.access.util.CloundVolHelper;

import java.util.ArrayList;
import java.util.List;

public class AccessCloundVolActivity extends AccessBaseActivity implements View.OnClickListener,CloundVolHelper.OnStateChangedListener{
	private ListView mListView;
	private List<String> mList = new ArrayList<String>();
	private VioceCloundVolAdapter mAdapter;
	private TextView recordingImage;
	private TextView identificateImage;
	private TextView textPrompt;
	private CloundVolHelper volHelper;
	private Context mContext;
	private Animation mAnimation;
	private AnimationDrawable mAnimationDrawable;
	private int mType;
	private AccessInstance.AccessCallBack mCallBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.as_activity_cloundvol);
		mContext = this;
		mAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_tip);
		initView();
		initData();
	}

	private void initData() {
		mCallBack = AccessInstance.getInstance(mContext).getAccessCallBack();
		mAdapter = new VioceCloundVolAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's text goes to success exactly as onResult stored it, and the
				// screen then closes.
				String data = mList.get(position);
				if(mCallBack != null){
					mCallBack.success(data);
				}
				finish();
			}
		});
	}

	private void initView() {
		mType = getIntent().getIntExtra("type", 0);
		((TextView) findViewById(R.id.as_actionbar_title)).setText(getString(R.string.voice_discern));
		recordingImage = (TextView) findViewById(R.id.record);
		recordingImage.setOnClickListener(this);
		identificateImage = (TextView) findViewById(R.id.identificate);
		textPrompt = (TextView) findViewById(R.id.text_prompt);
		mListView = (ListView) findViewById(R.id.cloundvol_listview);
		findViewById(R.id.as_actionbar_cancel).setOnClickListener(this);
		
		volHelper = new CloundVolHelper(this);
		volHelper.setOnStateChangedListener(this);
	}
	
	/**
	 * Last value the helper reported through stateChanged; 0 until the helper first reports.
	 */
	private int state = 0;
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.record){
			if(state != 1){//状态为 1 时不重新开始录音
				// With state 2 the running session is stopped and the rotation on the recognition
				// indicator is cleared before the new recording starts.
				if(state == 2){
					volHelper.stop();
					mAnimation.cancel();
					identificateImage.clearAnimation();
				}
				textPrompt.setText(R.string.voice_please_speak);
				recordingImage.setBackgroundResource(R.anim.voice_speak);
				// The background set just above must be an animation list, since it is cast to
				// AnimationDrawable; onRecordingStop later stops this same drawable.
				mAnimationDrawable = (AnimationDrawable) recordingImage.getBackground();
				mAnimationDrawable.setOneShot(false);// 为true则只申明一次，否则循环播放
				mAnimationDrawable.start();// 开始播放
				volHelper.start();
			}
		}else if(v.getId() == R.id.as_actionbar_cancel){
			// This cancel path reports an error with an empty message, while a picked row or a
			// type 0 result reports success instead.
			if(mCallBack != null){
				mCallBack.error("");
			}
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the recording and its recognition, so neither reaches the closed screen.
		volHelper.cancle();
	}

	@Override
	public void stateChanged(int state) {
		this.state = state;
	}

	@Override
	public void onResult(String result) {
		mAnimation.cancel();
		identificateImage.clearAnimation();
		identificateImage.setVisibility(View.GONE);
		recordingImage.setBackgroundResource(R.drawable.image_start_speak);
		// A null or empty result only shows a toast and leaves the screen open for another try. A
		// trailing 。 is cut, so a result that ends in it comes back one character shorter.
		if (result != null && !result.equals("")) {
			if(result.endsWith("。")){
				result = result.substring(0, result.length() - 1);
			}
			// Type 0 returns the result straight away. Other types append it and scroll to the
			// newest row, leaving the choice to the click listener set in initData.
			if(mType == 0){
				if(mCallBack != null){
					mCallBack.success(result);
				}
				finish();
				return;
			}else{
				mList.add(result);
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mList.size()-1);
			}
		}else {
			Toast.makeText(mContext, R.string.voice_no_recongnice, Toast.LENGTH_SHORT).show();
		}
		textPrompt.setText(R.string.voice_finished);
	}

	@Override
	public void onRecordingStop() {
		mAnimationDrawable.stop();
		recordingImage.setBackgroundResource(R.drawable.image_start_speak);
		identificateImage.setVisibility(View.VISIBLE);
		mAnimation.setInterpolator(new LinearInterpolator());
		identificateImage.startAnimation(mAnimation);
		textPrompt.setText(R.string.voice_doing);
		recordingImage.setBackgroundResource(R.drawable.image_recognition_doing);
	}
	
	class VioceCloundVolAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public String getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows reuse convertView when the list recycles one and inflate a new row only when
			// none is given.
			if(convertView == null){
				convertView = View.inflate(mContext, R.layout.as_item_voice_detalis, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.item_voice_details_id);
			textView.setText(getItem(position));
			return convertView;
		}
	}

}

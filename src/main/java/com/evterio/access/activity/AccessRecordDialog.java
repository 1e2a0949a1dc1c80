/*
 * Records a voice clip to an .amr file, plays it back, and hands the saved path, or a cancel, to
 * the AccessInstance callback. The state field moves PREPARE to RECORDING to READY and back and
 * forth between READY and PLAYING on taps of the record image, and a tap on the time row resets a
 * finished clip to PREPARE. During recording a Timer counts seconds into mMinute and mSecond;
 * playback runs a countdown thread from those values, and both threads post TIME text through
 * mHandler. The three-argument constructor opens in play-only mode at READY, reads the length from
 * the given file and hides the bottom layout.
 */
package com.evterio.access.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evterio.access.AccessInstance;
import com.evterio.access.R;
import com.evterio.access.util.MediaRecordUtil;
import com.evterio.net.utils.FilePathUtils;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class AccessRecordDialog extends Dialog implements View.OnClickListener {

	// 0准备状态，1录制中，2录制结束，3播放录音
	public static final int PREPARE = 0;
	public static final int RECORDING = 1;
	public static final int READY = 2;
	public static final int PLAYING = 3;
	private static final int TIME = 1;
	private static final int PLAYOK = 5;
	protected String TAG = this.getClass().getName();

	private LinearLayout loTime;
	private TextView tvTime;
	private TextView tvNote;
	private ImageView ivRecord;
	private Button btnSave;

	private String mFileSavePath;

	public Context mContext;
	private MediaRecordUtil mExtAudioRecorder;

	// 只是用于播放语音
	private boolean playOnly = false;
	/**
	 * Every click branch depends on this value; the play-only constructor sets it to READY before
	 * init builds the views.
	 */
	private int state = PREPARE;
	private Timer mTimer;
	/**
	 * mMinute and mSecond hold the recorded length: the timer thread writes them while recording,
	 * and the countdown and the PLAYOK reset read them.
	 */
	private int mMinute;
	private int mSecond;
	private MediaPlayer mMediaPlayer;

	/**
	 * Timer and countdown threads send TIME text here so views are only touched on the main
	 * thread. PLAYOK comes from playback completion, or a failed playback, and releases the player
	 * and resets the display to the full length.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIME:
				tvTime.setText(String.valueOf(msg.obj));
				break;
			case PLAYOK:
				state = READY;
				stopMediaPlay();
				tvNote.setText(mContext.getString(R.string.play));
				ivRecord.setImageResource(R.drawable.record_play_seletor);
				// The countdown only changed the shown text, so the full recorded length can be
				// shown again from the unchanged fields.
				tvTime.setText(String.format("%02d'%02d''", mMinute, mSecond));
				break;
			}
		}
	};

	public AccessRecordDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		init();
	}
	
	//播放录音
	public AccessRecordDialog(Context context, int theme, String path) {
		super(context, theme);
		this.mFileSavePath = path;
		this.mContext = context;
		playOnly = true;
		state = READY;
		init();
	}

	private void init() {
		setContentView(R.layout.as_dialog_voice);
		getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
		initView();
		mExtAudioRecorder = MediaRecordUtil.getIntance();
	}

	private void initView() {
		loTime = (LinearLayout) findViewById(R.id.layout_time);
		tvTime = (TextView) findViewById(R.id.tv_record);
		ivRecord = (ImageView) findViewById(R.id.image_record);
		ivRecord.setOnClickListener(this);
		ivRecord.setImageResource(R.drawable.record_start_seletor);
		tvNote = (TextView) findViewById(R.id.tv_note);
		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);
		findViewById(R.id.layout_btn_close).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		loTime.findViewById(R.id.iv_del).setVisibility(View.GONE);

		if (playOnly) {
			tvNote.setText(mContext.getString(R.string.play));
			ivRecord.setImageResource(R.drawable.record_play_seletor);
			findViewById(R.id.layout_bottom).setVisibility(View.GONE);
			MediaPlayer mp = new MediaPlayer();
			try{
				mp.setDataSource(mFileSavePath);
				mp.prepare();
				// For example, a duration of 125000 ms is 125 s, giving minute 2 and second 5,
				// shown as "02'05''".
				mSecond = mp.getDuration()/1000%60;
				mMinute = mp.getDuration()/1000/60;
				loTime.setVisibility(View.VISIBLE);
				tvTime.setText(String.format("%02d'%02d''", mMinute, mSecond));
				mp.release();
			}catch(Exception e){
				e.printStackTrace();
				mp.release();
				// When the file cannot be opened, the play image and time row are hidden, so no
				// playback can be started.
				ivRecord.setVisibility(View.GONE);
				loTime.setVisibility(View.GONE);
				tvNote.setText(mContext.getString(R.string.record_no_file));
			}
		}else{
			loTime.setVisibility(View.INVISIBLE);
			loTime.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel || v.getId() == R.id.layout_btn_close) {
			AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(mContext).getAccessCallBack();
			if (callBack != null) {
				// Cancel and close report an error with an empty message before the dialog closes.
				callBack.error("");
			}
			dismiss();
		} else if (v.getId() == R.id.btn_save) {
			// Save is ignored in PREPARE and RECORDING, so a path is only reported once a
			// recording has stopped or is playing.
			if (state >= READY) {
				if (state == RECORDING) {
					stopRecord();
				}
				if (state == PLAYING) {
					stopMediaPlay();
				}
				AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(mContext).getAccessCallBack();
				if (callBack != null) {
					callBack.success(mFileSavePath);
				}
				dismiss();
			}
		} else if (v.getId() == R.id.layout_time) {
			if(playOnly){
				return;
			}
			if (state != RECORDING) {
				if (state == PLAYING) {
					stopMediaPlay();
				}
				// Back at PREPARE, the next tap on the record image starts a new recording, which
				// gets a new file path.
				state = PREPARE;
				tvNote.setText(mContext.getString(R.string.record_start));
				ivRecord.setImageResource(R.drawable.record_start_seletor);
				loTime.setVisibility(View.INVISIBLE);// 隐藏
				btnSave.setTextColor(Color.parseColor("#aaaaaa"));
				loTime.findViewById(R.id.iv_del).setVisibility(View.GONE);
			}
		} else if (v.getId() == R.id.image_record) {
			switch (state) {
			case PREPARE:
				state = RECORDING;
				// No player exists yet in the normal flow, so this only releases one left from an
				// earlier playback.
				stopMediaPlay();
				startRecord();
				startTimer();
				tvNote.setText(mContext.getString(R.string.record_stop));
				ivRecord.setImageResource(R.drawable.record_stop_seletor);
				loTime.setVisibility(View.VISIBLE);
				break;
			case RECORDING:
				state = READY;
				stopTimer();
				stopRecord();
				tvNote.setText(mContext.getString(R.string.play));
				ivRecord.setImageResource(R.drawable.record_play_seletor);
				btnSave.setTextColor(Color.parseColor("#3c8dda"));
				loTime.findViewById(R.id.iv_del).setVisibility(View.VISIBLE);
				break;
			case READY:
				state = PLAYING;
				mediaPlay();
				startCountDown();
				tvNote.setText(mContext.getString(R.string.stop));
				ivRecord.setImageResource(R.drawable.record_stop_seletor);
				break;
			case PLAYING:
				state = READY;
				stopMediaPlay();
				tvNote.setText(mContext.getString(R.string.play));
				ivRecord.setImageResource(R.drawable.record_play_seletor);
				tvTime.setText(String.format("%02d'%02d''", mMinute, mSecond));
				break;
			}
		}
	}

	private void startRecord() {
		// The current time in milliseconds names the file, so each recording gets its own file in
		// the record folder.
		mFileSavePath = FilePathUtils.getDefaultRecordPath(mContext) + "/" + System.currentTimeMillis() + ".amr";
		mExtAudioRecorder.start(mFileSavePath);
	}

	private void stopRecord() {
		mExtAudioRecorder.stop();
	}

	/**
	 * 播放音频
	 * */
	private void mediaPlay() {
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(mFileSavePath);
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Completion is passed through the handler so that state and views are changed
					// on the main thread.
					mHandler.sendEmptyMessage(PLAYOK);
				}
			});
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed setup or start is handled like a completed playback, which returns the
			// dialog to READY.
			mHandler.sendEmptyMessage(PLAYOK);
		}
	}

	/**
	 * 停止播放音频
	 * */
	private void stopMediaPlay() {
		if (mMediaPlayer != null) {
			try {
				// The field is set to null after release, so later calls do nothing and the next
				// playback builds a new player.
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startTimer() {
		mMinute = 0;
		mSecond = 0;
		mTimer = new Timer();
		tvTime.setText("00'00''");
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task runs every second on the Timer thread, starting at once; when mSecond
				// reaches 60 it wraps to 0 and mMinute goes up by one.
				mSecond++;
				if (mSecond == 60) {
					mSecond = 0;
					mMinute++;
				}
				Message msg = new Message();
				msg.what = TIME;
				msg.obj = String.format("%02d'%02d''", mMinute, mSecond);
				mHandler.sendMessage(msg);
			}
		}, 0, 1000);
	}

	private void stopTimer() {
		mTimer.cancel();
		mTimer = null;
	}

	private void startCountDown() {
		tvTime.setText(String.format("%02d'%02d''", mMinute, mSecond));
		new Thread() {
			@Override
			public void run() {
				// Local copies are counted down, so the recorded length in the fields stays intact
				// for the reset after playback.
				int minute = mMinute;
				int second = mSecond;
				// From 01'00'', the first pass turns second to -1, so minute goes to 0 and second
				// to 59, and "00'59''" is shown. At 00'00'', second becomes -1 with no minute
				// left, so the loop ends without sending; it also ends once state leaves PLAYING.
				while (second > -1 && state == PLAYING) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					second--;
					if (second == -1 && minute>0) {
						second = 59;
						minute--;
					}
					if(second < 0 || state != PLAYING){
						break;
					}
					Message msg = new Message();
					msg.what = TIME;
					msg.obj = String.format("%02d'%02d''", minute, second);
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public void dismiss() {
		try {
			// Save and cancel both end here, so any running recording, timer or player is stopped
			// before the dialog closes.
			if (state == RECORDING) {
				stopTimer();
				stopRecord();
			}
			if (state == PLAYING) {
				stopMediaPlay();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.dismiss();
	}
}

/*
 * Records microphone audio to AMR narrowband files through one MediaRecorder held by a lazily
 * created singleton.
 */
package com.evterio.access.util;

import android.media.MediaRecorder;

/**
 * 录音：从麦克风录制AMR格式的音频到指定文件
 */
public class MediaRecordUtil {

	private static MediaRecordUtil instance;
	private MediaRecorder mRecorder;

	public static MediaRecordUtil getIntance() {
		if (instance == null) {
			instance = new MediaRecordUtil();
		}
		return instance;
	}

	public void start(String path) {
		// Only one recording runs at a time: a running one is finished and released before the new
		// file starts.
		stop();
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(path);
			// The setters follow MediaRecorder's required order: source, format, encoder and
			// output file, then prepare before start.
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				// stop can throw, for example when called right after start; the recorder is
				// released either way.
				mRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
	}
}

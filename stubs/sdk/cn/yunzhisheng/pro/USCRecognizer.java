// Stand-in for the speech SDK's cloud recognizer (the SDK and its service can't be had here), with
// only the members CloundVolHelper calls. The microphone is the system property "cagr.voice.heard"
// (the text spoken; unset or empty = nothing heard): start() records it, the speech ends after a
// while (onVADTimeout), stop() hands over the recording and recognises it (onResult, then onEnd).
package cn.yunzhisheng.pro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class USCRecognizer {

	/** 说话时长：每个字的毫秒数 */
	private static final int MS_PER_CHAR = 200;
	/** 识别（上传并取回结果）所需的毫秒数 */
	private static final int RECOGNIZE_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private USCRecognizerListener listener;
	private boolean recordingDataEnable;
	private boolean recording;
	private byte[] recorded;

	private final Runnable speechEnd = new Runnable() {
		@Override
		public void run() {
			listener.onVADTimeout();
		}
	};

	private final Runnable recognized = new Runnable() {
		@Override
		public void run() {
			listener.onResult(new String(recorded, StandardCharsets.UTF_8), true);
			listener.onEnd(null);
		}
	};

	public USCRecognizer(Context context, String appKey) {
	}

	/** 只有一个识别引擎 */
	public void setEngine(String engine) {
	}

	public void setListener(USCRecognizerListener listener) {
		this.listener = listener;
	}

	public void setRecordingDataEnable(boolean enable) {
		recordingDataEnable = enable;
	}

	/** 本地语录：回报上传成功 */
	public void setUserData(Map<Integer, List<String>> userData) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onUploadUserData(null);
			}
		});
	}

	/** 开始录音：录下"听到"的话，说完后报onVADTimeout */
	public void start() {
		cancel();
		recording = true;
		String heard = System.getProperty("cagr.voice.heard", "");
		recorded = heard.getBytes(StandardCharsets.UTF_8);
		listener.onRecognizerStart();
		handler.postDelayed(speechEnd, RECOGNIZE_MS + MS_PER_CHAR * heard.length());
	}

	/** 停止录音：交出录音，识别后报结果与结束；未在录音时无动作 */
	public void stop() {
		if (!recording) {
			return;
		}
		recording = false;
		handler.removeCallbacks(speechEnd);
		List<byte[]> data = null;
		if (recordingDataEnable) {
			data = new ArrayList<byte[]>();
			data.add(recorded.clone());
		}
		listener.onRecordingStop(data);
		handler.postDelayed(recognized, RECOGNIZE_MS);
	}

	/** 取消：停止录音与识别，不再回调 */
	public void cancel() {
		recording = false;
		handler.removeCallbacks(speechEnd);
		handler.removeCallbacks(recognized);
	}
}

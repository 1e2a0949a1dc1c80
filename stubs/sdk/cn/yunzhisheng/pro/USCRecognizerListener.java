// Stand-in for the speech SDK's recognizer callbacks (the cloud speech SDK can't be had here):
// the callbacks CloundVolHelper overrides, delivered on the main thread by the stand-in USCRecognizer.
package cn.yunzhisheng.pro;

import cn.yunzhisheng.common.USCError;

import java.util.List;

public interface USCRecognizerListener {

	void onRecognizerStart();

	void onResult(String result, boolean isLast);

	void onUpdateVolume(int volume);

	void onVADTimeout();

	void onEnd(USCError error);

	void onRecordingStop(List<byte[]> recordingData);

	void onUploadUserData(USCError error);
}

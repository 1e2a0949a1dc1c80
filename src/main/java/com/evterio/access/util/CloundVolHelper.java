/*
 * Wraps a cloud speech recognizer: the constructor builds and configures it with this object as
 * its listener, start, stop and cancle drive it, and the recognizer's callbacks are relayed to one
 * OnStateChangedListener. The int state records the last command (0 idle or cancelled, 1 started,
 * 2 stopped) and is pushed to the listener on each change. setOnStateChangedListener must be
 * called before start, stop, cancle or any callback, since each uses the listener without a null
 * check.
 */
package com.evterio.access.util;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.yunzhisheng.common.USCError;
import cn.yunzhisheng.pro.USCRecognizer;
import cn.yunzhisheng.pro.USCRecognizerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class CloundVolHelper implements USCRecognizerListener {

    private USCRecognizer recognizer;

    private String key = "YOUR_USC_APP_KEY";

    private Context context;

    public CloundVolHelper(Context context) {
        this.context = context;
        initVol();
    }

    private void initVol() {
        recognizer = new USCRecognizer(context, key);
        recognizer.setEngine("general");
        recognizer.setListener(this);
        // 如需保存录音，设置为true
        // 设置为true后，可以在onRecordingStop(List<byte[]>)回调中获得录音数据
        recognizer.setRecordingDataEnable(true);

        // 本地语录
        Map<Integer, List<String>> userData = new HashMap<Integer, List<String>>();
        // 每一个List<String>表示一种语义
        List<String> phrases = new ArrayList<String>();
        phrases.add("Orlen");
        // Registers the one phrase list under id 1 as the recognizer's user data.
        userData.put(1, phrases);
        recognizer.setUserData(userData);
    }

    /**
     * 0 initially and after cancle, 1 after start, 2 after stop; read through getState.
     */
    int state = 0;
    OnStateChangedListener mStateChangedListener;

    @Override
    public void onRecognizerStart() {

    }

    @Override
    public void onResult(String result, boolean isLast) {
        if (result != null) {
            mStateChangedListener.onResult(result);
        }
    }

    @Override
    public void onUpdateVolume(int volume) {

    }

    /**
     * A voice activity timeout ends the session through stop, so the listener receives state 2.
     */
    @Override
    public void onVADTimeout() {
        stop();
    }

    @Override
    public void onEnd(USCError error) {
        stop();
    }

    /**
     * 当recognizer.setRecordingDataEnable(true);
     * 时，该回调方法有效，用于获得录音数据
     *
     * @param recordingData recording data list
     */
    @Override
    public void onRecordingStop(List<byte[]> recordingData) {
        // Only the notification is passed on; the recorded buffers are not handed to the listener.
        mStateChangedListener.onRecordingStop();
    }

    @Override
    public void onUploadUserData(USCError error) {
    }

    /**
     * 开始语音识别
     */
    public void start() {
        if (recognizer != null) {
            recognizer.start();
            state = 1;
            mStateChangedListener.stateChanged(state);
        }
    }

    /**
     * 停止语音识别
     */
    public void stop() {
        if (recognizer != null) {
            recognizer.stop();
            state = 2;
            mStateChangedListener.stateChanged(state);
        }
    }

    /**
     * 取消语音识别
     */
    public void cancle() {
        if (recognizer != null) {
            recognizer.cancel();
            state = 0;
            mStateChangedListener.stateChanged(state);
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mStateChangedListener = listener;
    }

    public int getState() {
        return state;
    }

    /**
     * 录音状态接口
     */
    public interface OnStateChangedListener {
        /**
         * 录音状态
         *
         * @param state
         */
        void stateChanged(int state);

        /**
         * 录音获取结果
         *
         * @param result
         */
        void onResult(String result);

        /**
         * 录音停止
         */
        void onRecordingStop();

    }

}

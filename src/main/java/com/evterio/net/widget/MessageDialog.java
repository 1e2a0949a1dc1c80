/*
 * Shows a short text message in a dialog pinned to the top of the window, and closes it after
 * three seconds. Each call to show clears pending closes, inflates a fresh layout, sets the text
 * and colour through showPopupWindow, then posts a delayed cancel. The context must be an
 * Activity, because the constructor casts it.
 */
package com.evterio.net.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evterio.access.R;
import com.evterio.net.utils.PopMessageCst;

import java.util.ArrayList;
import java.util.List;

public class MessageDialog extends Dialog {

	private TextView mTextView;
	private Activity mActivity;
	private int messageType;
	Window window;
	/**
	 * Cancels the dialog on any message. show clears its queue before each new message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MessageDialog.this.cancel();
		};
	};

	public MessageDialog(Context context) {
		super(context, R.style.dialog);
		// Throws ClassCastException if the context is not an Activity.
		mActivity = (Activity) context;

	}

	public void show(String message, int errorType) {
		// Drops the close still pending from an earlier message, so it cannot close this one early.
		handler.removeCallbacksAndMessages(null);
		initView();
		// A null message is replaced by a text from the string resources.
		showPopupWindow(message == null ? mActivity.getResources().getString(R.string.txt_message_isnull) : message, errorType);
		// This close runs after 3000 ms for every message type, so each message shows for at most
		// about three seconds.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isShowing())
					MessageDialog.this.cancel();
			}
		}, 3000);
	}

	private void initView() {
		setCanceledOnTouchOutside(true);
		// A new view is inflated on each call, so mTextView always points to the current layout.
		View view = View.inflate(mActivity, R.layout.pop_message, null);
		mTextView = (TextView) view
				.findViewById(R.id.pop_message_textview);
		setContentView(view);
		window = getWindow();
		windowDeploy(window);
	}

	@SuppressWarnings("deprecation")
	public void windowDeploy(Window window) {
		window.setWindowAnimations(R.style.messagedialogWindowAnim);
		// Pins the dialog to the top edge of the screen.
		window.getAttributes().gravity = Gravity.TOP;
	}


	/**
	 * @param msg
	 *            消息内容
	 * @param type
	 *            消息类型
	 */
	private void showPopupWindow(String msg, int type) {
		List<View> list = new ArrayList<View>();
		messageType = 0;
		if (PopMessageCst.error == type) {
			mTextView.setTextColor(mActivity.getResources().getColor(android.R.color.white));
		} else if (PopMessageCst.warning == type) {
			mTextView.setTextColor(mActivity.getResources().getColor(android.R.color.white));
		} else {
			mTextView.setTextColor(mActivity.getResources().getColor(android.R.color.white));
		}

		if (msg != null) {
            // Leading and trailing whitespace is removed before display.
            msg=msg.trim();
            mTextView.setText(msg);
			list.add(mTextView);
		}
		showPopupWindowView(list, messageType);

	}

	private void showPopupWindowView(List<View> list, int messageType) {
		if (messageType == PopMessageCst.info) {
				// 3秒后关闭pop
				handler.sendEmptyMessageDelayed(0, 3000);
		}
		// This is Dialog's own no-argument show, not the two-argument method above.
		show();
	}
}

/*
 * Modal loading dialog with a spinning image, whose back key cancels an AsyncTask. createDialog
 * builds the newest instance and stores it, its task and the back-key flag in static fields that
 * every instance shares. setMessage and the animation act on that newest instance, not on this
 * one. dismiss clears the statics only when the newest one closes. setMessage therefore needs
 * createDialog to have run first and dismiss not yet to have run.
 */
package com.evterio.net.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterio.access.R;

public class ProgressDialog extends Dialog {

    /**
     * Static and shared: a later createDialog or replaceTask changes which task any showing dialog
     * cancels.
     */
    private static AsyncTask mTask;
    /**
     * 为true时返回键不取消进度框
     */
    private static boolean mIgnoreBack = false;

    @Override
    public void onBackPressed() {
        // When mIgnoreBack is true the back key does nothing, neither cancelling the task nor closing the
        // dialog.
        if (!mIgnoreBack) {
            if (mTask != null) {
                // Passing true also interrupts the task's thread if it is running.
                mTask.cancel(true);
            }

            super.onBackPressed();
        }
    }

    public ProgressDialog(Context context) {
        super(context);
    }

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    private static ProgressDialog progressDialog = null;

    public static ProgressDialog createDialog(Context context, AsyncTask task, boolean ignoreBack) {
        mTask = task;
        progressDialog = new ProgressDialog(context, R.style.popProgressDialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        // The icon set through setProgressDilaogIcon applies to every dialog created after it. A
        // failed lookup or cast is printed and leaves the layout's image.
        if (progressDialogIcon != 0) {
            try {
                ImageView imageView = (ImageView) progressDialog.findViewById(R.id.progressdialog_icon);
                imageView.setImageResource(progressDialogIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        progressDialog.setCanceledOnTouchOutside(false);
        // Static, so it also changes back-key handling for an earlier dialog that is still
        // showing.
        mIgnoreBack = ignoreBack;
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        return progressDialog;
    }

    /**
     * Releases the static references, and with them the Activity, once the newest dialog closes.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (progressDialog == this) {
            progressDialog = null;
            mTask = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // After dismiss has cleared the static reference, focus changes start no animation.
        if (progressDialog == null) {
            return;
        }

        LinearInterpolator lin = new LinearInterpolator();
        // 10000 degrees over 20000 ms is 0.5 degrees per ms, half a turn per second at a steady
        // rate. It turns around the image's centre and restarts every 20 s.
        Animation am = new RotateAnimation(0f, 10000f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(20000);// 设置动画持续时间
        am.setRepeatCount(Animation.INFINITE);// 设置重复次数
        am.setInterpolator(lin);
        progressDialog.findViewById(R.id.loadingImageView).startAnimation(am);
    }

    /**
     * 设置进度框显示内容
     *
     */
    public ProgressDialog setMessage(String strMessage) {
        TextView tvMsg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);

        tvMsg.setText(strMessage);

        // Returns the stored newest dialog, so calls can be chained.
        return progressDialog;
    }

    /**
     * 设置加载进度框图片资源ID
     */
    public static void setProgressDilaogIcon(int icon) {
        progressDialogIcon = icon;
    }

    /**
     * 0 means no icon was set, so the layout's own image is kept.
     */
    public static int progressDialogIcon = 0;

    /**
     * 替换进度框所属Task，使返回键取消时作用于新的Task
     *
     */
    public void replaceTask(AsyncTask task) {
        mTask = task;
    }

}

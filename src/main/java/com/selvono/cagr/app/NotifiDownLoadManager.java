/*
 * Downloads an update package through DownloadFileManager and mirrors its progress in one
 * notification, then opens the system installer on the saved file. getInstance creates one
 * instance, bound to the application context, and returns it to every later caller.
 */
package com.selvono.cagr.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evterio.net.manager.DownloadFileManager;

import java.io.File;

/**
 * 新版本安装包下载：通知栏显示进度，下载完成后打开系统安装界面
 */
public class NotifiDownLoadManager {

	/**
	 * A fixed id makes every update replace the same notification; two downloads at once would
	 * share it.
	 */
	private static final int NOTI_ID = 0x7f0a01;

	private static NotifiDownLoadManager instance;

	private Context mContext;

	private NotificationManager mNotiManager;

	private NotifiDownLoadManager(Context context) {
		// The application context keeps the singleton from holding on to an activity.
		mContext = context.getApplicationContext();
		mNotiManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static synchronized NotifiDownLoadManager getInstance(Context context) {
		if (instance == null) {
			instance = new NotifiDownLoadManager(context);
		}
		return instance;
	}

	public void startNotiUpdateTask(String url) {
		DownloadFileManager.downloadFile(mContext, url, new DownloadFileManager.DownloadListenner() {

			@Override
			public void downloadBegin(String fileName, int allSize) {
				notify(fileName, "正在下载", 0);
			}

			@Override
			public void downloadProgress(String fileName, int progress) {
				notify(fileName, "正在下载 " + progress + "%", progress);
			}

			@Override
			public void downloadFinish(String fileName, File saveFile) {
				notify(fileName, "下载完成", 100);
				// 打开系统安装界面
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(saveFile), "application/vnd.android.package-archive");
				// Needed to start an activity from a non-activity context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}

			@Override
			public void downloadError(String fileName) {
				notify(fileName, "下载失败", -1);
			}

			// A progress of -1 means failure: no bar, and the notification can be dismissed. 0 to
			// 99 shows an ongoing bar, and 100 shows a full bar that a tap clears.
			private void notify(String fileName, String text, int progress) {
				Notification.Builder builder = new Notification.Builder(mContext)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(fileName)
						.setContentText(text)
						.setOngoing(progress >= 0 && progress < 100)
						.setAutoCancel(progress < 0 || progress == 100);
				if (progress >= 0) {
					builder.setProgress(100, progress, false);
				}
				mNotiManager.notify(NOTI_ID, builder.getNotification());
			}
		});
	}
}

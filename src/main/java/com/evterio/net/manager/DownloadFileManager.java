/*
 * Downloads a url into a "download" folder of the app, each call as its own AsyncTask. The
 * background step first publishes -1 with the total size, then whole percentages. onProgressUpdate
 * tells these apart and calls downloadBegin or downloadProgress. onPostExecute calls
 * downloadFinish with the file, or downloadError when the result is null.
 */
package com.evterio.net.manager;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载：下载到应用的文件目录(download)，进度与结果在主线程回调；各下载并行，不占用请求任务的队列
 */
public class DownloadFileManager {

	public static void downloadFile(final Context context, final String url, final DownloadListenner listener) {
		// The name is the text after the last slash, so "a/b/cagr.apk" gives "cagr.apk"; a later
		// download with the same name overwrites the file.
		final String fileName = url.substring(url.lastIndexOf("/") + 1);
		new AsyncTask<Void, Integer, File>() {
			@Override
			protected File doInBackground(Void... params) {
				// Falls back to a private internal folder when the external files folder is
				// unavailable.
				File dir = context.getExternalFilesDir("download");
				if (dir == null) {
					dir = context.getDir("download", Context.MODE_PRIVATE);
				}
				dir.mkdirs();
				File saveFile = new File(dir, fileName);
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(45 * 1000);
					// Any status other than 200 ends with no file and so with downloadError.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						conn.disconnect();
						return null;
					}
					// getContentLength gives -1 when the server sends no length; percentages are
					// then skipped.
					int allSize = conn.getContentLength();
					publishProgress(-1, allSize);
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(saveFile);
					try {
						byte[] buf = new byte[8192];
						int len;
						long done = 0;
						int percent = 0;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
							done += len;
							// 只在百分比变化时回调
							if (allSize > 0 && done * 100 / allSize > percent) {
								percent = (int) (done * 100 / allSize);
								publishProgress(percent);
							}
						}
					} finally {
						out.close();
						in.close();
						conn.disconnect();
					}
					return saveFile;
				} catch (Exception e) {
					e.printStackTrace();
					// A failed or cut-off download leaves no partial file behind.
					saveFile.delete();
					return null;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (values[0] == -1) {
					listener.downloadBegin(fileName, values[1]);
				} else {
					listener.downloadProgress(fileName, values[0]);
				}
			}

			@Override
			protected void onPostExecute(File saveFile) {
				if (saveFile == null) {
					listener.downloadError(fileName);
				} else {
					listener.downloadFinish(fileName, saveFile);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 下载过程回调(主线程)
	 */
	public interface DownloadListenner {

		public void downloadBegin(String fileName, int allSize);

		public void downloadProgress(String fileName, int progress);

		public void downloadFinish(String fileName, File saveFile);

		public void downloadError(String fileName);
	}
}

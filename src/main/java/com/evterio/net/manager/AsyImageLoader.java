/*
 * Loads a bitmap off the main thread, scaled down toward a requested size. setImage shows the
 * loading image, then a pool thread runs decode. decode either downloads an http or https address
 * into memory or reads a local file, reads only the bounds first to pick a power-of-two sample
 * size, and then decodes. A null result puts the error image on the view through the main-thread
 * handler, and the callback gets the bitmap or null either way.
 */
package com.evterio.net.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片：本地路径直接解码，http(s) 地址先下载；按给定尺寸缩小
 */
public class AsyImageLoader {

	/**
	 * Three threads shared by every call; further requests wait in the pool's queue.
	 */
	private static ExecutorService sExecutor = Executors.newFixedThreadPool(3);

	private static Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * Shows loadingRes at once, then hands (bitmap, path) to the callback from the loading thread;
	 * a path that can't be read or decoded shows errorRes.
	 */
	public static void setImage(final ImageView imageView, int loadingRes, final int errorRes, final String path,
			final Point size, final NetImgCallBack callBack) {
		imageView.setImageResource(loadingRes);
		sExecutor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = decode(path, size);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Views may only be changed on the main thread, hence the post.
				if (bitmap == null) {
					sHandler.post(new Runnable() {
						public void run() {
							imageView.setImageResource(errorRes);
						}
					});
				}
				callBack.resultImgCall(bitmap, path);
			}
		});
	}

	private static Bitmap decode(String path, Point size) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		byte[] data = null;
		if (path.startsWith("http://") || path.startsWith("https://")) {
			// Buffering the whole body lets both decoding passes read the same bytes.
			InputStream in = new URL(path).openStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int len; (len = in.read(buffer)) != -1;) {
					out.write(buffer, 0, len);
				}
				data = out.toByteArray();
			} finally {
				in.close();
			}
		}
		options.inJustDecodeBounds = true;
		decode(path, data, options);
		int sample = 1;
		// The sample doubles while half the current scaled size still reaches the target on either
		// side: 400x300 toward 100x100 goes 1, 2, 4 and decodes at 100x75; a null or non-positive
		// size keeps 1.
		while (size != null && size.x > 0 && size.y > 0
				&& (options.outWidth / (sample * 2) >= size.x || options.outHeight / (sample * 2) >= size.y)) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return decode(path, data, options);
	}

	/** 下载的图片从内存解码，本地图片从文件解码 */
	private static Bitmap decode(String path, byte[] data, BitmapFactory.Options options) {
		return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, options) : BitmapFactory.decodeFile(path, options);
	}

	public interface NetImgCallBack {

		public void resultImgCall(Bitmap bitmap, String path);
	}
}

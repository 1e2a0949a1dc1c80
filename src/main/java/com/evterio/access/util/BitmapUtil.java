/*
 * Turns an image file into Base64 JPEG text, scaled down to fit a width and height box.
 */
package com.evterio.access.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

	/**
	 * 图片缩小到 width×height 以内(保持比例)，压成 JPEG 后转为 Base64 文本
	 */
	public static String bitmapToString(String path, int width, int height, int quality) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Power-of-two subsampling stops while both sides still cover the target. For example,
		// 4000x3000 into 800x600: 2000x1500 and 1000x750 still fit, but 500x375 would not, so the
		// sample is 4; exact scaling by 0.8 then gives 800x600.
		while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale < 1) {
			// Math.max keeps each side at least one pixel wide for very thin images.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// NO_WRAP produces a single line with no line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}

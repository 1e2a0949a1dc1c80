/*
 * Returns absolute paths of the app's working folders, creating each one on the way: images and
 * records under the external files folder, tempzip in the cache, and unzip in internal files.
 */
package com.evterio.net.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用使用的文件夹，不存在时创建
 */
public class FilePathUtils {

	private static String folder(File parent, String name) {
		File dir = new File(parent, name);
		// The result of mkdirs is ignored, so the path comes back whether the folder was just
		// made, already existed or could not be made.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getDefaultImagePath(Context context) {
		return folder(context.getExternalFilesDir(null), "images");
	}

	public static String getDefaultRecordPath(Context context) {
		return folder(context.getExternalFilesDir(null), "records");
	}

	public static String getDefaultTempZipFilePath(Context context) {
		return folder(context.getCacheDir(), "tempzip");
	}

	public static String getDefaultUnzipFile(Context context) {
		return folder(context.getFilesDir(), "unzip");
	}

	/**
	 * 存储卡根目录
	 */
	public static List<String> getExtSDCardPaths() {
		// Holds at most the one primary storage path, and nothing when it is not mounted.
		List<String> paths = new ArrayList<String>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		return paths;
	}

	public static boolean isPicture(File file) {
		// Lowercasing first lets "A.JPG" match; a folder named "x.png" still fails the isFile
		// check.
		String name = file.getName().toLowerCase();
		return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
				|| name.endsWith(".gif") || name.endsWith(".bmp"));
	}
}

/*
 * Small helpers for network state, a persistent device id, opening and deleting files, and
 * unzipping.
 */
package com.evterio.access.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.selvono.cagr.util.ZipUtil;

import java.io.File;
import java.util.UUID;

public class Util {

	/**
	 * 是否有可用网络
	 */
	public static boolean isConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 设备标识：首次使用时生成，之后一直不变
	 */
	public static String getDevId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("access_device", Context.MODE_PRIVATE);
		String devId = sp.getString("devId", null);
		if (devId == null) {
			// The id is the 32 hex digits of a random UUID without hyphens, saved synchronously so
			// the next call reads the same value.
			devId = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("devId", devId).commit();
		}
		return devId;
	}

	/**
	 * 用系统中能打开该类型的应用打开文件
	 */
	public static void openFile(Context context, File file) {
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		// This flag is required because the context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 删除文件或文件夹(连同其内容)
	 */
	public static void deletefile(String path) {
		File file = new File(path);
		// listFiles is null for plain files and missing paths, which ends the recursion. Children
		// are deleted before their folder because a non-empty folder cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deletefile(child.getAbsolutePath());
			}
		}
		file.delete();
	}

	/**
	 * 解压到 folderPath，返回是否成功
	 */
	public static boolean upZipFile(File zipFile, String folderPath) {
		// Success is whatever ZipUtil.unzip reports.
		return ZipUtil.unzip(zipFile.getAbsolutePath(), folderPath);
	}
}

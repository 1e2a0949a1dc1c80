/*
 * Gives callers one shared entry point for device features: choosing images, opening files by
 * suffix or by a named type, taking photos or video, recording and playing audio, building and
 * scanning QR codes, voice and business-card recognition, and a date picker. Most features build
 * an Intent for an activity class in this package and start it through the private startActivity
 * helper. Results come back asynchronously: the feature method stores the caller's callback in
 * mAccessCallBack or mImgCallBack, and the getters at the end return it. Each call that reaches
 * that step overwrites the callback stored before. getInstance must run first, because only its
 * first call runs the constructor that sets PubConstant.ACTION_PRE and initializes
 * PreferenceUtils.
 */
package com.evterio.access;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.evterio.access.activity.AccessChooseImaActivity;
import com.evterio.access.activity.AccessCloundVolActivity;
import com.evterio.access.activity.AccessImageVPagerActivity;
import com.evterio.access.activity.AccessLookTXTActivity;
import com.evterio.access.activity.AccessLookZipActivity;
import com.evterio.access.activity.AccessPictureActivity;
import com.evterio.access.activity.AccessRecordDialog;
import com.evterio.access.activity.AccessWebViewActivity;
import com.evterio.access.util.PreferenceUtils;
import com.evterio.access.util.PubConstant;
import com.evterio.access.util.Util;
import com.evterio.access.util.VCardUtils;
import com.evterio.access.widget.calendar.MyDateTimePickerDialog;
import com.evterio.net.utils.FilePathUtils;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * 
 * 功能描述：本地功能实例
 * 
 */
public class AccessInstance {

	/**
	 * 功能文件的类型
	 */
	public static enum FILE_TYPE {
		/**
		 * openFileByType matches these names against its fileType argument through toString,
		 * ignoring case, so "image" selects IMAGE; VEDIO and OFFICE have no branch of their own
		 * and fall through to Util.openFile.
		 */
		IMAGE, AUDIO, VEDIO, TEXT, OFFICE, WEBSITE, /** 安装命令 */
		INSTALL, /** 压缩文件 */
		ZIP
	}

	/**
	 * Lazily created singleton with no synchronization; each call keeps the Context it passes in,
	 * so the newest caller's context is used and an earlier Activity is not held.
	 */
	private static AccessInstance instance = null;
	/**
	 * Replaced on every getInstance call; every Intent, Toast and broadcast in this class uses
	 * whichever context was passed last.
	 */
	private Context mContext;
	/**
	 * 获取图片
	 */
	private NativeImgCallBack mImgCallBack = null;
	/**
	 * 拍照、录音、扫描等的回调
	 */
	private AccessCallBack mAccessCallBack = null;

	/**
	 * 二维码的宽
	 */
	private int QR_WIDTH = 200;
	/**
	 * 二维码 的高
	 */
	private int QR_HEIGHT = 200;

	/**
	 * 功能：获取AccessInstance实例
	 * 
	 * @param context
	 * @return AccessInstance实例
	 */
	public static AccessInstance getInstance(Context context) {
		// The constructor runs only when no instance exists, so the ACTION_PRE prefix and
		// PreferenceUtils setup come from the first caller's context only.
		if (instance == null) {
			instance = new AccessInstance(context);
		}
		instance.mContext = context;
		return instance;
	}

	private AccessInstance(Context context) {
		mContext = context;
		// ACTION_PRE becomes the package name plus a dot, for example "com.example.app." for a
		// package named com.example.app.
		PubConstant.ACTION_PRE = mContext.getPackageName() + ".";
		PreferenceUtils.init(mContext);
	}

	/**
	 * 
	 * 方法描述：启动相册 </br> 方法名：startChooseImage
	 * 
	 * @see
	 * @param isSingle
	 *            true单选，false多选
	 * @param imgBack
	 *            回调
	 */
	public void startChooseImage(boolean isSingle, NativeImgCallBack imgBack) {
		// Stored before the picker starts, so the picker can fetch it through getImgCallBack once
		// the user has chosen.
		mImgCallBack = imgBack;
		Intent imageIntent = new Intent(mContext, AccessChooseImaActivity.class);
		imageIntent.putExtra("isSingle", isSingle);
		startActivity(imageIntent);
	}

	/**
	 * 方法描述：查看文件【本类是根据后缀名判断打开方式的，不建议使用】</br>方法名：openFile
	 * 
	 * @see
	 * @param path文件路径
	 */
	public void openFile(String path) {
		openFile(new File(path));
	}

	/**
	 * 
	 * 方法描述：查看文件【本类是根据后缀名判断打开方式的，不建议使用】</br>方法名：openFile
	 * 
	 * @see
	 * @param file文件
	 */
	public void openFile(File file) {
		if (isExists(file)) {
			String path = file.getAbsolutePath();
			// 没有后缀名时按其它文件处理
			int dotIndex = path.lastIndexOf(".");
			// The suffix starts at the last dot of the whole absolute path, so "/sdcard/a.JPG"
			// gives ".JPG" and matches ignoring case; a path with no dot gives "" and goes to the
			// final branch.
			String suffix = dotIndex >= 0 ? path.substring(dotIndex, path.length()) : "";
			// 图片
			if (".gif".equalsIgnoreCase(suffix) || ".png".equalsIgnoreCase(suffix) || ".jpg".equalsIgnoreCase(suffix) || ".jpeg".equalsIgnoreCase(suffix)) {// 图片
				openImage(path);
			} else if (".txt".equalsIgnoreCase(suffix)) {// txt文档
				openTxt(path);
			} else if (".apk".equalsIgnoreCase(suffix)) {// 安装
				// The branch helpers check the file again with isExists, so a file removed in
				// between still only shows the toast.
				installApk(new File(path));
			} else if (".zip".equalsIgnoreCase(suffix) || ".jar".equalsIgnoreCase(suffix) || ".rar".equalsIgnoreCase(suffix)) {// 压缩文件
				openZip(file);
			} else if (".amr".equalsIgnoreCase(suffix) || ".wav".equalsIgnoreCase(suffix) || ".mp3".equalsIgnoreCase(suffix)) {// 音频
																														// 语音
				openRecord(path);
			} else {// 其它
				Util.openFile(mContext, new File(path));
			}
		}
	}

	/**
	 * 
	 * 方法描述：查看文件【根据文件类型判断打开方式】</br>方法名：openFileByType
	 * 
	 * @see
	 * @param fileType
	 *            文件类型
	 * @param path
	 *            文件路径
	 */
	public void openFileByType(String fileType, String path) {
		openFileByType(fileType, new File(path));
	}

	/**
	 * 
	 * 方法描述：查看文件【根据文件类型判断打开方式】</br>方法名：openFileByType
	 * 
	 * @see
	 * @param fileType
	 *            文件类型
	 * @param file
	 *            文件
	 */
	public void openFileByType(String fileType, File file) {
		if (isExists(file)) {
			String path = file.getAbsolutePath();
			if (FILE_TYPE.IMAGE.toString().equalsIgnoreCase(fileType)) {// 图片
				openImage(path);
			} else if (FILE_TYPE.TEXT.toString().equalsIgnoreCase(fileType)) {// txt文档
				openTxt(path);
			} else if (FILE_TYPE.INSTALL.toString().equalsIgnoreCase(fileType)) {// 安装
				installApk(new File(path));
			} else if (FILE_TYPE.ZIP.toString().equalsIgnoreCase(fileType)) {// 压缩文件
				openZip(file);
			} else if (FILE_TYPE.AUDIO.toString().equalsIgnoreCase(fileType)) {// 音频
				openRecord(path);
			} else if(FILE_TYPE.WEBSITE.toString().equalsIgnoreCase(fileType)){
				Intent intent = new Intent(mContext,AccessWebViewActivity.class);
				intent.putExtra("htmlPath", "file://"+path);
				startActivity(intent);
			}else{// 其它
				Util.openFile(mContext, new File(path));
			}
		}
	}

	/**
	 * 方法描述：查看单个图片</br>方法名：openImage
	 * 
	 * @see
	 * @param path
	 *            图片地址
	 */
	public void openImage(String path) {
		// A missing file shows the toast and opens nothing; the list overload below does no
		// existence check.
		if (isExists(new File(path))) {
			List<String> paths = new ArrayList<String>();
			paths.add(path);
			openImage(paths);
		}
	}

	/**
	 * 
	 * 方法描述：查看多个图片，且显示第一个图片</br>方法名：openImage
	 * 
	 * @see
	 * @param paths
	 *            多个图片地址
	 */
	public void openImage(List<String> paths) {
		openImageByCurIndex(paths, 0);
	}

	/**
	 * 
	 * 方法描述：查看多个图片且显示指定位置的图片</br>方法名：openImageByCurIndex
	 * 
	 * @see
	 * @param paths
	 *            多个图片地址
	 * @param curIndex
	 *            显示第几个图片
	 */
	public void openImageByCurIndex(List<String> paths, int curIndex) {
		// curIndex is passed on as a 1-based position: 0 is treated as 1, and values above the
		// list size are cut down to the size. For three paths, 0 gives 1 and 7 gives 3. An empty
		// list gives 0; negative values pass through unchanged.
		if (curIndex == 0) {
			curIndex = 1;
		}
		curIndex = curIndex > paths.size() ? paths.size() : curIndex;
		Intent intent = new Intent(mContext, AccessImageVPagerActivity.class);
		Bundle bundle = new Bundle();
		// The cast needs the caller's List to be Serializable (ArrayList is); another List type
		// fails here with ClassCastException.
		bundle.putSerializable("paths", (Serializable) paths);
		bundle.putInt("curIndex", curIndex);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 录音
	 */
	public void goRecord(Context context, final AccessCallBack callBack) {
		// If external storage is not mounted, isSD shows a toast, and the callback is neither
		// stored nor invoked.
		if (isSD()) {
			mAccessCallBack = callBack;
			// Unlike the other features, the dialog is built on the context passed in here, not on
			// mContext.
			AccessRecordDialog recordDialog = new AccessRecordDialog(context, R.style.signin_dialog_style);
			recordDialog.show();
		}
	}

	/**
	 * 
	 * 方法描述：播放音频 </br> 方法名：openRecord
	 * 
	 */
	private void openRecord(String audioPath) {
		if (isExists(new File(audioPath))) {
			AccessRecordDialog recordDialog = new AccessRecordDialog(mContext, R.style.signin_dialog_style, audioPath);
			recordDialog.show();
		}
	}

	/**
	 * 
	 * 方法描述：调用相机获取图片【拍摄和相册均可】</br>方法名：goPicture
	 * 
	 * @see
	 * @param callBack
	 *            (callBack.success()返回图片地址)
	 */
	@SuppressLint("SimpleDateFormat")
	public void goPicture(final AccessCallBack callBack) {
		// goPicture, goVideo and goRecord all depend on mounted external storage; goScan and
		// goScanContinuous do not check it.
		if (isSD()) {
			mAccessCallBack = callBack;
			// 创建图片名称和拍摄的图片保存的路径
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			File tempFile = new File(FilePathUtils.getDefaultImagePath(mContext), (sdf.format(new Date())) + ".png");
			Intent intent = new Intent(mContext, AccessPictureActivity.class);
			intent.putExtra("path", tempFile.getAbsolutePath());
			// The "type" extra selects the AccessPictureActivity mode used by this class: "1"
			// photo, "2" video, "3" scan, "4" continuous scan.
			intent.putExtra("type", "1");
			startActivity(intent);
		}
	}

	/**
	 * 
	 * api
	 * 
	 * 方法描述：拍摄视频 </br> 方法名：goVideo
	 */
	@SuppressLint("SimpleDateFormat")
	public void goVideo(long size, AccessCallBack callBack) {
		if (isSD()) {
			mAccessCallBack = callBack;
			Intent intent = new Intent(mContext, AccessPictureActivity.class);
			intent.putExtra("size", size);
			intent.putExtra("type", "2");
			startActivity(intent);
		}
	}

	/**
	 * 
	 * 方法描述：生成二维码 返回bitmap</br> 方法名：createQRImage
	 * 
	 * @see
	 */
	public Bitmap createQRImage(String url) {
		Bitmap bitmap = null;
		try {// 判断URL合法性
			// A null or empty string returns null without encoding, and so does a WriterException.
			if (url == null || "".equals(url) || url.length() < 1) {
				return bitmap;
			}
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// 图像数据转换，使用了矩阵转换
			BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
			// Row-major buffer with one int per module pixel: pixel (x=3, y=2) is stored at index
			// 2*200+3 = 403, and set modules become opaque black while the others become opaque
			// white.
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
			// 下面这里按照二维码的算法，逐个生成二维码的图片，两个for循环是图片横列扫描的结果
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * QR_WIDTH + x] = 0xff000000;
					} else {
						pixels[y * QR_WIDTH + x] = 0xffffffff;
					}
				}
			}
			// 生成二维码图片的格式，使用ARGB_8888
			bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
			// A stride of QR_WIDTH matches the row layout of the pixels array filled above.
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);

		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 
	 * 方法描述：打开扫描界面</br> 方法名：goScan
	 * 
	 * @see
	 */
	public void goScan(AccessCallBack callBack) {
		mAccessCallBack = callBack;
		Intent intent = new Intent(mContext, AccessPictureActivity.class);
		intent.putExtra("type", "3");
		startActivity(intent);
	}

	/**
	 * 
	 * 方法描述：封装日历插件</br> 方法名：showDateWidget
	 * 
	 * @see
	 * @param format
	 *            展示格式 例如：（默认值:yyyy-MM-dd HH:mm）
	 * @param initDTime
	 *            默认日期 例如:2015-11-05 11:20
	 * @param kndMaxTime
	 *            限制最大值 例如:2015-11-10 12:20 返回格式需要与format的相同
	 * @param kndMinTime
	 *            限制最小值 例如:2015-11-01 11:30 返回格式需要与format的相同
	 * @param minInterval
	 *            时间间隔 只针对时间形式的
	 * @param calenderCallBack
	 *            成功回调
	 */
	public void showDateWidget(Context context, final String format, String initDTime, String kndMaxTime, String kndMinTime, int minInterval,
			final CalenderCallBack calenderCallBack) {
		MyDateTimePickerDialog dialog = new MyDateTimePickerDialog(context, format, initDTime, kndMaxTime, kndMinTime, minInterval, new MyDateTimePickerDialog.OnDateTimeSetListener() {

			/**
			 * 点击确定后回调方法
			 */
			@Override
			public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
				// 个位数补"0"
				String kndSrtYear = year + "";
				// Single digits get a leading zero, so month 3 becomes "03" while 12 stays "12";
				// monthOfYear is used exactly as the picker delivers it.
				String kndSrtMonth = monthOfYear < 10 ? "0" + monthOfYear : monthOfYear + "";
				String kndSrtDay = dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + "";
				String kndSrtHour = hour < 10 ? "0" + hour : hour + "";
				String kndSrtMinute = minute < 10 ? "0" + minute : minute + "";
				// The output layout depends only on recognised format strings ("HH:mm" also as "HH-mm",
				// as CalendarPlugin passes it); any other, including null, yields "yyyy-MM-dd HH:mm".
				int dateType = getDateType(format);
				String srcDTime = "";
				switch (dateType) {
				case 0:
					srcDTime = kndSrtYear + "-" + kndSrtMonth + "-" + kndSrtDay + " " + kndSrtHour + ":" + kndSrtMinute;
					break;
				case 1:
					srcDTime = kndSrtYear + "-" + kndSrtMonth + "-" + kndSrtDay;
					break;
				case 2:
					srcDTime = kndSrtYear + "-" + kndSrtMonth;
					break;
				case 3:
					srcDTime = kndSrtMonth + "-" + kndSrtDay;
					break;
				case 4:
					srcDTime = kndSrtHour + ":" + kndSrtMinute;
					break;
				case 5:
					srcDTime = kndSrtYear;
					break;
				default:
					break;
				}
				// Called on the picker's listener each time the user confirms; the callback is not
				// stored in a field.
				calenderCallBack.success(srcDTime);
			}
		});
		dialog.show();
	}

	/**
	 * Maps a format string to the layout codes used in showDateWidget, ignoring case, so
	 * "YYYY-MM-DD" gives 1 and "yyyy/MM/dd" gives 0.
	 */
	private int getDateType(String formatTime) {
		return "yyyy-MM-dd".equalsIgnoreCase(formatTime) ? 1 : "yyyy-MM".equalsIgnoreCase(formatTime) ? 2 : "MM-dd".equalsIgnoreCase(formatTime) ? 3 : "HH:mm".equalsIgnoreCase(formatTime) || "HH-mm".equalsIgnoreCase(formatTime) ? 4
				: "yyyy".equalsIgnoreCase(formatTime) ? 5 : 0;
	}

	/**
	 * 
	 * 方法描述：连续二维码扫描</br> 方法名：goScanContinuous
	 */
	public void goScanContinuous(AccessCallBack callBack, String value) {
		mAccessCallBack = callBack;
		// isShowScan picks the path: when it is false a new scan screen is started in mode "4";
		// when it is true the value goes to the open screen through a REFRESH_SCAN broadcast.
		if (!isShowScan) {
			Intent intent = new Intent(mContext, AccessPictureActivity.class);
			intent.putExtra("type", "4");
			intent.putExtra("value", value);
			startActivity(intent);
		} else {
			// 切换页面
			Intent intent = new Intent(PubConstant.REFRESH_SCAN);
			intent.putExtra("value", value);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * 
	 * 方法描述：语音识别</br> 方法名：goVoiceDiscern
	 * 
	 * @param type
	 *            识别类型
	 */
	public void goVoiceDiscern(AccessCallBack callBack, int type) {
		// Without a network connection this returns before storing the callback, so the one stored
		// before stays in place.
		if (!Util.isConnect(mContext)) {
			Toast.makeText(mContext, R.string.voice_network_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		mAccessCallBack = callBack;
		Intent intent = new Intent(mContext, AccessCloundVolActivity.class);
		intent.putExtra("type", type);
		startActivity(intent);
	}

	/**
	 * 
	 * 方法描述：名片识别，返回相关联系人信息 type 1:拍照 其它:从相册选择
	 * 
	 */
	public void goVCardDiscern(int type, final AccessCallBack callBack) {
		// Both paths chain callbacks: the photo or the first chosen image is uploaded through
		// VCardUtils with the caller's callback, and errors go straight to callBack.error.
		if (type == 1) {
			goPicture(new AccessCallBack() {
				@Override
				public void success(String result) {
					// 上传名片图片 获取返回值
					VCardUtils.getInstance().upVCard(result, callBack);
				}

				@Override
				public void error(String error) {
					callBack.error(error);
				}
			});
		} else {
			// With single choice on, paths.get(0) expects the picker to return at least one path.
			startChooseImage(true, new NativeImgCallBack() {
				@Override
				public void resultImgCall(List<String> paths, boolean isSource) {
					// 上传名片图片 获取返回值
					VCardUtils.getInstance().upVCard(paths.get(0), callBack);
				}

				@Override
				public void error(String errorMsg) {
					callBack.error(errorMsg);
				}
			});
		}
	}

	/**
	 * 
	 * 方法描述：打开TXT
	 * 
	 * @see
	 * @param path
	 */
	private void openTxt(String path) {
		if (isExists(new File(path))) {
			String title = "txt";
			try {
				// The title is the file name without its extension, so "/sdcard/doc/notes.txt"
				// gives "notes". If the last dot comes before the last slash, as in "/a.b/readme",
				// substring throws, the exception is caught, and the title stays "txt".
				title = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(mContext, AccessLookTXTActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("path", path);
			startActivity(intent);
		}
	}

	/**
	 * 
	 * 方法描述：安装apk
	 * 
	 * @see
	 * @param file
	 */
	private void installApk(File file) {
		if (isExists(file)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "application/vnd.android.package-archive");
			// This Intent goes to mContext.startActivity directly, with FLAG_ACTIVITY_NEW_TASK set
			// whatever the context type.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	/**
	 * 
	 * 方法描述：查看压缩包
	 * 
	 * @see
	 * @param zipFile
	 */
	private void openZip(File zipFile) {
		if (isExists(zipFile)) {
			Intent intent = new Intent(mContext, AccessLookZipActivity.class);
			intent.putExtra("path", zipFile.getAbsolutePath());
			startActivity(intent);
		}
	}

	/**
	 * 以mContext启动界面；mContext不是Activity（如Application、Service）时需加FLAG_ACTIVITY_NEW_TASK
	 */
	private void startActivity(Intent intent) {
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
	}

	private boolean isExists(File file) {
		// Each file entry point calls this first; a failure shows a short toast, and the caller
		// then starts nothing.
		if (file == null || !file.exists()) {
			Toast.makeText(mContext, "文件不存在！", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 检测SDcard
	 */
	private boolean isSD() {
		boolean isSD = true;
		String sdStatus = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED fails, including read-only media.
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(mContext, "SD卡不存在，请插入SD卡！", Toast.LENGTH_SHORT).show();
			isSD = false;
		}
		return isSD;
	}

	/**
	 * 获取拍照录像的回调接口
	 * 
	 */
	public static interface AccessCallBack {

		public void success(String result);

		public void error(String error);
	}

	/**
	 * 获取日历的回调接口
	 * 
	 */
	public static interface CalenderCallBack {

		public void success(String result);

	}

	/**
	 * 获取图片的回调
	 * 
	 */
	public interface NativeImgCallBack {

		/**
		 * 接受图片地址返回
		 * 
		 * @param paths
		 *            结果图片地址
		 * @param isSource
		 *            选择的图片是否是原图
		 */
		public void resultImgCall(List<String> paths, boolean isSource);

		public void error(String errorMsg);

	}

	/** 二维码扫描界面是否已显示 **/
	public static boolean isShowScan = false;

	public AccessCallBack getAccessCallBack() {
		return mAccessCallBack;
	}

	public NativeImgCallBack getImgCallBack() {
		return mImgCallBack;
	}

}

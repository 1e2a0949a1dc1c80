/*
 * Takes a photo, records a video or scans a QR code by handing off to the system camera, and
 * reports the outcome through the AccessCallBack of AccessInstance. onCreate sets up the scan
 * layout for modes 3 and 4 and starts the first capture. onActivityResult then reports the photo
 * path, the video path, or the text decoded from the saved photo. A failed scan keeps the screen
 * open for another shot, and continuous scanning also stays open after a success, updating its
 * shown value from REFRESH_SCAN broadcasts.
 */
package com.evterio.access.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.evterio.access.AccessInstance;
import com.evterio.access.R;
import com.evterio.access.util.PubConstant;

import java.io.File;
import java.util.Hashtable;

/**
 * 拍照(type 1，存到 path)、录像(type 2，限制 size)、扫描二维码(type 3 单次，type 4 连续并显示 value)。
 * 相机是设备：交给系统的拍照/录像界面；扫描时拍下的照片用 zxing 解码。结果交给 AccessInstance 的 AccessCallBack。
 */
public class AccessPictureActivity extends AccessBaseActivity implements View.OnClickListener {
	private static final int CAPTURE_CODE = 1;
	/**
	 * Mode from the "type" extra: "1" photo, "2" video, "3" single scan, "4" continuous scan.
	 */
	private String type;
	/**
	 * Photo destination; for scans it is replaced by scan.jpg in the external cache dir, which
	 * every shot overwrites, so decode always reads the latest photo.
	 */
	private String path;
	private TextView mResultTxt;

	/** 连续扫描时刷新显示值 */
	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mResultTxt.setText(intent.getStringExtra("value"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getStringExtra("type");
		path = getIntent().getStringExtra("path");
		if ("3".equals(type) || "4".equals(type)) {
			setContentView(R.layout.as_camera);
			mResultTxt = (TextView) findViewById(R.id.as_camera_result_txt);
			findViewById(R.id.as_camera_photo).setOnClickListener(this);
			path = new File(getExternalCacheDir(), "scan.jpg").getAbsolutePath();
			if ("4".equals(type)) {
				// Stays set while a continuous-scan screen exists; onDestroy clears it.
				AccessInstance.isShowScan = true;
				mResultTxt.setText(getIntent().getStringExtra("value"));
				registerReceiver(mRefreshReceiver, new IntentFilter(PubConstant.REFRESH_SCAN));
			}
		}
		// Capture only on first creation: after a recreate the camera result is still delivered,
		// and capturing again would open a second camera.
		if (savedInstanceState == null) {
			capture();
		}
	}

	private void capture() {
		Intent intent;
		if ("2".equals(type)) {
			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// Size limit in bytes taken from the "size" extra, or 0 when the extra is absent.
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, getIntent().getLongExtra("size", 0));
		} else {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to this file, so the result is read from the file
			// rather than from the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		}
		startActivityForResult(intent, CAPTURE_CODE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.as_camera_photo) {
			capture();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(this).getAccessCallBack();
		// A cancel or failure in any mode reports an error with an empty message and closes, even
		// during continuous scanning.
		if (resultCode != RESULT_OK) {
			callBack.error("");
			finish();
		} else if ("1".equals(type)) {
			callBack.success(path);
			finish();
		} else if ("2".equals(type)) {
			// For video, the recording location comes back as the data URI of the result intent.
			callBack.success(videoPath(data.getData()));
			finish();
		} else {
			String text = decode(path);
			if (text == null) {
				// 没有识别到二维码：留在本界面，可再拍
				mResultTxt.setText(R.string.scan_failed);
				return;
			}
			callBack.success(text);
			// Mode 4 stays open after each success so the user can scan again; the shown text is
			// updated by the refresh broadcast, not here.
			if ("3".equals(type)) {
				finish();
			}
		}
	}

	/** 相机返回的视频地址：文件地址或媒体库中的地址 */
	private String videoPath(Uri uri) {
		String result = uri.getPath();
		// Content URIs are looked up in the media store DATA column, while file URIs keep their
		// path; a content URI that finds no row also falls back to its path part.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return result;
	}

	/** 解出照片中的二维码，没有时返回 null */
	private String decode(String file) {
		// The first pass reads only the size. For example, with a 4000x3000 photo, 4000 and 2000
		// both exceed 1600, but 4000/4 = 1000 does not, so the photo decodes at 1000x750. An
		// unreadable file gives no valid size, and the null bitmap returns null.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// 大照片缩小后再解码
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1600) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file, options);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		// TRY_HARDER spends more time searching, and the character set hint reads byte-mode text
		// as UTF-8.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only mode 4 registered the receiver, so only mode 4 unregisters it.
		if ("4".equals(type)) {
			unregisterReceiver(mRefreshReceiver);
			AccessInstance.isShowScan = false;
		}
	}
}

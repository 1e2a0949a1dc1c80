/*
 * Lists album folders from a list of folder paths. On every bind, a row scans its folder to count
 * pictures and find the first one, then loads that picture asynchronously as its thumbnail.
 * loadImage is shared with the grid adapter: the ImageView's tag holds the requested path, and the
 * callback finds the view by that tag inside the parent, so a recycled row never receives another
 * row's picture.
 */
package com.evterio.access.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evterio.access.R;
import com.evterio.net.manager.AsyImageLoader;
import com.evterio.net.utils.FilePathUtils;

import java.io.File;
import java.util.List;

/**
 * 相册文件夹列表：每行一个文件夹，显示第一张图片、名称和图片数
 */
public class AccessImageBucketAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> dataList;
	private ListView mListView;
	/**
	 * Main-thread handler; image callbacks post through it because views may only be changed on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public AccessImageBucketAdapter(Context context, List<String> dataList, ListView listView) {
		mContext = context;
		this.dataList = dataList;
		mListView = listView;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.as_item_image_bucket, null);
		}
		File folder = new File(dataList.get(position));
		String first = null;
		int count = 0;
		// listFiles returns null for a missing or unreadable folder; the loop condition treats
		// that as an empty folder, so the row shows count 0.
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (FilePathUtils.isPicture(files[i])) {
				// Keeps the first picture in listFiles order, which is not sorted.
				first = first == null ? files[i].getAbsolutePath() : first;
				count++;
			}
		}
		((TextView) convertView.findViewById(R.id.name)).setText(folder.getName());
		((TextView) convertView.findViewById(R.id.count)).setText(String.valueOf(count));
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		// The tag is set even when it is null, so a recycled view stops matching the path of the
		// folder it showed before.
		image.setTag(first);
		if (first != null) {
			loadImage(mListView, mHandler, image, first, new Point(120, 120));
		}
		return convertView;
	}

	/** 异步加载图片，加载完时该 ImageView 仍显示这张图(tag)才设置 */
	static void loadImage(final View parent, final Handler handler, ImageView image, String path, Point size) {
		AsyImageLoader.setImage(image, R.drawable.img_default_pic, R.drawable.img_default_pic, path, size, new AsyImageLoader.NetImgCallBack() {
			@Override
			public void resultImgCall(final Bitmap bitmap, final String path) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view is looked up by path instead of using the captured one: if the
						// row was rebound in the meantime, its tag has changed, nothing is found,
						// and the late bitmap is dropped.
						ImageView view = (ImageView) parent.findViewWithTag(path);
						if (view != null && bitmap != null) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}

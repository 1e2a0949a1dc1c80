/*
 * Shows the pictures of one folder in a grid and stores the selection as flags on the ImageItem
 * objects of the shared list. The adapter installs its own item click listener on the grid. Each
 * click goes through toggle, which applies the single or multiple choice rule, redraws the grid,
 * and reports the new count and total file size to the listener. getChooseImages rebuilds the
 * selected paths from the flags, in list order, each time it is called.
 */
package com.evterio.access.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.evterio.access.R;
import com.evterio.access.entity.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件夹中的图片：点一下选中/取消；单选只留一张，多选最多五张
 */
public class AccessImageGridAdapter extends BaseAdapter {
	private static final int MAX_CHOOSE = 5;
	private Context mContext;
	private List<ImageItem> dataList;
	private ChooseImageListenner mListenner;
	private boolean isSingle;
	private GridView mGridView;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public AccessImageGridAdapter(Context context, List<ImageItem> dataList, ChooseImageListenner listenner, boolean isSingle, GridView gridView) {
		mContext = context;
		this.dataList = dataList;
		mListenner = listenner;
		this.isSingle = isSingle;
		mGridView = gridView;
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(position);
			}
		});
	}

	private void toggle(int position) {
		ImageItem item = dataList.get(position);
		// In single mode, selecting a new picture first clears all the others, and clicking the
		// selected one just deselects it. In multiple mode with five already selected, a sixth
		// click shows the toast and changes nothing, but deselecting still works.
		if (!item.isSelected && isSingle) {
			for (ImageItem other : dataList) {
				other.isSelected = false;
			}
		} else if (!item.isSelected && getChooseImages().size() >= MAX_CHOOSE) {
			Toast.makeText(mContext, R.string.as_txt_max_select_five_image, Toast.LENGTH_SHORT).show();
			return;
		}
		item.isSelected = !item.isSelected;
		notifyDataSetChanged();
		// Sizes are summed from the files on disk; File.length gives 0 for a missing file.
		long total = 0;
		for (String path : getChooseImages()) {
			total += new File(path).length();
		}
		mListenner.onChanged(getChooseImages().size(), Formatter.formatFileSize(mContext, total));
	}

	/** 已选图片的地址 */
	public ArrayList<String> getChooseImages() {
		ArrayList<String> paths = new ArrayList<String>();
		for (ImageItem item : dataList) {
			if (item.isSelected) {
				paths.add(item.imagePath);
			}
		}
		return paths;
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
			convertView = View.inflate(mContext, R.layout.as_item_image_grid, null);
		}
		ImageItem item = dataList.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		// The image is reloaded only when the recycled cell showed a different path. Rebinding the
		// same item, as notifyDataSetChanged does after every toggle, keeps its bitmap and just
		// updates the check mark.
		if (!item.imagePath.equals(image.getTag())) {
			image.setTag(item.imagePath);
			AccessImageBucketAdapter.loadImage(mGridView, mHandler, image, item.imagePath, new Point(200, 200));
		}
		convertView.findViewById(R.id.isselected).setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public interface ChooseImageListenner {
		/**
		 * @param size
		 *            已选张数
		 * @param imgSize
		 *            已选图片的总大小
		 */
		void onChanged(int size, String imgSize);
	}
}

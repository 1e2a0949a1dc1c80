/*
 * Binds a list of AFile entries, the contents of an opened archive, to rows showing an icon, a
 * name and an arrow. isDty picks the folder icon and shows the arrow; all other entries get the
 * file icon and no arrow.
 */
package com.evterio.access.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterio.access.R;
import com.evterio.access.activity.AccessLookZipActivity.AFile;

import java.util.List;

/**
 * 压缩包内容列表：文件夹/文件图标、名称，文件夹显示箭头
 */
public class AccessLookZipAdapter extends BaseAdapter {

	private Context mContext;
	private List<AFile> mAFiles;

	public AccessLookZipAdapter(Context context, List<AFile> aFiles) {
		mContext = context;
		mAFiles = aFiles;
	}

	@Override
	public int getCount() {
		return mAFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mAFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent but attachToRoot false applies the row layout's own layout
			// parameters without adding the row to the list.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.as_item_look_zip, parent, false);
		}
		AFile aFile = mAFiles.get(position);
		((ImageView) convertView.findViewById(R.id.access_item_icon)).setImageResource(aFile.isDty() ? R.drawable.as_dty : R.drawable.as_file);
		((TextView) convertView.findViewById(R.id.access_item_name)).setText(aFile.getName());
		// The arrow has to be set back to GONE for file rows, because a recycled view keeps the
		// visibility of the row it showed before.
		convertView.findViewById(R.id.access_item_to).setVisibility(aFile.isDty() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}

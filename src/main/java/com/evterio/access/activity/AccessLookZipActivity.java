package com.evterio.access.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evterio.access.AccessInstance;
import com.evterio.access.R;
import com.evterio.access.adapter.AccessLookZipAdapter;
import com.evterio.access.util.Util;
import com.evterio.net.utils.FilePathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 压缩文档查看
 * */
public class AccessLookZipActivity extends AccessBaseActivity implements View.OnClickListener {

	private TextView mTitleTxt;
	private ListView mListView;
	private ProgressDialog mProgressDialog;
	private Context mContext;
	private String mFristPath;
	private String mPath;
	private Map<String, String> mParentPaths = new HashMap<String, String>();

	private List<AFile> mAFiles = new ArrayList<AFile>();
	private AccessLookZipAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.as_activity_look_zip);
		mContext = AccessLookZipActivity.this;
		initView();
		initUnZip();
	}

	private void initUnZip() {
		String path = getIntent().getStringExtra("path");
		// Takes the text between the last "/" and the last "." as the title, so the path must have
		// a dot after its last slash or substring throws; "/a/b/doc.zip" gives "doc".
		mTitleTxt.setText(path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
		final String unZipPath = FilePathUtils.getDefaultTempZipFilePath(mContext);
		mFristPath = unZipPath;
		mPath = mFristPath;
		mProgressDialog.show();
		
		new Thread() {
			@Override
			public void run() {
				// Clears leftovers from an earlier archive before unpacking, so the list shows
				// only this archive's entries.
				File file = new File(FilePathUtils.getDefaultTempZipFilePath(mContext));
				if(file.exists()){
					try {
						Util.deletefile(file.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// When unzipping fails nothing is read, and the list stays empty once the dialog
				// is dismissed.
				final boolean isOK = Util.upZipFile(new File(path), unZipPath);
				// The list the adapter reads, the adapter and the dialog belong to the UI thread,
				// so the reading, refresh and dismiss are posted back to it.
				runOnUiThread(new Runnable() {
					public void run() {
						if (isOK) {
							readfile(unZipPath);
						}
						mAdapter.notifyDataSetChanged();
						mProgressDialog.dismiss();
					}
				});
			}
		}.start();
		// The adapter is set after the worker thread starts; it is built from the same mAFiles
		// list that readfile fills once the worker posts back to the UI thread.
		mAdapter = new AccessLookZipAdapter(mContext, mAFiles);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AFile afile = mAFiles.get(position);
				String path = afile.getPath();
				if (afile.isDty()) { // 目录，直接读取
					mTitleTxt.setText(afile.getName());
					readfile(path);
					mAdapter.notifyDataSetChanged();
					// Runs after readfile, so mPath is already the opened folder; it maps that
					// child to its parent, which goBack uses to go up one level.
					mParentPaths.put(mPath, afile.getFatherPath());
				} else { // 文件打开
					AccessInstance.getInstance(mContext).openFile(path);
				}
			}
		});
	}

	/**
	 * Replaces mAFiles with the entries of filepath and makes it the current folder. If list()
	 * returns null, the loop throws and is caught, leaving the list empty. The method always
	 * returns true.
	 */
	private boolean readfile(String filepath) {
		mPath = filepath;
		try {
			mAFiles.clear();
			File folder = new File(filepath);
			String[] filelist = folder.list();
			for (int i = 0; i < filelist.length; i++) {
				File file = new File(filepath, filelist[i]);
				if (!file.isDirectory()) {// 文件
					mAFiles.add(new AFile(file.getName(), filepath, file.getAbsolutePath(), false));
				} else if (file.isDirectory()) {
					mAFiles.add(new AFile(file.getName(), filepath, file.getAbsolutePath(), true));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private void initView() {
		findViewById(R.id.as_actionbar_cancel).setOnClickListener(this);
		mTitleTxt = (TextView) findViewById(R.id.as_actionbar_title);
		mListView = (ListView) findViewById(R.id.as_access_zip_listview);
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("正在解压...");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.as_actionbar_cancel) {
			this.finish();
		}
	}

	// 返回键回到上一级目录
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed by moving up a folder, so it returns false and the default handling is
		// never reached.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	private void goBack() {
		// At the unzip root, Back closes the screen instead of going up.
		if (mPath.equals(mFristPath)) {
			finish();
		} else {
			readfile(mParentPaths.get(mPath));
			mAdapter.notifyDataSetChanged();
			// The title takes the name of the parent that readfile now shows, or the archive's
			// name, as initUnZip sets it, back at the unzip root.
			if (mPath.equals(mFristPath)) {
				String path = getIntent().getStringExtra("path");
				mTitleTxt.setText(path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
			} else {
				mTitleTxt.setText(mPath.substring(mPath.lastIndexOf("/") + 1, mPath.length()));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletes the temporary unzip folder off the main thread once the screen is gone; not when
		// it is only recreated (e.g. on rotation), as the new screen unpacks into the same folder.
		if (!isFinishing()) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					Util.deletefile(FilePathUtils.getDefaultTempZipFilePath(mContext));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		
	}

	/**
	 * One list row: fatherPath is the folder it was listed from, path its absolute path, and isDty
	 * marks a directory.
	 */
	public class AFile {
		private String name;
		private String fatherPath;
		private String path;
		private boolean isDty;
		
		public AFile(String name, String fatherPath, String path, boolean isDty) {
			this.name = name;
			this.path = path;
			this.fatherPath = fatherPath;
			this.isDty = isDty;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFatherPath() {
			return fatherPath;
		}

		public void setFatherPath(String fatherPath) {
			this.fatherPath = fatherPath;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public boolean isDty() {
			return isDty;
		}

		public void setDty(boolean isDty) {
			this.isDty = isDty;
		}
	}

}

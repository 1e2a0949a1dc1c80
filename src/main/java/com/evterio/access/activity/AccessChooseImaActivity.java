package com.evterio.access.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evterio.access.AccessInstance;
import com.evterio.access.R;
import com.evterio.access.adapter.AccessImageBucketAdapter;
import com.evterio.net.utils.FilePathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick an album folder, opens it in a grid, and forwards the grid's chosen paths to
 * the image callback before closing.
 */
public class AccessChooseImaActivity extends AccessBaseActivity implements View.OnClickListener {
    private static final int START_GRID_CODE = 1;
    private ListView mListView;
    private List<String> resultImages = null;
    private List<String> dataList = new ArrayList<String>();
    private List<String> foundList = new ArrayList<String>();
    private AccessImageBucketAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.as_activity_image_bucket);
        initView();
        initData();
    }

    private void initData() {
        // Each storage root adds DCIM, Pictures and Camera; a missing folder is skipped by
        // checkAdd. The walk runs off the main thread into foundList, and the adapter's dataList
        // takes the folders on the main thread once it ends.
        new Thread() {
            @Override
            public void run() {
                for (String path : FilePathUtils.getExtSDCardPaths()) {
                    checkAdd(path + "/DCIM");
                    checkAdd(path + "/Pictures");
                    checkAdd(path + "/Camera");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dataList.addAll(foundList);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();

    }

    /**
     * Walks the tree depth-first, including hidden subfolders, but skips any folder whose own name
     * starts with a dot and its whole subtree. A folder is listed once, as soon as it holds at
     * least one picture; the contains check stops a folder being added again for each further
     * picture.
     */
    private void checkAdd(String path) {
        File file = new File(path);
        if (file != null && file.isDirectory()) {
            if(!file.getName().startsWith(".")) {
                File[] files = file.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (FilePathUtils.isPicture(files[i]) && !foundList.contains(file.getAbsolutePath())) {
                        foundList.add(file.getAbsolutePath());
                    }
                    // Recursion runs for every entry; files simply fail the isDirectory test on
                    // the next call.
                    checkAdd(files[i].getAbsolutePath());
                }
            }
        }
    }

    private void initView() {
        TextView tv = (TextView) findViewById(R.id.as_actionbar_title);
        tv.setText(R.string.photo_album);
        findViewById(R.id.as_actionbar_cancel).setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.as_buckt_list);

        // The adapter holds dataList itself, and initData fills that list only after the adapter
        // is set, so the entries must be added to this same list object, on the main thread.
        adapter = new AccessImageBucketAdapter(this, dataList, mListView);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = dataList.get(position);
                String name = new File(path).getName();
                Intent intent = new Intent(AccessChooseImaActivity.this, AccessImageGridActivity.class);
                intent.putExtra("path", path);
                intent.putExtra("name", name);
                // Passes the caller's single-selection flag on to the grid screen, defaulting to
                // multi-select.
                intent.putExtra("isSingle", getIntent().getBooleanExtra("isSingle", false));
                startActivityForResult(intent, START_GRID_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_GRID_CODE && resultCode == RESULT_OK) {
            boolean checkedState = false;
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // resultImages stays null if the grid returned no extras, and the callback then
                // receives null.
                resultImages = (List<String>) bundle.getSerializable("result");
                checkedState = bundle.getBoolean("states");
            }
            AccessInstance.NativeImgCallBack imgCallBack = AccessInstance.getInstance(this).getImgCallBack();
            if (imgCallBack != null) {
                imgCallBack.resultImgCall(resultImages, checkedState);
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.as_actionbar_cancel) {
            finish();
        }
    }

    /**
     * Reports an error with an empty message whenever this screen closes without any chosen image,
     * whether by cancel, back or an empty submit; not when it is only recreated, e.g. on rotation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && (resultImages == null || resultImages.size() == 0)) {
            AccessInstance.NativeImgCallBack imgCallBack = AccessInstance.getInstance(this).getImgCallBack();
            if (imgCallBack != null) {
                imgCallBack.error("");
            }
        }
    }
}

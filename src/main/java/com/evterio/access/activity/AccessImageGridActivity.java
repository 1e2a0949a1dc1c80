/*
 * Shows a grid of the pictures directly inside one folder and hands the chosen ones back to the
 * screen that started it. The folder, title and single-choice flag arrive as the path, name and
 * isSingle extras that AccessChooseImaActivity's item click sets. The grid adapter reports each
 * change of the choice through onChanged, which drives the bottom menu. Submit returns the chosen
 * paths under result and the original-image box under states with RESULT_OK, the code
 * AccessChooseImaActivity.onActivityResult checks for. Cancel finishes without setting a result.
 */
package com.evterio.access.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evterio.access.R;
import com.evterio.access.adapter.AccessImageGridAdapter;
import com.evterio.access.entity.ImageItem;
import com.evterio.net.utils.FilePathUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择
 */
public class AccessImageGridActivity extends AccessBaseActivity implements View.OnClickListener {
    private GridView mGridView;
    private List<ImageItem> dataList = new ArrayList<ImageItem>();
    private AccessImageGridAdapter adapter;
    private CheckBox mapCheckBox;
    private TextView mTitleTxt;
    private String imageFileName;
    private RelativeLayout mMenuLayout;
    private Button submit_btn;
    private boolean checkedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.as_activity_image_grid);
        initView();
        initData();
    }

    private void initData() {
        imageFileName = getIntent().getStringExtra("name");
        mTitleTxt.setText(imageFileName);
        String path = getIntent().getStringExtra("path");
        // The path extra must be present, since File rejects null. Only the folder's direct
        // children are listed, without the recursive walk AccessChooseImaActivity uses. listFiles
        // gives null when the path is not a readable directory, and the loop guard then leaves the
        // grid empty.
        File file = new File(path);
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (FilePathUtils.isPicture(files[i])) {
                ImageItem item = new ImageItem();
                item.imagePath = files[i].getAbsolutePath();
                dataList.add(item);
            }
        }
        // A transparent selector hides the grid's default press highlight.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new AccessImageGridAdapter(this, dataList, new AccessImageGridAdapter.ChooseImageListenner() {

            @Override
            public void onChanged(int size, String imgSize) {
                // size is the number of chosen images. With 3 chosen, the submit label becomes the
                // as_submit text followed by (3), and the box shows imgSize. At 0 the whole bottom
                // menu is hidden.
                if (size > 0) {
                    mapCheckBox.setText("原图(" + imgSize + ")");
                    String sum = getResources().getString(R.string.as_submit) + "(" + size + ")";
                    submit_btn.setText(sum);
                    mMenuLayout.setVisibility(View.VISIBLE);
                } else {
                    mMenuLayout.setVisibility(View.GONE);
                }
            }

        }, getIntent().getBooleanExtra("isSingle",false),mGridView);
        mGridView.setAdapter(adapter);
    }

    private void initView() {
        mMenuLayout = (RelativeLayout) findViewById(R.id.as_bottom_linear);
        mGridView = (GridView) findViewById(R.id.as_gridview);
        submit_btn = (Button) findViewById(R.id.as_submit_btn);
        submit_btn.setOnClickListener(this);
        findViewById(R.id.as_actionbar_cancel).setOnClickListener(this);
        findViewById(R.id.as_cancel_btn).setOnClickListener(this);
        mapCheckBox = (CheckBox) findViewById(R.id.as_mapCheckBox);
        mapCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // checkedState only mirrors the box; result reads it when it builds the bundle.
                if (isChecked) {
                    checkedState = true;
                } else {
                    checkedState = false;
                }
            }
        });
        mTitleTxt = (TextView) findViewById(R.id.as_actionbar_title);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.as_actionbar_cancel) {
            finish();
        } else if (v.getId() == R.id.as_cancel_btn) {
            finish();
        } else if (v.getId() == R.id.as_submit_btn) {
            result();
        }
    }

    private void result() {
        // The list is cast to Serializable for the bundle, so the adapter must return a
        // serializable List such as ArrayList. setResult comes before finish so the result reaches
        // the caller.
        List<String> list = adapter.getChooseImages();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("result", (Serializable) list);
        bundle.putBoolean("states", checkedState);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}

/*
 * Shows a UTF-8 text file named by the path extra under the title given in the title extra. The
 * file is read in an AsyncTask, and its text is set once reading ends.
 */
package com.evterio.access.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evterio.access.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class AccessLookTXTActivity extends AccessBaseActivity implements View.OnClickListener {
    private TextView mTitleTxt;
    private TextView mMsgTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.as_activity_looktxt_access);
        initView();
        initTxt();
    }

    private void initView() {
        mTitleTxt = (TextView) findViewById(R.id.as_actionbar_title);
        mMsgTxt = (TextView) findViewById(R.id.as_looktxt_message);
        findViewById(R.id.as_actionbar_cancel).setOnClickListener(this);
    }

    private void initTxt() {
        mTitleTxt.setText(getIntent().getStringExtra("title"));
        final String filePath = getIntent().getStringExtra("path");
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return readTxtFile(filePath);
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, so the text can be set here, whether it
                // is the file's content or readTxtFile's fixed message for a missing file or a
                // read error.
                mMsgTxt.setText(result);
            }
        }.execute();
    }

    /**
     * Reads the file line by line. A path that is not an existing regular file returns one fixed
     * message, and any exception returns another after printing the trace. Lines are rejoined with
     * \n, so a file holding a\r\nb becomes a\nb\n.
     */
    public String readTxtFile(String filePath) {
        StringBuffer sb = new StringBuffer();
        try {
            String encoding = "UTF-8";
            File file = new File(filePath);
            if (file.isFile() && file.exists()) {
                InputStreamReader read = new InputStreamReader(new FileInputStream(file), encoding);
                BufferedReader bufferedReader = new BufferedReader(read);
                String lineTxt = null;
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    // readLine strips line breaks, so each line gets its break back.
                    sb.append(lineTxt).append("\n");
                }
                read.close();
            } else {
                return "找不到指定的文件";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "读取文件内容出错";
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.as_actionbar_cancel) {
            finish();
        }
    }

}

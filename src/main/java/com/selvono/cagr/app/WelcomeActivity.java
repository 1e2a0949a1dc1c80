/*
 * Splash screen that loads plugins, checks the network, and after two seconds opens GuideActivity
 * or, offline, offers a shortcut to Wi-Fi settings. A second path posts the stored account's
 * module and function data to the server's workspace endpoint and writes the reply to the local
 * database on a background thread. It then reads the fdatas table back and downloads every package
 * zip not yet unpacked or flagged for update. The shared counters dowloadSize and dowloadFinished
 * track the downloads, and whichever callback brings them level decides between the guide and an
 * error dialog.
 */
package com.selvono.cagr.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.selvono.cagr.app.plugin.PluginManager;
import com.selvono.cagr.util.ZipUtil;
import com.garmefen.pubcloud.db.AccountHelper;
import com.garmefen.pubcloud.db.KndNodDatabase;
import com.garmefen.pubcloud.entity.AccountData;
import com.garmefen.pubcloud.entity.ModuleFunc;
import com.evterio.access.util.Util;
import com.evterio.net.entity.PubURL;
import com.evterio.net.manager.DownloadFileManager;
import com.evterio.net.manager.RequestTask;
import com.evterio.net.utils.FilePathUtils;
import com.evterio.net.widget.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every path out of this activity either opens GuideActivity and finishes, or finishes from the
 * error dialog.
 */
public class WelcomeActivity extends Activity {
	
	private Context ct;
	private ProgressDialog dlg;
	/**
	 * nameText picks the account-matching branch in both the request body and the database write.
	 */
	private String pwdText;
	private String nameText;
	/**
	 * host is the prefix for both the workspace request and each package download path.
	 */
	private String host;
	private CountDownTimer mCountDownTimer;
	
	/**
	 * Number of packages queued by startDownOtaFuncZip; set once before any download starts.
	 */
	private int dowloadSize = 0;
	
	/**
	 * Completed downloads, counting successes and errors alike; changed only through addFinish.
	 */
	private int dowloadFinished = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.welcome_activity);
		ct = this;
		XsimpleAppContext.isKill=false;
		
		// 加载插件
		PluginManager.getInstance().loadPlugins();
		
		
		// With no connection the timer is never created, so the activity stays on screen until the
		// user leaves it.
		if(!Util.isConnect(ct))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The Wi-Fi settings intent leaves this activity running, and the negative button's
			// null listener only dismisses the dialog.
			builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					WelcomeActivity.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
				}
			}).setNegativeButton(getResources().getString(android.R.string.no), null);
			builder.setMessage("当前网络不可用，请检查你的网络。").create().show();
		}else
		{
			// Interval equals the total time, so onFinish fires once after 2000 ms and onTick does
			// nothing.
			mCountDownTimer = new CountDownTimer(2000, 2000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}
				@Override
				public void onFinish() {
					Intent it=new Intent(WelcomeActivity.this,GuideActivity.class);
					WelcomeActivity.this.startActivity(it);
					WelcomeActivity.this.finish();
				}
			};
			mCountDownTimer.start();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onFinish from starting the guide after the activity is gone; the timer
		// is null when the offline branch ran.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}
	
	
	

	private void showErr(String msg) {
		// Nothing on the welcome screen shows dlg (the request runs without its own dialog), so it
		// is dismissed only when one is there.
		if (dlg != null) {
			dlg.dismiss();
		}
		// Tapping OK finishes the activity, so every error shown here ends the welcome screen.
		new AlertDialog.Builder(ct).setTitle("失败").setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WelcomeActivity.this.finish();
			}
		}).show();
	}
	
	
	/**
	 * Builds the POST body from the account state, then hands the reply to a background database
	 * write followed by the package download pass.
	 */
	private void getModuleInfosRequest() {

		PubURL pubUrl=new PubURL();
		pubUrl.setUrl(host + "/api/v1/oauth/workspace");
		JSONObject value = new JSONObject();
		Map<String, String> postData = new HashMap<String, String>();
		// With no account, or an account other than nameText, an empty JSON object is sent; only
		// the matching account sends its stored mdatas and fdatas.
		if (!AccountHelper.hasAccount(ct)) {
			postData.put("jsonparm", value.toString());
		} else if(!AccountHelper.isExist(ct,nameText)){
			postData.put("jsonparm", value.toString());
		}else
		{
			try {
				AccountData aDatas = AccountHelper.findCurrentAccountData(ct);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("mdatas", aDatas.getmDatas());
				jsonObject.put("fdatas", aDatas.getfDatas());
				postData.put("jsonparm", jsonObject.toString());
			} catch (Exception e) {
				e.printStackTrace();
				// A failed read aborts before any request is made.
				showErr("读取账号数据失败");
				return;
			}
		}
		pubUrl.setPostData(postData);
		
		new RequestTask(ct, new RequestTask.RequestListener() {
			@Override
			public void responseResult(final JSONObject moduleInfos) {
				
					// The database write runs off the main thread; a JSONException is returned as
					// the result rather than thrown, so onPostExecute can report it.
					new AsyncTask<PubURL, Integer, Object>(){
						@Override
						protected Object doInBackground(PubURL...params) {
							try {
								// The same three-way check is evaluated again when the reply
								// arrives: insert into an empty store, wipe then insert for a
								// different account, or update the current one.
								if (!AccountHelper.hasAccount(ct)) {
									AccountHelper.insertDataBaseByParseJSONStr(moduleInfos,ct);
								} else if(!AccountHelper.isExist(ct,nameText)){
									AccountHelper.emptyAllData(ct);
									AccountHelper.insertDataBaseByParseJSONStr(moduleInfos,ct);
								}else
								{
									AccountHelper.updateDataBaseByParseJSONStr(moduleInfos, ct);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
								return e;
							}
							return null;
						}
						
						@Override
						protected void onPostExecute(Object result) {

							// Runs on the main thread after the database write, so the package
							// list read next reflects this response; a response that failed to
							// parse is reported instead of downloading from stale data.
							if (result instanceof JSONException) {
								showErr(((JSONException) result).getMessage());
								return;
							}
							startDownOtaFuncZip();
						}
					}.execute();
					
				}

			@Override
			public void responseException(String errorMessage) {
				showErr(errorMessage);
			}
		}, false, "loading...", "loginTask").execute(pubUrl);

	}
	
	
	private void startDownOtaFuncZip(){
		
		
		List<ModuleFunc> list=new ArrayList<ModuleFunc>();
		// 读取功能模块数据
		String sql = "select * from fdatas ";
		// Every row of fdatas is read, so the list reflects whatever the preceding write left in
		// the table.
		Cursor cursor = KndNodDatabase.getInstance(ct).rawQuery(sql);

		while (cursor.moveToNext()) {
			ModuleFunc moduleFunc = new ModuleFunc();
			moduleFunc.setFid(cursor.getString(cursor.getColumnIndex("fid")));
			moduleFunc.setZip(cursor.getString(cursor.getColumnIndex("zip")));
			moduleFunc.setK2(cursor.getString(cursor.getColumnIndex("K2")));
			moduleFunc.setFtitle(cursor.getString(cursor.getColumnIndex("ftitle")));
			moduleFunc.setZipver(cursor.getString(cursor.getColumnIndex("zipver")));
			moduleFunc.setFicon(cursor.getString(cursor.getColumnIndex("ficon")));
			moduleFunc.setEnftitle(cursor.getString(cursor.getColumnIndex("enftitle")));
			moduleFunc.setInterfaceUrl(cursor.getString(cursor.getColumnIndex("interfaceUrl")));
			moduleFunc.setFversion(cursor.getString(cursor.getColumnIndex("fversion")));
			moduleFunc.setFunckey(cursor.getString(cursor.getColumnIndex("funckey")));
			// The newmsg column is the only one read as an int.
			moduleFunc.setNewmag(cursor.getInt(cursor.getColumnIndex("newmsg")));
			moduleFunc.setFstatus(cursor.getString(cursor.getColumnIndex("fstatus")));
			moduleFunc.setFsort(cursor.getString(cursor.getColumnIndex("fsort")));
			
			
			list.add(moduleFunc);
		}
		cursor.close();
		
		
		// 只下载尚未解压或标记为需要更新的包
		List<ModuleFunc> download=new ArrayList<>();
		
		for (ModuleFunc func : list) {
			
			final String downloadUrl = func.getZip();
			
			if (!TextUtils.isEmpty(downloadUrl)) {
				// The unpack folder name is the text between the last underscore and the last dot,
				// e.g. "/pkg/mod_news.zip" gives "news".
				String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("_") + 1, downloadUrl.lastIndexOf("."));
				File unZipFile = new File(FilePathUtils.getDefaultUnzipFile(ct), fileName);
				if (!unZipFile.exists()) {
					download.add(func);
					continue;
					
				}else{
					
					// A package already unpacked is fetched again only when its zip URL is stored
					// with the value "update".
					String isupdate=XsimpleAppContext.getInstance().getString(func.getZip(),"update");
					if("update".equals(isupdate)){
						download.add(func);
					}
					
				}
			}
			

		}
		
		// The size is set and the count reset before any download starts, so no callback can
		// compare against a stale total. With an empty list nothing is started and no callback
		// fires, so the guide opens here.
		dowloadSize=download.size();
		dowloadFinished=0;
		if(dowloadSize==0){
			Intent it=new Intent(WelcomeActivity.this,GuideActivity.class);
			WelcomeActivity.this.startActivity(it);
			WelcomeActivity.this.finish();
		}
		// All downloads are started at once; they complete through the listener callbacks in any
		// order.
		for (ModuleFunc func : download) {
			
			downloadZip(func.getZip(),func.getZipver());
			
		}

	}
	
	private void downloadZip(String zip,String zipVer){
		
		
		// zip is appended directly to host, so it is expected to be a path on that server.
		final String downloadUrl=host+zip;
		
		DownloadFileManager.downloadFile(ct, downloadUrl, new DownloadFileManager.DownloadListenner() {
			
			@Override
			public void downloadProgress(String fileName, int progress) {
			}
			
			@Override
			public void downloadFinish(String fileName,File saveFile) {
				try {
					// The archive is deleted only when unzipping reports success; an exception
					// skips deletion but the download still counts as finished.
					boolean isUnzipComplete = ZipUtil.unzip(saveFile.getAbsolutePath(), FilePathUtils.getDefaultUnzipFile(ct) + "/");
					if (isUnzipComplete && saveFile.exists()) {
						saveFile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				addFinish();
				
				// Whichever callback brings the count to dowloadSize ends the screen; if the last
				// one is a success the guide opens even if earlier downloads failed.
				if(dowloadFinished==dowloadSize){
					Intent it=new Intent(WelcomeActivity.this,GuideActivity.class);
					WelcomeActivity.this.startActivity(it);
					WelcomeActivity.this.finish();
					
				}
			}
			
			@Override
			public void downloadError(String fileName) {
				
				addFinish();
				
				// The error dialog appears only when the final completion is an error; an earlier
				// error only advances the count.
				if(dowloadFinished==dowloadSize){
					showErr("下载包失败");
				}
			}
			
			@Override
			public void downloadBegin(String fileName, int allSize) {
			}
		});
		
	}
	
	/**
	 * Synchronized so concurrent callbacks do not lose an increment; the equality check that
	 * follows each call reads the field outside this lock.
	 */
	private synchronized void addFinish(){
		
		dowloadFinished=dowloadFinished+1;
		
		
	}
}

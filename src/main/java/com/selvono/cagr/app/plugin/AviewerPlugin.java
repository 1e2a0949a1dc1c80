/*
 * Plugin named aviewerPlugin. Its openFile method opens a document through AccessInstance, either
 * from the filePath the page gives or, when that is empty, from the stored download path for
 * fileID, if that file exists. An empty type opens with openFile; otherwise openFileByType is
 * used. Nothing is sent back to the caller.
 */
package com.selvono.cagr.app.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.garmefen.pubcloud.db.IMFileDao;
import com.evterio.access.AccessInstance;

import java.io.File;

import org.json.JSONObject;

public class AviewerPlugin extends Plugin {

	private IMFileDao mImFileDao;
	
	public AviewerPlugin() {
		name = "aviewerPlugin";
	}
	
	@Override
	public void doMethod(String method, JSONObject jsonObj,
			EnableCaller caller) {
		
		Context context = caller.getEnableCallerContext();
		
		// The DAO is built on the first call from the caller's context and reused on later calls.
		if(mImFileDao == null){
			mImFileDao = new IMFileDao(context);
		}
		
		if ("openFile".equals(method)) {
			String type = jsonObj.optString("type");
			String fileName = jsonObj.optString("fileName");
			String fileID = jsonObj.optString("fileID");
			String filePath = jsonObj.optString("filePath");
			if(!TextUtils.isEmpty(filePath)){
				if (TextUtils.isEmpty(type)) {
					AccessInstance.getInstance(context).openFile(filePath);
				}else{
					AccessInstance.getInstance(context).openFileByType(type,filePath);
				}
			}else{				
				String path = mImFileDao.getDownloadInfo(fileID);
				if(!TextUtils.isEmpty(path) && new File(path).exists()){
					if (TextUtils.isEmpty(type)) {
						AccessInstance.getInstance(context).openFile(path);
					}else{
						AccessInstance.getInstance(context).openFileByType(type,path);
					}
				}
			}
		}
	}
}

/*
 * Keeps upload and download records for files in the file_info table of the database shared
 * through DbOpenHelper. Upload records are found by local path and size and give back the stored
 * JSON, while download records are found by content hash and give back the local path. Each add
 * first deletes the rows with the same key, so a later lookup sees the newest row.
 */
package com.garmefen.pubcloud.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class IMFileDao {
	private DbOpenHelper dbOpenHelper;
	
	public IMFileDao(Context context) {
		dbOpenHelper = DbOpenHelper.getInstance(context);
	}
	
	/**
	 * Returns the json of the first row whose path and size both match, or null when none does or
	 * the database is not open; a row saved for "/a.txt" at size "10" is not found by a lookup at
	 * size "20".
	 */
	public String getUploadInfo(String filePath, String fileSize){
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String uploadJson = null;
		if(db.isOpen()){
			String sql = "select * from file_info where filePath=? and fileSize=?";
			Cursor cursor = db.rawQuery(sql, new String[]{filePath, fileSize});
			if(cursor != null && cursor.moveToNext()){
				uploadJson = cursor.getString(cursor.getColumnIndex("json"));
			}
			if(cursor != null){
				cursor.close();
			}
		}
		return uploadJson;
	}
	
	public long addUploadInfo(String json, String sha, String filePath, String fileSize){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		long result = -1;
		if(db.isOpen()){
			// Rows for this path go whatever their size, so each path keeps one upload row written
			// here.
			db.delete("file_info", "filePath=?", new String[]{filePath});
			ContentValues cv = new ContentValues();
			cv.put("json", json);
			cv.put("sha", sha);
			cv.put("filePath", filePath);
			cv.put("fileSize", fileSize);
			
			// The new row id, or -1 when insert fails or when the database was not open.
			result = db.insert("file_info", null, cv);
		}
		return result;
	}
	
	public String getDownloadInfo(String sha){
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String filePath = null;
		if(db.isOpen()){
			String sql = "select filePath from file_info where sha=?";
			Cursor cursor = db.rawQuery(sql, new String[]{sha});
			if(cursor != null && cursor.moveToNext()){
				filePath = cursor.getString(cursor.getColumnIndex("filePath"));
			}
			if(cursor != null){
				cursor.close();
			}
		}
		return filePath;
	}
	
	public long addDownloadInfo(String json, String sha, String filePath, String fileSize){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		long result = -1;
		if(db.isOpen()){
			// Any file_info row with this sha is removed, including one written by addUploadInfo.
			db.delete("file_info", "sha=?", new String[]{sha});
			ContentValues cv = new ContentValues();
			cv.put("json", json);
			cv.put("sha", sha);
			cv.put("filePath", filePath);
			cv.put("fileSize", fileSize);
			
			result = db.insert("file_info", null, cv);
		}
		return result;
	}
}

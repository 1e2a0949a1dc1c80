package com.garmefen.pubcloud.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 
 * @Description: 数据库初始化辅助类
 * 
 */
public class DbOpenHelper extends SQLiteOpenHelper{
	/**
	 * One shared helper per process; getInstance does not synchronize, so two threads calling it
	 * first at the same moment can each build one.
	 */
	private static DbOpenHelper instance;
	
	private static final int DATABASE_VERSION = 1;
	
	/** 模块实体表 */
	private static final String CREATE_M_DATA = "CREATE TABLE IF NOT EXISTS [mdatas]"
		+ " (a_id INTEGER PRIMARY KEY autoincrement," 
		+ " mid VARCHAR,"
		+ " msid INTEGER,"
		+ " mtitle VARCHAR," 
		+ " mversion VARCHAR,"
		+ " status VARCHAR);";
	/** 功能实体表 */
	private static final String CREATE_F_DATA = "CREATE TABLE IF NOT EXISTS [fdatas]"
		+ " (a_id INTEGER PRIMARY KEY autoincrement," 
		+ " fid VARCHAR,"
		+ " fsid INTEGER,"
		+ " title VARCHAR," 
		+ " k2 VARCHAR,"
		+ " zip VARCHAR," 
		+ " zver VARCHAR," 
		+ " zver_old VARCHAR,"
		+ " status VARCHAR,"
		+ " icon VARCHAR,"
		+ " ver VARCHAR,"
		+ " url VARCHAR,"
		+ " key VARCHAR,"
		+ " mid VARCHAR);";
	/** 文件信息表 */
	private static final String CREATE_FILE_INFO = "CREATE TABLE IF NOT EXISTS [file_info]"
		+ " (a_id INTEGER PRIMARY KEY autoincrement,"
		+ " json VARCHAR,"
		+ " sha VARCHAR,"
		+ " filePath VARCHAR,"
		+ " fileSize VARCHAR);";
	/** 文件传输表 */
	private static final String CREATE_FILE_TRANSFER = "CREATE TABLE IF NOT EXISTS [im_file_transfer] (" +
		"[row_id] INTEGER NOT NULL PRIMARY KEY, " +
		"[type] INTEGER, " +
		"[path] NVARCHAR, " +
		"[tmp_name] NVARCHAR, " +
		"[pos] INTEGER, " +
		"[size] INTEGER, " +
		"[sha] NVARCHAR);";
	
	/** 本地收藏表 */
	private static final String CREATE_LEFT_LATELY = "CREATE TABLE IF NOT EXISTS [left_lately]"
		+ " (a_id INTEGER PRIMARY KEY autoincrement," 
		+ " title VARCHAR,"
		+ " icon VARCHAR,"
		+ " key VARCHAR," 
		+ " time LONG);";

	private DbOpenHelper(Context context) {
		super(context, 
				"xsimple_2.db", 
				null, 
				DATABASE_VERSION);
	}
	
	public static DbOpenHelper getInstance(Context context) {
		if (instance == null) {
			// Holding the application context rather than the caller's keeps an activity from
			// staying referenced after the activity is gone.
			instance = new DbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creation runs the upgrade path from version 0, so every schema step lives in onUpgrade
		// alone.
		onUpgrade(db, 0, DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases are meant to fall through: a later version would add its case below 0 with no
		// break so older databases replay every step in order.
		switch (oldVersion) {
		case 0:
			createTable(db);
		default:
			break;
		}
	}
	
	// 创建表
	private void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_M_DATA);
		db.execSQL(CREATE_F_DATA);
		db.execSQL(CREATE_FILE_INFO);
		db.execSQL(CREATE_FILE_TRANSFER);
		db.execSQL(CREATE_LEFT_LATELY);
	}

	/**
	 * 关闭数据库
	 */
	public void closeDB() {
		if(instance != null){
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Dropping the reference makes the next getInstance build a new helper that opens the
			// file again.
			instance = null;
		}
	}
		
	/**
	 * 删除数据库表
	 */
	public void removeDB() {
		if(instance != null){
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				// 删除模块表
				db.execSQL("DROP TABLE IF EXISTS [mdatas];");
				// 删除功能表
				db.execSQL("DROP TABLE IF EXISTS [fdatas];");
				// 删除本地收藏表
				db.execSQL("DROP TABLE IF EXISTS [left_lately];");
				// 删除文件信息表
				db.execSQL("DROP TABLE IF EXISTS [file_info];");
				// 删除文件传输表
				db.execSQL("DROP TABLE IF EXISTS [im_file_transfer];");
				// The database stays at version 1, so a new helper would not run onCreate: the
				// tables are created again here, empty.
				createTable(db);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The discarded helper's database is closed before the next getInstance opens another.
			instance.close();
			instance = null;
		}
	}
	
	/**
	 * 清除文件信息数据
	 */
	public void clearFileInfoData() {
		if(instance != null){
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.delete("file_info", null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// This also discards the shared helper even though only rows were deleted; its database
			// is closed first, and callers holding the old helper reopen it as a separate instance.
			instance.close();
			instance = null;
		}
	}
}

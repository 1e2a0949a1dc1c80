/*
 * Opens the private "kingnod.db" database straight through the Context and brings its schema up to
 * version 3 during construction, before any caller can use the connection. After that it offers
 * thin wrappers for queries and writes. getInstance hands out one shared object per process. Every
 * wrapper first checks that a connection exists, so when opening failed the object can still be
 * used, but its writes do nothing and its queries return null.
 */
package com.garmefen.pubcloud.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class KndNodDatabase {
	// 数据库名称和当前版本号.
	private final static String DATABASE_NAME = "kingnod.db";
	private final static int DATABASE_VERSION = 3; // 本地数据库版本
	private static KndNodDatabase database = null;
	/**
	 * Stays null when opening throws; every method below tests for that before using it.
	 */
	public SQLiteDatabase mSQLiteDatabase;
		
	public KndNodDatabase(Context context) {
		try {
			// An SQLiteException here is swallowed, which leaves the field null and makes the
			// schema step below do nothing.
			mSQLiteDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		} catch(SQLiteException exception){}
		
		createOrUpgradeTable();
	}
	
		
	/** 
	 * 创建或更新数据库表
	 */
	public void createOrUpgradeTable() {
		if(mSQLiteDatabase != null) {
			// SQLite reports version 0 for a new database, so the loop runs steps 1, 2 and 3; a
			// database at 1 runs only 2 and 3, and one already at 3 skips the loop.
			int version = mSQLiteDatabase.getVersion();
			while(version < DATABASE_VERSION) {
				// The pre-increment makes each case number the version being reached, not the one
				// being left.
				switch(++version) {
				case 1:
					// The drops run first, so tables left over in an older layout are rebuilt by
					// the create statements instead of being kept by their if-not-exists guards.
					droupTable();
					createTable();
					break;
				case 2:
					break;
				// This step relies on the lately table made in step 1 and runs once, because the
				// stored version is 3 afterwards.
				case 3:
					// 最近使用表加入登录用户列
					mSQLiteDatabase.execSQL("ALTER TABLE [lately] ADD COLUMN [login_user] NVARCHAR");
					break;
				default:
					break;
				}
			}
			
			// This is written only after every step has finished, so if a step throws, the stored
			// version stays where it was and the steps run again at the next construction.
			mSQLiteDatabase.setVersion(DATABASE_VERSION);
		}
	}

	/**
	 * 删除表
	 */
	private void droupTable() {
		// The lately table is not in this list, so an existing one and its rows survive a rebuild;
		// chat_private_letter and topicInfo are dropped here but are not created again.
		String drop_userInfo = "drop table if exists userInfo;";
		String drop_roleInfos = "drop table if exists roleInfos;";
		String drop_mdatas = "drop table if exists mdatas;";
		String drop_fdatas = "drop table if exists fdatas;";
		String drop_commonInfos = "drop table if exists commonInfos;";
		String drop_chat_private_letter = "drop table if exists chat_private_letter;";
		String drop_topic_info = "drop table if exists topicInfo;";
		String drop_micro_logUA = "drop table if exists ua;";
		String drop_fileinfo = "drop table if exists FileInfo";
		String drop_exception = "drop table if exists exceptions";
		
		mSQLiteDatabase.execSQL(drop_userInfo);
		mSQLiteDatabase.execSQL(drop_roleInfos);
		mSQLiteDatabase.execSQL(drop_mdatas);
		mSQLiteDatabase.execSQL(drop_fdatas);
		mSQLiteDatabase.execSQL(drop_commonInfos);
		mSQLiteDatabase.execSQL(drop_chat_private_letter);
		mSQLiteDatabase.execSQL(drop_topic_info);
		mSQLiteDatabase.execSQL(drop_micro_logUA);
		mSQLiteDatabase.execSQL(drop_fileinfo);
		mSQLiteDatabase.execSQL(drop_exception);
	}

	/**
	 * 创建表
	 */
	private void createTable() {
		// Every statement is guarded by if not exists, so a table that is already there, such as
		// lately, keeps its current columns.
		String create_userInfo = "CREATE TABLE if not exists userInfo (id VARCHAR,"
				+ "uaccount VARCHAR COLLATE NOCASE,"
				+ "userId VARCHAR,"
				+ "usertype VARCHAR,"
				+ "fromSys VARCHAR,"
				+ "fullname VARCHAR,"
				+ "imgAddress VARCHAR,"
				+ "phone VARCHAR,"
				+ "telephone VARCHAR,"
				+ "email VARCHAR,"
				+ "signature VARCHAR,"
				+ "isme VARCHAR, catalog VARCHAR(10),"
				+ "deptid VARCHAR(30),"
				+ "dept_descr VARCHAR(30),"
				+ "name_ac VARCHAR(30),"
				+ "emplid VARCHAR(30),"
				+ "possition_descr VARCHAR(30),"
				+ "possition_nbr VARCHAR(30))";
		String create_roleInfos = "CREATE TABLE if not exists roleInfos (roleId VARCHAR,"
				+ "roleEnName VARCHAR,roleName VARCHAR,id VARCHAR);";
		String create_mdatas = "CREATE TABLE if not exists mdatas (mid VARCHAR,"
				+ "K1 VARCHAR,"
				+ "enmtitle VARCHAR,"
				+ "mtitle VARCHAR,"
				+ "moduleKey VARCHAR,"
				+ "micon VARCHAR,"
				+ "mversion VARCHAR,"
				+ "id VARCHAR,"
				+ "msort VARCHAR);";
		
		String create_fdatas = "CREATE TABLE if not exists fdatas (fid VARCHAR,"
				+ "zip VARCHAR,"
				+ "K2 VARCHAR,"
				+ "ftitle VARCHAR,"
				+ "zipver VARCHAR,"
				+ "ficon VARCHAR,"
				+ "enftitle VARCHAR,"
				+ "interfaceUrl VARCHAR,"
				+ "fversion VARCHAR,"
				+ "funckey VARCHAR,"
				+ "zipsize VARCHAR,"
				+ "mid VARCHAR,"
				+ "id VARCHAR,"
				+ "newmsg INTEGER,"
				+ "fstatus VARCHAR,"
				+ "fsort VARCHAR);";

		String create_comInfos = "CREATE TABLE if not exists commonInfos (commonInfoId INTEGER PRIMARY KEY autoincrement,"
				+ "funcIpAddress VARCHAR,"
				+ "zipVersion VARCHAR,"
				+ "zipAddress VARCHAR);";
		
		String micro_logUA = "CREATE TABLE if not exists ua (id INTEGER PRIMARY KEY autoincrement,"
				+ "name VARCHAR COLLATE NOCASE,"
				+ "pwd VARCHAR,"
				+ "isSavePwd VARCHAR);";
		
		String createfileinfo = "create table if not exists FileInfo(" +
				"uid Integer primary key autoincrement, " +
				"f_id varchar(50), " +
				"f_type varchar(10), " +
				"f_path varchar(1000000))";
		
		String create_exception = "CREATE TABLE if not exists exceptions (expId INTEGER PRIMARY KEY autoincrement,"
				+ "mfrom VARCHAR,"
				+ "level VARCHAR,"
				+ "msg VARCHAR,"
				+ "data VARCHAR,"
				+ "infile VARCHAR,"
				+ "inmethod VARCHAR,"
				+ "exptime VARCHAR);";
		
		String createLately = "CREATE TABLE if not exists lately (name VARCHAR,"
				+ "iconPath VARCHAR,"
				+ "clickNumber INTEGER ,"
				+ "funckey VARCHAR , "
				+ "interfaceUrl VARCHAR);";
		
		mSQLiteDatabase.execSQL(create_userInfo);
		mSQLiteDatabase.execSQL(create_roleInfos);
		mSQLiteDatabase.execSQL(create_mdatas);
		mSQLiteDatabase.execSQL(create_fdatas);
		mSQLiteDatabase.execSQL(create_comInfos);
		mSQLiteDatabase.execSQL(micro_logUA);
		mSQLiteDatabase.execSQL(createfileinfo);
		mSQLiteDatabase.execSQL(create_exception);
		mSQLiteDatabase.execSQL(createLately);
	}
	
	/**
	 * 获取数据库对象
	 */
	public static KndNodDatabase getInstance(Context context){
		// The first caller's context opens the database, and later calls get the same object
		// whatever context they pass; calling the public constructor directly opens a separate
		// connection.
		if(database == null){
			database = new KndNodDatabase(context);
		}
		
		return database;
	}
	
	/**
	 * 获取数据库
	 */
	public SQLiteDatabase getSQLiteDatabase(){
		return mSQLiteDatabase;
	}
	
	public Cursor rawQuery(String sql) {
		Cursor cursor = null;
		
		if(mSQLiteDatabase != null) {
			// Gives null when there is no connection; the caller has to check for that and close
			// the cursor it gets.
			cursor = mSQLiteDatabase.rawQuery(sql, null);
		}
		
		return cursor;
	}
		
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		Cursor cursor = null;
		
		if(mSQLiteDatabase != null) {
			// The selectionArgs fill the ? placeholders in sql in order.
			cursor = mSQLiteDatabase.rawQuery(sql, selectionArgs);
		}
		
		return cursor;
	}
	
	public void execSQL(String sql) {
		if(mSQLiteDatabase != null) {
			mSQLiteDatabase.execSQL(sql);
		}
	}
		
	public void insert(String table, ContentValues values) {
		if(mSQLiteDatabase != null) {
			// The results of insert, delete and update are dropped, so callers get neither row ids
			// nor counts through these wrappers.
			mSQLiteDatabase.insert(table, null, values);
		}
	}
		
	public void delete(String table, String whereClause, String[] whereArgs) {
		if(mSQLiteDatabase != null) {
			mSQLiteDatabase.delete(table, whereClause, whereArgs);
		}
	}
	
	public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		if(mSQLiteDatabase != null) {
			mSQLiteDatabase.update(table, values, whereClause, whereArgs);
		}
	}
	
	public void close() {
		if(mSQLiteDatabase != null) {
			// The field and the cached instance both stay set, so getInstance keeps returning this
			// object after it is closed.
			mSQLiteDatabase.close();
		}
	}
}

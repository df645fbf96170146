/*
 * Opens the SQLite file XButterfly.db at schema version 1 and, when the file is first created,
 * makes the xdownload and user tables. onUpgrade does nothing, so raising the version alters no
 * table.
 */
package com.dordador.games.butterfly.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordador.games.butterfly.tool.LogHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "XButterfly.db";
	private static final int DATABASE_VERSION = 1;
	
	private static final String TABLE_DOWNLOAD = "xdownload";
	private static final String TABLE_USER = "user";
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogHelper.D.d();
		String download = 
						"CREATE TABLE IF NOT EXISTS " +
						TABLE_DOWNLOAD +
						"(id integer primary key autoincrement, download_url varchar(100), thread_id INTEGER, download_pos INTEGER)";
		db.execSQL(download);
		String user = "CREATE TABLE IF NOT EXISTS "+
		 TABLE_USER+
		 " ( user_id, user_pwd, token, expire_time, sina_id, sina_pwd,qq_id,qq_pwd )"; 
		db.execSQL(user);
		
		LogHelper.D.d("all table careated");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}

/*
 * Keeps, per download URL, the byte position each download thread has reached, in the xdownload
 * table, so a download can resume where each thread stopped. getData reads a URL's positions as a
 * thread_id to position map. insert(url, map) replaces every row for that URL, update rewrites the
 * positions of rows that already exist, and delete drops the URL's rows. Each method opens its own
 * database and closes it in a finally block. update changes nothing for a thread without a row, so
 * insert(url, map) has to record the threads first.
 */
package com.dordador.games.butterfly.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * 对应xdownload表, the download position of every thread of a download
 *
 */
public class TBLxdownload extends TBL{

	public TBLxdownload(Context context)
	{
		super(context,"xdownload","id");
	}

	@Override
	public void initCols() {
		// Clearing first means a repeated call leaves one copy of each column name, not
		// duplicates.
		columns.clear();
		columns.add("id");
		columns.add("download_url");
		columns.add("thread_id");
		columns.add("download_pos");
	}

	@Override
	public void insert(Map<String, String> map)
	{
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try
		{
			// id is not given here, so its value is left to the table's own definition.
			String sql = "insert into " + tableName + " (download_url, thread_id, download_pos) values ( ?, ?, ? ) ";
			db.execSQL(sql, new String[]{map.get("download_url"), map.get("thread_id"), map.get("download_pos")});
		}
		finally {
			db.close();
		}
	}

	/**
	 * @param url the download url
	 * @return thread_id -> download_pos, empty when nothing is recorded
	 */
	public Map<Integer, Integer> getData(String url)
	{
		Map<Integer, Integer> ret = new HashMap<Integer, Integer>();
		SQLiteDatabase db = openHelper.getReadableDatabase();
		try
		{
			String sql = "select thread_id, download_pos from " + tableName + " where download_url = ?";
			Cursor c = db.rawQuery(sql, new String[]{url});
			while (c.moveToNext())
			{
				// If a URL had two rows for one thread_id, the later row read would overwrite the
				// earlier one in the map.
				ret.put(c.getInt(0), c.getInt(1));
			}
			c.close();
		}
		finally {
			db.close();
		}
		return ret;
	}

	/**
	 * records the position of every thread of url (replaces an older record)
	 */
	public void insert(String url, Map<Integer, Integer> map)
	{
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			// The old rows go first, so a thread missing from the new map does not keep a stale
			// row: an old record for threads 0 to 2 replaced with a map of 0 and 1 leaves no row
			// for thread 2.
			db.execSQL("delete from " + tableName + " where download_url = ?", new String[]{url});
			String sql = "insert into " + tableName + " (download_url, thread_id, download_pos) values ( ?, ?, ? ) ";
			for (Map.Entry<Integer, Integer> entry : map.entrySet())
			{
				db.execSQL(sql, new Object[]{url, entry.getKey(), entry.getValue()});
			}
			// Without this mark, endTransaction rolls back, so the delete and all the inserts are
			// either kept together or all undone.
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			db.close();
		}
	}

	public void update(String url, Map<Integer, Integer> map)
	{
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			String sql = "update " + tableName + " set download_pos = ? where download_url = ? and thread_id = ?";
			for (Map.Entry<Integer, Integer> entry : map.entrySet())
			{
				db.execSQL(sql, new Object[]{entry.getValue(), url, entry.getKey()});
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			db.close();
		}
	}

	public void delete(String url)
	{
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try
		{
			String sql = "delete from " + tableName + " where download_url = ?";
			db.execSQL(sql, new String[]{url});
		}
		finally {
			db.close();
		}
	}
}

/*
 * Stores search words in search_history (ID, word) and lists them newest first by ID. Words are
 * written through insert(String). The Map form only prints a stack trace and writes nothing.
 */
package com.dordador.games.butterfly.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordador.games.butterfly.start.MainBtf;

import java.util.Map;
import java.util.Vector;

/**
 * 对应search_history表, 搜索关键词
 *
 */
public class TBLsearch_history extends TBL{

	public TBLsearch_history() 
	{
		super(MainBtf.getInstance().getApplicationContext(),"search_history","ID");

	}

	@Override
	public void initCols() {
		columns.clear();
		columns.add("ID");
		columns.add("word");
		
	}

	@Override
	public void insert(Map<String, String> map) 
	{
		try {
			// The exception is created and caught at once, only so that a stack trace is printed.
			throw new Exception("");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 插入word
	 * @param word 搜索key
	 */
	public void insert(String word) 
	{
		// Null or empty words return before any database handle is opened.
		if (word == null||word.equals(""))
		{
			return;
		}
		SQLiteDatabase db = openHelper.getWritableDatabase();
	    try
	    {
			// Only word is given, so ID is left to the database.
			String sql = "insert into " + tableName + " (\"word\")  values ( ? ) ";
			db.execSQL(sql, new String[]{word});
	    }
	    finally {
			db.close();
		}
	}
	
	/**
	 * 获取所有搜索过的key
	 */
	public Vector<String> selectWords() 
	{
		Vector<String> ret = new Vector<String>();
		SQLiteDatabase db = openHelper.getReadableDatabase();
		// Descending ID lists the most recently inserted words first.
		String sql = "select * from " + tableName + " order by ID DESC";
		Cursor c = db.rawQuery(sql,null);
		while(c!=null)
		{
			if(c.moveToNext())
			{
				// Column 1 is word, following the initCols order.
				ret.add(c.getString(1));
			}
			else break;
		}
		c.close();
		db.close();
		return ret;
	}

}

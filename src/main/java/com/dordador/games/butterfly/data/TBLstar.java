/*
 * Stores a star rating per butterfly in the star table and reads ratings back. insert binds
 * butterfly_id and star_val in that order. The select override returns only rows whose user_id is
 * the literal "sample_user", as maps keyed 0, 1, 2… in cursor order, or null when there are none.
 * Each method opens its own database handle and closes it.
 */
package com.dordador.games.butterfly.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * @desc: butterfly_id为蝶ID, star_val为对应蝶的星级
 * @usage: 存储蝶ID对应的星级, 本地存储
 */
public class TBLstar extends TBL{

	public TBLstar()
	{
		super(MainBtf.getInstance(),"star","user_id");
	}

	@Override
	public void initCols() 
	{
		columns.clear();
		columns.add("butterfly_id");
		columns.add("star_val");
	}
	
	@Override
	public void insert(Map<String, String> map) {
		
		SQLiteDatabase db = openHelper.getWritableDatabase();
        try
        {
        	Map<String, String> sets = map;
        	// Two slots, one per listed column: index 0 is butterfly_id and index 1 is star_val.
        	String[] values = new String[columns.size()];
        	
        	if(sets.containsKey("butterfly_id"))
        		values[0] = sets.get("butterfly_id");
        	else
        		values[0] = "no set";
        	if(sets.containsKey("star_val"))
        		values[1] = sets.get("star_val");
        	else
        		values[1] = "no set";
        	
        	// With no column list, the values bind to the table's columns by position.
        	String insert = "insert into " + tableName + " values "+ "(?,?)";
        	LogHelper.D.d(insert + values.toString());
			db.execSQL(insert, values);
        }
        finally {
			db.close();
		}
	}
	
	@Override
	public Map<Integer,HashMap<String,String>> select()
	{
		Map<Integer, HashMap<String,String>> ret = new HashMap<Integer, HashMap<String,String>>();
		Vector<String> cols = columns;
		SQLiteDatabase db = openHelper.getReadableDatabase();
		try
		{
			String select = "SELECT * FROM " + tableName + " where user_id = \"sample_user\"";
			Cursor c = db.rawQuery(select, null);
			int count = 0;
			// One map is reused for every row: it is cleared per row and cloned before storing, so
			// each stored entry keeps its own values.
			HashMap<String, String> result = new HashMap<String, String>();
			while(c!=null)
			{
				if(c.moveToNext())
				{
					result.clear();
					int sze = cols.size();
					// Reads the first columns.size() columns of each row by position and names
					// them from the columns list.
					for (int i = 0; i < sze; i++) {
						
						result.put(columns.get(i), c.getString(i) );
					}
					ret.put(count++, (HashMap<String, String>)result.clone());
				}
				else break;
			}
			c.close();
			db.close();
			return  ret.size()== 0? null: ret;
		}catch (Exception e) {
			// On failure, the database is closed and null is returned.
			db.close();
			e.printStackTrace();
			return null;
		}
	}

}

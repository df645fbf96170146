/*
 * Maps the templates table, keyed by _id, to BtfBean objects holding name, latin name, family from
 * class_name, and area. The eleven names added in initCols fix both the positional mapping used by
 * the inherited selects and the order of values in insert.
 */
package com.dordador.games.butterfly.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordador.games.butterfly.start.MainBtf;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class TBLbtfBasicInfo extends TBL {

	public TBLbtfBasicInfo() {

		super(MainBtf.getInstance().getApplicationContext(),"templates","_id");
		
	}
	public void initCols() {
		columns.clear();
		// This order must match the table's column order, since rows are read and inserted by
		// position.
		columns.add("_id");				columns.add("class_id");		columns.add("name");			columns.add("latin_name");		columns.add("description");		
		columns.add("published");		columns.add("created_at");		columns.add("updated_at");		columns.add("is_done");			columns.add("class_name");		
		columns.add("area");			
	}

	public void insert(Map<String,String> map) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try{
			Map<String,String> sets = map;
			final String[] values = new String[columns.size()];

			int idx=0;
			for(String cname : columns){				
					if(sets.containsKey(cname))						
						values[idx] = sets.get(cname);
					else
						values[idx] = "no set";
				idx++;
			}
			// Eleven placeholders, one for each entry in columns; a new column needs one more ?
			// here.
			String insert = "insert into "+tableName+" values (?,?,?,?,?,?,?,?,?,?,?)";
			db.execSQL(insert, (Object[])values );
		
		
		}finally{
			db.close();
		}
	}
	public BtfBean getByID(final String id){
		// id must be a decimal integer, or Integer.parseInt throws NumberFormatException.
		return getByID(Integer.parseInt(id));
	}
	public BtfBean getByID(int id){
		BtfBean ret = new BtfBean();
		Map<Integer,HashMap<String,String>> result = select("_id", id+"");
		if(result == null)
			ret = null;
		else{
		// Only the first matching row, key 0, is used; a null result from select gives a null
		// bean.
		HashMap<String,String> bi = result.get(0);
			ret.no = bi.get("_id");
			ret.family = bi.get("class_name");
			ret.latin_name = bi.get("latin_name");
			ret.name = bi.get("name");
			ret.area = bi.get("area");
		}
		return ret;
		
	}
	/**
	 * 
	 * @param bbs
	 */
	public void getAll(Vector<BtfBean> bbs){
		// A blank bean goes in before any row, so the bean for the first row sits one position
		// after it.
		bbs.add(new BtfBean());
		SQLiteDatabase db = openHelper.getReadableDatabase();				
		try{
			String select = "SELECT * FROM "+tableName;
			Cursor c = db.rawQuery(select, null);
			while( c!=null && c.moveToNext()){					
					BtfBean tmpbn = new BtfBean();
					// indexOf turns a column name into a cursor position, which is correct only
					// while initCols matches the table's column order.
					tmpbn.no =				c.getString(columns.indexOf("_id"));
					tmpbn.family =		c.getString(columns.indexOf("class_name"));
					tmpbn.latin_name =				c.getString(columns.indexOf("latin_name"));
					tmpbn.name =			c.getString(columns.indexOf("name"));
					tmpbn.area =				c.getString(columns.indexOf("area"));
					bbs.add(tmpbn);
				}
		c.close();
		db.close();
		}catch (Exception e) {
			db.close();
			e.printStackTrace();
		}
	}
}

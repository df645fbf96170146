/*
 * Reads and writes capture records in the "instances" table and turns rows into BtfInfo objects.
 * getLast and selectForCollection both build a WHERE clause from column names, checking each name
 * with isContain first. getLast returns only the newest matching row. selectForCollection walks
 * matches oldest first and folds rows with the same template_id into one entry with running
 * counts. insert binds fifteen values in column order, leaving _id out. Every method opens its own
 * database handle and closes it before returning.
 */
package com.dordador.games.butterfly.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordador.games.butterfly.game.BtfInfo;
import com.dordador.games.butterfly.game.GameBook;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

import java.util.Map;
import java.util.Vector;

public class TBLcaught extends TBL{

	public TBLcaught() 
	{
		super(MainBtf.getInstance(),"instances","user_id");
		
	}
	

	@Override
	public void initCols() {
		// Clearing first keeps the list at these sixteen names if initCols runs again. The
		// getString indexes used below line up with this order: 2 template_id, 4 name, 5
		// latin_name, 9 created_at, 14 caught_area, 15 saw.
		columns.clear();
		columns.add("_id");
		columns.add("user_id");
		columns.add("template_id");
		columns.add("class_id");
		columns.add("name");
		columns.add("latin_name");
		columns.add("description");
		columns.add("released");
		columns.add("released_at");
		columns.add("created_at");
		columns.add("updated_at");
		columns.add("class_name");
		columns.add("latitude");
		columns.add("longitude");
		columns.add("caught_area");
		columns.add("saw");
	}

	/**
	 * 获取指定条件的最新数据
	 * @return 返回BtfInfo对象
	 */
	public BtfInfo getLast(String[] key,String[] val)
	{
		BtfInfo ret = null;
		SQLiteDatabase db = openHelper.getReadableDatabase();
		// Each key adds " k = ?and", and the final three characters "and" are then cut off. For
		// example, {"user_id","template_id"} gives "  user_id = ?and template_id = ? ". val must
		// hold one value per key, in the same order. An empty key array makes substring throw
		// here, before the try.
		String keys = " ";
		for (String k:key)
		{
			// Column names are spliced into the SQL text, so each one must be a known column. An
			// unknown name closes the handle and returns null.
			if(!isContain(k))
			{
				db.close();
				return null;
			}
			keys += " "+k+" = ?" + "and";
		}
		keys = keys.substring(0,keys.length()-3)  + " ";
		// Rows whose updated_at holds the text 'null' are left out.
		keys += "and updated_at != 'null' ";
		Cursor c = null;
		try
		{
			// Descending _id puts the newest row first, and only that row is read.
			String select = "SELECT * FROM " + tableName + " WHERE "+ keys + " ORDER BY \"_id\"  DESC";
			c = db.rawQuery(select, val);
			GameBook.sf.fillBbs();
			if(c!=null)
			{
				if(c.moveToNext())
				{
					BtfInfo result = new BtfInfo();
					// A single row always reports count 1, new_count 1 and image_state 2.
					result.count = 1;
					result.no = c.getString(2);
			        result.date = c.getString(9);
					result.name = c.getString(4);
					result.ename = c.getString(5);
					result.new_count = 1;
					result.image_state = 2;
					// template_id is parsed as an int to index bbs, after fillBbs has run. A
					// non-numeric id throws, which the catch turns into null.
					result.area = GameBook.sf.bbs.get(Integer.parseInt(result.no)).area;
					result.caugthArea = c.getString(14);
					// saw is true only when the column holds exactly "true". Null or any other
					// text gives false.
					if(c.getString(15) == null)
					{
						result.saw = false;
					}
					else if(c.getString(15).equals("true"))
						result.saw = true;
					else
						result.saw = false;
					ret = result;
				}
			}
			c.close();
			db.close();
			return ret;
		}catch (Exception e) {
			// On any failure, the cursor (if opened) and the database are closed and null is
			// returned.
			if (c != null) c.close();
			db.close();
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 查找满足条件的蝶, 有重复的蝶: template_id相同的算为同一个蝶(由捕获收集界面要求)
	 * @param key 要查找的列键
	 * @param val 对应的值
	 * @return 返回收集表中需要显示的蝶列表
	 */
	public Vector<BtfInfo> selectForCollection(String[] key, String[] val)
	{
		Vector<BtfInfo> ret = new Vector<BtfInfo>();
		SQLiteDatabase db = openHelper.getReadableDatabase();
		// The WHERE clause is built the same way as in getLast, but without the updated_at filter.
		String keys = " ";
		for (String k:key)
		{
			if(!isContain(k))
			{
				db.close();
				return null;
			}
			keys += " "+k+" = "+"?" + "and";
		}
		keys = keys.substring(0,keys.length()-3)  + " ";
		Cursor c = null;
		try
		{
			// Ascending _id means later captures come after earlier ones, so their date and saw
			// overwrite the merged entry.
			String select = "SELECT * FROM " + tableName + " WHERE "+ keys + " ORDER BY \"_id\"  ASC";
			c = db.rawQuery(select, val);
			// This runs parallel to ret: entry i holds the template_id of ret.get(i), so indexOf
			// finds the entry to merge into.
			Vector<String> template_id = new Vector<String>();
			GameBook.sf.fillBbs();
			while(c!=null)
			{
				if(c.moveToNext())
				{
					
					BtfInfo result = new BtfInfo();
					result.count = 1;
					result.no = c.getString(2);      //编号
					result.date = c.getString(9);    //日期
					result.name = c.getString(5);    //拉丁语名
					result.ename = c.getString(5);   //英文名
					result.new_count = 1;
					result.image_state = 2;
					result.area = GameBook.sf.bbs.get(Integer.parseInt(result.no)).area; //区域
					result.caugthArea = c.getString(14);  //捕获地区
					if(c.getString(15)==null)
					{
						result.saw = false;
					}
					else if(c.getString(15).equals("true"))
						result.saw = true;   //是否看过捕获视频
					else
						result.saw = false;
					
					// 相同蝶在template_id去重
					String template = c.getString(2);
					// Example: rows with template ids 7, 7, 9 give two entries. The first is 7
					// with count and new_count 2 and the date of the second row; the second is 9
					// with count 1.
					int ti = template_id.indexOf(template);
					if(ti>-1)
					{
						ret.get(ti).count += 1;
						ret.get(ti).new_count += 1;
						ret.get(ti).date = result.date;
						ret.get(ti).saw = result.saw;
					}
					else
					{
						template_id.add(template);
						ret.add(result);
					}
				}
				else break;
			}
			c.close();
			db.close();
			// When no rows match, the result is null rather than an empty vector.
			return ret.size()== 0? null: ret;
		}catch (Exception e) {
			if (c != null) c.close();
			db.close();
			e.printStackTrace();
			return null;
		}
	
	}
	
	
	@Override
	public void insert(Map<String, String> map) {
		
		SQLiteDatabase db = openHelper.getWritableDatabase();
        try
        {
        	Map<String, String> sets = map;
        	// One slot fewer than columns, because _id is not written. values[i] belongs to
        	// columns.get(i + 1).
        	String[] values = new String[columns.size()-1];
        	
        	// Each key missing from the map gets the text "no set", or "not set" for latin_name
        	// and description.
        	if(sets.containsKey("user_id"))
        		values[0] = sets.get("user_id");
        	else
        		values[0] = "no set";
        							
        	if(sets.containsKey("template_id"))
        		values[1] = sets.get("template_id");
        	else
        		values[1] = "no set";
        	
        	if(sets.containsKey("class_id"))
        		values[2] = sets.get("class_id");
        	else
        		values[2] = "no set";
        	
        	if(sets.containsKey("name"))
        		values[3] = sets.get("name");
        	else
        		values[3] = "no set";
        							
        	if(sets.containsKey("latin_name"))
        		values[4] = sets.get("latin_name");
        	else
        		values[4] = "not set";
        							
        	if(sets.containsKey("description"))
        		values[5] = sets.get("description");
        	else
        		values[5] = "not set";
        	if(sets.containsKey("released"))
        		values[6] = sets.get("released");
        	else
        		values[6] = "no set";
        				
        							
        	if(sets.containsKey("released_at"))
        		values[7] = sets.get("released_at");
        	else
        		values[7] = "no set";
        							
        	if(sets.containsKey("created_at"))
        		values[8] = sets.get("created_at");
        	else
        		values[8] = "no set";
        							
        	if(sets.containsKey("updated_at"))
        		values[9] = sets.get("updated_at");
        	else
        		values[9] = "no set";
        							
        	if(sets.containsKey("class_name"))
        		values[10] = sets.get("class_name");
        	else
        		values[10] = "no set";
        							
        	if(sets.containsKey("latitude"))
        		values[11] = sets.get("latitude");
        								
        	else
        		values[11] = "no set";
        				
        	if(sets.containsKey("longitude"))
        		values[12] = sets.get("longitude");
        	else
        		values[12] = "no set";
        		
        	if(sets.containsKey("caught_area"))
        		values[13] = sets.get("caught_area");
        	else
        		values[13] = "no set";
        	
        	if(sets.containsKey("saw"))
        		values[14] = sets.get("saw");
        	else
        		values[14] = "no set";
        	
        	// The explicit column list lets the database fill _id itself.
        	String insert = "insert into " + tableName + 
        			"(\"user_id\",\"template_id\",\"class_id\",\"name\",\"latin_name\",\"description\",\"released\",\"released_at\",\"created_at\",\"updated_at\",\"class_name\",\"latitude\",\"longitude\",\"caught_area\",\"saw\") values "
        			+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        	LogHelper.D.d(insert + values.toString());
			db.execSQL(insert, values);

        }
        finally {
			// The handle is closed even when execSQL throws. The exception still reaches the
			// caller.
			db.close();
		}
	}

}

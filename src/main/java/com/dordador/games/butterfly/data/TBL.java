/*
 * Gives each table class a column list and generic SQLite reads and writes built from it. A
 * subclass fills columns in initCols, which the constructor calls. The list must follow the
 * table's column order, because each SELECT * row is mapped by position: the value at index i is
 * stored under columns.get(i). Each select overload opens a readable database, collects rows into
 * a map keyed 0, 1, 2 in cursor order, closes the database, and returns null instead of an empty
 * map.
 */
package com.dordador.games.butterfly.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordador.games.butterfly.tool.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class TBL {
	protected DBHelper openHelper;
	protected Vector<String> columns = new Vector<String>();
	protected String tableName = "";
	protected String commonKey = "";
	/**
	 * 子类要完成的工作
	 */
	public abstract void initCols();
	/**
	 * 插入数据
	 * @param map
	 */
	public abstract void insert(Map<String,String> map);
	public TBL(Context context,String name,String commonkey)
	{
		// Bad input only prints a stack trace; construction goes on with the given name and key.
		if(name == null || commonkey == null || "".equals(name) || "".equals(commonkey)){
			try {
				throw new Exception("err input");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		tableName = name;
		commonKey = commonkey;
		openHelper = new DBHelper(context);
		// Runs inside the superclass constructor, so the subclass's own field initializers and
		// constructor body have not run yet; columns is ready because it belongs to this class.
		initCols();
	}
	/**
	 * 对应表Table判断是否有这个字段
	 * @param key 要检测的字段
	 * @return true:存在
	 * 		   false:不存在
	 */
	public boolean isContain(String key){
		return columns.contains(key);
	}
	/**
	 * 根据key和value查询多条数据
	 * @param key 查询条件
	 * @param value 查询的值
	 * @return null one or more
	 */
	public Map<Integer,HashMap<String,String>> select(String key, String value){
		Map<Integer,HashMap<String,String>> ret = new HashMap<Integer,HashMap<String,String>>();

		final Vector<String> cols = columns;

		SQLiteDatabase db = openHelper.getReadableDatabase();
		
		try{
			
			String select = "SELECT * FROM "+tableName+" WHERE "+key+" = ?";
			
			// Only names found in columns are put into the SQL text; any other key returns null
			// without a query.
			if(isContain(key)){
				Cursor c=null;
					c = db.rawQuery(select, new String[]{value});
				int count =0;
				HashMap<String,String> result= new HashMap<String,String>();
				long outs = System.currentTimeMillis();
				while( c!=null){
					long cmoves = System.currentTimeMillis();
					
					if(!c.moveToNext())
						break;
					long cmovee = System.currentTimeMillis();
					LogHelper.D.d("cmove use:"+(cmovee - cmoves));
					long start = System.currentTimeMillis();
						
					// One map is reused for every row and a clone is stored, so each entry of ret
					// holds its own copy.
					result.clear();
					for(int idx=0;idx<cols.size();idx++){						
						result.put(columns.get(idx), c.getString(idx));	
					}
					
					ret.put(count++, (HashMap<String, String>) result.clone());
					long start1 = System.currentTimeMillis();
					LogHelper.D.d("use 1:"+(start1 - start));
				}	
				long oute = System.currentTimeMillis();
				LogHelper.D.d("use2:"+(oute - outs));
				c.close();
			}else{
				db.close();;
				return null;
			}
		}catch (Exception e) {
			db.close();
			e.printStackTrace();
			return null;
		}
		db.close();
		// No matching row gives null, never an empty map, so callers test for null.
		if(ret.size() == 0)
			return null;
		return ret;  
	}
	 /**
	  * 查询表所有信息
	  * @return
	  */
	public Map<Integer,HashMap<String,String>> select(){
		Map<Integer,HashMap<String,String>> ret = new HashMap<Integer,HashMap<String,String>>();

		final Vector<String> cols = columns;

		SQLiteDatabase db = openHelper.getReadableDatabase();
		
		try{
			
			String select = "SELECT * FROM "+tableName;
		

			Cursor c = db.rawQuery(select, null);
			
					int count =0;
					HashMap<String,String> result= new HashMap<String,String>();
					while( c!=null && c.moveToNext()){					
						
						result.clear();
						for(int idx=0;idx<cols.size();idx++){						
							result.put(columns.get(idx), c.getString(idx));						
						}
						
						ret.put(count++, (HashMap<String, String>) result.clone());				
					}										
					c.close();
				
			 
		}catch (Exception e) {
			db.close();
			e.printStackTrace();
			return null;
		}
		db.close();
		if(ret.size() == 0)
			return null;
		return ret;  
	}
	/**
	 * query is appended after the table name as given, for example "WHERE area = 'x' ORDER BY
	 * _id", and has to bring its own WHERE keyword.
	 */
	public Map<Integer,HashMap<String,String>> select(String query){
		Map<Integer,HashMap<String,String>> ret = new HashMap<Integer,HashMap<String,String>>();

		final Vector<String> cols = columns;

		SQLiteDatabase db = openHelper.getReadableDatabase();
		
		try{
			
			String select = "SELECT * FROM "+tableName+" "+query;
		

			Cursor c = db.rawQuery(select, null);
			
					int count =0;
					HashMap<String,String> result= new HashMap<String,String>();
					while( c!=null && c.moveToNext()){					
						
						result.clear();
						for(int idx=0;idx<cols.size();idx++){						
							result.put(columns.get(idx), c.getString(idx));						
						}
						
						ret.put(count++, (HashMap<String, String>) result.clone());				
					}										
					c.close();
				
			 
		}catch (Exception e) {
			db.close();
			e.printStackTrace();
			return null;
		}
		db.close();
		if(ret.size() == 0)
			return null;
		return ret;  
	}
	public void filter(Vector<HashMap<String,String>> val){
		
	}
	/**
	 * get database count
	 * @return count
	 */
	public int getTotalCount(){
		int ret=0;
		SQLiteDatabase db = openHelper.getReadableDatabase();
		// COUNT() with no argument counts every row; an empty table gives 0.
		String sql = "SELECT COUNT() FROM "+tableName;
		Cursor c = db.rawQuery(sql,null);
		if( c!=null && c.moveToNext()){
			ret = c.getInt(0);
		}
		c.close();
		db.close();
		return ret;
	}
	/**
	 * key and value pair up by position; every key must be in columns, or null is returned before
	 * any query.
	 */
	public Map<Integer,HashMap<String,String>> select(String[] key, String[] value){
		Map<Integer,HashMap<String,String>> ret = new HashMap<Integer,HashMap<String,String>>();
		final Vector<String> cols = columns;
		SQLiteDatabase db = openHelper.getReadableDatabase();
		String keys = " ";
		for(String k : key){
			if(!isContain(k)){
				db.close();
				return null;				
			}
			keys+=" "+k+" = ?"+"and";
		}
		// Drops the trailing "and" of the last term; for keys a and b the clause becomes "  a =
		// ?and b = ? ".
		keys = keys.substring(0, keys.length()-3);
		keys+=" ";
		try{
			
			String select = "SELECT * FROM "+tableName+" WHERE "+keys;
		

			Cursor c = db.rawQuery(select, value);
			
			int count =0;
			HashMap<String,String> result= new HashMap<String,String>();
			while( c!=null && c.moveToNext()){					
				result.clear();
				for(int idx=0;idx<cols.size();idx++){						
					result.put(columns.get(idx), c.getString(idx));						
				}
				
				ret.put(count++, (HashMap<String, String>) result.clone());				
			}										
			c.close();
				
			 
		}catch (Exception e) {
			db.close();
			e.printStackTrace();
			return null;
		}
		db.close();
		if(ret.size() == 0)
			return null;
		return ret;  
	}
	/**
	 * update data
	 * @param key 需要update的表字段名称
	 * @param value 字段的新值
	 * @param user_id where commonKey = ?
	 * @return 更新是否成功
	 */
	public boolean update(String key, String value, String user_id){
		boolean ret=false;
		// The existence check filters on the column named user_id, so it only passes for tables
		// whose columns contain user_id and that have a matching row; the UPDATE itself matches on
		// commonKey.
		if(select("user_id", user_id) == null)
			return ret;
		if(!isContain(key))
			return ret;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// ret becomes true only if execSQL returns without throwing, and the transaction is
		// committed only in that case.
		db.beginTransaction();
		try{				
				String update = "UPDATE "+tableName+" SET "+key+" = ? WHERE "+commonKey+" = ? ";
				db.execSQL(update, new String[]{value,user_id});
				
				db.setTransactionSuccessful();
				ret = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		db.close();
		return ret;
	}
	/**
	 * update data
	 * @param key 需要update的表字段名称
	 * @param value 字段的新值
	 * @param user_id where commonKey = ?
	 * @param condition 除了userid以外的附加条件
	 * @return  更新是否成功
	 */
	public boolean update(String key, String value, String user_id,String condition){
		boolean ret=false;
		if(select("user_id", user_id) == null)
			return ret;
		if(!isContain(key))
			return ret;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try{				
				// condition follows the commonKey test directly, so it must start with its own
				// operator, for example " AND is_done = 1".
				String update = "UPDATE "+tableName+" SET "+key+" = ? WHERE "+commonKey+" = ? "+ condition;
				db.execSQL(update, new String[]{value,user_id});
				
				db.setTransactionSuccessful();
				ret = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		db.close();
		return ret;
	}
	/**
	 * delete data
	 * @param key table fild
	 * @param value where key = ?
	 * @return false
	 */
	public boolean delete(String key, String value){		
		boolean ret=false;
		// If no row matches key and value, or key is not in columns, no DELETE is issued.
		if(select(key, value) == null) return ret;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String delete = "delete from "+tableName+" where "+key+"=?";
		Object[] deleteArgs={value};
		db.execSQL(delete, deleteArgs);
		db.close();
		return ret;
	}
}

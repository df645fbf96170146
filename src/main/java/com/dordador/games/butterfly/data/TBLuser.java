/*
 * Models the user table. Each row holds a user id, password, token, expiry time, Sina and QQ ids
 * and passwords, and the remember-password and auto-login flags. insert writes one full row,
 * taking each value from the map or else the text "no set". UserStatus later treats that text as
 * "never set" for expire_time. The no-argument constructor uses the application context with table
 * "user" and key "user_id". The other constructor lets callers such as TESTtable pass these values
 * themselves.
 */
package com.dordador.games.butterfly.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dordador.games.butterfly.start.MainBtf;

import java.util.Map;

/**
 * @desc 用户表
 *
 */
public class TBLuser extends TBL{

	public TBLuser()
	{
		this(MainBtf.getInstance().getApplicationContext(),"user","user_id");
	}
	public TBLuser(Context context,String tableName,String commonKey) {
		super(context, tableName, commonKey);
	}

	@Override
	public void initCols() {
		// The order of these ten names sets the slot each value takes in insert.
		columns.clear();
		columns.add("user_id");
		columns.add("user_pwd");
		columns.add("token");
		columns.add("expire_time");
		columns.add("sina_id");
		columns.add("sina_pwd");
		columns.add("qq_id");
		columns.add("qq_pwd");
		columns.add("remember_pwd");
		columns.add("auto_login");
		// 依次指定column1 , column2, column3, ......	
	}
	
	@Override
	public void insert(Map<String, String> map) {
		// The handle is closed in finally. An exception from execSQL still reaches the caller.
		SQLiteDatabase db = openHelper.getWritableDatabase();
        try
        {
        	Map<String, String> sets = map;
        	// Ten slots, where values[i] belongs to columns.get(i).
        	String[] values = new String[columns.size()];
        	if(sets.containsKey("user_id"))
        		values[0] = sets.get("user_id");
        	else
        		values[0] = "no set";
        	
        	if(sets.containsKey("user_pwd"))
        		values[1] = sets.get("user_pwd"); 
        	else
        		values[1] = "no set";
        		
        	if(sets.containsKey("token"))
        		values[2] = sets.get("token");
        	else
        		values[2] =  "no set";
        	
        	if(sets.containsKey("expire_time"))
        		values[3] = sets.get("expire_time");
        	else
        		values[3] = "no set";
        	
        	if(sets.containsKey("sina_id"))
        		values[4] = sets.get("sina_id");
        	else
        		values[4] = "no set";
        	
        	if(sets.containsKey("sina_pwd"))
        		values[5] = sets.get("sina_pwd");
        	else
        		values[5] = "no set";
        		
        	if(sets.containsKey("qq_id"))
        		values[6] = sets.get("qq_id");
        	else
        		values[6] = "no set";
        	
        	if(sets.containsKey("qq_pwd"))
        		values[7] = sets.get("qq_pwd");
        	else
        		values[7] = "no set";
        
        	if(sets.containsKey("remember_pwd"))
        		values[8] = sets.get("remember_pwd");
        	else
        		values[8] = "no set";
        	
        	if(sets.containsKey("auto_login"))
        		values[9] = sets.get("auto_login");
        	else
        		values[9] = "no set";
        		
        	// With no column list, the ten placeholders bind to the table's columns by position,
        	// so this order must follow the table's.
        	String insert = "insert into " + tableName + " values "+ "(?,?,?,?,?,?,?,?,?,?)";
			db.execSQL(insert, values);
        }
        finally {
			db.close();
		}
		
	}

}

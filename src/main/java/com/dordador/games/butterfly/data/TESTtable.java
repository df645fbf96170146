/*
 * Exercises TBLuser insert, update and delete on the user table, using the given Activity as
 * context. Each method builds its own TBLuser.
 */
package com.dordador.games.butterfly.data;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 *测试user表的增删改查
 */
public class TESTtable {

	Activity ac = null;
	public TESTtable(Activity ac) {
		this.ac = ac;
	}
	/***************************user表测试*****************************************/
	/**
	 * 用户表插入
	 */
	public void userInsert()
	{
		TBLuser tuser = new TBLuser(ac,"user","user_id");
		Map<String, String> val = new HashMap<String, String>();
		// Only user_id and user_pwd are set, so the other eight columns get "no set".
		val.put("user_id", "123");
		val.put("user_pwd", "456");
		tuser.insert(val);
	}
	
	/**
	 * 用户表更新
	 */
	public void userUpdate()
	{
		TBLuser tuser = new TBLuser(ac,"user","user_id");
		tuser.update("user_pwd", "qwerqwer", "123"); 
	}
	
	/**
	 * 用户表删除
	 */
	public void userDelete()
	{
		TBLuser tuser = new TBLuser(ac,"user","user_id");
		// Matches on the password written by userUpdate, so this follows userInsert and
		// userUpdate.
		tuser.delete("user_pwd", "qwerqwer");
	}
	

}

/*
 * Tracks the current user. The user id lives in the main activity's private SharedPreferences, and
 * per-user settings live in user-table rows keyed by that id. Getters read the row through
 * getCurrentData and take entry 0. Setters write single columns with tableUser.update, keyed by
 * the stored current user. login first makes the given id current, creating its row if it is
 * absent. It then calls nf.login and, on a non-null key, stores the password and the key. isLoged
 * is an in-memory flag only.
 */
package com.dordador.games.butterfly.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordador.games.butterfly.network.NetFunctions;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

import java.util.HashMap;
import java.util.Map;

public class UserStatus {

	public TBLuser tableUser = null;

	public SharedPreferences prefer = null;

	public MainBtf at = null;

	/**
	 * setExpireTime adds this to System.currentTimeMillis() to get the stored expire_time.
	 */
	public long expire = 3600L; // user过期时间(ms),用户多久不登录算过期

	public NetFunctions nf = null;

	/**
	 * Set by login and cleared by logout. It is not saved anywhere.
	 */
	public boolean isLoged = false;

	public UserStatus() {
		this.at = MainBtf.getInstance();
		prefer = at.getPreferences(Context.MODE_PRIVATE);
		this.tableUser = new TBLuser(at.getApplicationContext(), "user",
				"user_id");

		nf = new NetFunctions.Builder().build();
	}

	/**
	 * 获取sharedprefrence中当前user id
	 * 
	 * @return 返回用户名
	 */
	public String getCurrentUser() {
		// Returns the text "null" when no user has been set, and that text is then used as a
		// user_id in queries.
		String user = prefer.getString("current_user", "null");
		return user;
	}

	/**
	 * 根据当前user_id从数据库获取user密码
	 * 
	 * @return 用户user_pwd
	 */
	public String getCurrentUserPwd() {
		String pwd = "";
		try {
			// A null map leaves the result as the empty string. Any exception is printed and also
			// gives the empty string.
			if (getCurrentData() != null)
				pwd = getCurrentData().get(0).get("user_pwd");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pwd;
	}

	/**
	 * 通过user_id得到当前user data
	 * 
	 * @return 当前用户数据
	 * @throws Exception
	 */
	public Map<Integer, HashMap<String, String>> getCurrentData()
			throws Exception {
		String currentUser = getCurrentUser();
		LogHelper.D.d("currentUser:" + currentUser);
		// The query goes through at.GV._tableUser rather than the tableUser field.
		Map<Integer, HashMap<String, String>> data = at.GV._tableUser.select(
				"user_id", currentUser);
		return data;
	}

	/**
	 * 设置当前user id
	 * 
	 * @param user_id
	 */
	public void setCurrentUser(String user_id) {
		// The same id is stored under both current_user and current_user_uuid.
		prefer.edit().putString("current_user", user_id).commit();
		prefer.edit().putString("current_user_uuid", user_id).commit();
		// A user with no row gets a new one holding only user_id, with every other column "no
		// set".
		if (tableUser.select("user_id", user_id) == null) {
			Map<String, String> val = new HashMap<String, String>();
			val.put("user_id", user_id);
			tableUser.insert(val);
		}
		prefer.edit().commit();
	}

	/**
	 * 设置当前user passwd
	 * 
	 * @param user_pwd
	 */
	public void setCurrentUserPwd(String user_pwd) {
		prefer.edit().putString("current_user_pwd", user_pwd).commit();
		// Keyed by the stored current user, so setCurrentUser must have run first.
		tableUser.update("user_pwd", user_pwd, getCurrentUser());
		prefer.edit().commit();
	}

	/**
	 * 设置是否记住密码
	 * 
	 * @param isRem
	 * @param pwd
	 */
	public void setRememberPwd(boolean isRem, String pwd) 
	{
		String sets = true == isRem ? "true" : "false";
		// The fallback here is "default_user", unlike the "null" fallback in getCurrentUser.
		String user_id = prefer.getString("current_user", "default_user");
		tableUser.update("remember_pwd", sets, user_id);
		// The password is written only when remembering. Passing false leaves any stored password
		// in place.
		if (isRem) {
			tableUser.update("user_pwd", pwd, user_id);
		}
	}

	public void setSinaInfo(String id, String pwd) {
		String user_id = prefer.getString("current_user", "default_user");
		tableUser.update("sina_id", id, user_id);
		tableUser.update("sina_pwd", pwd, user_id);

	}

	public String[] getSinaInfo() {
		String[] ret = new String[2];
		try {
			if (getCurrentData() != null) {
				// If an exception is thrown, the unfilled slots stay null instead of "".
				ret[0] = getCurrentData().get(0).get("sina_id");
				ret[1] = getCurrentData().get(0).get("sina_pwd");
			} else {
				ret[0] = "";
				ret[1] = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	public void setResState(boolean isExist)
	{
		prefer.edit().putBoolean("res_state", isExist).commit();
	}
	
	public boolean getResState()
	{
		return prefer.getBoolean("res_state", false);
	}

	/**
	 * 当前用户是否记住密码
	 */
	public boolean isRememberPwd() {
		boolean ret = false;
		try {
			// With no row, the default "true" makes this return true. A null column value throws
			// in equals, and the catch returns false.
			String isRem = "true";
			if (getCurrentData() != null)
				isRem = getCurrentData().get(0).get("remember_pwd");
			if (isRem.equals("true"))
				ret = true;
			else
				ret = false;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public void setAutoLogin(boolean isAutoLogin) {
		String sets = true == isAutoLogin ? "true" : "false";
		String user_id = prefer.getString("current_user", "default_user");
		tableUser.update("auto_login", sets, user_id);

	}
	
	/**
	 * 从数据库中读取是否自动登录
	 */
	public boolean isAutoLogin() {
		boolean ret = false;
		try {
			// Same defaults as isRememberPwd: with no row, the result is true, and a null column
			// ends in false.
			String isAuto = "true";
			if (getCurrentData() != null)
				isAuto = getCurrentData().get(0).get("auto_login");

			if (isAuto.equals("true"))
				ret = true;
			else
				ret = false;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * 当前用户是否过期
	 */
	public boolean isExpire() {
		boolean ret = false;
		String currentUser = getCurrentUser();
		Map<Integer, HashMap<String, String>> data = at.GV._tableUser.select(
				"user_id", currentUser);
		// The "no set" placeholder from insert means no expiry was recorded, so the result is
		// false.
		if (data != null && !data.get(0).get("expire_time").equals("no set")) {

			long expire = Long.parseLong(data.get(0).get("expire_time"));
			long currTime = System.currentTimeMillis();
			// The same stored value is both subtracted and compared against. For example, stored
			// 1000 at time 2500 gives 1500 ≥ 1000, so the result is true.
			if ((currTime - expire) >= expire) {
				ret = true;
			}
		}
		return ret;

	}

	/**
	 * 设置当前用户过期时间point
	 */
	public void setExpireTime() {
		// For example, at time 1,000,000 this stores "1003600".
		String expire_time = "" + (this.expire + System.currentTimeMillis());
		tableUser.update("expire_time", expire_time, getCurrentUser());
	}

	/**
	 * 用户登录
	 * 
	 * @param user_id
	 *            用户id
	 * @param user_pwd
	 *            用户passwd
	 * @return true 用户登录成功
	 */
	public boolean login(String user_id, String user_pwd) {

		boolean ret = false;
		// The current user is switched before the network call, so it changes even when login
		// fails.
		setCurrentUser(user_id);
		
		String key = nf.login(user_id, user_pwd);
		// A null key means the login failed: nothing more is stored and the result is false.
		if (key != null) 
		{
			ret = true;
			isLoged = true;
			// 设置登录成功token->data/key
			setCurrentUserPwd(user_pwd);
			// The key is kept both in preferences and in the user row's token column.
			prefer.edit().putString("current_user_key", key).commit();// 记录uer对应user_key
			tableUser.update("token", key, user_id);
			prefer.edit().commit();
		}
		return ret;
	}

	/**
	 * 退出登录
	 */
	public void logout() {
		// Only the in-memory flag is cleared. Preferences and the user row keep their values.
		isLoged = false;
	}
}

/*
 * Wraps the game's HTTP calls to its back-end: obtaining and dropping an access token, searching,
 * catching, listing and releasing butterflies, password recovery, feedback, location lookup and
 * update checks, plus two connectivity tests. A NetFunctions built through Builder registers
 * itself as the shared instance returned by getInstance and also sets the static probe URL. login
 * stores the access token in key, and getBtfs, catchBtf and freeBtf send it as an Authorization
 * header, so login must succeed before those calls. Most methods block on the network and report
 * failure by returning null after printing the stack trace.
 */
package com.dordador.games.butterfly.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.game.CollectionView;
import com.dordador.games.butterfly.game.GameDes;
import com.dordador.games.butterfly.game.Login;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;
import com.dordador.games.butterfly.tool.Utils;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetFunctions {
	public static String urlLoc = "http://api.studio.example/location_based_services/locations/locate/";
	public static String urlUpdate = "http://api.studio.example//common/app_update/com.dordador.games.butterfly/4";
	public static String urlGetMine = "http://api.studio.example//butterfly/butterflies/my";
	public static String urlLogOut = "http://api.studio.example//accounts/oauth/tokens/";
	/**
	 * Static, yet assigned only by the constructor, so isHostConnectable uses the probe URL of the
	 * most recently built instance.
	 */
	public static String urlTestConnect;


	public String urlGetToken ;
	public String urlSearch;
	public String urlFree;
	public String urlCatch;
	public String urlFindPwd;
	public String urlFeedback;
	/**
	 * Starts from the service's default endpoints; each setter overrides one of them and returns
	 * the builder so the calls can be chained before build().
	 */
	public static class Builder {
		public String urlGetToken = "http://api.studio.example/accounts/oauth/token";
		public String urlSearch = "http://api.studio.example/butterfly/butterflies/search/";
		public String urlFree = "http://api.studio.example/butterfly/butterflies/release/";
		public String urlCatch = "http://api.studio.example/butterfly/butterflies/capture/";
		public String urlTestConnect = "http://api.studio.example/butterfly/butterflies/search/";
		public String urlFindPwd = "http://api.studio.example/accounts/recovery/";
		public String urlFeedback = "http://api.studio.example/common/feedbacks/";
		public Builder urlGetToken(String urlGetToken) {
			this.urlGetToken = urlGetToken;
			return this;
		}
		public Builder urlSearch(String urlSearch) {
			this.urlSearch = urlSearch;
			return this;
		}
		public Builder urlFree(String urlFree) {
			this.urlFree = urlFree;
			return this;
		}
		public Builder urlCatch(String urlCatch) {
			this.urlCatch = urlCatch;
			return this;
		}
		public Builder urlTestConnect(String urlTestConnect) {
			this.urlTestConnect = urlTestConnect;
			return this;
		}
		public Builder urlFindPwd(String urlFindPwd) {
			this.urlFindPwd = urlFindPwd;
			return this;
		}
		public Builder urlFeedback(String urlFeedback) {
			this.urlFeedback = urlFeedback;
			return this;
		}
		public NetFunctions build() {
			return new NetFunctions(this);
		}
	}

	/**
	 * Registers itself as the shared instance before copying the URLs, so each build replaces
	 * whatever getInstance returned earlier.
	 */
	public NetFunctions(Builder builder) {
		NetFunctions.sl = this;
		urlGetToken = builder.urlGetToken;
		urlSearch = builder.urlSearch;
		urlFree = builder.urlFree;
		urlCatch = builder.urlCatch;
		urlFindPwd = builder.urlFindPwd;
		urlFeedback = builder.urlFeedback;
		// connectivity probe searches at a fixed location
		urlTestConnect = builder.urlTestConnect + "/35.0,100.0";
	}

	/**
	 * Field initializers run before the constructor body, so this holds whatever
	 * MainBtf.getInstance() returned when the object was built.
	 */
	public MainBtf at = MainBtf.getInstance();

	public static NetFunctions sl;

	public String user;
	public String pwd;
	/**
	 * Access token set by a successful login; it is appended to urlLogOut and placed in the
	 * Authorization header of the authenticated requests.
	 */
	public String key;
	/**
	 * freeBtf appends this as the path segment of the release URL, so it must be assigned before
	 * that call.
	 */
	public String btf_id;
	public String id;
	public String id_key;

	/**
	 * Counts the host as reachable only when the probe search answers with a 2xx status; any other
	 * status or any exception yields false.
	 */
	public static boolean isHostConnectable() {
		HttpGet requestGet = new HttpGet(urlTestConnect);
		boolean ret = false;
		try {
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(requestGet);

			int status = httpResponse.getStatusLine().getStatusCode();

			if (200 <= status && status < 300)
				ret = true;
			else
				ret = false;
		} catch (SocketException e) {
			ret = false;
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The lock guards only the read; the result stays null until some Builder has built an
	 * instance.
	 */
	public static NetFunctions getInstance() {
		synchronized (NetFunctions.class) {
			return NetFunctions.sl;
		}
	}

	public String getUUID(String aString) {
		return "";
	}

	public String logout() {
		String ret = null;
		// The login flag is cleared first, even when there is no token to revoke.
		CollectionView.sf.login.isLoginSuccess = false;
		String token = key;
		if (null != key) {
			// The token is sent as the last path segment of a DELETE request.
			String url = urlLogOut + token;
			int status = -1;
			try {
				HttpDelete requestDelete = new HttpDelete(url);
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(requestDelete);
				status = httpResponse.getStatusLine().getStatusCode();
				if (200 <= status && status < 300) {
					ret = EntityUtils.toString(httpResponse.getEntity());
					LogHelper.D.d(ret);
				} else {
					LogHelper.D.d(" err happen status:" + status + " \nurl:"
							+ url);
					// Returning here skips the url/status/ret logging below, which runs only after
					// success or an exception.
					return null;
				}
			} catch (SocketException e) {
				ret = null;
				e.printStackTrace();
			} catch (Exception e) {
				ret = null;
				e.printStackTrace();
			}
			LogHelper.D.d("url:" + url);
			LogHelper.D.d("status:" + status);
			LogHelper.D.d("ret:" + ret);
		}
		return ret;
	}

	public static String getUniqueID() {
		String ret = Utils.getDeviceId();
		LogHelper.D.d("deviceID:" + ret);
		// The literal string "null" is treated like a missing id, so such devices fall back to
		// MainBtf's deviceVirtualId.
		if (ret == null || "".equals(ret) || "null".equals(ret))
			ret = MainBtf.getInstance().deviceVirtualId;
		return ret;
	}

	/**
	 * Requests an access token; on failure sets Login.sf.reason and returns null.
	 */
	public String login(String aUser, String aPwd) {
		String ret = null;
		try {
			String deviceId = getUniqueID();
			// The device_id sent is the MD5 of device id concatenated with the user name, so the
			// same account on another device sends a different value.
			String id = Utils.md5(deviceId + aUser);
			LogHelper.D.d("user:" + aUser);
			LogHelper.D.d("md5:" + id);
			List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			args.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
			args.add(new BasicNameValuePair("grant_type", "password"));
			args.add(new BasicNameValuePair("username", aUser));
			args.add(new BasicNameValuePair("password", aPwd));
			args.add(new BasicNameValuePair("device_id", id));
			LogHelper.D.d("url" + urlGetToken);
			String check = PostAndGet.valuePost(urlGetToken, args);
			LogHelper.D.d("response:" + check);
			// PostAndGet.valuePost reports failure with a reply that starts with "err"; anything
			// else is parsed as the token JSON.
			if (!check.startsWith("err")) {
				JSONObject js = new JSONObject(check);
				key = js.get("access_token").toString();
				ret = key;
			} else {
				LogHelper.D.d(aUser);
				String err_str = "errinfo:";
				// Keeps only the JSON after the "errinfo:" marker; if the marker is absent,
				// indexOf gives -1 and the substring starts at index 7, because the marker is 8
				// characters long.
				check = check.substring(check.indexOf(err_str)
						+ err_str.length());
				LogHelper.D.d(check);
				JSONObject js = new JSONObject(check);
				String ss = js.get("error").toString();
				// Maps the server's error code to the message shown by Login: invalid_grant gives
				// the wrong-id-or-password text, the connection-limit code gives a fixed string,
				// and any other code gives the generic login-failure text.
				if (ss.equals("invalid_grant"))
					Login.sf.reason = MainBtf.res.getString(R.string.errIDPwd);
				else if(ss.equals("connection_limition_exceed"))
					Login.sf.reason = "此通行证已在其它手机登录蝶千寻";
				else
					Login.sf.reason = MainBtf.res
							.getString(R.string.remind_login_fail);
				LogHelper.D.d("");
			}
		} catch (Exception e) {
			// JSON parse errors and missing fields also land here, so a reply without access_token
			// leaves ret null with the generic failure reason.
			Login.sf.reason = MainBtf.res.getString(R.string.remind_login_fail);
			e.printStackTrace();
		}
		return ret;
	}

	public String findPwd(String email) {
		String check = "";
		try {
			List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			args.add(new BasicNameValuePair("email", email));
			check = PostAndGet.valuePost(urlFindPwd, args);
			// On success it returns the server's status field. On an "err" reply it returns the
			// localized send-failure text, and on an exception it returns null.
			if (!check.startsWith("err")) {
				JSONObject js = new JSONObject(check);
				check = js.get("status").toString();

			} else {
				LogHelper.D.d("response:" + check);
				String err_str = "err info:";
				check = check.substring(check.indexOf(err_str)
						+ err_str.length());
				// The stripped error text is only logged; the value returned is replaced on the
				// next line.
				LogHelper.D.d(check);
				check = MainBtf.getInstance()
						.getText(R.string.remind_send_fail).toString();
			}
		} catch (Exception e) {
			LogHelper.D.d(check);
			check = null;
			e.printStackTrace();
		}
		return check;
	}

	public String feedback(String aFeedBack, String email) {
		String ret = null;
		String check = "";
		String username = MainBtf.getInstance().userStatus.getCurrentUser();
		// Extra data from pi is appended to the message body, not sent as a separate field.
		if (MainBtf.getInstance().pi!=null)
			aFeedBack += MainBtf.getInstance().pi.getAll();
		LogHelper.D.d("username:" + username);
		LogHelper.D.d("comment:" + aFeedBack);
		try {
			List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			args.add(new BasicNameValuePair("content", aFeedBack));
			args.add(new BasicNameValuePair("email", email));
			args.add(new BasicNameValuePair("app_name", "com.dordador.games.butterfly.en"));
			// user_id is sent only when the current user is not the literal string "null".
			if (!username.equals("null"))
				args.add(new BasicNameValuePair("user_id", username));
			check = PostAndGet.valuePost(urlFeedback, args);
			if (check.startsWith("err")) {
				// Throwing sends control to the catch, so an "err" reply makes the method return
				// null.
				throw new Exception();
			} else {
				JSONObject js = new JSONObject(check);
				check = js.get("status").toString();
				ret = check;
				// Only the status "feedback_sent" is turned into the localized success text; any
				// other status string is returned as is.
				if (check.equals("feedback_sent"))
					ret = at.getText(R.string.send_success).toString();
			}
		} catch (Exception e) {
			LogHelper.D.d(check);
			e.printStackTrace();
		}
		return ret;
	}

	public String getBtf(String token) {
		String url = urlSearch;
		String ret = null;
		double[] loc = GameDes.getLoc();
		LogHelper.D.d(loc[0] + "/" + loc[1]);
		// The search URL is urlSearch, then lat,lng, then the token with no separator. For
		// example, loc {31.2, 121.5} and token "" give ".../search/31.2,121.5".
		url += (loc[0] + ",") + loc[1];
		url += token;
		LogHelper.D.d("url:" + url);
		try {
			HttpGet requestGet = new HttpGet(url);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(requestGet);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (200 <= status && status < 300) {
				ret = EntityUtils.toString(httpResponse.getEntity());
				LogHelper.D.d(ret);
			} else {
				LogHelper.D.d(" err happen status:" + status + " \nurl:" + url);
			}
		} catch (SocketException e) {
			ret = null;
			e.printStackTrace();
		} catch (Exception e) {
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}

	public String getBtfs(String token) {
		// The token here is the paging start value in the query string; authentication comes from
		// key in the header below.
		String url = urlGetMine + "?start=" + token;
		String ret = null;
		try {
			HttpGet requestGet = new HttpGet(url);
			requestGet.addHeader("Authorization", "Token token=\"" + key + "\"");
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(requestGet);
			LogHelper.D.d("url:" + url);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (200 <= status && status < 300) {
				ret = EntityUtils.toString(httpResponse.getEntity());
				
				LogHelper.D.d("status code:" + status +"\n result:"+ret);
			} else {
				LogHelper.D.d(" err happen status:" + status + " \nurl:" + url);
			}
		} catch (SocketException e) {
			ret = null;
			e.printStackTrace();
		} catch (Exception e) {
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns {_id, created_at, city_name} from the capture reply, three "reinsert" markers after
	 * a 401, or null on any other status or exception.
	 */
	public String[] catchBtf(String id, String id_key) {
		String ret[] = new String[3];
		try {
			String url = urlCatch;
			// Both parts become path segments: urlCatch + id + "/" + id_key.
			url = url + id + "/" + id_key;
			HttpPost requestPost = new HttpPost(url);
			LogHelper.D.d(url);
			requestPost.addHeader("Authorization", "Token token=\"" + key + "\"");
			HttpResponse hr = new DefaultHttpClient().execute(requestPost);
			// The status line is read three times; any 2xx status counts as a capture.
			if (200 <= hr.getStatusLine().getStatusCode() && hr.getStatusLine().getStatusCode() < 300 ) {
				String ss = EntityUtils.toString(hr.getEntity());
				LogHelper.D.d(ss);
				JSONObject js = new JSONObject(ss);
				String btf_id = js.getString("_id");
				String created_at = js.getString("created_at");
				String city_name = js.getString("city_name");
				ret[0] = btf_id;
				ret[1] = created_at;
				ret[2] = city_name;
			} else if ( 401 == hr.getStatusLine().getStatusCode()){
				// token expired: log in again and let the caller retry
				LogHelper.D.d("re get token============");
				String user = MainBtf.getInstance().userStatus.getCurrentUser();
				String pwd = MainBtf.getInstance().userStatus.getCurrentUserPwd();
				// The login result is not checked; the caller sees "reinsert" and is expected to
				// call catchBtf again with the token login stored in key.
				login(user, pwd);
				ret[0] = "reinsert";
				ret[1] = "reinsert";
				ret[2] = "reinsert";
			}
			else{
				LogHelper.D.d("" + hr.getStatusLine().getStatusCode());
				String ss = EntityUtils.toString(hr.getEntity());
				LogHelper.D.d(ss);
				// Other statuses are logged with their body and then turned into a null result by
				// the catch below.
				throw new Exception();
			}
		} catch (Exception e) {
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Posts the current coordinates and a message as a UTF-8 form; failures are only printed, and
	 * the caller gets no result.
	 */
	public void freeBtf(String msg) {
		try {
			String url = urlFree;
			url += btf_id;
			double[] loc = GameDes.getLoc();
			List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			args.add(new BasicNameValuePair("lat", "" + loc[0]));
			args.add(new BasicNameValuePair("lng", "" + loc[1]));
			args.add(new BasicNameValuePair("with_message", msg));

			HttpPost requestPost = new HttpPost(url);
			requestPost.addHeader("Authorization", "Token token=\"" + key + "\"");
			requestPost.setEntity(new UrlEncodedFormEntity(args, "UTF-8"));

			LogHelper.D.d(url);
			HttpResponse hr = new DefaultHttpClient().execute(requestPost);
			// Only exactly 200 counts as success here, unlike the 2xx range accepted elsewhere.
			if (200 == hr.getStatusLine().getStatusCode()) {
				String ss = EntityUtils.toString(hr.getEntity());
				LogHelper.D.d(ss);
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the platform's ConnectivityManager and returns true only when an active network both
	 * reports isConnected and is in the CONNECTED state; this does not contact the server.
	 */
	public static boolean isConnect() {
		Context context = MainBtf.getInstance().getApplicationContext();
		try {
			// 检测网络连接
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Queries the location service with the current "lat,lng" appended to urlLoc and returns the
	 * raw JSON text, or null on a non-2xx status or any exception.
	 */
	public static String getLoc() {
		String url = urlLoc;
		String ret = null;
		double[] loc = GameDes.getLoc();
		LogHelper.D.d(loc[0] + "/" + loc[1]);
		url += (loc[0] + ",") + loc[1];
		try {
			HttpGet requestGet = new HttpGet(url);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(requestGet);

			int status = httpResponse.getStatusLine().getStatusCode();

			if (200 <= status && status < 300) {
				ret = EntityUtils.toString(httpResponse.getEntity());
				LogHelper.D.d(ret);
			} else {
				LogHelper.D.d(" err happen:" + url);
				LogHelper.D.d(EntityUtils.toString(httpResponse.getEntity()));
			}
		} catch (SocketException e) {
			ret = null;
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * Returns null when the lookup failed or the reply has no short_city_name field.
	 */
	public static String getShortCityName() {
		String ret = null;
		String result = getLoc();
		if (result != null) {
			try {
				JSONObject js = new JSONObject(result);
				ret = js.getString("short_city_name");
			} catch (JSONException e) {
				ret = null;
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * The check runs on a background thread and the method itself returns null straight away;
	 * results reach the user only through MainBtf's msg and showUpDateDialog calls.
	 */
	public static String getUpdateInfo(final boolean showRemind) {
		new Thread(new Runnable() {
			public void run() {
				String url = urlUpdate;
				String deviceID = getUniqueID();
				// The device id is sent hashed with MD5, after the screen value in the path.
				deviceID = Utils.md5(deviceID);
				url += "/" + GameDes.SCREEN;
				url += "?device_id=" + deviceID;
				int status = 0;
				try {
					HttpGet requestGet = new HttpGet(url);
					HttpResponse httpResponse = new DefaultHttpClient()
							.execute(requestGet);

					status = httpResponse.getStatusLine().getStatusCode();

					if (200 <= status && status < 300) {
						String ret = null;
						ret = EntityUtils.toString(httpResponse.getEntity());
						LogHelper.D.d("ret:" + ret);
						// A reply containing "up-to-dated" means no update; the newest-version
						// notice is shown only when showRemind is set.
						if (!ret.contains("up-to-dated")) {

							JSONObject js = new JSONObject(ret);
							String version_code = js.getString("version_code");
							String download_url = js.getString("download_url");
							if ("".equals(ret) || "".equals(version_code)
									|| "".equals(download_url)) {
								if (showRemind)
									MainBtf.getInstance().msg(
											MainBtf.getInstance()
													.getText(
															R.string.remind_newest)
													.toString());
								return;
							}
							// The dialog appears only for a strictly higher version code. For
							// example, a server version_code of "5" against an APP_VERSION_CODE of
							// 4 shows it, while an equal code does nothing. A non-numeric code
							// throws and is handled by the generic catch below.
							if (Integer.parseInt(version_code) > GameDes.APP_VERSION_CODE) {
								MainBtf.getInstance().showUpDateDialog(
										download_url);
							}

						} else {
							if (showRemind)
								MainBtf.getInstance()
										.msg(MainBtf.getInstance()
												.getText(R.string.remind_newest)
												.toString());
						}
					} else {
						LogHelper.D.d("request url:" + url);
						LogHelper.D.d("status" + status);
						LogHelper.D.d("response:"
								+ EntityUtils.toString(httpResponse.getEntity()));
						return;
					}
				} catch (SocketException e) {
					// A socket failure shows the host-lost message, and only when the caller asked
					// for reminders.
					if (showRemind)
						MainBtf.getInstance().msg(
								MainBtf.res.getString(R.string.hostLost));
				} catch (Exception e) {
					// Covers JSON errors, a bad version number and other request failures, showing
					// the update-failure text when showRemind is set.
					LogHelper.D.d("request url:" + url);
					LogHelper.D.d("status" + status);
					if (showRemind)
						MainBtf.getInstance().msg(
								MainBtf.getInstance()
										.getText(R.string.remind_update_fail)
										.toString());
					e.printStackTrace();
				}
			}

		}).start();

		// Always null; the update outcome is delivered by the thread above.
		return null;
	}

}

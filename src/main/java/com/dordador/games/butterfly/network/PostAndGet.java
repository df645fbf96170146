/*
 * Sends a form POST and folds the outcome into one string, so callers get either the response body
 * or a message starting with "err".
 */
package com.dordador.games.butterfly.network;

import com.dordador.games.butterfly.tool.LogHelper;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PostAndGet {

	/**
	 * Posts args as a UTF-8 form.
	 * @return the body on 2xx, otherwise "err" + status + " errinfo:" + body
	 *         ("err errinfo:" + message when the request fails)
	 */
	public static String valuePost(String url, List<BasicNameValuePair> args) {
		String ret = null;
		try {
			HttpPost requestPost = new HttpPost(url);
			requestPost.setEntity(new UrlEncodedFormEntity(args, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(requestPost);
			int status = httpResponse.getStatusLine().getStatusCode();
			String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			// Only 2xx counts as success; any other status still returns the body inside the error
			// text, e.g. a 404 with body "nf" gives "err404 errinfo:nf".
			if (200 <= status && status < 300) {
				ret = body;
			} else {
				ret = "err" + status + " errinfo:" + body;
			}
		} catch (Exception e) {
			// With no response there is no status, and a null exception message gives "err
			// errinfo:null".
			ret = "err errinfo:" + e.getMessage();
			LogHelper.D.e("post err:" + url, e);
		}
		return ret;
	}
}

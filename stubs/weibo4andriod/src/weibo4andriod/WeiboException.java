// Stand-in for the Sina Weibo SDK (weibo4andriod), written for this project.
package weibo4andriod;

/**
 * An error of the Weibo API. The message is
 * XIXUNSINAWEIBOERR:{"error":"<code>:<text>"}.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	private int statusCode = -1;

	public WeiboException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	/**
	 * @param statusCode the HTTP status
	 * @param error the Weibo error, "<code>:<text>"
	 */
	static WeiboException of(int statusCode, String error) {
		return new WeiboException("XIXUNSINAWEIBOERR:{\"error\":\"" + error
				+ "\"}", statusCode);
	}

	public int getStatusCode() {
		return statusCode;
	}
}

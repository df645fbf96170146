// Stand-in for the Sina Weibo SDK (weibo4andriod), written for this project.
package weibo4andriod.http;

/**
 * The OAuth access token of a logged-in Weibo user.
 */
public class AccessToken {
	public final String token;

	public AccessToken(String token) {
		this.token = token;
	}
}

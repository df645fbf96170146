// Stand-in for the Sina Weibo SDK (weibo4andriod), written for this project.
package weibo4andriod;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.Vector;

import weibo4andriod.http.AccessToken;
import weibo4andriod.http.ImageItem;

/**
 * Posts and follows are not sent anywhere: they are recorded in the public
 * lists posts and follows.
 */
public class Weibo {
	/** a status as it was posted */
	public static class Status {
		public final String user;
		public final String text;
		public final byte[] image;

		public Status(String user, String text, byte[] image) {
			this.user = user;
			this.text = text;
			this.image = image;
		}

		@Override
		public String toString() {
			return "Status{user=" + user + ", text=" + text + "}";
		}
	}

	/** a follow as it was made */
	public static class Friendship {
		public final String user;
		public final String target;

		public Friendship(String user, String target) {
			this.user = user;
			this.target = target;
		}
	}

	/** every status posted, oldest first */
	public static final Vector<Status> posts = new Vector<Status>();

	/** every follow made, oldest first */
	public static final Vector<Friendship> follows = new Vector<Friendship>();

	public AccessToken accessToken;

	private String id;

	/**
	 * logs in with id and password, or keeps the given token
	 */
	public Weibo(String id, String pwd, boolean oauth, AccessToken token)
			throws WeiboException {
		if ("".equals(id) || "".equals(pwd)) {
			throw WeiboException.of(403,
					"40309:Error: username or password error!");
		}
		this.id = id;
		accessToken = token != null ? token : new AccessToken(UUID
				.randomUUID().toString());
	}

	/**
	 * @param text the status, URL-encoded (UTF-8)
	 */
	public Status uploadStatus(String text, ImageItem item)
			throws WeiboException {
		Status status = new Status(id, URLDecoder.decode(text,
				StandardCharsets.UTF_8), item.content);
		posts.add(status);
		return status;
	}

	public Friendship createFriendship(String target, boolean follow)
			throws WeiboException {
		synchronized (follows) {
			for (Friendship f : follows) {
				if (f.user.equals(id) && f.target.equals(target)) {
					throw WeiboException.of(403,
							"40303:Error: already followed");
				}
			}
			Friendship friendship = new Friendship(id, target);
			follows.add(friendship);
			return friendship;
		}
	}
}

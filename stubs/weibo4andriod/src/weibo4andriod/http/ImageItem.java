// Stand-in for the Sina Weibo SDK (weibo4andriod), written for this project.
package weibo4andriod.http;

/**
 * An image sent with a status.
 */
public class ImageItem {
	public final String name;
	public final byte[] content;

	public ImageItem(String name, byte[] content) {
		this.name = name;
		this.content = content;
	}
}

/*
 * Robolectric tests of the photo album. PhotoView lists the album folder, PhotoLook shows one
 * photo large with a frame on its gallery item, and ExitView confirms deletion. Photos are either
 * taken in play by tapping 760,50 or written straight into the folder with chosen modification
 * times, so list order and numbering can be checked. Each test gets a new sd card and starts
 * through start; host is closed after it.
 */
package com.dordador.games.butterfly.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.start.Host;
import com.dordador.games.butterfly.start.StartTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import weibo4andriod.Weibo;

/** The photo album: list, open, share, delete, back. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
	private Host host;

	@After
	public void tearDown() {
		host.close();
	}

	private void start() {
		host = Host.start();
		StartTest.menu(host);
	}

	/** a JPEG in the album folder, last modified at that time */
	private static void photo(File dir, String name, long time) throws IOException {
		photo(dir, name, time, 80, 48);
	}

	/**
	 * Writes a blank ARGB bitmap as a quality-80 JPEG, creating the folder first, then sets its
	 * modification time.
	 */
	private static void photo(File dir, String name, long time, int width, int height) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		file.setLastModified(time);
	}

	/**
	 * False when the gallery item at that position is not built yet, otherwise whether its
	 * iv_frame is visible.
	 */
	private static boolean frameShown(int position) {
		View item = PhotoLook.sf.ghs.get(position);
		return item != null && item.findViewById(R.id.iv_frame).getVisibility() == View.VISIBLE;
	}

	/**
	 * photoPaths holds bare file names in list order, newest first.
	 */
	private static void assertPhotos(String... names) {
		assertEquals(Arrays.asList(names), Arrays.asList(PhotoView.sf.photoPaths));
	}

	/**
	 * Each tap in play must produce the next file, photo1001 to photo1003. The album lists them
	 * newest first, and item 1 opens photo1002 at screen width with the frame only on that item.
	 * Sharing posts the file's exact bytes to Weibo. Gallery item 0 moves to photo1003, which
	 * delete and confirm remove from disk and from both lists. One back closes the viewer, and a
	 * second returns to play at width 800.
	 */
	@Test
	public void photosTakenInPlayAreListedNewestFirstOpenedSharedAndDeleted() throws Exception {
		Host.newSdCard();
		start();
		PlayTest.play(host);
		for (int i = 1; i <= 3; i++) {
			File taken = new File(GameDes.USER_PHOTO, "photo100" + i + ".jpg");
			host.tap(760, 50);
			host.waitFor("photo " + i, taken::exists, 20000);
		}
		host.tap(760, 400);
		host.waitFor("the album", () -> host.app.curView == 114, 20000);
		assertPhotos("photo1003.jpg", "photo1002.jpg", "photo1001.jpg");
		host.waitFor("the thumbnails", () -> PhotoView.sf.cache.get(0) != null && PhotoView.sf.cache.get(1) != null
				&& PhotoView.sf.cache.get(2) != null, 20000);

		host.item("grid_photo", 1);
		host.waitFor("the photo, the frame on it", () -> PhotoLook.sf.photo != null && frameShown(1) && !frameShown(0),
				20000);
		assertTrue(PhotoLook.sf.rootView.isShowing());
		assertTrue(PhotoLook.sf.photoPath, PhotoLook.sf.photoPath.endsWith("/photo1002.jpg"));
		host.waitFor("the photo large", () -> PhotoLook.sf.iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) PhotoLook.sf.iv.getDrawable()).getBitmap() == PhotoLook.sf.photo, 5000);
		assertEquals(host.screenWidth(), PhotoLook.sf.iv.getWidth());

		host.click("btn_sina_share");
		assertTrue(host.app.MV.sinaView.isShowing());
		host.find("et_sina_id").requestFocus();
		host.type("me@weibo.example");
		host.find("et_sina_pwd").requestFocus();
		host.type("secret");
		int posts = Weibo.posts.size();
		host.click("btn_submit");
		host.waitFor("the post", () -> Weibo.posts.size() > posts, 20000);
		assertEquals("me@weibo.example", Weibo.posts.lastElement().user);
		assertArrayEquals(Files.readAllBytes(new File(PhotoLook.sf.photoPath).toPath()), Weibo.posts.lastElement().image);
		host.waitFor("the sent toast", () -> host.toasts.contains(host.app.getString(R.string.send_success)), 20000);

		host.item("gallery", 0);
		host.waitFor("the first photo", () -> PhotoLook.sf.photoPath.endsWith("/photo1003.jpg") && frameShown(0), 20000);
		assertFalse(frameShown(1));
		host.click("btn_delete");
		host.click("btn_exit");
		assertFalse(new File(GameDes.USER_PHOTO, "photo1003.jpg").exists());
		assertPhotos("photo1002.jpg", "photo1001.jpg");
		assertEquals(2, PhotoLook.sf.photoPaths.length);

		host.back();
		assertFalse(PhotoLook.sf.rootView.isShowing());
		host.idle(600);
		// The count of "ids 1:" lines is taken before leaving, so the wait needs a new one.
		int played = PlayTest.logged("ids 1:");
		host.back();
		host.waitFor("play again", () -> host.app.curView == 103 && PlayTest.logged("ids 1:") > played
				&& host.screenWidth() == 800, 30000);
	}

	/**
	 * Four files 10 s apart, newest first from 1001: 1003 is portrait 48x80, and 1004 is three
	 * bytes that do not decode, so only three thumbnails are awaited. Cancelling delete keeps the
	 * file and the viewer. Selecting the bad file must leave the main looper idle within 2 s. Two
	 * backs return to the menu with PhotoView.sf.fl detached.
	 */
	@Test
	public void fromTheMenuDeleteAsksFirstAndBackReturnsToTheMenu() throws Exception {
		Host.newSdCard();
		File album = new File(Host.SDCARD, "dordador/butterfly/user/photo");
		long now = System.currentTimeMillis();
		photo(album, "photo1001.jpg", now - 10000);
		photo(album, "photo1002.jpg", now - 20000);
		photo(album, "photo1003.jpg", now - 30000, 48, 80); // taken upright
		Files.write(new File(album, "photo1004.jpg").toPath(), new byte[] { 1, 2, 3 });
		new File(album, "photo1004.jpg").setLastModified(now - 40000);
		start();
		host.tap(240, 587);
		host.waitFor("the album", () -> host.app.curView == 114, 20000);
		assertPhotos("photo1001.jpg", "photo1002.jpg", "photo1003.jpg", "photo1004.jpg");
		host.waitFor("the thumbnails, the upright one too", () -> PhotoView.sf.cache.get(0) != null
				&& PhotoView.sf.cache.get(1) != null && PhotoView.sf.cache.get(2) != null, 20000);

		host.item("grid_photo", 0);
		host.waitFor("the photo", () -> PhotoLook.sf.photo != null, 20000);
		host.click("btn_delete");
		assertTrue(ExitView.sf.exit.isShowing());
		assertEquals(host.app.getString(R.string.remind_delete), ExitView.sf.exitWords.getText().toString());
		host.click("btn_cancel");
		assertFalse(ExitView.sf.exit.isShowing());
		assertTrue(new File(album, "photo1001.jpg").exists());
		assertTrue(PhotoLook.sf.rootView.isShowing());

		// a file that does not decode: the photo view comes to rest
		host.item("gallery", 3);
		host.idle(500);
		assertTrue("the main thread at rest", host.until(() -> shadowOf(Looper.getMainLooper()).isIdle(), 2000));

		host.back();
		host.idle(600);
		host.back();
		StartTest.menu(host);
		assertEquals(null, PhotoView.sf.fl.getParent());
	}

	/**
	 * Only .jpg files are listed, so photo2047.png is left out, and touching photo1001 moves it to
	 * the front. getBigger continues from the highest listed number, 1002, giving 1003 and then
	 * 1004 without any file being written. The later photo7.jpg is lower and changes nothing.
	 */
	@Test
	public void twoPhotosAreOrderedNewestFirstAndNumbersGoOnFromTheHighest() throws Exception {
		Host.newSdCard();
		start();
		File album = new File(GameDes.USER_PHOTO);
		long now = System.currentTimeMillis();
		photo(album, "photo1001.jpg", now - 20000);
		photo(album, "photo1002.jpg", now - 10000);
		photo(album, "photo2047.png", now);
		PhotoView.sf.getPhotoPaths();
		assertPhotos("photo1002.jpg", "photo1001.jpg");
		new File(album, "photo1001.jpg").setLastModified(now);
		PhotoView.sf.getPhotoPaths();
		assertPhotos("photo1001.jpg", "photo1002.jpg");

		photo(album, "photo7.jpg", now);
		assertEquals(1003, host.app.CV.getBigger());
		assertEquals(1004, host.app.CV.getBigger());
	}
}

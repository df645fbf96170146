/*
 * Robolectric tests of play: the menu's Catch, the location dialog, the butterflies the engine
 * receives, catching them, and the photo control. play taps Catch and declines location with
 * button2. It then waits until the engine's log has one more "ids 1:" line than before and the GL
 * view is wider than tall. The butterflies come from one of three sources: GameServer;
 * MainBtf.liteBtfs when nothing listens; or a JDK HttpServer that answers with template_id -1.
 * logged counts the lines under the "nativeshell" tag that start with a text, which is the signal
 * every wait reads.
 */
package com.dordador.games.butterfly.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.provider.Settings;

import com.dordador.games.butterfly.data.TBLbtfBasicInfo;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.start.Host;
import com.dordador.games.butterfly.start.StartTest;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.Image;
import com.dordador.games.butterfly.tool.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import server.GameServer;

/** Catch (AR play) from the menu and the photo control while playing. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	private Host host;

	@Before
	public void setUp() {
		Host.newSdCard();
		host = Host.start();
		StartTest.menu(host);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Catch on the menu, Not now in the location dialog, until the engine holds the butterflies in landscape */
	static void play(Host host) {
		// Counted before the tap, so a line from an earlier play cannot end the wait.
		int sent = logged("ids 1:");
		host.tap(240, 330);
		host.waitFor("the location dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
		// button2 is the dialog's negative button, which declines the location request.
		host.click("button2");
		host.waitFor("the butterflies in the engine, the screen turned", () -> logged("ids 1:") > sent
				&& host.app.mGLView.getWidth() > host.app.mGLView.getHeight(), 30000);
	}

	/** how many lines of the engine stand-in start with the text */
	static int logged(String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nativeshell")) {
			// Uses startsWith, so a line only counts if it begins with the text;
			// CollectionTest.engineLogged accepts the text anywhere.
			n += item.msg.startsWith(text) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void catchShowsTheServersButterfliesTapsCatchThemAndBackGoesToTheMenu() throws Exception {
		// The server runs only while play fetches the butterflies. Its codes map is still read
		// after it stops.
		GameServer server = GameServer.start(80);
		try {
			play(host);
		} finally {
			server.stop();
		}
		MainBtf app = host.app;
		assertEquals(103, app.curView);
		host.waitFor("the searching toast", () -> host.toasts.contains(app.getString(R.string.remind_catch_search)), 5000);
		List<BtfCache> shown = new ArrayList<BtfCache>(app.playCache);
		// Between two and four butterflies are shown.
		assertTrue(shown.size() + " butterflies", shown.size() >= 2 && shown.size() <= 4);
		for (BtfCache b : shown) {
			// Each butterfly's id_key is a code the server issued for that same template id.
			assertEquals(b.id, server.codes.get(b.id_key).templateId);
			assertEquals(new TBLbtfBasicInfo().getByID(b.id).name, b.name);
			assertNotNull(b.caughtArea);
		}

		for (int i = 1; i <= 2; i++) {
			final int caught = i;
			// Each tap waits for its catch before the next, so each tap catches exactly one
			// butterfly.
			host.tap(400, 240);
			host.waitFor("catch " + i, () -> app.caughtCache.size() == caught, 10000);
		}
		// The vibration of a catch lasts 50 ms.
		assertEquals(50, shadowOf(MainBtf.vib).getMilliseconds());
		// Same pattern as caughtDate; startsWith allows a time after the day.
		String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		for (int i = 0; i < 2; i++) {
			// Butterflies are caught in the order they were shown.
			assertEquals(shown.get(i), app.caughtCache.get(i));
			assertTrue(app.caughtCache.get(i).caughtDate, app.caughtCache.get(i).caughtDate.startsWith(today));
		}
		String allCaught = app.getString(R.string.kCatchFinish);
		host.idle(1000);
		// With more than two shown, the all-caught toast must not have appeared yet; with exactly
		// two it may.
		assertFalse(shown.size() > 2 && host.toasts.contains(allCaught));
		// The rest are caught one at a time, each tap waiting for playCache to shrink.
		while (app.playCache.size() > 0) {
			int left = app.playCache.size();
			host.tap(400, 240);
			host.waitFor("a catch", () -> app.playCache.size() < left, 10000);
		}
		host.waitFor("the all caught toast", () -> host.toasts.contains(allCaught), 10000);

		host.back();
		StartTest.menu(host);
		// Back in the menu, the screen is 480 wide again, in portrait.
		assertEquals(480, host.screenWidth());
	}

	@Test
	public void thePhotoControlSavesTheCameraPictureWithTheOverlaysInTheAlbum() {
		play(host);
		MainBtf app = host.app;
		host.tap(760, 50);
		host.waitFor("the saved toast", () -> host.toasts.contains(app.getString(R.string.photoSaveTip)), 20000);
		// The first photo is numbered 1001.
		File file = new File(GameDes.USER_PHOTO, "photo1001.jpg");
		Bitmap photo = BitmapFactory.decodeFile(file.getPath());
		assertEquals(800, photo.getWidth());
		assertEquals(480, photo.getHeight());
		// The centre shows the camera picture's colour; assertClose allows for JPEG loss.
		assertClose(Color.rgb(60, 110, 40), photo.getPixel(400, 300));
		Bitmap logo = Image.getFromAssets(app, "photo_logo.png");
		int x = logo.getWidth() / 2, y = logo.getHeight() / 2;
		// The logo is drawn at offset 10,10, so its centre pixel is compared with the photo at
		// 10+x, 10+y.
		assertClose(logo.getPixel(x, y), photo.getPixel(10 + x, 10 + y));
		assertEquals(Arrays.asList("photo1001.jpg"), Arrays.asList(PhotoView.sf.photoPaths));
		// After the photo, the engine logs "action 9 -1" exactly once.
		host.waitFor("the engine's reset after the photo", () -> logged("action 9 -1") == 1, 5000);

		// no screenshot from the engine (its folder gone): no photo, and the next one is taken
		Utils.delFile(GameDes.RES_PATH);
		host.tap(760, 50);
		host.idle(1500);
		// The attempt without a screenshot saves nothing, and the album still lists one photo.
		assertEquals(1, PhotoView.sf.photoPaths.length);
		new File(GameDes.RES_PATH).mkdirs();
		host.tap(760, 50);
		// The failed attempt took no number, so the next photo is photo1002.
		host.waitFor("the next photo", () -> new File(GameDes.USER_PHOTO, "photo1002.jpg").exists(), 20000);
	}

	private static void assertClose(int expected, int actual) {
		// Sums the absolute differences of red, green and blue, ignoring alpha. A pixel off by 10
		// in each channel gives 30 and passes; 40 or more fails.
		int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
				+ Math.abs(Color.blue(expected) - Color.blue(actual));
		assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), d < 40);
	}

	@Test
	public void withoutTheServerTheButterfliesComeFromLiteBtfs() {
		play(host);
		assertTrue(host.app.playCache.size() >= 2);
		for (BtfCache b : host.app.playCache) {
			// With nothing listening, every id comes from liteBtfs and id_key is the text "null".
			assertTrue(b.id, Arrays.asList(MainBtf.liteBtfs).contains(b.id));
			assertEquals("null", b.id_key);
			assertEquals(new TBLbtfBasicInfo().getByID(b.id).name, b.name);
		}
		// The searching toast's timer has stopped.
		host.waitFor("the searching toast stopped", () -> !host.app.timerRunning, 5000);
	}

	@Test
	public void aMinusOneFromTheServerIsFilledFromLiteBtfsButTheIdOneIsKept() throws Exception {
		HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.studio.example"), 80), 0);
		fake.createContext("/", ex -> {
			String query = ex.getRequestURI().getQuery();
			StringBuilder reply = new StringBuilder("[{\"template_id\":\"-1\",\"code\":\"c0\"}");
			// Only paths containing "/search/" get a count, taken from the num query parameter.
			// For num=3 the reply is the -1 entry, then "1"/"c1" and "1"/"c2"; any other path gets
			// 404 with just the -1 entry.
			int num = ex.getRequestURI().getPath().contains("/search/")
					? Integer.parseInt(query.replaceAll(".*num=(\\d+).*", "$1")) : 0;
			for (int i = 1; i < num; i++) {
				reply.append(",{\"template_id\":\"1\",\"code\":\"c" + i + "\"}");
			}
			byte[] body = reply.append("]").toString().getBytes("UTF-8");
			ex.sendResponseHeaders(num > 0 ? 200 : 404, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		fake.start();
		try {
			play(host);
		} finally {
			fake.stop(0);
		}
		List<BtfCache> shown = host.app.playCache;
		// The -1 entry is replaced by a liteBtfs id with the key "null", while every entry after
		// it keeps id "1" and its own code.
		assertTrue(shown.get(0).id, Arrays.asList(MainBtf.liteBtfs).contains(shown.get(0).id));
		assertEquals("null", shown.get(0).id_key);
		for (int i = 1; i < shown.size(); i++) {
			assertEquals("1", shown.get(i).id);
			assertEquals("c" + i, shown.get(i).id_key);
		}
	}

	@Test
	public void enableOpensTheLocationSettingsAndWithNetworkLocationOnCatchPlaysAtOnce() {
		host.tap(240, 330);
		host.waitFor("the location dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		// Kept so the end of the test can show that no second dialog was created.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		host.click("button1");
		// The positive button starts the system's location settings screen and closes the dialog.
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		assertFalse(dialog.isShowing());
		host.idle(1000);
		// A second later, curView reads 102, not the 103 the catch tests see while playing.
		assertEquals(102, host.app.curView);

		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// With network location enabled, the next Catch plays at once: one "ids 1:" line, and the
		// latest dialog is still the old one.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		host.tap(240, 330);
		host.waitFor("play", () -> logged("ids 1:") == 1, 30000);
		assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
	}
}

/*
 * Tests the game's start and exit under the Host, in real time. Each test begins with an empty SD
 * card and a new start, waits for the menu through the shared menu helper, then checks the splash,
 * the installed database, the music, the sensors, the microphone or the exit dialog. The host's
 * threads and loops are stopped after each test. The logged helper looks for the engine's log
 * lines.
 */
package com.dordador.games.butterfly.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;

import com.dordador.games.butterfly.Sensor.MAOSensor;
import com.dordador.games.butterfly.Sensor.XSoundSensor;
import com.dordador.games.butterfly.data.TBLsearch_history;
import com.dordador.games.butterfly.data.TBLuser;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.game.ExitView;
import com.dordador.games.butterfly.game.GameMenu;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Start (splash, first-run install, the menu over the engine, music, sensors) and exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Host host;

	/**
	 * Host.SDCARD is one folder for the whole run, so emptying it first makes each test a first
	 * run instead of seeing the files the last test left.
	 */
	@Before
	public void setUp() {
		Host.newSdCard();
		host = Host.start();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** the menu is up and its buttons drawn (a canvas button takes taps from its first frame) */
	public static void menu(Host host) {
		// All of these must hold together within 60 seconds, or waitFor throws an AssertionError;
		// the last check needs every button's bottom-right corner set with a y above 0.
		host.waitFor("the menu", () -> host.app.gameState == 102 && host.app.curView == 102 && !host.app.initLock
				&& GameMenu.sf != null && GameMenu.sf._show3D && GameMenu.sf.is_ui_inited()
				&& GameMenu.sf._gameBtns.stream().allMatch(b -> b.get_effect_br() != null && b.get_effect_br()[1] > 0),
				60000);
	}

	@Test
	public void startShowsTheSplashThenTheMenuOverTheEngine() {
		Bitmap welcome = android.graphics.BitmapFactory.decodeResource(host.app.getResources(), R.drawable.welcome);
		// Checked straight after Host.start, before any idle, so the splash is still up and
		// initLock is still set.
		assertTrue(host.app.GV._isWelcome);
		assertEquals(welcome.getWidth(), host.app.GV._bit_wel.getWidth());
		assertTrue(host.app.initLock);

		menu(host);
		assertNotNull(new TBLuser().select("user_id", "dordador_admin"));
		host.waitFor("the menu's music", () -> GameMenu.sf.backMusic != null && GameMenu.sf.backMusic.isPlaying(), 5000);
		Bitmap screen = host.screenshot();
		int[] catchButton = GameMenu.sf.btnPlay.get_effect_tl();
		// The screenshot starts black, so a pixel 5 px inside the play button's top-left corner
		// that is not black shows the canvas layer drew the button.
		assertNotEquals(Color.BLACK, screen.getPixel(catchButton[0] + 5, catchButton[1] + 5));
		host.waitFor("the microphone reaching the engine", () -> logged("sound level"), 10000);
		host.waitFor("the sensors reaching the engine", () -> logged("sensor event"), 10000);
	}

	@Test
	public void theSensorsSmoothEachReadingOnceAndTheMicrophoneListensAgain() {
		menu(host);
		List<Float> gravity = new ArrayList<Float>();
		MAOSensor sensor = new MAOSensor(event -> {
			if (event.mSensor == SensorManager.SENSOR_ACCELEROMETER) {
				gravity.add(Math.abs(event.mValueY)); // the legacy listener turns its sign
			}
		});
		// The Host sends sensor events at most every 200 ms, so three readings take about 0.6 s of
		// the 5 s allowed.
		host.waitFor("three readings", () -> gravity.size() >= 3, 5000);
		sensor.destroy();
		// the phone lies still (9.7 on y): each reading once, each nearer to it
		assertTrue(gravity.toString(), gravity.get(0) < gravity.get(1) && gravity.get(1) < gravity.get(2));
		assertEquals(9.7f, gravity.get(2), 0.1f);

		XSoundSensor mic = new XSoundSensor();
		AtomicInteger levels = new AtomicInteger();
		mic.setSoundListener(new XSoundSensor.SoundListener() {
			public void onSensorChanged(int value) {
				levels.incrementAndGet();
			}

			public void onSenSorChanged(short[] data) {
			}
		});
		// Listening, ending and listening again checks that the microphone starts over after end;
		// the count is reset after the second listen, so only levels from then on satisfy the
		// wait.
		mic.listen();
		mic.end();
		mic.listen();
		levels.set(0);
		host.waitFor("the microphone again", () -> levels.get() > 0, 5000);
		mic.end();
	}

	@Test
	public void theSecondStartKeepsTheInstalledDatabase() {
		menu(host);
		new TBLsearch_history().insert("kept");
		String token = new TBLuser().select("user_id", "dordador_admin").get(0).get("token");
		// No newSdCard before the second start, so it finds the database the first start
		// installed, and the device id must equal the token stored then.
		host.close();

		host = Host.start();
		menu(host);
		assertEquals(token, host.app.deviceVirtualId);
		assertEquals("kept", new TBLsearch_history().selectWords().get(0));
	}

	@Test
	public void backOnTheMenuAsksFirstThenCancelStaysAndSureQuits() {
		menu(host);
		host.back();
		assertTrue(ExitView.sf.exit.isShowing());
		host.click("btn_cancel");
		assertFalse(ExitView.sf.exit.isShowing());
		assertEquals(102, host.app.gameState);

		host.idle(600);
		host.back();
		assertTrue(ExitView.sf.exit.isShowing());
		// While this manager is set, System.exit throws a SecurityException carrying the status,
		// so "exit 0" proves the game quit normally; every other permission check passes, and
		// finally puts the old manager back.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			host.click("btn_exit");
			throw new AssertionError("the game did not quit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
	}

	/**
	 * Only the "nativeshell" tag is scanned, for a message containing the text; Host.log clears
	 * ShadowLog, so after it only newer lines count.
	 */
	static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nativeshell")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}

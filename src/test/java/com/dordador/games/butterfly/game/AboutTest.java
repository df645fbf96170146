/*
 * Robolectric tests of the about page, feedback form, update check and share, run against a local
 * GameServer on port 80 with a fresh sd card before each test. Each test calls start to bring the
 * app to the menu, then drives it by taps, clicks and menu items. It checks the intents started,
 * the toasts, and what the server received. tearDown closes host, which only start assigns, so
 * every test must call start.
 */
package com.dordador.games.butterfly.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.start.Host;
import com.dordador.games.butterfly.start.StartTest;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import server.GameServer;

/** The about page (Spread), the feedback, and the options menu's Update and Share. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * Package of another game whose install state the about page reports.
	 */
	private static final String GOLDMINER = "com.dordador.games.goldminer";
	private Host host;
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start(80);
		Host.newSdCard();
	}

	@After
	public void tearDown() {
		host.close();
		server.stop();
	}

	private void start() {
		host = Host.start();
		StartTest.menu(host);
	}

	private String string(int id) {
		return host.app.getString(id);
	}

	/**
	 * Pops the next intent recorded by Robolectric; each call consumes one, so checks must follow
	 * the order of the clicks.
	 */
	private Intent started() {
		return shadowOf(host.app).getNextStartedActivity();
	}

	/**
	 * Waits up to 10 s for the ExitView dialog, then compares its text with the given string
	 * resource.
	 */
	private void dialog(int text) {
		host.waitFor("the dialog", () -> ExitView.sf.exit.isShowing(), 10000);
		assertEquals(string(text), ExitView.sf.exitWords.getText().toString());
	}

	/**
	 * With the other game installed, its row reads installed while the last row offers a download.
	 * layout5 launches the game's main activity, and layouts 6, 2 and 3 open their URLs. Back
	 * returns to view 102 with 3D shown.
	 */
	@Test
	public void theAboutPageShowsWhichAppIsInstalledAndOpensItsLinks() {
		// the gold miner is on the phone, with its launcher activity
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo gm = new PackageInfo();
		gm.packageName = GOLDMINER;
		pm.installPackage(gm);
		ComponentName main = new ComponentName(GOLDMINER, GOLDMINER + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		start();

		host.tap(426, 745);
		host.waitFor("the about page", () -> host.app.curView == 112 && Spread.sf.v.isShown(), 10000);
		assertEquals(string(R.string.installed), ((TextView) host.find("tv_install_info_gm")).getText().toString());
		assertEquals(string(R.string.click_download), ((TextView) host.find("tv_install_info_tt")).getText().toString());
		host.click("layout5");
		assertEquals(main, started().getComponent());
		host.click("layout6");
		assertEquals(string(R.string.url_erveryday_download), started().getDataString());
		host.click("layout2");
		assertEquals(string(R.string.url_about), started().getDataString());
		host.click("layout3");
		assertEquals(string(R.string.url_recruit), started().getDataString());

		host.back();
		host.waitFor("the menu again", () -> host.app.curView == 102 && GameMenu.sf._show3D, 10000);
		assertEquals(102, host.app.gameState);
	}

	@Test
	public void feedbackWantsTextAndAnEmailThenReachesTheServer() {
		start();
		host.menu("About");
		host.waitFor("the about page", () -> host.app.curView == 112 && Spread.sf.v.isShown(), 10000);
		host.click("layout1");
		assertEquals(View.VISIBLE, host.find("et_email").getVisibility());
		// Emptied so the list compare sees only this form's toasts, in order.
		host.toasts.clear();

		// a bad e-mail, then no text, then both right: the e-mail typed last is the one sent
		host.click("et_word");
		host.type("The map is slow");
		host.click("et_email");
		host.type("me@");
		host.click("btn_send_fb");
		((EditText) host.find("et_word")).setText("");
		host.click("btn_send_fb");
		host.click("et_word");
		host.type("The map is slow");
		host.click("et_email");
		host.type("example.com");
		host.click("btn_send_fb");
		host.waitFor("success", () -> host.toasts.contains(string(R.string.send_success)), 10000);
		assertEquals(Arrays.asList(string(R.string.email_err), string(R.string.err_empty), string(R.string.sending),
				string(R.string.send_success)), host.toasts);
		assertEquals(1, server.feedbacks.size());
		GameServer.Feedback sent = server.feedbacks.get(0);
		assertTrue(sent.content, sent.content.startsWith("The map is slow") && sent.content.contains("MODEL:"));
		assertEquals("me@example.com", sent.email);
		assertEquals("com.dordador.games.butterfly.en", sent.appName);
		assertNull(sent.userId);
	}

	/**
	 * A server version of 5 brings up the update dialog quietly on first run, with no toast, while
	 * 4 only toasts remind_newest. Confirming starts ACTION_VIEW on the apk link for version 5.
	 * Share starts a chooser wrapping ACTION_SEND with share_content.
	 */
	@Test
	public void updateAsksForANewerVersionAndToastsWhenUpToDate() {
		server.newestVersion = 5;
		start();
		// the first run asks quietly, and a newer version shows its dialog
		dialog(R.string.remind_update_sure);
		assertTrue(host.toasts.isEmpty());
		host.click("btn_cancel");
		assertFalse(ExitView.sf.exit.isShowing());

		server.newestVersion = 4;
		host.menu("Update");
		host.waitFor("the up-to-date toast", () -> host.toasts.contains(string(R.string.remind_newest)), 10000);
		assertFalse(ExitView.sf.exit.isShowing());

		server.newestVersion = 5;
		host.idle(600);
		host.menu("Update");
		dialog(R.string.remind_update_sure);
		host.click("btn_exit");
		Intent download = started();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://downloads.example/dl/butterfly-5.apk", download.getDataString());

		host.click("btn_cancel");
		host.idle(600);
		host.menu("Share");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(string(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * With no active network, Update offers the network dialog, and confirming opens
	 * WirelessSettings. The download view, reached by tapping 240,500, shows the same dialog on
	 * btn_start and keeps that button visible.
	 */
	@Test
	public void withoutANetworkUpdateAndThePackOfferTheNetworkSettings() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		host.menu("Update");
		dialog(R.string.remind_open_net);
		host.click("btn_exit");
		assertEquals("com.android.settings.WirelessSettings", started().getComponent().getClassName());
		assertFalse(ExitView.sf.exit.isShowing());

		host.tap(240, 500);
		host.waitFor("the download view", () -> host.app.curView == 401, 10000);
		host.click("btn_start");
		dialog(R.string.remind_open_net);
		assertEquals(View.VISIBLE, host.find("btn_start").getVisibility());
	}
}

/*
 * Robolectric tests of the handbook: downloading the resource pack from the game server, paging
 * the book, starring species and searching. setUp starts the server on port 80 and calls
 * Host.newSdCard, but each test starts the host itself. That lets some tests first unpack
 * server.resourcePack into RES through installPack, so the book opens without a download. book
 * renders GameBook.sf's page number and shown Latin names as one string such as "2 / 544: Papilio
 * sp. 4(♂), ...". expect polls until that string matches. touch spaces taps so the book accepts
 * each one.
 */
package com.dordador.games.butterfly.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.games.butterfly.data.TBLsearch_history;
import com.dordador.games.butterfly.data.TBLxdownload;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.network.DownView;
import com.dordador.games.butterfly.start.Host;
import com.dordador.games.butterfly.start.StartTest;
import com.dordador.games.butterfly.tool.XResReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/** The handbook: the resource pack's download, the book's pages and stars, its search. */
@RunWith(RobolectricTestRunner.class)
public class HandbookTest {
	/**
	 * The key under which TBLxdownload keeps the pack's download record; the tests read progress
	 * from it and check that it is empty once installed.
	 */
	private static final String PACK_URL = "http://downloads.example/dl/9";
	/**
	 * Where the pack is unpacked; star.dat, which holds the stars, sits here too.
	 */
	private static final File RES = new File(Host.SDCARD, "dordador/butterfly/res");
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

	/** the phone already has the pack, as the download leaves it */
	private void installPack() throws Exception {
		RES.mkdirs();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.resourcePack))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				// Each entry is written flat into RES under its entry name, with no subfolders
				// created, so the pack's entries must be plain file names.
				try (FileOutputStream out = new FileOutputStream(new File(RES, e.getName()))) {
					// Copies only the current entry, because ZipInputStream's reads end at the
					// entry's end.
					zip.transferTo(out);
				}
			}
		}
	}

	private void openBook() {
		host = Host.start();
		StartTest.menu(host);
		// With the pack present, this menu tap opens the book; without it, the same tap opens the
		// download view.
		host.tap(240, 500);
		host.waitFor("the book", () -> GameBook.sf != null && GameBook.sf.canTouch, 30000);
		// The contents page: a page number and no Latin names.
		expect("1 / 3:");
	}

	/** the page count and the Latin names the book shows */
	private static String book() {
		GameBook b = GameBook.sf;
		// Starts with the page text, or nothing when it is hidden, then ":". Each name follows " "
		// while the last character is still ':', else ", ". No names gives "1 / 3:", two give "1 /
		// 544: A, B".
		StringBuilder s = new StringBuilder(b.pNum.is_show() ? b.pNum.get_texts()[0] : "").append(":");
		for (GameBook.Info info : b.info) {
			if (info.ename.is_show()) {
				s.append(s.charAt(s.length() - 1) == ':' ? " " : ", ").append(info.ename.get_texts()[0]);
			}
		}
		return s.toString();
	}

	private void expect(String shown) {
		// until only polls; if the timeout passes, the assertEquals then fails showing both
		// strings.
		host.until(() -> shown.equals(book()), 10000);
		assertEquals(shown, book());
	}

	/** a tap on the book, spaced as GameBook takes them (one each 300 ms) */
	private void touch(float x, float y) {
		host.tap(x, y);
		// 400 ms is more than the 300 ms the book needs between taps, so no tap is dropped.
		host.idle(400);
	}

	/** the book's search control, until the search view is shown */
	private void openSearch() {
		touch(420, 40);
		host.waitFor("the search", () -> SearchView.sf != null && SearchView.sf.isShow && SearchView.sf.fl.isShown(), 10000);
	}

	private static String text(Host host, String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	@Test
	public void thePackDownloadsAcrossAPauseInstallsAndTheBookOpens() throws Exception {
		// Throttled to 64 KiB a second so the pause lands in the middle of the download.
		server.downloadBytesPerSecond = 64 * 1024;
		host = Host.start();
		StartTest.menu(host);
		host.tap(240, 500);
		host.waitFor("the download view", () -> host.app.curView == 401 && DownView.sf.rootView.isShowing(), 10000);
		assertEquals(host.app.getString(R.string.download_intruction_before),
				text(host, "tv_secret_title"));

		host.click("btn_start");
		assertFalse("a tip", text(host, "tv_instruction").isEmpty());
		DownView dv = DownView.sf;
		// The bar's maximum is the pack's byte length, so progress counts bytes. Multiplying by 3
		// tests "at least a third" without integer division.
		host.waitFor("a third of the pack", () -> dv.downloadbar.getMax() == server.resourcePack.length
				&& dv.downloadbar.getProgress() * 3 >= dv.downloadbar.getMax(), 30000);
		assertEquals(host.app.getString(R.string.download_intruction_title),
				text(host, "tv_secret_title"));
		assertTrue(text(host, "result1").endsWith("%"));
		host.click("btn_pause");
		host.idle(1500);
		TBLxdownload record = new TBLxdownload(host.app);
		// The second value of the download record is the saved byte count. It is read again a
		// second later and must not have moved, which shows the pause stopped writing.
		int kept = record.getData(PACK_URL).get(1);
		host.idle(1000);
		assertEquals("stopped", kept, (int) record.getData(PACK_URL).get(1));
		// The saved count covers at least what the bar showed and stays short of the whole pack.
		assertTrue(kept >= dv.downloadbar.getProgress() && kept < server.resourcePack.length);
		assertEquals(View.VISIBLE, host.find("btn_start").getVisibility());
		assertEquals(View.INVISIBLE, dv.tvSecret.getVisibility());

		host.click("btn_start");
		// Resuming continues from the saved count, so progress must pass kept.
		host.waitFor("progress after the resume from " + kept, () -> dv.downloadbar.getProgress() > kept, 20000);

		// Back leaves it paused; the view shows Start again, and Start goes on
		host.back();
		StartTest.menu(host);
		host.tap(240, 500);
		host.waitFor("the download view again", () -> dv.rootView.isShowing(), 10000);
		assertEquals(View.VISIBLE, host.find("btn_start").getVisibility());
		host.click("btn_start");

		// The rest of the download, the install and the book's opening all have to fit in this
		// wait.
		host.waitFor("the book", () -> host.app.curView == 113 && GameBook.sf != null && GameBook.sf.canTouch, 60000);
		assertFalse(dv.rootView.isShowing());
		expect("1 / 3:");
		assertTrue(new File(RES, "butterfly2.pak").isFile() && new File(RES, "star.dat").isFile());
		// 1632 table names, the same as the 544 pages of three species the book pages through.
		assertEquals(1632, XResReader.tableNames.size());
		assertTrue(record.getData(PACK_URL).isEmpty());
		// After installing, the download record and the downloaded file in the download folder are
		// both removed.
		assertFalse(new File(Host.SDCARD, "dordador/butterfly/download/9").exists());
	}

	@Test
	public void aDownloadThatCannotStartOrInstallShowsStartAgain() throws Exception {
		host = Host.start();
		StartTest.menu(host);
		host.tap(240, 500);
		host.waitFor("the download view", () -> DownView.sf != null && DownView.sf.rootView.isShowing(), 10000);
		DownView dv = DownView.sf;
		View start = dv.download_view.findViewById(R.id.btn_start);
		// With the server gone the request fails: a netNotAvailable toast, and Start is shown
		// again.
		server.stop();
		host.click("btn_start");
		host.waitFor("Start after the unreachable server", () -> host.toasts.contains(
				host.app.getString(R.string.netNotAvailable)) && start.getVisibility() == View.VISIBLE, 10000);

		server = GameServer.start(80);
		java.util.Arrays.fill(server.resourcePack, 100, 200, (byte) 0); // inside the pack's first file
		host.click("btn_start");
		// The download completes to full length, but the install fails on the zeroed bytes, so the
		// view stays open with Start shown and complete false.
		host.waitFor("Start after the broken pack", () -> dv.downloadbar.getProgress() == server.resourcePack.length
				&& start.getVisibility() == View.VISIBLE, 30000);
		assertTrue(dv.rootView.isShowing());
		assertFalse(dv.complete);
	}

	@Test
	public void flingsTurnThreeSpeciesAPageAndTheStarredListPagesThroughTheStars() throws Exception {
		installPack();
		openBook();
		// A tap on the contents page opens page 1 of 544.
		touch(240, 200);
		String page1 = "1 / 544: Papilio sp. 1(♂), Papilio sp. 2(♀), Papilio sp. 3";
		expect(page1);
		// A fling right to left turns to the next page; left to right turns back.
		host.fling(400, 400, 100, 400);
		expect("2 / 544: Papilio sp. 4(♂), Papilio sp. 5(♀), Papilio sp. 6");
		host.fling(100, 400, 400, 400);
		expect(page1);

		// stars on 1, 2, 3 and, a page on, 4
		touch(240, 200);
		touch(240, 400);
		touch(240, 600);
		host.fling(400, 400, 100, 400);
		expect("2 / 544: Papilio sp. 4(♂), Papilio sp. 5(♀), Papilio sp. 6");
		touch(240, 200);
		// Opens the starred list, three species a page: four stars give "1 / 2" and "2 / 2".
		touch(300, 40);
		expect("1 / 2: Papilio sp. 1(♂), Papilio sp. 2(♀), Papilio sp. 3");
		host.fling(400, 400, 100, 400);
		expect("2 / 2: Papilio sp. 4(♂)");
		host.fling(100, 400, 400, 400);
		expect("1 / 2: Papilio sp. 1(♂), Papilio sp. 2(♀), Papilio sp. 3");
		// Tapping the second species again removes its star, so three stars fit on one page.
		touch(240, 400);
		expect("1 / 1: Papilio sp. 1(♂), Papilio sp. 3, Papilio sp. 4(♂)");
		// The starred numbers, one per line in order, with no trailing newline.
		assertEquals("1\n3\n4", new String(Files.readAllBytes(new File(RES, "star.dat").toPath())));

		// the book reads them again when it opens
		host.back();
		StartTest.menu(host);
		host.tap(240, 500);
		// GameBook.sf is still set from the first opening, so only canTouch is awaited.
		host.waitFor("the book", () -> GameBook.sf.canTouch, 30000);
		touch(300, 40);
		expect("1 / 1: Papilio sp. 1(♂), Papilio sp. 3, Papilio sp. 4(♂)");
	}

	@Test
	public void theLastPageIsReachable() throws Exception {
		installPack();
		openBook();
		openSearch();
		host.click("atv");
		// The first match for "sp. 1627" opens page 543, since page n holds species 3n-2 to 3n:
		// 3·543-2 = 1627.
		host.type("sp. 1627");
		host.item("searchList", 0);
		expect("543 / 544: Nymphalis sp. 1627(♂), Nymphalis sp. 1628(♀), Nymphalis sp. 1629");
		host.fling(400, 400, 100, 400);
		expect("544 / 544: Nymphalis sp. 1630(♂), Nymphalis sp. 1631(♀), Nymphalis sp. 1632");
	}

	@Test
	public void searchListsTheMatchesWithIconsKeepsTheWordAndOpensTheChosenPage() throws Exception {
		installPack();
		openBook();
		openSearch();
		assertEquals(host.app.getString(R.string.remind_search), text(host, "tv_nodata"));
		host.click("atv");
		host.type("Pieris sp. 10");
		ListView list = (ListView) host.find("searchList");
		// Typing alone fills the list with matches, with no button pressed.
		assertEquals(89, list.getCount());
		host.waitFor("the first icon from the pak", () -> {
			ImageView img = (ImageView) list.getChildAt(0).findViewById(R.id.img);
			// The centre pixel of the first icon must be GameServer.iconColor(1000), which shows
			// the icon was read from the installed pak.
			return ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(32, 32) == GameServer.iconColor(1000);
		}, 10000);
		assertEquals("Pieris sp. 1000", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		// The searched word is stored as the first entry of the search history.
		assertEquals("Pieris sp. 10", new TBLsearch_history().selectWords().get(0));

		host.item("searchList", 2);
		expect("334 / 544: Pieris sp. 1002, Pieris sp. 1003(♂), Pieris sp. 1004(♀)");
		// Choosing a match opens its page and hides the search.
		assertFalse(SearchView.sf.isShow);

		// Back: the search again, then the contents, then the menu
		host.back();
		host.waitFor("the search again", () -> SearchView.sf.isShow && SearchView.sf.fl.isShown(), 10000);
		host.idle(600);
		host.back();
		expect("1 / 3:");
		host.idle(600);
		host.back();
		StartTest.menu(host);

		// the search view's tabs: stars (none yet), bookmark (the last page), contents
		host.tap(240, 500);
		host.waitFor("the book", () -> GameBook.sf.canTouch, 30000);
		openSearch();
		host.click("btn_star");
		// the search's own page shows ":" too: wait for the engine's answer, then the empty list
		host.waitFor("the starred list", () -> GameBook.sf.state == GameBook.STAR, 10000);
		expect(":");
		openSearch();
		host.click("btn_bookmark");
		// The bookmark opens the page last opened from the search.
		expect("334 / 544: Pieris sp. 1002, Pieris sp. 1003(♂), Pieris sp. 1004(♀)");
		openSearch();
		host.click("btn_class");
		// The contents tab returns to the contents page.
		expect("1 / 3:");
	}
}

/*
 * Robolectric tests of the butterfly collection, run against the game server on port 80. setUp
 * starts that server, calls Host.newSdCard, and only then starts the app and brings it to the
 * menu. Helpers drive the app as a player would: collection opens it from the menu, catchTwo plays
 * until caughtCache holds two catches, and tiles reads the laid-out grid into name-to-count pairs.
 * The tests cover three things: local catches surviving a restart, how TBLcaught groups a species,
 * and a cloud account that registers, logs in, uploads, synchronises, logs out and logs in again.
 * The assertions read the database, the server's users, tokens and captures, and the static view
 * singletons.
 */
package com.dordador.games.butterfly.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.dordador.games.butterfly.data.TBLcaught;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.network.PostAndGet;
import com.dordador.games.butterfly.start.Host;
import com.dordador.games.butterfly.start.StartTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import server.GameServer;

/** The collection: local, and a cloud account (register, log in, upload, synchronise, log out). */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
	/**
	 * The account both cloud tests use; server.users and server.tokens are checked by it.
	 */
	static final String EMAIL = "ann@example.com";
	private GameServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Started before the host so it is already listening when the app starts; tearDown stops
		// it only after the host is closed.
		server = GameServer.start(80);
		// Runs before Host.start, so the app starts on the card this call sets up; restart keeps
		// that card.
		Host.newSdCard();
		host = Host.start();
		StartTest.menu(host);
	}

	@After
	public void tearDown() {
		host.close();
		server.stop();
	}

	/** the game started again on the same phone */
	private void restart() {
		// The menu singleton is captured before closing, so the wait below can tell the new game's
		// menu from the old one. Without it, the wait would pass at once on the stale instance.
		GameMenu old = GameMenu.sf;
		host.close();
		host = Host.start();
		host.waitFor("a new menu", () -> GameMenu.sf != old, 60000);
		StartTest.menu(host);
	}

	/** menu Collection: the pre-login choice, or the collection when the account logs in by itself */
	static void collection(Host host) {
		host.tap(240, 417);
		// Both outcomes in the comment above end this wait, since curView reads 111 while the
		// pre-login dialog shows too. Callers check PreLogin or the account name afterwards.
		host.waitFor("the collection", () -> host.app.curView == 111, 10000);
	}

	static void type(Host host, String field, String text) {
		// The click goes to the view with that id name first, so the typed text lands in that
		// field.
		host.click(field);
		host.type(text);
	}

	/** plays until two butterflies are caught: a tap away from the engine's controls catches one */
	static void catchTwo(Host host) {
		// Taps start only once the engine's log contains "ids 1:", the point this helper takes as
		// butterflies flying.
		host.waitFor("butterflies flying", () -> engineLogged("ids 1:"), 30000);
		host.tap(200, 200);
		host.tap(200, 200);
		// A catch counts when caughtCache grows; the two taps above must raise it to exactly two.
		host.waitFor("two catches", () -> host.app.caughtCache.size() == 2, 10000);
	}

	/**
	 * True if any log line under the "nativeshell" tag contains the text anywhere, not only at its
	 * start as PlayTest.logged requires.
	 */
	static boolean engineLogged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nativeshell")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** the tiles of the grid: name -> count, once they are laid out */
	static Map<String, String> tiles(Host host, int count) {
		// The grid must have exactly count children first; reading earlier would give getChildAt a
		// position that holds no child yet.
		host.waitFor(count + " tiles", () -> CollectionView.sf.gv.getChildCount() == count, 15000);
		// Grid order is kept only for readable failure messages; Map equality ignores order.
		Map<String, String> tiles = new LinkedHashMap<String, String>();
		for (int i = 0; i < count; i++) {
			View tile = CollectionView.sf.gv.getChildAt(i);
			// Name and count are both kept as text, so a count compares as the string "2", not the
			// number.
			tiles.put(text(tile, R.id.itemText), text(tile, R.id.tv_count));
		}
		return tiles;
	}

	static String text(View tile, int id) {
		return ((TextView) tile.findViewById(id)).getText().toString();
	}

	static boolean badgeNew(int position) {
		// A reference comparison: the badge counts as new only when tv_count's background is the
		// very numRed drawable object.
		return CollectionView.sf.gv.getChildAt(position).findViewById(R.id.tv_count).getBackground() == CollectionView.sf.numRed;
	}

	@Test
	public void twoCatchesStayInTheLocalCollectionWithCountsAndNewBadges() {
		host.tap(240, 332);
		host.waitFor("play or the location dialog", () -> host.app.curView == 103
				|| ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		// Without a location provider the dialog comes first; its negative button declines it, as
		// button2 does in PlayTest.play.
		if (host.app.curView != 103) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		catchTwo(host);
		Map<String, String> expected = new LinkedHashMap<String, String>();
		for (BtfCache c : host.app.caughtCache) {
			// The first catch of a name puts "1"; each repeat parses and adds one. Two catches of
			// one species give {name: "2"}, two different ones give two entries of "1".
			expected.merge(c.ename, "1", (a, b) -> "" + (Integer.parseInt(a) + 1));
		}
		host.back();
		StartTest.menu(host);

		collection(host);
		assertTrue(PreLogin.sf.preLogin.isShowing());
		host.click("btn_local_login");
		assertEquals(expected, tiles(host, expected.size()));
		assertTrue(badgeNew(0));
		assertEquals(Login.strLocalName, CollectionView.sf.tvAccount.getText().toString());
		// Opening the local collection drains caughtCache, yet the tiles come back after the
		// restart below, so the catches are kept on the card.
		assertTrue(host.app.caughtCache.isEmpty());

		restart();
		collection(host);
		host.click("btn_local_login");
		assertEquals(expected, tiles(host, expected.size()));
		// After the restart, the red badge is checked on the last tile rather than the first.
		assertTrue(badgeNew(expected.size() - 1));
	}

	@Test
	public void selectForCollectionGroupsASpeciesCountsItAndKeepsItsLatestRow() {
		TBLcaught table = new TBLcaught();
		// Four rows: species 440 twice for the same user (created 1000 with saw true, then 1003
		// with saw false), 792 once, and one row of another user that must not count.
		table.insert(row("rule@example.com", "440", "1000", "true"));
		table.insert(row("rule@example.com", "792", "1001", "false"));
		table.insert(row("other@example.com", "104", "1002", "false"));
		table.insert(row("rule@example.com", "440", "1003", "false"));

		// One BtfInfo per species of the matching user_id. Its count is the number of rows, while
		// date and saw come from the latest row: 440 gives count 2, date "1003" and saw false,
		// though its first row had saw true.
		Vector<BtfInfo> mine = table.selectForCollection(new String[] { "user_id" }, new String[] { "rule@example.com" });
		assertEquals(2, mine.size());
		assertEquals("440", mine.get(0).no);
		assertEquals(2, mine.get(0).count);
		assertEquals("1003", mine.get(0).date);
		assertFalse("a new catch of a seen species is new again", mine.get(0).saw);
		assertEquals("the grid's name is the Latin name", "L440", mine.get(0).name);
		assertEquals("792", mine.get(1).no);
		assertEquals(1, mine.get(1).count);
		// A user with no rows gets null, not an empty Vector.
		assertNull(table.selectForCollection(new String[] { "user_id" }, new String[] { "nobody@example.com" }));
	}

	static Map<String, String> row(String user, String template, String date, String saw) {
		Map<String, String> row = new HashMap<String, String>();
		row.put("user_id", user);
		row.put("template_id", template);
		// The Latin name is derived from the template id, so the "L440" assertion traces the grid
		// name back to this column.
		row.put("latin_name", "L" + template);
		row.put("created_at", date);
		row.put("saw", saw);
		return row;
	}

	@Test
	public void registerThenLogInWithTheNewAccountAfterAWrongPassword() {
		collection(host);
		host.click("btn_pre_login");
		host.click("btn_regist");
		type(host, "et_account_name", EMAIL);
		type(host, "et_account_pwd", "secret");
		// The confirmation differs in one letter, so completing registration must show pwd_err and
		// create no account.
		type(host, "et_account_pwd_sure", "secreT");
		type(host, "et_nickname", "Ann");
		host.click("cb_agree");
		host.click("btn_regist_complete");
		assertEquals(host.app.getString(R.string.pwd_err), host.app.regist.tvRegistHint.getText().toString());
		// Cleared first so the retyped confirmation replaces the wrong one rather than adding to
		// it; the password fields at 205 are handled the same way.
		host.app.regist.etAccountPwdSure.setText("");
		type(host, "et_account_pwd_sure", "secret");
		host.click("btn_regist_complete");
		host.waitFor("the login again", () -> !Login.sf.isRegistShowing, 10000);
		// Registration reached the server: its users map now holds the address.
		assertTrue(server.users.containsKey(EMAIL));
		// hideRegist asks local or cloud again; the login under it has the new account
		assertTrue(PreLogin.sf.preLogin.isShowing());
		// Back closes the pre-login dialog that hideRegist showed and reveals the login, which
		// already has the new account filled in.
		host.back();
		assertTrue(Login.sf.rootView.isShowing());
		assertEquals(EMAIL, Login.sf.etAccount.getText().toString());

		type(host, "et_account_pwd", "wrong!");
		host.click("btn_login");
		host.waitFor("the login hint", () -> Login.sf.tvLoginHint.getText().length() > 0, 10000);
		assertEquals(host.app.getString(R.string.errIDPwd), Login.sf.tvLoginHint.getText().toString());
		// A wrong password leaves isLoginSuccess false and shows errIDPwd as the hint.
		assertFalse(Login.sf.isLoginSuccess);

		Login.sf.etAccountPwd.setText("");
		type(host, "et_account_pwd", "secret");
		host.click("btn_login");
		// Success means both the flag and the login dialog closing; the flag alone could be set
		// while the dialog still shows.
		host.waitFor("logged in", () -> Login.sf.isLoginSuccess && !Login.sf.rootView.isShowing(), 10000);
		assertEquals(EMAIL, CollectionView.sf.tvAccount.getText().toString());
		// The server issued a token for this account.
		assertTrue(server.tokens.containsValue(EMAIL));
	}

	@Test
	public void anAccountUploadsItsCatchesSynchronisesLogsOutAndLogsInByItself() {
		List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
		args.add(new BasicNameValuePair("email", EMAIL));
		args.add(new BasicNameValuePair("password", "secret"));
		args.add(new BasicNameValuePair("nickname", "Ann"));
		// Creates the account with a form POST straight to the server, so this test starts from an
		// existing account without the registration screens.
		PostAndGet.valuePost(Login.urlHost + "accounts/users", args);
		collection(host);
		host.click("btn_pre_login");
		type(host, "et_account", EMAIL);
		type(host, "et_account_pwd", "secret");
		host.click("btn_login");
		host.waitFor("logged in", () -> Login.sf.isLoginSuccess && !Login.sf.rootView.isShowing(), 10000);

		host.click("btn_catch");
		catchTwo(host);
		// Template ids in catch order, which is the order the uploads must arrive in.
		List<String> ids = new ArrayList<String>();
		for (BtfCache c : host.app.caughtCache) {
			ids.add(c.id);
		}
		// the token has expired on the server, and one catch carries a code the server never gave
		server.tokens.clear();
		BtfCache forged = new BtfCache.Builder().id("1000").id_key("forged").build();
		forged.name = forged.ename = "forged";
		forged.caughtDate = "2026.01.01"; // caught, as every catch, with its date
		host.app.caughtCache.add(forged);
		host.back();
		StartTest.menu(host);
		collection(host);
		// Distinct template ids: two catches of the same species give 1, so 1 tile, and two
		// different ones give 2.
		int species = new LinkedHashSet<String>(ids).size();
		// One tile more than the species, since the catch the server rejects stays in the local
		// collection.
		tiles(host, species + 1); // the rejected catch is kept
		List<String> uploaded = new ArrayList<String>();
		for (GameServer.Capture c : server.captures) {
			assertEquals(EMAIL, c.user);
			uploaded.add(c.templateId);
		}
		// Only the two real catches reached the server, each under this account and in catch
		// order, although the token had been cleared.
		assertEquals(ids, uploaded);
		Map<Integer, HashMap<String, String>> kept = new TBLcaught().select("user_id", EMAIL);
		// Three local rows, keyed 0 to 2 in insertion order: the two uploads, then the rejected
		// catch.
		assertEquals(3, kept.size());
		for (int i = 0; i < 2; i++) { // each with its own date from the server
			// Uploaded rows take the server's createdAt in place of the local catch date.
			assertEquals("" + server.captures.get(i).createdAt, kept.get(i).get("created_at"));
		}
		assertEquals("2026.01.01", kept.get(2).get("created_at"));

		// Removes every local row of the account; reopening the collection must fill it again from
		// the server.
		new TBLcaught().delete("user_id", EMAIL);
		host.idle(600);
		host.back();
		StartTest.menu(host);
		collection(host);
		// Only the uploaded species come back; the rejected catch never reached the server, so its
		// tile is gone.
		tiles(host, species);
		Map<Integer, HashMap<String, String>> rows = new TBLcaught().select("user_id", EMAIL);
		assertEquals(2, rows.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(ids.get(i), rows.get(i).get("template_id"));
			assertEquals("" + server.captures.get(i).createdAt, rows.get(i).get("created_at"));
		}

		host.click("btn_loginout");
		// Logging out removes the server's token and shows the pre-login choice again.
		assertTrue(server.tokens.isEmpty());
		assertTrue(PreLogin.sf.preLogin.isShowing());
		host.click("btn_pre_login");
		// The password is not typed again, so login succeeds only if the app remembered it.
		host.click("btn_login");
		host.waitFor("logged in with the remembered password", () -> Login.sf.isLoginSuccess
				&& !Login.sf.rootView.isShowing(), 10000);

		restart();
		collection(host);
		// The token count goes from none after the logout to one for the login above, then to two
		// once the restarted game logs in by itself.
		host.waitFor("logged in by itself", () -> Login.sf.isLoginSuccess && !Login.sf.rootView.isShowing()
				&& server.tokens.size() == 2, 15000);
		assertFalse(PreLogin.sf.preLogin.isShowing());
		assertEquals(EMAIL, CollectionView.sf.tvAccount.getText().toString());
	}
}

/*
 * Robolectric tests of the species card opened from the collection grid, of flings that flip
 * between collected species, and of sharing the card through the Weibo dialog. setUp gives each
 * test a new sd card and brings the app to the menu. caught puts entries built from
 * TBLbtfBasicInfo rows straight into host.app.caughtCache, opens the collection and logs in
 * locally, so the grid shows one tile per id. Card checks read the first text of GameCard labels.
 */
package com.dordador.games.butterfly.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordador.games.butterfly.data.BtfBean;
import com.dordador.games.butterfly.data.TBLbtfBasicInfo;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.network.MicroBlogSina;
import com.dordador.games.butterfly.start.Host;
import com.dordador.games.butterfly.start.StartTest;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import weibo4andriod.Weibo;

/** The card of a collected species, its flips, and sharing it on Sina Weibo. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {
	private Host host;
	/**
	 * Set by caught; the card's caught-area label must start with it.
	 */
	private String date;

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

	/** catches recorded as MainBtf.sendBtfId and catched() record them (local fillers, no server code) */
	private void caught(String... ids) {
		date = new SimpleDateFormat("yyyy.MM.dd" + host.app.getString(R.string.kHourPost)).format(new Date());
		for (String id : ids) {
			// id_key is the literal text "null", and the location comes from GameDes.getLoc.
			BtfCache c = new BtfCache.Builder().id(id).id_key("null").loc(GameDes.getLoc()).build();
			// The latin name and name come from the table row, so the card shows the same values.
			BtfBean bean = new TBLbtfBasicInfo().getByID(id);
			c.ename = bean.latin_name;
			c.name = bean.name;
			c.caughtArea = "Lhasa";
			c.caughtDate = date;
			host.app.caughtCache.add(c);
		}
		CollectionTest.collection(host);
		host.click("btn_local_login");
		CollectionTest.tiles(host, ids.length);
	}

	/** a tile opens its card: the engine shows scene 2, gets the ids and answers the first flip */
	private void card(int position, String name) {
		host.item("collection_grid", position);
		flipped(name);
	}

	/**
	 * Waits until GameCard shows 3D, accepts flings, and has the expected name label.
	 */
	private void flipped(String name) {
		host.waitFor("the card of " + name, () -> GameCard.sf != null && GameCard.sf._show3D && GameCard.sf.canfling
				&& name.equals(label(GameCard.sf.name)), 15000);
	}

	/**
	 * Idles 400 ms, then flings dx pixels across x 240 at y 400; dx -300 runs from 390 to 90 and
	 * moves to the next species.
	 */
	private void fling(int dx) {
		host.idle(400);
		host.fling(240 - dx / 2, 400, 240 + dx / 2, 400);
	}

	static String label(com.dordador.games.butterfly.obj.XLabel label) {
		return label.get_texts()[0];
	}

	/**
	 * Ids 380, 1111 and 338 fill tiles 0 to 2. Flinging right on the first card toasts
	 * remind_first, and two left flings reach 1111 and then 338. 1111 toasts that the data pack is
	 * missing, and one more left fling toasts remind_last while staying on 338. Back in view 111,
	 * tile 0 is no longer marked new but tile 2 still is, and tapping 350,750 on a card starts
	 * play.
	 */
	@Test
	public void aTileOpensItsCardAndFlingsFlipThroughTheCollectionToItsEnds() {
		caught("380", "1111", "338");
		card(0, "Species 380 雌");
		GameCard card = GameCard.sf;
		assertEquals("Danaus sp. 380", label(card.lading));
		assertEquals("Danaidae", label(card.family));
		assertEquals("Shanghai", label(card.area));
		assertEquals(date + " Caught in Lhasa", label(card.caughtArea));
		assertTrue(CollectionTest.engineLogged("ids 2: 3"));

		fling(300);
		host.waitFor("the first toast", () -> host.toasts.contains(host.app.getString(R.string.remind_first)), 10000);
		fling(-300);
		flipped("Species 1111 雄");
		assertEquals("Parnassiidae", label(card.family));
		assertEquals("Tibet,Shaanxi,Gansu etc.", label(card.area));
		assertTrue("no icon without the pack", host.toasts.contains(host.app.getString(R.string.kDataPackageNotInstall)));
		fling(-300);
		flipped("Species 338 雌");
		assertEquals("Hainan,Ningxia,Inner Mongolia", label(card.area));
		fling(-300);
		host.waitFor("the last toast", () -> host.toasts.contains(host.app.getString(R.string.remind_last)), 10000);
		assertEquals("Species 338 雌", label(card.name));

		host.back();
		host.waitFor("the collection", () -> host.app.curView == 111, 10000);
		assertFalse("the seen card is not new any more", CollectionTest.badgeNew(0));
		assertTrue(CollectionTest.badgeNew(2));
		card(2, "Species 338 雌");
		host.tap(350, 750);
		host.waitFor("play", () -> host.app.gameState == 103 && CollectionTest.engineLogged("ids 1:"), 15000);
	}

	/**
	 * Weibo.posts and follows are static, so they are cleared first. An id without a password
	 * gives errIDPwd and no post, while the id stays filled next time. Adding the password posts
	 * as "ann" with the hint text first and show.jpg's bytes. The first follow succeeds, and a
	 * second gives sina_err40303.
	 */
	@Test
	public void shareSendsTheCardToWeiboFollowsAndShowsTheErrors() throws Exception {
		Weibo.posts.clear();
		Weibo.follows.clear();
		caught("380");
		card(0, "Species 380 雌");
		share();
		type("et_sina_id", "ann");
		host.click("btn_submit");
		host.waitFor("the error", () -> host.toasts.contains(host.app.getString(R.string.errIDPwd)), 10000);
		assertTrue(Weibo.posts.isEmpty());

		share();
		assertEquals("ann", MicroBlogSina.sf.etSinaID.getText().toString());
		type("et_sina_pwd", "pw");
		host.click("btn_submit");
		host.waitFor("the post", () -> host.toasts.contains(host.app.getString(R.string.send_success)), 10000);
		Weibo.Status post = Weibo.posts.get(0);
		assertEquals("ann", post.user);
		assertTrue(post.text.startsWith(host.app.getString(R.string.hint_sinaweibo)));
		assertArrayEquals(Files.readAllBytes(new File(GameDes.SHOW_PIC).toPath()), post.image);

		share();
		host.click("btn_follow");
		host.waitFor("followed", () -> host.toasts.contains(host.app.getString(R.string.remind_follow_success)), 10000);
		assertEquals(1, Weibo.follows.size());
		share();
		host.click("btn_follow");
		host.waitFor("the Weibo error", () -> host.toasts.contains(host.app.getString(R.string.sina_err40303)), 10000);
	}

	/** the card's Share: the engine's screenshot composed into show.jpg, then the Weibo dialog can send */
	private void share() {
		new File(GameDes.SHOW_PIC).delete();
		host.idle(400);
		host.tap(120, 750);
		host.waitFor("the Weibo dialog", () -> MicroBlogSina.sf.sinaView.isShowing() && MicroBlogSina.sf.submit.isEnabled()
				&& new File(GameDes.SHOW_PIC).exists(), 15000);
	}

	private void type(String field, String text) {
		CollectionTest.type(host, field, text);
	}
}

package com.dordador.games.butterfly.start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * Starts the game as the launcher does, under Robolectric with the Host, and plays a script of steps,
 * one a line; after each step it saves a PNG of the screen in target/start/ and prints the log.
 * <pre>
 * tap X Y | fling X1 Y1 X2 Y2 | click ID_NAME | item ID_NAME POSITION | type TEXT | back | menu TITLE
 * wait MS | restart | server | server stop | server newest VERSION        (# starts a comment)
 * </pre>
 * server starts the game server stand-in in this process (port 80), restart starts the game again.
 */
public class Start {
	public static void main(String[] args) {
		System.setProperty("butterfly.script", args.length > 0 ? args[0] : "");
		Result result = new JUnitCore().run(Session.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		private Host host;
		private GameServer server;
		private int step;
		private final File out = new File("target/start");

		@Test
		public void play() throws Exception {
			String script = System.getProperty("butterfly.script");
			List<String> lines = script.isEmpty() ? List.of()
					: Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8);
			Host.newSdCard();
			host = Host.start();
			boolean menu = host.until(() -> host.app.gameState == 102 && !host.app.initLock, 60000);
			report("start" + (menu ? "" : " (the menu did not come up)"));
			for (String line : lines) {
				line = line.replaceAll("#.*", "").trim();
				if (!line.isEmpty()) {
					run(line.split("\\s+", 2)[0], line.contains(" ") ? line.split("\\s+", 2)[1] : "");
					host.idle(500);
					report(line);
				}
			}
			host.close();
			if (server != null) {
				server.stop();
			}
		}

		private void run(String cmd, String arg) throws Exception {
			String[] a = arg.split("\\s+");
			switch (cmd) {
			case "tap":
				host.tap(Float.parseFloat(a[0]), Float.parseFloat(a[1]));
				break;
			case "fling":
				host.fling(Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]));
				break;
			case "click":
				host.click(arg);
				break;
			case "item":
				host.item(a[0], Integer.parseInt(a[1]));
				break;
			case "type":
				host.type(arg);
				break;
			case "back":
				host.back();
				break;
			case "menu":
				host.menu(arg);
				break;
			case "wait":
				host.idle(Long.parseLong(arg));
				break;
			case "restart":
				host.close();
				host = Host.start();
				host.until(() -> host.app.gameState == 102 && !host.app.initLock, 60000);
				break;
			case "server":
				if (arg.isEmpty()) {
					server = GameServer.start(80);
				} else if (arg.equals("stop")) {
					server.stop();
				} else {
					server.newestVersion = Integer.parseInt(a[1]);
				}
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + cmd);
			}
		}

		private void report(String what) throws Exception {
			String name = String.format("%02d", step++);
			host.screenshot(new File(out, name + ".png"));
			System.out.println("==== " + name + " " + what + "  (target/start/" + name + ".png)");
			for (String line : host.log()) {
				System.out.println("  " + line);
			}
			for (String toast : host.toasts) {
				System.out.println("  toast: " + toast);
			}
			host.toasts.clear();
		}
	}
}

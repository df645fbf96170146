package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * In-memory stand-in for the game's servers (accounts, butterflies, location, update, feedback and the
 * resource pack download). Started by main() for a person trying the game, or by tests with start(port).
 */
public class GameServer {
	public static class User {
		public final String email, password, nickname;

		User(String email, String password, String nickname) {
			this.email = email;
			this.password = password;
			this.nickname = nickname;
		}
	}

	/** A code handed out by search, valid once for its template. */
	public static class Code {
		public final String templateId;
		public final double lat, lng;

		Code(String templateId, double lat, double lng) {
			this.templateId = templateId;
			this.lat = lat;
			this.lng = lng;
		}
	}

	public static class Capture {
		public final String id, user, templateId, cityName;
		public final long createdAt;
		public volatile boolean released;
		public volatile String releaseMessage;

		Capture(String id, String user, String templateId, long createdAt, String cityName) {
			this.id = id;
			this.user = user;
			this.templateId = templateId;
			this.createdAt = createdAt;
			this.cityName = cityName;
		}
	}

	public static class Feedback {
		public final String content, email, appName, userId;

		Feedback(String content, String email, String appName, String userId) {
			this.content = content;
			this.email = email;
			this.appName = appName;
			this.userId = userId;
		}
	}

	static final int[] LITE_IDS = {380, 1109, 104, 440, 792, 1632, 1292, 338, 1332};
	static final int MAX_ID = 1632;
	static final Object[][] CITIES = {
		{"Beijing", 39.90, 116.40}, {"Shanghai", 31.23, 121.47}, {"Guangzhou", 23.13, 113.26},
		{"Shenzhen", 22.54, 114.06}, {"Chengdu", 30.57, 104.07}, {"Kunming", 25.04, 102.71},
		{"Xi'an", 34.34, 108.94}, {"Hangzhou", 30.27, 120.16}, {"Wuhan", 30.59, 114.31},
		{"Harbin", 45.80, 126.53}, {"Lhasa", 29.65, 91.12}, {"Urumqi", 43.83, 87.62},
		{"Xining", 36.62, 101.78},
	};
	static final Pattern TOKEN = Pattern.compile("^Token token=\"([^\"]*)\"$");
	static final Pattern RANGE = Pattern.compile("^bytes=(\\d{1,18})-(\\d{0,18})$");
	static final int CHUNK = 16 * 1024;

	/** The version the update call reports as newest. */
	public volatile int newestVersion = 4;
	/** Speed of the resource pack download (0 or less: unlimited). */
	public volatile int downloadBytesPerSecond = 256 * 1024;

	/** e-mail -> user */
	public final Map<String, User> users = new ConcurrentHashMap<>();
	/** live access token -> e-mail */
	public final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** issued and not yet used code -> what it was issued for */
	public final Map<String, Code> codes = new ConcurrentHashMap<>();
	public final List<Capture> captures = new CopyOnWriteArrayList<>();
	public final List<Feedback> feedbacks = new CopyOnWriteArrayList<>();
	/** The zip served at /dl/9. */
	public final byte[] resourcePack;
	public final int port;

	private final HttpServer http;
	private final ExecutorService pool;
	private final SecureRandom secure = new SecureRandom();
	private int searchCount;

	private GameServer(int port) throws IOException {
		resourcePack = buildPack();
		http = HttpServer.create(new InetSocketAddress(address(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "GameServer");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
		this.port = http.getAddress().getPort();
	}

	/** where the game's host names point (stubs/hosts), else the loopback address */
	private static InetAddress address() {
		try {
			return InetAddress.getByName("api.studio.example");
		} catch (IOException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	public static GameServer start(int port) throws IOException {
		return new GameServer(port);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = 80;
		int newest = 4;
		for (int i = 0; i < args.length; i++) {
			if ("--newest".equals(args[i]))
				newest = Integer.parseInt(args[++i]);
			else
				port = Integer.parseInt(args[i]);
		}
		GameServer s = start(port);
		s.newestVersion = newest;
		System.out.println("GameServer listening on " + address().getHostAddress() + ":" + s.port + " (newest version " + newest + ")");
	}

	//////////////////////////////////////////////////////////////////////////
	// dispatch

	static class Reply {
		final int status;
		final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			if (path.length() > 1 && path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			String[] p = path.substring(1).split("/");
			if ("GET".equals(method) && at(p, 2, "dl", "9")) {
				download(ex);
				return;
			}
			Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
			Reply r;
			synchronized (this) {
				r = route(method, p, form, query, user(ex));
			}
			send(ex, r.status, r.body);
		} catch (IOException e) {
			// the client went away
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, obj("error", "server_error"));
			} catch (IOException e2) {
				// headers already sent, or the client went away
			}
		} finally {
			ex.close();
		}
	}

	private Reply route(String m, String[] p, Map<String, String> form, Map<String, String> query, String user) {
		boolean get = "GET".equals(m), post = "POST".equals(m);
		if (post && at(p, 2, "accounts", "users"))
			return register(form);
		if (get && at(p, 5, "accounts", "users", "check_avaliable", "email"))
			return new Reply(200, obj("status", users.containsKey(p[4]) ? "taken" : "ok"));
		if (post && at(p, 3, "accounts", "oauth", "token"))
			return token(form);
		if ("DELETE".equals(m) && at(p, 4, "accounts", "oauth", "tokens"))
			return tokens.remove(p[3]) != null ? new Reply(200, obj("status", "ok")) : notFound();
		if (post && at(p, 2, "accounts", "recovery")) {
			if (!users.containsKey(form.getOrDefault("email", "")))
				return new Reply(404, obj("error", "email_unregist"));
			return new Reply(200, obj("status", "recovery_sent"));
		}
		if (get && at(p, 4, "butterfly", "butterflies", "search"))
			return search(p[3], query);
		if (post && at(p, 5, "butterfly", "butterflies", "capture"))
			return capture(user, p[3], p[4]);
		if (get && at(p, 3, "butterfly", "butterflies", "my"))
			return my(user, query.get("start"));
		if (post && at(p, 4, "butterfly", "butterflies", "release"))
			return release(user, p[3], form);
		if (get && at(p, 4, "location_based_services", "locations", "locate")) {
			double[] ll = coords(p[3]);
			return ll == null ? notFound() : new Reply(200, obj("short_city_name", city(ll[0], ll[1])));
		}
		if (get && (at(p, 4, "common", "app_update", "com.dordador.games.butterfly")
				|| at(p, 5, "common", "app_update", "com.dordador.games.butterfly")))
			return update(p[3]);
		if (post && at(p, 2, "common", "feedbacks"))
			return feedback(form);
		return notFound();
	}

	//////////////////////////////////////////////////////////////////////////
	// accounts

	private Reply register(Map<String, String> form) {
		String email = form.get("email"), password = form.get("password"), nickname = form.get("nickname");
		if (empty(email) || empty(password) || empty(nickname))
			return new Reply(422, obj("error", "invalid"));
		if (users.containsKey(email))
			return new Reply(422, obj("error", "email_exist"));
		users.put(email, new User(email, password, nickname));
		return new Reply(201, obj("status", "ok", "user_id", email));
	}

	private Reply token(Map<String, String> form) {
		User u = users.get(form.getOrDefault("username", ""));
		if (!"password".equals(form.get("grant_type")) || u == null || !u.password.equals(form.get("password")))
			return new Reply(400, obj("error", "invalid_grant"));
		String t = hex(16);
		tokens.put(t, u.email);
		return new Reply(200, obj("access_token", t, "token_type", "bearer"));
	}

	/** The e-mail of the live token in the Authorization header, or null. */
	private String user(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null)
			return null;
		Matcher m = TOKEN.matcher(h.trim());
		return m.matches() ? tokens.get(m.group(1)) : null;
	}

	//////////////////////////////////////////////////////////////////////////
	// butterflies

	private Reply search(String where, Map<String, String> query) {
		double[] ll = coords(where);
		if (ll == null)
			return notFound();
		int num = query.containsKey("num") ? Integer.parseInt(query.get("num")) : 1;
		boolean lite = "1".equals(query.get("lite"));
		searchCount++;
		Random rnd = new Random(Double.doubleToLongBits(ll[0]) * 31 + Double.doubleToLongBits(ll[1])
				+ 1000003L * searchCount);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < num; i++) {
			int id = lite ? LITE_IDS[rnd.nextInt(LITE_IDS.length)] : 1 + rnd.nextInt(MAX_ID);
			String code = hex(8);
			codes.put(code, new Code("" + id, ll[0], ll[1]));
			items.add(obj("template_id", "" + id, "code", code));
		}
		return new Reply(200, "[" + String.join(",", items) + "]");
	}

	private Reply capture(String user, String templateId, String code) {
		if (user == null)
			return unauthorized();
		Code c = codes.get(code);
		if (c == null || !c.templateId.equals(templateId))
			return new Reply(422, obj("error", "invalid_code"));
		codes.remove(code);
		long created = System.currentTimeMillis() / 1000;
		for (Capture old : captures) {
			if (old.user.equals(user) && old.createdAt >= created)
				created = old.createdAt + 1;
		}
		Capture cap = new Capture("" + (captures.size() + 1), user, templateId, created, city(c.lat, c.lng));
		captures.add(cap);
		return new Reply(201, obj("_id", cap.id, "created_at", "" + cap.createdAt, "city_name", cap.cityName));
	}

	private Reply my(String user, String start) {
		if (user == null)
			return unauthorized();
		long from = 0;
		try {
			from = Long.parseLong(start);
		} catch (NumberFormatException e) {
			// no start: everything
		}
		List<String> items = new ArrayList<>();
		for (Capture c : captures) {
			if (c.user.equals(user) && c.createdAt > from)
				items.add(obj("_id", c.id, "template_id", c.templateId, "created_at", "" + c.createdAt,
						"city_name", c.cityName));
		}
		return new Reply(200, "[" + String.join(",", items) + "]");
	}

	private Reply release(String user, String id, Map<String, String> form) {
		if (user == null)
			return unauthorized();
		for (Capture c : captures) {
			if (c.id.equals(id) && c.user.equals(user) && !c.released) {
				c.releaseMessage = form.getOrDefault("with_message", "");
				c.released = true;
				return new Reply(200, obj("status", "released"));
			}
		}
		return notFound();
	}

	//////////////////////////////////////////////////////////////////////////
	// common

	private Reply update(String version) {
		int v;
		try {
			v = Integer.parseInt(version);
		} catch (NumberFormatException e) {
			return notFound();
		}
		int newest = newestVersion;
		if (v >= newest)
			return new Reply(200, obj("status", "up-to-dated"));
		return new Reply(200, obj("version_code", "" + newest,
				"download_url", "http://downloads.example/dl/butterfly-" + newest + ".apk"));
	}

	private Reply feedback(Map<String, String> form) {
		String content = form.get("content");
		if (empty(content))
			return new Reply(422, obj("error", "invalid"));
		feedbacks.add(new Feedback(content, form.get("email"), form.get("app_name"), form.get("user_id")));
		return new Reply(201, obj("status", "feedback_sent"));
	}

	/** The nearest city of the table (plain distance in degrees). */
	static String city(double lat, double lng) {
		String best = null;
		double bestD = Double.MAX_VALUE;
		for (Object[] c : CITIES) {
			double dLat = lat - (Double) c[1], dLng = lng - (Double) c[2];
			double d = dLat * dLat + dLng * dLng;
			if (d < bestD) {
				bestD = d;
				best = (String) c[0];
			}
		}
		return best;
	}

	//////////////////////////////////////////////////////////////////////////
	// resource pack

	private void download(HttpExchange ex) throws IOException {
		byte[] data = resourcePack;
		int size = data.length;
		long from = 0, to = size - 1;
		int status = 200;
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", "application/zip");
		h.set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null) {
			Matcher m = RANGE.matcher(range.trim());
			if (m.matches()) {
				from = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty())
					to = Math.min(Long.parseLong(m.group(2)), size - 1);
				if (from >= size || from > to) {
					h.set("Content-Range", "bytes */" + size);
					send(ex, 416, obj("error", "range_not_satisfiable"));
					return;
				}
				status = 206;
				h.set("Content-Range", "bytes " + from + "-" + to + "/" + size);
			}
		}
		long len = to - from + 1;
		ex.sendResponseHeaders(status, len);
		log(ex, status);
		OutputStream out = ex.getResponseBody();
		long t0 = System.nanoTime();
		long sent = 0;
		try {
			while (sent < len) {
				int n = (int) Math.min(CHUNK, len - sent);
				out.write(data, (int) (from + sent), n);
				out.flush();
				sent += n;
				int rate = downloadBytesPerSecond;
				if (rate > 0) {
					long wait = t0 + sent * 1000000000L / rate - System.nanoTime();
					if (wait > 0)
						Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				}
			}
			out.close();
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/** butterfly.pak (a PNG per id, of its own colour), butterfly2.pak (opaque bytes) and an empty star.dat, zipped. */
	static byte[] buildPack() throws IOException {
		List<byte[]> names = new ArrayList<>();
		List<byte[]> bodies = new ArrayList<>();
		int headerSize = 4;
		for (int id = 1; id <= MAX_ID; id++) {
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			int color = iconColor(id);
			for (int y = 0; y < 16; y++)
				for (int x = 0; x < 16; x++)
					img.setRGB(x, y, color);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			byte[] body = png.toByteArray();
			for (int i = 0; i < body.length; i++)
				body[i] ^= 0x5A;
			bodies.add(body);
			byte[] name = (id + ".png").getBytes(StandardCharsets.UTF_8);
			names.add(name);
			headerSize += 2 + name.length + 4 + 4;
		}
		// pak header: count, then (nameLength, name, offset, size) per entry, then the bodies
		ByteArrayOutputStream pakBytes = new ByteArrayOutputStream();
		DataOutputStream pak = new DataOutputStream(pakBytes);
		pak.writeInt(names.size());
		int offset = headerSize;
		for (int i = 0; i < names.size(); i++) {
			pak.writeShort(names.get(i).length);
			pak.write(names.get(i));
			pak.writeInt(offset);
			pak.writeInt(bodies.get(i).length);
			offset += bodies.get(i).length;
		}
		for (byte[] body : bodies)
			pak.write(body);
		pak.flush();

		byte[] engine = new byte[512 * 1024];
		new Random(9).nextBytes(engine);

		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
			zip.putNextEntry(new ZipEntry("butterfly.pak"));
			zip.write(pakBytes.toByteArray());
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("butterfly2.pak"));
			zip.write(engine);
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("star.dat"));
			zip.closeEntry();
		}
		return zipBytes.toByteArray();
	}

	/** The opaque colour of the icon of a butterfly id: hues a golden angle apart, so neighbours differ. */
	public static int iconColor(int id) {
		return java.awt.Color.HSBtoRGB(id * 0.618034f % 1f, 0.6f, 0.85f);
	}

	//////////////////////////////////////////////////////////////////////////
	// helpers

	private static boolean at(String[] p, int n, String... prefix) {
		if (p.length != n)
			return false;
		for (int i = 0; i < prefix.length; i++)
			if (!prefix[i].equals(p[i]))
				return false;
		return true;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	/** "lat,lng" -> {lat, lng}, or null. */
	private static double[] coords(String s) {
		String[] a = s.split(",");
		if (a.length != 2)
			return null;
		try {
			return new double[] {Double.parseDouble(a[0]), Double.parseDouble(a[1])};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> ret = new HashMap<>();
		if (s == null || s.isEmpty())
			return ret;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			ret.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return ret;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		secure.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	/** A JSON object of string values: obj(key1, value1, key2, value2...). */
	static String obj(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0)
				sb.append(',');
			sb.append(str(kv[i])).append(':').append(str(kv[i + 1]));
		}
		return sb.append('}').toString();
	}

	static String str(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static Reply notFound() {
		return new Reply(404, obj("error", "not_found"));
	}

	private static Reply unauthorized() {
		return new Reply(401, obj("error", "unauthorized"));
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		log(ex, status);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private static void log(HttpExchange ex, int status) {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
	}
}

// Stands in for the CaldaZa server (https://sdk.gameportal.example/) and the ads server (https://ads.example/,
// https://ads.offerwall.example/): answers computed from the requests and the data files in stubs/server.
package stubserver;

import com.sun.net.httpserver.*;

import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubserver.Json.Obj;

public final class StubServer {
	/** One request as received. */
	public static final class Request {
		public final String method;
		public final Map<String, String> headers;
		public final Map<String, String> form;
		public final String body;
		public final String query;
		public final boolean https;

		Request(String method, Map<String, String> headers, Map<String, String> form, String body, String query, boolean https) {
			this.method = method;
			this.headers = Collections.unmodifiableMap(headers);
			this.form = Collections.unmodifiableMap(form);
			this.body = body;
			this.query = query;
			this.https = https;
		}
	}

	private static final char[] PASS = "changeit".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static boolean started;
	private static volatile boolean available = true;
	/** The key that checks in-app billing receipts, served as game info's google_iab hashkey: the keystore's. */
	private static PublicKey iabKey;
	private static final Map<String, List<Request>> RECEIVED = new HashMap<>();
	/** token -> account id; login key (guest:mac, fb:token, gp:email, gg:id token) -> account id */
	private static final Map<String, String> TOKENS = new HashMap<>(), LOGINS = new HashMap<>();
	/** account id -> account_id, user_name, mobpoint_total, daily (coin given), area/role of the kept character */
	private static final Map<String, Obj> ACCOUNTS = new HashMap<>();
	private static final Set<String> RECEIPTS = new HashSet<>();

	private StubServer() {
	}

	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			KeyStore ks = KeyStore.getInstance(new File(System.getProperty("stubserver.keystore")), PASS);
			iabKey = ks.getCertificate(ks.aliases().nextElement()).getPublicKey();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", StubServer::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stubserver");
					t.setDaemon(true);
					return t;
				}));
				s.start();
			}
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	public static void setAvailable(boolean up) {
		available = up;
	}

	public static synchronized void reset() {
		RECEIVED.clear();
		TOKENS.clear();
		LOGINS.clear();
		ACCOUNTS.clear();
		RECEIPTS.clear();
		available = true;
	}

	public static synchronized List<Request> received(String path) {
		return new ArrayList<>(RECEIVED.getOrDefault(path, Collections.emptyList()));
	}

	public static synchronized String issueToken(String accountId, String username) {
		if (!ACCOUNTS.containsKey(accountId)) {
			ACCOUNTS.put(accountId, new Obj().with("account_id", accountId).with("user_name", username)
					.with("mobpoint_total", file("portal.json").get("start_coin")));
		}
		String token = hex(null);
		TOKENS.put(token, accountId);
		return token;
	}

	/** Serves until killed: java -Dstubserver.keystore=KS -Dstubserver.data=stubs/server -cp CLASSES stubserver.StubServer */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in server on 127.0.0.1:80 and :443");
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> h = new HashMap<>(), form = new LinkedHashMap<>();
			ex.getRequestHeaders().forEach((k, v) -> h.put(k.toLowerCase(Locale.ROOT), v.get(0)));
			if (String.valueOf(h.get("content-type")).contains("form-urlencoded") && !body.isEmpty()) {
				for (String pair : body.split("&")) {
					String[] kv = pair.split("=", 2);
					form.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
				}
			}
			Request r = new Request(ex.getRequestMethod(), h, form, body, query == null ? "" : query, ex instanceof HttpsExchange);
			synchronized (StubServer.class) {
				RECEIVED.computeIfAbsent(path, k -> new ArrayList<>()).add(r);
			}
			Object answer = !available ? (Object) 503 : path.matches("/banners/[\\w.-]+") && data(path).isFile() ? data(path)
					: route(ex, path, r);
			if (answer instanceof File) {
				send(ex, 200, path.endsWith(".gif") ? "image/gif" : "image/png", Files.readAllBytes(data(path).toPath()));
			} else if (answer == null || answer instanceof Integer) {
				send(ex, answer == null ? 404 : (Integer) answer, null, new byte[0]);
			} else {
				send(ex, 200, "application/json", Json.write(answer).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, null, new byte[0]);
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** The answer of a path: a JSON value, an HTTP status with an empty body, or null (not found). */
	private static synchronized Object route(HttpExchange ex, String path, Request r) throws Exception {
		Map<String, String> f = r.form;
		Obj acc = ACCOUNTS.get(TOKENS.get(r.headers.get("caldaza-token")));
		switch (path) {
		case "/api/v2/get_game":
			Obj all = file("game_info.json"), game = all.o("games").o(String.valueOf(r.headers.get("caldaza-appkey")));
			if (game == null) {
				return 404;
			}
			game = merge(all.o("default"), game);
			if (game.o("google_iab") != null && !game.o("google_iab").containsKey("hashkey")) {
				// The keystore's own public key is served in place of an app's Google Play licence
				// key, so only receipts signed with that keystore pass the check in
				// receive_iab_receipt, and a receipt signed by Google Play fails there.
				game.o("google_iab").put("hashkey", Base64.getEncoder().encodeToString(iabKey.getEncoded()));
			}
			for (String k : new String[] { "paypal", "google_iab", "appsflyer", "adwords" }) {
				if (game.o(k) != null) {
					game.put(k, Json.write(game.get(k)));
				}
			}
			return game;
		case "/api/v2/info_after":
			if (acc == null) {
				return new Obj().with("saveLogin", false);
			}
			Obj portal = file("portal.json");
			List<Object> ntf = new ArrayList<>();
			for (Object o : (List<?>) portal.get("menu")) {
				Object tab = ((Obj) o).get("action");
				for (Object it : tab instanceof List ? (List<?>) tab : List.of(o)) {
					ntf.add(new Obj().with("id", ((Obj) it).get("id")).with("noti", Boolean.TRUE.equals(((Obj) it).get("noti"))));
				}
			}
			return new Obj().with("saveLogin", true).with("userInfo", Json.write(new Obj().with("user", user(acc))))
					.with("menu", Json.write(portal.get("menu"))).with("enable_dashboard", portal.get("enable_dashboard"))
					.with("ntf", Json.write(ntf)).with("show_ads", portal.get("show_ads"));
		case "/api/receive_mac_address":
			String mac = f.get("mac_address");
			if (mac == null || !hex(MessageDigest.getInstance("SHA-1").digest((mac + "abc").getBytes())).equals(f.get("key"))) {
				return 403;
			}
			return login(ex, "guest:" + mac, "guest");
		case "/api/receive_access_token":
			return f.get("access_token") == null ? 400 : login(ex, "fb:" + f.get("access_token"), "fb");
		case "/api/update_from_facebook":
			String fb = "fb:" + f.get("token");
			if (acc == null || f.get("token") == null) {
				return acc == null ? 401 : 400;
			}
			if (LOGINS.containsKey(fb) && !LOGINS.get(fb).equals(acc.s("account_id"))) {
				return 409;
			}
			LOGINS.put(fb, acc.s("account_id"));
			return login(ex, fb, "fb");
		case "/api/login_google_play":
			return f.get("emailGP") == null ? 400 : login(ex, "gp:" + f.get("emailGP"), f.get("emailGP"));
		case "/api/login_google_account":
			return f.get("id_token") == null ? 400 : login(ex, "gg:" + f.get("id_token"), "gg");
		case "/api/save_character":
			if (acc == null || empty(r.headers.get("caldaza-area-id")) || empty(r.headers.get("caldaza-role-id"))) {
				return acc == null ? 401 : 400;
			}
			for (String k : new String[] { "area_id", "area_name", "role_id", "role_name" }) {
				acc.put(k, r.headers.get("caldaza-" + k.replace('_', '-')));
			}
			return status("0", "saved " + acc.get("role_id") + "@" + acc.get("area_id"));
		case "/api/receive_iab_receipt":
			Obj rc = Json.obj(f.get("transaction_receipt")), p = Json.obj(rc.s("data"));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(iabKey);
			sig.update(rc.s("data").getBytes(StandardCharsets.UTF_8));
			if (!sig.verify(Base64.getDecoder().decode(rc.s("signature")))) {
				return status("1", "bad signature");
			}
			if (acc == null || rc.o("user") == null || !acc.get("account_id").equals(rc.o("user").s("account_id"))) {
				return status("1", "receipt is not this user's");
			}
			if (new BigDecimal(p.s("purchaseState")).intValue() != 0) {
				return status("1", "not purchased");
			}
			return order(r, acc, "iab:" + p.s("orderId"), product(p.s("productId"), null),
					String.valueOf(new BigDecimal(p.s("purchaseTime")).longValue() / 1000), p.s("developerPayload"), "0");
		case "/api/receive_paypal_receipt":
			Obj pp = Json.obj(f.get("transaction_receipt")), resp = pp.o("response"), pay = pp.o("payment");
			if (acc == null || resp == null || !"approved".equals(resp.get("state")) || pay == null) {
				return status("1", "payment not approved");
			}
			String cents = new BigDecimal(pay.s("amount")).movePointRight(2).setScale(0).toPlainString();
			String live = pp.o("client") == null ? null : pp.o("client").s("environment");
			return order(r, acc, "paypal:" + resp.s("id"), product(cents, String.valueOf(pay.get("short_description"))),
					String.valueOf(resp.getOrDefault("create_time", System.currentTimeMillis() / 1000)), pay.s("custom"), "live".equals(live) ? "0" : "1");
		case "/api/get_popup":
		case "/api/get_offer_wall":
		case "/api/postback":
			Obj ads = ads(f.get("api_key"));
			if (ads == null || path.equals("/api/postback")) {
				return ads == null ? (Object) 403 : status("0", "postback kept");
			}
			String base = (ex instanceof HttpsExchange ? "https://" : "http://") + r.headers.getOrDefault("host", "ads.example");
			if (path.equals("/api/get_popup")) {
				return offer(base, ads.o("popup"), "popup");
			}
			Obj wall = ads.o("offer_wall"), out = new Obj();
			if (wall.o("featured") != null) {
				out.put("featured", offer(base, wall.o("featured"), null));
			}
			if (wall.get("normal") != null) {
				List<Object> normal = new ArrayList<>();
				for (Object o : (List<?>) wall.get("normal")) {
					normal.add(offer(base, (Obj) o, null));
				}
				out.put("normal", normal);
			}
			return out;
		default:
			return null;
		}
	}

	/** A login answer: the page data the login page hands to mobLoginSuccess, with a new token and the CALDAZA cookie. */
	private static Obj login(HttpExchange ex, String key, String name) {
		String id = LOGINS.get(key);
		for (int n = 100001; id == null; n++) {
			id = ACCOUNTS.containsKey("" + n) ? null : "" + n;
		}
		LOGINS.put(key, id);
		Obj portal = file("portal.json"), page = new Obj();
		String token = issueToken(id, name.contains("@") ? name : name + id);
		Obj acc = ACCOUNTS.get(id);
		if (acc.put("daily", true) == null) {
			acc.put("mobpoint_total", new BigDecimal(acc.s("mobpoint_total")).add(new BigDecimal(portal.o("daily").s("coin"))));
			page.put("login_daily", Json.write(portal.get("daily")));
		}
		byte[] session = new byte[16];
		RANDOM.nextBytes(session);
		ex.getResponseHeaders().add("Set-Cookie", "CALDAZA=" + Base64.getEncoder().encodeToString(session) + "; Domain=.gameportal.example; Path=/");
		return page.with("User", Json.write(user(acc))).with("maccess_token", token).with("token_expire", portal.s("token_expire"));
	}

	private static Obj user(Obj acc) {
		return new Obj().with("account_id", acc.get("account_id")).with("user_name", acc.get("user_name"))
				.with("mobpoint_total", acc.s("mobpoint_total"));
	}

	/** The product with this id, or (title given) the one of this platform price in cents, preferring that title. */
	private static Obj product(String idOrCents, String title) {
		Obj found = null;
		for (Map.Entry<String, Object> e : file("portal.json").o("products").entrySet()) {
			Obj p = new Obj((Obj) e.getValue()).with("id", e.getKey());
			if (title == null ? e.getKey().equals(idOrCents)
					: idOrCents.equals(p.s("platform_price")) && (found == null || title.equals(p.s("title")))) {
				found = p;
			}
		}
		return found;
	}

	/** The order answer that CmdPayment.mobPaymentSuccess reads; a receipt counts once. */
	private static Obj order(Request r, Obj acc, String receipt, Obj product, String time, String state, String sandbox) {
		if (product == null || !RECEIPTS.add(receipt)) {
			return status("1", product == null ? "unknown product" : "receipt already used");
		}
		Obj o = status("0", null).with("user_id", acc.get("account_id")).with("order_id", "CZ" + (100000 + RECEIPTS.size()))
				.with("order_product", product.get("id")).with("details", product.get("title")).with("time", time)
				.with("platform_price", product.get("platform_price")).with("game_price", product.get("game_price"))
				.with("state", state == null ? "" : state);
		for (String k : new String[] { "role_id", "area_id" }) {
			// the receipt's own field, else the request's header, else the character kept for the account
			Object v = r.form.get("game_" + k);
			v = empty(v) ? r.headers.get("caldaza-" + k.replace('_', '-')) : v;
			o.put("game_" + k, String.valueOf(empty(v) ? acc.getOrDefault(k, "") : v));
		}
		return o.with("is_sandbox", sandbox);
	}

	/** An ad or offer as the ads code reads it: the files named by banner/icon become URLs, with the MD5 of the bytes served. */
	private static Obj offer(String base, Obj ad, String id) throws Exception {
		Obj o = new Obj(ad);
		Object banner = o.remove("banner"), icon = o.remove("icon"), sumOf = o.remove("checksum_of");
		if (banner != null) {
			byte[] bytes = Files.readAllBytes(data("/banners/" + (sumOf != null ? sumOf : banner)).toPath());
			o.with("banner_url", base + "/banners/" + banner).put("banner_checksum", hex(MessageDigest.getInstance("MD5").digest(bytes)));
		}
		if (icon != null) {
			o.put("app_icon", base + "/banners/" + icon);
		}
		return o.with("postback_url", base + "/api/postback?offer=" + (id != null ? id : o.get("package_name")));
	}

	private static Obj status(String status, String message) {
		Obj m = new Obj().with("status", status);
		return message == null ? m : m.with("message", message);
	}

	/** Ads for an api key that some game of game_info.json has: "default" of ads.json with the key's own entry merged over it. */
	private static Obj ads(String apiKey) {
		Obj games = file("game_info.json"), all = file("ads.json");
		for (Object g : games.o("games").values()) {
			Obj ads = merge(games.o("default"), (Obj) g).o("ads");
			if (ads != null && apiKey != null && apiKey.equals(ads.s("api_key"))) {
				return merge(all.o("default"), all.o(apiKey) == null ? new Obj() : all.o(apiKey));
			}
		}
		return null;
	}

	/** a with b merged over it: objects merged key by key, a null in b removes the key. */
	private static Obj merge(Obj a, Obj b) {
		Obj m = new Obj(a);
		for (Map.Entry<String, Object> e : b.entrySet()) {
			Object old = m.get(e.getKey()), v = e.getValue();
			if (v == null) {
				m.remove(e.getKey());
			} else {
				m.put(e.getKey(), old instanceof Obj && v instanceof Obj ? merge((Obj) old, (Obj) v) : v);
			}
		}
		return m;
	}

	private static File data(String name) {
		return new File(System.getProperty("stubserver.data", "stubs/server"), name);
	}

	private static Obj file(String name) {
		try {
			return Json.obj(new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	private static boolean empty(Object s) {
		return s == null || "".equals(s);
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Hex of b, or of 16 random bytes when b is null. */
	private static String hex(byte[] b) {
		if (b == null) {
			RANDOM.nextBytes(b = new byte[16]);
		}
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}
}

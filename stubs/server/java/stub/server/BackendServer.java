// Stand-in for the app's backend, for local runs and tests: plumbing, state, storage, captcha, updates.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {
	static final String TOKEN_HEADER = "94a08da1fecbb6e8b46990538c7b50b2";
	static final Object NO_CONTENT = new Object();
	static final Gson GSON = new Gson();
	final SecureRandom rnd = new SecureRandom();

	private HttpServer http;
	private ExecutorService pool;
	private final List<Route> routes = new ArrayList<>();
	final JsonObject catalogue;
	/** The app's region tree (its area.json asset): province, city, district with their adcodes. */
	final JsonArray areas;

	// ---- state (guarded by this) ----
	final Map<String, JsonObject> devices = new HashMap<>();
	final Map<String, JsonObject> users = new LinkedHashMap<>();
	final Map<String, String> byName = new HashMap<>(), passwords = new HashMap<>(), tokens = new HashMap<>();
	final Map<String, String> captchas = new HashMap<>(), smsCodes = new HashMap<>(), lastSms = new HashMap<>();
	String lastCaptchaCode;
	final Map<String, Task> tasks = new LinkedHashMap<>();
	final Map<String, List<JsonObject>> ledger = new HashMap<>();
	final Map<String, byte[]> objects = new HashMap<>();
	final Map<String, JsonObject> locationLabels = new HashMap<>();
	final Map<String, List<JsonObject>> complaints = new HashMap<>();
	final UserApi.St userState = new UserApi.St();
	private String newVersion, newVersionDesc;
	private byte[] apk, patch;
	private int patchNum;

	public static BackendServer start(int port) {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		try {
			BackendServer s = new BackendServer();
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			s.pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend-stand-in");
				t.setDaemon(true);
				return t;
			});
			s.http.setExecutor(s.pool);
			s.http.createContext("/", s::handle);
			Thread starter = new Thread(s.http::start); // the dispatcher thread inherits the starter's daemon flag
			starter.setDaemon(true);
			starter.start();
			starter.join();
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	BackendServer() throws Exception {
		try (InputStream in = BackendServer.class.getResourceAsStream("/stub/server/catalogue.json")) {
			catalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		try (InputStream in = BackendServer.class.getResourceAsStream("/stub/server/area.json")) {
			areas = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
		}
		UserApi.register(this);
		ResourceApi.register(this);
		TaskApi.register(this);
		on("GET", "/devices/android/updates", true, r -> newVersion == null ? null
				: obj("url", base() + "/devices/android/apk", "version", newVersion, "discription", newVersionDesc));
		on("GET", "/devices/android/apk", true, r -> apk == null ? null : new Bytes(apk, "application/vnd.android.package-archive"));
		on("GET", "/devices/android/patches", true, r -> patch == null || r.i("patchNum", -1) >= patchNum ? null
				: obj("patchUrl", base() + "/devices/android/patches/" + patchNum + ".apatch"));
		on("GET", "/devices/android/patches/[0-9]+\\.apatch", true, r -> patch == null ? null : new Bytes(patch, "application/octet-stream"));
		on("POST", "/captcha", true, r -> obj("id", newId()));
		on("GET", "/captcha", true, r -> captcha(r.s("captchaId")));
	}

	/** 用户最近上报的位置标签 */
	public synchronized JsonObject lastLocationLabel(String uid) {
		return locationLabels.get(uid);
	}

	/** 对任务 taskId 收到的投诉、退款、补款(谁、角色、类型、内容、图片) */
	public synchronized List<JsonObject> complaints(String taskId) {
		return complaints.getOrDefault(taskId, new ArrayList<>());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/v2";
	}

	String base() {
		return baseUrl();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The captcha text last drawn for this captcha id (null if none was drawn). */
	public synchronized String lastCaptcha(String id) {
		return id == null ? lastCaptchaCode : captchas.get(id);
	}

	/** The SMS code last sent to this phone number (null if none). */
	public synchronized String lastSmsCode(String phone) {
		return lastSms.get(phone);
	}

	/** From now on the update check offers this version ("a.b.c") and serves these APK bytes. */
	public synchronized void setNewVersion(String version, String description, byte[] apkBytes) {
		newVersion = version;
		newVersionDesc = description == null ? "新版本" : description;
		apk = apkBytes;
	}

	/** From now on the patch check offers this patch to apps whose patchNum is lower. */
	public synchronized void setPatch(int number, byte[] patchBytes) {
		patchNum = number;
		patch = patchBytes;
	}

	/** A service order for this user, as the website's services would create one. Returns its number. */
	public synchronized String createServiceOrder(String username, String title, String body, int money) {
		return UserApi.createOrder(this, byName.get(username), title, body, money);
	}

	/** Points this user earned elsewhere (tasks, sign-ins, rewards), as the server's point ledger would add them. */
	public synchronized void addPoints(String username, int points) {
		points(byName.get(username), points);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		BackendServer s = start(port);
		String v = args.length > 1 ? args[1] : System.getProperty("stub.newVersion");
		String apkPath = args.length > 2 ? args[2] : System.getProperty("stub.newVersionApk");
		if (v != null && !v.isEmpty())
			s.setNewVersion(v, null, apkPath == null ? new byte[0] : Files.readAllBytes(Paths.get(apkPath)));
		String patchPath = args.length > 3 ? args[3] : System.getProperty("stub.patch");
		if (patchPath != null && !patchPath.isEmpty())
			s.setPatch(Integer.getInteger("stub.patchNum", 1000), Files.readAllBytes(Paths.get(patchPath)));
		System.out.println(s.baseUrl());
		Thread.currentThread().join();
	}

	// ---- routing ----
	interface H {
		Object h(Req r) throws Exception;
	}

	static final class Route {
		String method;
		Pattern p;
		boolean pub;
		H h;
	}

	void on(String method, String regex, boolean pub, H h) {
		Route r = new Route();
		r.method = method;
		r.p = Pattern.compile(regex);
		r.pub = pub;
		r.h = h;
		routes.add(r);
	}

	static final class Bytes {
		final byte[] b;
		final String type;

		Bytes(byte[] b, String type) {
			this.b = b;
			this.type = type;
		}
	}

	static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status, code;

		ApiError(int status, int code, String msg) {
			super(msg);
			this.status = status;
			this.code = code;
		}
	}

	/** 403 {"code":3,"msg"}: a business error whose text the app shows. */
	static ApiError err(String msg) {
		return new ApiError(403, 3, msg);
	}

	static ApiError bad(String msg) {
		return new ApiError(403, 1, msg);
	}

	static final class Req {
		String method, path, uid;
		JsonObject user;
		Map<String, String> p = new HashMap<>();
		Matcher m;

		String s(String k) {
			String v = p.get(k);
			return v == null || v.isEmpty() ? null : v;
		}

		String need(String k) {
			String v = s(k);
			if (v == null)
				throw bad("缺少参数" + k);
			return v;
		}

		int i(String k, int def) {
			try {
				return s(k) == null ? def : (int) Double.parseDouble(s(k));
			} catch (NumberFormatException e) {
				throw bad("参数错误" + k);
			}
		}

		long l(String k, long def) {
			try {
				return s(k) == null ? def : (long) Double.parseDouble(s(k));
			} catch (NumberFormatException e) {
				throw bad("参数错误" + k);
			}
		}

		String g(int i) {
			return m.group(i);
		}

		JsonObject me() {
			if (user == null)
				throw new ApiError(403, 2, "请重新登录");
			return user;
		}

		/** A form field holding JSON (arrays, objects), or null. */
		JsonElement json(String k) {
			String v = s(k);
			if (v == null)
				return null;
			try {
				return JsonParser.parseString(v.replace("\n", "\\n"));
			} catch (Exception e) {
				throw bad("参数格式错误" + k);
			}
		}
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getRawPath();
			String method = ex.getRequestMethod();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (Boolean.getBoolean("stub.log"))
				System.out.println("[stand-in] " + method + " " + ex.getRequestURI());
			if (!path.startsWith("/v2/") && !path.equals("/v2")) {
				storage(ex, method, decode(path), body);
				return;
			}
			Req r = new Req();
			r.method = method;
			r.path = decode(path.substring(3));
			parseForm(ex.getRequestURI().getRawQuery(), r.p);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct == null || ct.contains("x-www-form-urlencoded"))
				parseForm(new String(body, StandardCharsets.ISO_8859_1), r.p);
			Object out;
			int status = 200;
			try {
				out = dispatch(r, ex.getRequestHeaders().getFirst(TOKEN_HEADER));
			} catch (ApiError e) {
				status = e.status;
				out = e.status == 404 ? null : e.code == 0 ? obj("msg", e.getMessage()) : obj("code", e.code, "msg", e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				out = obj("msg", String.valueOf(e));
			}
			if (out == null)
				send(ex, 404, null, null);
			else if (out == NO_CONTENT)
				send(ex, 204, null, null);
			else if (out instanceof Bytes)
				send(ex, 200, ((Bytes) out).b, ((Bytes) out).type);
			else if (out instanceof Integer)
				send(ex, (Integer) out, null, null);
			else
				send(ex, status, GSON.toJson(out).getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private Object dispatch(Req r, String token) throws Exception {
		boolean pathKnown = false;
		for (Route rt : routes) {
			Matcher m = rt.p.matcher(r.path);
			if (!m.matches())
				continue;
			pathKnown = true;
			if (!rt.method.equals(r.method))
				continue;
			r.m = m;
			synchronized (this) {
				r.uid = token == null ? null : tokens.get(token);
				r.user = r.uid == null ? null : users.get(r.uid);
				if (r.uid == null && !rt.pub)
					throw new ApiError(403, 2, "登录已失效，请重新登录");
				return rt.h.h(r);
			}
		}
		return pathKnown ? 405 : 404;
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws Exception {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		if (body == null) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k.replace('+', ' ')), decode(v.replace('+', ' ')));
		}
	}

	/** Percent-decoding to UTF-8 that keeps a lone '%' as it is; raw bytes arrive as chars below 256. */
	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else if (c < 256) {
				out.write(c);
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	// ---- object storage standing in for OSS (path style /oss/<key>, or virtual host oss.<host>/<key>) ----
	private void storage(HttpExchange ex, String method, String path, byte[] body) throws Exception {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
		String key = path.startsWith("/" + UserApi.BUCKET + "/") && !host.startsWith(UserApi.BUCKET + ".")
				? path.substring(UserApi.BUCKET.length() + 2) : path.substring(1);
		if (method.equals("PUT") || method.equals("POST")) {
			synchronized (this) {
				// A POST body is stored whole as the object, so a multipart form upload keeps its
				// boundaries and other fields in the stored bytes. OSS differs: its form upload
				// stores only the file part.
				objects.put(key, body);
			}
			// The ETag here is the uppercase hex of Java's Arrays.hashCode of the body. OSS
			// differs: for a simple upload its ETag is the MD5 of the body in uppercase hex.
			ex.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(Arrays.hashCode(body)).toUpperCase() + "\"");
			ex.getResponseHeaders().set("x-oss-request-id", newId());
			send(ex, 200, new byte[0], null);
			return;
		}
		byte[] b;
		synchronized (this) {
			b = objects.get(key);
		}
		if (b == null || !(method.equals("GET") || method.equals("HEAD"))) {
			// A missing key, or any method other than GET and HEAD, gets a bare 404 with no body.
			// OSS differs: it answers errors with an XML error document, and it deletes an object
			// on DELETE and answers 204.
			send(ex, 404, null, null);
			return;
		}
		// The content type is guessed from the key's ending, with JPEG for anything not ending in
		// .aac or .png. OSS differs: it returns the Content-Type stored with the object when it
		// was uploaded.
		String type = key.endsWith(".aac") ? "audio/aac" : key.endsWith(".png") ? "image/png" : "image/jpeg";
		if (method.equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, -1);
		} else
			send(ex, 200, b, type);
	}

	/** Stored bytes of an uploaded object (key without the bucket), or null. */
	public synchronized byte[] storedObject(String key) {
		return objects.get(key);
	}

	// ---- captcha: draws a fresh code for the id and prints it (standing in for the person reading the image) ----
	private Object captcha(String id) throws Exception {
		if (id == null)
			id = "";
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code = "";
		for (int i = 0; i < 4; i++)
			code += chars.charAt(rnd.nextInt(chars.length()));
		captchas.put(id, code);
		lastCaptchaCode = code;
		System.out.println("[stand-in] captcha " + id + ": " + code);
		return png(code, 120, 40);
	}

	/** A PNG showing a line of text (captcha, banners, receipts, invite cards). */
	static Bytes png(String text, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xF5, 0xA6, 0x23));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		try {
			int size = Math.min(h * 2 / 3, 36);
			Font f = new Font(Font.SANS_SERIF, Font.BOLD, size);
			// only the characters the font can show (no boxes for missing glyphs), small enough to fit the picture
			StringBuilder kept = new StringBuilder();
			for (char c : String.valueOf(text).toCharArray())
				if (f.canDisplay(c))
					kept.append(c);
			String shown = kept.toString().trim();
			while (size > 8 && g.getFontMetrics(f).stringWidth(shown) > w - 20)
				f = f.deriveFont((float) --size);
			g.setFont(f);
			g.drawString(shown, 10, h / 2 + size / 3);
		} catch (Throwable e) {
			// no fonts on this machine: the picture stays plain (captcha codes are printed anyway)
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Bytes(out.toByteArray(), "image/png");
	}

	// ---- helpers ----
	String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static void put(JsonObject o, String k, Object v) {
		if (v == null)
			o.add(k, null);
		else if (v instanceof JsonElement)
			o.add(k, (JsonElement) v);
		else if (v instanceof Number)
			o.addProperty(k, (Number) v);
		else if (v instanceof Boolean)
			o.addProperty(k, (Boolean) v);
		else
			o.addProperty(k, v.toString());
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long num(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		try {
			return e == null || e.isJsonNull() ? 0 : (long) e.getAsDouble();
		} catch (Exception x) {
			return 0;
		}
	}

	static void inc(JsonObject o, String k, long d) {
		o.addProperty(k, num(o, k) + d);
	}

	/** Form fields that carry JSON, and fields that are numbers in the app's entities. */
	static final Set<String> JSON_KEYS = Set.of("pics", "commitPic", "commitAudio", "audio", "authPics", "contacts", "memberContacts",
			"members", "supply", "industry", "service", "demand", "adept", "resourcePics", "procedures", "questions", "uids", "codes",
			"timePeriod", "checkboxAnswer", "matrixOptionIds", "matrixAnswer"),
			NUM_KEYS = Set.of("award", "sampleNum", "startTime", "stopTime", "duration", "credit", "money", "price");

	/** A form value as JSON: JSON fields parsed, number fields as numbers, the rest as text (with \\n as newlines). */
	static JsonElement value(String k, String v) {
		if (v == null)
			return null;
		String t = v.trim();
		if (JSON_KEYS.contains(k) && (t.startsWith("[") || t.startsWith("{"))) {
			try {
				return JsonParser.parseString(t.replace("\n", "\\n"));
			} catch (Exception e) {
				throw bad("参数格式错误" + k);
			}
		}
		if (NUM_KEYS.contains(k)) {
			try {
				return new com.google.gson.JsonPrimitive((long) Double.parseDouble(t));
			} catch (NumberFormatException e) {
				throw bad("参数错误" + k);
			}
		}
		return new com.google.gson.JsonPrimitive(v.replace("\\n", "\n"));
	}

	/** Copies every form field except the listed ones into o, typed by value(). */
	static void merge(JsonObject o, Map<String, String> p, String... skip) {
		List<String> s = Arrays.asList(skip);
		for (Map.Entry<String, String> e : p.entrySet())
			if (!s.contains(e.getKey()))
				o.add(e.getKey(), value(e.getKey(), e.getValue()));
	}

	static JsonObject copy(JsonObject o) {
		return o.deepCopy();
	}

	/** The [start, stop) window of a list (or page/size for searches), null (404) when empty. */
	static JsonArray window(Req r, List<? extends JsonElement> all) {
		int[] w = range(r);
		JsonArray a = new JsonArray();
		for (int i = Math.max(w[0], 0); i < Math.min(w[1], all.size()); i++)
			a.add(all.get(i));
		return a.size() == 0 ? null : a;
	}

	static int[] range(Req r) {
		int start = r.i("start", r.i("page", 0)), stop = r.i("stop", r.i("size", 10));
		return new int[] { start, stop <= start ? start + 10 : stop };
	}

	/** A whole list, or null (404) when empty. */
	static JsonArray list(List<? extends JsonElement> all) {
		JsonArray a = new JsonArray();
		all.forEach(a::add);
		return a.size() == 0 ? null : a;
	}

	JsonArray arr(String catalogueKey) {
		return catalogue.getAsJsonArray(catalogueKey);
	}

	/** Province, city and district names of an adcode (null where the region has none, all null without an adcode). */
	String[] region(String adcode) {
		String[] names = new String[3];
		JsonArray level = areas;
		for (int i = 0; i < 3 && adcode != null && level != null; i++) {
			JsonObject hit = null;
			for (JsonElement e : level) {
				// 110000 covers 11xxxx, 440100 covers 4401xx; 000000 (全国) and 000001 (线上) only themselves
				String code = str(e.getAsJsonObject(), "adcode");
				if (adcode.startsWith(code.startsWith("00") ? code : code.replaceFirst("(00)+$", "")))
					hit = e.getAsJsonObject();
			}
			if (hit == null)
				break;
			names[i] = str(hit, "name");
			level = hit.getAsJsonArray("children");
		}
		return names;
	}

	// ---- money ----
	/** Adds (or with a negative change takes) cents from a user's balance and writes a ledger row. */
	JsonObject money(String uid, String type, long change, String desc, String relatedId) {
		JsonObject u = users.get(uid);
		if (change < 0 && num(u, "remainingMoney") < -change)
			throw err("余额不足，请充值");
		inc(u, "remainingMoney", change);
		if (change > 0 && ("INCOME".equals(type)))
			inc(u, "totalIncome", change);
		if (change < 0 && "PAYMENT".equals(type))
			inc(u, "consumption", -change);
		JsonObject h = obj("id", newId(), "type", type, "status", "FINISHED", "discription", desc, "relatedId", relatedId,
				"account", "", "money", Math.abs(change), "change", change, "addTime", now(), "finishTime", now(),
				"checkTime", now(), "canBackMoney", false);
		ledger.computeIfAbsent(uid, k -> new ArrayList<>()).add(0, h);
		return h;
	}

	void points(String uid, long change) {
		JsonObject u = users.get(uid);
		if (change < 0 && num(u, "point") < -change)
			throw err("您的猫豆数量不足");
		inc(u, "point", change);
		if (change > 0)
			inc(u, "totalPoint", change);
	}

	/** A publisher task and each viewer's part in it. */
	static final class Task {
		static final java.util.concurrent.atomic.AtomicLong MADE = new java.util.concurrent.atomic.AtomicLong();
		String id, kind, type, pub, st, executor;
		/** Order of creation: breaks ties between tasks made in the same millisecond. */
		final long seq = MADE.incrementAndGet();
		final JsonObject f = new JsonObject();
		final Map<String, JsonObject> parts = new LinkedHashMap<>();
		JsonArray questions = new JsonArray();
		final Set<String> viewers = new HashSet<>(), followers = new HashSet<>();
	}
}

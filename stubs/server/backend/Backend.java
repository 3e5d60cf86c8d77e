// Stands in for the app's classifieds backend: the hosts behind api_url, api_url2, adwatch_url, support_url and
// password_url in assets/properties/env.properties, and the image URLs it hands out. A small working server on
// 127.0.0.1 (JDK HttpServer + org.json) that keeps ads, uploaded images, saved searches/ads and messages in memory,
// seeded from catalogue.json beside this file. For the tests and for running the app by hand; not part of the app.
// Request and reply shapes are those the app's connection layer (SelvevikCore/connetion) sends and reads.
package backend;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared by every request. load fills the catalogue maps once; afterwards
 * exchange runs each request's route under LOCK, so handlers read and change ads, images, hashes,
 * watchers and messages one request at a time.
 */
public class Backend {
	/**
	 * The port is fixed rather than chosen by the system, because BASE, built from it, is written
	 * into every image URL the replies hand out (list thumbnails and view images).
	 */
	static final int PORT = 18080;
	static final String BASE = "http://127.0.0.1:" + PORT;
	/** The app's api_key (assets/properties/site.properties). */
	static final String API_KEY = "devkey";
	/**
	 * PER_PAGE sizes the pages of list.json. A watcher may hold MAX_WATCHES saved searches and
	 * MAX_SAVED_ADS saved ads; one more of either gets ERROR_MAX_WATCH_QUERIES_REACHED.
	 */
	static final int PER_PAGE = 20, MAX_WATCHES = 10, MAX_SAVED_ADS = 5;
	static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", PHONE = "[0-9 +-]{6,20}";

	/**
	 * exchange holds LOCK around route, and messages() takes it too. start() synchronizes on the
	 * class instead, and load runs before the server accepts any request.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Source of challenges, upload image ids and new watch ids.
	 */
	private static final SecureRandom RND = new SecureRandom();
	private static HttpServer server;
	/**
	 * The parsed catalogue. lang is the key under which areas, categories and category_params nest
	 * their payload.
	 */
	private static JSONObject cat;
	private static String lang;
	private static final Map<String, JSONObject> nodes = new HashMap<>();	// category tree: id -> group, category or subcategory
	/**
	 * Maps child id to parent id: categories to their group, subcategories to their category.
	 * Groups have no entry, so the number of hops gives the level: group 0, category 1,
	 * subcategory 2.
	 */
	private static final Map<String, String> parents = new HashMap<>();
	/**
	 * Ads are changed in place and never removed. Deleting sets status "deleted", so find still
	 * returns the ad and only active() hides it.
	 */
	private static final List<JSONObject> ads = new ArrayList<>();
	/**
	 * Maps image id to bytes. Catalogue images are named <adId>_<n>; uploads get u<seq><hex>.
	 */
	private static final Map<String, byte[]> images = new HashMap<>();
	private static final Set<String> hashes = new HashSet<>();	// sha1(challenge + api_key) of every challenge issued
	private static final Map<String, Watcher> watchers = new HashMap<>();	// by watch_unique_id
	private static final List<JSONObject> messages = new ArrayList<>();
	/**
	 * lastId is the highest ad id so far, and insert_ad takes ++lastId. seq is one counter shared
	 * by upload ids and saved-search ids.
	 */
	private static int lastId, seq;

	/**
	 * An empty body makes exchange send no body at all.
	 */
	record Reply(int code, String type, byte[] body) {}

	/**
	 * qs is the normalized query string. seen is the time of the last update, and list counts ads
	 * newer than it as new_ads.
	 */
	static final class Saved {
		final String qs;
		long seen;
		Saved(String qs, long seen) { this.qs = qs; this.seen = seen; }
	}

	/**
	 * One watcher per watch_unique_id. It holds saved searches, keyed by the string id seq gave
	 * them, and saved ad ids in the order they were saved.
	 */
	static final class Watcher {
		final Map<String, Saved> queries = new LinkedHashMap<>();
		final List<Integer> ads = new ArrayList<>();
	}

	/** Starts the server once (daemon threads); later calls do nothing. */
	public static synchronized void start() {
		// Robolectric may load this class once per sandbox: the first copy started serves the whole JVM.
		if (server != null || System.getProperty("backend.running") != null)
			return;
		// If the catalogue cannot be read (for example, from the wrong working directory) or the
		// port is already bound, the failure comes out as an IllegalStateException.
		try {
			load();
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			s.createContext("/", Backend::exchange);
			// Daemon worker threads let a JVM running tests exit without stopping the server.
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes its daemon flag from the thread that starts the server.
			Thread starter = new Thread(s::start);
			starter.setDaemon(true);
			starter.start();
			// Waiting for the starter thread means s.start() has run before server and the
			// property are set and before start() returns.
			starter.join();
			server = s;
			// Other class-loader copies of Backend see this property and return early, while their
			// own server field stays null.
			System.setProperty("backend.running", BASE);
		} catch (Exception e) {
			throw new IllegalStateException("backend: cannot start on 127.0.0.1:" + PORT, e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("backend listening on " + BASE);
		// Blocks forever: every server thread is a daemon, so this wait is what keeps a hand-run
		// JVM alive.
		Thread.currentThread().join();
	}

	/** The mails, tips, support messages and password requests accepted so far, oldest first. */
	public static List<JSONObject> messages() {
		synchronized (LOCK) {
			// A copy taken under LOCK, so a caller can iterate over it while handlers keep
			// appending.
			return new ArrayList<>(messages);
		}
	}

	/** Reads the catalogue, stubs/server/backend/catalogue.json under the working directory (the project root). */
	static void load() throws Exception {
		// The path is relative, so it resolves only when the working directory is the project
		// root. A missing file or key throws out of start().
		cat = new JSONObject(Files.readString(Paths.get("stubs/server/backend/catalogue.json")));
		lang = cat.getString("language");
		// Walks the three-level tree (groups, their categories, their subcategories) into nodes
		// and parents.
		for (JSONObject g : each(cat.getJSONArray("categories"))) {
			nodes.put(g.getString("id"), g);
			for (JSONObject c : each(g.getJSONArray("categories"))) {
				nodes.put(c.getString("id"), c);
				parents.put(c.getString("id"), g.getString("id"));
				for (JSONObject s : each(c.getJSONArray("subcategories"))) {
					nodes.put(s.getString("id"), s);
					parents.put(s.getString("id"), c.getString("id"));
				}
			}
		}
		long now = System.currentTimeMillis();
		for (JSONObject a : each(cat.getJSONArray("ads"))) {
			// Copying through toString leaves the catalogue entry untouched. time is load time
			// minus age_hours, so age_hours 5 dates the ad five hours back and a missing value
			// dates it now.
			JSONObject ad = new JSONObject(a.toString()).put("status", "active").put("time", now - a.optLong("age_hours") * 3600000L);
			JSONArray imgs = new JSONArray();
			// The catalogue gives a count under images. With 2, an ad with id 7 gets 7_1 and 7_2,
			// each a generated PNG, and its images field becomes that array of names.
			for (int i = 1; i <= a.optInt("images"); i++) {
				String name = a.getInt("id") + "_" + i;
				images.put(name, png(name));
				imgs.put(name);
			}
			ads.add(ad.put("images", imgs));
			// Keeps inserted ads numbered above every catalogue ad.
			lastId = Math.max(lastId, ad.getInt("id"));
		}
	}

	// ---------------------------------------------------------------- HTTP

	static void exchange(HttpExchange ex) throws IOException {
		Reply r;
		try {
			// The body is read before LOCK is taken, so a slow upload does not hold up other
			// requests.
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (LOCK) {
				// Content-Type is null when the request has none; route then treats a POST body as
				// a plain form.
				r = route(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders().getFirst("Content-Type"), body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = text(500, "text/plain", "server error: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", r.type());
		// In HttpServer's API a length of 0 means a chunked body of any length and -1 means no
		// body, so an empty reply must pass -1.
		ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body());
		}
	}

	/**
	 * Checks the path in a fixed order. adwatch, images, password, shop_safely and support are
	 * answered directly. Only /api and /api2 requests go through the challenge and then, by name,
	 * to api or newad.
	 */
	static Reply route(String method, URI uri, String ctype, byte[] body) throws Exception {
		// Path and query stay raw here; each branch decodes them with the charset the app uses for
		// that branch.
		String path = uri.getRawPath(), raw = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		if (path.startsWith("/adwatch/")) {
			// Nine characters is "/adwatch/". For "/adwatch/save&q=bike" with query "r=1", the
			// verb becomes "save" and raw becomes "q=bike&r=1".
			String verb = path.substring(9);
			int amp = verb.indexOf('&');	// ACAdsList's save-search can drop the '?': "save&k=v..."
			if (amp >= 0) {
				raw = verb.substring(amp + 1) + "&" + raw;
				verb = verb.substring(0, amp);
			}
			return json(adwatch(verb, raw));
		}
		if (path.startsWith("/images/")) {
			// Eight characters is "/images/". A first byte of 0x89, the start of the PNG
			// signature, is served as PNG; anything else is served as JPEG.
			byte[] img = images.get(path.substring(8));
			return img == null ? text(404, "text/plain", "no such image") : new Reply(200, img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
		}
		if (path.equals("/password"))
			return password(form(raw, UTF_8));
		if (path.equals("/shop_safely"))
			return text(200, "text/html", SHOP_SAFELY);
		if (path.equals("/support") && method.equals("POST"))	// the app sends it as text/plain
			return support(form(new String(body, ISO_8859_1), UTF_8));

		// Query keys come first; multipart parts or a POST form body are then put over them, so a
		// key sent in both places takes the body's value.
		Map<String, String> p = form(raw, UTF_8);
		byte[] file = null;
		if (ctype != null && ctype.startsWith("multipart/form-data")) {
			Map<String, byte[]> parts = multipart(body, ctype);
			// The image part stays raw bytes for upload_image; every other part is read as UTF-8
			// text.
			file = parts.remove("image");
			for (Map.Entry<String, byte[]> e : parts.entrySet())
				p.put(e.getKey(), new String(e.getValue(), UTF_8));
		} else if (method.equals("POST")) {
			// ISO-8859-1 turns each byte into one char, so percent escapes survive into form,
			// which then decodes them as UTF-8.
			p.putAll(form(new String(body, ISO_8859_1), UTF_8));
		}
		// Matches /api/<name>.json and /api2/<name>.json; group 1 is "2" for api2 and empty
		// otherwise.
		Matcher m = Pattern.compile("/api(2?)/(\\w+)\\.json").matcher(path);
		if (!m.matches())
			return text(404, "text/plain", "not found");
		// Every API call without a known hash gets a fresh challenge instead of its answer, so a
		// client's first call, made before it has any hash, comes back as authorize.
		JSONObject challenge = challenge(p);
		if (challenge != null)
			return json(challenge);
		// api2 serves only newad. Any other api2 name, like an unknown api name, yields null,
		// which json turns into a 404.
		return json(m.group(1).isEmpty() ? api(m.group(2), p) : m.group(2).equals("newad") ? newad(p, file) : null);
	}

	static Reply json(Object o) {
		// Null stands for an unknown name or verb in both api and adwatch, and becomes a 404.
		return o == null ? text(404, "text/plain", "not found") : new Reply(200, "application/json; charset=UTF-8", o.toString().getBytes(UTF_8));
	}

	static Reply text(int code, String type, String s) {
		return new Reply(code, type + "; charset=UTF-8", s.getBytes(UTF_8));
	}

	/** ACRESTClientAuth: a request without the hash of an issued challenge gets a new challenge; hash = sha1(challenge + api_key). */
	static JSONObject challenge(Map<String, String> p) {
		// Hashes are never removed, so the hash of any earlier challenge keeps passing for every
		// later request.
		if (hashes.contains(p.get("hash")))
			return null;
		// 16 lowercase hex digits from one random long. The client must answer with the sha1 of it
		// plus API_KEY, in lowercase hex as sha1() produces.
		String c = HexFormat.of().toHexDigits(RND.nextLong());
		hashes.add(sha1(c + API_KEY));
		return o("authorize", o("challenge", c));
	}

	static JSONObject api(String name, Map<String, String> p) throws Exception {
		// areas and categories nest their data under lang; an unknown name gives null and so a
		// 404.
		switch (name) {
		case "areas": return o("regions", o(lang, cat.getJSONArray("regions")));
		case "categories": return o(lang, categoryTree());
		case "category_params": return categoryParams(p.get("cat"), p.get("app"));
		case "list": return list(p);
		case "view": return view(p);
		case "deletead": return deleteAd(p);
		case "sendtip": return sendTip(p);
		case "sendmail": return sendMail(p);
		default: return null;
		}
	}

	// ---------------------------------------------------------------- categories and parameters

	static JSONArray categoryTree() {
		JSONArray out = new JSONArray();
		for (JSONObject g : each(cat.optJSONArray("categories"))) {
			JSONArray cats = new JSONArray();
			for (JSONObject c : each(g.optJSONArray("categories"))) {
				JSONArray subs = new JSONArray();
				for (JSONObject s : each(c.optJSONArray("subcategories")))
					subs.put(o("id", s.optString("id"), "name", s.optString("name"), "parent", c.optString("id")));
				cats.put(o("id", c.optString("id"), "name", c.optString("name"), "parent", g.optString("id"), "subcategories", subs));
			}
			out.put(o("id", g.optString("id"), "name", g.optString("name"), "categories", cats));
		}
		return out;
	}

	/** The group holding `id`, with the category (or, for a group id, every category) on the path to it. */
	static JSONObject categoryParams(String id, String app) throws Exception {
		JSONArray groups = new JSONArray();
		if (id != null && nodes.containsKey(id)) {
			String g = id;
			// Climbs to the group, the one level with no parent.
			while (parents.containsKey(g))
				g = parents.get(g);
			JSONArray cats = new JSONArray();
			// A group id keeps all its categories; a category or subcategory id keeps only the
			// category on its path. An unknown or null id leaves groups empty.
			for (JSONObject c : each(nodes.get(g).optJSONArray("categories")))
				if (g.equals(id) || under(id, c.optString("id")))
					cats.put(paramNode(c, c, app, true));
			groups.put(o("id", g, "name", nodes.get(g).optString("name"), "categories", cats));
		}
		return o(lang, groups);
	}

	static JSONObject paramNode(JSONObject n, JSONObject spec, String app, boolean category) throws Exception {
		// app "newad" selects the insert parameter lists; any other value, null included, selects
		// the search lists.
		String key = "newad".equals(app) ? "newad" : "list";
		JSONArray types = new JSONArray();
		for (String t : strings(spec.optJSONArray("types")))
			types.put(o("id", t, key, new JSONArray(params(spec, key))));
		// A null extra_images is dropped by o(), so the key is absent rather than null.
		JSONObject r = o("id", n.optString("id"), "name", n.optString("name"), "price", "0", "types", types,
				"extra_images", spec.optJSONObject("extra_images"));
		if (category) {	// subcategories share their category's types
			JSONArray subs = new JSONArray();
			for (JSONObject s : each(n.optJSONArray("subcategories")))
				subs.put(paramNode(s, n, app, false));
			r.put("subcategories", subs).put("no_price_param", n.optInt("no_price_param"));
		}
		return r;
	}

	/** The node whose types and parameters apply to a category id: itself, or a subcategory's category. */
	static JSONObject spec(String id) {
		JSONObject n = nodes.get(id);
		// A subcategory without types gets its category's node. A category or group without types
		// gets null, and so does an unknown id.
		return n == null || n.has("types") ? n : depth(id) == 2 ? nodes.get(parents.get(id)) : null;
	}

	/** The parameter definitions a spec lists under "list" or "newad", with "a..b" value ranges expanded. */
	static List<JSONObject> params(JSONObject spec, String key) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (String name : strings(spec.optJSONArray(key))) {
			// A name missing from the catalogue's params throws, giving a 500. The definition is
			// copied so that expanding a range leaves the catalogue unchanged.
			JSONObject d = new JSONObject(cat.getJSONObject("params").getJSONObject(name).toString()).put("name", name);
			if (d.opt("values") instanceof String range) {
				String[] ab = range.split("\\.\\.");
				// "1..3" gives 1, 2, 3 and "2020..2018" gives 2020, 2019, 2018. step follows the
				// direction, and stopping at b + step includes b either way.
				int a = Integer.parseInt(ab[0]), b = Integer.parseInt(ab[1]), step = a <= b ? 1 : -1;
				JSONArray values = new JSONArray();
				for (int v = a; v != b + step; v += step)
					values.put(o("id", "" + v, "value", "" + v));
				d.put("values", values);
			}
			out.add(d);
		}
		return out;
	}

	/** The insert parameters of a category by name, nested ones (a value's extra key, e.g. model) included. */
	static Map<String, JSONObject> defs(String catId) throws Exception {
		Map<String, JSONObject> out = new LinkedHashMap<>();
		JSONObject spec = spec(catId);
		for (JSONObject d : spec == null ? List.<JSONObject>of() : params(spec, "newad")) {
			// When two lists share a name, the first definition wins.
			out.putIfAbsent(d.getString("name"), d);
			for (JSONObject v : each(d.optJSONArray("values")))
				for (Iterator<String> i = v.keys(); i.hasNext();) {
					String k = i.next();
					if (v.opt(k) instanceof JSONArray sub) {
						// A value holding an array under some key, such as a make with its models,
						// makes a dropdown definition named by that key. The label comes from the
						// first such value, and each later value appends its array, so two makes
						// with two models each give four model values.
						JSONObject n = out.computeIfAbsent(k, x -> o("name", x, "label", v.optString("label", x), "type", "dropdownlist", "values", new JSONArray()));
						for (JSONObject s : each(sub))
							n.optJSONArray("values").put(s);
					}
				}
		}
		return out;
	}

	/**
	 * Counts hops to the root: group 0, category 1, subcategory 2. An unknown id also gives 0,
	 * which is why narrowest checks nodes first.
	 */
	static int depth(String id) {
		int d = 0;
		for (String p = parents.get(id); p != null; p = parents.get(p))
			d++;
		return d;
	}

	/**
	 * True when node is id itself or one of its ancestors; an unknown id matches only itself.
	 */
	static boolean under(String id, String node) {
		for (String c = id; c != null; c = parents.get(c))
			if (c.equals(node))
				return true;
		return false;
	}

	/** Of the category ids given (c, cg, parent; the app may send several), the deepest known one. */
	static String narrowest(Collection<String> ids) {
		// Nulls and unknown ids are skipped. Between equally deep ids the first wins, and with
		// none known the result is null, which means no category filter.
		String best = null;
		for (String id : ids)
			if (id != null && nodes.containsKey(id) && (best == null || depth(id) > depth(best)))
				best = id;
		return best;
	}

	// ---------------------------------------------------------------- search (list.json, adwatch)

	/** Where a query searches: {region id or "" for the whole country, municipality id or null, extent}. */
	static String[] place(Map<String, String> q) {
		// No region means the whole country, and an empty extent behaves like 0.
		String r = q.getOrDefault("r", ""), city = q.get("city"), w = q.getOrDefault("w", ""), area = null;
		int us = r.indexOf('_');	// "<region>_<city>"
		if (us >= 0) {
			city = r.substring(us + 1);
			r = r.substring(0, us);
		}
		// Region 0 and extent 3 both mean the whole country, and then no area is looked up.
		if (r.equals("0") || w.equals("3"))
			r = "";
		if (!r.isEmpty() && (w.isEmpty() || w.equals("0"))) {
			// An explicit m wins. Otherwise the area comes from the city in the region's cities,
			// or is null, which leaves the search unrestricted within the region. For r "4_9" and
			// no m, the area of city 9 in region 4 is used.
			JSONObject c = find(region(r) == null ? null : region(r).optJSONArray("cities"), city);
			area = !q.getOrDefault("m", "").isEmpty() ? q.get("m") : c == null || c.optString("area").isEmpty() ? null : c.optString("area");
		}
		return new String[] {r, area, w};
	}

	static List<JSONObject> search(Map<String, String> p) {
		// Text search is case-insensitive. st defaults to "a", and "a" or empty means every type.
		String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT), type = p.getOrDefault("st", "a");
		Set<String> ids = null, regions = null;
		// q "id:3,8" restricts hits to ads 3 and 8 and searches no text.
		if (q.startsWith("id:")) {
			ids = new HashSet<>(Arrays.asList(q.substring(3).split(",")));
			q = "";
		}
		String[] where = place(p);
		if (!where[0].isEmpty()) {
			regions = new HashSet<>(Set.of(where[0]));
			// Extent 2 adds the region's neighbours to the allowed regions.
			if (where[2].equals("2") && region(where[0]) != null)
				regions.addAll(strings(region(where[0]).optJSONArray("neighbours")));
		}
		// c, cg and parent may all be sent; the deepest known one filters, matching ads in that
		// node or under it.
		String node = narrowest(Arrays.asList(p.get("cg"), p.get("c"), p.get("parent")));
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject ad : ads) {
			// Every condition must hold. f "p" drops company ads, and an empty query passes words
			// (see there).
			if (!active(ad) || ids != null && !ids.contains(ad.optString("id"))
					|| regions != null && !regions.contains(ad.optString("region")) || where[1] != null && !where[1].equals(ad.optString("area"))
					|| node != null && !under(ad.optString("category"), node) || !type.isEmpty() && !type.equals("a") && !type.equals(ad.optString("type"))
					|| "p".equals(p.get("f")) && ad.optInt("company") == 1 || !words(ad, q) || !paramsMatch(ad, p))
				continue;
			hits.add(ad);
		}
		return hits;
	}

	/**
	 * Each word of q must appear somewhere in subject plus body: "red bike" matches "Bike, red".
	 * An empty q splits into one empty word, which every text contains, so it matches all ads.
	 */
	static boolean words(JSONObject ad, String q) {
		String text = (ad.optString("subject") + " " + ad.optString("body")).toLowerCase(Locale.ROOT);
		for (String w : q.split("\\s+"))
			if (!text.contains(w))
				return false;
		return true;
	}

	/** The category parameters of a search, by the wire names of catalogue "filters": equal, min, max or flag. */
	static boolean paramsMatch(JSONObject ad, Map<String, String> p) {
		JSONObject filters = cat.optJSONObject("filters"), params = ad.optJSONObject("params");
		for (Iterator<String> i = filters.keys(); i.hasNext();) {
			String wire = i.next(), want = p.getOrDefault(wire, "");
			// Each filter is [param key, rule] under its wire name; a wire value that is empty or
			// absent leaves that filter off.
			JSONArray rule = filters.optJSONArray(wire);
			String have = params.optString(rule.optString(0));
			if (!want.isEmpty() && !switch (rule.optString(1)) {
				// A missing ad parameter reads as NaN, and every comparison with NaN is false, so
				// a set min or max filter excludes ads without that parameter. For example, max
				// 5000 passes 3000 and drops an ad with no value.
				case "min" -> num(have) >= num(want);
				case "max" -> num(have) <= num(want);
				// A flag filter restricts only when the wire value is 1.
				case "flag" -> !want.equals("1") || have.equals("1");
				default -> have.equals(want);
			})
				return false;
		}
		return true;
	}

	static JSONObject list(Map<String, String> p) {
		List<JSONObject> hits = search(p);
		Comparator<JSONObject> newest = Comparator.comparingLong(a -> -a.optLong("time"));
		Comparator<JSONObject> cheapest = Comparator.comparingDouble(a -> a.optString("price").isEmpty() ? Double.MAX_VALUE : num(a.optString("price")));
		// Newest first by default. sp 1 sorts cheapest first with empty prices last (MAX_VALUE),
		// and ties newest first.
		hits.sort("1".equals(p.get("sp")) ? cheapest.thenComparing(newest) : newest);
		// o is the 1-based page; a missing or unparseable o gives NaN, which casts to 0 and is
		// raised to 1. With 45 hits, page 3 holds rows 40 to 44 and page 4 is empty.
		int page = Math.max(1, (int) num(p.getOrDefault("o", "1")));
		JSONArray rows = new JSONArray();
		for (int i = (page - 1) * PER_PAGE; i < Math.min(hits.size(), page * PER_PAGE); i++)
			rows.put(row(hits.get(i)));
		long company = hits.stream().filter(a -> a.optInt("company") == 1).count();
		// All counts go out as strings, and both totals are the full hit count, not the size of
		// the page.
		return o("total", "" + hits.size(), "search_total", "" + hits.size(), "numperpage", PER_PAGE,
				"company_ads", "" + company, "private_ads", "" + (hits.size() - company), "ads", rows);
	}

	// ---------------------------------------------------------------- ads as the app reads them

	/** A list row (ACListAd): names for display; "parameters" is an object here. */
	static JSONObject row(JSONObject ad) {
		JSONArray imgs = ad.optJSONArray("images");
		String price = ad.optString("price"), old = ad.optString("old_price"), regdate = ad.optJSONObject("params").optString("regdate");
		// price_suffix is dropped for an empty price; otherwise it is the ad's own suffix or kr.
		// price_lowered is 1 only when old_price is numerically above price; an empty old_price
		// reads as NaN and so gives 0.
		return o("list_id", ad.optInt("id"), "subject", ad.optString("subject"), "price", money(price),
				"price_suffix", price.isEmpty() ? null : ad.optString("price_suffix", "kr"),
				"price_lowered", num(old) > num(price) ? "1" : "0", "date", date(ad.optLong("time")), "list_time", stamp(ad.optLong("time")),
				"thumb", imgs.length() > 0 ? BASE + "/images/" + imgs.optString(0) : "", "company_ad", ad.optInt("company") == 1 ? "1" : "0",
				"category", nodes.get(ad.optString("category")).optString("name"), "category_code", ad.optString("category"),
				"type", ad.optString("type"), "region_name", name(region(ad.optString("region"))),
				"parameters", regdate.isEmpty() ? null : o("regdate", regdate));
	}

	/** view.json without a password (ACAd): place names, display values, "parameters" as an array. */
	static JSONObject display(JSONObject ad) throws Exception {
		JSONObject reg = region(ad.optString("region")), mu = find(reg == null ? null : reg.optJSONArray("municipalities"), ad.optString("area"));
		JSONArray urls = new JSONArray();
		for (String i : strings(ad.optJSONArray("images")))
			urls.put(BASE + "/images/" + i);
		JSONObject r = row(ad).put("ad_id", ad.optString("id")).put("body", ad.optString("body")).put("name", ad.optString("name"))
				.put("region", name(reg)).put("region_id", ad.optString("region")).put("area", name(mu))
				.put("subarea", name(find(mu == null ? null : mu.optJSONArray("subareas"), ad.optString("subarea"))))
				.put("zipcode", ad.optString("zipcode")).put("old_price", money(ad.optString("old_price"))).put("lang", lang)
				.put("hide_address", "0").put("images", urls).put("images_large", urls).put("parameters", paramList(ad, true));
		// phone is left out when phone_hidden is 1; images and images_large carry the same URLs.
		return ad.optInt("phone_hidden") == 1 ? r : r.put("phone", ad.optString("phone"));
	}

	/** view.json with the right password (ACEditAd): ids and raw values, ad_status. */
	static JSONObject editView(JSONObject ad) throws Exception {
		// Starts from display and overwrites the display names with stored ids and raw values;
		// phone is always present here. not_editable lists category, which edit_ad ignores in
		// newad.
		return display(ad).put("ad_status", ad.optString("status")).put("category", ad.optString("category"))
				.put("region", ad.optString("region")).put("area", ad.optString("area")).put("subarea", ad.optString("subarea"))
				.put("price", ad.optString("price")).put("old_price", ad.optString("old_price")).put("email", ad.optString("email"))
				.put("phone", ad.optString("phone")).put("phone_hidden", "" + ad.optInt("phone_hidden"))
				.put("not_editable", new JSONArray().put("category")).put("parameters", paramList(ad, false));
	}

	/**
	 * Lists the ad's stored params against the category's insert definitions. A key with no
	 * definition uses the key itself as its label and shows its raw value.
	 */
	static JSONArray paramList(JSONObject ad, boolean display) throws Exception {
		Map<String, JSONObject> defs = defs(ad.optString("category"));
		JSONObject params = ad.optJSONObject("params");
		JSONArray out = new JSONArray();
		for (Iterator<String> i = params.keys(); i.hasNext();) {
			String k = i.next(), v = params.optString(k);
			JSONObject d = defs.get(k), chosen = d == null ? null : find(d.optJSONArray("values"), v);
			// display shows a listed value's text: a stored "2" with value {id "2", value "Used"}
			// shows "Used". A checkbox shows as "Yes" and anything else raw; the edit form gets
			// the raw "2".
			String shown = !display ? v : chosen != null ? chosen.optString("value") : d != null && d.optString("type").equals("checkbox") ? "Yes" : v;
			out.put(o("id", k, "label", d == null ? k : d.optString("label"), "value", shown, "suffix", d == null ? "" : d.optString("suffix")));
		}
		return out;
	}

	static JSONObject view(Map<String, String> p) throws Exception {
		JSONObject ad = find(p.get("ad_id"));
		// Without passwd, only active ads are shown. With it, even an empty one, the password must
		// match, and a removed ad still opens for editing.
		if (!p.containsKey("passwd"))
			return active(ad) ? display(ad) : o("status", "TRANS_ERROR", "error", "The ad is not available");
		return ad != null && ad.optString("passwd").equals(p.get("passwd")) ? editView(ad) : o("status", "TRANS_ERROR", "error", "Wrong password");
	}

	static JSONObject deleteAd(Map<String, String> p) throws Exception {
		JSONObject ad = find(p.get("ad_id"));
		// Password first, then status: deleting twice with the right password gives "already
		// removed" the second time.
		if (ad == null || !ad.optString("passwd").equals(p.get("passwd")))
			return o("status", "TRANS_ERROR");	// no error text: the app says "wrong password"
		if (!active(ad))
			return o("status", "TRANS_ERROR", "error", "The ad has already been removed");
		// The ad stays stored; list, view without a password and sendmail skip it from now on.
		ad.put("status", "deleted");
		return o("status", "TRANS_OK");
	}

	// ---------------------------------------------------------------- newad.json

	static JSONObject newad(Map<String, String> p, byte[] file) throws Exception {
		String action = p.getOrDefault("action", "");
		if (action.equals("upload_image")) {
			// The id is u, the next seq and 8 hex digits from a random int; the bytes are kept as
			// sent.
			String id = "u" + (++seq) + HexFormat.of().toHexDigits((int) RND.nextLong());
			images.put(id, file);
			return o("newad", o("status", "OK", "image_id", id));
		}
		if (!Set.of("validate_ad", "insert_ad", "edit_ad", "renew_ad").contains(action))
			return o("newad", o("status", "TRANS_ERROR", "error", "Unknown action " + action));
		// edit_ad and renew_ad need an active ad and its password; validate_ad and insert_ad start
		// from nothing.
		boolean edit = action.equals("edit_ad") || action.equals("renew_ad");
		JSONObject ad = edit ? find(p.get("ad_id")) : null;
		if (edit && !(active(ad) && ad.optString("passwd").equals(p.get("passwd"))))
			return o("newad", o("status", "TRANS_ERROR", "error", "Wrong password, or the ad has been removed"));
		// An edit sends only what changed: check and store the ad as it would be (its category cannot change).
		Map<String, String> m = edit ? fields(ad) : new HashMap<>();
		// Sent fields override the stored ones; an edit never takes its category from the request.
		for (Map.Entry<String, String> e : p.entrySet())
			if (!edit || !e.getKey().equals("category"))
				m.put(e.getKey(), e.getValue());
		JSONObject errors = validate(m);
		// The account is the newest ad with the same e-mail, case ignored, removed ads included.
		JSONObject account = account(m.getOrDefault("email", "").trim());
		if (action.equals("insert_ad")) {	// the confirmation screen checks the password and its repeat
			String pw = p.getOrDefault("passwd", "");
			m.put("passwd", pw.isEmpty() && account != null ? account.optString("passwd") : pw);	// has_account: the account's password
		}
		// Errors are computed before passwd is filled in, so the password itself is never
		// validated here.
		if (errors.length() > 0)
			return o("newad", errors.put("status", "TRANS_ERROR"));
		long now = System.currentTimeMillis();
		// validate_ad stores nothing and only reports whether the e-mail already has an ad.
		if (action.equals("validate_ad"))
			return o("newad", o("status", "TRANS_OK", "has_account", account != null ? "1" : "0"));
		if (action.equals("insert_ad"))
			ads.add(ad = o("id", ++lastId, "status", "active", "time", now, "company", "1".equals(p.get("company_ad")) ? 1 : 0, "passwd", m.get("passwd")));
		// renew_ad moves the ad to the top of the newest-first lists by resetting its time.
		if (action.equals("renew_ad"))
			ad.put("time", now);
		apply(ad, m, p);
		return o("newad", o("status", "TRANS_OK", "ad_id", ad.optString("id")));
	}

	/** An ad as the insert form would send it. */
	static Map<String, String> fields(JSONObject ad) {
		Map<String, String> m = new HashMap<>();
		for (String k : List.of("category", "type", "subject", "body", "price", "name", "email", "phone", "region", "zipcode"))
			m.put(k, ad.optString(k));
		// area and subarea rejoin as "<municipality>:<subarea>", for example "7:3", or just "7"
		// without a subarea, as location and apply expect.
		m.put("area", ad.optString("area") + (ad.optString("subarea").isEmpty() ? "" : ":" + ad.optString("subarea")));
		m.put("phone_hidden", "" + ad.optInt("phone_hidden"));
		JSONObject params = ad.optJSONObject("params");
		// Params are spread into top-level keys, the way the form sends them.
		for (Iterator<String> i = params.keys(); i.hasNext();) {
			String k = i.next();
			m.put(k, params.optString(k));
		}
		return m;
	}

	/** Field errors as `<field>_error_label`, for the rows the insert form shows (ACInsertAd.setErrors, ACInsertAdParametersAdapter). */
	static JSONObject validate(Map<String, String> m) throws Exception {
		JSONObject e = new JSONObject();
		String catId = m.getOrDefault("category", ""), type = m.getOrDefault("type", "s");
		JSONObject spec = spec(catId);
		// A node with a spec but with subcategories gets "Choose a subcategory"; no spec, as for a
		// group or an unknown id, gets "Choose a category".
		JSONArray subs = spec == null ? null : nodes.get(catId).optJSONArray("subcategories");
		if (spec == null)
			e.put("category_error_label", "Choose a category");
		else if (subs != null && subs.length() > 0)
			e.put("category_error_label", "Choose a subcategory");
		// Lengths are counted after trimming: at least 3 characters for subject, 10 for body and 2
		// for name.
		if (m.getOrDefault("subject", "").trim().length() < 3)
			e.put("subject_error_label", "Write a title of at least 3 characters");
		if (m.getOrDefault("body", "").trim().length() < 10)
			e.put("body_error_label", "Describe the ad in at least 10 characters");
		String price = m.getOrDefault("price", "").trim();
		// Price is required only for type s (the default) in a category without no_price_param 1.
		// When given, it must be 1 to 9 digits, so "1 500" and "99.5" fail.
		if (price.isEmpty() && spec != null && type.equals("s") && spec.optInt("no_price_param") != 1)
			e.put("price_error_label", "Enter a price");
		else if (!price.isEmpty() && !price.matches("\\d{1,9}"))
			e.put("price_error_label", "Enter the price in whole kronor");
		if (m.getOrDefault("name", "").trim().length() < 2)
			e.put("name_error_label", "Enter your name");
		if (!m.getOrDefault("email", "").trim().matches(EMAIL))
			e.put("email_error_label", "Enter a valid e-mail address");
		String phone = m.getOrDefault("phone", "").trim();
		if (!phone.isEmpty() && !phone.matches(PHONE))
			e.put("phone_error_label", "Enter a valid phone number");
		String where = location(m.get("region"), m.getOrDefault("area", ""));
		if (where != null)
			e.put("region_error_label", where);
		for (JSONObject d : spec == null ? List.<JSONObject>of() : params(spec, "newad"))
			checkParam(e, d, m);
		return e;
	}

	static String location(String regionId, String area) {
		// Region 0 counts as none. area "12:4" needs municipality 12 in the region and subarea 4
		// within it; an empty area finds no municipality.
		JSONObject reg = region(regionId);
		if (reg == null || regionId.equals("0"))
			return "Choose a region";
		String[] as = area.split(":", 2);	// "<municipality>:<subarea>"
		JSONObject mu = find(reg.optJSONArray("municipalities"), as[0]);
		if (mu == null)
			return "Choose a municipality";
		return as.length > 1 && find(mu.optJSONArray("subareas"), as[1]) == null ? "Choose a part of the municipality" : null;
	}

	static void checkParam(JSONObject e, JSONObject d, Map<String, String> m) throws Exception {
		String name = d.getString("name"), v = m.getOrDefault(name, "").trim(), type = d.optString("type");
		// Labels are lowercased into the message, so label Model gives "Choose model".
		String label = d.optString("label", name).toLowerCase(Locale.ROOT);
		boolean optional = d.optInt("optional") == 1;
		JSONArray values = d.optJSONArray("values");
		if (Set.of("area", "zipcode", "use_whatsapp").contains(name) || type.equals("checkbox"))
			return;	// area is checked with the region; the others have no row that shows an error
		if (values != null) {
			JSONObject chosen = find(values, v);
			// A listed value must be chosen unless the field is optional and empty; a value
			// outside the list fails even when the field is optional.
			if (chosen == null && (!v.isEmpty() || !optional))
				e.put(name + "_error_label", "Choose " + label);
			for (Iterator<String> i = chosen == null ? Collections.emptyIterator() : chosen.keys(); i.hasNext();) {
				String k = i.next();	// a nested parameter, e.g. the model of a make
				// Only the array-valued keys of the chosen value count: each such nested
				// parameter, such as a make's models, must hold one of its values.
				if (chosen.opt(k) instanceof JSONArray sub && find(sub, m.getOrDefault(k, "")) == null)
					e.put(k + "_error_label", "Choose " + chosen.optString("label", k).toLowerCase(Locale.ROOT));
			}
		} else if (v.isEmpty() && !optional) {
			e.put(name + "_error_label", "Fill in " + label);
		} else if (!v.isEmpty() && (type.equals("number") || d.optString("extended_type").equals("numeric")) && !v.matches("\\d{1,9}")) {
			e.put(name + "_error_label", "Enter the " + label + " as a number");
		}
	}

	/** Stores a checked form into an ad; images only when the request names some (image_id0..). */
	static void apply(JSONObject ad, Map<String, String> m, Map<String, String> sent) throws Exception {
		// Price 1000 lowered to 800 stores old_price 1000. Raised to 900, old_price stays, since
		// 900 is still below 1000; raised to 1200, it is cleared. An empty or non-numeric price
		// reads as NaN, so both tests fail and old_price is cleared.
		String before = ad.optString("price"), price = m.getOrDefault("price", "").trim();
		if (num(price) < num(before))
			ad.put("old_price", before);
		else if (!(num(price) < num(ad.optString("old_price"))))
			ad.put("old_price", "");
		for (String k : List.of("category", "subject", "body", "name", "email", "phone", "region", "zipcode"))
			ad.put(k, m.getOrDefault(k, "").trim());
		String[] area = m.getOrDefault("area", "").split(":", 2);
		ad.put("price", price).put("type", m.getOrDefault("type", "s")).put("area", area[0]).put("subarea", area.length > 1 ? area[1] : "")
				.put("phone_hidden", "1".equals(m.get("phone_hidden")) ? 1 : 0);
		// params is rebuilt on every apply from the category's definitions, so a key the category
		// does not define, or one sent empty, is dropped. area and zipcode live as top-level
		// fields instead.
		JSONObject params = new JSONObject();
		for (String k : defs(ad.optString("category")).keySet())
			if (!k.equals("area") && !k.equals("zipcode") && !m.getOrDefault(k, "").trim().isEmpty())
				params.put(k, m.get(k).trim());
		ad.put("params", params);
		// Without a currency, the ad keeps any suffix it had, and row falls back to kr.
		if (!m.getOrDefault("currency", "").isEmpty())	// multicurrency.allowed_currencies: SEK, EUR, ...
			ad.put("price_suffix", m.get("currency").equals("SEK") ? "kr" : m.get("currency"));
		JSONArray imgs = new JSONArray();
		// image_id0 to image_id99 are taken in order, each only if it names a stored image. When
		// none does, an ad that already has images keeps them and a new one gets an empty list.
		for (int i = 0; i < 100; i++)
			if (images.containsKey(sent.get("image_id" + i)))
				imgs.put(sent.get("image_id" + i));
		if (imgs.length() > 0 || !ad.has("images"))
			ad.put("images", imgs);
	}

	/** The newest ad placed with this e-mail address: the "account" of has_account. */
	static JSONObject account(String email) {
		JSONObject found = null;
		// The last match wins, and ads are appended as they are inserted, so the result is the
		// newest. Removed ads count, and an empty e-mail never matches.
		for (JSONObject ad : ads)
			if (!email.isEmpty() && ad.optString("email").equalsIgnoreCase(email))
				found = ad;
		return found;
	}

	// ---------------------------------------------------------------- messages

	static JSONObject sendMail(Map<String, String> p) throws Exception {
		// Errors go out under err_<field> with status TRANS_ERROR. Success is status OK, where
		// sendTip answers TRANS_OK.
		JSONObject e = new JSONObject(), ad = find(p.get("id"));
		String body = p.getOrDefault("adreply_body", "").trim(), phone = p.getOrDefault("phone", "").trim();
		if (p.getOrDefault("name", "").trim().length() < 2)
			e.put("err_name", "Enter your name");
		if (!p.getOrDefault("email", "").trim().matches(EMAIL))
			e.put("err_email", "Enter a valid e-mail address");
		if (!phone.isEmpty() && !phone.matches(PHONE))
			e.put("err_phone", "Enter a valid phone number");
		// A short body takes precedence over an unavailable ad, and reaching the add below means
		// the ad is active.
		if (body.length() < 5)
			e.put("err_adreply_body", "Write a message of at least 5 characters");
		else if (!active(ad))
			e.put("err_adreply_body", "The ad is no longer available");
		if (e.length() > 0)
			return e.put("status", "TRANS_ERROR");
		messages.add(o("kind", "mail", "ad", ad.optInt("id"), "to", ad.optString("email"), "from", p.get("email"), "name", p.get("name"),
				"phone", phone, "body", body, "cc", "1".equals(p.get("cc"))));
		return o("status", "OK");
	}

	static JSONObject sendTip(Map<String, String> p) throws Exception {
		// Errors use the keys name and email; an unavailable ad is reported under name and skips
		// the name check. "friend.example.com" fails EMAIL, so the email key reads "Enter your
		// friend's e-mail address".
		JSONObject e = new JSONObject(), ad = find(p.get("list_id"));
		if (!active(ad))
			e.put("name", "The ad is no longer available");
		else if (p.getOrDefault("tip_name", "").trim().length() < 2)
			e.put("name", "Enter your name");
		if (!p.getOrDefault("tip_email", "").trim().matches(EMAIL))
			e.put("email", "Enter your friend's e-mail address");
		if (e.length() > 0)
			return e.put("status", "TRANS_ERROR");
		// Reached only for an active ad; an absent tip_msg is stored as empty.
		messages.add(o("kind", "tip", "ad", ad.optInt("id"), "to", p.get("tip_email"), "name", p.get("tip_name"), "body", p.getOrDefault("tip_msg", "")));
		return o("status", "TRANS_OK");
	}

	static Reply support(Map<String, String> p) {
		// Blank counts as missing, and the reply is then a 400 in plain text rather than JSON.
		for (String k : List.of("name", "email", "support_body"))
			if (p.getOrDefault(k, "").isBlank())
				return text(400, "text/plain", "missing field: " + k);
		// ACMore checks the e-mail itself; only its customer-service form sends a subject (1, 2, 5, 8 or 11).
		messages.add(o("kind", "support", "name", p.get("name"), "email", p.get("email"), "subject", p.get("subject"), "body", p.get("support_body")));
		return json(o("status", "OK"));
	}

	static Reply password(Map<String, String> p) {
		// The page always comes back 200; only a known ad, in any status, records a password
		// message to its e-mail.
		JSONObject ad = find(p.get("id"));
		if (ad != null)
			messages.add(o("kind", "password", "ad", ad.optInt("id"), "to", ad.optString("email")));
		return text(200, "text/html", "<html><body><h1>Forgotten password</h1><p>" + (ad == null ? "There is no ad with that number."
				: "The password of ad " + ad.optInt("id") + " has been sent to the e-mail address given in the ad.") + "</p></body></html>");
	}

	static final String SHOP_SAFELY = "<html><body><h1>Shop safely</h1><ul><li>Meet the seller and look at the item before you pay.</li>"
			+ "<li>Never pay in advance to someone you do not know.</li><li>Be wary of prices that seem too good to be true.</li>"
			+ "<li>Keep the conversation here until you have met.</li></ul></body></html>";

	// ---------------------------------------------------------------- adwatch (saved searches and saved ads)

	static Object adwatch(String verb, String raw) {
		Map<String, String> p = form(raw, ISO_8859_1);	// the app URL-encodes free text as ISO-8859-1 here
		String wid = p.getOrDefault("watch_unique_id", "");
		Watcher w = watchers.get(wid);
		switch (verb) {
		case "watch_ad", "save" -> {
			if (w == null)	// first save: issue an id; an unknown one (e.g. after a restart) is taken over
				watchers.put(wid = wid.isEmpty() ? HexFormat.of().toHexDigits(RND.nextLong()) : wid, w = new Watcher());
			String error;
			if (verb.equals("watch_ad")) {
				JSONObject ad = find(p.get("aid"));
				// Checked in this order: ad not active, already saved, five already saved.
				error = !active(ad) ? "ERROR_AD_NOT_FOUND" : w.ads.contains(ad.optInt("id")) ? "ERROR_WATCH_QUERY_EXISTS"
						: w.ads.size() >= MAX_SAVED_ADS ? "ERROR_MAX_WATCH_QUERIES_REACHED" : null;
				if (error == null)
					w.ads.add(ad.optInt("id"));
			} else {
				// Normalizing first means the same search with its keys reordered, another page or
				// an empty value counts as a duplicate.
				String qs = normalize(raw);
				error = w.queries.values().stream().anyMatch(s -> s.qs.equals(qs)) ? "ERROR_WATCH_QUERY_EXISTS"
						: w.queries.size() >= MAX_WATCHES ? "ERROR_MAX_WATCH_QUERIES_REACHED" : null;
				if (error == null)
					w.queries.put("" + (++seq), new Saved(qs, System.currentTimeMillis()));
			}
			return error == null ? o("watch_unique_id", wid) : o("watch_unique_id", "", "errors", o("error", error));
		}
		case "list" -> {
			JSONObject out = new JSONObject();
			// Each saved search is run again now, and new_ads counts hits listed after its seen
			// time. An unknown watcher gets an empty object.
			for (Map.Entry<String, Saved> e : w == null ? Set.<Map.Entry<String, Saved>>of() : w.queries.entrySet()) {
				Map<String, String> q = form(e.getValue().qs, ISO_8859_1);
				List<JSONObject> hits = search(q);
				long fresh = hits.stream().filter(a -> a.optLong("time") > e.getValue().seen).count();
				put(out, e.getKey(), o("watch_query_id", e.getKey(), "query_string", e.getValue().qs, "new_ads", "" + fresh,
						"title_full", title(q), "last_view", stamp(e.getValue().seen), "result_size", "" + hits.size()));
			}
			return out;
		}
		case "list_ads" -> {
			JSONArray out = new JSONArray();
			for (int id : w == null ? List.<Integer>of() : w.ads)
				if (active(find("" + id)))
					out.put(id);
			return out;
		}
		case "update" -> {
			// update marks the search as seen now, so new_ads drops to 0 until a newer ad is
			// inserted or renewed. An unknown query gets an empty id.
			Saved s = w == null ? null : w.queries.get(p.get("query_id"));
			if (s != null)
				s.seen = System.currentTimeMillis();
			return o("watch_unique_id", s == null ? "" : wid);
		}
		case "delete", "delete_ad" -> {
			boolean gone = w != null && (verb.equals("delete") ? w.queries.remove(p.get("query_id")) != null
					: w.ads.remove(Integer.valueOf((int) num(p.getOrDefault("aid", "")))));
			return gone ? o("watch_unique_id", wid) : o("watch_unique_id", "", "errors", o("error", "ERROR_NOT_FOUND"));
		}
		default -> {
			return null;
		}
		}
	}

	/** A saved search's query_string: the search keys sorted, one category key (c, or cg for a group), free text encoded. */
	static String normalize(String raw) {
		List<String> cats = new ArrayList<>();
		Map<String, String> q = new TreeMap<>();
		// For example, "watch_unique_id=ab&o=2&r=&q=bike&c=X&parent=G" becomes "c=X&q=bike" when X
		// is a category under group G. The watch id, the page and empty values drop out, the
		// deepest known category stays, and keys come out sorted.
		for (String[] kv : pairs(raw, ISO_8859_1))
			if (Set.of("c", "cg", "parent").contains(kv[0]))
				cats.add(kv[1]);
			else if (!kv[1].isEmpty() && !Set.of("watch_unique_id", "o").contains(kv[0]))
				q.put(kv[0], kv[1]);
		String node = narrowest(cats);
		if (node != null)
			q.put(depth(node) == 0 ? "cg" : "c", node);
		StringJoiner out = new StringJoiner("&");
		for (Map.Entry<String, String> e : q.entrySet())
			out.add(e.getKey() + "=" + URLEncoder.encode(e.getValue(), ISO_8859_1));
		return out.toString();
	}

	/**
	 * Builds titles such as "All categories, "bike", Whole country"; with a municipality the place
	 * reads "<municipality>, <region>", and with extent 2 "<region> and neighbouring regions".
	 */
	static String title(Map<String, String> q) {
		String node = narrowest(Arrays.asList(q.get("cg"), q.get("c"), q.get("parent"))), text = q.getOrDefault("q", "").trim();
		String[] where = place(q);
		JSONObject reg = region(where[0]), mu = find(reg == null ? null : reg.optJSONArray("municipalities"), where[1]);
		String at = reg == null ? "Whole country" : mu != null ? name(mu) + ", " + name(reg) : where[2].equals("2") ? name(reg) + " and neighbouring regions" : name(reg);
		return (node == null ? "All categories" : nodes.get(node).optString("name")) + (text.isEmpty() ? "" : ", \"" + text + "\"") + ", " + at;
	}

	// ---------------------------------------------------------------- small helpers

	static Map<String, String> form(String s, Charset cs) {
		// A repeated key keeps its first position but takes its last value.
		Map<String, String> m = new LinkedHashMap<>();
		for (String[] kv : pairs(s, cs))
			m.put(kv[0], kv[1]);
		return m;
	}

	/** k=v pairs of a query or form body; empty segments ("&&", a trailing "&") are skipped, blank values kept. */
	static List<String[]> pairs(String s, Charset cs) {
		List<String[]> out = new ArrayList<>();
		for (String part : s.split("&"))
			if (!part.isEmpty()) {
				int eq = part.indexOf('=');
				// A part without = becomes a key with an empty value: "a=1&&b" gives a=1 and b="".
				out.add(new String[] {decode(eq < 0 ? part : part.substring(0, eq), cs), eq < 0 ? "" : decode(part.substring(eq + 1), cs)});
			}
		return out;
	}

	static String decode(String s, Charset cs) {
		try {
			// URLDecoder turns + into a space and throws IllegalArgumentException on a bad escape
			// such as "%zz"; the text then stays as sent.
			return URLDecoder.decode(s, cs);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The parts of a multipart/form-data body by name. */
	static Map<String, byte[]> multipart(byte[] body, String ctype) {
		Map<String, byte[]> parts = new HashMap<>();
		// The boundary may be quoted. Each later delimiter is CRLF + "--" + boundary; the first
		// has no leading CRLF, so it is searched for without those two bytes.
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ctype);
		byte[] sep = ("\r\n--" + (b.find() ? b.group(1) : "")).getBytes(ISO_8859_1), blank = "\r\n\r\n".getBytes(ISO_8859_1);
		int at = indexOf(body, Arrays.copyOfRange(sep, 2, sep.length), 0);
		while (at >= 0) {
			// A part's headers run to the first blank line and its content to the next delimiter.
			// The closing "--boundary--" has no blank line after it, so the loop ends there.
			int head = at + sep.length, start = indexOf(body, blank, head), end = start < 0 ? -1 : indexOf(body, sep, start + 4);
			if (end < 0)
				break;
			// Only parts whose headers carry name="..." are kept; a repeated name keeps the last
			// part.
			Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(new String(body, head, start - head, ISO_8859_1));
			if (n.find())
				parts.put(n.group(1), Arrays.copyOfRange(body, start + 4, end));
			// Skips the CRLF, so at points at the next "--" + boundary, as it did for the first.
			at = end + 2;
		}
		return parts;
	}

	/**
	 * A plain byte search that returns -1 when b is absent or longer than the rest of a.
	 */
	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * kv alternates key and value and must have even length. A null value is left out, so optional
	 * fields vanish from replies instead of appearing as null.
	 */
	static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				put(j, (String) kv[i], kv[i + 1]);
		return j;
	}

	/**
	 * The exception is rethrown unchecked, which lets o() be called inside lambdas such as the
	 * computeIfAbsent in defs.
	 */
	static void put(JSONObject j, String k, Object v) {
		try {
			j.put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A null array gives an empty list and entries that are not objects are skipped, so callers
	 * can loop without checks.
	 */
	static List<JSONObject> each(JSONArray a) {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optJSONObject(i) != null)
				out.add(a.optJSONObject(i));
		return out;
	}

	static List<String> strings(JSONArray a) {
		List<String> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			out.add(a.optString(i));
		return out;
	}

	/**
	 * Compares ids as strings; a null id matches nothing.
	 */
	static JSONObject find(JSONArray a, String id) {
		for (JSONObject x : each(a))
			if (x.optString("id").equals(id))
				return x;
		return null;
	}

	/**
	 * Finds removed ads too. Ids compare as text, so "07" does not find ad 7.
	 */
	static JSONObject find(String adId) {
		for (JSONObject ad : ads)
			if (ad.optString("id").equals(adId))
				return ad;
		return null;
	}

	static JSONObject region(String id) {
		return find(cat.optJSONArray("regions"), id);
	}

	static boolean active(JSONObject ad) {
		return ad != null && ad.optString("status").equals("active");
	}

	static String name(JSONObject x) {
		return x == null ? "" : x.optString("name");
	}

	/**
	 * Null or unparseable text gives NaN rather than an exception; list, paramsMatch and apply
	 * rely on every comparison with NaN being false.
	 */
	static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	/**
	 * Only all-digit prices are grouped, in threes with spaces: "1500000" gives "1 500 000".
	 * Anything else, the empty price included, is returned unchanged.
	 */
	static String money(String price) {
		return price.matches("\\d+") ? String.format(Locale.ROOT, "%,d", Long.parseLong(price)).replace(',', ' ') : price;
	}

	/**
	 * Uses the JVM's default zone, which stamp and date share.
	 */
	static LocalDateTime time(long t) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault());
	}

	static String stamp(long t) {
		return time(t).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** The date shown in lists: "Today 14:05", "Yesterday 09:12", "3 Mar 10:00". */
	static String date(long t) {
		// Month names are English whatever the default locale. Anything older than yesterday, or
		// in the future, gets the day-month form.
		LocalDate day = time(t).toLocalDate(), today = LocalDate.now();
		String hm = time(t).format(DateTimeFormatter.ofPattern("HH:mm"));
		return day.equals(today) ? "Today " + hm : day.equals(today.minusDays(1)) ? "Yesterday " + hm
				: time(t).format(DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH));
	}

	static String sha1(String s) {
		try {
			// Lowercase hex, the form challenge stores and compares.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A one-colour 320x240 PNG, the colour taken from the name: stands in for a catalogue ad's photo. */
	static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[320 * 240];
		// The multiplication binds before &, and & before |. The hash's bits are masked to the low
		// seven of each channel and the top bit is set, so every channel lies between 128 and 255,
		// and the same name gives the same colour on every load.
		Arrays.fill(px, 0x808080 | name.hashCode() * 0x9E3779B1 & 0x7F7F7F);
		img.setRGB(0, 0, 320, 240, px, 0, 320);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}

// Stand-in of the classifieds site for running the app here: http :80 and https :443 on 127.0.0.1, pages computed from data.txt.
package site;

import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * Runs a local HTTP server and, when a keystore file exists, an HTTPS server, and handles every
 * request under one lock on the shared record list. Records come from a bracketed key-value text
 * file, sessions and login tokens live only in memory, and photos and captchas are images
 * generated on each request rather than stored files. start must run before any request; it boots
 * once per JVM and treats a busy port as a server already running.
 */
public class SiteServer {
	static final List<Rec> recs = new ArrayList<>();
	static final Map<String, Sess> sessions = new HashMap<>();
	static final Map<String, String> tokens = new HashMap<>(); // login cookie value -> "group login"
	static final Random rnd = new Random();
	static final Charset UTF8 = StandardCharsets.UTF_8, CP1251 = Charset.forName("windows-1251");
	static int nextQ = 100;

	/** Starts both listeners once per JVM on daemon threads and returns. */
	public static void start() {
		synchronized (System.class) {
			if (System.getProperty("site.started") != null) return;
			System.setProperty("site.started", "1");
			Exception[] err = {null};
			Thread t = new Thread(() -> { try { boot(); } catch (Exception e) { err[0] = e; } });
			t.setDaemon(true); // the servers' dispatcher threads inherit it
			t.start();
			try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			if (err[0] instanceof BindException) System.err.println("site: port in use, taken as already running: " + err[0]);
			else if (err[0] != null) { System.clearProperty("site.started"); throw new IllegalStateException("site: " + err[0], err[0]); }
		}
	}

	static void boot() throws Exception {
		System.setProperty("java.awt.headless", "true");
		load();
		HttpHandler h = SiteServer::handle;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", h);
		http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "site"); t.setDaemon(true); return t; }));
		http.start();
		File ks = new File(System.getProperty("site.keystore", "target/site.jks"));
		if (!ks.isFile()) { System.err.println("site: no keystore " + ks + ", https not started"); return; }
		char[] pw = "changeit".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(ks, pw), pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", h);
		https.setExecutor(http.getExecutor());
		https.start();
	}

	// ---- data ----

	static class Rec {
		String kind, id;
		final Map<String, List<String>> f = new LinkedHashMap<>();
		final List<Q> qs = new ArrayList<>();
		String s(String k) { List<String> l = f.get(k); return l == null ? null : l.get(0); }
		List<String> all(String k) { return f.getOrDefault(k, List.of()); }
		String word(String k, int i) { String v = s(k); if (v == null) return null; String[] w = v.split(" ", i + 2); return w.length > i ? w[i] : null; }
		String rest(String k) { String v = s(k); return v == null ? null : v.substring(v.indexOf(' ') + 1); } // after the first word
		int n(String k) { try { return Integer.parseInt(word(k, 0)); } catch (Exception e) { return 0; } }
		boolean mark(String m) { return (" " + s("mark") + " ").contains(" " + m + " "); }
	}

	static class Q { int id, status = 2; String kind, author, date, text, answer; }

	static class Sess { String captcha, crypt; final Set<String> open = new HashSet<>(); }

	static void load() throws IOException {
		Path p = Paths.get(System.getProperty("site.data", "stubs/site/data.txt"));
		InputStream in = Files.exists(p) ? Files.newInputStream(p) : SiteServer.class.getResourceAsStream("data.txt");
		if (in == null) throw new FileNotFoundException(p.toString());
		Rec r = null;
		recs.clear();
		for (String line : new String(in.readAllBytes(), UTF8).split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("[")) {
				String[] w = line.substring(1, line.length() - 1).split(" ");
				r = new Rec(); r.kind = w[0]; r.id = w[1]; recs.add(r);
			} else if (r != null) {
				int sp = line.indexOf(' ');
				String k = sp < 0 ? line : line.substring(0, sp), v = sp < 0 ? "" : line.substring(sp + 1).replace("\\n", "\n");
				r.f.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
				if (k.equals("q") || k.equals("msg")) {
					String[] x = (v + "|||||").split("\\|", -1);
					Q q = new Q(); q.id = ++nextQ;
					if (k.equals("q")) { q.kind = "q"; q.author = x[0]; q.date = x[1]; q.text = x[2]; q.answer = x[3].isEmpty() ? null : x[3]; q.status = x[4].equals("1") ? 1 : 2; }
					else { q.kind = x[0]; q.author = x[1]; q.text = x[2]; }
					r.qs.add(q);
				}
			}
		}
	}

	static List<Rec> recs(String kind) { List<Rec> l = new ArrayList<>(); for (Rec r : recs) if (r.kind.equals(kind)) l.add(r); return l; }

	static Rec find(String kind, String id) { for (Rec r : recs) if (r.kind.equals(kind) && r.id.equals(id)) return r; return null; }

	static Rec account(String group, String login) {
		for (Rec a : recs("account")) if (a.id.equals(group) && a.s("login").equals(login)) return a;
		return null;
	}

	// ---- requests ----

	static class Req {
		final HttpExchange ex;
		final String host, method, path, rawPath, rawQuery;
		final Map<String, List<String>> p = new LinkedHashMap<>();
		final Map<String, String> cookies = new HashMap<>();
		final Sess sess;
		final String sid;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
			method = ex.getRequestMethod();
			rawPath = ex.getRequestURI().getRawPath();
			rawQuery = ex.getRequestURI().getRawQuery();
			path = dec(rawPath, false);
			form(rawQuery);
			if (method.equals("POST")) form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
				for (String kv : c.split(";")) {
					int i = kv.indexOf('=');
					if (i > 0) cookies.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
				}
			String s = cookies.get("sid");
			sid = s != null && !s.isEmpty() ? s : token();
			sess = sessions.computeIfAbsent(sid, k -> new Sess());
			cookie("sid", sid, false); // refreshed on every answer, so each host's cookies carry it
		}

		void form(String q) {
			if (q == null || q.isEmpty()) return;
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				String k = dec(i < 0 ? kv : kv.substring(0, i), true), v = i < 0 ? "" : dec(kv.substring(i + 1), true);
				p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
			}
		}

		String p(String k) { List<String> l = p.get(k); return l == null ? null : l.get(0); }
		List<String> ps(String k) { return p.getOrDefault(k, List.of()); }
		int n(String k) { try { return Integer.parseInt(p(k).trim()); } catch (Exception e) { return 0; } }

		void cookie(String name, String value, boolean clear) {
			ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Domain=.drom.ru; Path=/"
					+ (clear ? "; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT" : ""));
		}

		/** The login of the group's account this request's cookie carries, or null. */
		String user(String group) {
			String v = tokens.get(cookies.getOrDefault("auth_" + group, ""));
			return v != null && v.startsWith(group + " ") ? v.substring(group.length() + 1) : null;
		}

		void login(String group, String login) {
			String t = token();
			tokens.put(t, group + " " + login);
			cookie("auth_" + group, t, false);
		}

		void logout(String group) {
			tokens.remove(cookies.getOrDefault("auth_" + group, ""));
			cookie("auth_" + group, "", true);
		}

		void send(int code, String type, byte[] body) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			if (body.length > 0) ex.getResponseBody().write(body);
			ex.close();
		}

		void html(int code, String title, String body) throws IOException {
			send(code, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
					+ "</title></head><body>" + body + "</body></html>").getBytes(UTF8));
		}

		void html(String title, String body) throws IOException { html(200, title, body); }

		void xml(String inner) throws IOException {
			send(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><response>" + inner + "</response>").getBytes(UTF8));
		}
	}

	static void handle(HttpExchange ex) {
		try {
			synchronized (recs) {
				Req r = new Req(ex);
				if (r.path.equals("/captcha") || r.path.equals("/captcha/")) captcha(r);
				else if (r.path.matches(".*\\.(jpg|png|gif)")) picture(r);
				else if (r.host.equals("moto.drom.ru")) Moto.handle(r);
				else if (r.host.equals("www.drom.ru") || r.host.equals("auto.drom.ru") || city(r.host) != null) Auto.handle(r);
				else r.html(404, "Нет такого сайта", "<p>Неизвестный адрес " + esc(r.host) + "</p>");
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
			ex.close();
		}
	}

	/** The city record of a per-city host such as vladivostok.drom.ru, or null. */
	static Rec city(String host) { return host.endsWith(".drom.ru") ? find("city", host.substring(0, host.length() - 8)) : null; }

	/** Test-facing, for the tests only: the captcha text last drawn for the session whose sid cookie is given, or null. */
	public static String captchaOf(String sid) { synchronized (recs) { Sess s = sessions.get(sid); return s == null ? null : s.captcha; } }

	// ---- pictures ----

	static final Pattern AUTO_PHOTO = Pattern.compile("/photo/(\\d+)/(tn_|ttn_140_|ttn_)?(\\d+)\\.jpg");
	static final Pattern MOTO_PHOTO = Pattern.compile("/img/(\\d+)_(\\d+)_(thumbnail120|bulletin|hugeBlock)\\.jpg");

	/** Plain generated photos: a coloured rectangle with the ad number and photo number drawn in. */
	static void picture(Req r) throws IOException {
		Matcher a = AUTO_PHOTO.matcher(r.path), m = MOTO_PHOTO.matcher(r.path);
		Rec rec = null; String no = null; int w = 16, h = 16;
		if (a.matches()) {
			rec = find("auto", a.group(1)); no = a.group(3);
			String pre = a.group(2) == null ? "" : a.group(2);
			w = pre.equals("tn_") ? 160 : pre.equals("ttn_140_") ? 140 : pre.equals("ttn_") ? 320 : 640;
		} else if (m.matches()) {
			rec = find("moto", m.group(1)); no = m.group(2);
			w = m.group(3).equals("thumbnail120") ? 120 : m.group(3).equals("hugeBlock") ? 480 : 800;
		} else if (!r.path.startsWith("/i/")) { r.html(404, "Нет", "<p>Нет картинки</p>"); return; }
		if (rec != null && (Integer.parseInt(no) < 1 || Integer.parseInt(no) > rec.n("photos"))) rec = null;
		if (no != null && rec == null) { r.html(404, "Нет", "<p>Нет фото</p>"); return; }
		h = w * 3 / 4;
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		int seed = (r.path.startsWith("/i/") ? r.path : rec.id + "/" + no).hashCode();
		g.setColor(Color.getHSBColor((seed & 0xff) / 255f, 0.5f, 0.85f));
		g.fillRect(0, 0, w, h);
		if (rec != null) {
			g.setColor(g.getColor().darker());
			g.fillRect(w / 10, h / 3, w * 8 / 10, h / 3);
			g.setColor(Color.WHITE);
			digits(g, rec.id + " " + no, w / 12, h / 12, Math.max(4, w / 40), Math.max(1, w / 160));
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean png = r.path.endsWith(".png");
		ImageIO.write(im, png ? "png" : "jpg", out);
		r.send(200, png ? "image/png" : "image/jpeg", out.toByteArray());
	}

	/** A new random text for this session, drawn into a PNG; the answer is checked against it once. */
	static void captcha(Req r) throws IOException {
		String text = String.format("%05d", rnd.nextInt(100000));
		r.sess.captcha = text;
		BufferedImage im = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(235, 235, 225));
		g.fillRect(0, 0, 150, 50);
		g.setColor(Color.LIGHT_GRAY);
		for (int i = 0; i < 8; i++) g.drawLine(rnd.nextInt(150), rnd.nextInt(50), rnd.nextInt(150), rnd.nextInt(50));
		g.setColor(new Color(40, 40, 120));
		for (int i = 0; i < 5; i++) digits(g, text.substring(i, i + 1), 12 + i * 26 + rnd.nextInt(5), 8 + rnd.nextInt(8), 14, 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		r.ex.getResponseHeaders().set("Cache-Control", "no-cache");
		r.send(200, "image/png", out.toByteArray());
	}

	/** Seven-segment digits (no fonts needed): size is the digit width, the height is twice it. */
	static void digits(Graphics2D g, String s, int x, int y, int size, int stroke) {
		int[] segs = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
		int[][] ends = {{0, 0, 1, 0}, {1, 0, 1, 1}, {1, 1, 1, 2}, {0, 2, 1, 2}, {0, 1, 0, 2}, {0, 0, 0, 1}, {0, 1, 1, 1}};
		g.setStroke(new BasicStroke(stroke));
		for (char c : s.toCharArray()) {
			if (c >= '0' && c <= '9')
				for (int i = 0; i < 7; i++)
					if ((segs[c - '0'] >> i & 1) != 0)
						g.drawLine(x + ends[i][0] * size, y + ends[i][1] * size, x + ends[i][2] * size, y + ends[i][3] * size);
			x += size * 3 / 2 + stroke;
		}
	}

	// ---- text ----

	static String token() { return Long.toHexString(rnd.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime()); }

	/** Percent-decoding to bytes, read as UTF-8 when they are valid UTF-8, else as the site's CP1251. */
	static String dec(String s, boolean plus) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && hex(s, i)) { b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
			else if (c == '+' && plus) b.write(' ');
			else if (c < 256) b.write(c); // raw bytes as the server read them (ISO-8859-1)
			else b.writeBytes(String.valueOf(c).getBytes(UTF8));
		}
		byte[] a = b.toByteArray();
		try { return UTF8.newDecoder().decode(ByteBuffer.wrap(a)).toString(); }
		catch (CharacterCodingException e) { return new String(a, CP1251); }
	}

	static boolean hex(String s, int i) { return i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}"); }

	/** Fills seg with the raw path's segments less a trailing "pageN", and returns N (1 without it). */
	static int page(Req r, List<String> seg) {
		for (String x : r.rawPath.split("/")) if (!x.isEmpty()) seg.add(x);
		return !seg.isEmpty() && seg.get(seg.size() - 1).matches("page\\d+") ? Integer.parseInt(seg.remove(seg.size() - 1).substring(4)) : 1;
	}

	/** The host-relative link to the page after this one: the same path and query with "pageN/" added. */
	static String nextPage(Req r, int page) {
		String base = r.rawPath.replaceFirst("page\\d+/?$", "");
		return (base.endsWith("/") ? base : base + "/") + "page" + (page + 1) + "/" + (r.rawQuery == null ? "" : "?" + esc(r.rawQuery));
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Escaped text with line breaks as br. */
	static String lines(String s) { return esc(s).replace("\n", "<br>"); }

	static String money(int n) { return String.format(Locale.ROOT, "%,d", n).replace(',', ' '); }

	/** "89141234567" as "+7 (914) 123-45-67". */
	static String phone(String p) {
		String d = p.replaceAll("\\D", "");
		if (d.length() == 11) d = d.substring(1);
		return d.length() != 10 ? p : "+7 (" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6, 8) + "-" + d.substring(8);
	}

	static boolean inRange(Req r, String min, String max, int v) {
		return (r.n(min) <= 0 || v >= r.n(min)) && (r.n(max) <= 0 || v <= r.n(max));
	}

	/** Every word of the query occurs in the text (case-insensitive). */
	static boolean words(String query, String text) {
		if (query == null) return true;
		text = text.toLowerCase();
		for (String w : query.toLowerCase().trim().split("\\s+")) if (!text.contains(w)) return false;
		return true;
	}
}

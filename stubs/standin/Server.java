// Stand-in for the app's own backend (web API, file server, push server), which can't be had: one program on loopback.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * POST /api (form, "method"=...) answers {code, result}; POST /upload (multipart "pic") stores a picture;
 * GET /files/&lt;path&gt; serves it; /push/&lt;method&gt; is the push server; /&lt;page&gt;.htm are plain pages.
 * Start: java standin.Server [port] (default: the port of the system property lbs.server, else 8080).
 */
public class Server {

	/** One API call: its form parameters and the user it was made as (null when none). */
	public static class Req {
		public final Map<String, String> p;
		public JSONObject user;

		Req(Map<String, String> p) {
			this.p = p;
		}

		public String s(String name) {
			String v = p.get(name);
			return v == null ? "" : v;
		}

		public int i(String name) {
			try {
				return Integer.parseInt(s(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public double d(String name) {
			try {
				return Double.parseDouble(s(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public int uid() {
			return user == null ? 0 : user.optInt("userId");
		}
	}

	public interface Api {
		JSONObject call(Req q) throws Exception;
	}

	public final Map<String, Api> api = new HashMap<String, Api>();
	public final Map<String, Api> push = new HashMap<String, Api>();
	public final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
	public final Map<String, Integer> sessions = new HashMap<String, Integer>();
	// what users do, shared by the API's parts; times in seconds (now())
	// {userId, hostId, time}: userId follows hostId
	public final List<JSONObject> follows = new ArrayList<JSONObject>();
	// {id, userId, body, channel, pics (JSONArray of paths), lat, lng, time, hidden, like, hate}
	public final List<JSONObject> posts = new ArrayList<JSONObject>();
	// {id, postId, userId, toUserId, body, time}
	public final List<JSONObject> comments = new ArrayList<JSONObject>();
	// {id, fromId, toId, daojuId, time}
	public final List<JSONObject> gifts = new ArrayList<JSONObject>();
	public final File files;
	public final Accounts accounts;
	private final HttpServer http;
	private int nextUserId = 1;
	private int nextId = 1;

	public Server(int port) throws Exception {
		files = Files.createTempDirectory("lbs-files").toFile();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		accounts = new Accounts(this);
		// the other parts of the API, one class each
		new Push(this);
		new Posts(this);
		new Mine(this);
		new Profile(this);
		new People(this);
		new Nearby(this);
		new Space(this);
		new Shop(this);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		String server = System.getProperty("lbs.server", "127.0.0.1:8080");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
		Server s = new Server(port);
		System.out.println("stand-in server on 127.0.0.1:" + s.port());
	}

	// ---- state helpers ----

	public synchronized JSONObject newUser(String mobile, String nick, String md5Password, boolean sex) throws Exception {
		JSONObject u = new JSONObject();
		u.put("userId", nextUserId++);
		u.put("mobile", mobile);
		u.put("nick", nick);
		u.put("password", md5Password);
		u.put("sex", sex);
		u.put("logo", "");
		u.put("grade", 0);
		u.put("money", 0.0);
		u.put("created", System.currentTimeMillis());
		users.put(u.getInt("userId"), u);
		return u;
	}

	/** A new id for a post, comment, gift, photo... */
	public synchronized int nextId() {
		return nextId++;
	}

	/** Seconds since the epoch: the time stamp of what users do. */
	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public synchronized JSONObject user(int id) {
		return users.get(id);
	}

	public synchronized JSONObject userByMobile(String mobile) {
		for (JSONObject u : users.values()) {
			if (u.optString("mobile").equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	/** A post that is not hidden, or null. */
	public synchronized JSONObject post(int id) throws Exception {
		for (JSONObject p : posts) {
			if (p.getInt("id") == id && !p.optBoolean("hidden")) {
				return p;
			}
		}
		return null;
	}

	public synchronized int commentCount(int postId) throws Exception {
		int n = 0;
		for (JSONObject c : comments) {
			n += c.getInt("postId") == postId ? 1 : 0;
		}
		return n;
	}

	public static JSONObject answer(int code, Object result) throws Exception {
		JSONObject r = new JSONObject();
		r.put("code", code);
		if (result != null) {
			r.put("result", result);
		}
		return r;
	}

	public static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x & 0xff));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stores picture bytes under a new path; answers the path. */
	public String store(byte[] data, String ext) throws IOException {
		String path = "pic/" + UUID.randomUUID().toString().replace("-", "") + "." + ext;
		write(path, data);
		return path;
	}

	/** The path of a stored picture's thumbnail: "_thumb" before its extension. */
	public static String thumb(String path) {
		return path.replaceFirst("(\\.[^./]*)$", "_thumb$1");
	}

	/** Writes picture bytes at path and, the same, at its thumbnail's path. */
	public void write(String path, byte[] data) throws IOException {
		for (String p : new String[] { path, thumb(path) }) {
			File f = new File(files, p);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), data);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			byte[] body = x.getRequestBody().readAllBytes();
			if (path.startsWith("/files/")) {
				File f = new File(files, path.substring(7));
				if (!f.getCanonicalPath().startsWith(files.getCanonicalPath()) || !f.isFile()) {
					send(x, 404, "text/plain", new byte[0]);
				} else {
					// not image/*: a JVM's URL.getContent() answers an image for those, not the stream the app reads
					send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
				}
			} else if (path.equals("/upload")) {
				send(x, 200, "text/plain", upload(x, body).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/api") || path.startsWith("/push/")) {
				Map<String, String> p = form(new String(body, StandardCharsets.UTF_8));
				Req q = new Req(p);
				JSONObject r;
				if (path.equals("/api")) {
					q.user = caller(x, p);
					Api a = api.get(q.s("method"));
					r = a == null ? answer(0, "unknown method") : a.call(q);
				} else {
					Api a = push.get(path.substring(6));
					r = a == null ? answer(0, "unknown method") : a.call(q);
				}
				send(x, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith(".htm")) {
				String title = path.substring(1, path.length() - 4);
				send(x, 200, "text/html; charset=utf-8", ("<html><head><meta charset='utf-8'><title>" + title
						+ "</title></head><body><h3>" + title + "</h3><p>" + page(title) + "</p></body></html>")
						.getBytes(StandardCharsets.UTF_8));
			} else {
				send(x, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String page(String name) {
		switch (name) {
		case "about":
			return "A location-based social network: people near you, status posts, messages and gifts.";
		case "download":
			return "The newest version of the app is the one you have.";
		case "help_game_gain":
			return "Coins are gained by posting, commenting and inviting friends, and spent on gifts and items.";
		case "help_medal":
			return "A medal marks an honoured member (two ranks) or an administrator of the network.";
		default:
			return "";
		}
	}

	/** The user a call is made as: the session cookie, else the username/password pair it carries. */
	private synchronized JSONObject caller(HttpExchange x, Map<String, String> p) {
		String cookie = x.getRequestHeaders().getFirst("Cookie");
		if (cookie != null && cookie.contains("ASP.NET_SessionId=")) {
			Integer id = sessions.get(cookie.substring(cookie.indexOf("ASP.NET_SessionId=") + 18).split(";")[0]);
			if (id != null) {
				return users.get(id);
			}
		}
		JSONObject u = userByMobile(p.get("username") == null ? "" : p.get("username"));
		return u != null && u.optString("password").equals(p.get("password")) ? u : null;
	}

	private JSONObject upload(HttpExchange x, byte[] body) throws Exception {
		String type = x.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) {
			return answer(0, null);
		}
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, boundary, 0);
		while (at >= 0) {
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			int next = indexOf(body, boundary, at + boundary.length);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, at, headEnd - at, StandardCharsets.UTF_8);
			if (head.contains("name=\"pic\"")) {
				String file = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				String ext = file.contains(".") ? file.substring(file.lastIndexOf('.') + 1).toLowerCase() : "jpg";
				byte[] data = new byte[next - 2 - (headEnd + 4)];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				return data.length == 0 ? answer(0, null) : answer(1, store(data, ext));
			}
			at = next;
		}
		return answer(0, null);
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String kv : s.split("&")) {
			if (!kv.isEmpty()) {
				int eq = kv.indexOf('=');
				p.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	private static void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(data);
		}
	}
}

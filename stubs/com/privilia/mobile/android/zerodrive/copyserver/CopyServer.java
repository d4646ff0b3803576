/*
 * Replacement for the Copy cloud API (api.copy.com / www.copy.com), which can no longer be had.
 * A small HTTP server on 127.0.0.1 that keeps the files in one folder, written from what
 * CopyApiClient and CopyAuthData send: OAuth 1.0a (HMAC-SHA1) request token, authorize page and
 * access token, rest/user, jsonrpc list_objects and update_objects, rest/files upload and
 * download, rest/thumbs, rest/links, rest/meta/links and the public link itself (/s/<token>).
 * Tokens and links live in memory. Start: java ... CopyServer PORT FOLDER [EMAIL PASSWORD];
 * the app is pointed at it with -Dzerodrive.copy.host=http://127.0.0.1:PORT.
 */
package com.privilia.mobile.android.zerodrive.copyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one local folder over plain HTTP on the loopback address for the single account fixed at
 * start, whereas the Copy service spoke HTTPS and kept many accounts. handle routes each request
 * by path, and the OAuth handshake fills the token maps in a fixed order: requestToken, then
 * authorize, then accessToken. checkAccess then needs those tokens for every /rest and /jsonrpc
 * call except public links and link metadata, and resolve keeps every API path inside the folder.
 */
public class CopyServer {

	private final File root;
	private final String consumerKey;
	private final String consumerSecret;
	private final String email;
	private final String password;
	/**
	 * The quota is a fixed 15 GiB that rest/user reports for every account rather than a
	 * per-account figure, and nothing enforces it: upload writes files whatever sizeOf(root)
	 * already returns.
	 */
	private long quota = 15L * 1024 * 1024 * 1024;
	private HttpServer server;
	private final SecureRandom random = new SecureRandom();

	// token -> secret, for request tokens and access tokens
	private final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	// request token -> callback, and request token -> verifier once the user allowed it
	private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	// link token -> path
	private final Map<String, String> links = new ConcurrentHashMap<String, String>();

	public CopyServer(File root, String consumerKey, String consumerSecret, String email, String password) {
		this.root = root;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.email = email;
		this.password = password;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File dir = new File(args[1]);
		dir.mkdirs();
		// The consumer key and secret are fixed strings, not keys issued per application as the
		// real service did, so the app must sign with these exact values or verify rejects every
		// request.
		CopyServer s = new CopyServer(dir, "YOUR_COPY_CONSUMER_KEY", "YOUR_COPY_CONSUMER_SECRET",
				args.length > 2 ? args[2] : "user@example.com", args.length > 3 ? args[3] : "secret");
		s.start(port);
		System.out.println("Copy server on " + s.getBaseUrl() + ", files in " + dir.getAbsolutePath());
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.equals("/oauth/request")) {
				requestToken(ex);
			} else if (path.equals("/applications/authorize")) {
				authorize(ex);
			} else if (path.equals("/oauth/access")) {
				accessToken(ex);
			} else if (path.startsWith("/s/")) {
				String file = links.get(decode(path.substring(3)));
				sendFile(ex, file == null ? null : resolve(file));
			} else if (path.startsWith("/rest/meta/links/")) {
				linkMeta(ex, decode(path.substring("/rest/meta/links/".length())));
			} else if (checkAccess(ex)) {
				if (path.equals("/rest/user")) {
					user(ex);
				} else if (path.equals("/jsonrpc")) {
					rpc(ex);
				} else if (path.startsWith("/rest/files")) {
					String p = decode(path.substring("/rest/files".length()));
					if ("POST".equals(ex.getRequestMethod())) {
						upload(ex, p);
					} else {
						sendFile(ex, resolve(p));
					}
				} else if (path.startsWith("/rest/thumbs")) {
					thumb(ex, decode(path.substring("/rest/thumbs".length())));
				} else if (path.equals("/rest/links")) {
					createLink(ex);
				} else {
					send(ex, 404, "text/plain", "not found");
				}
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
		ex.close();
	}

	// ---- OAuth 1.0a

	private void requestToken(HttpExchange ex) throws IOException {
		Map<String, String> oauth = oauthParams(ex);
		if (!verify(ex, oauth, "", true)) {
			send(ex, 401, "text/plain", "invalid signature");
			return;
		}
		String token = newToken();
		String secret = newToken();
		requestTokens.put(token, secret);
		if (oauth.containsKey("oauth_callback")) {
			callbacks.put(token, oauth.get("oauth_callback"));
		}
		send(ex, 200, "application/x-www-form-urlencoded",
				"oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
	}

	/**
	 * GET shows the sign-in form; POST with the account's email and password allows the request
	 * token and redirects to its callback with a verifier.
	 */
	private void authorize(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			q.putAll(query(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
		}
		String token = q.get("oauth_token");
		if (token == null || !requestTokens.containsKey(token)) {
			send(ex, 400, "text/plain", "unknown request token");
			return;
		}
		if ("POST".equals(ex.getRequestMethod())) {
			// Only the one email and password pair taken from the command line (or the defaults)
			// can allow a request token; there is no other account store.
			if (email.equals(q.get("email")) && password.equals(q.get("password"))) {
				String verifier = newToken();
				verifiers.put(token, verifier);
				String cb = callbacks.containsKey(token) ? callbacks.get(token) : "http://localhost/";
				ex.getResponseHeaders().set("Location", cb + (cb.contains("?") ? "&" : "?")
						+ "oauth_token=" + token + "&oauth_verifier=" + verifier);
				send(ex, 302, "text/plain", "");
				return;
			}
		}
		send(ex, 200, "text/html", "<html><body><form method=\"post\" action=\"/applications/authorize\">"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
				+ "<input name=\"email\"><input type=\"password\" name=\"password\">"
				+ "<input type=\"submit\" value=\"Allow\"></form></body></html>");
	}

	private void accessToken(HttpExchange ex) throws IOException {
		Map<String, String> oauth = oauthParams(ex);
		String token = oauth.get("oauth_token");
		String secret = token == null ? null : requestTokens.get(token);
		if (secret == null || !verify(ex, oauth, secret, false)) {
			send(ex, 401, "text/plain", "invalid request token or signature");
			return;
		}
		String verifier = verifiers.get(token);
		if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
			send(ex, 401, "text/plain", "request token not authorized");
			return;
		}
		requestTokens.remove(token);
		verifiers.remove(token);
		String access = newToken();
		String accessSecret = newToken();
		accessTokens.put(access, accessSecret);
		send(ex, 200, "application/x-www-form-urlencoded",
				"oauth_token=" + access + "&oauth_token_secret=" + accessSecret);
	}

	private boolean checkAccess(HttpExchange ex) throws IOException {
		Map<String, String> oauth = oauthParams(ex);
		String token = oauth.get("oauth_token");
		String secret = token == null ? null : accessTokens.get(token);
		if (secret != null && verify(ex, oauth, secret, true)) {
			return true;
		}
		send(ex, 401, "application/json", "{\"error\":1300,\"message\":\"Unauthorized\"}");
		return false;
	}

	private Map<String, String> oauthParams(HttpExchange ex) {
		Map<String, String> params = new HashMap<String, String>();
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.startsWith("OAuth ")) {
			return params;
		}
		for (String part : h.substring(6).split(",")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String value = part.substring(eq + 1).trim();
			if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
				value = value.substring(1, value.length() - 1);
			}
			params.put(part.substring(0, eq).trim(), decode(value));
		}
		return params;
	}

	/**
	 * HMAC-SHA1 over METHOD&url&params: every oauth_* parameter of the header but the signature,
	 * plus the query's parameters when withQuery is set.
	 */
	private boolean verify(HttpExchange ex, Map<String, String> oauth, String tokenSecret, boolean withQuery) {
		if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || !oauth.containsKey("oauth_signature")) {
			return false;
		}
		TreeSet<String> sorted = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			if (!e.getKey().equals("oauth_signature") && e.getValue().length() > 0) {
				sorted.add(encode(e.getKey()) + "=" + encode(e.getValue()));
			}
		}
		if (withQuery) {
			for (Map.Entry<String, String> e : query(ex.getRequestURI().getRawQuery()).entrySet()) {
				if (e.getValue().length() > 0) {
					sorted.add(encode(e.getKey()) + "=" + encode(e.getValue()));
				}
			}
		}
		// The signature base always uses the http scheme and the Host header, so a client that
		// signs an https URL never matches here.
		String url = "http://" + ex.getRequestHeaders().getFirst("Host").toLowerCase() + ex.getRequestURI().getRawPath();
		String base = encode(ex.getRequestMethod()) + "&" + encode(url) + "&" + encode(String.join("&", sorted));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return expected.equals(oauth.get("oauth_signature"));
		} catch (Exception e) {
			return false;
		}
	}

	// ---- API

	private void user(HttpExchange ex) throws IOException, JSONException {
		JSONObject storage = new JSONObject();
		storage.put("quota", quota);
		storage.put("used", sizeOf(root));
		JSONObject obj = new JSONObject();
		obj.put("id", email);
		obj.put("email", email);
		obj.put("first_name", email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')));
		obj.put("last_name", JSONObject.NULL);
		obj.put("storage", storage);
		send(ex, 200, "application/json", obj.toString());
	}

	private void rpc(HttpExchange ex) throws IOException, JSONException {
		JSONObject req = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		JSONObject params = req.optJSONObject("params");
		JSONObject reply = new JSONObject();
		reply.put("jsonrpc", "2.0");
		reply.put("id", req.opt("id"));
		String error = null;
		if ("list_objects".equals(req.optString("method")) && params != null) {
			File dir = resolve(params.optString("path", "/"));
			if (dir == null || !dir.isDirectory()) {
				error = "No such folder";
			} else {
				JSONObject result = new JSONObject();
				result.put("object", describe(dir));
				JSONArray children = new JSONArray();
				File[] files = dir.listFiles();
				int max = params.optInt("max_items", Integer.MAX_VALUE);
				for (int i = 0; files != null && i < files.length && i < max; i++) {
					children.put(describe(files[i]));
				}
				result.put("children", children);
				reply.put("result", result);
			}
		} else if ("update_objects".equals(req.optString("method")) && params != null) {
			JSONArray meta = params.optJSONArray("meta");
			JSONArray results = new JSONArray();
			for (int i = 0; meta != null && i < meta.length() && error == null; i++) {
				error = update(meta.getJSONObject(i), results);
			}
			if (error == null) {
				reply.put("result", results);
			}
		} else {
			error = "Unknown method";
		}
		if (error != null) {
			JSONObject err = new JSONObject();
			err.put("code", 1021);
			err.put("message", error);
			reply.put("error", err);
		}
		send(ex, 200, "application/json", reply.toString());
	}

	/**
	 * One update_objects entry: create (a folder), rename (also a move), copy or remove. Returns
	 * an error text, or null once done.
	 */
	private String update(JSONObject obj, JSONArray results) throws IOException, JSONException {
		String action = obj.optString("action");
		File file = resolve(obj.optString("path"));
		if (file == null || file.equals(root)) {
			return "Invalid path";
		}
		if ("create".equals(action)) {
			if (file.exists() || !(obj.optBoolean("recurse") ? file.mkdirs() : file.mkdir())) {
				return "Cannot create " + obj.optString("path");
			}
		} else if ("remove".equals(action)) {
			if (!file.exists()) {
				return "No such object";
			}
			delete(file);
		} else if ("rename".equals(action) || "copy".equals(action)) {
			File to = resolve(obj.optString("new_path"));
			if (!file.exists() || to == null || to.exists() || !to.getParentFile().isDirectory()) {
				return "Cannot " + action + " to " + obj.optString("new_path");
			}
			if ("rename".equals(action)) {
				Files.move(file.toPath(), to.toPath());
			} else {
				copy(file, to);
			}
			file = to;
		} else {
			return "Unknown action " + action;
		}
		results.put(file.exists() ? describe(file) : new JSONObject().put("path", obj.optString("path")));
		return null;
	}

	private void upload(HttpExchange ex, String folder) throws IOException, JSONException {
		File dir = resolve(folder);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (dir == null || !dir.isDirectory() || b < 0) {
			send(ex, 400, "application/json", "{\"error\":1021,\"message\":\"Bad upload\"}");
			return;
		}
		byte[] body = readAll(ex.getRequestBody());
		String mark = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] boundary = ("--" + mark).getBytes(StandardCharsets.ISO_8859_1);
		JSONArray objects = new JSONArray();
		int pos = indexOf(body, boundary, 0);
		while (pos >= 0) {
			int headStart = pos + boundary.length + 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			int next = headEnd < 0 ? -1 : indexOf(body, boundary, headEnd);
			if (next < 0) {
				break;
			}
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			int f = head.indexOf("filename=\"");
			if (f >= 0) {
				String name = new File(head.substring(f + 10, head.indexOf('"', f + 10))).getName();
				File target = new File(dir, name);
				OutputStream os = Files.newOutputStream(target.toPath());
				os.write(body, headEnd + 4, next - 2 - (headEnd + 4));
				os.close();
				objects.put(describe(target));
			}
			pos = next;
		}
		if (objects.length() == 0) {
			send(ex, 400, "application/json", "{\"error\":1021,\"message\":\"No file in upload\"}");
			return;
		}
		send(ex, 201, "application/json", new JSONObject().put("objects", objects).toString());
	}

	private void thumb(HttpExchange ex, String path) throws IOException {
		File file = resolve(path);
		BufferedImage image = file != null && file.isFile() ? ImageIO.read(file) : null;
		if (image == null) {
			send(ex, 404, "text/plain", "no thumbnail");
			return;
		}
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		int size = q.containsKey("size") ? Integer.parseInt(q.get("size")) : 256;
		float scale = Math.min(1f, (float) size / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, Math.round(image.getWidth() * scale));
		int h = Math.max(1, Math.round(image.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "png", bytes);
		send(ex, 200, "image/png", bytes.toByteArray());
	}

	/**
	 * Body {public, name, paths:["/copy/<path>"]}; the link's url serves the file.
	 */
	private void createLink(HttpExchange ex) throws IOException, JSONException {
		JSONObject req = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		JSONArray paths = req.optJSONArray("paths");
		String path = paths == null || paths.length() == 0 ? "" : paths.getString(0);
		if (path.startsWith("/copy/")) {
			path = path.substring("/copy".length());
		}
		File file = resolve(path);
		if (file == null || !file.isFile()) {
			send(ex, 400, "application/json", "{\"error\":1024,\"message\":\"No such file\"}");
			return;
		}
		String token = newToken();
		// Links are kept only in memory and are lost when the server stops. Each call to
		// rest/links makes a new token even for a path that already has one.
		links.put(token, path);
		JSONObject link = linkJson(token);
		send(ex, 200, "application/json", link.toString());
	}

	private void linkMeta(HttpExchange ex, String token) throws IOException, JSONException {
		if (!links.containsKey(token) || resolve(links.get(token)) == null || !resolve(links.get(token)).isFile()) {
			send(ex, 404, "application/json", "{\"error\":1024,\"message\":\"No such link\"}");
			return;
		}
		send(ex, 200, "application/json", linkJson(token).toString());
	}

	private JSONObject linkJson(String token) throws JSONException {
		String path = links.get(token);
		File file = resolve(path);
		// The public url is built from this server's own base URL plus /s/<token>, rather than the
		// service's share address, so it only works while this server runs on the same port.
		String url = getBaseUrl() + "/s/" + token;
		JSONObject child = new JSONObject();
		child.put("name", file.getName());
		child.put("path", path);
		child.put("size", file.length());
		child.put("token", token);
		child.put("url", url);
		JSONObject link = new JSONObject();
		link.put("id", token);
		link.put("token", token);
		link.put("public", true);
		link.put("name", file.getName());
		link.put("url", url);
		link.put("children", new JSONArray().put(child));
		return link;
	}

	// ---- helpers

	private JSONObject describe(File f) throws JSONException {
		JSONObject obj = new JSONObject();
		String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		obj.put("path", "/" + rel);
		obj.put("name", f.equals(root) ? "" : f.getName());
		obj.put("type", f.isDirectory() ? "dir" : "file");
		obj.put("size", f.isDirectory() ? 0 : f.length());
		obj.put("modified_time", f.lastModified() / 1000);
		return obj;
	}

	/**
	 * Maps an API path to a file under the folder; null for a path that leaves it.
	 */
	private File resolve(String path) {
		if (path == null) {
			return null;
		}
		File f = new File(root, path).toPath().normalize().toFile();
		return f.toPath().startsWith(root.toPath().normalize()) ? f : null;
	}

	private void sendFile(HttpExchange ex, File file) throws IOException {
		if (file == null || !file.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
		OutputStream os = ex.getResponseBody();
		Files.copy(file.toPath(), os);
		os.close();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		int n;
		while ((n = is.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		return bytes.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				q.put(decode(pair), "");
			} else {
				q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** RFC 3986 percent-encoding, as OAuth 1.0a signs. */
	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (Exception e) {
			return s;
		}
	}

	private String newToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private static long sizeOf(File f) {
		if (f.isFile()) {
			return f.length();
		}
		long total = 0;
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			total += sizeOf(files[i]);
		}
		return total;
	}

	private static void delete(File f) throws IOException {
		File[] files = f.isDirectory() ? f.listFiles() : null;
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		Files.delete(f.toPath());
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdir();
			File[] files = from.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				copy(files[i], new File(to, files[i].getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
	}
}

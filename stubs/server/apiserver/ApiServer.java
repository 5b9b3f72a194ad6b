/*
 * Stand-in for the hosting panel's JSON API (serv_api_json.php), which can't be had here.
 * It answers the actions the app sends, as JSON arrays: [0, data], or [1, "<error>"].
 *
 * Run alone: java stubs/server/apiserver/ApiServer.java PORT login:password ...
 * and point the app at http://127.0.0.1:PORT/serv_api_json.php (system property json_uri).
 * Each line typed on its standard input is a login: it adds an event to that account.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, String> salts = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, Integer> events = new ConcurrentHashMap<>();
	private final Map<String, String> gcmKeys = new ConcurrentHashMap<>();

	/** Each account is "login:password"; port 0 takes a free one. */
	public ApiServer(int port, String... accounts) throws IOException {
		for (String account : accounts) {
			int colon = account.indexOf(':');
			passwords.put(account.substring(0, colon), account.substring(colon + 1));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/serv_api_json.php", this::handle);
		http.start();
	}

	public String uri() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/serv_api_json.php";
	}

	/** Adds an event to the account and gives its number. */
	public int addEvent(String login) {
		return events.merge(login, 1, Integer::sum);
	}

	/** The push key stored for the account, or null. */
	public String gcmKey(String login) {
		return gcmKeys.get(login);
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] answer = answer(form(body)).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private String answer(Map<String, String> f) {
		String action = f.getOrDefault("_action_", "");
		String login = f.get("login");
		switch (action) {
		case "auth.start":
			if (login == null || !passwords.containsKey(login))
				return error("auth.unknown_login");
			String salt = new BigInteger(64, random).toString(16);
			salts.put(login, salt);
			return ok(quote(salt));
		case "auth.login":
			String issued = login == null ? null : salts.remove(login);
			if (issued == null || !issued.equals(f.get("salt"))
					|| !md5(passwords.get(login) + issued + "\n").equals(f.get("response")))
				return error("auth.failed");
			String token = new BigInteger(128, random).toString(16);
			tokens.put(token, login);
			return ok(quote(token));
		case "updates.last":
		case "gcmkey.set":
			String owner = tokens.get(f.getOrDefault("_token_", ""));
			if (owner == null)
				return error("auth.invalid_token");
			if (action.equals("gcmkey.set")) {
				gcmKeys.put(owner, f.getOrDefault("_key_", ""));
				return ok("\"ok\"");
			}
			Integer last = events.get(owner);
			return ok("[0, [0, \"last_id\", " + quote(last == null ? "" : last.toString()) + "]]");
		default:
			return error("unknown_action");
		}
	}

	private static String ok(String data) {
		return "[0, " + data + "]";
	}

	private static String error(String message) {
		return "[1, " + quote(message) + "]";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		String[] accounts = new String[args.length - 1];
		System.arraycopy(args, 1, accounts, 0, accounts.length);
		ApiServer server = new ApiServer(Integer.parseInt(args[0]), accounts);
		System.out.println("Serving " + server.uri());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isBlank())
				System.out.println(line.trim() + ": event " + server.addEvent(line.trim()));
		}
	}
}

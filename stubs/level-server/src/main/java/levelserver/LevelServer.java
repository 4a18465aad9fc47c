/*
 * Registers one handler per page on one HttpServer, and keeps entries only in memory for the life
 * of the process. The get pages join one list's entries under that list's lock, each entry ending
 * in a newline. The save pages answer 405 to anything but POST and 400 when level is empty,
 * solution is absent or time is not an integer; otherwise they append under the lock.
 */
package levelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the BabyGraph user level server (the four babyGraph/*.php pages the game names).
 * Keeps uploaded levels and solutions in memory and answers them back, on 127.0.0.1.
 * GET get_level.php lists "level|solution|time|uploadMillis", GET get_level_solution.php lists
 * "level|solution|time" (each text field URL-encoded, one entry a line); the save pages take a
 * form-encoded POST with level, solution and time and answer "ok".
 */
public class LevelServer {

	private final HttpServer server;
	private final List<String> levels = new ArrayList<String>();
	private final List<String> solutions = new ArrayList<String>();

	public LevelServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/babyGraph/get_level.php", ex -> answer(ex, list(levels)));
		server.createContext("/babyGraph/get_level_solution.php", ex -> answer(ex, list(solutions)));
		server.createContext("/babyGraph/save_level.php", ex -> save(ex, levels, true));
		server.createContext("/babyGraph/save_level_solution.php", ex -> save(ex, solutions, false));
	}

	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String list(List<String> entries) {
		synchronized (entries) {
			StringBuilder b = new StringBuilder();
			for (String e : entries) {
				b.append(e).append('\n');
			}
			return b.toString();
		}
	}

	private void save(HttpExchange ex, List<String> entries, boolean withUploadTime) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(405, -1);
			ex.close();
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String level = form.get("level"), solution = form.get("solution"), time = form.get("time");
		if (level == null || level.isEmpty() || solution == null || time == null || !time.matches("-?\\d+")) {
			answer(ex, 400, "error");
			return;
		}
		String entry = enc(level) + "|" + enc(solution) + "|" + time;
		if (withUploadTime) {
			entry += "|" + System.currentTimeMillis();
		}
		synchronized (entries) {
			entries.add(entry);
		}
		answer(ex, "ok");
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private void answer(HttpExchange ex, String text) throws IOException {
		answer(ex, 200, text);
	}

	private void answer(HttpExchange ex, int code, String text) throws IOException {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Starts the stand-in on 127.0.0.1, port from the first argument (default 8080). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int bound = new LevelServer(port).start();
		System.out.println("level server stand-in on http://127.0.0.1:" + bound);
	}
}

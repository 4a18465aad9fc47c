package com.badlogic.gdx.baby.level;

import com.badlogic.gdx.baby.BabyGraphConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Client for the user levels on the level server (USERLEVELS_GETPHP / USERLEVELS_SAVEPHP). The
 * server answers one level a line as "level|solution|time|uploadMillis", each text URL-encoded.
 * The system property "babygraph.levelhost" replaces the host of the URLs (e.g.
 * http://127.0.0.1:8080); without it the URLs are used as written. load() swaps in new lists, so
 * lists handed out before stay unchanged for the threads that read them; levels and upload times
 * are swapped one after the other, so BabyUserLevels reads them under its lock.
 */
public class BabyUserlevelsLoad {

	static final String HOST = "http://www.levelhost.example";

	private static BabyUserlevelsLoad instance;

	private volatile ArrayList<String> levels = new ArrayList<String>();
	private volatile ArrayList<Long> uploadTimes = new ArrayList<Long>();

	public static synchronized BabyUserlevelsLoad getInstance() {
		if (instance == null) {
			instance = new BabyUserlevelsLoad();
		}
		return instance;
	}

	public synchronized void load() throws IOException {
		ArrayList<String> newLevels = new ArrayList<String>();
		ArrayList<Long> newTimes = new ArrayList<Long>();
		for (String[] entry : get(BabyGraphConstants.USERLEVELS_GETPHP, 4)) {
			newLevels.add(entry[0]);
			newTimes.add(Long.valueOf(entry[3]));
		}
		// kept as milliseconds after the oldest upload: BabyUserLevels sorts them as float, which
		// cannot tell epoch milliseconds about two minutes apart
		long oldest = newTimes.isEmpty() ? 0 : Collections.min(newTimes);
		newTimes.replaceAll(time -> time - oldest);
		uploadTimes = newTimes;
		levels = newLevels;
	}

	public ArrayList<String> getLevels() {
		return levels;
	}

	public ArrayList<Long> getUploadTimes() {
		return uploadTimes;
	}

	public boolean save(String level, String solution, int time) {
		return post(BabyGraphConstants.USERLEVELS_SAVEPHP, level, solution, time);
	}

	static String url(String url) {
		String host = System.getProperty("babygraph.levelhost");
		if (host != null && host.length() > 0 && url.startsWith(HOST)) {
			return host + url.substring(HOST.length());
		}
		return url;
	}

	/** GET the list and split each line into its fields; lines with too few fields are skipped. */
	static ArrayList<String[]> get(String page, int fields) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url(page)).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(5000);
		ArrayList<String[]> result = new ArrayList<String[]>();
		try (InputStream in = con.getInputStream()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (String line : text.split("\n")) {
				String[] entry = line.trim().split("\\|");
				if (entry.length >= fields) {
					for (int i = 0; i < entry.length; i++) {
						entry[i] = URLDecoder.decode(entry[i], StandardCharsets.UTF_8);
					}
					result.add(entry);
				}
			}
		} finally {
			con.disconnect();
		}
		return result;
	}

	/** POST level, solution and time as a form; true when the server answers "ok". */
	static boolean post(String page, String level, String solution, int time) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url(page)).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String body = "level=" + URLEncoder.encode(level, StandardCharsets.UTF_8) + "&solution="
					+ URLEncoder.encode(solution, StandardCharsets.UTF_8) + "&time=" + time;
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = con.getInputStream()) {
				return con.getResponseCode() == 200
						&& new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().equals("ok");
			} finally {
				con.disconnect();
			}
		} catch (IOException ex) {
			return false;
		}
	}
}

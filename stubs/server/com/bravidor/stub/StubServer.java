/*
 * Stand-in, on this machine, for the servers the program talks to (test sources; started by the
 * tests and the start). One HTTP server on port 80 and one HTTPS server on port 443 do their work:
 * - the online parameter service behind com.umeng.onlineconfig.OnlineConfigAgent: GET /onlineconfig
 *   answers the parameters of data/online-config.json, every value as a string (nested JSON as
 *   its text); start() points the agent's system property "onlineconfig.url" here;
 * - the speed-test hosts: any other GET is a download whose body lasts the whole stage (generated
 *   bytes, streamed), any other POST an upload whose whole body is read; port 80 also answers
 *   the latency probe's TCP connect, and the ping hosts are this machine's addresses;
 * - www.speedtest.net: the server list /speedtest-servers.php from data/servers.tsv, and the
 *   client config /speedtest-config.php placing the caller's address by data/clients.tsv;
 * - the rank API: POST /rank/ stores the result and answers appinst_id, record_id and broke
 *   (the share in percent of the stored results this one beats);
 * - the map's rank records, https://api.speedrank.example/speedtest/rank/: the stored results
 *   nearest the posted "location", over HTTPS with a key and certificate made for the run by keytool
 *   (target/stub/server.p12); the run trusts it through a trust store written for the run
 *   (target/stub/truststore.p12: the JDK's cacerts plus that certificate), set as
 *   javax.net.ssl.trustStore and installed as the default SSLContext and HttpsURLConnection
 *   socket factory;
 * - the reverse geocoder of maps.google.com, /maps/api/geocode/json?latlng=lat,lng: the
 *   formatted address of the nearest place of data/places.tsv.
 * Fixed host names reach 127.0.0.1 through stubs/server/hosts (-Djdk.net.hosts.file).
 */
package com.bravidor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

	/** Set once the server runs in this JVM: its base URL. */
	public static final String BASE_URL_PROPERTY = "stub.server.url";
	public static final String BASE_URL = "http://127.0.0.1";

	/** Length of a download body: more than 4 connections read on loopback in a whole stage. */
	static final long DOWNLOAD_LENGTH = 100L << 30;
	/** The map's records are at most this many stored results, nearest the posted location first. */
	static final int RECORDS_LIMIT = 50;

	private static final char[] PASSWORD = "changeit".toCharArray();

	private static final List<Result> results = new ArrayList<Result>();
	private static final Map<String, Integer> installs = new HashMap<String, Integer>();

	private StubServer() {
	}

	/** A stored rank result. */
	static final class Result {
		int id;
		double lat = Double.NaN, lon = Double.NaN;
		double speed;
		String carrier;
		long time;
	}

	/**
	 * Starts the servers once per JVM (later calls, also from another Robolectric sandbox, return
	 * at once) and returns the base URL.
	 */
	public static synchronized String start() throws Exception {
		String running = System.getProperty(BASE_URL_PROPERTY);
		if (running != null) {
			return running;
		}
		File work = new File("target/stub");
		work.mkdirs();
		SSLContext serverContext = makeCertificateAndTrustIt(work);

		HttpServer http = HttpServer.create(new InetSocketAddress(80), 100);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 100);
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", handler(StubServer::speedTest));
			server.createContext("/onlineconfig", handler(StubServer::onlineConfig));
			server.createContext("/speedtest-servers.php", handler(StubServer::serverList));
			server.createContext("/speedtest-config.php", handler(StubServer::clientConfig));
			server.createContext("/rank/", handler(StubServer::rank));
			server.createContext("/speedtest/rank/", handler(StubServer::records));
			server.createContext("/maps/api/geocode/json", handler(StubServer::geocode));
			server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}
			}));
			server.start();
		}
		System.setProperty(OnlineConfigAgent.URL_PROPERTY, BASE_URL + "/onlineconfig");
		System.setProperty(BASE_URL_PROPERTY, BASE_URL);
		return BASE_URL;
	}

	/** The base URL once started, else null. */
	public static String baseUrl() {
		return System.getProperty(BASE_URL_PROPERTY);
	}

	// ---- HTTPS: a key and certificate made for the run, and the run's trust in it ----

	private static SSLContext makeCertificateAndTrustIt(File work) throws Exception {
		File keyFile = new File(work, "server.p12");
		keyFile.delete();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
				"-dname", "CN=api.speedrank.example",
				"-ext", "SAN=dns:api.speedrank.example,dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keyFile.getPath(),
				"-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
				.redirectErrorStream(true).redirectOutput(new File(work, "keytool.log")).start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed, see " + new File(work, "keytool.log"));
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyFile);
		try {
			keys.load(in, PASSWORD);
		} finally {
			in.close();
		}
		Certificate certificate = keys.getCertificate("stub");

		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
		in = cacerts.exists() ? new FileInputStream(cacerts) : null;
		try {
			trust.load(in, PASSWORD);
		} finally {
			if (in != null) {
				in.close();
			}
		}
		trust.setCertificateEntry("stub-server", certificate);
		File trustFile = new File(work, "truststore.p12");
		OutputStream out = new FileOutputStream(trustFile);
		try {
			trust.store(out, PASSWORD);
		} finally {
			out.close();
		}
		System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(client);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		return server;
	}

	// ---- handlers ----

	interface Work {
		void handle(HttpExchange exchange) throws Exception;
	}

	/** Runs the work; a failure answers 500 and never leaves the handler thread. */
	private static HttpHandler handler(final Work work) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				try {
					work.handle(exchange);
				} catch (Throwable t) {
					try {
						if (exchange.getResponseCode() == -1) {
							send(exchange, 500, "text/plain", String.valueOf(t));
						}
					} catch (Throwable ignored) {
						// the client has gone
					}
				} finally {
					exchange.close();
				}
			}
		};
	}

	/** Downloads (GET) and uploads (POST) of the speed test, on any path no other work claims. */
	static void speedTest(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		if ("POST".equals(method) || "PUT".equals(method)) {
			long size = readBody(exchange.getRequestBody(), null);
			send(exchange, 200, "text/plain", "size=" + size);
		} else {
			byte[] block = new byte[64 * 1024];
			new Random().nextBytes(block);
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, DOWNLOAD_LENGTH);
			OutputStream out = exchange.getResponseBody();
			// Ends when the body is complete or the reader hangs up (the write then fails).
			for (long left = DOWNLOAD_LENGTH; left > 0; left -= block.length) {
				out.write(block, 0, (int) Math.min(block.length, left));
			}
		}
	}

	static void onlineConfig(HttpExchange exchange) throws Exception {
		readBody(exchange.getRequestBody(), null);
		JSONObject data = new JSONObject(new String(Files.readAllBytes(
				new File(dataDir(), "online-config.json").toPath()), StandardCharsets.UTF_8));
		JSONObject params = new JSONObject();
		for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
			String key = keys.next();
			params.put(key, data.get(key).toString());
		}
		send(exchange, 200, "application/json", params.toString());
	}

	static void serverList(HttpExchange exchange) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n<servers>\n");
		for (String[] s : table("servers.tsv")) {
			// columns: id, host, lat, lon, name, country, cc, sponsor
			xml.append("<server url=\"").append(attr("http://" + s[1] + "/speedtest/upload.php"))
					.append("\" lat=\"").append(attr(s[2])).append("\" lon=\"").append(attr(s[3]))
					.append("\" name=\"").append(attr(s[4])).append("\" country=\"").append(attr(s[5]))
					.append("\" cc=\"").append(attr(s[6])).append("\" sponsor=\"").append(attr(s[7]))
					.append("\" id=\"").append(attr(s[0])).append("\" host=\"").append(attr(s[1]))
					.append("\" />\n");
		}
		xml.append("</servers>\n</settings>\n");
		send(exchange, 200, "text/xml; charset=UTF-8", xml.toString());
	}

	static void clientConfig(HttpExchange exchange) throws IOException {
		String ip = callerAddress(exchange);
		String[] client = clientRow(ip);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n<client ip=\"" + attr(ip)
				+ "\" lat=\"" + attr(client[1]) + "\" lon=\"" + attr(client[2]) + "\" isp=\"" + attr(client[3])
				+ "\" />\n</settings>\n";
		send(exchange, 200, "text/xml; charset=UTF-8", xml);
	}

	static void rank(HttpExchange exchange) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		readBody(exchange.getRequestBody(), body);
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", "POST a result");
			return;
		}
		JSONObject posted = new JSONObject(body.toString("UTF-8"));
		Result result = new Result();
		result.speed = posted.optDouble("speed", 0);
		JSONArray location = posted.optJSONArray("location");
		if (location != null && location.length() == 2) {
			result.lat = location.getDouble(0);
			result.lon = location.getDouble(1);
		}
		result.carrier = carrier(posted.optString("imsi"), callerAddress(exchange));
		result.time = System.currentTimeMillis();
		JSONObject answer = new JSONObject();
		synchronized (results) {
			String install = posted.optString("app_uuid");
			Integer installId = installs.get(install);
			if (installId == null) {
				installId = installs.size() + 1;
				installs.put(install, installId);
			}
			result.id = results.size() + 1;
			results.add(result);
			int beaten = 0;
			for (Result other : results) {
				if (other.speed < result.speed) {
					beaten++;
				}
			}
			answer.put("appinst_id", installId.intValue());
			answer.put("record_id", result.id);
			answer.put("broke", beaten * 100 / results.size());
		}
		send(exchange, 200, "application/json", answer.toString());
	}

	static void records(HttpExchange exchange) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		readBody(exchange.getRequestBody(), body);
		double[] at = postedLocation(body.toString("UTF-8"));
		if (at == null) {
			send(exchange, 400, "application/json", "{\"error\":\"location (lat,lng) required\"}");
			return;
		}
		final Map<Result, Double> distances = new HashMap<Result, Double>();
		synchronized (results) {
			for (Result r : results) {
				if (!Double.isNaN(r.lat)) {
					distances.put(r, distanceKm(at[0], at[1], r.lat, r.lon));
				}
			}
		}
		List<Result> near = new ArrayList<Result>(distances.keySet());
		Collections.sort(near, new Comparator<Result>() {
			@Override
			public int compare(Result a, Result b) {
				return Double.compare(distances.get(a), distances.get(b));
			}
		});
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONArray records = new JSONArray();
		for (Result r : near.subList(0, Math.min(RECORDS_LIMIT, near.size()))) {
			JSONObject record = new JSONObject();
			record.put("location", r.lat + "," + r.lon);
			record.put("networking", r.carrier);
			record.put("speed", r.speed);
			record.put("datetime", format.format(new Date(r.time)));
			records.put(record);
		}
		send(exchange, 200, "application/json", new JSONObject().put("records", records).toString());
	}

	static void geocode(HttpExchange exchange) throws Exception {
		readBody(exchange.getRequestBody(), null);
		String latlng = query(exchange).get("latlng");
		double[] at = latlng == null ? null : parseLatLng(latlng);
		JSONObject answer = new JSONObject();
		JSONArray found = new JSONArray();
		String[] nearest = null;
		double best = Double.MAX_VALUE;
		if (at != null) {
			for (String[] place : table("places.tsv")) {
				// columns: name, lat, lon, formatted_address
				double d = distanceKm(at[0], at[1], Double.parseDouble(place[1]), Double.parseDouble(place[2]));
				if (d < best) {
					best = d;
					nearest = place;
				}
			}
		}
		if (nearest != null) {
			found.put(new JSONObject().put("formatted_address", nearest[3]));
		}
		answer.put("status", at == null ? "INVALID_REQUEST" : nearest == null ? "ZERO_RESULTS" : "OK");
		answer.put("results", found);
		send(exchange, 200, "application/json; charset=UTF-8", answer.toString());
	}

	// ---- data ----

	static File dataDir() {
		String hosts = System.getProperty("jdk.net.hosts.file");
		File dir = hosts != null ? new File(hosts).getAbsoluteFile().getParentFile() : new File("stubs/server");
		return new File(dir, "data");
	}

	/** The rows of a tab-separated data file, without blank and '#' lines. */
	static List<String[]> table(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dataDir(), name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	/** The place of data/places.tsv named so: {lat, lon}. */
	public static double[] place(String name) throws IOException {
		for (String[] place : table("places.tsv")) {
			if (place[0].equals(name)) {
				return new double[] {Double.parseDouble(place[1]), Double.parseDouble(place[2])};
			}
		}
		throw new IllegalArgumentException("no place " + name + " in " + new File(dataDir(), "places.tsv"));
	}

	/** The row of data/clients.tsv for an address: prefix, lat, lon, isp, carrier. */
	static String[] clientRow(String ip) throws IOException {
		for (String[] row : table("clients.tsv")) {
			if (row[0].equals("*") || ip.startsWith(row[0])) {
				return row;
			}
		}
		return new String[] {ip, "", "", "", ""};
	}

	/** cm, cu or ct: by the IMSI's network code when it is a mainland one, else by the caller's address. */
	static String carrier(String imsi, String ip) throws IOException {
		if (imsi != null && imsi.startsWith("460") && imsi.length() >= 5) {
			String mnc = imsi.substring(3, 5);
			if ("00 02 04 07 08".contains(mnc)) {
				return "cm";
			} else if ("01 06 09".contains(mnc)) {
				return "cu";
			} else if ("03 05 11".contains(mnc)) {
				return "ct";
			}
		}
		return clientRow(ip)[4];
	}

	// ---- helpers ----

	/** The posted location: JSON {"location": [lat, lng]} or {"location": "lat,lng"}, or a form location=lat,lng. */
	static double[] postedLocation(String body) throws Exception {
		String text = body.trim();
		if (text.startsWith("{")) {
			JSONObject json = new JSONObject(text);
			JSONArray array = json.optJSONArray("location");
			if (array != null && array.length() == 2) {
				return new double[] {array.getDouble(0), array.getDouble(1)};
			}
			return parseLatLng(json.optString("location"));
		}
		return parseLatLng(form(text).get("location"));
	}

	static double[] parseLatLng(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(",");
		try {
			return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static Map<String, String> query(HttpExchange exchange) throws IOException {
		String raw = exchange.getRequestURI().getRawQuery();
		return form(raw == null ? "" : raw);
	}

	static Map<String, String> form(String text) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	static String callerAddress(HttpExchange exchange) {
		return exchange.getRemoteAddress().getAddress().getHostAddress();
	}

	/** Reads a whole body, keeping it in keep when given; returns its length. */
	static long readBody(InputStream in, OutputStream keep) throws IOException {
		byte[] buf = new byte[64 * 1024];
		long total = 0;
		for (int n; (n = in.read(buf)) != -1; ) {
			total += n;
			if (keep != null) {
				keep.write(buf, 0, n);
			}
		}
		return total;
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	static String attr(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}

// Replacement server (test code): one HTTPS server on port 443 of this machine standing in for the hosts the app calls, dispatching by the Host header.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ReplacementServer {
	private static ReplacementServer running;

	public Store store;
	public Strava strava;
	public SportTracks sportTracks;
	private final HttpsServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<String, HttpHandler>();

	public static synchronized ReplacementServer start(File dataDir, File keyStore, char[] password) throws IOException, GeneralSecurityException {
		if (running == null) {
			running = new ReplacementServer(keyStore, password);
		}
		running.load(dataDir);
		return running;
	}

	public static synchronized ReplacementServer get() {
		return running;
	}

	private ReplacementServer(File keyStore, char[] password) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStore);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// bound where stubs/hosts (-Djdk.net.hosts.file) puts the served hosts: 127.0.0.1
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("connect.garmin.com"), 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				dispatch(ex);
			}
		});
		server.start();
	}

	/** Fills the store anew from dataDir, so that each start begins from the same input. */
	private void load(File dataDir) throws IOException {
		store = new Store(dataDir);
		Garmin garmin = new Garmin(store);
		host("connect.garmin.com", garmin);
		host("sso.garmin.com", garmin);
		host("www.trainingpeaks.com", new TrainingPeaks(store, dataDir));
		strava = new Strava(store);
		host("www.strava.com", strava);
		sportTracks = new SportTracks(store);
		host("api.sporttracks.mobi", sportTracks);
		host("www.backend.example", new Backend(this));
	}

	public void host(String name, HttpHandler handler) {
		hosts.put(name.toLowerCase(Locale.ROOT), handler);
	}

	public void stop() {
		synchronized (ReplacementServer.class) {
			server.stop(0);
			executor.shutdownNow();
			if (running == this) {
				running = null;
			}
		}
	}

	private void dispatch(HttpExchange ex) throws IOException {
		try {
			HttpHandler h = hosts.get(host(ex));
			if (h == null) {
				send(ex, 404, "text/plain", "unknown host");
			} else {
				h.handle(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	public static String host(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		h = h == null ? "" : h.toLowerCase(Locale.ROOT);
		int colon = h.indexOf(':');
		return colon < 0 ? h : h.substring(0, colon);
	}

	public static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static Map<String, String> query(HttpExchange ex) {
		return decode(ex.getRequestURI().getRawQuery());
	}

	public static Map<String, String> form(HttpExchange ex) throws IOException {
		return decode(new String(body(ex), StandardCharsets.UTF_8));
	}

	public static Map<String, String> decode(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s != null) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					m.put(url(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : url(pair.substring(eq + 1)));
				}
			}
		}
		return m;
	}

	private static String url(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String cookie(HttpExchange ex, String name) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		for (String header : headers == null ? Collections.<String>emptyList() : headers) {
			for (String c : header.split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0 && c.substring(0, eq).trim().equals(name)) {
					return c.substring(eq + 1).trim();
				}
			}
		}
		return null;
	}

	public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static void json(HttpExchange ex, JsonElement json) throws IOException {
		send(ex, 200, "application/json", json.toString());
	}

	public static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, null, new byte[0]);
	}
}

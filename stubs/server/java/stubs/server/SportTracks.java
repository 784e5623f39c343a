// Replacement server (test code): the api.sporttracks.mobi endpoints the app calls (API v2, Bearer tokens), answered from the Store.
package stubs.server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.server.Store.Activity;

public final class SportTracks implements HttpHandler {
	static final String API = "https://api.sporttracks.mobi/api/v2/";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
	private static final double KJ = 4.184;
	/** Summary fields that an uploaded activity keeps as it was sent (with its start time). */
	private static final String[] KEPT = {"type", "total_distance", "duration", "calories", "elevation_gain",
			"elevation_loss", "avg_speed", "max_speed", "avg_heartrate", "max_heartrate", "avg_cadence", "max_cadence", "avg_power", "max_power"};
	private static final String[] STREAMS = {"elevation", "distance", "heartrate", "cadence", "power"};

	private final Store store;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> codes = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
	private final Map<Long, JsonObject> sent = new ConcurrentHashMap<Long, JsonObject>();
	/** The laps of an upload as they were sent: their speeds are answered back. */
	private final Map<Long, JsonArray> sentLaps = new ConcurrentHashMap<Long, JsonArray>();
	private final Map<Long, ZoneId> zones = new ConcurrentHashMap<Long, ZoneId>();

	public SportTracks(Store store) {
		this.store = store;
	}

	/** The sign-in service's part: the code that the authorisation page hands the redirect URL once the account's owner has signed in. */
	public String authorize() {
		String code = new BigInteger(96, random).toString(36);
		codes.add(code);
		return code;
	}

	/** Exchanges a code (once) for a token, for the backend; null for a code that was not issued. */
	public String token(String code) {
		if (code == null || !codes.remove(code)) {
			return null;
		}
		String token = new BigInteger(128, random).toString(36);
		tokens.add(token);
		return token;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		String method = ex.getRequestMethod();
		if (!path.startsWith("/api/v2/")) {
			ReplacementServer.send(ex, 404, "text/plain", "Not Found");
		} else if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
			ReplacementServer.send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
		} else if (path.equals("/api/v2/fitnessActivities") && method.equals("POST")) {
			upload(ex);
		} else if (!method.equals("GET")) {
			ReplacementServer.send(ex, 405, "text/plain", "Method Not Allowed");
		} else if (path.equals("/api/v2/fitnessActivities")) {
			ReplacementServer.json(ex, list(ReplacementServer.query(ex)));
		} else if (path.startsWith("/api/v2/fitnessActivities/") && store.activity(Garmin.id(path)) != null) {
			ReplacementServer.json(ex, detail(store.activity(Garmin.id(path))));
		} else if (path.equals("/api/v2/metrics")) {
			ReplacementServer.json(ex, metrics());
		} else {
			ReplacementServer.send(ex, 404, "text/plain", "Not Found");
		}
	}

	private JsonObject list(Map<String, String> q) {
		List<Activity> all = store.activities();
		Collections.reverse(all);
		int size = Math.max(1, Garmin.integer(q, "pageSize", 25)), page = Math.max(0, Garmin.integer(q, "page", 0));
		JsonArray items = new JsonArray();
		for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) {
			items.add(summary(all.get(i)));
		}
		JsonObject o = new JsonObject();
		o.addProperty("size", all.size());
		o.add("items", items);
		return o;
	}

	/** An uploaded activity keeps the offset that it was sent with, the others are in the account's time zone. */
	private ZoneId zone(Activity a) {
		try {
			return zones.containsKey(a.id) ? zones.get(a.id) : ZoneId.of(store.timeZone);
		} catch (RuntimeException e) {
			return ZoneOffset.UTC;
		}
	}

	private String time(Activity a, long millis) {
		return TIME.format(Instant.ofEpochMilli(millis).atZone(zone(a)));
	}

	private JsonObject summary(Activity a) {
		Tcx.Stats s = a.tcx.stats();
		JsonObject o = new JsonObject();
		o.addProperty("uri", API + "fitnessActivities/" + a.id);
		o.addProperty("name", a.name);
		o.addProperty("type", "running".equals(a.type) ? "Running" : "cycling".equals(a.type) ? "Cycling" : "Other");
		o.addProperty("start_time", time(a, s.begin));
		if (!a.location.isEmpty()) {
			o.addProperty("location_name", a.location);
		}
		if (!a.description.isEmpty()) {
			o.addProperty("notes", a.description);
		}
		put(o, "total_distance", s.distance);
		put(o, "duration", s.moving);
		put(o, "calories", s.calories * KJ);
		put(o, "elevation_gain", s.gain);
		put(o, "elevation_loss", s.loss);
		put(o, "avg_speed", s.distance / s.moving);
		put(o, "max_speed", s.maxSpeed);
		String[] names = {"heartrate", "cadence", "power"};
		double[][] values = {s.hr, s.cad, s.watts};
		for (int i = 0; i < names.length; i++) {
			if (values[i] != null) {
				put(o, "avg_" + names[i], values[i][1]);
				put(o, "max_" + names[i], values[i][2]);
			}
		}
		JsonObject kept = sent.get(a.id);
		for (Map.Entry<String, JsonElement> e : kept != null ? kept.entrySet() : new JsonObject().entrySet()) {
			o.add(e.getKey(), e.getValue());
		}
		return o;
	}

	private static void put(JsonObject o, String key, double value) {
		if (!Double.isNaN(value) && !Double.isInfinite(value)) {
			o.addProperty(key, value);
		}
	}

	private JsonObject detail(Activity a) {
		JsonObject o = summary(a);
		long begin = a.tcx.stats().begin;
		JsonArray laps = new JsonArray(), lapsSent = sentLaps.getOrDefault(a.id, new JsonArray());
		for (int i = 0; i < a.tcx.laps.size(); i++) {
			Tcx.Lap l = a.tcx.laps.get(i);
			JsonObject lap = new JsonObject();
			lap.addProperty("type", "Active".equals(l.intensity) ? "active" : "rest");
			lap.addProperty("start_time", time(a, l.start));
			put(lap, "duration", l.totalTime);
			put(lap, "distance", l.distance);
			put(lap, "calories", l.calories * KJ);
			put(lap, "avg_speed", l.distance / l.totalTime);
			if (!l.points.isEmpty()) {
				Tcx.Stats s = a.tcx.stats(i);
				put(lap, "max_speed", s.maxSpeed);
				if (s.hr != null) {
					put(lap, "avg_heartrate", s.hr[1]);
					put(lap, "max_heartrate", s.hr[2]);
				}
			}
			JsonObject sentLap = i < lapsSent.size() ? lapsSent.get(i).getAsJsonObject() : new JsonObject();
			for (String key : new String[] {"avg_speed", "max_speed"}) {
				if (sentLap.has(key)) {
					lap.add(key, sentLap.get(key));
				}
			}
			laps.add(lap);
		}
		o.add("laps", laps);
		JsonArray location = new JsonArray(), stops = new JsonArray();
		JsonArray[] streams = new JsonArray[STREAMS.length];
		Tcx.Point prev = null;
		for (Tcx.Point p : a.tcx.points()) {
			double t = (p.time - begin) / 1000.0;
			if (!Double.isNaN(p.lat)) {
				JsonArray ll = new JsonArray();
				ll.add(p.lat);
				ll.add(p.lon);
				location.add(t);
				location.add(ll);
			}
			double[] v = {p.alt, p.dist, p.hr, p.cad, p.watts};
			for (int i = 0; i < v.length; i++) {
				if (!Double.isNaN(v[i])) {
					streams[i] = streams[i] == null ? new JsonArray() : streams[i];
					streams[i].add(t);
					streams[i].add(v[i]);
				}
			}
			// a pause: where the track moved slower than Tcx.stats counts as moving
			if (prev != null && p.time > prev.time && (p.dist - prev.dist) / ((p.time - prev.time) / 1000.0) < 0.5) {
				JsonArray stop = new JsonArray();
				stop.add(time(a, prev.time));
				stop.add(time(a, p.time));
				stops.add(stop);
			}
			prev = p;
		}
		if (location.size() > 0) {
			o.add("location", location);
		}
		for (int i = 0; i < STREAMS.length; i++) {
			if (streams[i] != null) {
				o.add(STREAMS[i], streams[i]);
			}
		}
		o.add("timer_stops", stops);
		return o;
	}

	private JsonObject metrics() {
		JsonObject o = new JsonObject();
		for (JsonElement e : store.array("health")) {
			JsonObject h = e.getAsJsonObject();
			for (String key : new String[] {"weight", "bodyFat"}) {
				if (h.has(key)) {
					JsonArray entry = new JsonArray();
					entry.add(h.get("date").getAsString());
					entry.add(key.equals("bodyFat") ? h.get(key).getAsDouble() / 100 : h.get(key).getAsDouble());
					if (!o.has(key)) {
						o.add(key, new JsonArray());
					}
					o.getAsJsonArray(key).add(entry);
				}
			}
		}
		return o;
	}

	/** POST fitnessActivities: the activity in the body (summary, laps, streams with offsets in seconds) is stored; the answer names its uri. */
	private void upload(HttpExchange ex) throws IOException {
		JsonObject body;
		OffsetDateTime begin;
		Tcx tcx = new Tcx();
		try {
			body = JsonParser.parseString(new String(ReplacementServer.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
			begin = OffsetDateTime.parse(body.get("start_time").getAsString());
			long start = begin.toInstant().toEpochMilli();
			String type = body.get("type").getAsString();
			tcx.sport = type.startsWith("Running") ? "Running" : type.startsWith("Cycling") ? "Biking" : "Other";
			JsonArray laps = body.has("laps") ? body.getAsJsonArray("laps") : new JsonArray();
			for (JsonElement e : laps) {
				JsonObject l = e.getAsJsonObject();
				String lapType = l.get("type").getAsString();
				if (!lapType.equals("active") && !lapType.equals("rest")) {
					throw new IllegalArgumentException("lap type must be active or rest: " + lapType);
				}
				Tcx.Lap lap = new Tcx.Lap();
				lap.start = OffsetDateTime.parse(l.get("start_time").getAsString()).toInstant().toEpochMilli();
				lap.totalTime = l.has("duration") ? l.get("duration").getAsDouble() : Double.NaN;
				lap.distance = l.has("distance") ? l.get("distance").getAsDouble() : Double.NaN;
				lap.calories = l.has("calories") ? l.get("calories").getAsDouble() / KJ : Double.NaN;
				lap.intensity = lapType.equals("active") ? "Active" : "Resting";
				tcx.laps.add(lap);
			}
			if (tcx.laps.isEmpty()) {
				Tcx.Lap lap = new Tcx.Lap();
				lap.start = start;
				tcx.laps.add(lap);
			}
			// the streams' offsets count from the first lap's start, so that points and laps keep their places as sent
			long origin = tcx.laps.get(0).start;
			TreeMap<Double, Tcx.Point> points = new TreeMap<Double, Tcx.Point>();
			JsonArray loc = body.has("location") ? body.getAsJsonArray("location") : new JsonArray();
			for (int i = 0; i + 1 < loc.size(); i += 2) {
				Tcx.Point p = point(points, loc.get(i).getAsDouble(), origin);
				p.lat = loc.get(i + 1).getAsJsonArray().get(0).getAsDouble();
				p.lon = loc.get(i + 1).getAsJsonArray().get(1).getAsDouble();
			}
			for (String name : STREAMS) {
				JsonArray arr = body.has(name) ? body.getAsJsonArray(name) : new JsonArray();
				for (int i = 0; i + 1 < arr.size(); i += 2) {
					Tcx.Point p = point(points, arr.get(i).getAsDouble(), origin);
					double v = arr.get(i + 1).getAsDouble();
					if (name.equals("elevation")) p.alt = v;
					else if (name.equals("distance")) p.dist = v;
					else if (name.equals("heartrate")) p.hr = v;
					else if (name.equals("cadence")) p.cad = v;
					else p.watts = v;
				}
			}
			if (points.isEmpty()) {
				throw new IllegalArgumentException("activity without samples");
			}
			double dist = 0;
			for (Tcx.Point p : points.values()) {
				dist = Double.isNaN(p.dist) ? dist : p.dist;
				p.dist = dist;
				Tcx.Lap in = tcx.laps.get(0);
				for (Tcx.Lap l : tcx.laps) {
					in = l.start <= p.time ? l : in;
				}
				in.points.add(p);
			}
		} catch (RuntimeException e) {
			ReplacementServer.send(ex, 400, "application/json", "{\"error\":\"" + String.valueOf(e.getMessage()).replace('"', '\'') + "\"}");
			return;
		}
		Activity a = store.add(tcx, body.has("name") ? body.get("name").getAsString() : tcx.sport);
		a.description = body.has("notes") ? body.get("notes").getAsString() : "";
		zones.put(a.id, begin.getOffset());
		JsonObject kept = new JsonObject();
		for (String key : KEPT) {
			if (body.has(key)) {
				kept.add(key, body.get(key));
			}
		}
		kept.addProperty("start_time", TIME.format(begin));
		sent.put(a.id, kept);
		sentLaps.put(a.id, body.has("laps") ? body.getAsJsonArray("laps") : new JsonArray());
		JsonArray uris = new JsonArray();
		uris.add(API + "fitnessActivities/" + a.id);
		ReplacementServer.json(ex, Garmin.object("uris", uris));
	}

	private static Tcx.Point point(TreeMap<Double, Tcx.Point> points, double offset, long start) {
		Tcx.Point p = points.get(offset);
		if (p == null) {
			p = new Tcx.Point();
			p.time = start + Math.round(offset * 1000);
			points.put(offset, p);
		}
		return p;
	}
}

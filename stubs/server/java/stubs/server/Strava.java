// Replacement server (test code): the www.strava.com/api/v3 endpoints the app calls, answered from the Store; codes and tokens it issues.
package stubs.server;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.server.Store.Activity;
import stubs.server.Tcx.Point;

public final class Strava implements HttpHandler {
	/** How near (metres) the track must pass a segment's start and end to count as an effort. */
	private static final double NEAR = 25;

	private final Store store;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> codes = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

	public Strava(Store store) {
		this.store = store;
	}

	/** The authorisation page's part (a sign-in service, not rebuilt): the account approves the app and gets a code. */
	public String authorize() {
		String code = new BigInteger(96, random).toString(16);
		codes.add(code);
		return code;
	}

	/** Exchanges a code issued by authorize() (once) for a new token with the athlete; null for any other code. */
	public JsonObject token(String code) {
		if (code == null || !codes.remove(code)) {
			return null;
		}
		String token = new BigInteger(160, random).toString(16);
		tokens.add(token);
		String[] name = store.fullName.split(" ", 2);
		JsonObject athlete = new JsonObject();
		athlete.addProperty("id", store.userId);
		athlete.addProperty("firstname", name[0]);
		athlete.addProperty("lastname", name.length > 1 ? name[1] : "");
		JsonObject o = new JsonObject();
		o.addProperty("token_type", "Bearer");
		o.addProperty("access_token", token);
		o.add("athlete", athlete);
		return o;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), auth = ex.getRequestHeaders().getFirst("Authorization");
		// Only GET requests are answered, so any other method on an /api/v3/ path gets 404 here,
		// though the real Strava API also takes writes such as activity updates and uploads.
		if (!path.startsWith("/api/v3/") || !"GET".equals(ex.getRequestMethod())) {
			ReplacementServer.send(ex, 404, "application/json", "{\"message\":\"Record Not Found\"}");
			return;
		} else if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
			ReplacementServer.send(ex, 401, "application/json", "{\"message\":\"Authorization Error\"}");
			return;
		}
		String[] p = path.substring("/api/v3/".length()).split("/");
		JsonElement out = null;
		if (p.length == 2 && p[0].equals("athlete") && p[1].equals("activities")) {
			out = activities(ReplacementServer.query(ex));
		} else if (p.length >= 2 && p[0].equals("activities")) {
			Activity a = store.activity(Garmin.id(p[1]));
			if (a == null) {
				out = null;
			} else if (p.length == 2) {
				out = activity(a, true);
			} else if (p.length == 3 && p[2].equals("laps")) {
				out = laps(a);
			} else if (p.length == 4 && p[2].equals("streams")) {
				out = streams(a, p[3].split(","));
			}
		}
		if (out == null) {
			ReplacementServer.send(ex, 404, "application/json", "{\"message\":\"Record Not Found\"}");
		} else {
			ReplacementServer.json(ex, out);
		}
	}

	private JsonArray activities(Map<String, String> q) {
		List<Activity> list = store.activities();
		Collections.reverse(list);
		int perPage = Math.max(1, Garmin.integer(q, "per_page", 30)), page = Math.max(1, Garmin.integer(q, "page", 1));
		JsonArray out = new JsonArray();
		for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++) {
			out.add(activity(list.get(i), false));
		}
		return out;
	}

	private JsonObject activity(Activity a, boolean detail) {
		Tcx.Stats s = a.tcx.stats();
		JsonObject o = new JsonObject();
		o.addProperty("id", a.id);
		o.addProperty("name", a.name);
		// Every type other than running and cycling, pool swims included, is sent as Workout,
		// whereas the real Strava API reports its own types such as Swim.
		o.addProperty("type", "running".equals(a.type) ? "Run" : "cycling".equals(a.type) ? "Ride" : "Workout");
		o.addProperty("start_date", date(s.begin));
		summary(o, s);
		if (!a.location.isEmpty()) {
			o.addProperty("location_city", a.location);
		}
		put(o, "total_elevation_gain", s.gain);
		put(o, "elevation_loss", s.loss);
		put(o, "calories", s.calories);
		if (detail) {
			o.addProperty("description", a.description);
			o.add("segment_efforts", efforts(a));
		}
		return o;
	}

	/** The fields an activity, a lap and a segment effort share. */
	private static void summary(JsonObject o, Tcx.Stats s) {
		o.addProperty("elapsed_time", Math.round(s.duration));
		o.addProperty("moving_time", Math.round(s.moving));
		put(o, "distance", s.distance);
		put(o, "average_speed", s.distance / s.moving);
		put(o, "max_speed", s.maxSpeed);
		if (s.hr != null) {
			put(o, "average_heartrate", s.hr[1]);
			put(o, "max_heartrate", s.hr[2]);
		}
		if (s.cad != null) {
			put(o, "average_cadence", s.cad[1]);
		}
		if (s.watts != null) {
			put(o, "average_watts", s.watts[1]);
		}
	}

	private JsonArray laps(Activity a) {
		JsonArray out = new JsonArray();
		int index = 0;
		for (int i = 0; i < a.tcx.laps.size(); i++) {
			Tcx.Stats s = a.tcx.stats(i);
			JsonObject o = new JsonObject();
			o.addProperty("id", a.id * 100 + i);
			o.addProperty("name", "Lap " + (i + 1));
			o.addProperty("lap_index", i + 1);
			o.addProperty("start_date", date(s.begin));
			summary(o, s);
			o.addProperty("start_index", index);
			index += a.tcx.laps.get(i).points.size();
			o.addProperty("end_index", index - 1);
			out.add(o);
		}
		return out;
	}

	private JsonArray streams(Activity a, String[] types) {
		List<Point> pts = a.tcx.points();
		JsonArray out = new JsonArray();
		for (String type : types) {
			JsonArray data = new JsonArray();
			boolean any = false;
			for (int i = 0; i < pts.size(); i++) {
				Point p = pts.get(i), prev = pts.get(Math.max(0, i - 1));
				if (type.equals("latlng")) {
					JsonArray ll = new JsonArray();
					ll.add(p.lat);
					ll.add(p.lon);
					any |= !Double.isNaN(p.lat);
					data.add(Double.isNaN(p.lat) ? new JsonArray() : ll);
					continue;
				}
				double v = type.equals("time") ? (p.time - pts.get(0).time) / 1000.0 : type.equals("distance") ? p.dist : type.equals("altitude") ? p.alt
						: type.equals("heartrate") ? p.hr : type.equals("cadence") ? p.cad : type.equals("watts") ? p.watts
						: type.equals("velocity_smooth") ? (p.time > prev.time ? (p.dist - prev.dist) * 1000.0 / (p.time - prev.time) : 0) : Double.NaN;
				any |= !Double.isNaN(v);
				data.add(Double.isNaN(v) ? 0 : Math.round(v * 1000) / 1000.0);
			}
			if (any) {
				JsonObject o = new JsonObject();
				o.addProperty("type", type);
				o.add("data", data);
				o.addProperty("series_type", "distance");
				o.addProperty("original_size", pts.size());
				o.addProperty("resolution", "high");
				out.add(o);
			}
		}
		return out;
	}

	/** The efforts on the segments the store holds, found where the track passes a segment's start and then its end. */
	private JsonArray efforts(Activity a) {
		List<Point> pts = a.tcx.points();
		JsonArray out = new JsonArray();
		for (JsonElement e : store.array("segments")) {
			JsonObject seg = e.getAsJsonObject();
			JsonArray start = seg.getAsJsonArray("start_latlng"), end = seg.getAsJsonArray("end_latlng");
			int i = pass(pts, start, 0), j = i < 0 ? -1 : pass(pts, end, i + 1);
			if (j < 0) {
				continue;
			}
			List<Point> part = pts.subList(i, j + 1);
			Tcx.Stats s = Tcx.stats(part, null, 0);
			s.distance = pts.get(j).dist - pts.get(i).dist;
			double maxGrade = 0;
			for (int k = 1; k < part.size(); k++) {
				double d = part.get(k).dist - part.get(k - 1).dist, up = part.get(k).alt - part.get(k - 1).alt;
				maxGrade = d > 0 && !Double.isNaN(up) ? Math.max(maxGrade, up / d * 100) : maxGrade;
			}
			JsonObject segment = new JsonObject();
			segment.addProperty("id", seg.get("id").getAsLong());
			segment.addProperty("name", seg.get("name").getAsString());
			segment.addProperty("city", Store.string(seg, "city", ""));
			put(segment, "distance", s.distance);
			put(segment, "average_grade", s.alt == null ? Double.NaN : (pts.get(j).alt - pts.get(i).alt) / s.distance * 100);
			put(segment, "maximum_grade", maxGrade);
			if (s.alt != null) {
				put(segment, "elevation_low", s.alt[0]);
				put(segment, "elevation_high", s.alt[2]);
			}
			segment.add("start_latlng", start);
			segment.add("end_latlng", end);
			// The climb category is always 0 here; the real Strava API derives it from the
			// segment's climb.
			segment.addProperty("climb_category", 0);
			JsonObject o = new JsonObject();
			o.addProperty("id", a.id * 100 + out.size());
			o.addProperty("name", seg.get("name").getAsString());
			o.addProperty("start_date", date(pts.get(i).time));
			summary(o, s);
			o.addProperty("start_index", i);
			o.addProperty("end_index", j);
			o.add("segment", segment);
			out.add(o);
		}
		return out;
	}

	/** The index from which on the track comes nearest to the place, once it is within NEAR of it; -1 if it never is. */
	private static int pass(List<Point> pts, JsonArray latlng, int from) {
		double lat = latlng.get(0).getAsDouble(), lon = latlng.get(1).getAsDouble();
		int best = -1;
		double bestD = NEAR;
		for (int k = from; k < pts.size(); k++) {
			Point p = pts.get(k);
			double d = Double.isNaN(p.lat) ? Double.MAX_VALUE : Tcx.haversine(lat, lon, p.lat, p.lon);
			if (d < bestD) {
				best = k;
				bestD = d;
			} else if (best >= 0) {
				break;
			}
		}
		return best;
	}

	private static String date(long millis) {
		return Instant.ofEpochMilli(millis / 1000 * 1000).toString();
	}

	private static void put(JsonObject o, String key, double v) {
		if (!Double.isNaN(v) && !Double.isInfinite(v)) {
			o.addProperty(key, Math.round(v * 1000) / 1000.0);
		}
	}
}

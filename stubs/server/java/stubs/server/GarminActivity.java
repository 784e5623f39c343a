// Replacement server (test code): one Garmin activity's laps (TCX), metric streams, comments and likes, and its edits, answered from the Store.
package stubs.server;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import stubs.server.Store.Activity;

/**
 * Serves the per-activity /proxy/ paths that Garmin.proxy tries before its own: TCX laps built
 * from the Store's track points, metric and swim-length rows, and the comment and like lists. It
 * applies comments, likes and name, type and event-type edits directly to the Store's objects, so
 * later reads see them. handle returns false for any other path, and any lookup that finds nothing
 * answers 404.
 */
final class GarminActivity {
	private final Store store;

	GarminActivity(Store store) {
		this.store = store;
	}

	/** Answers p (the path after /proxy/) if it is one of these endpoints; false leaves it to Garmin. */
	boolean handle(HttpExchange ex, String p, boolean get, Map<String, String> q) throws IOException {
		String[] s = p.split("/");
		long id = Garmin.id(p);
		JsonElement out;
		if (get && p.startsWith("activity-service-1.2/tcx/activity/")) {
			Activity a = store.activity(id);
			if (a != null) {
				ReplacementServer.send(ex, 200, "application/vnd.garmin.tcx+xml", tcx(a));
				return true;
			}
			out = null;
		} else if (get && s.length == 4 && p.startsWith("activity-service/activity/") && s[3].equals("details")) {
			Activity a = store.activity(Long.parseLong(s[2]));
			out = a == null ? null : details(a, Garmin.integer(q, "maxChartSize", 10000));
		} else if (get && p.startsWith("activity-service-1.3/json/swimDetails/")) {
			Activity a = store.activity(id);
			out = a == null || a.swim == null ? null : Garmin.object("com.garmin.activity.details.json.ActivityDetails", swimDetails(a));
		} else if (get && p.startsWith("activitylist-service/activities/commentsById/")) {
			Activity a = store.activity(Garmin.integer(q, "id", -1));
			out = a == null || !store.displayName.equals(s[3]) ? null : comments(a);
		} else if (!get && p.startsWith("comment-service/comment/")) {
			out = comment(s[2], id, JsonParser.parseString(body(ex)));
		} else if (!get && p.startsWith("activity-service-1.2/json/") && s.length == 4) {
			Activity a = store.activity(id);
			String v = ReplacementServer.form(ex).get("value");
			out = a == null || v == null || v.isEmpty() ? null : edit(a, s[2], v);
		} else {
			return false;
		}
		if (out == null) {
			ReplacementServer.send(ex, 404, "text/plain", "Not Found");
		} else {
			ReplacementServer.json(ex, out);
		}
		return true;
	}

	private static String body(HttpExchange ex) throws IOException {
		String b = new String(ReplacementServer.body(ex), "UTF-8");
		return b.isEmpty() ? "{}" : b;
	}

	private static String tcx(Activity a) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\""
				+ " xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">\n<Activities><Activity Sport=\"" + a.tcx.sport + "\"><Id>"
				+ Instant.ofEpochMilli(a.tcx.laps.get(0).start) + "</Id>\n");
		String cad = "running".equals(a.type) ? "Run" : "Bike";
		for (int i = 0; i < a.tcx.laps.size(); i++) {
			Tcx.Lap l = a.tcx.laps.get(i);
			if (l.points.isEmpty()) {
				continue;
			}
			Tcx.Stats st = a.tcx.stats(i);
			b.append("<Lap StartTime=\"").append(Instant.ofEpochMilli(st.begin).toString().replaceAll(":(\\d\\d)Z$", ":$1.000Z")).append("\">");
			b.append("<TotalTimeSeconds>").append(Double.isNaN(l.totalTime) ? st.duration : l.totalTime).append("</TotalTimeSeconds>");
			b.append("<DistanceMeters>").append(Double.isNaN(l.distance) ? st.distance : l.distance).append("</DistanceMeters>");
			b.append("<MaximumSpeed>").append(Double.isNaN(st.maxSpeed) ? 0 : st.maxSpeed).append("</MaximumSpeed>");
			b.append("<Calories>").append(Double.isNaN(l.calories) ? 0 : (long) l.calories).append("</Calories>");
			if (st.hr != null) {
				b.append("<AverageHeartRateBpm><Value>").append(Math.round(st.hr[1])).append("</Value></AverageHeartRateBpm>");
				b.append("<MaximumHeartRateBpm><Value>").append(Math.round(st.hr[2])).append("</Value></MaximumHeartRateBpm>");
			}
			b.append("<Intensity>Active</Intensity><TriggerMethod>Manual</TriggerMethod><Extensions><ns3:LX>");
			b.append("<ns3:AvgSpeed>").append(st.distance / st.duration).append("</ns3:AvgSpeed>");
			if (st.cad != null) {
				b.append("<ns3:Avg" + cad + "Cadence>").append(Math.round(st.cad[1])).append("</ns3:Avg" + cad + "Cadence>");
				b.append("<ns3:Max" + cad + "Cadence>").append(Math.round(st.cad[2])).append("</ns3:Max" + cad + "Cadence>");
			}
			if (st.watts != null) {
				b.append("<ns3:AvgWatts>").append(Math.round(st.watts[1])).append("</ns3:AvgWatts><ns3:MaxWatts>").append(Math.round(st.watts[2])).append("</ns3:MaxWatts>");
			}
			b.append("</ns3:LX></Extensions></Lap>\n");
		}
		return b.append("</Activity></Activities></TrainingCenterDatabase>\n").toString();
	}

	/** The metric streams, one row per track point (every n-th one beyond maxChartSize): only the channels that the points hold. */
	private static JsonObject details(Activity a, int max) {
		List<Tcx.Point> pts = a.tcx.points();
		String cad = "running".equals(a.type) ? "directRunCadence" : "directBikeCadence";
		String[][] channels = {{"sumElapsedDuration", "second"}, {"sumDistance", "meter"}, {"directLatitude", "dd"}, {"directLongitude", "dd"}, {"directElevation", "meter"},
				{"directHeartRate", "bpm"}, {"directSpeed", "mps"}, {cad, "running".equals(a.type) ? "stepsPerMinute" : "rpm"}, {"directPower", "watt"},
				{"directDoubleCadence", "stepsPerMinute"}, {"directVerticalOscillation", "centimeter"}, {"directGroundContactTime", "ms"}};
		double[][] rows = new double[pts.size()][];
		Tcx.Point prev = null;
		for (int i = 0; i < pts.size(); i++) {
			Tcx.Point p = pts.get(i);
			double dt = prev == null ? 0 : (p.time - prev.time) / 1000.0;
			double speed = dt > 0 ? (p.dist - prev.dist) / dt : prev == null ? 0 : Double.NaN;
			// a point with running dynamics also counts both feet's steps: double cadence
			double steps = Double.isNaN(p.vo) && Double.isNaN(p.gct) ? Double.NaN : 2 * p.cad;
			rows[i] = new double[] {(p.time - pts.get(0).time) / 1000.0, p.dist, p.lat, p.lon, p.alt, p.hr, speed, p.cad, p.watts, steps, p.vo, p.gct};
			prev = p;
		}
		JsonArray descriptors = new JsonArray(), metrics = new JsonArray();
		boolean[] used = new boolean[channels.length];
		for (int c = 0; c < channels.length; c++) {
			for (double[] r : rows) {
				used[c] |= !Double.isNaN(r[c]);
			}
			if (used[c]) {
				JsonObject d = new JsonObject(), unit = new JsonObject();
				d.addProperty("metricsIndex", descriptors.size());
				d.addProperty("key", channels[c][0]);
				unit.addProperty("id", c);
				unit.addProperty("key", channels[c][1]);
				unit.addProperty("factor", 1.0);
				d.add("unit", unit);
				descriptors.add(d);
			}
		}
		int step = Math.max(1, (rows.length + Math.max(1, max) - 1) / Math.max(1, max));
		for (int i = 0; i < rows.length; i += step) {
			JsonArray m = new JsonArray();
			for (int c = 0; c < channels.length; c++) {
				if (used[c]) {
					m.add(Double.isNaN(rows[i][c]) ? null : rows[i][c]);
				}
			}
			metrics.add(Garmin.object("metrics", m));
		}
		JsonObject o = new JsonObject();
		o.addProperty("activityId", a.id);
		o.addProperty("measurementCount", descriptors.size());
		o.addProperty("metricsCount", metrics.size());
		o.add("metricDescriptors", descriptors);
		o.add("activityDetailMetrics", metrics);
		return o;
	}

	/** The summary of a pool swim, added to its activity record. */
	void swimSummary(Activity a, JsonObject o, JsonObject sum) {
		o.addProperty("garminSwimAlgorithm", true);
		JsonArray lengths = a.swim.getAsJsonArray("lengths");
		double strokes = 0, swolf = 0, minStrokes = Double.MAX_VALUE, minSwolf = Double.MAX_VALUE;
		int active = 0;
		for (JsonElement l : lengths) {
			double t = l.getAsJsonArray().get(0).getAsDouble(), n = l.getAsJsonArray().get(1).getAsDouble();
			if (n > 0) {
				active++;
				strokes += n;
				swolf += t + n;
				minStrokes = Math.min(minStrokes, n);
				minSwolf = Math.min(minSwolf, t + n);
			}
		}
		double[] v = {lengths.size(), active, a.swim.get("poolLength").getAsDouble(), strokes, strokes / active, swolf / active, minStrokes, minSwolf};
		String[] keys = {"SumNumLengths", "SumNumActiveLengths", "SumPoolLength", "SumStrokes", "WeightedMeanStrokes", "WeightedMeanSwolf", "MinStrokes", "MinSwolf"};
		for (int i = 0; i < keys.length; i++) {
			JsonObject value = new JsonObject();
			value.addProperty("value", v[i]);
			value.addProperty("uom", i == 2 ? "meter" : "dimensionless");
			sum.add(keys[i], value);
		}
	}

	/** One row per length: its start, time, distance, speed, pace, strokes and swolf (no strokes: a rest). */
	private static JsonObject swimDetails(Activity a) {
		String[][] keys = {{"beginTimestamp", "gmt"}, {"sumDuration", "second"}, {"sumDistance", "meter"}, {"directSpeed", "kph"}, {"weightedMeanSpeed", "kph"},
				{"weightedMeanPace", "min100m"}, {"sumStrokes", "dimensionless"}, {"weightedMeanSwolf", "dimensionless"}, {"directActive", "dimensionless"}};
		JsonArray measurements = new JsonArray(), metrics = new JsonArray();
		for (int i = 0; i < keys.length; i++) {
			JsonObject m = new JsonObject();
			m.addProperty("key", keys[i][0]);
			m.addProperty("metricsIndex", i);
			m.addProperty("unit", keys[i][1]);
			measurements.add(m);
		}
		double pool = a.swim.get("poolLength").getAsDouble();
		long start = a.tcx.laps.get(0).start;
		for (JsonElement l : a.swim.getAsJsonArray("lengths")) {
			double t = l.getAsJsonArray().get(0).getAsDouble(), n = l.getAsJsonArray().get(1).getAsDouble(), kph = n > 0 ? pool / t * 3.6 : 0;
			JsonArray m = new JsonArray();
			m.add(Double.toString(start));
			for (double v : new double[] {t, n > 0 ? pool : 0, kph, kph, kph > 0 ? 6 / kph : 0, n, n > 0 ? t + n : 0, n > 0 ? 1 : 0}) {
				m.add(v);
			}
			metrics.add(Garmin.object("metrics", m));
			start += (long) (t * 1000);
		}
		JsonObject o = new JsonObject();
		o.addProperty("isDetailsAvailable", true);
		o.addProperty("measurementCount", measurements.size());
		o.addProperty("metricsCount", metrics.size());
		o.add("measurements", measurements);
		o.add("metrics", metrics);
		return o;
	}

	private JsonObject comments(Activity a) {
		JsonArray list = new JsonArray();
		for (JsonObject c : store.comments(a)) {
			list.add(comment(c));
		}
		JsonObject o = new JsonObject();
		o.addProperty("ownerDisplayName", a.owner == null ? store.displayName : a.owner);
		o.addProperty("numberOfActivityLikes", a.likes.size());
		JsonArray names = new JsonArray();
		for (String n : a.likes) {
			names.add(n);
		}
		o.add("activityLikeDisplayNames", names);
		o.addProperty("likedByUser", a.likes.contains(store.displayName));
		o.add("comments", list);
		return o;
	}

	private JsonObject comment(JsonObject c) {
		JsonObject o = new JsonObject();
		JsonArray likes = c.getAsJsonArray("likes");
		o.addProperty("activityCommentPk", c.get("id").getAsLong());
		o.addProperty("authorDisplayName", c.get("author").getAsString());
		o.addProperty("authorSocProfilePk", c.get("authorId").getAsLong());
		o.addProperty("authorImageUrl", Garmin.imageUrl(c.get("author").getAsString()));
		o.addProperty("lastUpdatedDate", c.get("time").getAsLong());
		o.addProperty("body", c.get("body").getAsString());
		o.addProperty("activityCommentLikeCount", likes.size());
		o.add("activityCommentLikeDisplayNames", likes);
		o.addProperty("activityCommentLikedByUser", likes.contains(new JsonPrimitive(store.displayName)));
		return o;
	}

	/** comment-service: the signed-in user comments, likes and unlikes (the path ends in the owner's name or in the id). */
	private JsonElement comment(String op, long id, JsonElement body) {
		JsonObject in = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
		Activity a = store.activity(in.has("activityId") ? in.get("activityId").getAsLong() : id);
		if (op.equals("addActivityComment") && a != null && in.has("body")) {
			return comment(store.addComment(a, store.displayName, store.userId, in.get("body").getAsString()));
		} else if ((op.equals("addActivityLike") || op.equals("removeActivityLike")) && a != null) {
			if (op.startsWith("add")) {
				a.likes.add(store.displayName);
			} else {
				a.likes.remove(store.displayName);
			}
			return comments(a);
		}
		JsonObject c = store.comment(in.has("activityCommentPk") ? in.get("activityCommentPk").getAsLong() : id);
		if (c == null || !op.endsWith("ActivityCommentLike")) {
			return null;
		}
		c.getAsJsonArray("likes").remove(new JsonPrimitive(store.displayName));
		if (op.startsWith("add")) {
			c.getAsJsonArray("likes").add(store.displayName);
		}
		return comment(c);
	}

	/** activity-service-1.2/json/name|type|event_type: the new value replaces the old one. */
	private JsonElement edit(Activity a, String field, String v) {
		if (field.equals("name")) {
			a.name = v;
		} else if (field.equals("type")) {
			a.subtype = v;
			a.type = v.contains("running") ? "running" : v.matches(".*(cycl|bik).*") ? "cycling" : v;
		} else if (field.equals("event_type")) {
			a.eventType = v.toLowerCase(Locale.ROOT);
		} else {
			return null;
		}
		return Garmin.object("value", new JsonPrimitive(v));
	}
}

// Replacement server (test code): connect.garmin.com's goal-service and workout-service, and the FIT weight-scale upload that adds a health record.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.WeightScaleMesg;
import com.garmin.fit.WeightScaleMesgListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import stubs.server.Store.Activity;

/**
 * Answers goal and workout requests and weight-scale FIT uploads from the shared Store, so it
 * serves whatever the test data holds rather than data recorded by devices. Goal progress is
 * recomputed on every request from the stored activities whose start day falls inside the goal's
 * range, and goal dates may be given as a number of days from today. Workouts are returned as one
 * flat list, with each repeat's steps placed after it and pointing back to its group. A decoded
 * upload replaces any health record of the same day, under the Store's lock.
 */
final class GarminFitness {
	private final Store store;
	private final AtomicLong uploadIds = new AtomicLong(300000001L);

	GarminFitness(Store store) {
		this.store = store;
	}

	/** A date of the data: yyyy-MM-dd, or a number of days from today (the machine's, as the app counts). */
	private LocalDate date(JsonElement e) {
		return e.getAsJsonPrimitive().isNumber() ? LocalDate.now().plusDays(e.getAsLong()) : LocalDate.parse(e.getAsString());
	}

	/** GET goal-service-1.1 and workout-service-1.0; null when the path names nothing held. */
	JsonElement get(String p, Map<String, String> q) {
		if (p.equals("goal-service-1.1/json/goals/") || p.equals("goal-service-1.1/json/goals")) {
			return goals("active".equals(q.get("status")));
		} else if (p.equals("workout-service-1.0/json/workouts")) {
			JsonArray list = new JsonArray();
			for (JsonElement w : store.array("workouts")) {
				list.add(workout(w.getAsJsonObject()));
			}
			return Garmin.object("com.garmin.connect.workout.json.UserWorkoutsJson", Garmin.object("userWorkouts", list));
		} else if (p.startsWith("workout-service-1.0/json/workout/")) {
			JsonObject w = Garmin.byId(store.array("workouts"), Garmin.id(p));
			return w == null ? null : Garmin.object("com.garmin.connect.workout.json.UserWorkoutJson", workout(w));
		}
		return null;
	}

	private JsonObject goals(boolean active) {
		LocalDate today = LocalDate.now();
		JsonArray list = new JsonArray();
		for (JsonElement e : store.array("goals")) {
			JsonObject g = e.getAsJsonObject(), o = new JsonObject();
			LocalDate start = date(g.get("startDate")), end = date(g.get("endDate"));
			if (!end.isBefore(today) != active) {
				continue;
			}
			String type = g.get("type").getAsString(), activityType = g.get("activityType").getAsString();
			double target = g.get("target").getAsDouble(), amount = 0;
			for (Activity a : store.activities()) {
				LocalDate day = Instant.ofEpochMilli(a.tcx.stats().begin).atZone(store.zone()).toLocalDate();
				if (!day.isBefore(start) && !day.isAfter(end) && (activityType.equals("all") || activityType.equals(a.type))) {
					amount += type.equals("distance") ? a.tcx.stats().distance / 1000 : type.equals("duration") ? a.tcx.stats().duration / 3600.0 : 1;
				}
			}
			long days = ChronoUnit.DAYS.between(start, end) + 1, passed = Math.max(0, Math.min(days, ChronoUnit.DAYS.between(start, today) + 1));
			double percent = Math.round(amount / target * 1000) / 10.0;
			o.addProperty("id", g.get("id").getAsLong());
			o.addProperty("name", g.get("name").getAsString());
			o.addProperty("type", type);
			o.addProperty("target", target);
			o.addProperty("unitDisplay", type.equals("distance") ? "km" : type.equals("duration") ? "h" : "activities");
			o.addProperty("activityType", activityType);
			o.addProperty("period", g.get("period").getAsString());
			o.addProperty("startDate", start.toString());
			o.addProperty("endDate", end.toString());
			o.addProperty("isActive", active);
			o.addProperty("isCompleted", amount >= target);
			o.add("progress", amounts(percent, passed, amount));
			o.add("remaining", amounts(Math.max(0, 100 - percent), days - passed, Math.max(0, target - amount)));
			o.add("overage", amounts(Math.max(0, percent - 100), 0, Math.max(0, amount - target)));
			list.add(o);
		}
		return Garmin.object("goalsWrapper", Garmin.object("goals", list));
	}

	private static JsonObject amounts(double percent, long days, double amount) {
		JsonObject o = new JsonObject();
		o.addProperty("percent", percent);
		o.addProperty("days", days);
		o.addProperty("amount", Math.round(amount * 100) / 100.0);
		return o;
	}

	/** A workout with its steps; a repeat step's steps get its group as their parent group. */
	private static JsonObject workout(JsonObject w) {
		JsonObject o = new JsonObject();
		long id = w.get("id").getAsLong();
		o.addProperty("workoutId", id);
		o.addProperty("workoutName", w.get("name").getAsString());
		o.addProperty("description", Store.string(w, "description", ""));
		o.addProperty("sportTypeKey", w.get("sport").getAsString());
		JsonArray steps = new JsonArray();
		addSteps(steps, w.getAsJsonArray("steps"), id, 0, new int[1]);
		o.add("workoutSteps", steps);
		return o;
	}

	private static void addSteps(JsonArray out, JsonArray steps, long workoutId, int parent, int[] groups) {
		for (JsonElement e : steps == null ? new JsonArray() : steps) {
			JsonObject s = e.getAsJsonObject(), o = new JsonObject();
			o.addProperty("stepId", workoutId * 100 + out.size() + 1);
			o.addProperty("stepOrder", out.size() + 1);
			o.addProperty("stepTypeKey", s.get("type").getAsString());
			o.addProperty("intensityTypeKey", s.get("type").getAsString().equals("repeat") ? "interval" : s.get("type").getAsString());
			if (parent > 0) {
				o.addProperty("parentGroupId", parent);
			}
			String end = s.has("time") ? "time" : s.has("distance") ? "distance" : s.has("iterations") ? "iterations" : "lap.button";
			o.addProperty("endConditionTypeKey", end);
			if (!end.equals("lap.button")) {
				o.addProperty("endConditionValue", s.get(end).getAsDouble() * (end.equals("time") ? 1000 : end.equals("distance") ? 100 : 1));
			}
			JsonArray hr = s.getAsJsonArray("hr");
			o.addProperty("targetTypeKey", hr == null ? "no.target" : "heart.rate.zone");
			if (hr != null) {
				o.addProperty("targetValueOne", hr.get(0).getAsDouble());
				o.addProperty("targetValueTwo", hr.get(1).getAsDouble());
			}
			out.add(o);
			if (s.has("steps")) {
				o.addProperty("groupId", ++groups[0]);
				addSteps(out, s.getAsJsonArray("steps"), workoutId, groups[0], groups);
			}
		}
	}

	/** POST upload-service-1.1/xml/upload/.fit: the multipart "fitFile" decoded; each weight-scale record becomes the health record of its day. */
	void upload(HttpExchange ex, byte[] fit) throws IOException {
		final List<JsonObject> records = new ArrayList<JsonObject>();
		String error = null;
		try {
			Decode decode = new Decode();
			MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
			broadcaster.addListener(new WeightScaleMesgListener() {
				@Override
				public void onMesg(WeightScaleMesg m) {
					JsonObject r = new JsonObject();
					r.addProperty("date", Instant.ofEpochMilli(m.getTimestamp().getDate().getTime()).atZone(store.zone()).toLocalDate().toString());
					put(r, "weight", m.getWeight());
					put(r, "bodyFat", m.getPercentFat());
					put(r, "bodyWater", m.getPercentHydration());
					put(r, "bodyVisceralFat", m.getVisceralFatRating());
					put(r, "bodyMuscleMass", m.getMuscleMass());
					put(r, "bodyBoneMass", m.getBoneMass());
					put(r, "bodyPhysiqueRating", m.getPhysiqueRating());
					put(r, "bodyMetabolicAge", m.getMetabolicAge());
					put(r, "dailyCaloricIntake", m.getActiveMet());
					records.add(r);
				}
			});
			if (fit == null || !decode.read(new ByteArrayInputStream(fit), broadcaster)) {
				error = "Invalid FIT file";
			} else if (records.isEmpty()) {
				error = "No weight-scale record";
			}
		} catch (RuntimeException e) {
			error = "Invalid FIT file: " + e.getMessage();
		}
		if (error == null) {
			synchronized (store) {
				if (!store.account.has("health")) {
					store.account.add("health", new JsonArray());
				}
				JsonArray health = store.array("health");
				for (JsonObject r : records) {
					for (int i = health.size() - 1; i >= 0; i--) {
						if (health.get(i).getAsJsonObject().get("date").getAsString().equals(r.get("date").getAsString())) {
							health.remove(i);
						}
					}
					health.add(r);
				}
			}
		}
		ReplacementServer.send(ex, 200, "text/html", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<detailedImportResult><uploadId>"
				+ (error == null ? String.valueOf(uploadIds.getAndIncrement()) : "") + "</uploadId><owner>" + store.userId + "</owner>"
				+ "<fileSize>" + (fit == null ? 0 : fit.length) + "</fileSize><successes>" + (error == null ? "<success><fileName>weight.fit</fileName></success>" : "")
				+ "</successes><failures>" + (error == null ? "" : "<failure><messages><message>" + error + "</message></messages></failure>") + "</failures></detailedImportResult>\n");
	}

	private static void put(JsonObject r, String key, Number value) {
		if (value != null) {
			r.addProperty(key, Math.round(value.doubleValue() * 100) / 100.0);
		}
	}

	/** The bytes of the named part of a multipart/form-data body, or null. */
	static byte[] part(byte[] content, String type, String name) {
		type = String.valueOf(type);
		int b = type.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
		String body = new String(content, StandardCharsets.ISO_8859_1);
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head > 0 && part.substring(0, head).matches("(?is).*content-disposition:[^\r\n]*\\bname=\"" + name + "\".*")) {
				String data = part.substring(head + 4);
				return (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}
}

// Replacement server (test code): the connect.garmin.com endpoints of the friends' screens (feed, statistics, personal information), answered from the Store.
package stubs.server;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import stubs.server.Store.Activity;

/**
 * Builds the friends' feed, overall totals, monthly totals and personal information from the
 * Store's connections and their activities. It answers only for a connection that has no status or
 * status 2, except for "subscriptionFeed", which gathers the activities of every such connection.
 * Feed lists are sorted newest first by the start of the first lap and paged from a start that
 * counts from 1.
 */
final class GarminFriends {
	static final String FEED = "activitylist-service/activities/comments/", STATS = "userstats-service/statistics/", MONTHLY = STATS + "monthly/",
			PERSONAL = "userprofile-service/userprofile/personal-information/";
	private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMM-yyyy", Locale.ENGLISH);

	private final Store store;

	GarminFriends(Store store) {
		this.store = store;
	}

	/** The answer to a proxy path of these endpoints, or null (404) for another path or someone who is not an accepted connection. */
	JsonElement answer(String p, Map<String, String> q) {
		String name = p.substring(p.lastIndexOf('/') + 1);
		JsonObject friend = friend(name);
		if (p.startsWith(FEED)) {
			return name.equals("subscriptionFeed") || friend != null ? feed(name, Garmin.integer(q, "start", 1), Garmin.integer(q, "limit", 20)) : null;
		} else if (friend == null) {
			return null;
		} else if (p.startsWith(MONTHLY)) {
			Map<String, List<Activity>> groups = new LinkedHashMap<String, List<Activity>>();
			for (Activity a : sorted(name)) {
				String key = MONTH.format(Instant.ofEpochMilli(a.tcx.stats().begin).atZone(store.zone())) + " " + a.type;
				if (!groups.containsKey(key)) {
					groups.put(key, new ArrayList<Activity>());
				}
				groups.get(key).add(a);
			}
			JsonArray metrics = new JsonArray();
			for (Map.Entry<String, List<Activity>> g : groups.entrySet()) {
				JsonObject m = totals(g.getValue());
				m.addProperty("month", g.getKey().substring(0, g.getKey().indexOf(' ')));
				m.add("parentActivityType", Garmin.object("typeKey", new JsonPrimitive(g.getValue().get(0).type)));
				metrics.add(m);
			}
			return Garmin.object("userMetrics", metrics);
		} else if (p.startsWith(STATS)) {
			JsonArray metrics = new JsonArray();
			metrics.add(totals(sorted(name)));
			return Garmin.object("userMetrics", metrics);
		} else if (p.startsWith(PERSONAL)) {
			JsonObject o = new JsonObject(), bio = new JsonObject();
			o.addProperty("gender", Store.string(friend, "gender", null));
			o.addProperty("birthDate", Store.string(friend, "birthDate", null));
			bio.addProperty("weight", friend.has("weight") ? friend.get("weight").getAsDouble() * 1000 : null);
			for (String key : new String[] {"height", "vo2Max", "activityClass"}) {
				bio.addProperty(key, friend.has(key) ? friend.get(key).getAsDouble() : null);
			}
			o.add("biometricProfile", bio);
			return o;
		}
		return null;
	}

	/** The accepted connection with this displayName. */
	private JsonObject friend(String name) {
		for (JsonElement e : store.array("connections")) {
			JsonObject c = e.getAsJsonObject();
			if (name.equals(Store.string(c, "displayName", null)) && (!c.has("status") || c.get("status").getAsInt() == 2)) {
				return c;
			}
		}
		return null;
	}

	/** The activities of one connection, or of all accepted connections for "subscriptionFeed", newest first. */
	private List<Activity> sorted(String name) {
		List<Activity> list = new ArrayList<Activity>();
		for (JsonElement e : store.array("connections")) {
			String owner = Store.string(e.getAsJsonObject(), "displayName", null);
			if ((name.equals("subscriptionFeed") || name.equals(owner)) && friend(owner) != null) {
				list.addAll(store.activitiesOf(owner));
			}
		}
		Collections.sort(list, new Comparator<Activity>() {
			@Override
			public int compare(Activity a, Activity b) {
				return Long.compare(b.tcx.laps.get(0).start, a.tcx.laps.get(0).start);
			}
		});
		return list;
	}

	private JsonObject feed(String name, int start, int limit) {
		List<Activity> list = sorted(name);
		JsonArray out = new JsonArray();
		for (int i = Math.max(1, start) - 1; i < Math.min(list.size(), Math.max(1, start) - 1 + Math.max(0, limit)); i++) {
			Activity a = list.get(i);
			JsonObject owner = friend(a.owner), o = new JsonObject();
			Tcx.Stats s = a.tcx.stats();
			String cadence = "running".equals(a.type) ? "RunningCadenceInStepsPerMinute" : "BikingCadenceInRevPerMinute";
			o.addProperty("activityId", a.id);
			o.addProperty("ownerId", owner.get("id").getAsLong());
			o.addProperty("ownerDisplayName", a.owner);
			o.addProperty("ownerProfileImageUrlSmall", Garmin.imageUrl(a.owner));
			o.addProperty("activityName", a.name);
			o.addProperty("description", a.description.isEmpty() ? null : a.description);
			o.addProperty("startTimeLocal", LOCAL.format(Instant.ofEpochMilli(s.begin).atZone(store.zone())));
			o.add("activityType", Garmin.object("typeKey", new JsonPrimitive(a.subtype)));
			o.add("eventType", Garmin.object("typeKey", new JsonPrimitive(a.eventType)));
			o.addProperty("distance", s.distance);
			o.addProperty("duration", s.duration);
			o.addProperty("averageSpeed", s.duration > 0 ? s.distance / s.duration : null);
			number(o, "maxSpeed", s.maxSpeed);
			number(o, "elevationGain", s.gain);
			number(o, "elevationLoss", s.loss);
			number(o, "startLatitude", s.beginLat);
			number(o, "startLongitude", s.beginLon);
			number(o, "calories", s.calories);
			number(o, "averageHR", s.hr == null ? Double.NaN : s.hr[1]);
			number(o, "maxHR", s.hr == null ? Double.NaN : s.hr[2]);
			number(o, "average" + cadence, s.cad == null ? Double.NaN : s.cad[1]);
			number(o, "max" + cadence, s.cad == null ? Double.NaN : s.cad[2]);
			out.add(o);
		}
		return Garmin.object("activityList", out);
	}

	private static void number(JsonObject o, String key, double v) {
		o.addProperty(key, Double.isNaN(v) ? null : Math.round(v * 1e6) / 1e6);
	}

	private static JsonObject totals(List<Activity> list) {
		double distance = 0, duration = 0, calories = 0, gain = 0;
		for (Activity a : list) {
			Tcx.Stats s = a.tcx.stats();
			distance += s.distance;
			duration += s.duration;
			calories += Double.isNaN(s.calories) ? 0 : s.calories;
			gain += Double.isNaN(s.gain) ? 0 : s.gain;
		}
		JsonObject m = new JsonObject();
		m.addProperty("totalActivities", list.size());
		m.addProperty("totalDistance", distance);
		m.addProperty("totalDuration", duration);
		m.addProperty("totalCalories", calories);
		m.addProperty("totalElevationGain", gain);
		return m;
	}
}

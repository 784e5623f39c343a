// Replacement server (test code): the connect.garmin.com and sso.garmin.com endpoints the app calls, answered from the Store.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.server.Store.Activity;

/**
 * Answers the sso.garmin.com login form and the connect.garmin.com post-auth, profile-image and
 * /proxy/ paths from the Store. A GET of the login page issues a one-time lt token. A POST that
 * spends that token with the Store's credentials gets a one-time ST- ticket, and /post-auth/login
 * trades the ticket for a SESSIONID cookie that every /proxy/ request must carry. Sessions live
 * only in an in-memory set and nothing here removes them, so each stays valid as long as this
 * object lives. /proxy/ requests go first to GarminUpload, then to GarminActivity, then to the
 * GET-only JSON builders; any builder that gives null answers 404.
 */
public final class Garmin implements HttpHandler {
	static final String CONNECT = "https://connect.garmin.com";
	static final String SSO_LOGIN = "https://sso.garmin.com/sso/login?service=https%3A%2F%2Fconnect.garmin.com%2Fpost-auth%2Flogin";
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private static final DateTimeFormatter PLAN_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.0");

	private final Store store;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> lts = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> tickets = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	private final GarminFitness fitness;
	private final GarminActivity activityDetail;

	public Garmin(Store store) {
		this.store = store;
		this.fitness = new GarminFitness(store);
		this.activityDetail = new GarminActivity(store);
	}

	private String token() {
		return new BigInteger(96, random).toString(36);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean get = "GET".equals(ex.getRequestMethod());
		if (ReplacementServer.host(ex).equals("sso.garmin.com")) {
			if (!path.equals("/sso/login")) {
				ReplacementServer.send(ex, 404, "text/plain", "Not Found");
			} else if (get) {
				loginPage(ex, null);
			} else {
				signIn(ex);
			}
		} else if (get && path.equals("/post-auth/login")) {
			postAuth(ex);
		} else if (get && path.startsWith("/profile-images/")) {
			image(ex, path.substring("/profile-images/".length()).replace(".png", ""));
		} else if (path.startsWith("/proxy/")) {
			if (!sessions.contains(String.valueOf(ReplacementServer.cookie(ex, "SESSIONID")))) {
				ReplacementServer.send(ex, 403, "text/plain", "Forbidden");
			} else {
				proxy(ex, path.substring("/proxy/".length()), get, ReplacementServer.query(ex));
			}
		} else {
			ReplacementServer.send(ex, 404, "text/plain", "Not Found");
		}
	}

	private void loginPage(HttpExchange ex, String error) throws IOException {
		String lt = "LT-" + token();
		lts.add(lt);
		ReplacementServer.send(ex, 200, "text/html", "<!DOCTYPE html>\n<html><body>\n<form method=\"post\" id=\"login-form\">\n"
				+ (error == null ? "" : "<div class=\"error\">" + error + "</div>\n")
				+ "<input type=\"text\" name=\"username\"/>\n<input type=\"password\" name=\"password\"/>\n"
				+ "<input type=\"hidden\" name=\"lt\" value=\"" + lt + "\"/>\n"
				+ "<input type=\"hidden\" name=\"_eventId\" value=\"submit\"/>\n<input type=\"hidden\" name=\"embed\" value=\"true\"/>\n"
				+ "</form>\n</body></html>\n");
	}

	private void signIn(HttpExchange ex) throws IOException {
		Map<String, String> f = ReplacementServer.form(ex);
		boolean lt = lts.remove(String.valueOf(f.get("lt")));
		if (lt && "submit".equals(f.get("_eventId")) && store.username.equalsIgnoreCase(String.valueOf(f.get("username"))) && store.password.equals(f.get("password"))) {
			String ticket = "ST-" + token();
			tickets.add(ticket);
			ReplacementServer.send(ex, 200, "text/html", "<html><head><script>\nvar response_url = '" + CONNECT + "/post-auth/login?ticket=" + ticket
					+ "';\n</script></head><body>Signed in.</body></html>\n");
		} else {
			loginPage(ex, lt ? "Invalid sign in. (Passwords are case sensitive.)" : "Your session has expired, please sign in again.");
		}
	}

	private void postAuth(HttpExchange ex) throws IOException {
		String ticket = ReplacementServer.query(ex).get("ticket");
		if (ticket != null && tickets.remove(ticket)) {
			String session = token();
			sessions.add(session);
			ex.getResponseHeaders().add("Set-Cookie", "SESSIONID=" + session + "; Path=/; Secure; HttpOnly");
			ReplacementServer.redirect(ex, CONNECT + "/post-auth/login");
		} else if (ticket == null && sessions.contains(String.valueOf(ReplacementServer.cookie(ex, "SESSIONID")))) {
			ReplacementServer.redirect(ex, CONNECT + "/modern/");
		} else {
			ReplacementServer.redirect(ex, SSO_LOGIN);
		}
	}

	private void image(HttpExchange ex, String name) throws IOException {
		boolean known = name.equals(store.displayName);
		for (JsonElement c : store.array("connections")) {
			known |= name.equals(Store.string(c.getAsJsonObject(), "displayName", null));
		}
		if (!known) {
			ReplacementServer.send(ex, 404, "text/plain", "Not Found");
			return;
		}
		// Profile pictures are drawn here rather than stored: a 64x64 square coloured from the
		// name's hash, with white head and shoulders. The real Garmin Connect serves the picture
		// each user uploaded.
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f)));
		g.fillRect(0, 0, 64, 64);
		g.setColor(Color.WHITE);
		g.fillOval(20, 10, 24, 24);
		g.fillOval(10, 38, 44, 40);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		ReplacementServer.send(ex, 200, "image/png", out.toByteArray());
	}

	private void proxy(HttpExchange ex, String p, boolean get, Map<String, String> q) throws IOException {
		JsonElement out = null;
		if (!get && p.startsWith("upload-service-1.1/xml/upload/")) {
			GarminUpload.handle(store, fitness, ex, p);
			return;
		} else if (activityDetail.handle(ex, p, get, q)) {
			return;
		} else if (!get) {
			ReplacementServer.send(ex, 405, "text/plain", "Method Not Allowed");
			return;
		} else if (p.equals("userprofile-service/socialProfile")) {
			out = profile(store.userId, store.displayName, store.fullName, store.location);
			out.getAsJsonObject().addProperty("profileImageUrlLarge", imageUrl(store.displayName));
			out.getAsJsonObject().addProperty("profileImageUrlMedium", imageUrl(store.displayName));
		} else if (p.equals("userprofile-service/socialProfile/connections")) {
			out = connections();
		} else if (p.equals("activity-search-service-1.2/json/activities")) {
			out = search(q);
		} else if (p.startsWith("activity-service-1.3/json/activity/")) {
			Activity a = store.activity(id(p));
			out = a == null ? null : object("activity", activity(a));
		} else if (p.startsWith("vo2max-service/vo2max/colorrange/")) {
			out = colorRange(p.substring(p.lastIndexOf('/') + 1));
		} else if (p.equals("user-service-1.0/json/user")) {
			out = user();
		} else if (p.equals("user-service-1.0/json/healthHistory")) {
			out = health();
		} else if (p.equals("trainingplan-service/trainingplan/plans")) {
			out = plans(integer(q, "start", 1), integer(q, "limit", 20));
		} else if (p.startsWith("goal-service-1.1/") || p.startsWith("workout-service-1.0/")) {
			out = fitness.get(p, q);
		} else if (p.startsWith("trainingplan-service/trainingplan/tasks/")) {
			JsonObject plan = byId(store.array("trainingPlans"), id(p));
			out = plan == null ? null : tasks(plan);
		} else if (p.startsWith(GarminFriends.FEED) || p.startsWith(GarminFriends.STATS) || p.startsWith(GarminFriends.PERSONAL)) {
			out = new GarminFriends(store).answer(p, q);
		}
		if (out == null) {
			ReplacementServer.send(ex, 404, "text/plain", "Not Found");
		} else {
			ReplacementServer.json(ex, out);
		}
	}

	static long id(String path) {
		try {
			return Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static int integer(Map<String, String> q, String key, int def) {
		try {
			return q.containsKey(key) ? Integer.parseInt(q.get(key)) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static JsonObject object(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	static JsonObject byId(JsonArray records, long id) {
		for (JsonElement e : records) {
			if (e.getAsJsonObject().get("id").getAsLong() == id) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	static String imageUrl(String displayName) {
		return CONNECT + "/profile-images/" + displayName + ".png";
	}

	private static JsonObject profile(long id, String displayName, String fullName, String location) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("displayName", displayName);
		o.addProperty("fullName", fullName);
		o.addProperty("location", location);
		o.addProperty("profileImageUrlSmall", imageUrl(displayName));
		return o;
	}

	private JsonObject connections() {
		JsonArray list = new JsonArray();
		for (JsonElement e : store.array("connections")) {
			JsonObject c = e.getAsJsonObject();
			String name = c.get("displayName").getAsString();
			JsonObject o = profile(c.get("id").getAsLong(), name, Store.string(c, "fullName", null), Store.string(c, "location", null));
			o.addProperty("userId", c.get("id").getAsLong());
			o.addProperty("userConnectionStatus", c.has("status") ? c.get("status").getAsInt() : 2);
			list.add(o);
		}
		return object("userConnections", list);
	}

	private JsonObject search(Map<String, String> q) {
		List<Activity> list = store.activities();
		final boolean byTime = "beginTimestamp".equals(q.get("sortField"));
		Collections.sort(list, new Comparator<Activity>() {
			@Override
			public int compare(Activity a, Activity b) {
				return byTime ? Long.compare(a.tcx.laps.get(0).start, b.tcx.laps.get(0).start) : Long.compare(a.id, b.id);
			}
		});
		if (!"ASC".equalsIgnoreCase(q.get("sortOrder"))) {
			Collections.reverse(list);
		}
		int limit = Math.max(1, integer(q, "limit", 20)), page = Math.max(1, integer(q, "currentPage", 1));
		JsonArray acts = new JsonArray();
		for (int i = (page - 1) * limit; i < Math.min(list.size(), page * limit); i++) {
			acts.add(object("activity", activity(list.get(i))));
		}
		JsonObject r = new JsonObject();
		r.add("activities", acts);
		r.addProperty("currentPage", page);
		r.addProperty("totalPages", (list.size() + limit - 1) / limit);
		r.addProperty("totalFound", list.size());
		return object("results", r);
	}

	JsonObject activity(Activity a) {
		Tcx.Stats s = a.tcx.stats();
		JsonObject o = new JsonObject();
		o.addProperty("activityId", a.id);
		o.addProperty("activityName", a.name);
		o.addProperty("activityDescription", a.description);
		o.addProperty("locationName", a.location);
		o.add("uploadDate", object("millis", new JsonPrimitive(a.uploaded)));
		JsonObject device = new JsonObject();
		device.addProperty("key", a.device.toLowerCase().replace(' ', '_'));
		device.addProperty("display", a.device);
		o.add("device", device);
		JsonObject type = object("key", new JsonPrimitive(a.subtype));
		type.add("parent", object("key", new JsonPrimitive(a.type)));
		o.add("activityType", type);
		for (JsonElement c : store.array("courses")) {
			if (c.getAsJsonObject().getAsJsonArray("activities").contains(new JsonPrimitive(a.file))) {
				JsonObject course = object("key", c.getAsJsonObject().get("key"));
				course.add("display", c.getAsJsonObject().get("name"));
				o.add("course", course);
			}
		}
		o.add("eventType", object("key", new JsonPrimitive(a.eventType)));
		o.add("activityTimeZone", object("key", new JsonPrimitive(store.timeZone)));
		JsonObject sum = new JsonObject();
		o.add("activitySummary", sum);
		put(sum, "BeginTimestamp", TIMESTAMP.format(Instant.ofEpochMilli(s.begin).atZone(store.zone())), "gmt");
		put(sum, "EndTimestamp", TIMESTAMP.format(Instant.ofEpochMilli(s.end).atZone(store.zone())), "gmt");
		put(sum, "SumDuration", s.duration, "second");
		put(sum, "SumMovingDuration", s.moving, "second");
		put(sum, "SumDistance", s.distance / 1000, "kilometer");
		double speed = s.distance / s.duration * 3.6, moving = s.distance / s.moving * 3.6, max = s.maxSpeed * 3.6;
		put(sum, "WeightedMeanSpeed", speed, "kph");
		put(sum, "WeightedMeanMovingSpeed", moving, "kph");
		put(sum, "MaxSpeed", max, "kph");
		put(sum, "MinSpeed", s.minSpeed * 3.6, "kph");
		put(sum, "WeightedMeanPace", speed > 0 ? 60 / speed : Double.NaN, "minperkm");
		put(sum, "WeightedMeanMovingPace", moving > 0 ? 60 / moving : Double.NaN, "minperkm");
		put(sum, "MaxPace", max > 0 ? 60 / max : Double.NaN, "minperkm");
		triple(sum, "%sHeartRate", s.hr, "bpm");
		triple(sum, "%s" + ("running".equals(a.type) ? "Run" : "Bike") + "Cadence", s.cad, "running".equals(a.type) ? "stepsPerMinute" : "rpm");
		triple(sum, "%sPower", s.watts, "watt");
		if (s.alt != null) {
			put(sum, "MinElevation", s.alt[0], "meter");
			put(sum, "MaxElevation", s.alt[2], "meter");
			put(sum, "GainElevation", s.gain, "meter");
			put(sum, "LossElevation", s.loss, "meter");
		}
		put(sum, "SumEnergy", s.calories, "kilocalorie");
		put(sum, "BeginLatitude", s.beginLat, "dd");
		put(sum, "BeginLongitude", s.beginLon, "dd");
		put(sum, "EndLatitude", s.endLat, "dd");
		put(sum, "EndLongitude", s.endLon, "dd");
		if (a.swim != null) {
			activityDetail.swimSummary(a, o, sum);
		}
		return o;
	}

	private static void triple(JsonObject sum, String format, double[] v, String uom) {
		if (v != null) {
			put(sum, String.format(format, "Min"), v[0], uom);
			put(sum, String.format(format, "WeightedMean"), v[1], uom);
			put(sum, String.format(format, "Max"), v[2], uom);
		}
	}

	private static void put(JsonObject sum, String key, Object value, String uom) {
		if (value instanceof Double) {
			double d = (Double) value;
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return;
			}
			value = Math.round(d * 1e6) / 1e6;
		}
		JsonObject o = new JsonObject();
		if (value instanceof Double) {
			o.addProperty("value", (Double) value);
		} else {
			o.addProperty("value", String.valueOf(value));
		}
		o.addProperty("uom", uom);
		sum.add(key, o);
	}

	private JsonArray colorRange(String name) {
		JsonElement ranges = store.object("colorRanges").get(name);
		if (ranges == null) {
			return null;
		}
		JsonArray out = new JsonArray();
		for (JsonElement e : ranges.getAsJsonArray()) {
			JsonObject r = e.getAsJsonObject(), o = new JsonObject();
			o.addProperty("rangeMin", r.get("min").getAsDouble());
			o.addProperty("rangeMax", r.get("max").getAsDouble());
			o.addProperty("rangeColor", r.get("color").getAsString());
			out.add(o);
		}
		return out;
	}

	private JsonObject user() {
		JsonObject up = new JsonObject();
		up.addProperty("userId", store.userId);
		up.addProperty("displayName", store.displayName);
		for (Map.Entry<String, JsonElement> kind : store.object("zones").entrySet()) {
			JsonObject cats = new JsonObject();
			for (Map.Entry<String, JsonElement> cat : kind.getValue().getAsJsonObject().entrySet()) {
				JsonArray b = cat.getValue().getAsJsonArray(), zones = new JsonArray();
				for (int i = 0; i + 1 < b.size(); i++) {
					JsonObject z = new JsonObject();
					z.addProperty("number", i + 1);
					z.addProperty("floor", b.get(i).getAsInt());
					z.addProperty("ceiling", b.get(i + 1).getAsInt());
					zones.add(z);
				}
				cats.add(cat.getKey(), object("zones", zones));
			}
			up.add(kind.getKey(), cats);
		}
		return object("userProfile", up);
	}

	private JsonObject health() {
		JsonArray samples = new JsonArray();
		for (JsonElement e : store.array("health")) {
			JsonArray m = new JsonArray();
			for (Map.Entry<String, JsonElement> v : e.getAsJsonObject().entrySet()) {
				JsonObject value = new JsonObject();
				String key = v.getKey();
				if (key.equals("date")) {
					long ms = LocalDate.parse(v.getValue().getAsString()).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
					value.addProperty("value", Double.toString(ms));
					key = "localDateTime";
				} else {
					value.addProperty("value", v.getValue().getAsDouble());
					value.addProperty("unitAbbr", key.equals("height") ? "cm" : key.equals("weight") || key.endsWith("Mass") ? "kg" : key.equals("bodyFat") || key.equals("bodyWater") ? "%" : "");
				}
				m.add(object("direct" + Character.toUpperCase(key.charAt(0)) + key.substring(1), value));
			}
			samples.add(object("measurements", m));
		}
		JsonArray components = new JsonArray();
		components.add(object("healthHistory", object("samples", samples)));
		return object("com.garmin.developer.schemas.axm.AxmAxm", object("components", components));
	}

	private LocalDate planStart(JsonObject plan) {
		JsonElement s = plan.get("startDate");
		// a number of days from the machine's today, the day that the app counts from
		return s.getAsJsonPrimitive().isNumber() ? LocalDate.now().plusDays(s.getAsLong()) : LocalDate.parse(s.getAsString());
	}

	private JsonObject plans(int start, int limit) {
		JsonArray all = store.array("trainingPlans"), list = new JsonArray();
		for (int i = Math.max(1, start) - 1; i < Math.min(all.size(), start - 1 + limit); i++) {
			JsonObject plan = all.get(i).getAsJsonObject(), o = new JsonObject();
			int weeks = 1, workouts = 0;
			for (JsonElement t : plan.getAsJsonArray("tasks")) {
				weeks = Math.max(weeks, t.getAsJsonObject().get("week").getAsInt());
				workouts += t.getAsJsonObject().has("workout") ? 1 : 0;
			}
			o.addProperty("trainingPlanId", plan.get("id").getAsLong());
			o.addProperty("name", plan.get("name").getAsString());
			o.addProperty("description", Store.string(plan, "description", ""));
			JsonObject type = new JsonObject();
			type.addProperty("typeId", plan.get("typeId").getAsInt());
			type.addProperty("typeKey", plan.get("typeKey").getAsString());
			o.add("trainingType", type);
			o.add("trainingLevel", object("levelKey", plan.get("level")));
			o.add("trainingVersion", object("versionId", plan.get("version")));
			o.addProperty("durationInWeeks", weeks);
			o.addProperty("avgWeeklyWorkouts", Math.round((float) workouts / weeks));
			LocalDate first = planStart(plan);
			o.addProperty("startDate", PLAN_DATE.format(first.atStartOfDay()));
			o.addProperty("endDate", PLAN_DATE.format(first.plusWeeks(weeks).atStartOfDay().minusSeconds(1)));
			list.add(o);
		}
		JsonObject out = object("trainingPlanList", list);
		out.addProperty("totalCount", all.size());
		return out;
	}

	private JsonArray tasks(JsonObject plan) {
		List<JsonObject> tasks = new ArrayList<JsonObject>();
		for (JsonElement t : plan.getAsJsonArray("tasks")) {
			tasks.add(t.getAsJsonObject());
		}
		Collections.sort(tasks, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return (a.get("week").getAsInt() * 8 + a.get("day").getAsInt()) - (b.get("week").getAsInt() * 8 + b.get("day").getAsInt());
			}
		});
		JsonArray out = new JsonArray();
		int order = 0, prevDay = -1;
		for (JsonObject t : tasks) {
			int day = t.get("week").getAsInt() * 8 + t.get("day").getAsInt();
			order = day == prevDay ? order + 1 : 1;
			prevDay = day;
			JsonObject o = new JsonObject();
			o.addProperty("weekId", t.get("week").getAsInt());
			o.addProperty("dayOfWeekId", t.get("day").getAsInt());
			o.addProperty("workoutOrder", order);
			JsonObject note = null, workout = null;
			if (t.has("note")) {
				note = new JsonObject();
				note.addProperty("note", t.get("note").getAsString());
				note.addProperty("noteDescription", Store.string(t, "noteDescription", ""));
			}
			JsonObject w = t.has("workout") ? byId(store.array("workouts"), t.get("workout").getAsLong()) : null;
			if (w != null) {
				workout = new JsonObject();
				workout.addProperty("workoutId", w.get("id").getAsLong());
				workout.add("sportType", object("sportTypeKey", w.get("sport")));
				workout.addProperty("workoutName", w.get("name").getAsString());
				workout.addProperty("workoutDescription", Store.string(w, "description", ""));
			}
			o.add("taskNote", note == null ? JsonNull.INSTANCE : note);
			o.add("taskWorkout", workout == null ? JsonNull.INSTANCE : workout);
			out.add(o);
		}
		return out;
	}
}

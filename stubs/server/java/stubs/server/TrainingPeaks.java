// Replacement server (test code): the www.trainingpeaks.com endpoints the app calls (mobile sign-in, person info, the workout web service), answered from the Store.
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The account is account.json's "trainingPeaks" record: username, password, personId and workout series, each a TCX file
 * of stubs/data repeated "count" times every "everyDays" days from the date "from" (same time of day), with a type and title.
 */
public final class TrainingPeaks implements HttpHandler {
	private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter RANGE = DateTimeFormatter.ofPattern("M d yyyy");
	private static final String NS = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"";

	static final class Workout {
		long id, shift;
		String type, title;
		Tcx tcx;
		Tcx.Stats stats;
	}

	private final String username, password, personId;
	private final ZoneId zone;
	private final List<Workout> workouts = new ArrayList<Workout>();
	private final SecureRandom random = new SecureRandom();
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

	public TrainingPeaks(Store store, File dataDir) throws IOException {
		JsonObject tp = store.object("trainingPeaks");
		username = Store.string(tp, "username", "");
		password = Store.string(tp, "password", "");
		personId = Store.string(tp, "personId", "");
		zone = ZoneId.of(store.timeZone);
		Map<String, Tcx> tracks = new HashMap<String, Tcx>();
		long id = 5000001;
		for (JsonElement e : tp.has("workouts") ? tp.getAsJsonArray("workouts") : Collections.<JsonElement>emptyList()) {
			JsonObject s = e.getAsJsonObject();
			String file = s.get("tcx").getAsString();
			if (!tracks.containsKey(file)) {
				InputStream in = new FileInputStream(new File(dataDir, file));
				try {
					tracks.put(file, Tcx.parse(in));
				} finally {
					in.close();
				}
			}
			Tcx tcx = tracks.get(file);
			Tcx.Stats stats = tcx.stats();
			LocalDate first = LocalDate.parse(s.get("from").getAsString());
			long days = first.toEpochDay() - Instant.ofEpochMilli(stats.begin).atZone(zone).toLocalDate().toEpochDay();
			int count = s.has("count") ? s.get("count").getAsInt() : 1, every = s.has("everyDays") ? s.get("everyDays").getAsInt() : 7;
			for (int i = 0; i < count; i++) {
				Workout w = new Workout();
				w.id = id++;
				w.shift = (days + (long) i * every) * 86400000L;
				w.type = s.get("type").getAsString();
				w.title = s.get("title").getAsString();
				w.tcx = tcx;
				w.stats = stats;
				workouts.add(w);
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean post = "POST".equals(ex.getRequestMethod());
		if (post && path.equals("/m/Login")) {
			login(ex);
		} else if (path.equals("/m/Shared/PersonInfo.js")) {
			if (sessions.contains(String.valueOf(ReplacementServer.cookie(ex, "ASP.NET_SessionId")))) {
				ReplacementServer.send(ex, 200, "application/javascript", "var PersonId =  " + personId + ";\n");
			} else {
				ReplacementServer.send(ex, 401, "text/plain", "Unauthorized");
			}
		} else if (post && path.startsWith("/tpwebservices/service.asmx/")) {
			Map<String, String> f = ReplacementServer.form(ex);
			String method = path.substring("/tpwebservices/service.asmx/".length());
			if (!username.equalsIgnoreCase(String.valueOf(f.get("username"))) || !password.equals(f.get("password"))) {
				ReplacementServer.send(ex, 500, "text/plain", "System.Web.Services.Protocols.SoapException: Invalid username or password.");
			} else if (method.equals("GetWorkoutsForAthlete")) {
				ReplacementServer.send(ex, 200, "text/xml", workouts(LocalDate.parse(f.get("startDate"), RANGE), LocalDate.parse(f.get("endDate"), RANGE)));
			} else if (method.equals("GetExtendedWorkoutsForAccessibleAthlete") && personId.equals(f.get("personId"))) {
				ReplacementServer.send(ex, 200, "text/xml", pwx(String.valueOf(f.get("workoutIds")).split(",")));
			} else {
				ReplacementServer.send(ex, 500, "text/plain", "System.InvalidOperationException: Request format is invalid.");
			}
		} else {
			ReplacementServer.send(ex, 404, "text/plain", "Not Found");
		}
	}

	/** The mobile sign-in form: a new session for the right credentials, the form with an error otherwise (either way the old session ends). */
	private void login(HttpExchange ex) throws IOException {
		sessions.remove(String.valueOf(ReplacementServer.cookie(ex, "ASP.NET_SessionId")));
		Map<String, String> f = ReplacementServer.form(ex);
		if (username.equalsIgnoreCase(String.valueOf(f.get("UserName"))) && password.equals(f.get("Password"))) {
			String session = new BigInteger(96, random).toString(36);
			sessions.add(session);
			ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + session + "; path=/; secure; HttpOnly");
			ReplacementServer.send(ex, 200, "text/html", "<html><body>Signed in.</body></html>\n");
		} else {
			ReplacementServer.send(ex, 200, "text/html", "<html><body><form method=\"post\"><div class=\"error\">Invalid username or password.</div>\n"
					+ "<input type=\"text\" name=\"UserName\"/><input type=\"password\" name=\"Password\"/></form></body></html>\n");
		}
	}

	private LocalDateTime local(Workout w, long time) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(time + w.shift), zone);
	}

	private String workouts(LocalDate from, LocalDate to) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfWorkout" + NS + " xmlns=\"http://www.trainingpeaks.com/TPWebServices/\">\n");
		for (Workout w : workouts) {
			LocalDateTime start = local(w, w.stats.begin);
			if (start.toLocalDate().isBefore(from) || start.toLocalDate().isAfter(to)) {
				continue;
			}
			Tcx.Stats s = w.stats;
			b.append("<Workout>\n");
			value(b, "WorkoutId", w.id);
			value(b, "AthleteId", personId);
			value(b, "WorkoutDay", start.toLocalDate().atStartOfDay().format(LOCAL));
			value(b, "Title", esc(w.title));
			value(b, "WorkoutTypeDescription", w.type);
			value(b, "StartTime", start.format(LOCAL));
			value(b, "DistanceInMeters", s.distance);
			value(b, "TimeTotalInSeconds", s.duration);
			value(b, "VelocityAverage", s.distance / s.duration);
			value(b, "VelocityMaximum", s.maxSpeed);
			String[] names = {"HeartRate", "Cadence", "Power", "Elevation"};
			double[][] triples = {s.hr, s.cad, s.watts, s.alt};
			for (int i = 0; i < names.length; i++) {
				double[] t = triples[i] == null ? new double[] {Double.NaN, Double.NaN, Double.NaN} : triples[i];
				value(b, names[i] + "Minimum", t[0]);
				value(b, names[i] + "Average", t[1]);
				value(b, names[i] + "Maximum", t[2]);
			}
			value(b, "ElevationGain", s.gain);
			value(b, "ElevationLoss", s.loss);
			b.append("</Workout>\n");
		}
		return b.append("</ArrayOfWorkout>\n").toString();
	}

	private static void value(StringBuilder b, String name, Object v) {
		if (v instanceof Double && ((Double) v).isNaN()) {
			b.append("<").append(name).append(" xsi:nil=\"true\" />\n");
		} else {
			b.append("<").append(name).append(">").append(v).append("</").append(name).append(">\n");
		}
	}

	private static void triple(StringBuilder b, String name, double[] v) {
		if (v != null) {
			b.append(String.format(Locale.ROOT, "<%s min=\"%s\" max=\"%s\" avg=\"%s\" />\n", name, v[0], v[2], v[1]));
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** PWX: per workout the summary, a segment per lap (beginning in seconds from the start) and a sample per track point. */
	private String pwx(String[] ids) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<pwx" + NS + " version=\"1.0\" xmlns=\"http://www.peaksware.com/PWX/1/0\">\n");
		for (Workout w : workouts) {
			if (!Arrays.asList(ids).contains(String.valueOf(w.id))) {
				continue;
			}
			b.append("<workout>\n<athlete><name>").append(esc(username)).append("</name></athlete>\n");
			value(b, "sportType", w.type);
			value(b, "title", esc(w.title));
			b.append("<device><make>").append(esc(w.tcx.creator == null ? "Unknown" : w.tcx.creator)).append("</make></device>\n");
			value(b, "time", local(w, w.stats.begin).format(LOCAL));
			summary(b, w.stats, 0);
			for (int i = 0; i < w.tcx.laps.size(); i++) {
				Tcx.Stats lap = w.tcx.stats(i);
				b.append("<segment>\n<name>Lap ").append(i + 1).append("</name>\n");
				summary(b, lap, (lap.begin - w.stats.begin) / 1000.0);
				b.append("</segment>\n");
			}
			Tcx.Point prev = null;
			for (Tcx.Point p : w.tcx.points()) {
				b.append("<sample>");
				value(b, "timeoffset", (p.time - w.stats.begin) / 1000.0);
				double dt = prev == null ? 0 : (p.time - prev.time) / 1000.0;
				value(b, "spd", dt > 0 ? (p.dist - prev.dist) / dt : 0.0);
				double[] vals = {p.hr, p.cad, p.watts, p.dist, p.alt, p.lat, p.lon};
				String[] names = {"hr", "cad", "pwr", "dist", "alt", "lat", "lon"};
				for (int i = 0; i < vals.length; i++) {
					if (!Double.isNaN(vals[i])) {
						value(b, names[i], vals[i]);
					}
				}
				b.append("</sample>\n");
				prev = p;
			}
			b.append("</workout>\n");
		}
		return b.append("</pwx>\n").toString();
	}

	private static void summary(StringBuilder b, Tcx.Stats s, double beginning) {
		b.append("<summarydata>\n");
		value(b, "beginning", beginning);
		value(b, "duration", s.duration);
		triple(b, "hr", s.hr);
		triple(b, "spd", Double.isNaN(s.maxSpeed) ? null : new double[] {s.minSpeed, s.distance / s.duration, s.maxSpeed});
		triple(b, "pwr", s.watts);
		triple(b, "cad", s.cad);
		value(b, "dist", s.distance);
		triple(b, "alt", s.alt);
		if (!Double.isNaN(s.gain)) {
			value(b, "climbingelevation", s.gain);
			value(b, "descendingelevation", s.loss);
		}
		b.append("</summarydata>\n");
	}
}

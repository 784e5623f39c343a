// Replacement server (test code): the in-memory data of the account, filled from a data directory (account.json and TCX files).
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Store {
	public static final class Activity {
		/** displayName of the connection that owns it (stubs/data/friends/{displayName}/*.tcx); null: the account's own */
		public String owner;
		public long id;
		public String name, description = "", location = "", type, subtype, eventType = "uncategorized", device;
		public long uploaded;
		public Tcx tcx;
		public String file;
		public JsonObject swim;
		public final Set<String> likes = new LinkedHashSet<String>();
	}

	public final String username, password, displayName, fullName, location, timeZone;
	public final long userId;
	public final JsonObject account;
	private final List<Activity> activities = new ArrayList<Activity>();
	private long nextId = 100000001L;
	private final List<JsonObject> comments = new ArrayList<JsonObject>();
	private long nextCommentId = 7000001L;

	public Store(File dir) throws IOException {
		Reader r = new InputStreamReader(new FileInputStream(new File(dir, "account.json")), StandardCharsets.UTF_8);
		try {
			account = JsonParser.parseReader(r).getAsJsonObject();
		} finally {
			r.close();
		}
		username = account.get("username").getAsString();
		password = account.get("password").getAsString();
		displayName = account.get("displayName").getAsString();
		userId = account.get("id").getAsLong();
		fullName = string(account, "fullName", displayName);
		location = string(account, "location", "");
		timeZone = string(account, "timeZone", "Europe/London");
		loadFriends(new File(dir, "friends"));
		File[] files = dir.listFiles();
		List<Activity> loaded = new ArrayList<Activity>();
		for (File f : files == null ? new File[0] : files) {
			if (f.getName().toLowerCase().endsWith(".tcx")) {
				InputStream in = new FileInputStream(f);
				try {
					Activity a = activity(Tcx.parse(in), f.getName());
					a.uploaded = a.tcx.stats().end;
					loaded.add(a);
				} finally {
					in.close();
				}
			}
		}
		for (JsonElement e : array("poolSwims")) {
			loaded.add(swim(e.getAsJsonObject()));
		}
		Collections.sort(loaded, new Comparator<Activity>() {
			@Override
			public int compare(Activity a, Activity b) {
				return Long.compare(a.tcx.laps.get(0).start, b.tcx.laps.get(0).start);
			}
		});
		for (Activity a : loaded) {
			add(a);
			for (JsonElement n : object("activityLikes").has(a.file) ? object("activityLikes").getAsJsonArray(a.file) : new JsonArray()) {
				a.likes.add(n.getAsString());
			}
		}
		for (JsonElement e : array("comments")) {
			JsonObject c = e.getAsJsonObject();
			for (Activity a : loaded) {
				if (a.file.equals(c.get("activity").getAsString())) {
					JsonObject added = addComment(a, c.get("author").getAsString(), -1, c.get("body").getAsString());
					added.add("likes", c.has("likes") ? c.getAsJsonArray("likes").deepCopy() : new JsonArray());
				}
			}
		}
	}

	/** A pool swim from its record: one lap whose points end each length (lengths: [seconds, strokes], 0 strokes for a rest). */
	private static Activity swim(JsonObject r) {
		Tcx tcx = new Tcx();
		Tcx.Lap lap = new Tcx.Lap();
		lap.start = Tcx.time(r.get("start").getAsString());
		tcx.laps.add(lap);
		double pool = r.get("poolLength").getAsDouble(), dist = 0;
		long t = lap.start;
		for (JsonElement l : r.getAsJsonArray("lengths")) {
			Tcx.Point p = new Tcx.Point();
			p.time = t += (long) (l.getAsJsonArray().get(0).getAsDouble() * 1000);
			p.dist = dist += l.getAsJsonArray().get(1).getAsInt() > 0 ? pool : 0;
			lap.points.add(p);
		}
		Activity a = activity(tcx, r.get("file").getAsString());
		a.type = "swimming";
		a.subtype = "lap_swimming";
		a.swim = r;
		a.uploaded = t;
		return a;
	}

	/** The connections' activities, numbered apart from the account's own. */
	private void loadFriends(File dir) throws IOException {
		long id = 300000001L;
		File[] owners = dir.listFiles();
		for (File o : owners == null ? new File[0] : owners) {
			File[] files = o.listFiles();
			for (File f : files == null ? new File[0] : files) {
				InputStream in = new FileInputStream(f);
				try {
					Activity a = activity(Tcx.parse(in), f.getName());
					a.uploaded = a.tcx.stats().end;
					a.owner = o.getName();
					a.id = id++;
					activities.add(a);
				} finally {
					in.close();
				}
			}
		}
	}

	/** The account's time zone (UTC when its name is not known). */
	public ZoneId zone() {
		try {
			return ZoneId.of(timeZone);
		} catch (RuntimeException e) {
			return ZoneOffset.UTC;
		}
	}

	static String string(JsonObject o, String key, String def) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? def : e.getAsString();
	}

	public JsonObject object(String key) {
		JsonElement e = account.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	public JsonArray array(String key) {
		JsonElement e = account.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	public Activity addTcx(InputStream in, String fileName) throws IOException {
		Activity a = activity(Tcx.parse(in), fileName);
		a.uploaded = System.currentTimeMillis();
		return add(a);
	}

	/** Adds an activity built from uploaded data other than a TCX file. */
	public Activity add(Tcx tcx, String name) {
		Activity a = activity(tcx, "");
		a.name = name;
		a.uploaded = System.currentTimeMillis();
		return add(a);
	}

	private static Activity activity(Tcx tcx, String fileName) {
		Activity a = new Activity();
		a.tcx = tcx;
		String n = fileName.replaceAll("\\.[^.]*$", "").replaceAll("[_-]+", " ").trim();
		a.name = n.isEmpty() ? tcx.sport : Character.toUpperCase(n.charAt(0)) + n.substring(1);
		a.type = "Running".equalsIgnoreCase(tcx.sport) ? "running" : "Biking".equalsIgnoreCase(tcx.sport) ? "cycling" : "other";
		a.subtype = a.type;
		a.device = tcx.creator != null ? tcx.creator : "Unknown";
		a.file = fileName;
		return a;
	}

	private synchronized Activity add(Activity a) {
		a.id = nextId++;
		activities.add(a);
		return a;
	}

	/** The activities of one connection, or the account's own (owner null). */
	public synchronized List<Activity> activitiesOf(String owner) {
		List<Activity> list = new ArrayList<Activity>();
		for (Activity a : activities) {
			if (owner == null ? a.owner == null : owner.equals(a.owner)) {
				list.add(a);
			}
		}
		return list;
	}

	public synchronized Activity activity(long id) {
		for (Activity a : activities) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	public synchronized List<Activity> activities() {
		return activitiesOf(null);
	}

	/** Adds a comment by author (its profile id looked up among the connections when not given). */
	public synchronized JsonObject addComment(Activity a, String author, long authorId, String body) {
		for (JsonElement c : array("connections")) {
			if (authorId < 0 && author.equals(c.getAsJsonObject().get("displayName").getAsString())) {
				authorId = c.getAsJsonObject().get("id").getAsLong();
			}
		}
		JsonObject c = new JsonObject();
		c.addProperty("id", nextCommentId++);
		c.addProperty("activity", a.id);
		c.addProperty("author", author);
		c.addProperty("authorId", authorId < 0 ? userId : authorId);
		c.addProperty("body", body);
		c.addProperty("time", Math.max(a.uploaded, System.currentTimeMillis()));
		c.add("likes", new JsonArray());
		comments.add(c);
		return c;
	}

	public synchronized List<JsonObject> comments(Activity a) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : comments) {
			if (c.get("activity").getAsLong() == a.id) {
				out.add(c);
			}
		}
		return out;
	}

	public synchronized JsonObject comment(long id) {
		for (JsonObject c : comments) {
			if (c.get("id").getAsLong() == id) {
				return c;
			}
		}
		return null;
	}
}

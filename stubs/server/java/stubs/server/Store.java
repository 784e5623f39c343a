// Replacement server (test code): the in-memory data of the account, filled from a data directory (account.json and TCX files).
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Store {
	public static final class Activity {
		public long id;
		public String name, description = "", location = "", type, subtype, eventType = "uncategorized", device;
		public long uploaded;
		public Tcx tcx;
	}

	public final String username, password, displayName, fullName, location, timeZone;
	public final long userId;
	public final JsonObject account;
	private final List<Activity> activities = new ArrayList<Activity>();
	private long nextId = 100000001L;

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
		Collections.sort(loaded, new Comparator<Activity>() {
			@Override
			public int compare(Activity a, Activity b) {
				return Long.compare(a.tcx.laps.get(0).start, b.tcx.laps.get(0).start);
			}
		});
		for (Activity a : loaded) {
			add(a);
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

	/** Adds an activity parsed elsewhere (a FIT upload). */
	public Activity addParsed(Tcx tcx, String fileName) {
		Activity a = activity(tcx, fileName);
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
		return a;
	}

	private synchronized Activity add(Activity a) {
		a.id = nextId++;
		activities.add(a);
		return a;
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
		return new ArrayList<Activity>(activities);
	}
}

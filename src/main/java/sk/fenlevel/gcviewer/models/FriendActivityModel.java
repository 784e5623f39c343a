/*
 * Holds one activity from a friend's feed. fromGarminJSON parses it from JSON, toDB and fromCursor
 * store and load it as a database row, and toActivity turns it into an ActivityModel for shared
 * display code. Missing numbers keep sentinel values: Double.MIN_VALUE for doubles and
 * Integer.MIN_VALUE for ints.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendActivityModel {

	/**
	 * There is no zone in the pattern, so startTimeLocal is read in the device's default time
	 * zone.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public long id;
	public long accountId;
	public long friendId;
	public String friendName;
	public String friendImage;
	public String name;
	public String description;
	public String activityType;
	public String eventType;
	public long startDateLong;
	/**
	 * Double.MIN_VALUE marks a value the source did not supply. Readers must test for it before
	 * summing or showing, as CategoryStatsModel.processCount does with distance and duration.
	 */
	public double distance = Double.MIN_VALUE, duration = Double.MIN_VALUE,
			avgSpeed = Double.MIN_VALUE, maxSpeed = Double.MIN_VALUE,
			startLat = Double.MIN_VALUE, startLon = Double.MIN_VALUE,
			calories = Double.MIN_VALUE, avgHR = Double.MIN_VALUE,
			maxHR = Double.MIN_VALUE, avgCadence = Double.MIN_VALUE,
			maxCadence = Double.MIN_VALUE, elevationGain = Double.MIN_VALUE,
			elevationLoss = Double.MIN_VALUE;
	/**
	 * Integer.MIN_VALUE marks a missing count, in the same way as the doubles above.
	 */
	public int activeLenghts = Integer.MIN_VALUE, steps = Integer.MIN_VALUE;

	/**
	 * activityId, ownerId, activityName and startTimeLocal are required, and a missing one throws
	 * JSONException. Every other key is optional and is read only when has() passes.
	 */
	public static FriendActivityModel fromGarminJSON(JSONObject obj) throws JSONException {
		FriendActivityModel fam = new FriendActivityModel();
		fam.id = obj.getLong("activityId");
		fam.friendId = obj.getLong("ownerId");

		if (has(obj, "ownerDisplayName"))
			fam.friendName = obj.getString("ownerDisplayName");

		if (has(obj, "ownerProfileImageUrlSmall"))
			fam.friendImage = obj.getString("ownerProfileImageUrlSmall");

		fam.name = obj.getString("activityName");

		if (has(obj, "description"))
			fam.description = obj.getString("description");

		// A badly formatted start time is logged and skipped, which leaves startDateLong at 0
		// while parsing goes on.
		try {
			Date startDate = format.parse(obj.getString("startTimeLocal"));
			fam.startDateLong = startDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (has(obj, "activityType"))
			fam.activityType = obj.getJSONObject("activityType").getString("typeKey");

		if (has(obj, "eventType"))
			fam.eventType = obj.getJSONObject("eventType").getString("typeKey");

		if (has(obj, "distance"))
			fam.distance = obj.getDouble("distance");

		if (has(obj, "duration"))
			fam.duration = obj.getDouble("duration");

		if (has(obj, "elevationGain"))
			fam.elevationGain = obj.getDouble("elevationGain");

		if (has(obj, "elevationLoss"))
			fam.elevationLoss = obj.getDouble("elevationLoss");

		// Multiplying by 3.6 turns metres per second into kilometres per hour, for example 2.5
		// becomes 9.0.
		if (has(obj, "averageSpeed"))
			fam.avgSpeed = obj.getDouble("averageSpeed") * 3.6;

		if (has(obj, "maxSpeed"))
			fam.maxSpeed = obj.getDouble("maxSpeed") * 3.6;

		if (has(obj, "startLatitude"))
			fam.startLat = obj.getDouble("startLatitude");

		if (has(obj, "startLongitude"))
			fam.startLon = obj.getDouble("startLongitude");

		if (has(obj, "calories"))
			fam.calories = obj.getDouble("calories");

		if (has(obj, "averageHR"))
			fam.avgHR = obj.getDouble("averageHR");

		if (has(obj, "maxHR"))
			fam.maxHR = obj.getDouble("maxHR");

		// The running, biking and swimming cadence keys are checked in that order, so the last one
		// present wins. If both running and swim cadence exist, the swim value is kept. maxCadence
		// below works the same way.
		if (has(obj, "averageRunningCadenceInStepsPerMinute"))
			fam.avgCadence = obj.getDouble("averageRunningCadenceInStepsPerMinute");

		if (has(obj, "averageBikingCadenceInRevPerMinute"))
			fam.avgCadence = obj.getDouble("averageBikingCadenceInRevPerMinute");

		if (has(obj, "averageSwimCadenceInStrokesPerMinute"))
			fam.avgCadence = obj.getDouble("averageSwimCadenceInStrokesPerMinute");

		if (has(obj, "maxRunningCadenceInStepsPerMinute"))
			fam.maxCadence = obj.getDouble("maxRunningCadenceInStepsPerMinute");

		if (has(obj, "maxBikingCadenceInRevPerMinute"))
			fam.maxCadence = obj.getDouble("maxBikingCadenceInRevPerMinute");

		if (has(obj, "maxSwimCadenceInStrokesPerMinute"))
			fam.maxCadence = obj.getDouble("maxSwimCadenceInStrokesPerMinute");

		if (has(obj, "activeLengths"))
			fam.activeLenghts = obj.getInt("activeLengths");

		if (has(obj, "steps"))
			fam.steps = obj.getInt("steps");

		return fam;
	}

	/**
	 * Requires the key to be present and not JSON null, so a null value keeps the field's sentinel
	 * instead of being parsed.
	 */
	private static boolean has(JSONObject obj, String key) {
		return obj.has(key) && !obj.isNull(key);
	}

	/**
	 * Sentinel values are stored as they are, so a missing distance is written as Double.MIN_VALUE
	 * and reads back the same. Column names follow the fields, including the activeLenghts
	 * spelling.
	 */
	public ContentValues toDB() {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("accountId", accountId);
		cv.put("friendId", friendId);
		cv.put("friendName", friendName);
		cv.put("friendImage", friendImage);
		cv.put("name", name);
		cv.put("description", description);
		cv.put("activityType", activityType);
		cv.put("eventType", eventType);
		cv.put("startDateLong", startDateLong);
		cv.put("distance", distance);
		cv.put("duration", duration);
		cv.put("avgSpeed", avgSpeed);
		cv.put("maxSpeed", maxSpeed);
		cv.put("startLat", startLat);
		cv.put("startLon", startLon);
		cv.put("calories", calories);
		cv.put("avgHR", avgHR);
		cv.put("maxHR", maxHR);
		cv.put("avgCadence", avgCadence);
		cv.put("maxCadence", maxCadence);
		cv.put("elevationGain", elevationGain);
		cv.put("elevationLoss", elevationLoss);
		cv.put("activeLenghts", activeLenghts);
		cv.put("steps", steps);
		return cv;
	}

	/**
	 * Reads columns 0 to 24 by position, in the same order as the keys in toDB. The query must
	 * return them in that order.
	 */
	public static final FriendActivityModel fromCursor(Cursor cursor) {
		FriendActivityModel am = new FriendActivityModel();
		am.id = cursor.getLong(0);
		am.accountId = cursor.getLong(1);
		am.friendId = cursor.getLong(2);
		am.friendName = cursor.getString(3);
		am.friendImage = cursor.getString(4);
		am.name = cursor.getString(5);
		am.description = cursor.getString(6);
		am.activityType = cursor.getString(7);
		am.eventType = cursor.getString(8);
		am.startDateLong = cursor.getLong(9);
		am.distance = cursor.getDouble(10);
		am.duration = cursor.getDouble(11);
		am.avgSpeed = cursor.getDouble(12);
		am.maxSpeed = cursor.getDouble(13);
		am.startLat = cursor.getDouble(14);
		am.startLon = cursor.getDouble(15);
		am.calories = cursor.getDouble(16);
		am.avgHR = cursor.getDouble(17);
		am.maxHR = cursor.getDouble(18);
		am.avgCadence = cursor.getDouble(19);
		am.maxCadence = cursor.getDouble(20);
		am.elevationGain = cursor.getDouble(21);
		am.elevationLoss = cursor.getDouble(22);
		am.activeLenghts = cursor.getInt(23);
		am.steps = cursor.getInt(24);
		return am;
	}

	/**
	 * accountId is stored negated, so account 3 becomes -3. subactivityType copies activityType.
	 * activeLenghts, steps, friend name and friend image are not carried over. friendActivity
	 * keeps a link back to this object.
	 */
	public ActivityModel toActivity() {
		ActivityModel am = new ActivityModel();
		am.id = id;
		am.name = name;
		am.description = description;
		am.accountId = -accountId;
		am.activityType = activityType;
		am.subactivityType = activityType;
		am.eventType = eventType;
		am.elevationGain = elevationGain;
		am.elevationLoss = elevationLoss;
		am.avgHeartRate = avgHR;
		am.maxHeartRate = maxHR;
		am.avgSpeed = avgSpeed;
		am.maxSpeed = maxSpeed;
		am.avgCadence = avgCadence;
		am.maxCadence = maxCadence;
		am.distance = distance;
		am.duration = duration;
		am.beginTimeLong = startDateLong;
		am.calories = calories;
		am.beginLat = startLat;
		am.beginLon = startLon;
		am.getBeginTime();
		am.friendActivity = this;
		return am;
	}

}

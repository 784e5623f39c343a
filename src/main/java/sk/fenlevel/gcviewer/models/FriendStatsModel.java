/*
 * One instance collects a friend's monthly totals. Each addRecord call parses one month into a new
 * child instance and files it under its activity category in records. It also widens minTime and
 * maxTime to cover every month added so far.
 */
package sk.fenlevel.gcviewer.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendStatsModel {

	public int activities;
	public double distance;
	public double duration;
	public double calories;
	public double elevationGain;
	public String category;
	public long startTime;
	/**
	 * These start at the extremes, so the first parsed month sets both bounds.
	 */
	public long minTime = Long.MAX_VALUE;
	public long maxTime = Long.MIN_VALUE;

	public HashMap<String, ArrayList<FriendStatsModel>> records = new HashMap<String, ArrayList<FriendStatsModel>>();

	public void addRecord(JSONObject jo) throws JSONException {
		FriendStatsModel fsm = new FriendStatsModel();
		fsm.activities = jo.getInt("totalActivities");
		fsm.distance = jo.getDouble("totalDistance");
		fsm.duration = jo.getDouble("totalDuration");
		fsm.calories = jo.getDouble("totalCalories");
		fsm.elevationGain = jo.getDouble("totalElevationGain");
		fsm.category = jo.getJSONObject("parentActivityType").getString("typeKey");

		String start = jo.getString("month");
		// month must be an English three-letter month name, a dash and a four-digit year. It
		// parses to midnight on the first of that month in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM-yyyy", Locale.ENGLISH);
		try {
			Date startDate = sdf.parse(start);
			fsm.startTime = startDate.getTime();

			if (fsm.startTime < minTime)
				minTime = fsm.startTime;
			if (fsm.startTime > maxTime)
				maxTime = fsm.startTime;

			if (!records.containsKey(fsm.category))
				records.put(fsm.category, new ArrayList<FriendStatsModel>());
			records.get(fsm.category).add(fsm);
		} catch (ParseException e) {
		}
	}

}

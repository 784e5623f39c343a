/*
 * Represents one lap of an activity and moves it between a database cursor, ContentValues, Strava
 * lap JSON and the small JSON snippet used by the lap window. getCustomLaps builds laps of a fixed
 * distance by cutting a recorded track, using its cumulative distance and duration series. The
 * derived figures, pace and heart-rate cost, feed getGridModel, which turns the lap into
 * detail-grid cells scaled by the min/max values an adapter keeps across laps. Double.MIN_VALUE
 * marks a figure that was never set; toJson, add and the derived getters skip it.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.adapters.LapsArrayAdapter;
import sk.fenlevel.gcviewer.components.LapWindowAdapter;
import sk.fenlevel.gcviewer.views.LineGraph;

public class LapModel {
    public long id;
    public long activityId; //for db
    public long startTime;
    public double totalTime = Double.MIN_VALUE;
    public double distance = Double.MIN_VALUE;
    public double avgCadence = Double.MIN_VALUE;
    public double maxCadence = Double.MIN_VALUE;
    public double avgHeartRate = Double.MIN_VALUE;
    public double maxHeartRate = Double.MIN_VALUE;
    public double avgSpeed = Double.MIN_VALUE;
    public double maxSpeed = Double.MIN_VALUE;
    public double steps = Double.MIN_VALUE;
    public double calories = Double.MIN_VALUE;
    public double avgPower = Double.MIN_VALUE;
    public double maxPower = Double.MIN_VALUE;
    /**
     * Neither toDB nor fromCursor handles lat and lon.
     */
    public double lat = Double.MIN_VALUE;
    public double lon = Double.MIN_VALUE;

    /**
     * Stored as 1 or 0 in the "active" column.
     */
    public boolean active = true;

    /**
     * Reads positions 0 to 15, with "active" at 13 ahead of the power columns at 14 and 15, so the
     * query's column order must match this.
     */
    public static final LapModel fromCursor(Cursor c) {
        LapModel lap = new LapModel();
        lap.id = c.getLong(0);
        lap.activityId = c.getLong(1);
        lap.startTime = c.getLong(2);
        lap.totalTime = c.getDouble(3);
        lap.distance = c.getDouble(4);
        lap.avgCadence = c.getDouble(5);
        lap.maxCadence = c.getDouble(6);
        lap.avgHeartRate = c.getDouble(7);
        lap.maxHeartRate = c.getDouble(8);
        lap.avgSpeed = c.getDouble(9);
        lap.maxSpeed = c.getDouble(10);
        lap.steps = c.getDouble(11);
        lap.calories = c.getDouble(12);
        lap.active = c.getInt(13) == 1;
        lap.avgPower = c.getDouble(14);
        lap.maxPower = c.getDouble(15);
        return lap;
    }

    /**
     * id is omitted so the database assigns it.
     */
    public ContentValues toDB() {
        ContentValues cv = new ContentValues();
        cv.put("activityId", activityId);
        cv.put("startTime", startTime);
        cv.put("totalTime", totalTime);
        cv.put("distance", distance);
        cv.put("avgCadence", avgCadence);
        cv.put("maxCadence", maxCadence);
        cv.put("avgHeartRate", avgHeartRate);
        cv.put("maxHeartRate", maxHeartRate);
        cv.put("avgSpeed", avgSpeed);
        cv.put("maxSpeed", maxSpeed);
        cv.put("steps", steps);
        cv.put("calories", calories);
        cv.put("active", active ? 1 : 0);
        cv.put("avgPower", avgPower);
        cv.put("maxPower", maxPower);
        return cv;
    }

    /**
     * Emits the lap-type tag plus only the time and distance values that are set; a JSONException
     * is swallowed, and whatever was put so far is returned.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", LapWindowAdapter.TYPE_LAP);
            if (totalTime != Double.MIN_VALUE)
                jo.put("totalTime", totalTime);
            if (distance != Double.MIN_VALUE)
                jo.put("distance", distance);
        } catch (JSONException e) {

        }
        return jo;
    }

    /**
     * Divides time by distance and scales by 1000/60, e.g. 300 over 1000 gives 0.3 × 1000 / 60 =
     * 5.0, which is minutes per kilometre when the inputs are seconds and metres; returns
     * Double.MIN_VALUE when distance is 0 or unset.
     */
    public double getPace() {
        if (distance == 0 || distance == Double.MIN_VALUE)
            return Double.MIN_VALUE;
        return (totalTime / distance) * 1000 / 60;
    }
    /**
     * Returns null when length is 0 and an empty list when either series is missing; otherwise the
     * list holds at least one lap, and the last lap holds the leftover distance.
     */
    public static ArrayList<LapModel> getCustomLaps(double length, TrackModel points) {
        ArrayList<LapModel> laps = null;
        if (length == 0)
            return laps;
        laps = new ArrayList<LapModel>();
        LapModel lm = new LapModel();
        laps.add(lm);
        double total = 0;
        double totalTime = 0;
        int size = points.size();
        double[] distances = points.getByType(LineGraph.TYPE_TOTAL_DISTANCE);
        double[] times = points.getByType(LineGraph.TYPE_TOTAL_DURATION);
        if (distances == null || times == null) {
            return new ArrayList<LapModel>();
        }
        // Deltas are measured from the first sample, so the track need not start at zero distance
        // or zero time.
        double firstDistance = distances[0];
        double firstDuration = times[0];
        double prevDistance = firstDistance;
        double prevDuration = firstDuration;
        // Indexes both arrays up to points.size().
        for (int i = 0; i < size; i++) {
            total += distances[i] - prevDistance;
            totalTime += times[i] - prevDuration;
            prevDistance = distances[i];
            prevDuration = times[i];
            // A lap closes only once the running distance exceeds length. The closed lap records
            // exactly length as its distance but all the time accumulated, and the excess distance
            // carries into the next lap while its time restarts at zero. With length 1000 and
            // samples (0 m, 0 s), (600, 100), (1100, 190), (1500, 260), the third sample closes
            // lap one at 1000 m and 190 s, carrying 100 m. The final sample then leaves lap two at
            // 500 m and 70 s.
            if (total > length) {
                lm.distance = length;
                lm.totalTime = totalTime;
                total -= length;
                totalTime = 0;
                lm = new LapModel();
                laps.add(lm);
            }
        }
        lm.distance = total;
        lm.totalTime = totalTime;
        return laps;
    }
    /**
     * Builds cells in a fixed order (distance, duration, pace, heart rate, calories, speed, power,
     * heart-rate cost), each paired with the adapter's range for that metric. add drops unset and
     * zero values, so a lap can yield fewer cells.
     */
    public ArrayList<DetailGridModel> getGridModel(LapsArrayAdapter adapter) {
        ArrayList<DetailGridModel> dgm = new ArrayList<DetailGridModel>();
        add(dgm, distance, LineGraph.TYPE_DISTANCE, adapter.minDistance, adapter.maxDistance);
        add(dgm, totalTime, LineGraph.TYPE_DURATION, adapter.minDuration, adapter.maxDuration);
        add(dgm, getPace(), LineGraph.TYPE_PACE_SHORT, adapter.minPace, adapter.maxPace);
        add(dgm, avgHeartRate, LineGraph.TYPE_HEART_RATE, adapter.minHR, adapter.maxHR);
        add(dgm, calories, LineGraph.TYPE_CALORIES, adapter.minCal, adapter.maxCal);
        add(dgm, avgSpeed, LineGraph.TYPE_SPEED, adapter.minSpeed, adapter.maxSpeed);
        add(dgm, avgPower, LineGraph.TYPE_POWER, adapter.minPower, adapter.maxPower);
        add(dgm, getHRCost(), LineGraph.TYPE_HR_COST, adapter.minHRCost, adapter.maxHRCost);
        return dgm;
    }
    /**
     * Multiplies pace by average heart rate, e.g. 5.0 × 150 = 750; an unset or non-positive input
     * gives Double.MIN_VALUE, which add then skips.
     */
    public double getHRCost() {
        if (getPace() == Double.MIN_VALUE || avgHeartRate == Double.MIN_VALUE || getPace() <= 0 || avgHeartRate <= 0)
            return Double.MIN_VALUE;
        return getPace()*avgHeartRate;
    }
    private void add(ArrayList<DetailGridModel> dgm, double val, int type, double min, double max) {
        if (val == Double.MIN_VALUE || val == 0)
            return;
        dgm.add(new DetailGridModel(val, type, min, max));
    }
    /**
     * Appends one lap per array element to activity.laps, each tagged with activity.id, and
     * missing optional keys keep the unset marker. A missing "start_date" throws JSONException,
     * while an unparseable one leaves startTime at 0.
     */
    public static void fromStravaJson(JSONArray json, ActivityModel activity) throws JSONException {
        int size = json.length();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The pattern has no zone field, so the timestamp is read as UTC; parse(String) stops
        // after the seconds and ignores any trailing text.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < size; i++) {
            JSONObject obj = json.getJSONObject(i);
            LapModel lm = new LapModel();
            lm.activityId = activity.id;
            if (obj.has("elapsed_time"))
                lm.totalTime = obj.getDouble("elapsed_time");
            if (obj.has("distance"))
                lm.distance = obj.getDouble("distance");
            if (obj.has("average_speed"))
                lm.avgSpeed = obj.getDouble("average_speed")*3.6;
            if (obj.has("max_speed"))
                lm.maxSpeed = obj.getDouble("max_speed")*3.6;
            if (obj.has("average_cadence"))
                lm.avgCadence = obj.getDouble("average_cadence");
            if (obj.has("average_heartrate"))
                lm.avgHeartRate = obj.getDouble("average_heartrate");
            if (obj.has("max_heartrate"))
                lm.maxHeartRate = obj.getDouble("max_heartrate");
            try {
                String start_time = obj.getString("start_date");
                DateTime beginT = new DateTime(formatter.parse(start_time).getTime());
                lm.startTime = beginT.getMillis();
            } catch (ParseException e) {
            }
            activity.laps.add(lm);
        }
    }
}

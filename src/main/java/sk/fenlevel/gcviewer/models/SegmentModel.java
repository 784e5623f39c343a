/*
 * Builds one segment effort record from a JSON object that nests a "segment" object, or from a
 * database cursor row, and flattens it back into ContentValues for storage. Numeric fields start
 * at Double.MIN_VALUE or Integer.MIN_VALUE and keep that value when the JSON lacks the key, so a
 * missing value stays distinct from zero. fromCursor reads columns by position in the same order
 * that toDB writes its keys, so the query projection must follow that order.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmentModel {

    public long id = 0;
    public long activityId = 0;
    public long accountId = 0;
    /**
     * Taken from the nested segment's id, while id holds the outer object's id, so several records
     * can share one segmentId.
     */
    public long segmentId = 0;
    public String name = null;
    public String location = null;
    public double duration = Double.MIN_VALUE;
    public double movingDuration = Double.MIN_VALUE;
    public double distance = Double.MIN_VALUE;
    public long startTime = 0;
    public int startIndex = 0;
    public int endIndex = 0;
    public double avgGrade = Double.MIN_VALUE;
    public double maxGrade = Double.MIN_VALUE;
    public double maxElevation = Double.MIN_VALUE;
    public double minElevation = Double.MIN_VALUE;
    public double startLat = Double.MIN_VALUE;
    public double startLon = Double.MIN_VALUE;
    public double endLat = Double.MIN_VALUE;
    public double endLon = Double.MIN_VALUE;
    public int climbCateg = Integer.MIN_VALUE;

    /**
     * Missing required keys throw JSONException: id, name, elapsed_time, moving_time, distance,
     * start_index, end_index, the segment object and both latlng arrays. The grade, elevation and
     * climb keys are optional and keep their sentinel. activityId and accountId are copied from
     * am, so am must already carry its ids.
     */
    public static final SegmentModel fromStravaJson(JSONObject obj, ActivityModel am) throws JSONException {
        JSONObject segment = obj.getJSONObject("segment");

        SegmentModel sm = new SegmentModel();
        sm.id = obj.getLong("id");
        sm.activityId = am.id;
        sm.accountId = am.accountId;
        sm.segmentId = segment.getLong("id");
        sm.name = obj.getString("name");
        // Location takes the first present of city, state and country, in that order, and stays
        // null if none is present.
        if (segment.has("city")) {
            sm.location = segment.getString("city");
        } else if (segment.has("state")) {
            sm.location = segment.getString("state");
        } else if (segment.has("country")) {
            sm.location = segment.getString("country");
        }
        sm.duration = obj.getDouble("elapsed_time");
        sm.movingDuration = obj.getDouble("moving_time");
        sm.distance = obj.getDouble("distance");
        try {
            // start_date is given in UTC (its trailing "Z" is not parsed). A parse failure is
            // swallowed and leaves startTime at 0.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String start_time = obj.getString("start_date");
            final DateTime beginT = new DateTime(formatter.parse(start_time).getTime());
            sm.startTime = beginT.getMillis();
        } catch (ParseException e) { }

        sm.startIndex = obj.getInt("start_index");
        sm.endIndex = obj.getInt("end_index");

        if (segment.has("average_grade")) sm.avgGrade = segment.getDouble("average_grade");
        if (segment.has("maximum_grade")) sm.maxGrade = segment.getDouble("maximum_grade");

        if (segment.has("elevation_high")) sm.maxElevation = segment.getDouble("elevation_high");
        if (segment.has("elevation_low")) sm.minElevation = segment.getDouble("elevation_low");

        // Each latlng array holds latitude at index 0 and longitude at index 1. An array with
        // fewer than two entries throws JSONException.
        JSONArray ja = segment.getJSONArray("start_latlng");
        sm.startLat = ja.getDouble(0);
        sm.startLon = ja.getDouble(1);

        ja = segment.getJSONArray("end_latlng");
        sm.endLat = ja.getDouble(0);
        sm.endLon = ja.getDouble(1);

        if (segment.has("climb_category")) sm.climbCateg = segment.getInt("climb_category");

        return sm;
    }


    /**
     * Columns are read by position: 0 id, 1 segmentId, 2 activityId, 3 accountId, then the
     * remaining fields in declaration order down to climbCateg at 20, matching the key order in
     * toDB.
     */
    public static final SegmentModel fromCursor(Cursor c) {
        SegmentModel sm = new SegmentModel();
        sm.id = c.getLong(0);
        sm.segmentId = c.getLong(1);
        sm.activityId = c.getLong(2);
        sm.accountId = c.getLong(3);
        sm.name = c.getString(4);
        sm.location = c.getString(5);
        sm.duration = c.getDouble(6);
        sm.movingDuration = c.getDouble(7);
        sm.distance = c.getDouble(8);
        sm.startTime = c.getLong(9);
        sm.startIndex = c.getInt(10);
        sm.endIndex = c.getInt(11);
        sm.avgGrade = c.getDouble(12);
        sm.maxGrade = c.getDouble(13);
        sm.maxElevation = c.getDouble(14);
        sm.minElevation = c.getDouble(15);
        sm.startLat = c.getDouble(16);
        sm.startLon = c.getDouble(17);
        sm.endLat = c.getDouble(18);
        sm.endLon = c.getDouble(19);
        sm.climbCateg = c.getInt(20);
        return sm;
    }

    /**
     * Every field is written, id included, and a null name or location is stored as a null value.
     */
    public ContentValues toDB() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("segmentId", segmentId);
        cv.put("activityId", activityId);
        cv.put("accountId", accountId);
        cv.put("name", name);
        cv.put("location", location);
        cv.put("duration", duration);
        cv.put("movingDuration", movingDuration);
        cv.put("distance", distance);
        cv.put("startTime", startTime);
        cv.put("startIndex", startIndex);
        cv.put("endIndex", endIndex);
        cv.put("avgGrade", avgGrade);
        cv.put("maxGrade", maxGrade);
        cv.put("maxElevation", maxElevation);
        cv.put("minElevation", minElevation);
        cv.put("startLat", startLat);
        cv.put("startLon", startLon);
        cv.put("endLat", endLat);
        cv.put("endLon", endLon);
        cv.put("climbCateg", climbCateg);
        return cv;
    }
}

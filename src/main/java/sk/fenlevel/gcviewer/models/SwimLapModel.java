/*
 * Holds one swim length's metrics, written to ContentValues by toDB and rebuilt from a cursor row
 * by fromCursor. SwimModel.computeValuesFromLaps aggregates lists of these. Fields start at
 * Double.MIN_VALUE, or Long.MIN_VALUE for beginTime, which the aggregation treats as not set.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

public class SwimLapModel {
    public long id = 0;
    public long activityId = 0;

    public double maxSpeed = Double.MIN_VALUE;
    public double minSpeed = Double.MIN_VALUE;
    public double speed = Double.MIN_VALUE;
    public double avgSwolf = Double.MIN_VALUE;
    public double numStrokes = Double.MIN_VALUE;
    public double avgSpeed = Double.MIN_VALUE;
    public double avgPace = Double.MIN_VALUE;
    public double duration = Double.MIN_VALUE;
    public double distance = Double.MIN_VALUE;
    /**
     * Stored as a double, and isActive counts the lap as active only when it equals exactly 1.
     */
    public double active = Double.MIN_VALUE;
    public double stroke = Double.MIN_VALUE;
    public double efficiency = Double.MIN_VALUE;
    public long beginTime = Long.MIN_VALUE;

    /**
     * id is not written, only activityId and the metrics.
     */
    public ContentValues toDB() {
        ContentValues cv = new ContentValues();
        cv.put("activityId", activityId);
        cv.put("maxSpeed", maxSpeed);
        cv.put("minSpeed", minSpeed);
        cv.put("speed", speed);
        cv.put("avgSwolf", avgSwolf);
        cv.put("numStrokes", numStrokes);
        cv.put("avgSpeed", avgSpeed);
        cv.put("avgPace", avgPace);
        cv.put("duration", duration);
        cv.put("distance", distance);
        cv.put("active", active);
        cv.put("stroke", stroke);
        cv.put("efficiency", efficiency);
        cv.put("beginTime", beginTime);
        return cv;
    }

    public boolean isActive() {
        return active == 1;
    }

    /**
     * Columns are positional: 0 is id, then maxSpeed at 1 through beginTime at 13 in declaration
     * order. activityId is not read and keeps 0.
     */
    public static final SwimLapModel fromCursor(Cursor c) {
        SwimLapModel sm = new SwimLapModel();
        sm.id = c.getLong(0);
        sm.maxSpeed = c.getDouble(1);
        sm.minSpeed = c.getDouble(2);
        sm.speed = c.getDouble(3);
        sm.avgSwolf = c.getDouble(4);
        sm.numStrokes = c.getDouble(5);
        sm.avgSpeed = c.getDouble(6);
        sm.avgPace = c.getDouble(7);
        sm.duration = c.getDouble(8);
        sm.distance = c.getDouble(9);
        sm.active = c.getDouble(10);
        sm.stroke = c.getDouble(11);
        sm.efficiency = c.getDouble(12);
        sm.beginTime = c.getLong(13);

        return sm;
    }
}

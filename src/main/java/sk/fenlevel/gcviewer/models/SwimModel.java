/*
 * Holds swim summary figures for one activity, filled from a JSON summary, from a cursor row, or
 * by computeValuesFromLaps from the laps list. The laps list is neither written by toDB nor read
 * by fromCursor, so it must be filled separately before computing. A value left at
 * Double.MIN_VALUE means the source had none, and computeValuesFromLaps overwrites only what it
 * can derive.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SwimModel {
    public long id = 0;
    public long activityId = 0;

    public double minSwolf = Double.MIN_VALUE;
    public double minStrokes = Double.MIN_VALUE;
    public double avgStrokes = Double.MIN_VALUE;
    public double avgSwolf = Double.MIN_VALUE;
    public double totalStrokes = Double.MIN_VALUE;
    public double poolLength = Double.MIN_VALUE;
    public double totalActiveLenghts = Double.MIN_VALUE;
    public double totalLenghts = Double.MIN_VALUE;
    public double avgEfficiency = Double.MIN_VALUE;
    public double minEfficiency = Double.MIN_VALUE;

    public ArrayList<SwimLapModel> laps = new ArrayList<SwimLapModel>();

    /**
     * Each metric is an object under "activitySummary" whose "value" is read. Absent keys keep the
     * sentinel, but a missing activitySummary throws JSONException. poolLength is the only metric
     * whose whole object is passed to ActivityModel.toMeters.
     */
    public static final SwimModel fromGarminJSON(JSONObject obj) throws JSONException {
        SwimModel am = new SwimModel();

        JSONObject summary = obj.getJSONObject("activitySummary");
        if (has(summary, "MinSwolf")) {
            am.minSwolf = summary.getJSONObject("MinSwolf").getDouble("value");
        }
        if (has(summary, "MinStrokes")) {
            am.minStrokes = summary.getJSONObject("MinStrokes").getDouble("value");
        }

        if (has(summary, "WeightedMeanStrokes")) {
            am.avgStrokes = summary.getJSONObject("WeightedMeanStrokes").getDouble("value");
        }

        if (has(summary, "WeightedMeanSwolf")) {
            am.avgSwolf = summary.getJSONObject("WeightedMeanSwolf").getDouble("value");
        }

        if (has(summary, "SumStrokes")) {
            am.totalStrokes = summary.getJSONObject("SumStrokes").getDouble("value");
        }

        if (has(summary, "SumPoolLength")) {
            am.poolLength = ActivityModel.toMeters(summary.getJSONObject("SumPoolLength"));
        }

        if (has(summary, "SumNumActiveLengths")) {
            am.totalActiveLenghts = summary.getJSONObject("SumNumActiveLengths").getDouble("value");
        }

        if (has(summary, "SumNumLengths")) {
            am.totalLenghts = summary.getJSONObject("SumNumLengths").getDouble("value");
        }

        if (has(summary, "WeightedMeanEfficiency")) {
            am.avgEfficiency = summary.getJSONObject("WeightedMeanEfficiency").getDouble("value");
        }

        if (has(summary, "MinEfficiency")) {
            am.minEfficiency = summary.getJSONObject("MinEfficiency").getDouble("value");
        }

        return am;
    }

    /**
     * id and laps are not written.
     */
    public ContentValues toDB() {
        ContentValues cv = new ContentValues();
        cv.put("activityId", activityId);
        cv.put("minSwolf", minSwolf);
        cv.put("minStrokes", minStrokes);
        cv.put("avgStrokes", avgStrokes);
        cv.put("avgSwolf", avgSwolf);
        cv.put("totalStrokes", totalStrokes);
        cv.put("poolLength", poolLength);
        cv.put("totalActiveLenghts", totalActiveLenghts);
        cv.put("totalLenghts", totalLenghts);
        cv.put("avgEfficiency", avgEfficiency);
        cv.put("minEfficiency", minEfficiency);
        return cv;
    }

    /**
     * Columns are positional: 0 is id, 1 is activityId, then minSwolf through minEfficiency at 11,
     * in the same order as toDB.
     */
    public static final SwimModel fromCursor(Cursor c) {
        SwimModel am = new SwimModel();
        am.id = c.getLong(0);
        am.activityId = c.getLong(1);
        am.minSwolf = c.getDouble(2);
        am.minStrokes = c.getDouble(3);
        am.avgStrokes = c.getDouble(4);
        am.avgSwolf = c.getDouble(5);
        am.totalStrokes = c.getDouble(6);
        am.poolLength = c.getDouble(7);
        am.totalActiveLenghts = c.getDouble(8);
        am.totalLenghts = c.getDouble(9);
        am.avgEfficiency = c.getDouble(10);
        am.minEfficiency = c.getDouble(11);
        return am;
    }

    private static final boolean has(JSONObject obj, String value) throws JSONException {
        return obj.has(value);
    }

    /**
     * Minima skip laps whose value is the sentinel, and each minimum stays unchanged when no lap
     * has a value. Stroke totals count only active laps, while the swolf and efficiency sums take
     * every lap with a value, and all three are divided by the active count. Example: two active
     * laps with numStrokes 20 and 22 and swolf 40 and 42, plus a rest lap with no values, give
     * totalStrokes 42, avgStrokes 21 and avgSwolf 41.
     */
    public void computeValuesFromLaps() {
        int size = laps.size();
        int activeLaps = 0;
        double totalS = 0D;
        double totalSwolf = 0D;
        double totalEff = 0D;
        double minSw = Double.MAX_VALUE;
        double minSt = Double.MAX_VALUE;
        double minEff = Double.MAX_VALUE;
        SwimLapModel slm;
        for (int i = 0;i<size;i++) {
            slm = laps.get(i);
            if (slm.avgSwolf != Double.MIN_VALUE && slm.avgSwolf < minSw) {
                minSw = slm.avgSwolf;
            }
            // minStrokes comes from each lap's stroke field, while totalStrokes and avgStrokes use
            // numStrokes.
            if (slm.stroke != Double.MIN_VALUE && slm.stroke < minSt) {
                minSt = slm.stroke;
            }
            if (slm.efficiency != Double.MIN_VALUE && slm.efficiency < minEff) {
                minEff = slm.efficiency;
            }
            // poolLength ends as the distance of the last lap whose distance is neither 0 nor the
            // sentinel.
            if (slm.distance != 0D && slm.distance != Double.MIN_VALUE) {
                poolLength = slm.distance;
            }
            if (slm.numStrokes != Double.MIN_VALUE && slm.isActive()) totalS += slm.numStrokes;

            if (slm.avgSwolf != Double.MIN_VALUE) {
                totalSwolf += slm.avgSwolf;
            }

            if (slm.efficiency != Double.MIN_VALUE) {
                totalEff += slm.efficiency;
            }

            if (slm.isActive()) activeLaps++;
        }
        // The counts are set even for an empty list, giving 0 lengths and 0 strokes.
        totalActiveLenghts = activeLaps;
        totalLenghts = size;
        totalStrokes = totalS;

        if (minSw != Double.MAX_VALUE) {
            minSwolf = minSw;
        }

        if (minSt != Double.MAX_VALUE) {
            minStrokes = minSt;
        }

        if (minEff != Double.MAX_VALUE) {
            minEfficiency = minEff;
        }

        // With no active lap, the three averages keep their previous values instead of dividing by
        // zero.
        if (activeLaps != 0) {
            avgStrokes = totalS / activeLaps;
            avgSwolf = totalSwolf / activeLaps;
            avgEfficiency = totalEff / activeLaps;
        }
    }
}

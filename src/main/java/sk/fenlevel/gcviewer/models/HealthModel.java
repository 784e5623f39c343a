/*
 * Holds one day's body measurements and converts them between a JSON array of measurement objects,
 * a database cursor and a ContentValues row. fromJSON scans the array, where each object may carry
 * any of several "direct" entries, converts pounds to kilograms and inches to centimetres, and
 * snaps the timestamp to midnight. Measurements missing from the input keep Double.MIN_VALUE, and
 * that marker is written to and read back from the database like any other value. toDB writes
 * named columns, and fromCursor reads them back by position.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthModel {

    public long id;
    public long time;
    public long accountId;
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number; here it only marks
     * a measurement that was never set.
     */
    public double weight = Double.MIN_VALUE;
    public double height = Double.MIN_VALUE;
    public double bodyFat = Double.MIN_VALUE;
    public double bodyWater = Double.MIN_VALUE;
    public double dailyCaloricIntake = Double.MIN_VALUE;
    public double bodyVisceralFat = Double.MIN_VALUE;
    public double bodyPhysiqueRating = Double.MIN_VALUE;
    public double bodyMuscleMass = Double.MIN_VALUE;
    public double bodyBoneMass = Double.MIN_VALUE;
    public double bodyMetabolicAge = Double.MIN_VALUE;
    public double activityClass = Double.MIN_VALUE;

    public boolean fromPrefill = false;

    /**
     * id is left out so the database assigns it, and accountId must be set by the caller because
     * neither factory fills it.
     */
    public ContentValues toDB() {
        ContentValues cv = new ContentValues();
        cv.put("time", time);
        cv.put("weight", weight);
        cv.put("height", height);
        cv.put("bodyFat", bodyFat);
        cv.put("bodyWater", bodyWater);
        cv.put("dailyCaloricIntake", dailyCaloricIntake);
        cv.put("bodyVisceralFat", bodyVisceralFat);
        cv.put("bodyPhysiqueRating", bodyPhysiqueRating);
        cv.put("bodyMuscleMass", bodyMuscleMass);
        cv.put("bodyBoneMass", bodyBoneMass);
        cv.put("bodyMetabolicAge", bodyMetabolicAge);
        cv.put("activityClass", activityClass);
        cv.put("accountId", accountId);

        return cv;
    }

    /**
     * Positions 0 to 12 must follow the column order of the query; accountId is not read back and
     * stays 0.
     */
    public static final HealthModel fromCursor(Cursor c) {
        HealthModel model = new HealthModel();
        model.id = c.getLong(0);
        model.time = c.getLong(1);
        model.weight = c.getDouble(2);
        model.height = c.getDouble(3);
        model.bodyFat = c.getDouble(4);
        model.bodyWater = c.getDouble(5);
        model.dailyCaloricIntake = c.getDouble(6);
        model.bodyVisceralFat = c.getDouble(7);
        model.bodyPhysiqueRating = c.getDouble(8);
        model.bodyMuscleMass = c.getDouble(9);
        model.bodyBoneMass = c.getDouble(10);
        model.bodyMetabolicAge = c.getDouble(11);
        model.activityClass = c.getDouble(12);
        // Logs the timestamp and weight of every row read, under the "weight" tag.
        Log.d("weight", model.time + " " + model.weight);

        return model;
    }

    /**
     * A later array entry overwrites an earlier one with the same key, and a missing key leaves
     * its field untouched, so an empty array yields a model with every measurement unset.
     */
    public static final HealthModel fromJSON(JSONArray arr) throws JSONException {
        HealthModel hm = new HealthModel();
        int size = arr.length();
        for (int i = 0; i < size; i++) {
            JSONObject curr = arr.getJSONObject(i);
            // The timestamp string may be written in exponent form, which fromShortenedNum
            // expands.
            if (curr.has("directLocalDateTime")) {
                hm.time = fromShortenedNum(curr.getJSONObject("directLocalDateTime").getString("value"));
            }
            if (curr.has("directWeight")) {
                hm.weight = toWeight(curr.getJSONObject("directWeight"));
            }
            if (curr.has("directHeight")) {
                hm.height = toHeight(curr.getJSONObject("directHeight"));
            }
            if (curr.has("directBodyFat")) {
                hm.bodyFat = toPercent(curr.getJSONObject("directBodyFat"));
            }
            if (curr.has("directBodyWater")) {
                hm.bodyWater = toPercent(curr.getJSONObject("directBodyWater"));
            }
            if (curr.has("directDailyCaloricIntake")) {
                hm.dailyCaloricIntake = toPercent(curr.getJSONObject("directDailyCaloricIntake"));
            }
            if (curr.has("directBodyMetabolicAge")) {
                hm.bodyMetabolicAge = toPercent(curr.getJSONObject("directBodyMetabolicAge"));
            }
            if (curr.has("directBodyVisceralFat")) {
                hm.bodyVisceralFat = toPercent(curr.getJSONObject("directBodyVisceralFat"));
            }
            if (curr.has("directBodyPhysiqueRating")) {
                hm.bodyPhysiqueRating = toPercent(curr.getJSONObject("directBodyPhysiqueRating"));
            }
            if (curr.has("directBodyMuscleMass")) {
                hm.bodyMuscleMass = toWeight(curr.getJSONObject("directBodyMuscleMass"));
            }
            if (curr.has("directBodyBoneMass")) {
                hm.bodyBoneMass = toWeight(curr.getJSONObject("directBodyBoneMass"));
            }
            if (curr.has("directActivityClass")) {
                // Goes through toWeight, so a "lbs" unit is converted here as it would be for a
                // mass.
                hm.activityClass = toWeight(curr.getJSONObject("directActivityClass"));
            }
        }
        // Truncates the time to midnight in the default time zone, so all measurements from one
        // local day share one time key.
        hm.time = new DateTime(hm.time).withMillisOfDay(0).toDate().getTime();
        return hm;
    }

    /**
     * Returns "value" as reported and ignores any unit.
     */
    private static double toPercent(JSONObject obj) throws JSONException {
        return obj.getDouble("value");
    }

    /**
     * Converts inches to centimetres, e.g. 70 in × 2.54 = 177.8 cm; any other unit passes through
     * unchanged, and a missing "unitAbbr" throws JSONException.
     */
    private static double toHeight(JSONObject obj) throws JSONException {
        double value = obj.getDouble("value");
        if (obj.getString("unitAbbr").equals("in"))
            value *= 2.54; // convert to cm
        return value;
    }

    /**
     * Converts pounds to kilograms, e.g. 150 lbs × 0.4535923 ≈ 68.04 kg; any other unit passes
     * through unchanged.
     */
    private static double toWeight(JSONObject obj) throws JSONException {
        double value = obj.getDouble("value");
        if (obj.getString("unitAbbr").equals("lbs"))
            value *= 0.4535923; // convert to kilo
        return value;
    }
    /**
     * Splits the string at "E" into a mantissa and an exponent, e.g. "1.5E2" gives 1.5 × 10^2 =
     * 150, while "1234" has no exponent and gives 1234; the cast to long truncates toward zero.
     */
    public static long fromShortenedNum(String string) {
        String parts[] = string.split("E");
        int multi = 0;
        double d = Double.parseDouble(parts[0]);
        if (parts.length == 2)
            multi = Integer.parseInt(parts[1]);
        return (long) (d * Math.pow(10, multi));
    }
}

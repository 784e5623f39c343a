/*
 * Holds one goal with its target, date window, status flags and three progress breakdowns, and
 * moves it between a JSON object, a database cursor and a ContentValues row. fromJSON builds a
 * goal from an object whose nested "progress", "remaining" and "overage" objects each carry
 * percent, days and amount. toDB flattens the same fields into named columns, and fromCursor reads
 * them back by column position. Dates travel as day strings in JSON but as epoch milliseconds in
 * the database, and booleans travel as 1 or 0.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class GoalModel {

    public long id;
    public String name;
    public String type;
    public double target;
    public String unit; // "unitDisplay"
    public LocalDateTime startDate;
    /**
     * Once filled by fromJSON, this points at the last millisecond of its day, so the goal window
     * covers the whole end day.
     */
    public LocalDateTime endDate;
    public String activityType;
    public String period;
    public boolean isActive;
    public boolean isCompleted;
    public double progressPercent; // "progress": {"percent", "days", "amount"}
    public double progressDays;
    public double progressAmount;
    public double remainingPercent; // "remaining": {"percent", "days", "amount"}
    public double remainingDays;
    public double remainingAmount;
    public double overagePercent; // "overage": {"percent", "days", "amount"}
    public double overageDays;
    public double overageAmount;

    /**
     * Written by toDB, but neither factory sets it, so the caller assigns it before saving.
     */
    public long accountId;

    /**
     * Parses the day-only "startDate" and "endDate" strings as midnight in the device's default
     * time zone.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Each get call throws JSONException when its key is missing or has the wrong type, so every
     * listed key, including all nine nested values, is required.
     */
    public static final GoalModel fromJSON(JSONObject obj) throws JSONException {
        GoalModel gm = new GoalModel();
        gm.id = obj.getLong("id");
        gm.name = obj.getString("name");
        gm.type = obj.getString("type");
        gm.target = obj.getDouble("target");
        gm.unit = obj.getString("unitDisplay");
        gm.activityType = obj.getString("activityType");
        gm.period = obj.getString("period");
        gm.isActive = obj.getBoolean("isActive");
        gm.isCompleted = obj.getBoolean("isCompleted");

        gm.progressPercent = obj.getJSONObject("progress").getDouble("percent");
        gm.progressDays = obj.getJSONObject("progress").getDouble("days");
        gm.progressAmount = obj.getJSONObject("progress").getDouble("amount");

        gm.remainingPercent = obj.getJSONObject("remaining").getDouble("percent");
        gm.remainingDays = obj.getJSONObject("remaining").getDouble("days");
        gm.remainingAmount = obj.getJSONObject("remaining").getDouble("amount");

        gm.overagePercent = obj.getJSONObject("overage").getDouble("percent");
        gm.overageDays = obj.getJSONObject("overage").getDouble("days");
        gm.overageAmount = obj.getJSONObject("overage").getDouble("amount");

        // A ParseException is only logged, which leaves startDate and endDate null (or only
        // endDate, if just the second parse fails); toDB needs both to be non-null.
        try {
            gm.startDate = new LocalDateTime(DATE_FORMAT.parse(obj.getString("startDate")));
            gm.endDate = new LocalDateTime(DATE_FORMAT.parse(obj.getString("endDate")));
            // Moves the end from 00:00:00.000 to 23:59:59.999 of that same day, so comparisons
            // against the end include every moment of the final day.
            gm.endDate = gm.endDate.plusDays(1).minusMillis(1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return gm;
    }

    /**
     * Positions 0 to 19 must follow the column order of the query that opened the cursor:
     * positions 5 and 6 hold the epoch milliseconds written by toDB, and positions 9 and 10 hold
     * the 1/0 flags.
     */
    public static final GoalModel fromCursor(Cursor c) {
        GoalModel gm = new GoalModel();
        gm.id = c.getLong(0);
        gm.name = c.getString(1);
        gm.type = c.getString(2);
        gm.target = c.getDouble(3);
        gm.unit = c.getString(4);
        gm.startDate = new LocalDateTime(c.getLong(5));
        gm.endDate = new LocalDateTime(c.getLong(6));
        gm.activityType = c.getString(7);
        gm.period = c.getString(8);
        gm.isActive = c.getInt(9) == 1;
        gm.isCompleted = c.getInt(10) == 1;
        gm.progressPercent = c.getDouble(11);
        gm.progressDays = c.getDouble(12);
        gm.progressAmount = c.getDouble(13);
        gm.remainingPercent = c.getDouble(14);
        gm.remainingDays = c.getDouble(15);
        gm.remainingAmount = c.getDouble(16);
        gm.overagePercent = c.getDouble(17);
        gm.overageDays = c.getDouble(18);
        gm.overageAmount = c.getDouble(19);

        return gm;
    }

    public ContentValues toDB() {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("name", name);
        cv.put("type", type);
        cv.put("target", target);
        cv.put("unit", unit);
        // toDate() reads the local date-time in the default time zone, the same zone new
        // LocalDateTime(long) uses in fromCursor, so the round trip keeps the wall-clock time.
        cv.put("startDate", startDate.toDate().getTime());
        cv.put("endDate", endDate.toDate().getTime());
        cv.put("activityType", activityType);
        cv.put("period", period);
        cv.put("isActive", isActive ? 1 : 0);
        cv.put("isCompleted", isCompleted ? 1 : 0);
        cv.put("progressPercent", progressPercent);
        cv.put("progressDays", progressDays);
        cv.put("progressAmount", progressAmount);
        cv.put("remainingPercent", remainingPercent);
        cv.put("remainingDays", remainingDays);
        cv.put("remainingAmount", remainingAmount);
        cv.put("overagePercent", overagePercent);
        cv.put("overageDays", overageDays);
        cv.put("overageAmount", overageAmount);
        cv.put("accountId", accountId);

        return cv;
    }
}

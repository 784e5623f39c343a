/*
 * Holds one entry of a training plan, which can be a note, a workout or both. It is parsed from a
 * service JSON array or a database row and saved back as ContentValues. processDescription then
 * picks the title and description to show.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingStepModel {
    public String note;
    public String noteDescription;

    /**
     * Stays Long.MIN_VALUE when the entry has no workout.
     */
    public long workoutId = Long.MIN_VALUE;
    public String workoutType;
    public String workoutName;
    public String workoutDescription;

    /* db */
    public long id;
    public long trainingId;
    public int weekId;
    public int dayOfWeek;
    public int workoutOrder;
    public long date;

    public String trainingName;
    public String title;
    public String description;

    public long accountId;

    /**
     * Elements are converted in order. A null taskNote or taskWorkout leaves its fields unset, and
     * trainingId, accountId and date stay 0 because the JSON does not carry them.
     */
    public static ArrayList<TrainingStepModel> fromGarminJSON(JSONArray arr) throws JSONException {
        ArrayList<TrainingStepModel> items = new ArrayList<>();
        int size = arr.length();
        for (int i = 0; i < size; i++) {
            JSONObject obj = arr.getJSONObject(i);
            TrainingStepModel tim = new TrainingStepModel();
            tim.weekId = obj.getInt("weekId");
            tim.dayOfWeek = obj.getInt("dayOfWeekId");
            tim.workoutOrder = obj.getInt("workoutOrder");
            if (!obj.isNull("taskNote")) {
                tim.note = obj.getJSONObject("taskNote").getString("note");
                tim.noteDescription = obj.getJSONObject("taskNote").getString("noteDescription");
            }

            if (!obj.isNull("taskWorkout")) {
                JSONObject workout = obj.getJSONObject("taskWorkout");
                tim.workoutId = workout.getLong("workoutId");
                tim.workoutType = workout.getJSONObject("sportType").getString("sportTypeKey");
                tim.workoutName = workout.getString("workoutName");
                tim.workoutDescription = workout.getString("workoutDescription");
            }

            items.add(tim);
        }

        return items;
    }

    /**
     * Column positions 0 to 11 must match the projection; trainingName, title and description are
     * not read.
     */
    public static final TrainingStepModel fromCursor(Cursor c) {
        TrainingStepModel am = new TrainingStepModel();
        am.id = c.getLong(0);
        am.trainingId = c.getLong(1);
        am.weekId = c.getInt(2);
        am.dayOfWeek = c.getInt(3);
        am.workoutOrder = c.getInt(4);
        am.note = c.getString(5);
        am.noteDescription = c.getString(6);
        am.workoutId = c.getLong(7);
        am.workoutType = c.getString(8);
        am.workoutName = c.getString(9);
        am.workoutDescription = c.getString(10);
        am.date = c.getLong(11);

        return am;
    }

    /**
     * id is not written, only the fields the row is built from.
     */
    public ContentValues toDB() {
        ContentValues cv = new ContentValues();
        cv.put("trainingId", trainingId);

        cv.put("weekId", weekId);
        cv.put("dayOfWeek", dayOfWeek);
        cv.put("workoutOrder", workoutOrder);

        cv.put("note", note);
        cv.put("noteDescription", noteDescription);

        cv.put("workoutId", workoutId);
        cv.put("workoutType", workoutType);
        cv.put("workoutName", workoutName);
        cv.put("workoutDescription", workoutDescription);
        cv.put("accountId", accountId);
        cv.put("date", date);

        return cv;
    }

    /**
     * Note text wins over workout text for both description and title. The description has each
     * occurrence of the escaped three-character sequence removed, then each line trimmed and
     * prefixed with "- ", so "a\n  b" becomes "- a\n- b".
     */
    public void processDescription() {
        description = noteDescription != null ? noteDescription : workoutDescription;
        if (description != null) {
            String[] arr = description.split("\u00e2\u0080\u00a2");
            description = TextUtils.join("", arr);
            arr = description.split("\n");
            for (int i = 0; i < arr.length; i++) {
                arr[i] = arr[i].trim();
            }
            description = "- " + TextUtils.join("\n- ", arr);
        }

        title = note != null ? note : workoutName;
    }
}

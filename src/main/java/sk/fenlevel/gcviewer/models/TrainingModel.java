/*
 * Represents a training plan read from service JSON or a database row, written back as
 * ContentValues, with its steps in items. processModels stamps each plan as active, future or
 * completed against the current time through processActive. getWeek picks the steps of one week.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingModel {
    public static final int ACTIVE_TYPE_ACTIVE = 0;
    public static final int ACTIVE_TYPE_FUTURE = 1;
    public static final int ACTIVE_TYPE_COMPLETED = 2;

    public long id;
    public long accountId;
    public long parentPlanId;
    public String name;
    public String description;
    public int type;
    public String typeName;
    public String level;
    public int version;
    public int durationWeeks;
    public int avgWeeklyWorkouts;
    public long startDate;
    public long endDate;

    /* app specific */
    public int isActiveType;

    public ArrayList<TrainingStepModel> items = new ArrayList<>();

    /**
     * The trailing 0 is not a pattern letter, so it is matched as literal text after the dot.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");

    public TrainingModel() {
    }

    /**
     * id and parentPlanId both come from trainingPlanId. If a date fails to parse, it and any date
     * after it stay 0, and the model is still returned.
     */
    public static TrainingModel fromGarminJSON(JSONObject obj) throws JSONException {
        TrainingModel tm = new TrainingModel();
        tm.id = obj.getLong("trainingPlanId");
        tm.parentPlanId = obj.getLong("trainingPlanId");
        tm.name = obj.getString("name");
        tm.description = obj.getString("description");
        tm.type = obj.getJSONObject("trainingType").getInt("typeId");
        tm.typeName = obj.getJSONObject("trainingType").getString("typeKey");
        tm.level = obj.getJSONObject("trainingLevel").getString("levelKey");
        tm.version = obj.getJSONObject("trainingVersion").getInt("versionId");
        tm.durationWeeks = obj.getInt("durationInWeeks");
        tm.avgWeeklyWorkouts = obj.getInt("avgWeeklyWorkouts");

        try {
            tm.startDate = sdf.parse(obj.getString("startDate")).getTime();
            tm.endDate = sdf.parse(obj.getString("endDate")).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return tm;
    }

    /**
     * Column positions 0 to 12 must match the order of the query's projection.
     */
    public static final TrainingModel fromCursor(Cursor c) {
        TrainingModel am = new TrainingModel();

        am.id = c.getLong(0);
        am.accountId = c.getLong(1);
        am.parentPlanId = c.getLong(2);
        am.name = c.getString(3);
        am.description = c.getString(4);
        am.type = c.getInt(5);
        am.typeName = c.getString(6);
        am.level = c.getString(7);
        am.version = c.getInt(8);
        am.durationWeeks = c.getInt(9);
        am.avgWeeklyWorkouts = c.getInt(10);
        am.startDate = c.getLong(11);
        am.endDate = c.getLong(12);

        return am;
    }

    /**
     * The plan's id goes into parentPlanId; the row has no id column of its own.
     */
    public ContentValues toDB() {
        ContentValues cv = new ContentValues();
        cv.put("accountId", accountId);
        cv.put("parentPlanId", id);
        cv.put("name", name);
        cv.put("description", description);
        cv.put("type", type);
        cv.put("typeName", typeName);
        cv.put("level", level);
        cv.put("version", version);
        cv.put("durationWeeks", durationWeeks);
        cv.put("avgWeeklyWorkouts", avgWeeklyWorkouts);
        cv.put("startDate", startDate);
        cv.put("endDate", endDate);

        return cv;

    }

    /**
     * After endDate means completed and strictly between the dates means active. Everything else,
     * including a moment equal to startDate or endDate, means future.
     */
    public void processActive(DateTime ldi) {
        if (ldi.isAfter(endDate)) {
            isActiveType = ACTIVE_TYPE_COMPLETED;
        } else if (ldi.isAfter(startDate) && ldi.isBefore(endDate)) {
            isActiveType = ACTIVE_TYPE_ACTIVE;
        } else {
            isActiveType = ACTIVE_TYPE_FUTURE;
        }
    }

    /**
     * pos is zero-based while weekId is one-based, so pos 0 returns the week 1 steps in list
     * order.
     */
    public ArrayList<TrainingStepModel> getWeek(int pos) {
        ArrayList<TrainingStepModel> models = new ArrayList<>();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.get(i).weekId == pos + 1) {
                models.add(items.get(i));
            }
        }
        return models;
    }

    /**
     * Returns only the active plans, in input order. The input list is also sorted in place by
     * isActiveType: active first, then future, then completed.
     */
    public static ArrayList<TrainingModel> processModels(ArrayList<TrainingModel> models) {
        ArrayList<TrainingModel> trainings = new ArrayList<>();

        DateTime ldi = new DateTime();
        for (int i = 0; i < models.size(); i++) {
            models.get(i).processActive(ldi);
            if (models.get(i).isActiveType == ACTIVE_TYPE_ACTIVE) {
                trainings.add(models.get(i));
            }
        }

        Collections.sort(models, new Comparator<TrainingModel>() {
            @Override
            public int compare(TrainingModel lhs, TrainingModel rhs) {
                return lhs.isActiveType < rhs.isActiveType ? -1 : 1;
            }
        });

        return trainings;
    }

}

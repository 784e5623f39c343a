/*
 * Holds a workout and its steps, built from a database row or service JSON and saved as
 * ContentValues. processSteps turns the flat steps list into a tree. Top-level steps go into
 * groups, and each nested step is attached to the groups list of the step that owns its parent
 * group.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutModel {
    public static final int TYPE_MANUAL = 0;
    public static final int TYPE_TRAINING = 1;
    public long id;
    public long accountId;
    public String name;
    public String description;
    public String activityType;

    public ArrayList<WorkoutStepModel> steps = new ArrayList<>();
    public ArrayList<WorkoutStepModel> groups = new ArrayList<>();

    public int type; /* 0 = manual, 1 = training */

    /**
     * Column positions 0 to 5 must match the projection; steps are not loaded here.
     */
    public static final WorkoutModel fromCursor(Cursor c) {
        WorkoutModel am = new WorkoutModel();

        am.id = c.getLong(0);
        am.accountId = c.getLong(1);
        am.name = c.getString(2);
        am.description = c.getString(3);
        am.activityType = c.getString(4);
        am.type = c.getInt(5);

        return am;
    }

    /**
     * Unlike the training models, id is written as _id.
     */
    public ContentValues toDB() {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("accountId", accountId);
        cv.put("name", name);
        cv.put("description", description);
        cv.put("activityType", activityType);
        cv.put("type", type);

        return cv;
    }

    /**
     * description and workoutSteps are optional, and each parsed step is stamped with this
     * workout's id. accountId and type stay 0.
     */
    public static WorkoutModel fromGarminJSON(JSONObject item) throws JSONException {
        WorkoutModel wm = new WorkoutModel();
        wm.id = item.getLong("workoutId");
        wm.name = item.getString("workoutName");
        if (item.has("description")) {
            wm.description = item.getString("description");
        }
        wm.activityType = item.getString("sportTypeKey");
        if (item.has("workoutSteps")) {
            JSONArray steps = item.getJSONArray("workoutSteps");
            int size = steps.length();
            for (int i = 0; i < size; i++) {
                JSONObject step = steps.getJSONObject(i);
                WorkoutStepModel wsm = WorkoutStepModel.fromGarminJSON(step);
                wsm.workoutId = wm.id;

                wm.steps.add(wsm);

            }
        }
        return wm;
    }

    /**
     * groups lists are appended to and never cleared, so a second call adds duplicates. A nested
     * step whose parent group has no owner is left out of the tree.
     */
    public void processSteps() {
        WorkoutStepModel wsm;
        WorkoutStepModel wsm2;
        for (int i = 0; i < steps.size(); i++) {
            wsm = steps.get(i);
            if (wsm.parentGroupId == Integer.MIN_VALUE || wsm.parentGroupId == 0) {
                groups.add(wsm);
            } else {
                // attach the step to the first other step that owns its parent group
                for (int j = 0; j < steps.size(); j++) {
                    wsm2 = steps.get(j);
                    // A step whose groupId equals its own parentGroupId is never chosen as an
                    // owner.
                    if (wsm != wsm2 && wsm2.groupId == wsm.parentGroupId && wsm2.groupId != wsm2.parentGroupId) {
                        wsm2.groups.add(wsm);
                        break;
                    }
                }
            }
        }
    }
}

/*
 * Holds one workout step, filled either from a Garmin JSON step object through fromGarminJSON or
 * from a database row through fromCursor, and written back to the database through toDB. On the
 * JSON path, processEndCondition and processTarget map string keys onto the CONDITION_ and TARGET_
 * codes and rescale the numbers before storing them. getStepType maps the stepType string onto the
 * TYPE_ codes and caches the result in a private field. Fields that are never set keep the
 * MIN_VALUE markers assigned by the constructor.
 */
package sk.fenlevel.gcviewer.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutStepModel {
   public long id;
   public long accountId;
   public long workoutId;

   public int groupId;

   public int parentGroupId;

   public int sortOrder;

   public String stepType;

   public String intensityType;

   public int endConditionType;

   public int targetType;

   public double endConditionValue;

   public double targetValueOne;

   public double targetValueTwo;

   public int type;

   /**
    * Child steps. The constructor creates this list empty, and neither fromCursor nor toDB touches
    * it.
    */
   public ArrayList<WorkoutStepModel> groups;

   /**
    * Cache for getStepType; Integer.MIN_VALUE means the string has not been resolved yet.
    */
   private int stepTypeCached;

   public static final int CONDITION_LAP = 0;
   public static final int CONDITION_DISTANCE = 1;
   public static final int CONDITION_ITERATIONS = 2;
   public static final int CONDITION_TIME = 3;
   public static final int CONDITION_HEART_RATE = 4;
   public static final int CONDITION_CALORIES = 5;
   public static final int CONDITION_POWER = 6;

   public static final int TARGET_NONE = 0;
   public static final int TARGET_SPEED = 1;
   public static final int TARGET_HEART_RATE = 2;
   public static final int TARGET_CADENCE = 3;
   public static final int TARGET_PACE = 4;
   public static final int TARGET_POWER = 5;

   public static final int TYPE_REPEAT = 0;
   public static final int TYPE_INTERVAL = 1;
   public static final int TYPE_OTHER = 2;
   public static final int TYPE_WARMUP = 3;
   public static final int TYPE_COOLDOWN = 4;
   public static final int TYPE_REST = 5;
   public static final int TYPE_RECOVERY = 6;

   /**
    * Double.MIN_VALUE is the smallest positive double, so the three double fields start as a tiny
    * positive marker rather than a negative one. endConditionType gets no marker and keeps the int
    * default 0, which equals CONDITION_LAP.
    */
   public WorkoutStepModel() {
      groupId = Integer.MIN_VALUE;
      parentGroupId = Integer.MIN_VALUE;
      targetType = Integer.MIN_VALUE;
      endConditionValue = Double.MIN_VALUE;
      targetValueOne = Double.MIN_VALUE;
      targetValueTwo = Double.MIN_VALUE;
      groups = new ArrayList<WorkoutStepModel>();
      stepTypeCached = Integer.MIN_VALUE;
   }

   /**
    * Reads columns by position from 0 to 11, so the query's projection must list them in exactly
    * this order. accountId and type are not read and stay 0.
    */
   public static final WorkoutStepModel fromCursor(Cursor c) {
      WorkoutStepModel step = new WorkoutStepModel();
      step.id = c.getLong(0);
      step.workoutId = c.getLong(1);
      step.groupId = c.getInt(2);
      step.parentGroupId = c.getInt(3);
      step.sortOrder = c.getInt(4);
      step.stepType = c.getString(5);
      step.intensityType = c.getString(6);
      step.endConditionType = c.getInt(7);
      step.targetType = c.getInt(8);
      step.endConditionValue = c.getDouble(9);
      step.targetValueOne = c.getDouble(10);
      step.targetValueTwo = c.getDouble(11);
      return step;
   }

   /**
    * Writes every persisted column, including accountId and type. Fields that were never set are
    * stored with their MIN_VALUE markers.
    */
   public ContentValues toDB() {
      ContentValues cv = new ContentValues();
      cv.put("_id", this.id);
      cv.put("accountId", this.accountId);
      cv.put("workoutId", this.workoutId);
      cv.put("groupId", this.groupId);
      cv.put("parentGroupId", this.parentGroupId);
      cv.put("sortOrder", this.sortOrder);
      cv.put("stepType", this.stepType);
      cv.put("intensityType", this.intensityType);
      cv.put("endConditionType", this.endConditionType);
      cv.put("targetType", this.targetType);
      cv.put("endConditionValue", this.endConditionValue);
      cv.put("targetValueOne", this.targetValueOne);
      cv.put("targetValueTwo", this.targetValueTwo);
      cv.put("type", this.type);

      return cv;
   }

   /**
    * stepId, stepOrder, stepTypeKey and endConditionTypeKey are required and throw JSONException
    * when absent. The other keys are checked with has first; when missing, their fields keep the
    * constructor markers.
    */
   public static WorkoutStepModel fromGarminJSON(JSONObject step) throws JSONException {
      WorkoutStepModel wm = new WorkoutStepModel();
      wm.id = step.getLong("stepId");

      if (step.has("groupId")) {
         wm.groupId = step.getInt("groupId");
      }

      if (step.has("parentGroupId")) {
         wm.parentGroupId = step.getInt("parentGroupId");
      }

      wm.sortOrder = step.getInt("stepOrder");
      wm.stepType = step.getString("stepTypeKey");

      if (step.has("intensityTypeKey")) {
         wm.intensityType = step.getString("intensityTypeKey");
      }

      processEndCondition(wm, step);

      if (step.has("targetTypeKey")) {
         processTarget(wm, step);
      }

      return wm;
   }

   /**
    * An unrecognised key leaves targetType at Integer.MIN_VALUE. Speed values are multiplied by
    * 36, so 2.5 becomes 90. Pace values become 3600 / (v * 36000) * 1000 / 60: for v = 2.5 that is
    * 3600 / 90000 = 0.04, times 1000 is 40, divided by 60 is about 0.667. For v = 0 the division
    * gives Infinity.
    */
   private static void processTarget(WorkoutStepModel wm, JSONObject step) throws JSONException {
      String target = step.getString("targetTypeKey");
      if (target.equals("no.target")) {
         wm.targetType = TARGET_NONE;
      } else if (target.equals("speed.zone")) {
         wm.targetType = TARGET_SPEED;
         wm.targetValueOne = step.getDouble("targetValueOne") * 36d;
         wm.targetValueTwo = step.getDouble("targetValueTwo") * 36d;
      } else if (target.equals("heart.rate.zone")) {
         wm.targetType = TARGET_HEART_RATE;
         wm.targetValueOne = step.getDouble("targetValueOne");
         wm.targetValueTwo = step.getDouble("targetValueTwo");
      } else if (target.equals("cadence")) {
         wm.targetType = TARGET_CADENCE;
         wm.targetValueOne = step.getDouble("targetValueOne");
         wm.targetValueTwo = step.getDouble("targetValueTwo");
      } else if (target.equals("pace.zone")) {
         wm.targetType = TARGET_PACE;
         wm.targetValueOne = 3600d / (step.getDouble("targetValueOne") * 36000d) * 1000d / 60d;
         wm.targetValueTwo = 3600d / (step.getDouble("targetValueTwo") * 36000d) * 1000d / 60d;
      } else if (target.equals("power.zone")) {
         wm.targetType = TARGET_POWER;
         wm.targetValueOne = step.getDouble("targetValueOne");
         wm.targetValueTwo = step.getDouble("targetValueTwo");
      }
   }

   /**
    * An unrecognised key leaves endConditionType at its default 0 and endConditionValue at its
    * marker. The scaling works like this: distance 150000 gives 1500, time 300000 gives 300 and
    * calories 419 gives 100, while iterations and heart rate are copied unchanged.
    */
   private static void processEndCondition(WorkoutStepModel wm, JSONObject step) throws JSONException {
      String endCondition = step.getString("endConditionTypeKey");
      if (endCondition.equals("lap.button")) {
         wm.endConditionType = CONDITION_LAP;
      } else if (endCondition.equals("distance")) {
         wm.endConditionType = CONDITION_DISTANCE;
         wm.endConditionValue = step.getDouble("endConditionValue") / 100d;
      } else if (endCondition.equals("iterations")) {
         wm.endConditionType = CONDITION_ITERATIONS;
         wm.endConditionValue = step.getDouble("endConditionValue");
      } else if (endCondition.equals("time")) {
         wm.endConditionType = CONDITION_TIME;
         wm.endConditionValue = step.getDouble("endConditionValue") / 1000d;
      } else if (endCondition.equals("heart.rate")) {
         wm.endConditionType = CONDITION_HEART_RATE;
         wm.endConditionValue = step.getDouble("endConditionValue");
      } else if (endCondition.equals("calories")) {
         wm.endConditionType = CONDITION_CALORIES;
         wm.endConditionValue = step.getDouble("endConditionValue") / 4.19d;
      } else if (endCondition.equals("power")) {
         wm.endConditionType = CONDITION_POWER;
         wm.endConditionValue = step.getDouble("endConditionValue");

         // Power requires the endConditionCompare key. For "lt" the value is negated, so 200 is
         // stored as -200 and the comparison is carried in the sign.
         if (step.getString("endConditionCompare").equals("lt")) {
            wm.endConditionValue *= -1;
         }
      }
   }

   /**
    * Resolves the string once and returns the cached value on later calls. An unknown string
    * leaves the cache at Integer.MIN_VALUE, so it is rechecked on every call and that marker is
    * returned each time. A null stepType throws NullPointerException. The public type field is not
    * touched.
    */
   public int getStepType() {
      if (stepTypeCached != Integer.MIN_VALUE) {
         return stepTypeCached;
      }

      if (stepType.equals("rest")) {
         stepTypeCached = TYPE_REST;
      } else if (stepType.equals("interval")) {
         stepTypeCached = TYPE_INTERVAL;
      } else if (stepType.equals("repeat")) {
         stepTypeCached = TYPE_REPEAT;
      } else if (stepType.equals("cooldown")) {
         stepTypeCached = TYPE_COOLDOWN;
      } else if (stepType.equals("warmup")) {
         stepTypeCached = TYPE_WARMUP;
      } else if (stepType.equals("other")) {
         stepTypeCached = TYPE_OTHER;
      } else if (stepType.equals("recovery")) {
         stepTypeCached = TYPE_RECOVERY;
      }

      return stepTypeCached;
   }
}

/*
 * Keeps the app's local SQLite store. It defines every table and column name as a string constant,
 * builds the schema, migrates it between versions, and offers one method per read or write that
 * turns rows into model objects through their fromCursor methods and back through toDB. One
 * process-wide helper is created by initialize, and every method reaches the database through
 * getWritable. getWritable opens a single shared SQLiteDatabase on first use, which is also when
 * Android runs onCreate or onUpgrade. Most data is scoped by an accountId column, and the laps,
 * swim, swim-lap and segment tables hang off an activity id, with several add and fill methods
 * forming pairs that write and read the same rows.
 */
package sk.fenlevel.gcviewer.components;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.CategoryModel;
import sk.fenlevel.gcviewer.models.CourseModel;
import sk.fenlevel.gcviewer.models.FriendActivityModel;
import sk.fenlevel.gcviewer.models.FriendModel;
import sk.fenlevel.gcviewer.models.GoalModel;
import sk.fenlevel.gcviewer.models.HealthModel;
import sk.fenlevel.gcviewer.models.LapModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.QueryModel;
import sk.fenlevel.gcviewer.models.RangeModel;
import sk.fenlevel.gcviewer.models.SegmentModel;
import sk.fenlevel.gcviewer.models.SwimLapModel;
import sk.fenlevel.gcviewer.models.SwimModel;
import sk.fenlevel.gcviewer.models.TrainingModel;
import sk.fenlevel.gcviewer.models.TrainingStepModel;
import sk.fenlevel.gcviewer.models.WorkoutModel;
import sk.fenlevel.gcviewer.models.WorkoutStepModel;
import sk.fenlevel.gcviewer.models.ZoneModel;
import sk.fenlevel.gcviewer.utils.Config;

/**
 * A SQLiteOpenHelper used as a singleton: the constructor is private, so code outside must go
 * through initialize. The helper's onCreate and onUpgrade callbacks run on the first getWritable
 * call, not when the object is built.
 */
public class DB extends SQLiteOpenHelper {

    public static final String ACCOUNT_GARMIN = "garmin";
    /**
     * Column names of the laps table. Each key constant is the literal column name stored on disk
     * and appears in three places: the CREATE statement in onCreate, a projection array below, and
     * the where clauses of the query methods. Renaming one therefore changes the schema of
     * existing installs and needs a DATABASE_VERSION bump with a matching step in onUpgrade.
     */
    final static public String KEY_LAP_ID = "_id";
    static final public String KEY_LAP_DISTANCE = "distance";
    static final public String KEY_LAP_MAX_HEART_RATE = "maxHeartRate";
    static final public String KEY_LAP_MAX_CADENCE = "maxCadence";
    static final public String KEY_LAP_AVG_HEART_RATE = "avgHeartRate";
    static final public String KEY_LAP_AVG_CADENCE = "avgCadence";
    static final public String KEY_LAP_TOTAL_TIME = "totalTime";
    static final public String KEY_LAP_START_TIME = "startTime";
    static final public String KEY_LAP_ACTIVITY_ID = "activityId";
    final static public String KEY_LAP_STEPS = "steps";
    final static public String KEY_LAP_CALORIES = "calories";
    final static public String KEY_LAP_ACTIVE = "active";
    final static public String KEY_LAP_AVG_SPEED = "avgSpeed";
    final static public String KEY_LAP_MAX_SPEED = "maxSpeed";
    final static public String KEY_LAP_AVG_POWER = "avgPower";
    final static public String KEY_LAP_MAX_POWER = "maxPower";
    /**
     * Training plan columns. Lookups in getTraining and the join in getTrainingsForToday match on
     * parentPlanId rather than on _id, so parentPlanId is the value that a training step's
     * trainingId column points to.
     */
    public static final String TABLE_TRAININGS = "trainings";
    public static final String KEY_TRAINING_ID = "_id";
    public static final String KEY_TRAINING_ACCOUNT_ID = "accountId";
    public static final String KEY_TRAINING_PARENT_PLAN_ID = "parentPlanId";
    public static final String KEY_TRAINING_NAME = "name";
    public static final String KEY_TRAINING_DESCRIPTION = "description";
    public static final String KEY_TRAINING_TYPE = "type";
    public static final String KEY_TRAINING_TYPE_NAME = "typeName";
    public static final String KEY_TRAINING_VERSION = "version";
    public static final String KEY_TRAINING_LEVEL = "level";
    public static final String KEY_TRAINING_DURATION_WEEKS = "durationWeeks";
    public static final String KEY_TRAINING_AVG_WEEKLY_WORKOUTS = "avgWeeklyWorkouts";
    public static final String KEY_TRAINING_START_DATE = "startDate";
    public static final String KEY_TRAINING_END_DATE = "endDate";
    public static final String TABLE_ACCOUNTS = "accounts";
    /**
     * Goal columns. isActive holds 1 or 0; clearAllGoals and getGoals turn their boolean argument
     * into that number, so the active and inactive goals of one account are stored, cleared and
     * read as two separate sets.
     */
    static final public String KEY_GOAL_ID = "_id";
    static final public String KEY_GOAL_ACCOUNT_ID = "accountId";
    static final public String KEY_GOAL_NAME = "name";
    static final public String KEY_GOAL_TYPE = "type";
    static final public String KEY_GOAL_TARGET = "target";
    static final public String KEY_GOAL_UNIT = "unit";
    static final public String KEY_GOAL_START_DATE = "startDate";
    static final public String KEY_GOAL_END_DATE = "endDate";
    static final public String KEY_GOAL_ACTIVITY_TYPE = "activityType";
    static final public String KEY_GOAL_PERIOD = "period";
    static final public String KEY_GOAL_IS_ACTIVE = "isActive";
    static final public String KEY_GOAL_IS_COMPLETED = "isCompleted";
    static final public String KEY_GOAL_PROGRESS_PERCENT = "progressPercent";
    static final public String KEY_GOAL_PROGRESS_DAYS = "progressDays";
    static final public String KEY_GOAL_PROGRESS_AMOUNT = "progressAmount";
    static final public String KEY_GOAL_REMAINING_PERCENT = "remainingPercent";
    static final public String KEY_GOAL_REMAINING_DAYS = "remainingDays";
    static final public String KEY_GOAL_REMAINING_AMOUNT = "remainingAmount";
    static final public String KEY_GOAL_OVERAGE_PERCENT = "overagePercent";
    static final public String KEY_GOAL_OVERAGE_DAYS = "overageDays";
    static final public String KEY_GOAL_OVERAGE_AMOUNT = "overageAmount";
    /**
     * Body measurement columns. Within one account, time identifies a measurement:
     * removeHealthIfExists deletes by it, and getHealthDetailByDate matches it exactly before
     * falling back to the latest earlier time.
     */
    static final public String KEY_HEALTH_ID = "_id";
    static final public String KEY_HEALTH_ACCOUNT_ID = "accountId";
    static final public String KEY_HEALTH_TIME = "time";
    static final public String KEY_HEALTH_WEIGHT = "weight";
    static final public String KEY_HEALTH_HEIGHT = "height";
    static final public String KEY_HEALTH_BODY_FAT = "bodyFat";
    static final public String KEY_HEALTH_BODY_WATER = "bodyWater";
    static final public String KEY_HEALTH_DAILY_CALORIC_INTAKE = "dailyCaloricIntake";
    static final public String KEY_HEALTH_BODY_VISCERAL_FAT = "bodyVisceralFat";
    static final public String KEY_HEALTH_BODY_PHYSIQUE_RATING = "bodyPhysiqueRating";
    static final public String KEY_HEALTH_BODY_MUSCLE_MASS = "bodyMuscleMass";
    static final public String KEY_HEALTH_BODY_BONE_MASS = "bodyBoneMass";
    static final public String KEY_HEALTH_BODY_METABOLIC_AGE = "bodyMetabolicAge";
    static final public String KEY_HEALTH_ACTIVITY_CLASS = "activityClass";
    /**
     * Workout columns. type splits one account's workouts into groups, so deleteWorkouts and
     * getWorkouts can replace or read one group without touching the others.
     */
    static final public String KEY_WORKOUTS_ID = "_id";
    static final public String KEY_WORKOUTS_ACCOUNT_ID = "accountId";
    static final public String KEY_WORKOUTS_NAME = "name";
    static final public String KEY_WORKOUTS_DESCRIPTION = "description";
    static final public String KEY_WORKOUTS_ACTIVITY_TYPE = "activityType";
    static final public String KEY_WORKOUTS_TYPE = "type";
    /**
     * Workout step columns. addWorkout copies accountId and type from the parent workout onto each
     * step, so deleteWorkouts can remove steps by the same two values. workoutId links a step to
     * its workout, and sortOrder gives the step's position when getWorkout reads them back.
     */
    static final public String KEY_WORKOUTSTEPS_ID = "_id";
    static final public String KEY_WORKOUTSTEPS_ACCOUNT_ID = "accountId";
    static final public String KEY_WORKOUTSTEPS_WORKOUT_ID = "workoutId";
    static final public String KEY_WORKOUTSTEPS_GROUP_ID = "groupId";
    static final public String KEY_WORKOUTSTEPS_PARENT_GROUP_ID = "parentGroupId";
    static final public String KEY_WORKOUTSTEPS_SORT_ORDER = "sortOrder";
    static final public String KEY_WORKOUTSTEPS_STEP_TYPE = "stepType";
    static final public String KEY_WORKOUTSTEPS_INTENSITY_TYPE = "intensityType";
    static final public String KEY_WORKOUTSTEPS_END_CONDITION_TYPE = "endConditionType";
    static final public String KEY_WORKOUTSTEPS_TARGET_TYPE = "targetType";
    static final public String KEY_WORKOUTSTEPS_END_CONDITION_VALUE = "endConditionValue";
    static final public String KEY_WORKOUTSTEPS_TARGET_VALUE_ONE = "targetValueOne";
    static final public String KEY_WORKOUTSTEPS_TARGET_VALUE_TWO = "targetValueTwo";
    static final public String KEY_WORKOUTSTEPS_TYPE = "type";

    public static final String TABLE_WORKOUTS = "workouts";
    public static final String TABLE_WORKOUTSTEPS = "workoutSteps";
    public static final String TABLE_COURSES = "courses";
    /**
     * Courses hold only an id and a name. getCourses joins them to activities through the
     * activity's courseId column.
     */
    public static final String KEY_COURSE_ID = "_id";
    public static final String KEY_COURSE_NAME = "name";
    public static final String TABLE_TRAININGSTEPS = "trainingSteps";
    /**
     * Scheduled plan entries. weekId, dayOfWeek and workoutOrder set the reading order in
     * getTraining. date is the value getTrainingsForToday compares for equality, so the caller's
     * day value must be encoded the same way as the stored one.
     */
    public static final String KEY_TRAININGSTEP_ID = "_id";
    public static final String KEY_TRAININGSTEP_ACCOUNT_ID = "accountId";
    public static final String KEY_TRAININGSTEP_TRAINING_ID = "trainingId";
    public static final String KEY_TRAININGSTEP_WEEK_ID = "weekId";
    public static final String KEY_TRAININGSTEP_DAY_OF_WEEK = "dayOfWeek";
    public static final String KEY_TRAININGSTEP_WORKOUT_ORDER = "workoutOrder";
    public static final String KEY_TRAININGSTEP_NOTE = "note";
    public static final String KEY_TRAININGSTEP_NOTE_DESCRIPTION = "noteDescription";
    public static final String KEY_TRAININGSTEP_WORKOUT_ID = "workoutId";
    public static final String KEY_TRAININGSTEP_WORKOUT_TYPE = "workoutType";
    public static final String KEY_TRAININGSTEP_WORKOUT_NAME = "workoutName";
    public static final String KEY_TRAININGSTEP_WORKOUT_DESCRIPTION = "workoutDescription";
    public static final String KEY_TRAININGSTEP_DATE = "date";
    public static final String TABLE_RANGES = "ranges";
    /**
     * Ranges are stored per account and per type, each with a min, a max and a color. getRange
     * returns one type sorted by min.
     */
    public static final String KEY_RANGE_ID = "_id";
    public static final String KEY_RANGE_TYPE = "type";
    public static final String KEY_RANGE_MIN = "min";
    public static final String KEY_RANGE_MAX = "max";
    public static final String KEY_RANGE_COLOR = "color";
    public static final String KEY_RANGE_ACCOUNT_ID = "accountId";
    public static final String TABLE_ZONES = "zones";
    /**
     * Zone rows are kept per account, not per activity. pos fixes the order in which fillZones
     * hands them to an activity.
     */
    public static final String KEY_ZONE_TYPE = "type";
    public static final String KEY_ZONE_CATEGORY = "category";
    public static final String KEY_ZONE_FLOOR = "floor";
    public static final String KEY_ZONE_CEILING = "ceiling";
    public static final String KEY_ZONE_POS = "pos";
    public static final String KEY_ZONE_ID = "_id";
    public static final String KEY_ZONE_ACCOUNT_ID = "accountId";
    public static final String TABLE_FRIENDS = "friends";
    /**
     * Friend columns. getFriend looks rows up by username, and getFriends sorts by it.
     */
    public static final String KEY_FRIENDS_ID = "_id";
    public static final String KEY_FRIENDS_USERNAME = "username";
    public static final String KEY_FRIENDS_NAME = "name";
    public static final String KEY_FRIENDS_IMAGE = "image";
    public static final String KEY_FRIENDS_LOCATION = "location";
    public static final String KEY_FRIENDS_USER_ID = "userId";
    public static final String KEY_FRIENDS_ACCOUNT_ID = "accountId";
    public static final String TABLE_ACTIVITIES = "activities";
    /**
     * activitiesDeleted is created from the same column list as activities (BASIC_ACTIVITIES_TABLE
     * in onCreate). A row built by ActivityModel.toDB therefore fits both tables, which lets
     * deleteActivity copy an activity across before removing it.
     */
    public static final String TABLE_ACTIVITIES_DELETED = "activitiesDeleted";
    public static final String KEY_ACTIVITY_ID = "_id";
    /**
     * Set to true for one activity by setActivityAsSwim. Its swim summary then lives in the swim
     * table under the same activity id.
     */
    public static final String KEY_ACTIVITY_IS_SWIM = "isSwim";
    public static final String KEY_ACTIVITY_ACCOUNT_ID = "accountId";
    static final public String KEY_ACTIVITY_NAME = "name";
    /**
     * Created with COLLATE NOCASE, so equality and ordering on this column ignore ASCII letter
     * case. It is in neither ACTIVITY_FIELDS nor ACTIVITY_FIELDS_LIST, so none of the reads here
     * return it.
     */
    static final public String KEY_ACTIVITY_NAME_ASCII = "asciiName";
    static final public String KEY_ACTIVITY_DESCRIPTION = "description";
    static final public String KEY_ACTIVITY_LOCATION = "location";
    static final public String KEY_ACTIVITY_UPLOAD_DATE = "uploadDate";
    static final public String KEY_ACTIVITY_DEVICE = "device";
    static final public String KEY_ACTIVITY_ACTIVITY_TYPE = "activityType";
    static final public String KEY_ACTIVITY_SUBACTIVITY_TYPE = "subactivityType";
    static final public String KEY_ACTIVITY_EVENT_TYPE = "eventType";
    static final public String KEY_ACTIVITY_TIME_ZONE = "timeZone";
    static final public String KEY_ACTIVITY_MAX_ELEVATION = "maxElevation";
    static final public String KEY_ACTIVITY_MIN_ELEVATION = "minElevation";
    static final public String KEY_ACTIVITY_AVG_HEART_RATE = "avgHeartRate";
    static final public String KEY_ACTIVITY_AVG_SPEED = "avgSpeed";
    static final public String KEY_ACTIVITY_AVG_MOVING_SPEED = "avgMovingSpeed";
    static final public String KEY_ACTIVITY_AVG_PACE = "avgPace";
    static final public String KEY_ACTIVITY_AVG_ACTIVE_PACE = "avgActivePace";
    static final public String KEY_ACTIVITY_BEGIN_LAT = "beginLat";
    static final public String KEY_ACTIVITY_BEGIN_LON = "beginLon";
    static final public String KEY_ACTIVITY_END_LAT = "endLat";
    static final public String KEY_ACTIVITY_END_LON = "endLon";
    static final public String KEY_ACTIVITY_MIN_SPEED = "minSpeed";
    static final public String KEY_ACTIVITY_MAX_SPEED = "maxSpeed";
    static final public String KEY_ACTIVITY_CALORIES = "calories";
    static final public String KEY_ACTIVITY_DURATION = "duration";
    static final public String KEY_ACTIVITY_DISTANCE = "distance";
    static final public String KEY_ACTIVITY_ELEVATION_GAIN = "elevationGain";
    static final public String KEY_ACTIVITY_ELEVATION_LOSS = "elevationLoss";
    static final public String KEY_ACTIVITY_BEGIN_TIME = "beginTime";
    static final public String KEY_ACTIVITY_END_TIME = "endTime";
    static final public String KEY_ACTIVITY_HAS_TRACK = "hasTrack";
    static final public String KEY_ACTIVITY_HAS_ELEVATION = "hasElevation";
    static final public String KEY_ACTIVITY_HAS_DISTANCE = "hasDistance";
    static final public String KEY_ACTIVITY_HAS_HEART_RATE = "hasHeartRate";
    static final public String KEY_ACTIVITY_HAS_SPEED = "hasSpeed";
    /**
     * Written from the model by setActivityTrack. cleanActivityDetails sets it to false on every
     * activity right after deleting the matching track files, so no row still reports a loaded
     * track whose file is gone.
     */
    static final public String KEY_ACTIVITY_HAS_TRACK_LOADED = "hasTrackLoaded";
    static final public String KEY_ACTIVITY_MAX_HEART_RATE = "maxHeartRate";
    static final public String KEY_ACTIVITY_BEST_PACE = "bestPace";
    static final public String KEY_ACTIVITY_MIN_CADENCE = "minCadence";
    static final public String KEY_ACTIVITY_MAX_CADENCE = "maxCadence";
    static final public String KEY_ACTIVITY_AVG_CADENCE = "avgCadence";
    static final public String KEY_ACTIVITY_MOVING_DURATION = "movingDuration";
    /**
     * Links an activity to a course row. getCourses leaves out activities whose value equals
     * Long.MIN_VALUE.
     */
    static final public String KEY_ACTIVITY_COURSE_ID = "courseId";
    static final public String KEY_ACTIVITY_HAS_CADENCE = "hasCadence";
    static final public String KEY_ACTIVITY_MIN_HEART_RATE = "minHeartRate";
    static final public String KEY_ACTIVITY_AVG_POWER = "avgPower";
    static final public String KEY_ACTIVITY_MAX_POWER = "maxPower";
    static final public String KEY_ACTIVITY_MIN_POWER = "minPower";
    static final public String KEY_ACTIVITY_HAS_POWER = "hasPower";
    static final public String KEY_ACTIVITY_AVG_VERTICAL_OSCILLATION = "avgVerticalOscillation";
    static final public String KEY_ACTIVITY_AVG_GROUND_CONTACT_TIME = "groundContactTime";
    static final public String KEY_ACTIVITY_AVG_STRIDE_LENGTH = "avgStrideLength";
    static final public String KEY_ACTIVITY_MAX_FRACTIONAL_CADENCE = "maxFractionalCadence";
    static final public String KEY_ACTIVITY_AVG_FRACTIONAL_CADENCE = "avgFractionalCadence";
    static final public String KEY_ACTIVITY_TRAINING_EFFECT = "trainingEffect";
    static final public String KEY_ACTIVITY_VO_2_MAX = "vo2Max";
    static final public String KEY_ACTIVITY_STEPS = "steps";
    static final public String KEY_ACTIVITY_AVG_DOUBLE_CADENCE = "avgDoubleCadence";
    static final public String KEY_ACTIVITY_MAX_DOUBLE_CADENCE = "maxDoubleCadence";
    public static final String TABLE_FRIEND_ACTIVITIES = "friendActivities";
    public static final String TABLE_HEALTH = "health";
    public static final String TABLE_GOALS = "goals";
    public static final String TABLE_LAPS = "laps";
    public static final String TABLE_SWIM = "swim";
    public static final String KEY_SWIM_TOTAL_LENGHTS = "totalLenghts";
    public static final String TABLE_SWIMLAPS = "swimLaps";
    /**
     * Swim laps are tied to an activity only through this column; deleteActivity and fillSwimLaps
     * both select by it. No swim-lap column refers to the swim summary row.
     */
    public static final String KEY_SWIMLAP_ACTIVITY_ID = "activityId";
    /**
     * Full projection for reading a single activity, used by getActivity and, through it, by
     * deleteActivity. It covers every activities column except asciiName and hasPower, and the
     * cursor returns the columns in the order listed here.
     */
    static final public String[] ACTIVITY_FIELDS = {
        KEY_ACTIVITY_ID,
        KEY_ACTIVITY_NAME,
        KEY_ACTIVITY_DESCRIPTION,
        KEY_ACTIVITY_LOCATION,
        KEY_ACTIVITY_ACCOUNT_ID,
        KEY_ACTIVITY_UPLOAD_DATE,
        KEY_ACTIVITY_DEVICE,
        KEY_ACTIVITY_ACTIVITY_TYPE,
        KEY_ACTIVITY_EVENT_TYPE,
        KEY_ACTIVITY_TIME_ZONE,
        KEY_ACTIVITY_MAX_ELEVATION,
        KEY_ACTIVITY_MIN_ELEVATION,
        KEY_ACTIVITY_AVG_HEART_RATE,
        KEY_ACTIVITY_AVG_SPEED,
        KEY_ACTIVITY_AVG_MOVING_SPEED,
        KEY_ACTIVITY_AVG_PACE,
        KEY_ACTIVITY_AVG_ACTIVE_PACE,
        KEY_ACTIVITY_BEGIN_LAT,
        KEY_ACTIVITY_BEGIN_LON,
        KEY_ACTIVITY_END_LAT,
        KEY_ACTIVITY_END_LON,
        KEY_ACTIVITY_MIN_SPEED,
        KEY_ACTIVITY_MAX_SPEED,
        KEY_ACTIVITY_CALORIES,
        KEY_ACTIVITY_DURATION,
        KEY_ACTIVITY_DISTANCE,
        KEY_ACTIVITY_ELEVATION_GAIN,
        KEY_ACTIVITY_ELEVATION_LOSS,
        KEY_ACTIVITY_BEGIN_TIME,
        KEY_ACTIVITY_END_TIME,
        KEY_ACTIVITY_HAS_TRACK_LOADED,
        KEY_ACTIVITY_HAS_TRACK,
        KEY_ACTIVITY_HAS_ELEVATION,
        KEY_ACTIVITY_HAS_DISTANCE,
        KEY_ACTIVITY_HAS_HEART_RATE,
        KEY_ACTIVITY_HAS_SPEED,
        KEY_ACTIVITY_MAX_HEART_RATE,
        KEY_ACTIVITY_BEST_PACE,
        KEY_ACTIVITY_MIN_CADENCE,
        KEY_ACTIVITY_MAX_CADENCE,
        KEY_ACTIVITY_AVG_CADENCE,
        KEY_ACTIVITY_MOVING_DURATION,
        KEY_ACTIVITY_SUBACTIVITY_TYPE,
        KEY_ACTIVITY_COURSE_ID,
        KEY_ACTIVITY_MIN_HEART_RATE,
        KEY_ACTIVITY_IS_SWIM,
        KEY_ACTIVITY_HAS_CADENCE,
        KEY_ACTIVITY_AVG_POWER,
        KEY_ACTIVITY_MAX_POWER,
        KEY_ACTIVITY_MIN_POWER,
        KEY_ACTIVITY_AVG_VERTICAL_OSCILLATION,
        KEY_ACTIVITY_AVG_GROUND_CONTACT_TIME,
        KEY_ACTIVITY_AVG_STRIDE_LENGTH,
        KEY_ACTIVITY_MAX_FRACTIONAL_CADENCE,
        KEY_ACTIVITY_AVG_FRACTIONAL_CADENCE,
        KEY_ACTIVITY_TRAINING_EFFECT,
        KEY_ACTIVITY_VO_2_MAX,
        KEY_ACTIVITY_STEPS,
            KEY_ACTIVITY_MAX_DOUBLE_CADENCE,
                KEY_ACTIVITY_AVG_DOUBLE_CADENCE
    };
    /**
     * Reduced projection of twenty columns for lists, used by getActivitiesBaseCursor and read by
     * ActivityModel.fromCursorSmall. A field a list needs must be added both here and in that
     * reader.
     */
    static final public String[] ACTIVITY_FIELDS_LIST = {
            KEY_ACTIVITY_ID,
            KEY_ACTIVITY_NAME,
            KEY_ACTIVITY_ACTIVITY_TYPE,
            KEY_ACTIVITY_DURATION,
            KEY_ACTIVITY_DISTANCE,
            KEY_ACTIVITY_BEGIN_TIME,
            KEY_ACTIVITY_AVG_ACTIVE_PACE,
            KEY_ACTIVITY_AVG_MOVING_SPEED,
            KEY_ACTIVITY_BEGIN_LAT,
            KEY_ACTIVITY_BEGIN_LON,
            KEY_ACTIVITY_AVG_HEART_RATE,
            KEY_ACTIVITY_AVG_CADENCE,
            KEY_ACTIVITY_CALORIES,
            KEY_ACTIVITY_ELEVATION_GAIN,
            KEY_ACTIVITY_ELEVATION_LOSS,
            KEY_ACTIVITY_AVG_PACE,
            KEY_ACTIVITY_AVG_POWER,
            KEY_ACTIVITY_MAX_POWER,
            KEY_ACTIVITY_AVG_SPEED,
            KEY_ACTIVITY_SUBACTIVITY_TYPE
    };
    /**
     * Friend activity columns. friendName is what getFriendActivityIDs and getFriendActivities
     * compare a handle against, and startDateLong gives their newest-first order.
     */
    public static final String KEY_FRIENDACTIVITY_ID = "_id";
    public static final String KEY_FRIENDACTIVITY_NAME = "name";
    public static final String KEY_FRIENDACTIVITY_DESCRIPTION = "description";
    public static final String KEY_FRIENDACTIVITY_FRIEND_ID = "friendId";
    public static final String KEY_FRIENDACTIVITY_FRIEND_NAME = "friendName";
    public static final String KEY_FRIENDACTIVITY_FRIEND_IMAGE = "friendImage";
    public static final String KEY_FRIENDACTIVITY_EVENT_TYPE = "eventType";
    public static final String KEY_FRIENDACTIVITY_ACTIVITY_TYPE = "activityType";
    public static final String KEY_FRIENDACTIVITY_STEPS = "steps";
    public static final String KEY_FRIENDACTIVITY_ACCOUNT_ID = "accountId";
    public static final String KEY_FRIENDACTIVITY_START_DATE_LONG = "startDateLong";
    public static final String KEY_FRIENDACTIVITY_DISTANCE = "distance";
    public static final String KEY_FRIENDACTIVITY_DURATION = "duration";
    public static final String KEY_FRIENDACTIVITY_AVG_SPEED = "avgSpeed";
    public static final String KEY_FRIENDACTIVITY_MAX_SPEED = "maxSpeed";
    public static final String KEY_FRIENDACTIVITY_START_LAT = "startLat";
    public static final String KEY_FRIENDACTIVITY_START_LON = "startLon";
    public static final String KEY_FRIENDACTIVITY_CALORIES = "calories";
    public static final String KEY_FRIENDACTIVITY_AVG_H_R = "avgHR";
    public static final String KEY_FRIENDACTIVITY_MAX_H_R = "maxHR";
    public static final String KEY_FRIENDACTIVITY_AVG_CADENCE = "avgCadence";
    public static final String KEY_FRIENDACTIVITY_MAX_CADENCE = "maxCadence";
    public static final String KEY_FRIENDACTIVITY_ELEVATION_GAIN = "elevationGain";
    public static final String KEY_FRIENDACTIVITY_ELEVATION_LOSS = "elevationLoss";
    public static final String KEY_FRIENDACTIVITY_ACTIVE_LENGHTS = "activeLenghts";
    /**
     * Projection read by getFriendActivities through FriendActivityModel.fromCursor. It lists all
     * twenty-five columns of the friendActivities table in their CREATE order.
     */
    static final public String[] FRIEND_ACTIVITY_FIELDS = {
            KEY_FRIENDACTIVITY_ID,
            KEY_FRIENDACTIVITY_ACCOUNT_ID,
            KEY_FRIENDACTIVITY_FRIEND_ID,
            KEY_FRIENDACTIVITY_FRIEND_NAME,
            KEY_FRIENDACTIVITY_FRIEND_IMAGE,
            KEY_FRIENDACTIVITY_NAME,
            KEY_FRIENDACTIVITY_DESCRIPTION,
            KEY_FRIENDACTIVITY_ACTIVITY_TYPE,
            KEY_FRIENDACTIVITY_EVENT_TYPE,
            KEY_FRIENDACTIVITY_START_DATE_LONG,
            KEY_FRIENDACTIVITY_DISTANCE,
            KEY_FRIENDACTIVITY_DURATION,
            KEY_FRIENDACTIVITY_AVG_SPEED,
            KEY_FRIENDACTIVITY_MAX_SPEED,
            KEY_FRIENDACTIVITY_START_LAT,
            KEY_FRIENDACTIVITY_START_LON,
            KEY_FRIENDACTIVITY_CALORIES,
            KEY_FRIENDACTIVITY_AVG_H_R,
            KEY_FRIENDACTIVITY_MAX_H_R,
            KEY_FRIENDACTIVITY_AVG_CADENCE,
            KEY_FRIENDACTIVITY_MAX_CADENCE,
            KEY_FRIENDACTIVITY_ELEVATION_GAIN,
            KEY_FRIENDACTIVITY_ELEVATION_LOSS,
            KEY_FRIENDACTIVITY_ACTIVE_LENGHTS,
            KEY_FRIENDACTIVITY_STEPS
    };
    /**
     * Projection used by fillLaps. It matches the laps CREATE statement column for column; the
     * trailing comma is legal in a Java array initializer.
     */
    static final public String[] LAP_FIELDS = {
            KEY_LAP_ID,
            KEY_LAP_ACTIVITY_ID,
            KEY_LAP_START_TIME,
            KEY_LAP_TOTAL_TIME,
            KEY_LAP_DISTANCE,
            KEY_LAP_AVG_CADENCE,
            KEY_LAP_MAX_CADENCE,
            KEY_LAP_AVG_HEART_RATE,
            KEY_LAP_MAX_HEART_RATE,
            KEY_LAP_AVG_SPEED,
            KEY_LAP_MAX_SPEED,
            KEY_LAP_STEPS,
            KEY_LAP_CALORIES,
            KEY_LAP_ACTIVE,
            KEY_LAP_AVG_POWER,
            KEY_LAP_MAX_POWER,
    };
    /**
     * Projection used by every health read. KEY_HEALTH_ID is listed both first and last, so the
     * cursor has fourteen columns, and accountId is not among them.
     */
    static final public String[] HEALTH_FIELDS = {
            KEY_HEALTH_ID,
            KEY_HEALTH_TIME,
            KEY_HEALTH_WEIGHT,
            KEY_HEALTH_HEIGHT,
            KEY_HEALTH_BODY_FAT,
            KEY_HEALTH_BODY_WATER,
            KEY_HEALTH_DAILY_CALORIC_INTAKE,
            KEY_HEALTH_BODY_VISCERAL_FAT,
            KEY_HEALTH_BODY_PHYSIQUE_RATING,
            KEY_HEALTH_BODY_MUSCLE_MASS,
            KEY_HEALTH_BODY_BONE_MASS,
            KEY_HEALTH_BODY_METABOLIC_AGE,
            KEY_HEALTH_ACTIVITY_CLASS,
            KEY_HEALTH_ID
    };
    /**
     * Projection used by getGoals. accountId is not included, so goals built by
     * GoalModel.fromCursor come back without it.
     */
    static final public String[] GOALS_FIELDS = {
            KEY_GOAL_ID,
            KEY_GOAL_NAME,
            KEY_GOAL_TYPE,
            KEY_GOAL_TARGET,
            KEY_GOAL_UNIT,
            KEY_GOAL_START_DATE,
            KEY_GOAL_END_DATE,
            KEY_GOAL_ACTIVITY_TYPE,
            KEY_GOAL_PERIOD,
            KEY_GOAL_IS_ACTIVE,
            KEY_GOAL_IS_COMPLETED,
            KEY_GOAL_PROGRESS_PERCENT,
            KEY_GOAL_PROGRESS_DAYS,
            KEY_GOAL_PROGRESS_AMOUNT,
            KEY_GOAL_REMAINING_PERCENT,
            KEY_GOAL_REMAINING_DAYS,
            KEY_GOAL_REMAINING_AMOUNT,
            KEY_GOAL_OVERAGE_PERCENT,
            KEY_GOAL_OVERAGE_DAYS,
            KEY_GOAL_OVERAGE_AMOUNT,
    };
    /**
     * Swim summary columns. There is one row per activity, written by addSwim, removed by
     * deleteSwim and read by fillSwim, all keyed by activityId.
     */
    public static final String KEY_SWIM_ID = "_id";
    public static final String KEY_SWIM_ACTIVITY_ID = "activityId";
    public static final String KEY_SWIM_MIN_SWOLF = "minSwolf";
    public static final String KEY_SWIM_MIN_STROKES = "minStrokes";
    public static final String KEY_SWIM_AVG_STROKES = "avgStrokes";
    public static final String KEY_SWIM_AVG_SWOLF = "avgSwolf";
    public static final String KEY_SWIM_TOTAL_STROKES = "totalStrokes";
    public static final String KEY_SWIM_POOL_LENGTH = "poolLength";
    public static final String KEY_SWIM_TOTAL_ACTIVE_LENGHTS = "totalActiveLenghts";
    public static final String KEY_SWIM_AVG_EFFICIENCY = "avgEfficiency";
    public static final String KEY_SWIM_MIN_EFFICIENCY = "minEfficiency";
    /**
     * Projection used by fillSwim; it lists every column of the swim table.
     */
    static final public String[] SWIM_FIELDS = {
            KEY_SWIM_ID,
            KEY_SWIM_ACTIVITY_ID,
            KEY_SWIM_MIN_SWOLF,
            KEY_SWIM_MIN_STROKES,
            KEY_SWIM_AVG_STROKES,
            KEY_SWIM_AVG_SWOLF,
            KEY_SWIM_TOTAL_STROKES,
            KEY_SWIM_POOL_LENGTH,
            KEY_SWIM_TOTAL_ACTIVE_LENGHTS,
            KEY_SWIM_TOTAL_LENGHTS,
            KEY_SWIM_AVG_EFFICIENCY,
            KEY_SWIM_MIN_EFFICIENCY
    };
    public static final String KEY_SWIMLAP_ID = "_id";
    public static final String KEY_SWIMLAP_MAX_SPEED = "maxSpeed";
    public static final String KEY_SWIMLAP_MIN_SPEED = "minSpeed";
    public static final String KEY_SWIMLAP_SPEED = "speed";
    public static final String KEY_SWIMLAP_AVG_SWOLF = "avgSwolf";
    public static final String KEY_SWIMLAP_NUM_STROKES = "numStrokes";
    public static final String KEY_SWIMLAP_AVG_SPEED = "avgSpeed";
    public static final String KEY_SWIMLAP_AVG_PACE = "avgPace";
    public static final String KEY_SWIMLAP_DURATION = "duration";
    public static final String KEY_SWIMLAP_DISTANCE = "distance";
    public static final String KEY_SWIMLAP_ACTIVE = "active";
    public static final String KEY_SWIMLAP_STROKE = "stroke";
    public static final String KEY_SWIMLAP_EFFICIENCY = "efficiency";
    public static final String KEY_SWIMLAP_BEGIN_TIME = "beginTime";
    /**
     * Projection used by fillSwimLaps. activityId is left out, since the query already selects by
     * it.
     */
    static final public String[] SWIMLAP_FIELDS = {
            KEY_SWIMLAP_ID,
            KEY_SWIMLAP_MAX_SPEED,
            KEY_SWIMLAP_MIN_SPEED,
            KEY_SWIMLAP_SPEED,
            KEY_SWIMLAP_AVG_SWOLF,
            KEY_SWIMLAP_NUM_STROKES,
            KEY_SWIMLAP_AVG_SPEED,
            KEY_SWIMLAP_AVG_PACE,
            KEY_SWIMLAP_DURATION,
            KEY_SWIMLAP_DISTANCE,
            KEY_SWIMLAP_ACTIVE,
            KEY_SWIMLAP_STROKE,
            KEY_SWIMLAP_EFFICIENCY,
            KEY_SWIMLAP_BEGIN_TIME,
    };
    /**
     * Projection used by getWorkouts and getWorkout; it covers all six workout columns.
     */
    static final public String[] WORKOUTS_FIELDS = {
            KEY_WORKOUTS_ID,
            KEY_WORKOUTS_ACCOUNT_ID,
            KEY_WORKOUTS_NAME,
            KEY_WORKOUTS_DESCRIPTION,
            KEY_WORKOUTS_ACTIVITY_TYPE,
            KEY_WORKOUTS_TYPE
    };
    /**
     * Projection used by getWorkout. accountId is left out, which is why getWorkout copies the
     * account id from the parent workout onto each step it reads.
     */
    static final public String[] WORKOUT_STEPS_FIELDS = {
            KEY_WORKOUTSTEPS_ID,
            KEY_WORKOUTSTEPS_WORKOUT_ID,
            KEY_WORKOUTSTEPS_GROUP_ID,
            KEY_WORKOUTSTEPS_PARENT_GROUP_ID,
            KEY_WORKOUTSTEPS_SORT_ORDER,
            KEY_WORKOUTSTEPS_STEP_TYPE,
            KEY_WORKOUTSTEPS_INTENSITY_TYPE,
            KEY_WORKOUTSTEPS_END_CONDITION_TYPE,
            KEY_WORKOUTSTEPS_TARGET_TYPE,
            KEY_WORKOUTSTEPS_END_CONDITION_VALUE,
            KEY_WORKOUTSTEPS_TARGET_VALUE_ONE,
            KEY_WORKOUTSTEPS_TARGET_VALUE_TWO,
            KEY_WORKOUTSTEPS_TYPE
    };
    /**
     * Projection used by getTraining and getTrainings; it covers every trainings column.
     */
    static final public String[] TRAINING_FIELDS = {
            KEY_TRAINING_ID,
            KEY_TRAINING_ACCOUNT_ID,
            KEY_TRAINING_PARENT_PLAN_ID,
            KEY_TRAINING_NAME,
            KEY_TRAINING_DESCRIPTION,
            KEY_TRAINING_TYPE,
            KEY_TRAINING_TYPE_NAME,
            KEY_TRAINING_LEVEL,
            KEY_TRAINING_VERSION,
            KEY_TRAINING_DURATION_WEEKS,
            KEY_TRAINING_AVG_WEEKLY_WORKOUTS,
            KEY_TRAINING_START_DATE,
            KEY_TRAINING_END_DATE
    };
    /**
     * Projection used by getTraining for the plan items. accountId is not included.
     */
    static final public String[] TRAINING_STEP_FIELDS = {
            KEY_TRAININGSTEP_ID,
            KEY_TRAININGSTEP_TRAINING_ID,
            KEY_TRAININGSTEP_WEEK_ID,
            KEY_TRAININGSTEP_DAY_OF_WEEK,
            KEY_TRAININGSTEP_WORKOUT_ORDER,
            KEY_TRAININGSTEP_NOTE,
            KEY_TRAININGSTEP_NOTE_DESCRIPTION,
            KEY_TRAININGSTEP_WORKOUT_ID,
            KEY_TRAININGSTEP_WORKOUT_TYPE,
            KEY_TRAININGSTEP_WORKOUT_NAME,
            KEY_TRAININGSTEP_WORKOUT_DESCRIPTION,
            KEY_TRAININGSTEP_DATE
    };
    /**
     * Projection used by getRange. It has only min, max and color, so a RangeModel read back
     * carries no id, type or account from the row.
     */
    static final public String[] RANGE_FIELDS = {
            KEY_RANGE_MIN,
            KEY_RANGE_MAX,
            KEY_RANGE_COLOR
    };
    /**
     * Projection used by fillZones. Neither the id nor the accountId of a zone is read back.
     */
    static final public String[] ZONE_FIELDS = {
            KEY_ZONE_TYPE,
            KEY_ZONE_CATEGORY,
            KEY_ZONE_FLOOR,
            KEY_ZONE_CEILING,
            KEY_ZONE_POS
    };
    /**
     * Projection used by getFriend and getFriends. The _id column is not included.
     */
    static final public String[] FRIEND_FIELDS = {
            KEY_FRIENDS_USERNAME,
            KEY_FRIENDS_NAME,
            KEY_FRIENDS_LOCATION,
            KEY_FRIENDS_IMAGE,
            KEY_FRIENDS_USER_ID,
            KEY_FRIENDS_ACCOUNT_ID
    };
    /**
     * The only helper, created by initialize. getWritable dereferences it, so initialize must run
     * before any other method here.
     */
    private static DB instance;
    /**
     * Context kept from the first initialize call. onUpgrade uses it for shared preferences and
     * the external files directory, and getActivities uses it to load default preferences when no
     * PrefsModel is passed.
     */
    private static Context context;
    /**
     * Database handle opened by getWritable and shared by every method. No method here closes it,
     * so all callers work through the same connection.
     */
    private static SQLiteDatabase writable;
    public static final String TABLE_SEGMENTS = "segments";
    /**
     * Segment rows use "id" rather than "_id" as their key column. The segments table has no
     * primary key or autoincrement, so these ids are the values carried by the models.
     */
    final static public String KEY_SEGMENT_ID = "id";
    final static public String KEY_SEGMENT_SEGMENT_ID = "segmentId";
    final static public String KEY_SEGMENT_ACCOUNT_ID = "accountId";
    final static public String KEY_SEGMENT_ACTIVITY_ID = "activityId";
    final static public String KEY_SEGMENT_AVG_GRADE = "avgGrade";
    final static public String KEY_SEGMENT_MAX_GRADE = "maxGrade";
    final static public String KEY_SEGMENT_DURATION = "duration";
    final static public String KEY_SEGMENT_MOVING_DURATION = "movingDuration";
    final static public String KEY_SEGMENT_DISTANCE = "distance";
    final static public String KEY_SEGMENT_START_TIME = "startTime";
    final static public String KEY_SEGMENT_START_INDEX = "startIndex";
    final static public String KEY_SEGMENT_END_INDEX = "endIndex";
    final static public String KEY_SEGMENT_START_LAT = "startLat";
    final static public String KEY_SEGMENT_MIN_ELEVATION = "minElevation";
    final static public String KEY_SEGMENT_MAX_ELEVATION = "maxElevation";
    final static public String KEY_SEGMENT_START_LON = "startLon";
    final static public String KEY_SEGMENT_END_LAT = "endLat";
    final static public String KEY_SEGMENT_END_LON = "endLon";
    final static public String KEY_SEGMENT_CLIMB_CATEG = "climbCateg";
    final static public String KEY_SEGMENT_LOCATION = "location";
    final static public String KEY_SEGMENT_NAME = "name";
    /**
     * Account columns. For databases at versions 41 to 45, onUpgrade adds extra with ALTER TABLE,
     * and for 41 to 46 it adds image. A fresh install or a rebuilt table gets both columns
     * straight from onCreate.
     */
    static final public String KEY_ACCOUNT_ID = "_id";
    static final public String KEY_ACCOUNT_NAME = "name";
    static final public String KEY_ACCOUNT_PASSWORD = "password";
    static final public String KEY_ACCOUNT_TYPE = "type";
    static final public String KEY_ACCOUNT_EXTRA = "extra";
    static final public String KEY_ACCOUNT_IMAGE = "image";
    public static final String[] ACCOUNT_FIELDS = {KEY_ACCOUNT_ID, KEY_ACCOUNT_NAME, KEY_ACCOUNT_PASSWORD, KEY_ACCOUNT_TYPE, KEY_ACCOUNT_EXTRA, KEY_ACCOUNT_IMAGE};
    public static final String[] COURSE_FIELDS = {KEY_COURSE_ID, KEY_COURSE_NAME};
    public static final String DATABASE_NAME = "GarminConnectViewer";
    static final public String[] SEGMENT_FIELDS = {
            KEY_SEGMENT_ID,
            KEY_SEGMENT_SEGMENT_ID,
            KEY_SEGMENT_ACTIVITY_ID,
            KEY_SEGMENT_ACCOUNT_ID,
            KEY_SEGMENT_NAME,
            KEY_SEGMENT_LOCATION,
            KEY_SEGMENT_DURATION,
            KEY_SEGMENT_MOVING_DURATION,
            KEY_SEGMENT_DISTANCE,
            KEY_SEGMENT_START_TIME,
            KEY_SEGMENT_START_INDEX,
            KEY_SEGMENT_END_INDEX,
            KEY_SEGMENT_AVG_GRADE,
            KEY_SEGMENT_MAX_GRADE,
            KEY_SEGMENT_MAX_ELEVATION,
            KEY_SEGMENT_MIN_ELEVATION,
            KEY_SEGMENT_START_LAT,
            KEY_SEGMENT_START_LON,
            KEY_SEGMENT_END_LAT,
            KEY_SEGMENT_END_LON,
            KEY_SEGMENT_CLIMB_CATEG
    };
    /**
     * Schema version passed to SQLiteOpenHelper. When the stored version is lower, Android calls
     * onUpgrade with the old number before the database is handed out. onUpgrade's branches are
     * written against 40, 42, 45 and 47, so a schema change needs a new branch there as well as a
     * higher number here.
     */
    public static final int DATABASE_VERSION = 47;

    /**
     * Private so that only initialize creates the helper. No CursorFactory is passed, and no file
     * is opened until getWritable runs.
     */
    private DB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the helper once and returns it on every later call; synchronized keeps two threads
     * from building two helpers. The context of later calls is ignored. For example, initialize(a)
     * followed by initialize(b) returns the helper built with a both times, and the static context
     * stays a.
     */
    public static synchronized DB initialize(Context context) {
        if (instance == null) {
            DB.context = context;
            instance = new DB(context);
        }
        return instance;
    }

    /**
     * Opens the database on the first call and returns the same handle afterwards. Opening is when
     * Android runs onCreate on a fresh install or onUpgrade on an older version, so the first
     * caller pays for any migration. Being synchronized, it also keeps two threads from opening
     * two handles at once.
     */
    public static synchronized SQLiteDatabase getWritable() {
        if (writable == null) {
            writable = instance.getWritableDatabase();
        }
        return writable;
    }

    /**
     * Creates every table with CREATE TABLE IF NOT EXISTS. Android calls this on a new database,
     * and onUpgrade calls it at its end. In the upgrade case, tables kept through the upgrade stay
     * untouched and dropped ones come back empty with the current columns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id autoincrements, so the row id returned by addAccount is the new account's id, the
        // value other tables store as accountId.
        String CREATE_ACCOUNTS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNTS + "(" +
                        KEY_ACCOUNT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_ACCOUNT_NAME + " TEXT," +
                        KEY_ACCOUNT_PASSWORD + " TEXT," +
                        KEY_ACCOUNT_TYPE + " INTEGER," +
                        KEY_ACCOUNT_EXTRA + " TEXT," +
                        KEY_ACCOUNT_IMAGE + " TEXT" +
                        ")";
        db.execSQL(CREATE_ACCOUNTS_TABLE);
        // The autoincrementing _id gives laps ascending ids in insert order. fillLaps relies on
        // this when it sorts by _id to return laps in the order addLaps wrote them.
        String CREATE_LAPS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_LAPS + "(" +
                        KEY_LAP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_LAP_ACTIVITY_ID + " INTEGER," +
                        KEY_LAP_START_TIME + " INTEGER," +
                        KEY_LAP_TOTAL_TIME + " INTEGER," +
                        KEY_LAP_DISTANCE + " INTEGER," +
                        KEY_LAP_AVG_CADENCE + " INTEGER," +
                        KEY_LAP_MAX_CADENCE + " INTEGER," +
                        KEY_LAP_AVG_HEART_RATE + " INTEGER," +
                        KEY_LAP_MAX_HEART_RATE + " INTEGER," +
                        KEY_LAP_AVG_SPEED + " INTEGER," +
                        KEY_LAP_MAX_SPEED + " INTEGER," +
                        KEY_LAP_STEPS + " INTEGER," +
                        KEY_LAP_CALORIES + " INTEGER," +
                        KEY_LAP_ACTIVE + " INTEGER," +
                        KEY_LAP_AVG_POWER + " INTEGER," +
                        KEY_LAP_MAX_POWER + " INTEGER" +
                        ")";
        db.execSQL(CREATE_LAPS_TABLE);

        // The course id is a plain INTEGER with no key, so it holds whatever id the CourseModel
        // carries. getCourses joins on it.
        String CREATE_COURSES_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_COURSES + "(" +
                        KEY_COURSE_ID + " INTEGER," +
                        KEY_COURSE_NAME + " TEXT" +
                        ")";
        db.execSQL(CREATE_COURSES_TABLE);

        // Health ids autoincrement; getHealthDetail looks a single measurement up by this id.
        String CREATE_HEALTH_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_HEALTH + "(" +
                        KEY_HEALTH_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_HEALTH_TIME + " INTEGER," +
                        KEY_HEALTH_WEIGHT + " INTEGER," +
                        KEY_HEALTH_HEIGHT + " INTEGER," +
                        KEY_HEALTH_BODY_FAT + " INTEGER," +
                        KEY_HEALTH_BODY_WATER + " INTEGER," +
                        KEY_HEALTH_DAILY_CALORIC_INTAKE + " INTEGER," +
                        KEY_HEALTH_BODY_VISCERAL_FAT + " INTEGER," +
                        KEY_HEALTH_BODY_PHYSIQUE_RATING + " INTEGER," +
                        KEY_HEALTH_BODY_MUSCLE_MASS + " INTEGER," +
                        KEY_HEALTH_BODY_BONE_MASS + " INTEGER," +
                        KEY_HEALTH_BODY_METABOLIC_AGE + " INTEGER," +
                        KEY_HEALTH_ACTIVITY_CLASS + " INTEGER," +
                        KEY_HEALTH_ACCOUNT_ID + " INTEGER" +
                        ")";
        db.execSQL(CREATE_HEALTH_TABLE);

        // The goal _id is a plain INTEGER, not a key, so goal ids are taken from the model as
        // given.
        String CREATE_GOALS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_GOALS + "(" +
                        KEY_GOAL_ID + " INTEGER," +
                        KEY_GOAL_NAME + " TEXT," +
                        KEY_GOAL_TYPE + " TEXT," +
                        KEY_GOAL_TARGET + " INTEGER," +
                        KEY_GOAL_UNIT + " TEXT," +
                        KEY_GOAL_START_DATE + " INTEGER," +
                        KEY_GOAL_END_DATE + " INTEGER," +
                        KEY_GOAL_ACTIVITY_TYPE + " TEXT," +
                        KEY_GOAL_PERIOD + " TEXT," +
                        KEY_GOAL_IS_ACTIVE + " INTEGER," +
                        KEY_GOAL_IS_COMPLETED + " INTEGER," +
                        KEY_GOAL_PROGRESS_PERCENT + " INTEGER," +
                        KEY_GOAL_PROGRESS_DAYS + " INTEGER," +
                        KEY_GOAL_PROGRESS_AMOUNT + " INTEGER," +
                        KEY_GOAL_REMAINING_PERCENT + " INTEGER," +
                        KEY_GOAL_REMAINING_DAYS + " INTEGER," +
                        KEY_GOAL_REMAINING_AMOUNT + " INTEGER," +
                        KEY_GOAL_OVERAGE_PERCENT + " INTEGER," +
                        KEY_GOAL_OVERAGE_DAYS + " INTEGER," +
                        KEY_GOAL_OVERAGE_AMOUNT + " INTEGER," +
                        KEY_GOAL_ACCOUNT_ID + " INTEGER" +
                        ")";
        db.execSQL(CREATE_GOALS_TABLE);

        // One summary row per swim activity, linked by activityId. Its own _id autoincrements and
        // is not used for lookups here.
        String CREATE_SWIM_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_SWIM + "(" +
                        KEY_SWIM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_SWIM_ACTIVITY_ID + " INTEGER," +
                        KEY_SWIM_MIN_SWOLF + " INTEGER," +
                        KEY_SWIM_MIN_STROKES + " INTEGER," +
                        KEY_SWIM_AVG_STROKES + " INTEGER," +
                        KEY_SWIM_AVG_SWOLF + " INTEGER," +
                        KEY_SWIM_TOTAL_STROKES + " INTEGER," +
                        KEY_SWIM_POOL_LENGTH + " INTEGER," +
                        KEY_SWIM_TOTAL_ACTIVE_LENGHTS + " INTEGER," +
                        KEY_SWIM_TOTAL_LENGHTS + " INTEGER," +
                        KEY_SWIM_AVG_EFFICIENCY + " INTEGER," +
                        KEY_SWIM_MIN_EFFICIENCY + " INTEGER" +
                        ")";
        db.execSQL(CREATE_SWIM_TABLE);

        // Swim laps get autoincrement ids. fillSwimLaps passes no order clause, so the order it
        // returns them in is whatever order SQLite reads them.
        String CREATE_SWIMLAP_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_SWIMLAPS + "(" +
                        KEY_SWIMLAP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_SWIMLAP_ACTIVITY_ID + " INTEGER," +
                        KEY_SWIMLAP_MAX_SPEED + " INTEGER," +
                        KEY_SWIMLAP_MIN_SPEED + " INTEGER," +
                        KEY_SWIMLAP_SPEED + " INTEGER," +
                        KEY_SWIMLAP_AVG_SWOLF + " INTEGER," +
                        KEY_SWIMLAP_NUM_STROKES + " INTEGER," +
                        KEY_SWIMLAP_AVG_SPEED + " INTEGER," +
                        KEY_SWIMLAP_AVG_PACE + " INTEGER," +
                        KEY_SWIMLAP_DURATION + " INTEGER," +
                        KEY_SWIMLAP_DISTANCE + " INTEGER," +
                        KEY_SWIMLAP_ACTIVE + " INTEGER," +
                        KEY_SWIMLAP_STROKE + " INTEGER," +
                        KEY_SWIMLAP_EFFICIENCY + " INTEGER," +
                        KEY_SWIMLAP_BEGIN_TIME + " INTEGER" +
                        ")";
        db.execSQL(CREATE_SWIMLAP_TABLE);

        // Column list shared by activities and activitiesDeleted so the two tables cannot drift
        // apart. _id is a plain INTEGER with no key, so activity ids are the values from the
        // model, and uniqueness is not enforced by the table.
        String BASIC_ACTIVITIES_TABLE = "(" +
                KEY_ACTIVITY_ID + " INTEGER," +
                KEY_ACTIVITY_NAME + " TEXT," +
                KEY_ACTIVITY_DESCRIPTION + " TEXT," +
                KEY_ACTIVITY_LOCATION + " TEXT," +
                KEY_ACTIVITY_ACCOUNT_ID + " INTEGER," +
                KEY_ACTIVITY_UPLOAD_DATE + " INTEGER," +
                KEY_ACTIVITY_DEVICE + " TEXT," +
                KEY_ACTIVITY_ACTIVITY_TYPE + " TEXT," +
                KEY_ACTIVITY_EVENT_TYPE + " TEXT," +
                KEY_ACTIVITY_TIME_ZONE + " TEXT," +
                KEY_ACTIVITY_MAX_ELEVATION + " INTEGER," +
                KEY_ACTIVITY_MIN_ELEVATION + " INTEGER," +
                KEY_ACTIVITY_AVG_HEART_RATE + " INTEGER," +
                KEY_ACTIVITY_AVG_SPEED + " INTEGER," +
                KEY_ACTIVITY_AVG_MOVING_SPEED + " INTEGER," +
                KEY_ACTIVITY_AVG_PACE + " INTEGER," +
                KEY_ACTIVITY_AVG_ACTIVE_PACE + " INTEGER," +
                KEY_ACTIVITY_BEGIN_LAT + " INTEGER," +
                KEY_ACTIVITY_BEGIN_LON + " INTEGER," +
                KEY_ACTIVITY_END_LAT + " INTEGER," +
                KEY_ACTIVITY_END_LON + " INTEGER," +
                KEY_ACTIVITY_MIN_SPEED + " INTEGER," +
                KEY_ACTIVITY_MAX_SPEED + " INTEGER," +
                KEY_ACTIVITY_CALORIES + " INTEGER," +
                KEY_ACTIVITY_DURATION + " INTEGER," +
                KEY_ACTIVITY_DISTANCE + " INTEGER," +
                KEY_ACTIVITY_ELEVATION_GAIN + " INTEGER," +
                KEY_ACTIVITY_ELEVATION_LOSS + " INTEGER," +
                KEY_ACTIVITY_BEGIN_TIME + " INTEGER," +
                KEY_ACTIVITY_END_TIME + " INTEGER," +
                KEY_ACTIVITY_HAS_TRACK_LOADED + " INTEGER," +
                KEY_ACTIVITY_HAS_TRACK + " INTEGER," +
                KEY_ACTIVITY_HAS_ELEVATION + " INTEGER," +
                KEY_ACTIVITY_HAS_DISTANCE + " INTEGER," +
                KEY_ACTIVITY_HAS_HEART_RATE + " INTEGER," +
                KEY_ACTIVITY_HAS_SPEED + " INTEGER," +
                KEY_ACTIVITY_MAX_HEART_RATE + " INTEGER," +
                KEY_ACTIVITY_BEST_PACE + " INTEGER," +
                KEY_ACTIVITY_MIN_CADENCE + " INTEGER," +
                KEY_ACTIVITY_MAX_CADENCE + " INTEGER," +
                KEY_ACTIVITY_AVG_CADENCE + " INTEGER," +
                KEY_ACTIVITY_MOVING_DURATION + " INTEGER," +
                KEY_ACTIVITY_SUBACTIVITY_TYPE + " TEXT," +
                KEY_ACTIVITY_COURSE_ID + " INTEGER," +
                KEY_ACTIVITY_NAME_ASCII + " TEXT COLLATE NOCASE," +
                KEY_ACTIVITY_MIN_HEART_RATE + " INTEGER," +
                KEY_ACTIVITY_IS_SWIM + " INTEGER," +
                KEY_ACTIVITY_HAS_CADENCE + " INTEGER," +
                KEY_ACTIVITY_AVG_POWER + " INTEGER," +
                KEY_ACTIVITY_MAX_POWER + " INTEGER," +
                KEY_ACTIVITY_MIN_POWER + " INTEGER," +
                KEY_ACTIVITY_HAS_POWER + " INTEGER," +
                KEY_ACTIVITY_AVG_VERTICAL_OSCILLATION + " INTEGER," +
                KEY_ACTIVITY_AVG_GROUND_CONTACT_TIME + " INTEGER," +
                KEY_ACTIVITY_AVG_STRIDE_LENGTH + " INTEGER," +
                KEY_ACTIVITY_MAX_FRACTIONAL_CADENCE + " INTEGER," +
                KEY_ACTIVITY_AVG_FRACTIONAL_CADENCE + " INTEGER," +
                KEY_ACTIVITY_TRAINING_EFFECT + " INTEGER," +
                KEY_ACTIVITY_VO_2_MAX + " INTEGER," +
                KEY_ACTIVITY_STEPS + " INTEGER," +
                KEY_ACTIVITY_MAX_DOUBLE_CADENCE + " INTEGER," +
                KEY_ACTIVITY_AVG_DOUBLE_CADENCE + " INTEGER" +
                ")";

        String CREATE_ACTIVITIES_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_ACTIVITIES + BASIC_ACTIVITIES_TABLE;
        // The live activities table; every activity query, update and delete in this helper works
        // on it.
        db.execSQL(CREATE_ACTIVITIES_TABLE);

        String CREATE_ACTIVITIES_DELETED_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_ACTIVITIES_DELETED + BASIC_ACTIVITIES_TABLE;
        // Archive table with the same columns, filled only by deleteActivity when skipAdd is
        // false. getActivityIDs can read ids from it because it takes the table name as a
        // parameter.
        db.execSQL(CREATE_ACTIVITIES_DELETED_TABLE);

        // Friend activity rows, keyed by the caller-supplied _id. addFriendActivity also writes a
        // converted copy of each one into activities.
        String CREATE_FRIEND_ACTIVITY_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_FRIEND_ACTIVITIES + "(" +
                        KEY_FRIENDACTIVITY_ID + " INTEGER," +
                        KEY_FRIENDACTIVITY_ACCOUNT_ID + " INTEGER," +
                        KEY_FRIENDACTIVITY_FRIEND_ID + " INTEGER," +
                        KEY_FRIENDACTIVITY_FRIEND_NAME + " TEXT," +
                        KEY_FRIENDACTIVITY_FRIEND_IMAGE + " TEXT," +
                        KEY_FRIENDACTIVITY_NAME + " TEXT," +
                        KEY_FRIENDACTIVITY_DESCRIPTION + " TEXT," +
                        KEY_FRIENDACTIVITY_ACTIVITY_TYPE + " TEXT," +
                        KEY_FRIENDACTIVITY_EVENT_TYPE + " TEXT," +
                        KEY_FRIENDACTIVITY_START_DATE_LONG + " INTEGER," +
                        KEY_FRIENDACTIVITY_DISTANCE + " INTEGER," +
                        KEY_FRIENDACTIVITY_DURATION + " INTEGER," +
                        KEY_FRIENDACTIVITY_AVG_SPEED + " INTEGER," +
                        KEY_FRIENDACTIVITY_MAX_SPEED + " INTEGER," +
                        KEY_FRIENDACTIVITY_START_LAT + " INTEGER," +
                        KEY_FRIENDACTIVITY_START_LON + " INTEGER," +
                        KEY_FRIENDACTIVITY_CALORIES + " INTEGER," +
                        KEY_FRIENDACTIVITY_AVG_H_R + " INTEGER," +
                        KEY_FRIENDACTIVITY_MAX_H_R + " INTEGER," +
                        KEY_FRIENDACTIVITY_AVG_CADENCE + " INTEGER," +
                        KEY_FRIENDACTIVITY_MAX_CADENCE + " INTEGER," +
                        KEY_FRIENDACTIVITY_ELEVATION_GAIN + " INTEGER," +
                        KEY_FRIENDACTIVITY_ELEVATION_LOSS + " INTEGER," +
                        KEY_FRIENDACTIVITY_ACTIVE_LENGHTS + " INTEGER," +
                        KEY_FRIENDACTIVITY_STEPS + " INTEGER" +
                        ")";
        db.execSQL(CREATE_FRIEND_ACTIVITY_TABLE);

        // Workouts have no key column; id, account and type all come from WorkoutModel.toDB.
        String CREATE_WORKOUTS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_WORKOUTS + "(" +
                        KEY_WORKOUTS_ID + " INTEGER," +
                        KEY_WORKOUTS_ACCOUNT_ID + " INTEGER," +
                        KEY_WORKOUTS_NAME + " TEXT," +
                        KEY_WORKOUTS_DESCRIPTION + " TEXT," +
                        KEY_WORKOUTS_ACTIVITY_TYPE + " TEXT," +
                        KEY_WORKOUTS_TYPE + " INTEGER" +
                        ")";
        db.execSQL(CREATE_WORKOUTS_TABLE);

        // Workout steps also have no key. They are found through workoutId, ordered by sortOrder,
        // and deleted in bulk by accountId and type.
        String CREATE_WORKOUT_STEPS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_WORKOUTSTEPS + "(" +
                        KEY_WORKOUTSTEPS_ID + " INTEGER," +
                        KEY_WORKOUTSTEPS_ACCOUNT_ID + " INTEGER," +
                        KEY_WORKOUTSTEPS_WORKOUT_ID + " INTEGER," +
                        KEY_WORKOUTSTEPS_GROUP_ID + " INTEGER," +
                        KEY_WORKOUTSTEPS_PARENT_GROUP_ID + " INTEGER," +
                        KEY_WORKOUTSTEPS_SORT_ORDER + " INTEGER," +
                        KEY_WORKOUTSTEPS_STEP_TYPE + " TEXT," +
                        KEY_WORKOUTSTEPS_INTENSITY_TYPE + " TEXT," +
                        KEY_WORKOUTSTEPS_END_CONDITION_TYPE + " INTEGER," +
                        KEY_WORKOUTSTEPS_TARGET_TYPE + " INTEGER," +
                        KEY_WORKOUTSTEPS_END_CONDITION_VALUE + " INTEGER," +
                        KEY_WORKOUTSTEPS_TARGET_VALUE_ONE + " INTEGER," +
                        KEY_WORKOUTSTEPS_TARGET_VALUE_TWO + " INTEGER," +
                        KEY_WORKOUTSTEPS_TYPE + " INTEGER" +
                        ")";
        db.execSQL(CREATE_WORKOUT_STEPS_TABLE);

        // Training plans get an autoincrement _id, but reads match them on parentPlanId.
        String CREATE_TRAININGS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_TRAININGS + "(" +
                        KEY_TRAINING_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_TRAINING_ACCOUNT_ID + " INTEGER," +
                        KEY_TRAINING_PARENT_PLAN_ID + " INTEGER," +
                        KEY_TRAINING_NAME + " TEXT," +
                        KEY_TRAINING_DESCRIPTION + " TEXT," +
                        KEY_TRAINING_TYPE + " INTEGER," +
                        KEY_TRAINING_TYPE_NAME + " TEXT," +
                        KEY_TRAINING_LEVEL + " TEXT," +
                        KEY_TRAINING_VERSION + " INTEGER," +
                        KEY_TRAINING_DURATION_WEEKS + " INTEGER," +
                        KEY_TRAINING_AVG_WEEKLY_WORKOUTS + " INTEGER," +
                        KEY_TRAINING_START_DATE + " INTEGER," +
                        KEY_TRAINING_END_DATE + " INTEGER" +
                        ")";
        db.execSQL(CREATE_TRAININGS_TABLE);

        // Training step ids autoincrement. trainingId holds the parent plan's parentPlanId value,
        // as the join in getTrainingsForToday shows.
        String CREATE_TRAININGSTEPS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_TRAININGSTEPS + "(" +
                        KEY_TRAININGSTEP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_TRAININGSTEP_TRAINING_ID + " INTEGER," +
                        KEY_TRAININGSTEP_WEEK_ID + " INTEGER," +
                        KEY_TRAININGSTEP_DAY_OF_WEEK + " INTEGER," +
                        KEY_TRAININGSTEP_WORKOUT_ORDER + " INTEGER," +
                        KEY_TRAININGSTEP_NOTE + " TEXT," +
                        KEY_TRAININGSTEP_NOTE_DESCRIPTION + " TEXT," +
                        KEY_TRAININGSTEP_WORKOUT_ID + " INTEGER," +
                        KEY_TRAININGSTEP_WORKOUT_TYPE + " TEXT," +
                        KEY_TRAININGSTEP_WORKOUT_NAME + " TEXT," +
                        KEY_TRAININGSTEP_WORKOUT_DESCRIPTION + " TEXT," +
                        KEY_TRAININGSTEP_DATE + " INTEGER," +
                        KEY_TRAININGSTEP_ACCOUNT_ID + " INTEGER" +
                        ")";
        db.execSQL(CREATE_TRAININGSTEPS_TABLE);

        // Display ranges per account and type, each with min, max and color.
        String CREATE_RANGES_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_RANGES + "(" +
                        KEY_RANGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_RANGE_TYPE + " INTEGER," +
                        KEY_RANGE_MIN + " INTEGER," +
                        KEY_RANGE_MAX + " INTEGER," +
                        KEY_RANGE_COLOR + " INTEGER," +
                        KEY_RANGE_ACCOUNT_ID + " INTEGER" +
                        ")";
        db.execSQL(CREATE_RANGES_TABLE);

        // Zones per account; category is text, and pos orders them.
        String CREATE_ZONES_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_ZONES + "(" +
                        KEY_ZONE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_ZONE_TYPE + " INTEGER," +
                        KEY_ZONE_CATEGORY + " TEXT," +
                        KEY_ZONE_FLOOR + " INTEGER," +
                        KEY_ZONE_CEILING + " INTEGER," +
                        KEY_ZONE_ACCOUNT_ID + " INTEGER," +
                        KEY_ZONE_POS + " INTEGER" +
                        ")";
        db.execSQL(CREATE_ZONES_TABLE);

        // Friends per account, with an autoincrement local _id and the remote userId stored
        // separately.
        String CREATE_FRIENDS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_FRIENDS + "(" +
                        KEY_FRIENDS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_FRIENDS_USERNAME + " TEXT," +
                        KEY_FRIENDS_NAME + " TEXT," +
                        KEY_FRIENDS_LOCATION + " TEXT," +
                        KEY_FRIENDS_IMAGE + " TEXT," +
                        KEY_FRIENDS_USER_ID + " INTEGER," +
                        KEY_FRIENDS_ACCOUNT_ID + " INTEGER" +
                        ")";
        db.execSQL(CREATE_FRIENDS_TABLE);

        // Segments per activity. Both id and segmentId come from the model, and fillLaps orders by
        // id.
        String CREATE_SEGMENTS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_SEGMENTS + "(" +
                        KEY_SEGMENT_ID + " INTEGER," +
                        KEY_SEGMENT_SEGMENT_ID + " INTEGER," +
                        KEY_SEGMENT_ACTIVITY_ID + " INTEGER," +
                        KEY_SEGMENT_ACCOUNT_ID + " INTEGER," +
                        KEY_SEGMENT_NAME + " TEXT," +
                        KEY_SEGMENT_LOCATION + " TEXT," +
                        KEY_SEGMENT_DURATION + " INTEGER," +
                        KEY_SEGMENT_MOVING_DURATION + " INTEGER," +
                        KEY_SEGMENT_DISTANCE + " INTEGER," +
                        KEY_SEGMENT_START_TIME + " INTEGER," +
                        KEY_SEGMENT_START_INDEX + " INTEGER," +
                        KEY_SEGMENT_END_INDEX + " INTEGER," +
                        KEY_SEGMENT_AVG_GRADE + " INTEGER," +
                        KEY_SEGMENT_MAX_GRADE + " INTEGER," +
                        KEY_SEGMENT_MAX_ELEVATION + " INTEGER," +
                        KEY_SEGMENT_MIN_ELEVATION + " INTEGER," +
                        KEY_SEGMENT_START_LAT + " INTEGER," +
                        KEY_SEGMENT_START_LON + " INTEGER," +
                        KEY_SEGMENT_END_LAT + " INTEGER," +
                        KEY_SEGMENT_END_LON + " INTEGER," +
                        KEY_SEGMENT_CLIMB_CATEG + " INTEGER" +
                        ")";
        db.execSQL(CREATE_SEGMENTS_TABLE);
    }

    /**
     * Removes one account's workouts of one type together with their steps. Steps are matched by
     * accountId and type rather than by workoutId. This works because addWorkout writes both
     * values onto every step, so a step saved any other way would stay behind.
     */
    public void deleteWorkouts(long accountId, int type) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_WORKOUTS,
                KEY_WORKOUTS_ACCOUNT_ID + " = ? AND " + KEY_WORKOUTS_TYPE + " = ?",
                new String[]{
                        Long.toString(accountId),
                        Integer.toString(type)
                }
        );
        db.delete(TABLE_WORKOUTSTEPS,
                KEY_WORKOUTSTEPS_ACCOUNT_ID + " = ? AND " + KEY_WORKOUTSTEPS_TYPE + " = ?",
                new String[]{
                        Long.toString(accountId),
                        Integer.toString(type)
                }
        );
    }

    /**
     * Returns the workout headers of one account and type; steps are not loaded here, getWorkout
     * loads them. The list is empty when nothing matches, and no order is requested.
     */
    public ArrayList<WorkoutModel> getWorkouts(long accountId, int type) {
        ArrayList<WorkoutModel> ams = new ArrayList<>();
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_WORKOUTS, WORKOUTS_FIELDS,
                KEY_WORKOUTS_ACCOUNT_ID + " = ? AND " + KEY_WORKOUTS_TYPE + " = ?",
                new String[]{
                        Long.toString(accountId),
                        Integer.toString(type)
                }, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ams.add(WorkoutModel.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ams;
    }

    /**
     * Loads one workout by _id and, only if it exists, its steps in ascending sortOrder. An
     * unknown id returns null without running the steps query. If several workout rows share the
     * id, the first row read is used.
     */
    public WorkoutModel getWorkout(long workoutId) {
        WorkoutModel am = null;
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_WORKOUTS, WORKOUTS_FIELDS,
                KEY_WORKOUTS_ID + " = ?",
                new String[]{
                        Long.toString(workoutId)
                }, null, null, null);
        if (cursor.moveToFirst()) {
            am = WorkoutModel.fromCursor(cursor);
        }
        cursor.close();
        if (am != null) {
            cursor = db.query(TABLE_WORKOUTSTEPS, WORKOUT_STEPS_FIELDS,
                    KEY_WORKOUTSTEPS_WORKOUT_ID + " = ?",
                    new String[]{
                            Long.toString(am.id)
                    }, null, null, KEY_WORKOUTSTEPS_SORT_ORDER + " ASC");
            if (cursor.moveToFirst()) {
                do {
                    WorkoutStepModel lm = WorkoutStepModel.fromCursor(cursor);
                    // The steps projection has no accountId, so each step takes it from its
                    // workout to match what addWorkout stored.
                    lm.accountId = am.accountId;
                    am.steps.add(lm);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return am;
    }

    /**
     * Inserts a workout and all its steps in one transaction. Before each insert, it overwrites
     * the step's accountId and type with the workout's values; this changes the caller's step
     * objects and keeps the steps in the same group that deleteWorkouts removes.
     */
    public void addWorkout(WorkoutModel wm) {
        SQLiteDatabase db = getWritable();
        // Grouping the inserts means the steps and their workout are committed together, and a
        // long step list costs one commit instead of one per row.
        db.beginTransaction();
        db.insert(TABLE_WORKOUTS, KEY_WORKOUTS_ACCOUNT_ID, wm.toDB());
        for (int i = 0; i < wm.steps.size(); i++) {
            WorkoutStepModel wsm = wm.steps.get(i);
            wsm.accountId = wm.accountId;
            wsm.type = wm.type;
            db.insert(TABLE_WORKOUTSTEPS, KEY_WORKOUTSTEPS_ACCOUNT_ID, wsm.toDB());
        }
        // setTransactionSuccessful must run before endTransaction. Without it, endTransaction
        // rolls back every insert made since beginTransaction.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Counts every range row of the account across all types. COUNT(*) returns 0 when there are
     * none, and longForQuery reads that first column.
     */
    public long getNumRanges(long accountId) {
        SQLiteDatabase db = getWritable();
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + TABLE_RANGES + " WHERE " + KEY_RANGE_ACCOUNT_ID + " = ? ", new String[]{
                Long.toString(accountId)
        });
    }

    /**
     * Returns one type of range for an account, sorted by min ascending, so for rows with min 120,
     * 60 and 90 the list order is 60, 90, 120. The projection carries only min, max and color.
     */
    public ArrayList<RangeModel> getRange(long accountId, int type) {
        ArrayList<RangeModel> ams = new ArrayList<>();
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_RANGES, RANGE_FIELDS,
                KEY_RANGE_TYPE + " = ? AND " + KEY_RANGE_ACCOUNT_ID + " = ?",
                new String[]{
                        Integer.toString(type),
                        Long.toString(accountId)
                }, null, null, KEY_RANGE_MIN + " ASC");
        if (cursor.moveToFirst()) {
            do {
                ams.add(RangeModel.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ams;
    }

    /**
     * Inserts one range exactly as RangeModel.toDB builds it, with no check for duplicates. To
     * replace a type's set, deleteRanges for the same account and type must run first.
     */
    public void addRange(RangeModel am) {
        SQLiteDatabase db = getWritable();
        db.insert(TABLE_RANGES, KEY_ACCOUNT_NAME, am.toDB());
    }

    /**
     * Deletes all ranges of one account and type, leaving the account's other types as they are.
     */
    public void deleteRanges(long accountId, int type) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_RANGES,
                KEY_RANGE_ACCOUNT_ID + " = ? AND " + KEY_RANGE_TYPE + " = ?",
                new String[]{
                        Long.toString(accountId),
                        Integer.toString(type)
                }
        );
    }

    /**
     * Deletes every zone of the account. Zones have no type, so this always clears the whole set.
     */
    public void deleteZones(long accountId) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_ZONES,
                KEY_ZONE_ACCOUNT_ID + " = ?",
                new String[]{
                        Long.toString(accountId)
                }
        );
    }

    /**
     * Appends the account's zones to the given activity through addZone, ordered by pos. The query
     * uses the activity's accountId, so every activity of one account gets the same zones.
     */
    public void fillZones(ActivityModel activity) {
        SQLiteDatabase db = getWritable();
        Cursor c = db.query(TABLE_ZONES, ZONE_FIELDS, KEY_ZONE_ACCOUNT_ID + " = ?",
                new String[]{
                        Long.toString(activity.accountId)
                }, null, null, KEY_ZONE_POS + " ASC");
        if (c.moveToFirst()) {
            do {
                activity.addZone(ZoneModel.fromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Inserts one zone as built by ZoneModel.toDB. The pos value in the model decides where
     * fillZones places it.
     */
    public void addZone(ZoneModel zone) {
        SQLiteDatabase db = getWritable();
        db.insert(TABLE_ZONES, KEY_ZONE_ACCOUNT_ID, zone.toDB());
    }

    /**
     * Counts the account's zones; the result is 0 when none are stored.
     */
    public long getNumZones(long accountId) {
        SQLiteDatabase db = getWritable();
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + TABLE_ZONES + " WHERE " + KEY_ZONE_ACCOUNT_ID + " = ? ", new String[]{
                Long.toString(accountId)
        });
    }

    /**
     * Filters the result of getTrainingsForToday by plan and returns the first match, or null. For
     * example, with entries for plans 7 and 9 on that date, asking for 9 returns the plan-9 entry,
     * and asking for 3 returns null.
     */
    public TrainingStepModel getTrainingForToday(long today, long accountId, long trainingId) {
        ArrayList<TrainingStepModel> trainings = getTrainingsForToday(today, accountId);
        for (int i = 0; i < trainings.size(); i++) {
            if (trainings.get(i).trainingId == trainingId) {
                return trainings.get(i);
            }
        }
        return null;
    }

    /**
     * Returns every training step scheduled on exactly the given date for the account, each filled
     * with a small set of step and plan fields. The step is paired with the name of the plan it
     * belongs to.
     */
    public ArrayList<TrainingStepModel> getTrainingsForToday(long today, long accountId) {
        ArrayList<TrainingStepModel> trainings = new ArrayList<>();
        SQLiteDatabase db = getWritable();
        // The join pairs each step with the plan whose parentPlanId equals the step's trainingId.
        // A step with no matching plan is left out by the inner join, and one that matches two
        // plans appears twice.
        Cursor c = db.rawQuery("SELECT " +
                        KEY_TRAININGSTEP_NOTE + ", " +
                        KEY_TRAININGSTEP_WORKOUT_NAME + ", " +
                        TABLE_TRAININGS + "." + KEY_TRAINING_NAME + ", " +
                        "trainingId, " +
                        KEY_TRAININGSTEP_DATE + ", " +
                        KEY_TRAININGSTEP_WORKOUT_TYPE +
                        " FROM " + TABLE_TRAININGSTEPS +
                        " INNER JOIN " + TABLE_TRAININGS +
                        " ON " + TABLE_TRAININGS + "." + KEY_TRAINING_PARENT_PLAN_ID + "=" + TABLE_TRAININGSTEPS + "." + KEY_TRAININGSTEP_TRAINING_ID +
                        " WHERE " + KEY_TRAININGSTEP_DATE + " = ? AND " + TABLE_TRAININGSTEPS + "." + KEY_TRAININGSTEP_ACCOUNT_ID + " = ?",
                new String[]{
                        Long.toString(today),
                        Long.toString(accountId)
                }
        );
        if (c.moveToFirst()) {
            do {
                // Columns are read by index, so positions 0 to 5 must follow the SELECT list
                // above: note, workoutName, plan name, trainingId, date, workoutType.
                TrainingStepModel am = new TrainingStepModel();
                am.note = c.getString(0);
                am.workoutName = c.getString(1);
                am.trainingName = c.getString(2);
                am.trainingId = c.getLong(3);
                am.date = c.getLong(4);
                am.workoutType = c.getString(5);
                trainings.add(am);
            } while (c.moveToNext());
        }
        c.close();
        return trainings;
    }

    /**
     * Loads a plan by parentPlanId, then appends its steps ordered by week, then day, then workout
     * order. A plan with that parentPlanId must exist, because tm.items is read without a null
     * check. The steps query filters only by trainingId, not by account.
     */
    public TrainingModel getTraining(long trainingId) {
        TrainingModel tm = null;
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_TRAININGS, TRAINING_FIELDS,
                KEY_TRAINING_PARENT_PLAN_ID + " = ?",
                new String[]{
                        Long.toString(trainingId)
                }, null, null, null);
        if (cursor.moveToFirst()) {
            tm = TrainingModel.fromCursor(cursor);
        }
        cursor.close();
        ArrayList<TrainingStepModel> items = tm.items;
        cursor = db.query(TABLE_TRAININGSTEPS, TRAINING_STEP_FIELDS,
                KEY_TRAININGSTEP_TRAINING_ID + " = ?",
                new String[]{
                        Long.toString(trainingId)
                }, null, null, KEY_TRAININGSTEP_WEEK_ID + " ASC," + KEY_TRAININGSTEP_DAY_OF_WEEK + " ASC," + KEY_TRAININGSTEP_WORKOUT_ORDER + " ASC");
        if (cursor.moveToFirst()) {
            do {
                items.add(TrainingStepModel.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tm;
    }

    /**
     * Returns all plans of the account without their items, in the order SQLite reads them;
     * getTraining fills the items for one plan.
     */
    public ArrayList<TrainingModel> getTrainings(long accountId) {
        ArrayList<TrainingModel> ams = new ArrayList<>();
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_TRAININGS, TRAINING_FIELDS,
                KEY_TRAINING_ACCOUNT_ID + " = ?",
                new String[]{
                        Long.toString(accountId)
                }, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ams.add(TrainingModel.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ams;
    }

    /**
     * Removes the account's plans and plan steps and also all its workouts and workout steps of
     * every type. This is wider than deleteWorkouts, which keeps other types.
     */
    public void deleteTrainings(long accountId) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_TRAININGS,
                KEY_TRAINING_ACCOUNT_ID + " = ?",
                new String[]{
                        Long.toString(accountId)
                }
        );
        db.delete(TABLE_TRAININGSTEPS,
                KEY_TRAININGSTEP_ACCOUNT_ID + " = ?",
                new String[]{
                        Long.toString(accountId)
                }
        );
        db.delete(TABLE_WORKOUTS,
                KEY_WORKOUTS_ACCOUNT_ID + " = ?",
                new String[]{
                        Long.toString(accountId)
                }
        );
        db.delete(TABLE_WORKOUTSTEPS,
                KEY_WORKOUTSTEPS_ACCOUNT_ID + " = ?",
                new String[]{
                        Long.toString(accountId)
                }
        );
    }

    /**
     * Inserts each plan and then its items in one transaction, so a batch is committed as a whole.
     * Unlike addWorkout, item rows are written exactly as TrainingStepModel.toDB builds them, with
     * no account id copied from the plan.
     */
    public void addTrainings(ArrayList<TrainingModel> trainings) {
        SQLiteDatabase db = getWritable();
        db.beginTransaction();
        for (int j = 0; j < trainings.size(); j++) {
            TrainingModel tm = trainings.get(j);
            db.insert(TABLE_TRAININGS, KEY_TRAINING_ACCOUNT_ID, tm.toDB());
            int items = tm.items.size();
            for (int i = 0; i < items; i++) {
                db.insert(TABLE_TRAININGSTEPS, KEY_TRAININGSTEP_DATE, tm.items.get(i).toDB());
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails. Because
     * _id autoincrements, a deleted account's id is not reused.
     */
    public long addAccount(AccountModel am) {
        SQLiteDatabase db = getWritable();
        return db.insert(TABLE_ACCOUNTS, KEY_ACCOUNT_NAME, am.toDB());
    }

    /**
     * Passes null selection args because the count has no placeholders; the result counts accounts
     * of every type.
     */
    public long getNumAccounts() {
        return DatabaseUtils.longForQuery(getWritable(), "SELECT COUNT(*) FROM " + TABLE_ACCOUNTS, null);
    }

    /**
     * Returns the account with that _id, or null when there is none.
     */
    public AccountModel getAccount(long id) {
        AccountModel am = null;
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_ACCOUNTS, ACCOUNT_FIELDS,
                KEY_ACCOUNT_ID + " = ?",
                new String[]{
                        Long.toString(id)
                }, null, null, null);
        if (cursor.moveToFirst()) {
            am = AccountModel.fromCursor(cursor);
        }
        cursor.close();
        return am;
    }

    /**
     * Returns every account in the order SQLite reads them; getSportTracksAccount scans this list.
     */
    public ArrayList<AccountModel> getAccounts() {
        ArrayList<AccountModel> ams = new ArrayList<>();
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_ACCOUNTS, ACCOUNT_FIELDS, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ams.add(AccountModel.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ams;
    }

    /**
     * Inserts one course name and id pair. Nothing here prevents two rows with the same id, and
     * the join in getCourses would count each activity once per matching course row.
     */
    public void addCourse(CourseModel courseModel) {
        SQLiteDatabase db = getWritable();
        db.insert(TABLE_COURSES, KEY_COURSE_NAME, courseModel.toDB());
    }

    /**
     * Lists the courses used by an account's activities, most used first. Activities are joined to
     * courses on courseId, those with courseId equal to Long.MIN_VALUE are skipped, and rows are
     * grouped per course with a count. For example, three activities on course 5 and one on course
     * 9 give two rows: course 5 with cnt 3, then course 9 with cnt 1. activityType comes from one
     * of the grouped rows.
     */
    public ArrayList<CourseModel> getCourses(long accountId) {
        ArrayList<CourseModel> models = new ArrayList<>();
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.rawQuery("SELECT " +
                KEY_ACTIVITY_COURSE_ID + ", " +
                TABLE_COURSES + "." + KEY_COURSE_NAME + ", " +
                KEY_ACTIVITY_ACTIVITY_TYPE + ", " +
                "count(*) as cnt" +
                " FROM " + TABLE_ACTIVITIES +
                " INNER JOIN " + TABLE_COURSES +
                " ON " + TABLE_COURSES + "." + KEY_COURSE_ID + "=" + KEY_ACTIVITY_COURSE_ID +
                " WHERE " + KEY_ACTIVITY_ACCOUNT_ID + " = ? AND " + KEY_ACTIVITY_COURSE_ID + " <> ? GROUP BY " + KEY_ACTIVITY_COURSE_ID + " ORDER BY cnt DESC", new String[]{
                Long.toString(accountId),
                Long.toString(Long.MIN_VALUE)
        });
        if (cursor.moveToFirst()) {
            do {
                models.add(CourseModel.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return models;
    }

    /**
     * Counts the account's activities per subactivity type, ordered by type and then subtype. The
     * grouping is by subtype alone, so _id and activityType are bare columns that SQLite takes
     * from one row of each group. For example, two rows with subtype x give one model whose count
     * is 2. CategoryModel.processCount then works over the whole list before it is returned.
     */
    public ArrayList<CategoryModel> getCategories(long accountId) {
        ArrayList<CategoryModel> models = new ArrayList<>();
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_ACTIVITIES, new String[]{
                        KEY_ACTIVITY_ID,
                        KEY_ACTIVITY_ACTIVITY_TYPE,
                        KEY_ACTIVITY_SUBACTIVITY_TYPE,
                        "count(*)"
                },
                KEY_ACTIVITY_ACCOUNT_ID + " = ?",
                new String[]{
                        Long.toString(accountId)
                },
                KEY_ACTIVITY_SUBACTIVITY_TYPE, null, KEY_ACTIVITY_ACTIVITY_TYPE + " ASC, " + KEY_ACTIVITY_SUBACTIVITY_TYPE + " ASC");
        if (cursor.moveToFirst()) {
            do {
                models.add(CategoryModel.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        CategoryModel.processCount(models);
        return models;
    }


    /**
     * Changes only the name column of the activity with that id; no other column is touched.
     */
    public void updateActivityName(long id, String newName) {
        SQLiteDatabase db = getWritable();
        ContentValues cv = new ContentValues();
        cv.put(KEY_ACTIVITY_NAME, newName);
        db.update(TABLE_ACTIVITIES, cv, KEY_ACTIVITY_ID + " = ?",
                new String[]{
                        Long.toString(id)
                }
        );
    }

    /**
     * Sets both the activity type and the subtype in one update, which keeps the pair that
     * getCategories groups and sorts by consistent.
     */
    public void updateActivityCategory(long id, String newCategory, String newSubCategory) {
        SQLiteDatabase db = getWritable();
        ContentValues cv = new ContentValues();
        cv.put(KEY_ACTIVITY_ACTIVITY_TYPE, newCategory);
        cv.put(KEY_ACTIVITY_SUBACTIVITY_TYPE, newSubCategory);
        db.update(TABLE_ACTIVITIES, cv, KEY_ACTIVITY_ID + " = ?",
                new String[]{
                        Long.toString(id)
                }
        );
    }

    /**
     * Replaces only the event type of one activity.
     */
    public void updateActivityEventType(long id, String newEventType) {
        SQLiteDatabase db = getWritable();
        ContentValues cv = new ContentValues();
        cv.put(KEY_ACTIVITY_EVENT_TYPE, newEventType);
        db.update(TABLE_ACTIVITIES, cv, KEY_ACTIVITY_ID + " = ?",
                new String[]{
                        Long.toString(id)
                }
        );
    }

    /**
     * Returns the _id values of one account from the table named by the caller. This works for
     * both activities and activitiesDeleted, since they share column names. The table name is
     * concatenated into SQL by db.query, so it must be one of the table constants.
     */
    public ArrayList<Long> getActivityIDs(String table, long accountId) {
        SQLiteDatabase db = getWritable();
        Cursor c = db.query(table, new String[]{KEY_ACTIVITY_ID}, KEY_ACTIVITY_ACCOUNT_ID + " = ?",
                new String[]{
                        Long.toString(accountId)
                }, null, null, null);
        ArrayList<Long> ids = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                ids.add(c.getLong(0));
            } while (c.moveToNext());
        }
        c.close();
        return ids;
    }

    /**
     * Inserts the activity as ActivityModel.toDB builds it, without checking whether that id is
     * already stored.
     */
    public void addActivity(ActivityModel am) {
        SQLiteDatabase db = getWritable();
        db.insert(TABLE_ACTIVITIES, KEY_ACTIVITY_NAME, am.toDB());
    }

    /**
     * Removes an activity with its laps and swim laps. Unless skipAdd is true, it first copies the
     * activity into activitiesDeleted. The copy is read before the delete because, once the row is
     * gone, getActivity would return null and there would be nothing to archive.
     */
    public void deleteActivity(long id, boolean skipAdd) {
        SQLiteDatabase db = getWritable();
        // A fresh PrefsModel with timeOffset 0 is passed to getActivity, so the archived row is
        // built with a zero offset instead of the user's configured one.
        PrefsModel prefs = new PrefsModel();
        prefs.timeOffset = 0;
        ActivityModel am = getActivity(id, prefs);
        if (!skipAdd) {
            db.insert(TABLE_ACTIVITIES_DELETED, KEY_ACTIVITY_ID, am.toDB());
        }
        db.delete(TABLE_ACTIVITIES, KEY_ACTIVITY_ID + " = ?", new String[]{
                Long.toString(id)
        });
        db.delete(TABLE_LAPS, KEY_LAP_ACTIVITY_ID + " = ? ", new String[]{
                Long.toString(id)
        });
        db.delete(TABLE_SWIMLAPS, KEY_SWIMLAP_ACTIVITY_ID + " = ?", new String[]{
                Long.toString(id)
        });
    }

    /**
     * Deletes only the activity row. Laps, swim laps and the archive are not touched, unlike
     * deleteActivity.
     */
    public void deleteActivityDetails(long id) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_ACTIVITIES, KEY_ACTIVITY_ID + " = ?", new String[]{
                Long.toString(id)
        });
    }

    /**
     * Writes only the two track flags from the model, leaving the rest of the row as stored.
     */
    public void setActivityTrack(ActivityModel am) {
        SQLiteDatabase db = getWritable();
        ContentValues cv = new ContentValues();
        cv.put(KEY_ACTIVITY_HAS_TRACK_LOADED, am.hasTrackLoaded);
        cv.put(KEY_ACTIVITY_HAS_TRACK, am.hasTrack);
        db.update(TABLE_ACTIVITIES, cv, KEY_ACTIVITY_ID + " = ?", new String[]{
                Long.toString(am.id)
        });
    }

    /**
     * Counts only live activities of the account; rows moved to activitiesDeleted are not
     * included.
     */
    public long getNumActivities(long accountId) {
        SQLiteDatabase db = getWritable();
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + TABLE_ACTIVITIES + " WHERE " + KEY_ACTIVITY_ACCOUNT_ID + " = ?", new String[]{
                Long.toString(accountId)
        });
    }

    /**
     * Runs the activity query described by QueryModel and maps each row with fromCursorSmall, the
     * reader that matches the reduced projection. When prefs is null, it builds one from the
     * default shared preferences through the context saved by initialize.
     */
    public ArrayList<ActivityModel> getActivities(QueryModel query, PrefsModel prefs, int limit) {
        if (prefs == null) {
            prefs = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(context));
        }
        SQLiteDatabase db = getWritable();
        ArrayList<ActivityModel> ams = new ArrayList<>();
        Cursor cursor = getActivitiesBaseCursor(query, db, limit);
        if (cursor.moveToFirst()) {
            do {
                ams.add(ActivityModel.fromCursorSmall(cursor, prefs));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ams;
    }

    /**
     * Builds the list cursor from QueryModel's where clause, parameters and sort order over the
     * reduced projection. The caller must close the cursor; getActivities does so after reading.
     */
    private Cursor getActivitiesBaseCursor(QueryModel query, SQLiteDatabase db, int limit) {
        String q = query.query();
        String[] params = query.params();
        String sort = query.sort();
        String limitStr = Config.dbLimit(limit);
        // The row limit applies only when Config.PRO is false and limit is not 0. For example,
        // limit 50 in the non-PRO build passes Config.dbLimit(50), while limit 0, or any limit in
        // the PRO build, passes null and returns all matching rows.
        return db.query(TABLE_ACTIVITIES, ACTIVITY_FIELDS_LIST, q, params, null, null, sort, (!Config.PRO && (limit != 0)) ? limitStr : null);
    }

    /**
     * Reads one activity with the full projection and builds it with the given prefs. Returns null
     * for an unknown id.
     */
    public ActivityModel getActivity(long id, PrefsModel prefs) {
        ActivityModel am = null;
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_ACTIVITIES, ACTIVITY_FIELDS, KEY_ACTIVITY_ID + " = ?",
                new String[]{
                        Long.toString(id)
                }, null, null, null);
        if (cursor.moveToFirst()) {
            am = ActivityModel.fromCursor(cursor, prefs);
        }
        cursor.close();
        return am;
    }

    /**
     * Stores the friend activity and also a copy converted through toActivity into activities
     * under the same id. This makes the activity reachable by getActivity and the lap and track
     * methods.
     */
    public void addFriendActivity(FriendActivityModel am) {
        SQLiteDatabase db = getWritable();
        db.insert(TABLE_FRIEND_ACTIVITIES, KEY_ACTIVITY_ID, am.toDB());
        db.insert(TABLE_ACTIVITIES, KEY_ACTIVITY_ID, am.toActivity().toDB());
    }

    /**
     * Returns friend activity ids, newest first. The handle "subscriptionFeed" selects every
     * friend activity of the account; any other handle selects only rows whose friendName equals
     * it. handle must not be null, since equals is called on it.
     */
    public ArrayList<Long> getFriendActivityIDs(long accountId, String handle) {
        SQLiteDatabase db = getWritable();
        Cursor c;
        if (handle.equals("subscriptionFeed")) {
            c = db.query(TABLE_FRIEND_ACTIVITIES, new String[]{KEY_FRIENDACTIVITY_ID}, KEY_FRIENDACTIVITY_ACCOUNT_ID + " = ?",
                    new String[]{
                            Long.toString(accountId)
                    }, null, null, KEY_FRIENDACTIVITY_START_DATE_LONG + " DESC");
        } else {
            c = db.query(TABLE_FRIEND_ACTIVITIES, new String[]{KEY_FRIENDACTIVITY_ID}, KEY_FRIENDACTIVITY_ACCOUNT_ID + " = ? AND " + KEY_FRIENDACTIVITY_FRIEND_NAME + " = ?",
                    new String[]{
                            Long.toString(accountId),
                            handle
                    }, null, null, KEY_FRIENDACTIVITY_START_DATE_LONG + " DESC");
        }
        ArrayList<Long> ids = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                ids.add(c.getLong(0));
            } while (c.moveToNext());
        }
        c.close();
        return ids;
    }

    /**
     * Same selection and order as getFriendActivityIDs, but returns the full rows as models. Use
     * "subscriptionFeed" for the whole feed, or a friend name for one friend.
     */
    public ArrayList<FriendActivityModel> getFriendActivities(long accountId, String friendHandle) {
        SQLiteDatabase db = getWritable();
        Cursor c;
        if (friendHandle.equals("subscriptionFeed")) {
            c = db.query(TABLE_FRIEND_ACTIVITIES, FRIEND_ACTIVITY_FIELDS, KEY_FRIENDACTIVITY_ACCOUNT_ID + " = ?",
                    new String[]{
                            Long.toString(accountId)
                    }, null, null, KEY_FRIENDACTIVITY_START_DATE_LONG + " DESC");
        } else {
            c = db.query(TABLE_FRIEND_ACTIVITIES, FRIEND_ACTIVITY_FIELDS, KEY_FRIENDACTIVITY_ACCOUNT_ID + " = ? AND " + KEY_FRIENDACTIVITY_FRIEND_NAME + " = ?",
                    new String[]{
                            Long.toString(accountId),
                            friendHandle
                    }, null, null, KEY_FRIENDACTIVITY_START_DATE_LONG + " DESC");
        }
        ArrayList<FriendActivityModel> ams = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                ams.add(FriendActivityModel.fromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return ams;
    }

    /**
     * Removes the account's rows from activities. Other tables keyed by activity id are not
     * cleared here.
     */
    public void clearAllActivities(long accountId) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_ACTIVITIES, KEY_ACTIVITY_ACCOUNT_ID + " = ?", new String[]{
                Long.toString(accountId)
        });
    }

    /**
     * Deletes all friends of the account, leaving those of other accounts in place.
     */
    public void clearAllFriends(long accountId) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_FRIENDS, KEY_FRIENDS_ACCOUNT_ID + " = ?", new String[]{
                Long.toString(accountId)
        });
    }

    /**
     * Inserts one friend as FriendModel.toDB builds it, with no duplicate check on username.
     */
    public void addFriend(FriendModel hm) {
        SQLiteDatabase db = getWritable();
        db.insert(TABLE_FRIENDS, KEY_FRIENDS_ACCOUNT_ID, hm.toDB());
    }

    /**
     * Finds a friend by username across all accounts and returns the first row read, or null when
     * there is none.
     */
    public FriendModel getFriend(String username) {
        FriendModel friend = null;
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_FRIENDS, DB.FRIEND_FIELDS,
                KEY_FRIENDS_USERNAME + " = ?",
                new String[]{
                        username
                }, null, null, null);
        if (cursor.moveToFirst()) {
            friend = FriendModel.fromCursor(cursor);
        }
        cursor.close();
        return friend;
    }

    /**
     * Returns the account's friends sorted by username ascending, using SQLite's default binary
     * comparison.
     */
    public ArrayList<FriendModel> getFriends(long accountId) {
        ArrayList<FriendModel> ams = new ArrayList<>();
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_FRIENDS, DB.FRIEND_FIELDS,
                KEY_FRIENDS_ACCOUNT_ID + " = ?",
                new String[]{
                        Long.toString(accountId)
                }, null, null, KEY_FRIENDS_USERNAME + " ASC");
        if (cursor.moveToFirst()) {
            do {
                ams.add(FriendModel.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ams;
    }

    /**
     * Deletes every health measurement of the account.
     */
    public void clearAllHealth(long accountId) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_HEALTH, KEY_HEALTH_ACCOUNT_ID + " = ?", new String[]{
                Long.toString(accountId)
        });
    }

    /**
     * Deletes the measurement of the same account at the same time. Called before addHealth, it
     * makes the insert replace the earlier entry instead of adding a second one.
     */
    public void removeHealthIfExists(HealthModel hm) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_HEALTH, KEY_HEALTH_TIME + " = ? AND " + KEY_HEALTH_ACCOUNT_ID + " = ? ", new String[]{
                Long.toString(hm.time),
                Long.toString(hm.accountId)
        });
    }

    /**
     * Inserts one measurement as HealthModel.toDB builds it; a row with the same time and account
     * is not removed first.
     */
    public void addHealth(HealthModel hm) {
        SQLiteDatabase db = getWritable();
        db.insert(TABLE_HEALTH, KEY_HEALTH_TIME, hm.toDB());
    }

    /**
     * Looks up one measurement by its _id and returns null if it does not exist.
     */
    public HealthModel getHealthDetail(long healthId) {
        HealthModel am = null;
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_HEALTH, HEALTH_FIELDS, KEY_HEALTH_ID + " = ?", new String[]{
                Long.toString(healthId)
        }, null, null, null);
        if (cursor.moveToFirst()) {
            am = HealthModel.fromCursor(cursor);
        }
        cursor.close();
        return am;
    }

    /**
     * Returns the account's measurement at exactly that time. When there is none and prefillOlder
     * is true, it returns the latest earlier one marked fromPrefill. For example, with rows at 100
     * and 200, date 200 returns the 200 row unmarked, date 250 returns the 200 row marked, and
     * date 50 returns null.
     */
    public HealthModel getHealthDetailByDate(long accountId, long date, boolean prefillOlder) {
        HealthModel am = null;
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_HEALTH, HEALTH_FIELDS, KEY_HEALTH_ACCOUNT_ID + " = ? AND " + KEY_HEALTH_TIME + " = ?", new String[]{
                Long.toString(accountId),
                Long.toString(date)
        }, null, null, null);
        if (cursor.moveToFirst()) {
            am = HealthModel.fromCursor(cursor);
        }
        cursor.close();
        if ((am == null) && prefillOlder) {
            // Ordering by time descending with a limit of 1 picks the closest earlier measurement
            // and not the oldest one.
            cursor = db.query(TABLE_HEALTH, HEALTH_FIELDS, KEY_HEALTH_ACCOUNT_ID + " = ? AND " + KEY_HEALTH_TIME + " < ?", new String[]{
                    Long.toString(accountId),
                    Long.toString(date)
            }, null, null, KEY_HEALTH_TIME + " DESC", "1");
            if (cursor.moveToFirst()) {
                am = HealthModel.fromCursor(cursor);
                am.fromPrefill = true;
            }
            cursor.close();
        }
        return am;
    }

    /**
     * Returns the account's most recent measurements, newest first, limited by Config.dbLimit(10).
     * Rows whose weight, body fat and body water all equal Double.MIN_VALUE are skipped, so a row
     * is kept when at least one of the three differs.
     */
    public ArrayList<HealthModel> getHealth(long accountId) {
        ArrayList<HealthModel> ams = new ArrayList<>();
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_HEALTH, HEALTH_FIELDS, "(" + KEY_HEALTH_WEIGHT + " <> ? OR " + KEY_HEALTH_BODY_FAT + " <> ? OR " + KEY_HEALTH_BODY_WATER + " <> ?) AND " + KEY_HEALTH_ACCOUNT_ID + " = ?", new String[]{
                Double.toString(Double.MIN_VALUE),
                Double.toString(Double.MIN_VALUE),
                Double.toString(Double.MIN_VALUE),
                Long.toString(accountId)
        }, null, null, KEY_HEALTH_TIME + " DESC", Config.dbLimit(10));
        if (cursor.moveToFirst()) {
            do {
                ams.add(HealthModel.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ams;
    }

    /**
     * Counts every health row of the account, including those getHealth filters out.
     */
    public long getNumHealths(long accountId) {
        SQLiteDatabase db = getWritable();
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + TABLE_HEALTH + " WHERE " + KEY_HEALTH_ACCOUNT_ID + " = ? ", new String[]{
                Long.toString(accountId)
        });
    }

    /**
     * Deletes the account's goals with the given isActive value (true becomes 1, false becomes 0),
     * so clearing active goals keeps the inactive ones.
     */
    public void clearAllGoals(boolean active, long accountId) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_GOALS, KEY_GOAL_IS_ACTIVE + " = ? AND " + KEY_GOAL_ACCOUNT_ID + " = ?", new String[]{
                Integer.toString(active ? 1 : 0),
                Long.toString(accountId)
        });
    }

    /**
     * Inserts one goal as GoalModel.toDB builds it, without removing earlier goals.
     */
    public void addGoal(GoalModel gm) {
        SQLiteDatabase db = getWritable();
        db.insert(TABLE_GOALS, KEY_GOAL_NAME, gm.toDB());
    }

    /**
     * Returns the account's goals with the given active flag, in the order SQLite reads them.
     */
    public ArrayList<GoalModel> getGoals(boolean active, long accountId) {
        ArrayList<GoalModel> ams = new ArrayList<>();
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_GOALS, GOALS_FIELDS,
                KEY_GOAL_IS_ACTIVE + " = ? AND " + KEY_GOAL_ACCOUNT_ID + " = ?",
                new String[]{
                        Integer.toString(active ? 1 : 0),
                        Long.toString(accountId)
                }, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ams.add(GoalModel.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ams;
    }

    /**
     * Replaces the stored laps of the activity: it deletes every lap with that activity id and
     * then inserts each lap of am.laps. An empty list leaves the activity with no laps.
     */
    public void addLaps(ActivityModel am) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_LAPS, KEY_LAP_ACTIVITY_ID + " = ? ", new String[]{
                Long.toString(am.id)
        });
        for (int i = 0; i < am.laps.size(); i++) {
            db.insert(TABLE_LAPS, KEY_LAP_ACTIVITY_ID, am.laps.get(i).toDB());
        }
    }

    /**
     * Replaces the activity's segments the same way addLaps replaces laps: delete by activity id,
     * then insert each model.
     */
    public void addSegments(ActivityModel am) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_SEGMENTS, KEY_SEGMENT_ACTIVITY_ID + " = ? ", new String[]{
                Long.toString(am.id)
        });
        for (int i = 0; i < am.segments.size(); i++) {
            db.insert(TABLE_SEGMENTS, KEY_SEGMENT_ACTIVITY_ID, am.segments.get(i).toDB());
        }
    }

    /**
     * Appends the activity's stored laps in insert order and sets each lap's activityId to the
     * activity's id. It then appends its segments ordered by segment id. Both lists are appended
     * to, not replaced.
     */
    public void fillLaps(ActivityModel am) {
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_LAPS, LAP_FIELDS, KEY_LAP_ACTIVITY_ID + " = ?", new String[]{
                Long.toString(am.id)
        }, null, null, KEY_LAP_ID + " ASC");
        if (cursor.moveToFirst()) {
            do {
                LapModel lm = LapModel.fromCursor(cursor);
                lm.activityId = am.id;
                am.laps.add(lm);
            } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = db.query(TABLE_SEGMENTS, SEGMENT_FIELDS, KEY_SEGMENT_ACTIVITY_ID + " = ?", new String[]{
                Long.toString(am.id)
        }, null, null, KEY_SEGMENT_ID + " ASC");
        if (cursor.moveToFirst()) {
            do {
                am.segments.add(SegmentModel.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Removes the swim summary row of the given activity. Its swim laps are left in their own
     * table.
     */
    public void deleteSwim(ActivityModel origAm) {
        SQLiteDatabase db = getWritable();
        db.delete(TABLE_SWIM, KEY_SWIM_ACTIVITY_ID + " = ?", new String[]{
                Long.toString(origAm.id)
        });
    }

    /**
     * Inserts am.swim as a summary row. am.swim must be set, since toDB is called on it.
     */
    public void addSwim(ActivityModel am) {
        SQLiteDatabase db = getWritable();
        db.insert(TABLE_SWIM, KEY_SWIM_ACTIVITY_ID, am.swim.toDB());
    }

    /**
     * Marks the activity as a swim. Android stores the Boolean true from ContentValues as the
     * integer 1.
     */
    public void setActivityAsSwim(ActivityModel am) {
        SQLiteDatabase db = getWritable();
        ContentValues cv = new ContentValues();
        cv.put(KEY_ACTIVITY_IS_SWIM, true);
        db.update(TABLE_ACTIVITIES, cv, KEY_ACTIVITY_ID + " = ?", new String[]{
                Long.toString(am.id)
        });
    }

    /**
     * Overwrites the activity row with every value from am.toDB, matched by am.id.
     */
    public void updateActivity(ActivityModel am) {
        SQLiteDatabase db = getWritable();
        db.update(TABLE_ACTIVITIES, am.toDB(), KEY_ACTIVITY_ID + " = ?", new String[]{
                Long.toString(am.id)
        });
    }

    /**
     * Inserts one swim lap row. It is linked to its activity only through the activity id inside
     * the lap's toDB values.
     */
    public void addSwimLoad(SwimLapModel swimLapModel) {
        SQLiteDatabase db = getWritable();
        db.insert(TABLE_SWIMLAPS, KEY_SWIMLAP_ACTIVITY_ID, swimLapModel.toDB());
    }

    /**
     * Sets am.swim from the stored summary, or leaves it as it was when the activity has no swim
     * row.
     */
    public void fillSwim(ActivityModel am) {
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_SWIM, SWIM_FIELDS, KEY_SWIM_ACTIVITY_ID + " = ?", new String[]{
                Long.toString(am.id)
        }, null, null, null);
        if (cursor.moveToFirst()) {
            am.swim = SwimModel.fromCursor(cursor);
        }
        cursor.close();
    }

    /**
     * Appends the activity's swim laps to am.swim.laps. am.swim must already be set, for example
     * by a fillSwim that found a row, because its lap list is used directly.
     */
    public void fillSwimLaps(ActivityModel am) {
        SQLiteDatabase db = getWritable();
        Cursor cursor = db.query(TABLE_SWIMLAPS, SWIMLAP_FIELDS, KEY_SWIMLAP_ACTIVITY_ID + " = ?", new String[]{
                Long.toString(am.id)
        }, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                am.swim.laps.add(SwimLapModel.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Migrates a database older than DATABASE_VERSION, then calls onCreate so any missing table
     * exists. Branches run in order. For old version 40: the data is wiped and all tables dropped.
     * Both cleanups then find no activities table, and their errors are swallowed. onCreate
     * rebuilds everything. For version 44: the extra and image columns are added, and track files
     * are cleared once. For version 41: track files are cleared twice, and both columns are added.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions up to 40 are reset. Stored login values are removed, track files are deleted,
        // and every table except segments is dropped.
        if (oldVersion <= 40) {
            try {
                // commit writes the preference removal synchronously, so it is done before the
                // tables are dropped below.
                context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove("username").remove("cookie").commit();
                Cursor c = db.query(TABLE_ACTIVITIES, new String[]{
                        KEY_ACTIVITY_ID
                }, null, null, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        long id = c.getLong(0);
                        // Track files are named "<id>.track2" in the app's external files
                        // directory. They are deleted for both local and friend activities.
                        File file = new File(context.getExternalFilesDir(null), id + ".track2");
                        file.delete();
                    } while (c.moveToNext());
                }
                c.close();
                c = db.query(TABLE_FRIEND_ACTIVITIES, new String[]{
                        KEY_ACTIVITY_ID
                }, null, null, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        long id = c.getLong(0);
                        File file = new File(context.getExternalFilesDir(null), id + ".track2");
                        file.delete();
                    } while (c.moveToNext());
                }
                c.close();
            } catch (Exception e) {
            }
            // The drops run outside the try block, so they happen even when file cleanup failed.
            // onCreate at the end recreates these tables empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITIES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITIES_DELETED);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAPS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_COURSES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_HEALTH);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_GOALS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SWIM);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SWIMLAPS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORKOUTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIEND_ACTIVITIES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORKOUTSTEPS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRAININGS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRAININGSTEPS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RANGES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ZONES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
        }
        // For versions 41 and 42, track files are deleted and hasTrackLoaded is reset. Versions up
        // to 40 also reach this branch, but their activities table was just dropped.
        if (oldVersion <= 42) {
            cleanActivityDetails(db);
        }
        // The ALTER statements skip versions up to 40. Their accounts table was dropped above and
        // is recreated by onCreate with these columns, and an ALTER on the missing table would
        // fail.
        if (oldVersion > 40 && oldVersion <= 45) {
            db.execSQL("ALTER TABLE " + TABLE_ACCOUNTS + " ADD COLUMN " + KEY_ACCOUNT_EXTRA + " TEXT");
        }
        // image is added for any version from 41 to 46, one version longer than extra.
        if (oldVersion > 40 && oldVersion < 47) {
            db.execSQL("ALTER TABLE " + TABLE_ACCOUNTS + " ADD COLUMN " + KEY_ACCOUNT_IMAGE + " TEXT");
        }
        // Every version below 47 clears track files and the loaded flags again, so each upgraded
        // install starts without cached tracks.
        if (oldVersion < 47) {
            cleanActivityDetails(db);
        }
        // onCreate runs last, so it recreates tables dropped above and adds any new table, while
        // IF NOT EXISTS leaves surviving tables as they are.
        onCreate(db);
    }

    /**
     * Deletes the track file of every activity, then sets hasTrackLoaded to false on all rows. Any
     * exception, such as a missing activities table during an upgrade from 40 or older, is caught
     * and ignored, so the upgrade continues.
     */
    private void cleanActivityDetails(SQLiteDatabase db) {
        try {
            Cursor c = db.query(TABLE_ACTIVITIES, new String[]{
                    KEY_ACTIVITY_ID
            }, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    long id = c.getLong(0);
                    File file = new File(context.getExternalFilesDir(null), id + ".track2");
                    file.delete();
                } while (c.moveToNext());
            }
            c.close();
            ContentValues cv = new ContentValues();
            // A null where clause updates every row of the table, matching the fact that every
            // track file was just deleted.
            cv.put(KEY_ACTIVITY_HAS_TRACK_LOADED, false);
            db.update(TABLE_ACTIVITIES, cv, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first stored account whose type equals AccountModel.TYPE_SPORTTRACKS, scanning
     * getAccounts in read order, or null if there is none.
     */
    public AccountModel getSportTracksAccount() {
        ArrayList<AccountModel> accounts = getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).type == AccountModel.TYPE_SPORTTRACKS) {
                return accounts.get(i);
            }
        }
        return null;
    }

}

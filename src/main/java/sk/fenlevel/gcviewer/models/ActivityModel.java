/*
 * Holds one workout's summary figures and converts them between three JSON shapes, database rows
 * and ContentValues. The static factories fromStravaJSON, fromSporttracksJSON and fromGarminJSON
 * build an instance from parsed JSON and bring units to metres, km/h and min/km through getSTVal,
 * toMeters, toSpeed and toPace. fromCursor and fromCursorSmall rebuild an instance from query
 * rows, and toDB writes one back. Numeric fields use the MIN_VALUE of their type to mean "not
 * known", and readers and converters test for that exact value. fromCursorSmall shares instances
 * through a static id-keyed cache that only the resetCache methods clear.
 */
package sk.fenlevel.gcviewer.models;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.LapWindowAdapter;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.utils.TimezoneUtils;

/**
 * Every field is public and mutable. Most start at the MIN_VALUE sentinel of their type, so a
 * freshly built instance reads as "nothing known", and the collections start empty rather than
 * null.
 */
public class ActivityModel {


  /**
   * Maps an activity id to the instance that fromCursorSmall built for it, so later queries return
   * the same object with the timeOffset that applied at first load. Entries stay until
   * resetCache() or resetCache(id) removes them.
   */
  private static HashMap<Long, ActivityModel> cache = new HashMap<Long, ActivityModel>();
  // generic
  public long id;
  public String name;
  public String description;
  public String location;
  /**
   * Double.MIN_VALUE is the smallest positive double, not the most negative one, so it sits just
   * above zero. Code tests it only with == and !=, which is why every converter must return
   * exactly this value for an absent reading.
   */
  public double calories = Double.MIN_VALUE;
  public long courseId = Long.MIN_VALUE;
  // sport stats
  public double distance = Double.MIN_VALUE;
  public double duration  = Double.MIN_VALUE;
  public double movingDuration = Double.MIN_VALUE;
  public double elevationGain = Double.MIN_VALUE;
  public double elevationLoss = Double.MIN_VALUE;
  public double maxElevation = Double.MIN_VALUE;
  public double minElevation = Double.MIN_VALUE;

  /* km/h */
  public double avgSpeed = Double.MIN_VALUE;

  /* km/h */
  public double avgMovingSpeed = Double.MIN_VALUE;

  /* min/km */
  public double avgPace = Double.MIN_VALUE;

  /* min/km */
  public double bestPace = Double.MIN_VALUE;

  /* min/km */
  public double avgActivePace = Double.MIN_VALUE;
  public double beginLat = Double.MIN_VALUE;
  public double beginLon = Double.MIN_VALUE;
  public double endLat = Double.MIN_VALUE;
  public double endLon = Double.MIN_VALUE;

  /* km/h */
  public double minSpeed = Double.MIN_VALUE;

  /* km/h */
  public double maxSpeed = Double.MIN_VALUE;

  public double minHeartRate = Double.MIN_VALUE;
  public double avgHeartRate = Double.MIN_VALUE;
  public double maxHeartRate = Double.MIN_VALUE;

  /* Watts */
  public double minPower = Double.MIN_VALUE;

  /* Watts */
  public double avgPower = Double.MIN_VALUE;

  /* Watts */
  public double maxPower = Double.MIN_VALUE;

  public double minCadence = Double.MIN_VALUE;

  public double maxCadence = Double.MIN_VALUE;

  public double avgCadence = Double.MIN_VALUE;


  /**
   * Raw start time in milliseconds. getBeginTime and getBeginTimestamp derive their results from
   * it.
   */
  public long beginTimeLong = Long.MIN_VALUE;
  public DateTime beginTime;
  public DateTime endTime;
  public boolean hasTrackLoaded = false;
  public boolean hasTrack = false;
  public String activityType;
  public String subactivityType;
  public String date;
  /**
   * Set to true by fromGarminJSON only together with building swim, and persisted as 1 or 0.
   */
  public boolean isSwim = false;
  public double avgVerticalOscillation = Double.MIN_VALUE;
  public double avgGroundContactTime= Double.MIN_VALUE;
  public double avgStrideLength = Double.MIN_VALUE;
  public double maxFractionalCadence = Double.MIN_VALUE;
  public double avgFractionalCadence = Double.MIN_VALUE;
  public double trainingEffect = Double.MIN_VALUE;
  public double vo2Max = Double.MIN_VALUE;
  public double steps = Double.MIN_VALUE;
  public double maxDoubleCadence = Double.MIN_VALUE;
  public double avgDoubleCadence = Double.MIN_VALUE;

  public ArrayList<PointModel> track = new ArrayList<PointModel>();
  public ArrayList<LapModel> laps = new ArrayList<LapModel>();
  public ArrayList<SegmentModel> segments = new ArrayList<SegmentModel>();
  public int backgroundColor = Integer.MIN_VALUE;
  public int icon = Integer.MIN_VALUE;
  public boolean isSelected = false;
  public FriendActivityModel friendActivity;
  public SwimModel swim;
  public TrackModel track2;

  // metadata
  public long accountId;
  public LocalDateTime uploadDate;
  public String device;
  public String eventType;
  public String timeZone;

  /**
   * Sport names spliced into summary keys such as "MaxBikeCadence". Their order matters, because
   * fromGarminJSON lets a later name overwrite an earlier one.
   */
  public static final String[] CADENCE_ARR = new String[] {"Run", "Bike", "Swim"};

  /**
   * Filled through addZone and filtered by getZones.
   */
  public ArrayList<ZoneModel> zones = new ArrayList<>();

  public String text;
  public String extra;

  /**
   * id, name, type and start_date are read with getLong or getString and throw JSONException if
   * they are absent. Every numeric stat goes through getSTVal and stays at the sentinel when it is
   * missing or zero.
   */
  public static final ActivityModel fromStravaJSON(JSONObject obj) throws JSONException {
    ActivityModel am = new ActivityModel();
    am.id = obj.getLong("id");
    am.name = obj.getString("name");
    am.distance = getSTVal(obj, "distance", 1.0);
    am.movingDuration = getSTVal(obj, "moving_time", 1.0);
    am.duration = getSTVal(obj, "elapsed_time", 1.0);
    am.elevationGain = getSTVal(obj, "total_elevation_gain", 1.);
    // Uses the first of city, state and country that is present; if none is present, location
    // stays null.
    if (obj.has("location_city"))
    {
      am.location = obj.getString("location_city");
    } else if (obj.has("location_state")) {
      am.location = obj.getString("location_state");
    } else if (obj.has("location_country"))
    {
      am.location = obj.getString("location_country");
    }
    if (has(obj, "description"))
	{
      am.description = obj.getString("description");
	}
	am.elevationLoss = getSTVal(obj, "elevation_loss", 1.);
	// Speeds are scaled by 3.6 to reach the km/h stated on the fields, so 2.5 becomes 9.0. Only
	// one average is read, so it also fills the moving average.
	am.avgSpeed = getSTVal(obj, "average_speed", 3.6);
	am.avgMovingSpeed = am.avgSpeed;
	am.maxSpeed = getSTVal(obj, "max_speed", 3.6);
	am.avgCadence = getSTVal(obj, "average_cadence", 1.0);
	am.avgPower = getSTVal(obj, "average_watts", 1.0);
	// kilojoules takes precedence over calories when both keys exist, and it is scaled by 0.239,
	// so 1000 becomes 239.
	if (obj.has("kilojoules")) {
		am.calories = getSTVal(obj, "kilojoules", 0.239);
	} else if (obj.has("calories")) {
		am.calories = getSTVal(obj, "calories", 1.0);
	}
  am.avgHeartRate = getSTVal(obj, "average_heartrate", 1.0);
  am.maxHeartRate = getSTVal(obj, "max_heartrate", 1.0);
	// Pace in min/km is 60 divided by km/h, so 12 km/h gives 5.0. The guard keeps the sentinel out
	// of the division, which would otherwise yield Infinity.
	if (am.avgSpeed != Double.MIN_VALUE) {
		am.avgPace = am.avgActivePace = 60. / am.avgSpeed;
	}
  if (am.maxSpeed != Double.MIN_VALUE) {
    am.bestPace = 60. / am.maxSpeed;
  }
	// The returned pair is read as type, then subtype.
	String categ[] = CategoryUtils.getStravaCategory(obj.getString("type"));
	am.activityType = categ[0];
	am.subactivityType = categ[1];
    try {
      // The pattern stops at seconds, and parse(String) need not consume the whole text, so a
      // trailing zone letter is ignored. The zone is fixed to UTC, so the parsed instant does not
      // depend on the device.
      final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      final String start_time = obj.getString("start_date");
      final long millis = formatter.parse(start_time).getTime();
	    DateTime beginT = new DateTime(millis);
      am.beginTime = beginT;
      // endTime adds the elapsed seconds to the start. When duration is the sentinel, the int cast
      // yields 0 and endTime equals beginTime. A ParseException leaves both times null.
      am.endTime = beginT.plusSeconds((int) am.duration);
    } catch (ParseException e) {
      // do nothing
    }
    return am;
  }

  /**
   * uri must end in the numeric id: ".../activities/12345" yields 12345, and a non-numeric last
   * segment throws NumberFormatException. Numeric stats use getSTVal, so a missing or zero value
   * stays at the sentinel.
   */
  public static final ActivityModel fromSporttracksJSON(JSONObject obj) throws JSONException {
    ActivityModel am = new ActivityModel();
    String uri = obj.getString("uri");
    String splits[] = uri.split("/");
    am.id = Long.parseLong(splits[splits.length-1]);
    // Calories get the same 0.239 scale that fromStravaJSON applies to kilojoules.
    am.calories = getSTVal(obj, "calories", 0.239);
    am.distance = getSTVal(obj, "total_distance", 1.0);
    // A single duration value fills both movingDuration and duration.
    am.movingDuration = getSTVal(obj, "duration", 1.0);
    am.duration = am.movingDuration;
    am.elevationGain = getSTVal(obj, "elevation_gain", 1.0);
    am.elevationLoss = getSTVal(obj, "elevation_loss", 1.0);
    if (has(obj, "notes"))
      am.description = obj.getString("notes");
    am.avgSpeed = getSTVal(obj, "avg_speed", 3.6);
    am.avgMovingSpeed = am.avgSpeed;
    am.maxSpeed = getSTVal(obj, "max_speed", 3.6);
    am.avgHeartRate = getSTVal(obj, "avg_heartrate", 1.0);
    am.maxHeartRate = getSTVal(obj, "max_heartrate", 1.0);
    // Pace is derived as 60 divided by km/h, so 10 km/h gives 6.0 min/km, and it is skipped while
    // the speed is unknown.
    if (am.avgSpeed != Double.MIN_VALUE) {
      am.avgPace = am.avgActivePace = 60. / am.avgSpeed;
    }
    if (am.maxSpeed != Double.MIN_VALUE) {
      am.bestPace = 60. / am.maxSpeed;
    }
    am.avgCadence = getSTVal(obj, "avg_cadence", 1.0);
    am.maxCadence = getSTVal(obj, "max_cadence", 1.0);
    am.avgPower = getSTVal(obj, "avg_power", 1.0);
    am.maxPower = getSTVal(obj, "max_power", 1.0);
    am.name = obj.getString("name");
    final String[] categ = CategoryUtils.getSporttracksCategory(obj.getString("type"));
    am.activityType = categ[0];
    am.subactivityType = categ[1];
    try {
      // No time zone is set on this formatter, so the text is read in the device's default zone.
      final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      final String start_time = obj.getString("start_time");
      final long millis = formatter.parse(start_time).getTime();
      final DateTime beginT = new DateTime(millis);
      am.beginTime = beginT;
      am.endTime = beginT.plusSeconds((int) am.duration);
    } catch (ParseException e) {
      // do nothing
    }
    return am;
  }

  /**
   * Returns the key's value times multi, so ("max_speed", 3.6) on 5.0 returns 18.0. An absent key
   * and a stored 0 both map to Double.MIN_VALUE, so a genuine zero reading is kept as "unknown". A
   * non-numeric value throws JSONException.
   */
  public static final double getSTVal(JSONObject obj, String key, double multi) throws JSONException {
    if (obj.has(key)) {
      double val = obj.getDouble(key);
      if (val != 0) {
        return val * multi;
      } else {
        return Double.MIN_VALUE;
      }
    }
    return Double.MIN_VALUE;
  }

  /**
   * Summary entries are objects holding a value and usually a uom. The top-level fields read with
   * getString or getJSONObject are required and throw JSONException when missing. Each summary
   * entry is optional and overwrites its sentinel only when present.
   */
  public static final ActivityModel fromGarminJSON(JSONObject obj) throws JSONException {
    final ActivityModel am = new ActivityModel();
    am.id = obj.getLong("activityId");
    am.name = obj.getString("activityName");
    am.description = obj.getString("activityDescription");
    am.location = obj.getString("locationName");
    // uploadDate.millis is taken as epoch milliseconds.
    am.uploadDate = new LocalDateTime(obj.getJSONObject("uploadDate").getLong("millis"));
    am.device = obj.getJSONObject("device").getString("display");
    // The parent's key becomes activityType, and the type's own key becomes subactivityType.
    am.activityType = obj.getJSONObject("activityType").getJSONObject("parent").getString("key");
    am.subactivityType = obj.getJSONObject("activityType").getString("key");
    am.eventType = obj.getJSONObject("eventType").getString("key");
    am.timeZone = obj.getJSONObject("activityTimeZone").getString("key");
    final JSONObject summary = obj.getJSONObject("activitySummary");
    if (has(summary, "MaxElevation")) {
      am.maxElevation = toMeters(summary.getJSONObject("MaxElevation"));
    }
    if (has(summary, "MinElevation")) {
      am.minElevation = toMeters(summary.getJSONObject("MinElevation"));
    }
    if (has(summary, "GainElevation")) {
      am.elevationGain = toMeters(summary.getJSONObject("GainElevation"));
    }
    if (has(summary, "LossElevation")) {
      am.elevationLoss = toMeters(summary.getJSONObject("LossElevation"));
    }
    if (has(summary, "WeightedMeanHeartRate")) {
      // Heart-rate entries may nest their number under bpm; getHeartRate accepts both layouts.
      am.avgHeartRate = getHeartRate(summary, "WeightedMeanHeartRate");
    }
    if (has(summary, "MaxHeartRate")) {
      am.maxHeartRate = getHeartRate(summary, "MaxHeartRate");
    }
    if (has(summary, "MinHeartRate")) {
      am.minHeartRate = getHeartRate(summary, "MinHeartRate");
    }

    if (has(summary, "WeightedMeanPower")) {
      // Power, coordinates, energy, durations and the running-dynamics values below are copied as
      // stored, with no unit conversion.
      am.avgPower = summary.getJSONObject("WeightedMeanPower").getDouble("value");
    }
    if (has(summary, "MaxPower")) {
      am.maxPower = summary.getJSONObject("MaxPower").getDouble("value");
    }
    if (has(summary, "MinPower")) {
      am.minPower = summary.getJSONObject("MinPower").getDouble("value");
    }

    if (has(summary, "WeightedMeanSpeed")) {
      final JSONObject subObj = summary.getJSONObject("WeightedMeanSpeed");
      // Speeds go through toSpeed and paces through toPace, so they are converted according to the
      // uom each entry carries.
      am.avgSpeed = toSpeed(subObj);
    }

    if (has(summary, "WeightedMeanMovingSpeed")) {
      final JSONObject subObj = summary.getJSONObject("WeightedMeanMovingSpeed");
      am.avgMovingSpeed = toSpeed(subObj);
    }

    if (has(summary, "MinSpeed")) {
      final JSONObject subObj = summary.getJSONObject("MinSpeed");
      am.minSpeed = toSpeed(subObj);
    }

    if (has(summary, "MaxSpeed")) {
      final JSONObject subObj = summary.getJSONObject("MaxSpeed");
      am.maxSpeed = toSpeed(subObj);
    }
    if (has(summary, "WeightedMeanPace")) {
      final JSONObject subObj = summary.getJSONObject("WeightedMeanPace");
      am.avgPace = toPace(subObj);
    }
    if (has(summary, "MaxPace")) {
      final JSONObject subObj = summary.getJSONObject("MaxPace");
      am.bestPace = toPace(subObj);
    }
    if (has(summary, "WeightedMeanMovingPace")) {
      final JSONObject subObj = summary.getJSONObject("WeightedMeanMovingPace");
      am.avgActivePace = toPace(subObj);
    }
    if (has(summary, "BeginLatitude")) {
      am.beginLat = summary.getJSONObject("BeginLatitude").getDouble("value");
    }
    if (has(summary, "BeginLongitude")) {
      am.beginLon = summary.getJSONObject("BeginLongitude").getDouble("value");
    }
    if (has(summary, "EndLatitude")) {
      am.endLat = summary.getJSONObject("EndLatitude").getDouble("value");
    }
    if (has(summary, "EndLongitude")) {
      am.endLon = summary.getJSONObject("EndLongitude").getDouble("value");
    }
    if (has(summary, "SumEnergy")) {
      am.calories = summary.getJSONObject("SumEnergy").getDouble("value");
    }
    if (has(summary, "SumDuration")) {
      am.duration = summary.getJSONObject("SumDuration").getDouble("value");
    }
    if (has(summary, "SumMovingDuration")) {
      am.movingDuration = summary.getJSONObject("SumMovingDuration").getDouble("value");
    }
    if (has(summary, "SumDistance")) {
      am.distance = toMeters(summary.getJSONObject("SumDistance"));
    }

    if (has(summary, "WeightedMeanVerticalOscillation")) {
        am.avgVerticalOscillation = summary.getJSONObject("WeightedMeanVerticalOscillation").getDouble("value");
    }

    if (has(summary, "WeightedMeanGroundContactTime")) {
        am.avgGroundContactTime = summary.getJSONObject("WeightedMeanGroundContactTime").getDouble("value");
    }

    if (has(summary, "WeightedMeanStrideLength")) {
        am.avgStrideLength = toMeters(summary.getJSONObject("WeightedMeanStrideLength"));
    }

    if (has(summary, "MaxFractionalCadence")) {
        am.maxFractionalCadence = summary.getJSONObject("MaxFractionalCadence").getDouble("value");
    }
    if (has(summary, "WeightedMeanFractionalCadence")) {
        am.avgFractionalCadence = summary.getJSONObject("WeightedMeanFractionalCadence").getDouble("value");
    }

    if (has(summary, "SumTrainingEffect")) {
        am.trainingEffect = summary.getJSONObject("SumTrainingEffect").getDouble("value");
    }

    if (has(summary, "DirectVO2Max")) {
        am.vo2Max = summary.getJSONObject("DirectVO2Max").getDouble("value");
    }

    if (has(summary, "SumStep")) {
        am.steps = summary.getJSONObject("SumStep").getDouble("value");
    }

    if (has(summary, "MaxDoubleCadence")) {
        am.maxDoubleCadence = summary.getJSONObject("MaxDoubleCadence").getDouble("value");
    }

    if (has(summary, "WeightedMeanDoubleCadence")) {
        am.avgDoubleCadence = summary.getJSONObject("WeightedMeanDoubleCadence").getDouble("value");
    }

    // Run, Bike and Swim are tried in that order. If entries exist for more than one sport, the
    // later one wins: MaxRunCadence followed by MaxBikeCadence leaves the bike value in
    // maxCadence.
    for (int i = 0; i < CADENCE_ARR.length; i++) {
      if (has(summary, "Min" + CADENCE_ARR[i] + "Cadence")) {
        am.minCadence = summary.getJSONObject("Min" + CADENCE_ARR[i] + "Cadence").getDouble("value");
      }
      if (has(summary, "Max" + CADENCE_ARR[i] + "Cadence")) {
        am.maxCadence = summary.getJSONObject("Max" + CADENCE_ARR[i] + "Cadence").getDouble("value");
      }
      if (has(summary, "WeightedMean" + CADENCE_ARR[i] + "Cadence")) {
        am.avgCadence = summary.getJSONObject("WeightedMean" + CADENCE_ARR[i] + "Cadence").getDouble("value");
      }
    }

    // Only a present and true garminSwimAlgorithm marks the activity as a swim.
    if (has(obj, "garminSwimAlgorithm")) {
      final boolean isSwim = obj.getBoolean("garminSwimAlgorithm");
      if (isSwim) {
        // For swims, each pace still at the sentinel is filled from the other mean-pace entry.
        // SwimModel.fromGarminJSON then builds the swim data, which is tied back to this activity
        // through activityId.
        if ((am.avgActivePace == Double.MIN_VALUE) && has(summary, "WeightedMeanPace")) {
          am.avgActivePace = toPace(summary.getJSONObject("WeightedMeanPace"));
        }
        if ((am.avgPace == Double.MIN_VALUE) && has(summary, "WeightedMeanMovingPace")) {
          am.avgPace = toPace(summary.getJSONObject("WeightedMeanMovingPace"));
        }
        am.swim = SwimModel.fromGarminJSON(obj);
        am.swim.activityId = am.id;
        am.isSwim = true;
      }
    }

    // Timestamps include milliseconds and are parsed in the device's default zone. A
    // ParseException is printed and stops the remaining parsing, so endTime stays null if
    // BeginTimestamp fails.
    final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    try {
      if (has(summary, "BeginTimestamp")) {
          final DateTime beginT = new DateTime(formatter.parse(summary.getJSONObject("BeginTimestamp").getString("value")));
          am.beginTime = beginT;
      }
      if (has(summary, "EndTimestamp")) {
          am.endTime = new DateTime(formatter.parse(summary.getJSONObject("EndTimestamp").getString("value")));
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return am;
  }

  /**
   * Returns bpm.value when a bpm object is present, otherwise the entry's own value.
   */
  private static double getHeartRate(JSONObject summary, String key) throws JSONException {
    final JSONObject obj = summary.getJSONObject(key);
    return obj.has("bpm") ? obj.getJSONObject("bpm").getDouble("value") : obj.getDouble("value");
  }

  /**
   * Normalises a pace to min/km. minpermile is multiplied by 0.6213711928, so 8.0 becomes about
   * 4.97, and min100m is multiplied by 10, so 2.0 becomes 20.0. Any other unit passes through
   * unchanged, and a sentinel value or a null uom returns the sentinel.
   */
  public static double toPace(double value, String uom) throws JSONException {
    if ((value == Double.MIN_VALUE) || (uom == null))
    {
      return Double.MIN_VALUE;
    }
    if (uom.equals("minpermile")) {
      value *= 0.6213711928;
    } else if (uom.equals("min100m")) {
      value *= 10.0;
    }
    return value;
  }

  /**
   * Both value and uom are required here, so a missing uom throws JSONException instead of
   * reaching the null check of the two-argument form.
   */
  public static double toPace(JSONObject jsonObject) throws JSONException {
    final double value = jsonObject.getDouble("value");
    final String uom = jsonObject.getString("uom");
    return toPace(value, uom);
  }

  /**
   * Converts a length to metres. foot is divided by 3.28083989, so 1000 becomes 304.8; kilometer
   * is multiplied by 1000 and mile by 1609.344. Any other unit passes through, and a sentinel or
   * null uom returns the sentinel.
   */
  public static double toMeters(double value, String uom) throws JSONException {
    if ((value == Double.MIN_VALUE) || (uom == null))
    {
      return Double.MIN_VALUE;
    }
    if (uom.equals("foot")) {
      value /= 3.28083989;
    } else if (uom.equals("kilometer")) {
      value *= 1000.0;
    } else if (uom.equals("mile")) {
      value *= 1609.344;
    }
    return value;
  }

  /**
   * Like the pace overload, it needs both value and uom in the object.
   */
  public static double toMeters(JSONObject jsonObject) throws JSONException {
    final double value = jsonObject.getDouble("value");
    final String uom = jsonObject.getString("uom");
    return toMeters(value, uom);
  }

  public static double toSpeed(JSONObject jsonObject) throws JSONException {
    final double value = jsonObject.getDouble("value");
    final String uom = jsonObject.getString("uom");
    return toSpeed(value, uom);
  }

  /**
   * mph is multiplied by 1.609344, so 10 becomes about 16.09 km/h. hmph is divided by 10, so 125
   * becomes 12.5. Any other unit passes through unchanged.
   */
  public static double toSpeed(double value, String uom) throws JSONException {
    if ((value == Double.MIN_VALUE) || (uom == null))
    {
      return Double.MIN_VALUE;
    }
    if (uom.equals("mph")) {
      value *= 1.609344;
    } else if (uom.equals("hmph")) {
      value /= 10.0;
    }
    return value;
  }

  /**
   * Lightweight row reader that takes 20 columns by position, so the query's projection must list
   * them in exactly this order. A cache hit returns the shared instance without reading the rest
   * of the row. Changing prefs.timeOffset therefore has no effect until the cache is reset, and a
   * caller that mutates the result changes it for every other holder.
   */
  public static final ActivityModel fromCursorSmall(Cursor c, final PrefsModel prefs) {
    final long id = c.getLong(0);
    ActivityModel am = cache.get(id);

    if (am != null) {
      return am;
    }
    am = new ActivityModel();

    am.id = id;
    am.name = c.getString(1);
    am.activityType = c.getString(2);
    am.duration = (c.getDouble(3));
    am.distance = (c.getDouble(4));
    // timeOffset is multiplied by 3,600,000, the milliseconds in an hour, so an offset of 2 adds
    // 7,200,000 ms to the stored start.
    am.beginTimeLong = (c.getLong(5) + (prefs.timeOffset * 3600000));
    am.avgActivePace = c.getDouble(6);
    am.avgMovingSpeed = c.getDouble(7);
    am.beginLat = c.getDouble(8);
    am.beginLon = c.getDouble(9);
    am.avgHeartRate = c.getDouble(10);
    am.avgCadence = c.getDouble(11);
    am.calories = c.getDouble(12);
    am.elevationGain = c.getDouble(13);
    am.elevationLoss = c.getDouble(14);
    am.avgPace = c.getDouble(15);
    am.avgPower = c.getDouble(16);
    am.maxPower = c.getDouble(17);
    am.avgSpeed = c.getDouble(18);
    am.subactivityType = c.getString(19);

    cache.put(id, am);

    return am;
  }

  /**
   * Sets only the raw millis; a beginTime that getBeginTime built earlier is not refreshed.
   */
  public void setBeginTime(long beginTime) {
    beginTimeLong = beginTime;
  }

  /**
   * Lazily wraps beginTimeLong and keeps the result, so later changes to beginTimeLong are not
   * reflected.
   */
  public DateTime getBeginTime() {
    if (beginTime == null) {
      this.beginTime = new DateTime(beginTimeLong);
    }
    return beginTime;
  }

  /**
   * Full row reader that takes columns by fixed index, so the query must return them in this
   * order. It always builds a new instance and neither reads nor fills the cache.
   */
  public static final ActivityModel fromCursor(Cursor c, final PrefsModel prefs) {

    ActivityModel am = new ActivityModel();

    am.id = c.getLong(0);
    am.name = c.getString(1);
    am.description = c.getString(2);
    am.location = c.getString(3);
    am.accountId = c.getLong(4);
    am.uploadDate = new LocalDateTime(c.getLong(5) + (prefs.timeOffset * 3600000));
    am.device = c.getString(6);
    am.activityType = c.getString(7);
    am.eventType = c.getString(8);
    am.timeZone = c.getString(9);
    am.maxElevation = c.getDouble(10);
    am.minElevation = c.getDouble(11);
    am.avgHeartRate = c.getDouble(12);
    am.avgSpeed = c.getDouble(13);
    am.avgMovingSpeed = c.getDouble(14);
    am.avgPace = c.getDouble(15);
    am.avgActivePace = c.getDouble(16);
    am.beginLat = c.getDouble(17);
    am.beginLon = c.getDouble(18);
    am.endLat = c.getDouble(19);
    am.endLon = c.getDouble(20);
    am.minSpeed = c.getDouble(21);
    am.maxSpeed = c.getDouble(22);
    am.calories = c.getDouble(23);
    am.duration = (c.getDouble(24));
    am.distance = (c.getDouble(25));
    am.elevationGain = c.getDouble(26);
    am.elevationLoss = c.getDouble(27);
    // beginTimeLong keeps the stored value, while beginTime and endTime get the hour offset added,
    // so the two forms of the start time differ by timeOffset hours.
    am.beginTimeLong = (c.getLong(28));
    am.beginTime = new DateTime(c.getLong(28) + (prefs.timeOffset * 3600000));
    am.endTime = new DateTime(c.getLong(29) + (prefs.timeOffset * 3600000));
    Log.d("orig time", am.beginTimeLong+"");
    am.hasTrackLoaded = (c.getInt(30) == 1);
    am.hasTrack = (c.getInt(31) == 1);
    am.maxHeartRate = (c.getDouble(36));
    am.bestPace = c.getDouble(37);
    am.minCadence = c.getDouble(38);
    am.maxCadence = c.getDouble(39);
    am.avgCadence = c.getDouble(40);
    am.movingDuration = c.getDouble(41);
    am.subactivityType = c.getString(42);
    am.courseId = c.getLong(43);
    am.minHeartRate = c.getLong(44);
    am.isSwim = (c.getInt(45) == 1);
    am.avgPower = c.getDouble(47);
    am.maxPower = c.getDouble(48);
    am.minPower = c.getDouble(49);
    am.avgVerticalOscillation = c.getDouble(50);
    am.avgGroundContactTime = c.getDouble(51);
    am.avgStrideLength = c.getDouble(52);
    am.maxFractionalCadence = c.getDouble(53);
    am.avgFractionalCadence = c.getDouble(54);
    am.trainingEffect = c.getDouble(55);
    am.vo2Max = c.getDouble(56);
    am.steps = c.getDouble(57);
    am.maxDoubleCadence = c.getDouble(58);
    am.avgDoubleCadence = c.getDouble(59);

    return am;
  }

  /**
   * Maps each persisted field to its column name, writing sentinel values as they are. beginTime
   * must be non-null. A null endTime is written as Long.MIN_VALUE, and a null uploadDate leaves
   * that column out. The has* channel flags are always written as false here.
   */
  @SuppressLint("NewApi")
  public ContentValues toDB() {
    final ContentValues cv = new ContentValues();
    cv.put("_id", id);
    cv.put("name", name);
    String normalized = name;
    // Normalizer needs API 9, hence the version check. NFD splits accented letters into a base
    // letter plus a mark, and the regex drops the non-ASCII marks, so "Café" becomes "Cafe". On
    // older versions the name is stored unchanged.
    if (Build.VERSION.SDK_INT >= 9)
    {
        normalized = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }
    cv.put("asciiName", normalized);
    cv.put("description", description);
    cv.put("location", location);
    cv.put("accountId", accountId);
    cv.put("courseId", courseId);
    if (uploadDate != null) {
      cv.put("uploadDate", uploadDate.toDate().getTime());
    }
    cv.put("device", device);
    cv.put("activityType", activityType);
    cv.put("subactivityType", subactivityType);
    cv.put("eventType", eventType);
    cv.put("timeZone", timeZone);
    cv.put("maxElevation", maxElevation);
    cv.put("minElevation", minElevation);
    cv.put("avgHeartRate", avgHeartRate);
    cv.put("avgSpeed", avgSpeed);
    cv.put("avgMovingSpeed", avgMovingSpeed);
    cv.put("avgPace", avgPace);
    cv.put("avgActivePace", avgActivePace);
    cv.put("beginLat", beginLat);
    cv.put("beginLon", beginLon);
    cv.put("endLat", endLat);
    cv.put("endLon", endLon);
    cv.put("minSpeed", minSpeed);
    cv.put("maxSpeed", maxSpeed);
    cv.put("calories", calories);
    cv.put("duration", duration);
    cv.put("distance", distance);
    cv.put("elevationGain", elevationGain);
    cv.put("elevationLoss", elevationLoss);
    cv.put("beginTime", beginTime.toDate().getTime());
    cv.put("endTime", endTime == null ? Long.MIN_VALUE : endTime.toDate().getTime());
    cv.put("hasTrackLoaded", hasTrackLoaded);
    cv.put("hasTrack", hasTrack);
    cv.put("hasElevation", false);
    cv.put("hasDistance", false);
    cv.put("hasHeartRate", false);
    cv.put("hasSpeed", false);
    cv.put("hasCadence", false);
    cv.put("hasPower", false);
    cv.put("maxHeartRate", maxHeartRate);
    cv.put("minHeartRate", minHeartRate);
    cv.put("bestPace", bestPace);
    cv.put("minCadence", minCadence);
    cv.put("maxCadence", maxCadence);
    cv.put("avgCadence", avgCadence);
    cv.put("minPower", minPower);
    cv.put("maxPower", maxPower);
    cv.put("avgPower", avgPower);
    cv.put("movingDuration", movingDuration);
    cv.put("isSwim", isSwim ? 1 : 0);
    cv.put("avgVerticalOscillation", avgVerticalOscillation);
    // The column is named groundContactTime although the field is avgGroundContactTime; fromCursor
    // reads it back at index 51.
    cv.put("groundContactTime", avgGroundContactTime);
    cv.put("avgStrideLength", avgStrideLength);
    cv.put("maxFractionalCadence", maxFractionalCadence);
    cv.put("avgFractionalCadence", avgFractionalCadence);
    cv.put("trainingEffect", trainingEffect);
    cv.put("vo2Max", vo2Max);
    cv.put("steps", steps);
    cv.put("maxDoubleCadence", maxDoubleCadence);
    cv.put("avgDoubleCadence", avgDoubleCadence);
    return cv;
  }


  /**
   * Thin wrapper over JSONObject.has. A key mapped to JSON null still counts as present.
   */
  private static final boolean has(JSONObject obj, final String value) throws JSONException {
    return obj.has(value);
  }

  public String toString()
  {
    // Gives the name and the raw distance on two lines, for example "Morning run" then "5000.0".
    return name + "\n" + distance;
  }
  /**
   * Shared millisecond pattern used by toStartJson and toFinishJson; it formats in the default
   * zone.
   */
  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Builds the start marker for LapWindowAdapter. beginTime must be set, because only
     * JSONException is caught.
     */
    public JSONObject toStartJson() {
      final JSONObject jo = new JSONObject();
      try {
        jo.put("type", LapWindowAdapter.TYPE_START);
        jo.put("beginTime", DATE_FORMAT.format(beginTime.toDate().getTime()));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return jo;
    }

    /**
     * Builds the finish marker carrying endTime, duration and distance. endTime must be set,
     * because only JSONException is caught.
     */
    public JSONObject toFinishJson() {
      final JSONObject jo = new JSONObject();
      try {
        jo.put("type", LapWindowAdapter.TYPE_FINISH);
        jo.put("endTime", DATE_FORMAT.format(endTime.toDate().getTime()));
        jo.put("duration", duration);
        jo.put("distance", distance);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return jo;
    }

    /**
     * Replaces the map outright. Instances handed out earlier live on but are no longer returned.
     */
    public static final void resetCache() {
      cache = new HashMap<Long, ActivityModel>();
    }

  /**
   * Shifts beginTimeLong by the caller's hours plus TimezoneUtils.getTimezone(timeZone) and splits
   * the sum into whole hours and rounded minutes. For example, 5.5 gives +5 h 30 min, and -3.5
   * gives -3 h and round(-30.0) = -30 min, so both parts keep the same sign. The ".000Z" suffix is
   * literal text appended after the shift.
   */
  public String getBeginTimestamp(float hoursOffset) {
    DateTime dt = new DateTime(beginTimeLong);
    final float zone = hoursOffset + TimezoneUtils.getTimezone(timeZone);
    final int hours = (int) zone;
    final int minutes = Math.round((zone - hours) * 60);
    dt = dt.plusHours(hours).plusMinutes(minutes);

    final String out = dt.getYear() + "-" + FormatUtils.toDoubleDigit(dt.getMonthOfYear()) + "-" + FormatUtils.toDoubleDigit(dt.getDayOfMonth()) + "T" + FormatUtils.toDoubleDigit(dt.getHourOfDay()) + ":" + FormatUtils.toDoubleDigit(dt.getMinuteOfHour()) + ":" + FormatUtils.toDoubleDigit(dt.getSecondOfMinute()) + ".000Z";
    Log.d("out", out);
    return out;
  }
  /**
   * Copies only the track-related flags; copyExtended handles the stats.
   */
  public void copyTrackData(ActivityModel origAm) {
    hasTrackLoaded = origAm.hasTrackLoaded;
    hasTrack = origAm.hasTrack;
    isSwim = origAm.isSwim;
  }
  /**
   * Drops one id, so the next fromCursorSmall call for it rereads the row.
   */
  public static void resetCache(long activityId) {
      cache.remove(activityId);
  }

  /**
   * Returns true as soon as one activity's track2 reports the type. Each track2 checked before
   * that must be non-null, and an empty list gives false.
   */
  public static boolean hasAnyType(final ArrayList<ActivityModel> activities, int type) {
    for (int i = 0; i < activities.size(); i++) {
      if (activities.get(i).track2.hasType(type)) {
        return true;
      }
    }
    return false;
  }
  public void addZone(ZoneModel zone) {
    zones.add(zone);
  }

  /**
   * First collects zones of the type whose category equals activityType, and otherwise falls back
   * to those in category "all". It returns null, not an empty list, when neither matches.
   * activityType must be non-null whenever zones is non-empty.
   */
  public ArrayList<ZoneModel> getZones(int type) {
    ArrayList<ZoneModel> out = new ArrayList<>();
    for (int i = 0; i < zones.size(); i++) {
      ZoneModel zi = zones.get(i);
      if (zi.type == type && activityType.equals(zi.category)) {
        out.add(zi);
      }
    }
    if (out.size() == 0) {
      for (int i = 0; i < zones.size(); i++) {
        ZoneModel zi = zones.get(i);
        if (zi.type == type && zi.category.equals("all")) {
          out.add(zi);
        }
      }
    }
    if (out.size() == 0) {
      out = null;
    }
    return out;
  }

  /**
   * Returns the stored avgPace, or else derives min/km from duration and distance and stores it.
   * With seconds and metres, 1800 s over 6000 m gives 1800/6000*1000/60 = 5.0. Zero or unknown
   * inputs return the sentinel and store nothing.
   */
  public double getPace() {
    if (avgPace != Double.MIN_VALUE) {
      return avgPace;
    } else
    {
      if ((duration == Double.MIN_VALUE) || (distance == Double.MIN_VALUE) || duration == 0 || distance == 0)
      {
        return Double.MIN_VALUE;
      }
      avgPace = (duration / distance * 1000) / 60;
      return avgPace;
    }
  }

  /**
   * Multiplies the stored avgPace by avgHeartRate, so 5.0 × 150 = 750. It reads the field
   * directly, so a pace derived by getPace counts only if getPace ran first. Non-positive or
   * unknown inputs give the sentinel.
   */
  public double getHRCost() {
    if (avgPace == Double.MIN_VALUE || avgHeartRate == Double.MIN_VALUE || avgPace <= 0 || avgHeartRate <= 0)
    {
      return Double.MIN_VALUE;
    }
    return avgPace * avgHeartRate;
  }

  /**
   * A groupBy of 1 returns swim.laps itself, not a copy. swim must be non-null in every branch.
   */
  public List<SwimLapModel> getSwimLaps(int groupBy) {
    ArrayList<SwimLapModel> laps;
    if (groupBy == 1) {
      laps = swim.laps;
    } else {
      laps = new ArrayList<>();
      final int size = swim.laps.size();
      SwimLapModel current = new SwimLapModel();

      for (int i = 0; i < size; i++) {
        final SwimLapModel model = swim.laps.get(i);
      }
    }

    return laps;
  }

  /**
   * Overwrites the name, description, type and summary stats from another instance. id, times,
   * distance, duration, calories, the track flags and the collections stay untouched.
   */
  public void copyExtended(ActivityModel origAm) {
    name = origAm.name;
    description = origAm.description;
    elevationGain = origAm.elevationGain;
    elevationLoss = origAm.elevationLoss;
    minElevation = origAm.minElevation;
    maxElevation = origAm.maxElevation;
    minSpeed = origAm.minSpeed;
    maxSpeed = origAm.maxSpeed;
    avgSpeed = origAm.avgSpeed;
    avgMovingSpeed = origAm.avgMovingSpeed;
    bestPace = origAm.bestPace;
    avgPace = origAm.avgPace;
    avgActivePace = origAm.avgActivePace;
    maxPower = origAm.maxPower;
    minPower = origAm.minPower;
    avgPower = origAm.avgPower;
    minCadence = origAm.minCadence;
    maxCadence = origAm.maxCadence;
    avgCadence = origAm.avgCadence;
    minHeartRate = origAm.minHeartRate;
    maxHeartRate = origAm.maxHeartRate;
    avgHeartRate = origAm.avgHeartRate;
    activityType = origAm.activityType;
    subactivityType = origAm.subactivityType;
  }
}

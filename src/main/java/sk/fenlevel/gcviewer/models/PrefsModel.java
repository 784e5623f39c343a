/*
 * Holds the app's user settings as public fields, filled in a single pass by fromSharedPrefs and
 * written back in groups by the update methods. Each update method opens the default
 * SharedPreferences, puts one group of keys and calls commit, so the write happens synchronously
 * on the calling thread. The keys used to read and write must stay identical, and several differ
 * from their field names, such as listActivePace under "listPace" and statsShowActivePace under
 * "stats_show_pace". Map type, text scale, smoothing and time offset are stored as strings and
 * parsed on every load. Fields with no update method here, such as mapType or the smoothing
 * values, are only read by this class.
 */
package sk.fenlevel.gcviewer.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.Serializable;

import sk.fenlevel.gcviewer.R;

/**
 * Serialization covers the instance fields, which are all primitives or a String; the static
 * currVersion and ACTIVITY_FIELDS are not part of the serialized state.
 */
public class PrefsModel implements Serializable {		

	/**
	 * List flags, saved together by updateListGraphs; listActivePace is read and written under the
	 * key "listPace".
	 */
	public boolean listDuration, listDistance, listActivePace, listAvgPace, listCalories, listHR, listCadence, listAvgPower,
		listMaxPower, listAvgSpeed, listAvgMovingSpeed;
	
	public boolean metric;
	public int mapType;
	/**
	 * Packed color int produced by Color.parseColor from the stored string; only the int is kept,
	 * and the string form is never written back by this class.
	 */
	public int mapPathColor;
	
	/**
	 * Parsed from a string preference whose default is "100".
	 */
	public int textScale;

	/**
	 * Smoothing settings, one per channel, each parsed from a string preference. The defaults are
	 * 5 for elevation and heart rate, 10 for speed, 15 for cadence, 20 for power, and 0 for
	 * vertical oscillation and ground contact time.
	 */
	public int smoothingElevation, smoothingHeartRate, smoothingSpeed, smoothingCadence, smoothingPower, smoothingVerticalOscillation,
		smoothingGroundContactTime;
		
	public int timeOffset;
	
	public boolean showTrainingPlanNotifications, showRateUs;
	
	// stats
	public boolean statsShowDistance, statsShowDuration, statsShowSpeed, statsShowActivePace, statsShowAvgPace, statsShowHeartRate, statsShowCadence, 
		statsShowCalories, statsShowElevationGain, statsShowElevationLoss, statsShowHRCost;
		
	// graphs
	public boolean graphElevation, graphHeartRate, graphSpeed, graphPace, graphCadence, graphPower, graphVerticalOscillation, 
		graphGroundContactTime, graphTemperature,graphHRMax, graphHRZone, graphElevationGrade;

	// lap
	public String lapDistanceString;
	/**
	 * Derived from lapDistanceString by Double.parseDouble at load time. updateLapDistance saves
	 * only the string, so a caller changing the lap distance must also set lapDistanceString for
	 * the change to survive a reload.
	 */
	public double lapDistance;
	
	public boolean mondayFirstDay;
	
	/**
	 * Defaults to currVersion when nothing is stored, so a first run reads the same value as
	 * currVersion. A stored 9 reads as 9, which stays below 10 until updateLastVersion writes
	 * currVersion.
	 */
	public int lastVersion;
	public int xType;
	
	public boolean loadLikes;
	
	public boolean compareDuration, compareDistance, compareCalories, compareActivePace, compareBestPace, compareAvgSpeed, 
	compareAvgMovingSpeed, compareMaxSpeed, compareElevationGain, compareElevationLoss, compareMinElevation, compareMaxElevation, 
	compareAvgHeartRate, compareMaxHeartRate, compareMinHeartRate;

	/**
	 * The value that updateLastVersion stores; it does not use the lastVersion field.
	 */
	public static int currVersion = 10;
	
	public boolean showSocial;
	public boolean prefillHealth;
	
	/**
	 * Accepts any SharedPreferences, while the update methods always write to the default
	 * preferences. A load after a save therefore sees the saved values only when the caller passes
	 * the default instance. Each getter supplies the value used when its key is absent.
	 */
	public static PrefsModel fromSharedPrefs(SharedPreferences sp){
		PrefsModel pm = new PrefsModel();
		
		pm.metric = sp.getBoolean("units_metric", true);
		
		// Integer.parseInt throws NumberFormatException if the stored string is not an integer,
		// and the same holds for the other string-backed numbers below.
		pm.mapType = Integer.parseInt(sp.getString("map_type", "0"));
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		pm.mapPathColor = Color.parseColor(sp.getString("map_path_color", "#FF00FF00"));
		
		pm.textScale = Integer.parseInt(sp.getString("textScale", "100"));
		
		pm.smoothingElevation = Integer.parseInt(sp.getString("smooth_elevation", "5"));
		pm.smoothingHeartRate = Integer.parseInt(sp.getString("smooth_heartRate", "5"));
		pm.smoothingSpeed = Integer.parseInt(sp.getString("smooth_speed", "10"));
		pm.smoothingCadence = Integer.parseInt(sp.getString("smooth_cadence", "15"));
		pm.smoothingPower = Integer.parseInt(sp.getString("smooth_power", "20"));
		pm.smoothingVerticalOscillation = Integer.parseInt(sp.getString("smooth_verticalOscillation", "0"));
		pm.smoothingGroundContactTime = Integer.parseInt(sp.getString("smooth_groundContactTime", "0"));
		
		pm.timeOffset = Integer.parseInt(sp.getString("time_offset", "0"));
		
		pm.showTrainingPlanNotifications = sp.getBoolean("trainingPlan_notifiations", true);
		pm.showRateUs = sp.getBoolean("rate_us2", true);
		
		pm.statsShowDistance = sp.getBoolean("stats_show_distance", true);
		pm.statsShowDuration = sp.getBoolean("stats_show_duration", true);
		pm.statsShowSpeed = sp.getBoolean("stats_show_speed", true);
		pm.statsShowActivePace = sp.getBoolean("stats_show_pace", false);
		pm.statsShowAvgPace = sp.getBoolean("stats_show_avg_pace", false);
		pm.statsShowHeartRate = sp.getBoolean("stats_show_heart_rate", false);
		pm.statsShowCadence = sp.getBoolean("stats_show_cadence", false);
		pm.statsShowCalories = sp.getBoolean("stats_show_calories", false);
		pm.statsShowElevationGain = sp.getBoolean("stats_show_elevation_gain", false);
		pm.statsShowElevationLoss = sp.getBoolean("stats_show_elevation_loss", false);
		pm.statsShowHRCost = sp.getBoolean("stats_show_hr_cost", false);
		
		pm.graphElevation = sp.getBoolean("graphs_elevation", true);
		pm.graphElevationGrade = sp.getBoolean("graphs_elevation_grade", false);
		pm.graphHeartRate = sp.getBoolean("graphs_heart_rate", true);
		pm.graphSpeed = sp.getBoolean("graphs_speed", true);
		pm.graphPace = sp.getBoolean("graphs_pace", true);
		pm.graphCadence = sp.getBoolean("graphs_cadence", false);
		pm.graphPower = sp.getBoolean("graphs_power", false);
		pm.graphVerticalOscillation = sp.getBoolean("graphs_vertical_oscillation", false);
		pm.graphGroundContactTime = sp.getBoolean("graphs_ground_contact_time", false);
		pm.graphTemperature = sp.getBoolean("graphs_temperature", false);
		pm.graphHRMax = sp.getBoolean("graphs_hr_max", false);
		pm.graphHRZone = sp.getBoolean("graphs_hr_zone", false);
		
		pm.lapDistanceString = sp.getString("lap_dist", "0");
		// Runs right after lapDistanceString is read, so both fields agree; the default "0" gives
		// 0.0.
		pm.lapDistance = Double.parseDouble(pm.lapDistanceString);
		
		pm.mondayFirstDay = sp.getBoolean("firstDayOfWeek", true);
		pm.lastVersion = sp.getInt("lastVersion", currVersion);
		// Read with getInt, unlike mapType, so it must be stored as an int, which updateXType
		// does.
		pm.xType = sp.getInt("xType", 1);
		
		pm.loadLikes = sp.getBoolean("loadLikes", true);
		
		pm.compareDuration = sp.getBoolean("compareDuration", true);
		pm.compareDistance = sp.getBoolean("compareDistance", true);
		pm.compareCalories = sp.getBoolean("compareCalories", true);
		pm.compareActivePace = sp.getBoolean("compareActivePace", true);
		pm.compareBestPace = sp.getBoolean("compareBestPace", false);
		pm.compareAvgSpeed = sp.getBoolean("compareAvgSpeed", true);
		pm.compareAvgMovingSpeed = sp.getBoolean("compareAvgMovingSpeed", false);
		pm.compareMaxSpeed = sp.getBoolean("compareMaxSpeed", true);
		pm.compareElevationGain = sp.getBoolean("compareElevationGain", false);
		pm.compareElevationLoss = sp.getBoolean("compareElevationLoss", false);
		pm.compareMinElevation = sp.getBoolean("compareMinElevation", false);
		pm.compareMaxElevation = sp.getBoolean("compareMaxElevation", false);
		pm.compareAvgHeartRate = sp.getBoolean("compareAvgHeartRate", false);
		pm.compareMaxHeartRate = sp.getBoolean("compareMaxHeartRate", false);
		pm.compareMinHeartRate = sp.getBoolean("compareMinHeartRate", false);
		
		pm.showSocial = sp.getBoolean("showSocial", true);
		pm.prefillHealth = sp.getBoolean("prefillHealth", true);

		pm.listDuration = sp.getBoolean("listDuration", true);
		pm.listDistance = sp.getBoolean("listDistance", true);
		pm.listActivePace = sp.getBoolean("listPace", false);
		pm.listAvgPace = sp.getBoolean("listAvgPace", false);
		pm.listCalories = sp.getBoolean("listCalories", false);
		pm.listHR = sp.getBoolean("listHR", false);
		pm.listCadence = sp.getBoolean("listCadence", false);
		pm.listAvgPower = sp.getBoolean("listAvgPower", false);
		pm.listMaxPower = sp.getBoolean("listMaxPower", false);
		pm.listAvgSpeed = sp.getBoolean("listAvgSpeed", false);
		pm.listAvgMovingSpeed = sp.getBoolean("listAvgMovingSpeed", false);		
		
		return pm;
	}
	
	/**
	 * Writes all eleven stats flags through one editor, so a single commit saves them together.
	 */
	public void updateStats(Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor e = sp.edit();
		
		e.putBoolean("stats_show_distance", statsShowDistance);
		e.putBoolean("stats_show_duration", statsShowDuration);
		e.putBoolean("stats_show_speed", statsShowSpeed);
		e.putBoolean("stats_show_pace", statsShowActivePace);
		e.putBoolean("stats_show_avg_pace", statsShowAvgPace);
		e.putBoolean("stats_show_heart_rate", statsShowHeartRate);
		e.putBoolean("stats_show_cadence", statsShowCadence);
		e.putBoolean("stats_show_calories", statsShowCalories);
		e.putBoolean("stats_show_elevation_gain", statsShowElevationGain);
		e.putBoolean("stats_show_elevation_loss", statsShowElevationLoss);
		e.putBoolean("stats_show_hr_cost", statsShowHRCost);
		
		e.commit();
	}
	
	/**
	 * Saves the twelve graph flags under the same keys that fromSharedPrefs reads.
	 */
	public void updateGraphs(Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor e = sp.edit();

		e.putBoolean("graphs_elevation", graphElevation);
		e.putBoolean("graphs_elevation_grade", graphElevationGrade);
		e.putBoolean("graphs_heart_rate", graphHeartRate);
		e.putBoolean("graphs_speed", graphSpeed);
		e.putBoolean("graphs_pace", graphPace);
		e.putBoolean("graphs_cadence", graphCadence);
		e.putBoolean("graphs_power", graphPower);
		e.putBoolean("graphs_vertical_oscillation", graphVerticalOscillation);
		e.putBoolean("graphs_ground_contact_time", graphGroundContactTime);
		e.putBoolean("graphs_temperature", graphTemperature);
		e.putBoolean("graphs_hr_max", graphHRMax);
		e.putBoolean("graphs_hr_zone", graphHRZone);
		
		e.commit();
	}
	
	/**
	 * Stores the string form only; lapDistance is recomputed from it on the next load.
	 */
	public void updateLapDistance(Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor e = sp.edit();

		e.putString("lap_dist", lapDistanceString);
		e.commit();
	}
	
	/**
	 * Records currVersion as seen, so the next fromSharedPrefs returns a lastVersion equal to
	 * currVersion.
	 */
	public void updateLastVersion(Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor e = sp.edit();

		e.putInt("lastVersion", currVersion);
		e.commit();
	}
	
	/**
	 * Saves xType as an int under "xType", matching the getInt read, which defaults to 1.
	 */
	public void updateXType(Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor e = sp.edit();

		e.putInt("xType", xType);
		e.commit();
	}
	
	/**
	 * Writes all fifteen compare flags in one commit.
	 */
	public void updateCompareInfo(Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor e = sp.edit();

		e.putBoolean("compareDuration", compareDuration);
		e.putBoolean("compareDistance", compareDistance);
		e.putBoolean("compareCalories", compareCalories);
		e.putBoolean("compareActivePace", compareActivePace);
		e.putBoolean("compareBestPace", compareBestPace);
		e.putBoolean("compareAvgSpeed", compareAvgSpeed);
		e.putBoolean("compareAvgMovingSpeed", compareAvgMovingSpeed);
		e.putBoolean("compareMaxSpeed", compareMaxSpeed);
		e.putBoolean("compareElevationGain", compareElevationGain);
		e.putBoolean("compareElevationLoss", compareElevationLoss);
		e.putBoolean("compareMinElevation", compareMinElevation);
		e.putBoolean("compareMaxElevation", compareMaxElevation);
		e.putBoolean("compareAvgHeartRate", compareAvgHeartRate);
		e.putBoolean("compareMaxHeartRate", compareMaxHeartRate);
		e.putBoolean("compareMinHeartRate", compareMinHeartRate);
		e.commit();
	}
	
	/**
	 * Despite the name, writes the eleven list flags, including listActivePace under "listPace".
	 */
	public void updateListGraphs(Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor e = sp.edit();

		e.putBoolean("listDuration", listDuration);
		e.putBoolean("listDistance", listDistance);
		e.putBoolean("listPace", listActivePace);
		e.putBoolean("listAvgPace", listAvgPace);
		e.putBoolean("listCalories", listCalories);
		e.putBoolean("listHR", listHR);
		e.putBoolean("listCadence", listCadence);
		e.putBoolean("listAvgPower", listAvgPower);
		e.putBoolean("listMaxPower", listMaxPower);
		e.putBoolean("listAvgSpeed", listAvgSpeed);
		e.putBoolean("listAvgMovingSpeed", listAvgMovingSpeed);
				
		e.commit();
	}
	
	/**
	 * Writes only the units flag; every other setting keeps its stored value.
	 */
	public void updateMetric(Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor e = sp.edit();

		e.putBoolean("units_metric", metric);
		e.commit();
	}
	
	/**
	 * String resource ids for activity field labels. It has eleven entries, as many as the list
	 * flags, but puts calories third, whereas the list fields declare calories fifth.
	 */
	public static int[] ACTIVITY_FIELDS = new int[]{
		R.string.activity_duration,
		R.string.activity_distance,	
		R.string.activity_calories,
		R.string.activity_activePace,
		R.string.activity_avgPace,
		R.string.activity_avgHeartRate,	
		R.string.activity_avgCadence,	
		R.string.activity_avgPower,
		R.string.activity_maxPower,
		R.string.activity_avgSpeed,
		R.string.activity_avgMovingSpeed
	};
	

}

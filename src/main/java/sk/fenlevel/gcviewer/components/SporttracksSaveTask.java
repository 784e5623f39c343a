/*
 * Downloads one activity's detail JSON from the SportTracks service in the background and turns it
 * into laps, swim lengths or a sampled track on the ActivityModel, stored through DB.
 * doInBackground issues the GET, parses laps first (which decides whether the activity is a swim)
 * and adds timer-stop time to the duration. It then either builds a TrackModel whose column layout
 * follows from which streams are present, or saves the swim laps. The loaded flag, set in the
 * background, decides in onPostExecute whether an error toast is shown; the listener is notified
 * unless the task was cancelled.
 */
package sk.fenlevel.gcviewer.components;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.loopj.android.http.TextHttpResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.LapModel;
import sk.fenlevel.gcviewer.models.SwimLapModel;
import sk.fenlevel.gcviewer.models.SwimModel;
import sk.fenlevel.gcviewer.models.TrackModel;
import sk.fenlevel.gcviewer.services.BaseSporttracksService;
import sk.fenlevel.gcviewer.views.LineGraph;

public class SporttracksSaveTask extends AsyncTask<Void, Void, Void> {

	private final ActivityModel am;
	private final ITaskListener listener;
	private final Context ctx;
	private boolean loaded = false;
	/**
	 * Sample times collected by addIndexes, each mapped to 1.
	 */
	private SparseIntArray indexes = new SparseIntArray();
	
	/**
	 * Written by the response handler; doInBackground reads it right after serv.get returns, so
	 * the handler must have run by then.
	 */
	private String lastResponse;
	
	public SporttracksSaveTask(ActivityModel am, ITaskListener listener, Context ctx) {
		this.am = am;
		this.listener = listener;
		this.ctx = ctx;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		DB database = DB.initialize(ctx.getApplicationContext());
		try {
			// The account is looked up by the absolute id, so a negative accountId finds the same
			// account as its positive value.
			AccountModel account = database.getAccount(Math.abs(am.accountId));
			
			BaseSporttracksService serv = new BaseSporttracksService("service");
			// token is static, so it is shared by every BaseSporttracksService instance.
			BaseSporttracksService.token = account.password;
			
			serv.get("fitnessActivities/" + am.id, new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseBody) {
					lastResponse = responseBody;
					super.onSuccess(statusCode, headers, responseBody);
				}
			});
			// parseLaps must run before the branch below because it sets am.isSwim.
			JSONObject json = new JSONObject(lastResponse);
			parseLaps(json.getJSONArray("laps"));
			parseTimerStops(json);
			database.addLaps(am);
			
			if(!am.isSwim) {
				TrackModel track = new TrackModel();
				// Each index is a stream's column in the track, with −1 for an absent stream; the
				// add*Vals helpers skip −1, and addLocationVals fills the longitude column at
				// latIndex + 1.
				int latIndex=-1,eleIndex=-1,disIndex=-1,hrIndex=-1,cadIndex=-1,powIndex=-1,spdIndex=-1,pacIndex=-1,tempIndex=-1,voIndex=-1,gctIndex=-1,leftPowerPerIndex=-1;
				try {
					int index = 0;
					// The count only gates whether any stream exists; a response carrying only
					// temperature or the later streams gives 0 and an empty track.
					int metrics = countDetails(json);
					int numPoints = Integer.MAX_VALUE;
					if(metrics!=0) {
						if(has(json,"location")) {
							track.addType(LineGraph.TYPE_LAT, index, 1);
							latIndex = index++;
							track.addType(LineGraph.TYPE_LON, index, 1);
							index++;

							// Streams are flat arrays alternating time and value, so points =
							// length / 2. numPoints becomes the minimum over present streams, so
							// every column gets the same length; e.g. 200 location entries and 180
							// elevation entries give 90.
							numPoints = json.getJSONArray("location").length()/2;
						}
						if(has(json,"elevation")) {
							track.addType(LineGraph.TYPE_ELEVATION, index, 1);
							eleIndex = index++;
							
							numPoints = Math.min(json.getJSONArray("elevation").length()/2,numPoints);
						}
						if(has(json,"distance")) {
							track.addType(LineGraph.TYPE_TOTAL_DISTANCE, index, 1);
							disIndex = index++;
							
							numPoints = Math.min(json.getJSONArray("distance").length()/2,numPoints);
						}
						if(has(json,"heartrate")) {
							track.addType(LineGraph.TYPE_HEART_RATE, index, 1);
							hrIndex = index++;
							
							numPoints = Math.min(json.getJSONArray("heartrate").length()/2,numPoints);
						}
						if(has(json,"cadence")) {
							track.addType(LineGraph.TYPE_CADENCE, index, 1);
							cadIndex = index++;
							
							numPoints = Math.min(json.getJSONArray("cadence").length()/2,numPoints);
						}
						if(has(json,"power")) {
							track.addType(LineGraph.TYPE_POWER, index, 1);
							powIndex = index++;
							
							numPoints = Math.min(json.getJSONArray("power").length()/2,numPoints);
						}
						if(has(json,"temperature")) {
							track.addType(LineGraph.TYPE_TEMPERATURE, index, 1);
							tempIndex = index++;
							
							numPoints = Math.min(json.getJSONArray("temperature").length()/2,numPoints);
						}
						if(has(json,"vertical_oscillation")) {
							track.addType(LineGraph.TYPE_VERTICAL_OSCILLATION, index, 1);
							voIndex = index++;
							
							numPoints = Math.min(json.getJSONArray("vertical_oscillation").length()/2,numPoints);
						}
						if(has(json,"ground_contact_time")) {
							track.addType(LineGraph.TYPE_GROUND_CONTACT_TIME, index, 1);
							gctIndex = index++;
							
							numPoints = Math.min(json.getJSONArray("ground_contact_time").length()/2,numPoints);
						}
						if(has(json,"left_power_percent")) {
							track.addType(LineGraph.TYPE_LEFT_POWER_PERCENT, index, 1);
							leftPowerPerIndex = index++;
							
							numPoints = Math.min(json.getJSONArray("left_power_percent").length()/2,numPoints);
						}
						
						// The duration column always follows the stream columns, and speed and
						// pace columns exist only when distance is present.
						track.addType(LineGraph.TYPE_TOTAL_DURATION, index, 1);
						int timeIndex = index++;
						if(disIndex!=-1) {
							track.addType(LineGraph.TYPE_SPEED, index, 1);
							spdIndex = index++;
							track.addType(LineGraph.TYPE_PACE, index, 1);
							pacIndex = index++;
						}
						
						if(numPoints!=Integer.MAX_VALUE) {
							track.preProcessTypes(numPoints);
							//lat
							addLocationVals(latIndex,json,"location",track,numPoints);
							//alti
							double[] vls = addSimpleVals(eleIndex,json,"elevation",track,numPoints);
							// addSimpleVals returns {min, max, avg}, with Double.MIN_VALUE
							// standing in for any missing figure.
							am.minElevation = vls[0];
							am.maxElevation = vls[1];
							//dist
							addSimpleVals(disIndex,json,"distance",track,numPoints);
							//HR
							vls = addSimpleVals(hrIndex,json,"heartrate",track,numPoints);
							am.minHeartRate = vls[0];
							//Cadence
							vls = addSimpleVals(cadIndex,json,"cadence",track,numPoints);
							am.minCadence = vls[0];
							//Power
							vls = addSimpleVals(powIndex,json,"power",track,numPoints);
							am.minPower = vls[0];
							//Temp
							addSimpleVals(tempIndex,json,"temperature",track,numPoints);
							//VO
							vls = addSimpleVals(voIndex,json,"vertical_oscillation",track,numPoints);
							am.avgVerticalOscillation = vls[2];
							//GCT
							vls = addSimpleVals(gctIndex, json, "ground_contact_time", track, numPoints);
							am.avgGroundContactTime = vls[2];
							//Left power percent
							addSimpleVals(leftPowerPerIndex, json, "left_power_percent", track, numPoints);
							//time
							if(latIndex!=-1) {
								addTimeVals(timeIndex,json,"location",track,numPoints);
							} else if(eleIndex!=-1) {
								addTimeVals(timeIndex,json,"elevation",track,numPoints);
							} else if(disIndex!=-1) {
								addTimeVals(timeIndex,json,"distance",track,numPoints);
							} else if(hrIndex!=-1) {
								addTimeVals(timeIndex,json,"heartrate",track,numPoints);
							} else if(cadIndex!=-1) {
								addTimeVals(timeIndex,json,"cadence",track,numPoints);
							} else if(powIndex!=-1) {
								addTimeVals(timeIndex,json,"power",track,numPoints);
							}
							//speed and pace
							if(spdIndex!=-1) {
								addSpeedVals(spdIndex,pacIndex,json,track,numPoints);
							}
						}
					} else {
						track.preProcessTypes(0);
					}
					am.track2 = track;
					// Whether the track save succeeds decides loaded and whether the DB row is
					// marked below.
					loaded = GarminSaveTask2.saveTrack(am, ctx, null);
					if(loaded) {
						am.hasTrackLoaded = true;
						// hasTrack needs both the latitude and longitude columns.
						am.hasTrack = track.hasType(LineGraph.TYPE_LAT) && track.hasType(LineGraph.TYPE_LON);
						database.setActivityTrack(am);
						
					}
				} catch (Exception e) {
					// A failure while building the track is printed, and the activity is still
					// updated at the end.
					e.printStackTrace();
				}
			} else if(am.isSwim){
				// Swim activities get no track; lengths come from parseLaps, are summarised, and
				// each is stored.
				am.hasTrackLoaded = true;
				am.swim.computeValuesFromLaps();
				database.addSwim(am);
				ArrayList<SwimLapModel> swimLaps = am.swim.laps;
				int swimSize = swimLaps.size();
				for(int i=0;i<swimSize;i++) {
					database.addSwimLoad(swimLaps.get(i));
				}
				database.setActivityAsSwim(am);
			}
			database.updateActivity(am);
		} catch(Exception e) {
		}
		// Any failure above is swallowed; loaded then stays false unless parseLaps found swim
		// laps.
		return null;
	}
	
	private void addIndexes(JSONArray jsonArray) throws JSONException {
		// Times sit at even positions of the alternating time/value array.
		int size = jsonArray.length()/2;
		for(int i=0;i<size;i++) {
			int time = jsonArray.getInt(i*2);
			indexes.put(time,1);
		}
	}
	
	/**
	 * Each timer stop is a [start, end] pair of timestamps; unparseable pairs are skipped. The
	 * paused seconds are added to am.duration, then average speed is recomputed as (distance /
	 * 1000)/(duration / 3600); e.g. 10000 and 3600 give 10, and pace 60 / 10 = 6.
	 */
	private void parseTimerStops(JSONObject json) throws JSONException {
		if(json.has("timer_stops")) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			JSONArray ja = json.getJSONArray("timer_stops");
			int size = ja.length();
			int pausedTime = 0;
			for(int i = 0;i<size;i++) {
				JSONArray parts = ja.getJSONArray(i);
				try {
					long start = formatter.parse(parts.getString(0)).getTime();
					long end = formatter.parse(parts.getString(1)).getTime();
					// The compound assignment narrows to int, dropping any fractional seconds.
					pausedTime += (end-start)/1000d; 
				} catch (ParseException e) {}
			}
			am.duration += pausedTime;
			am.avgSpeed = (am.distance/1000)/(am.duration/3600);
			am.avgPace = 60/am.avgSpeed;
		}
	}
	
	/**
	 * Speed comes from consecutive distance samples: a gain of 10 over 4 time units gives (10 /
	 * 4)·3.6 = 9, with pace 60 / 9 ≈ 6.67. Samples with unchanged time or distance, or a speed
	 * outside (2.5, 200), get no value, and tracks of two or fewer points get none at all.
	 */
	private void addSpeedVals(int spdIndex, int pacIndex,JSONObject json,TrackModel track,int numPoints) throws JSONException {
		JSONArray arr = json.getJSONArray("distance");
		if(numPoints>2) {
			double prevTime = arr.getDouble(0);
			double prevDis = arr.getDouble(1);
			for(int i=1;i<numPoints;i++) {
				double time = arr.getDouble(i*2);
				double dis = arr.getDouble((i*2)+1);
				if(time!=prevTime && dis!=prevDis){
					double speed = ((dis-prevDis)/(time-prevTime))*3.6d;
					if(speed>2.5 && speed<200) {
						track.addValue(spdIndex, i, speed);
						track.addValue(pacIndex, i, (60d/speed));
					}
				}
				prevTime = time;
				prevDis = dis;
			}
		}
	}
	
	/**
	 * Zeros are stored but left out of min, max and the sum, while the average still divides by
	 * numPoints; e.g. 0, 100, 200 gives min 100, max 200, avg 100.
	 */
	private double[] addSimpleVals(int index, JSONObject json, String field, TrackModel track, int numPoints) throws JSONException {
		double[] vls = new double[] {Double.MIN_VALUE,Double.MIN_VALUE,Double.MIN_VALUE}; //min,max,avg
		if(index!=-1) {
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			double avg = 0d;
			JSONArray arr = json.getJSONArray(field);
			for(int i=0;i<numPoints;i++) {
				double val = arr.getDouble((i*2)+1);
				
				if(val!=0) {
					if(val<min) {
						min = val;
					}
					if(val>max) {
						max = val;
					}
					avg += val;
				}
				track.addValue(index, i, val);
			}
			if(avg!=0)
				avg/=numPoints;
			if(min!=Double.MAX_VALUE)
				vls[0] = min;
			if(max!=-Double.MAX_VALUE)
				vls[1] = max;
			if(avg!=0)
				vls[2] = avg;
		}
		return vls;
	}
	
	private void addLocationVals(int index, JSONObject json, String field, TrackModel track, int numPoints) throws JSONException {
		if(index!=-1) {
			JSONArray arr = json.getJSONArray(field);
			for(int i=0;i<numPoints;i++) {
				// A location entry's value is a [latitude, longitude] pair.
				JSONArray parts = arr.getJSONArray((i*2)+1);
				track.addValue(index, i, parts.getDouble(0));
				track.addValue(index + 1, i, parts.getDouble(1));
			}
		}
	}
	
	private void addTimeVals(int index, JSONObject json, String field, TrackModel track, int numPoints) throws JSONException {
		JSONArray arr = json.getJSONArray(field);
		for(int i=0;i<numPoints;i++) {
			double time = arr.getDouble(i*2);
			track.addValue(index, i, time);
		}
	}
	
	/**
	 * Location counts as two details; duration counts only when another stream was found.
	 */
	private int countDetails(JSONObject json) throws JSONException {
		int numDetails = 0;
		if(has(json,"location"))
			numDetails+=2;
		if(has(json,"elevation"))
			numDetails+=1;
		if(has(json,"distance"))
			numDetails+=1;
		if(has(json,"heartrate"))
			numDetails+=1;
		if(has(json,"cadence"))
			numDetails+=1;
		if(has(json,"power"))
			numDetails+=1;
		if(numDetails!=0 && has(json,"duration"))
			numDetails+=1;
		return numDetails;
	}
	
	/**
	 * Any lap with pool_lengths marks the activity as a swim; the first such lap creates the
	 * SwimModel and sets loaded. Other laps become LapModels.
	 */
	private void parseLaps(JSONArray laps) throws JSONException {
		int size = laps.length();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		boolean swimInitialized = false;
		for(int i=0;i<size;i++) {
			JSONObject lap = laps.getJSONObject(i);
			
			if(lap.has("pool_lengths")) {
				if(!swimInitialized) {
					swimInitialized = true;
					am.isSwim = true;
					am.swim = new SwimModel();
					am.swim.activityId = am.id;
					loaded = true;
				}
				boolean active = lap.getString("type").equals("active");
				JSONArray pools = lap.getJSONArray("pool_lengths");
				int poolsSize = pools.length();
				for(int j=0;j<poolsSize;j++) {
					JSONObject pool = pools.getJSONObject(j);
					SwimLapModel slm = new SwimLapModel();
					// A length's start is an offset in seconds from the activity's begin time.
					slm.beginTime = (long) (am.getBeginTime().getMillis() + pool.getDouble("start") * 1000);
					slm.duration = pool.getDouble("time");
					slm.activityId = am.id;
					if(!active) {
						slm.active = 0;
					} else {
						slm.active = 1;
						slm.distance = pool.getDouble("dist");
						slm.numStrokes = pool.getDouble("strokes");
						if(slm.distance!=0 && slm.duration!=0) {
							slm.avgSpeed = (slm.distance/slm.duration)*3.6;
							slm.avgPace = (60/slm.avgSpeed);
							if(slm.numStrokes!=0) {
								// Example: 20 strokes in 40 s gives swolf 60; over a distance of
								// 50, efficiency is 60·(25 / 50) = 30.
								slm.avgSwolf = slm.numStrokes + slm.duration;
								slm.efficiency = slm.avgSwolf * (25/slm.distance);
							}
						}
					}
					am.swim.laps.add(slm);
				}
			} else {
				LapModel lm = new LapModel();
				if (has(lap,"type"))
					lm.active = lap.getString("type").equals("active");
				if (has(lap,"distance"))
					lm.distance = lap.getDouble("distance");
				if (has(lap,"duration"))
					lm.totalTime = lap.getDouble("duration");
				if (has(lap,"calories"))
					lm.calories = lap.getDouble("calories") * 0.239;
				if (has(lap,"avg_speed") && !lap.isNull("avg_speed"))
					lm.avgSpeed = lap.getDouble("avg_speed") * 3.6d;
				if (has(lap,"max_speed") && !lap.isNull("max_speed"))
					lm.maxSpeed = lap.getDouble("max_speed") * 3.6d;
				if (has(lap,"avg_heartrate") && !lap.isNull("avg_heartrate"))
					lm.avgHeartRate = lap.getDouble("avg_heartrate");
				if (has(lap,"max_heartrate") && !lap.isNull("max_heartrate"))
					lm.maxHeartRate = lap.getDouble("max_heartrate");
				try {
					if (has(lap,"start_time"))
						lm.startTime = formatter.parse(lap.getString("start_time")).getTime();
				} catch (ParseException e) {
				}
				lm.activityId = am.id;
				am.laps.add(lm);
			}
			
		}
	}
	
	private final static boolean has(JSONObject obj, String field) throws JSONException {
	    return obj.has(field);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// When cancelled, neither the toast nor the listener fires.
		if(!isCancelled()) {
			if(!loaded)
				Toast.makeText(ctx, R.string.erro_errorDownloadingTrackData, Toast.LENGTH_LONG).show();
			listener.onTaskComplete(this);
			super.onPostExecute(result);
		}
	}
}

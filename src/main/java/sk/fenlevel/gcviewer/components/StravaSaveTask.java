/*
 * Downloads an activity's details, laps and sample streams from the Strava API in the background,
 * merges them into the given ActivityModel and stores them through DB. doInBackground makes three
 * GET calls in order, and each response handler puts its body in lastResponse, which the parse
 * right after that call reads. The stream response is kept in json, with each stream type's array
 * position in positions; the add*Vals helpers read both to fill a TrackModel column by column.
 * onPostExecute shows an error toast when loaded is still false, then notifies the listener.
 */
package sk.fenlevel.gcviewer.components;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.LapModel;
import sk.fenlevel.gcviewer.models.SegmentModel;
import sk.fenlevel.gcviewer.models.TrackModel;
import sk.fenlevel.gcviewer.services.BaseStravaService;
import sk.fenlevel.gcviewer.views.LineGraph;

public class StravaSaveTask extends AsyncTask<Void, Void, Void> {

	private final ActivityModel am;
	private final ITaskListener listener;
	private final Context ctx;
	private boolean loaded = false;
	private SparseIntArray indexes = new SparseIntArray();
	/**
	 * Maps a stream type such as "heartrate" to its position in json; it is filled by the stream
	 * loop before any helper reads it.
	 */
	private HashMap<String, Integer> positions = new HashMap<>();
	private JSONArray json;

	public StravaSaveTask(ActivityModel am, ITaskListener listener, Context ctx) {
		this.am = am;
		this.listener = listener;
		this.ctx = ctx;
	}

	/**
	 * Written by each response handler and read by the parse that follows that request.
	 */
	private String lastResponse;

	@Override
	protected Void doInBackground(Void... params) {
		DB database = DB.initialize(ctx.getApplicationContext());

		try {

			// The lookup uses the absolute value, so a negative accountId finds the same account
			// as its positive form.
			AccountModel account = database.getAccount(Math.abs(am.accountId));

			BaseStravaService serv = new BaseStravaService("service");
			// The stored account password is sent as the API token.
			serv.token = account.password;

			serv.get("activities/" + am.id, new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseBody) {
					lastResponse = responseBody;
					super.onSuccess(statusCode, headers, responseBody);
				}
			});

			// Any failure in the requests or parses below falls through to the outer catch, which
			// leaves loaded false so the toast is shown.
			JSONObject amObj = new JSONObject(lastResponse);
			ActivityModel am2 = ActivityModel.fromStravaJSON(amObj);
			// Only description and calories are taken from the fresh parse; the other fields of am
			// are kept.
			am.description = am2.description;
			am.calories = am2.calories;

			JSONArray segmentEfforts = amObj.getJSONArray("segment_efforts");
			ArrayList<SegmentModel> segments = new ArrayList<>();
			int i, size = segmentEfforts.length();
			for (i = 0; i < size; i++) {
				segments.add(SegmentModel.fromStravaJson(segmentEfforts.getJSONObject(i), am));
			}
			am.segments = segments;
			database.addSegments(am);


			serv.get("activities/" + am.id + "/laps", new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseBody) {
					lastResponse = responseBody;
					super.onSuccess(statusCode, headers, responseBody);
				}
			});

			// A lap response that fails to parse is ignored, so the stream download still runs,
			// and addLaps later stores whatever laps am holds.
			try {
				LapModel.fromStravaJson(new JSONArray(lastResponse), am);
			} catch (JSONException ignored) {
			}

			// The response is an array of stream objects, each with "type", "data" and
			// "original_size".
			serv.get("activities/" + am.id + "/streams/time,latlng,distance,altitude,velocity_smooth,heartrate,cadence,watts,temp?resolution=high", new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseBody) {
					lastResponse = responseBody;
					super.onSuccess(statusCode, headers, responseBody);
				}
			});

			this.json = new JSONArray(this.lastResponse);
			database.addLaps(am);

			// latlng counts as two columns. trackLoadPoints ends as the smallest original_size, so
			// every column is filled to the same length; for example, time 1200 and heartrate 1150
			// give 1150.
			int count = 0, trackLoadPoints = Integer.MAX_VALUE;
			JSONObject jo;
			size = json.length();
			for (i = 0; i < size; i++) {
				jo = json.getJSONObject(i);
				String type = jo.getString("type");
				if (type.equals("latlng"))
					count += 2;
				else
					count++;
				trackLoadPoints = Math.min(jo.getInt("original_size"), trackLoadPoints);
				positions.put(type, i);
			}

			TrackModel track = new TrackModel();
			// An index stays -1 when its stream is absent, and the helpers then skip that field.
			int latIndex = -1, eleIndex = -1, disIndex = -1, hrIndex = -1,
					cadIndex = -1, powIndex = -1, durIndex = -1, spdIndex = -1,
					pacIndex = -1, tempIndex = -1, index = 0;

			// Columns are numbered in this fixed order, counting only the streams that are
			// present; with only heartrate and time, heartrate gets 0 and time gets 1.
			if (count != 0) {
				if (positions.containsKey("latlng")) {
					// latitude and longitude take two consecutive columns
					track.addType(LineGraph.TYPE_LAT, index, 1.0);
					latIndex = index;
					index++;
					track.addType(LineGraph.TYPE_LON, index, 1.0);
					index++;
				}
				if (positions.containsKey("altitude")) {
					track.addType(LineGraph.TYPE_ELEVATION, index, 1.0);
					eleIndex = index;
					index++;
				}
				if (positions.containsKey("distance")) {
					track.addType(LineGraph.TYPE_TOTAL_DISTANCE, index, 1.0);
					disIndex = index;
					index++;
				}
				if (positions.containsKey("heartrate")) {
					track.addType(LineGraph.TYPE_HEART_RATE, index, 1.0);
					hrIndex = index;
					index++;
				}
				if (positions.containsKey("cadence")) {
					track.addType(LineGraph.TYPE_CADENCE, index, 1.0);
					cadIndex = index;
					index++;
				}
				if (positions.containsKey("watts")) {
					track.addType(LineGraph.TYPE_POWER, index, 1.0);
					powIndex = index;
					index++;
				}
				if (positions.containsKey("temp")) {
					track.addType(LineGraph.TYPE_TEMPERATURE, index, 1.0);
					tempIndex = index;
					index++;
				}
				if (positions.containsKey("time")) {
					track.addType(LineGraph.TYPE_TOTAL_DURATION, index, 1.0);
					durIndex = index;
					index++;
				}
				if (positions.containsKey("velocity_smooth")) {
					track.addType(LineGraph.TYPE_SPEED, index, 1.0);
					spdIndex = index;
					index++;
				}
				// A pace column exists only when a speed column does.
				if (spdIndex != -1) {
					// pace is derived from speed
					track.addType(LineGraph.TYPE_PACE, index, 1.0);
					pacIndex = index;
					index++;
				}
				if (trackLoadPoints != -1) {
					// The columns are prepared for trackLoadPoints samples before any value is
					// added.
					track.preProcessTypes(trackLoadPoints);
					addSimpleVals(disIndex, "distance", track, trackLoadPoints);
					addSimpleVals(durIndex, "time", track, trackLoadPoints);
					addLocationVals(latIndex, "latlng", track, trackLoadPoints);
					// Each call returns {min, max, avg}. Only elevation keeps its max, and the
					// other fields keep just their min; with no usable data the entries stay
					// Double.MIN_VALUE.
					double[] vls = addSimpleVals(eleIndex, "altitude", track, trackLoadPoints);
					am.minElevation = vls[0];
					am.maxElevation = vls[1];
					vls = addSimpleVals(hrIndex, "heartrate", track, trackLoadPoints);
					am.minHeartRate = vls[0];
					vls = addSimpleVals(cadIndex, "cadence", track, trackLoadPoints);
					am.minCadence = vls[0];
					vls = addSimpleVals(powIndex, "watts", track, trackLoadPoints);
					am.minPower = vls[0];
					addSimpleVals(tempIndex, "temp", track, trackLoadPoints);
					// Speeds are multiplied by 3.6, and scaled values of 2.5 or less are dropped;
					// 0.5 becomes 1.8 and is skipped, while 3.0 becomes 10.8 and is kept.
					addSimpleVals(spdIndex, "velocity_smooth", track, trackLoadPoints, 3.6, 2.5);
					if (spdIndex != -1)
						addSpeedVals(spdIndex, pacIndex, track, trackLoadPoints);
				}
			}

			am.track2 = track;
			// The track flags and the DB track are set only when saveTrack succeeds, but
			// updateActivity runs in either case.
			loaded = GarminSaveTask2.saveTrack(am, ctx, null);
			if (loaded) {
				am.hasTrackLoaded = true;
				// hasTrack needs both coordinate columns.
				am.hasTrack = track.hasType(LineGraph.TYPE_LAT) && track.hasType(LineGraph.TYPE_LON);
				database.setActivityTrack(am);
			}
			database.updateActivity(am);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the filled speed column and writes 60 / speed into the pace column; 12 gives 5.0. Zero
	 * speeds leave the pace sample unset, and nothing is written unless points exceeds 2.
	 */
	private void addSpeedVals(int spdIndex, int pacIndex, TrackModel track, int points) throws JSONException {
		double[] speeds = track.getByType(LineGraph.TYPE_SPEED);
		if (points > 2) {
			double speed;
			for (int i = 0, size = speeds.length; i < size; i++) {
				speed = speeds[i];
				if (speed != 0)
					track.addValue(pacIndex, i, 60.0 / speed);
			}
		}
	}

	/**
	 * Reads up to points entries of the field's data, scales them, and stores only the nonzero
	 * values above ignoreValuesUnder, so skipped samples leave gaps. The average divides the sum
	 * of the kept values by points: data [0, 100, 200] with points 3 gives min 100, max 200 and
	 * avg 100.
	 */
	private double[] addSimpleVals(int index, String field, TrackModel track, int points, double multiplier, double ignoreValuesUnder) throws JSONException {
		double min, max, avg;
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
		avg = 0;
		double val = Double.MIN_VALUE;
		double[] vls = new double[]{val, val, val};
		// When there is no column or no stream, the Double.MIN_VALUE defaults are returned.
		if (index != -1 && positions.containsKey(field)) {
			JSONObject jo = json.getJSONObject(positions.get(field));
			JSONArray arr = jo.getJSONArray("data");
			int i, size = Math.min(arr.length(), points);
			for (i = 0; i < size; i++) {
				val = arr.getDouble(i) * multiplier;
				if (val != 0 && val > ignoreValuesUnder) {
					if (val < min)
						min = val;
					if (val > max)
						max = val;
					avg += val;
					track.addValue(index, i, val);
				}
			}
			if (avg != 0)
				avg /= points;
			if (min != Double.MAX_VALUE)
				vls[0] = min;
			if (max != -Double.MAX_VALUE)
				vls[1] = max;
			if (avg != 0)
				vls[2] = avg;
		}
		return vls;
	}

	private double[] addSimpleVals(int index, String field, TrackModel track, int points) throws JSONException {
		// No scaling, and every value except zero is kept.
		return addSimpleVals(index, field, track, points, 1, -Double.MAX_VALUE);
	}

	/**
	 * Each data entry is a [lat, lon] pair, written to index and index + 1 to match the two
	 * consecutive columns set up for latlng.
	 */
	private void addLocationVals(int index, String field, TrackModel track, int points) throws JSONException {
		if (index != -1 && positions.containsKey(field)) {
			JSONObject jo = json.getJSONObject(positions.get(field));
			JSONArray arr = jo.getJSONArray("data");
			JSONArray latLng;
			int i, size;
			size = Math.min(arr.length(), points);
			for (i = 0; i < size; i++) {
				latLng = arr.getJSONArray(i);
				track.addValue(index, i, latLng.getDouble(0));
				track.addValue(index + 1, i, latLng.getDouble(1));
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		// A cancelled task shows no toast and sends no callback.
		if (!isCancelled()) {
			if (!loaded)
				Toast.makeText(ctx, R.string.erro_errorDownloadingTrackData, Toast.LENGTH_LONG).show();

			listener.onTaskComplete(StravaSaveTask.this);
			super.onPostExecute(result);
		}
	}
}

/*
 * Loads swim lap details for an activity, either from the local DB when its track is already
 * loaded or by fetching the Garmin Connect swim-details JSON and saving the parsed laps. In that
 * JSON, "measurements" describes the columns (key, metricsIndex, unit) and each "metrics" entry is
 * one lap row. check maps each wanted key to its column, and getValue reads one cell of a row.
 * Each row becomes a SwimLapModel that is appended to am.swim.laps and then stored. onPostExecute
 * shows an error toast when loaded is still false, then notifies the listener.
 */
package sk.fenlevel.gcviewer.components;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.HealthModel;
import sk.fenlevel.gcviewer.models.SwimLapModel;
import sk.fenlevel.gcviewer.services.GarminConnectApi;

public class SwimLoadTask extends AsyncTask<Void, Void, Void> {
    private final ActivityModel am;
    private final ITaskListener listener;
    private final Context ctx;
    private boolean loaded = false;
    public SwimLoadTask(ActivityModel am, ITaskListener listener, Context ctx) {
        this.am = am;
        this.listener = listener;
        this.ctx = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cached path: laps come from the DB with no network call, and the task counts as loaded.
        if (am.hasTrackLoaded) {
            loaded = true;
            DB database = DB.initialize(ctx.getApplicationContext());
            database.fillSwimLaps(am);

        } else {
            ArrayList<SwimLapModel> items = new ArrayList<>();
            try {
                // Any failure in getting the API or making the request is caught by the outer
                // catch, which leaves loaded false.
                GarminConnectApi api = GCViewerApp.getInstance().getUserComponent(am.accountId).getGarminConnect();
                String resp = api.get("https://connect.garmin.com/proxy/activity-service-1.3/json/swimDetails/" + am.id);

                try {
                    JSONObject actsRoot = new JSONObject(resp).getJSONObject("com.garmin.activity.details.json.ActivityDetails");

                    // When details are not available, no laps are parsed, but the activity is
                    // still marked loaded, so later runs take the cached path.
                    if (actsRoot.getBoolean("isDetailsAvailable")) {
                        int metricsCount = actsRoot.getInt("metricsCount");
                        int measurementCount = actsRoot.getInt("measurementCount");
                        JSONArray measurements = actsRoot.getJSONArray("measurements");
                        JSONArray metrics = actsRoot.getJSONArray("metrics");

                        // Integer.MIN_VALUE marks a key that was not found among the measurements.
                        int maxSpeedIndex = Integer.MIN_VALUE,
                                minSpeedIndex = Integer.MIN_VALUE,
                                speedIndex = Integer.MIN_VALUE,
                                avgSwolfIndex = Integer.MIN_VALUE,
                                numStrokesIndex = Integer.MIN_VALUE,
                                avgSpeedIndex = Integer.MIN_VALUE,
                                avgPaceIndex = Integer.MIN_VALUE,
                                durationIndex = Integer.MIN_VALUE,
                                distanceIndex = Integer.MIN_VALUE,
                                activeIndex = Integer.MIN_VALUE,
                                strokeIndex = Integer.MIN_VALUE,
                                beginTimeIndex = Integer.MIN_VALUE,
                                efficiencyIndex = Integer.MIN_VALUE;

                        // Unit strings keyed by metricsIndex, for the speed, pace and distance
                        // conversions.
                        HashMap<Integer, String> units = new HashMap<>();
                        int i;
                        JSONObject measurement;
                        // Each measurement is offered to every check call, and the first match for
                        // each key wins.
                        for (i = 0; i < measurementCount; i++) {
                            measurement = measurements.getJSONObject(i);

                            maxSpeedIndex = check(maxSpeedIndex, measurement, "maxSpeed", units);
                            minSpeedIndex = check(minSpeedIndex, measurement, "minSpeed", units);
                            speedIndex = check(speedIndex, measurement, "directSpeed", units);
                            avgSpeedIndex = check(avgSpeedIndex, measurement, "weightedMeanSpeed", units);
                            avgSwolfIndex = check(avgSwolfIndex, measurement, "weightedMeanSwolf", units);
                            numStrokesIndex = check(numStrokesIndex, measurement, "sumStrokes", units);
                            avgPaceIndex = check(avgPaceIndex, measurement, "weightedMeanPace", units);
                            durationIndex = check(durationIndex, measurement, "sumDuration", units);
                            distanceIndex = check(distanceIndex, measurement, "sumDistance", units);
                            activeIndex = check(activeIndex, measurement, "directActive", units);
                            strokeIndex = check(strokeIndex, measurement, "directSwimStroke", units);
                            beginTimeIndex = check(beginTimeIndex, measurement, "beginTimestamp", units);
                            efficiencyIndex = check(efficiencyIndex, measurement, "sumEfficiency", units);
                        }

                        JSONArray arr;
                        SwimLapModel slm;
                        for (i = 0; i < metricsCount; i++) {
                            arr = metrics.getJSONObject(i).getJSONArray("metrics");
                            slm = new SwimLapModel();
                            // For a key that was not found, units.get returns null and the value
                            // is Double.MIN_VALUE.
                            slm.maxSpeed = ActivityModel.toSpeed(getValue(maxSpeedIndex, arr), units.get(maxSpeedIndex));
                            slm.minSpeed = ActivityModel.toSpeed(getValue(minSpeedIndex, arr), units.get(minSpeedIndex));
                            slm.speed = ActivityModel.toSpeed(getValue(speedIndex, arr), units.get(speedIndex));
                            slm.avgSpeed = ActivityModel.toSpeed(getValue(avgSpeedIndex, arr), units.get(avgSpeedIndex));
                            slm.avgSwolf = getValue(avgSwolfIndex, arr);
                            slm.numStrokes = getValue(numStrokesIndex, arr);
                            slm.avgPace = ActivityModel.toPace(getValue(avgPaceIndex, arr), units.get(avgPaceIndex));
                            slm.duration = getValue(durationIndex, arr);
                            slm.distance = ActivityModel.toMeters(getValue(distanceIndex, arr), units.get(distanceIndex));
                            slm.active = getValue(activeIndex, arr);
                            slm.stroke = getValue(strokeIndex, arr);
                            slm.efficiency = getValue(efficiencyIndex, arr);
                            // Unlike the other fields, beginTime has no fallback for a missing
                            // key: if beginTimestamp was not found, getString is called with
                            // Integer.MIN_VALUE and throws, so nothing is saved.
                            slm.beginTime = HealthModel.fromShortenedNum(arr.getString(beginTimeIndex));
                            slm.activityId = am.id;
                            am.swim.laps.add(slm);
                            items.add(slm);
                        }

                    }

                    // Laps are stored only after every row has parsed; a JSONException above skips
                    // this whole block.
                    DB database = DB.initialize(ctx.getApplicationContext());
                    int i, size = items.size();
                    for (i = 0; i < size; i++)
                        database.addSwimLoad(items.get(i));

                    // Marks the track loaded so later runs read the laps from the DB instead.
                    am.hasTrackLoaded = true;
                    database.setActivityTrack(am);
                    loaded = true;
                } catch (JSONException e) {
                    e.printStackTrace ();
                }
            } catch (Exception e) {
                e.printStackTrace ();
            }
        }
        return null;

    }

    /**
     * Double.MIN_VALUE stands for a column that is absent from the response.
     */
    private double getValue(int index, JSONArray arr) throws JSONException {
        return index == Integer.MIN_VALUE ? Double.MIN_VALUE : arr.getDouble(index);
    }

    /**
     * Once a column has been found, the index is returned unchanged. Otherwise a measurement whose
     * key matches takes its metricsIndex and records its unit: sumDistance with metricsIndex 4
     * sets the index to 4 and maps 4 to that measurement's unit.
     */
    private int check(int index, JSONObject measurement, String wantedKey, HashMap<Integer, String> units) throws JSONException {
        if (index == Integer.MIN_VALUE) {
            String key = measurement.getString("key");
            if (key.equals(wantedKey)) {
                index = measurement.getInt("metricsIndex");
                String unit = measurement.getString("unit");
                units.put(index, unit);
            }
        }
        return index;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A cancelled task shows no toast and sends no callback.
        if (!isCancelled ()) {
            if (!loaded)
                Toast.makeText (ctx, R.string.erro_errorDownloadingTrackData, Toast.LENGTH_LONG).show();

            listener.onTaskComplete(SwimLoadTask.this);
            super.onPostExecute(result);
        }
    }
}

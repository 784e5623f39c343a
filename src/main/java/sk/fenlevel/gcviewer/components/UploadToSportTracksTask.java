/*
 * Builds a JSON activity document from an ActivityModel on a background thread and gives its UTF-8
 * bytes to a listener when done. doInBackground first writes summary figures through the add
 * overloads. It then writes either swim laps, or regular laps plus time-series arrays. The series
 * helpers all read the shared offsets array, which must be loaded before they run, and they index
 * it in step with each series. Every timestamp is shifted by prefs.timeOffset hours and formatted
 * as UTC by getDateAsIso, and values equal to Double.MIN_VALUE count as absent and are left out.
 */
package sk.fenlevel.gcviewer.components;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.LapModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.SwimLapModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;
import sk.fenlevel.gcviewer.views.LineGraph;

public class UploadToSportTracksTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Document being built; the helpers write into it directly, and it is set to null if building
     * fails.
     */
    private JSONObject jo;
    /**
     * UTF-8 payload for the listener, or null after a JSON or encoding failure.
     */
    private byte[] bytes;
    private UploadListener listener;
    private ActivityModel am;
    private PrefsModel prefs;
    /**
     * Per-sample time offsets, multiplied by 1000 and added to the millisecond start time when
     * dates are built, so they act as seconds; sample i of every series is paired with offsets[i].
     */
    private double [] offsets;

    public interface UploadListener
    {
        void onComplete(byte [] bytes);
    }

    public UploadToSportTracksTask(ActivityModel am, PrefsModel prefs, UploadListener l)
    {
        this.am = am;
        this.prefs = prefs;
        listener = l;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try {
            jo = new JSONObject();
            jo.put("name", am.name);
            // prefs.timeOffset is in hours: an offset of 2 adds 2*60*60*1000 = 7,200,000 ms before
            // formatting.
            jo.put("start_time", getDateAsIso(am.beginTimeLong + prefs.timeOffset * 60 * 60 * 1000));

            if (am.isSwim) {
                jo.put("type", "Swimming: Pool");
            } else {
                jo.put("type", CategoryUtils.getSporttracksCategory(am.activityType, am.subactivityType));
            }

            add("total_distance", am.distance);
            add("duration", am.movingDuration);
            add("clock_duration", am.duration);
            // Calories are scaled by 4.1841, so 500 becomes 2092.05.
            add("calories", am.calories, 4.1841);
            add("elevation_gain", am.elevationGain);
            add("elevation_loss", am.elevationLoss);

            if (am.description != null && am.description.length() > 0) {
                jo.put("notes", am.description);
            }

            // Multiplying by 1/3.6 turns km/h into m/s, so 36 becomes 10.
            add("avg_speed", am.avgSpeed, 1 / 3.6);
            add("max_speed", am.maxSpeed, 1 / 3.6);

            add("avg_heartrate", am.avgHeartRate);
            add("max_heartrate", am.maxHeartRate);

            add("avg_cadence", am.avgCadence);
            add("max_cadence", am.maxCadence);

            add("avg_power", am.avgPower);
            add("max_power", am.maxPower);

            // Swim activities get only lap and pool-length data; track series are written only for
            // other activities.
            if (!am.isSwim) {
                addLaps();

                // time offsets of the track points
                offsets = am.track2.getByType(LineGraph.TYPE_TOTAL_DURATION);
                // Every series below is keyed to these offsets, so without them none is written.
                if (offsets != null) {

                    addArray("elevation", LineGraph.TYPE_ELEVATION);
                    addDistanceArray();
                    addArray("heartrate", LineGraph.TYPE_HEART_RATE);
                    addArray("cadence", LineGraph.TYPE_CADENCE);
                    addArray("power", LineGraph.TYPE_POWER);
                    addArray("temperature", LineGraph.TYPE_TEMPERATURE);
                    addArray("vertical_oscillation", LineGraph.TYPE_VERTICAL_OSCILLATION);
                    addArray("ground_contact_time", LineGraph.TYPE_GROUND_CONTACT_TIME);

                    addLocationArray();
                }
            } else {
                addSwimLaps();
            }

            jo.toString();
            bytes = jo.toString().getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            // On failure no partial payload is kept, and the listener receives null.
            bytes = null;
            jo = null;
        }

        return null;
    }

    /**
     * Builds one lap object per swim lap, each with a single pool_lengths entry, plus a cumulative
     * distance series of alternating elapsed duration and distance. Two laps of 25 over 30 and 25
     * over 28 give distance [30, 25, 58, 50]. Neither key is written when there are no laps.
     */
    private void addSwimLaps() throws JSONException
    {
        JSONArray ja = new JSONArray();
        JSONArray dists = new JSONArray();
        double totalDist = 0;
        double totalDuration = 0;

        ArrayList<SwimLapModel> slm = am.swim.laps;
        int size = slm.size();

        for(int i = 0; i < size; ++i) {
            SwimLapModel lm = slm.get(i);

            // This local jo hides the field, so the top-level document is reached as this.jo
            // below.
            JSONObject jo = new JSONObject();

            jo.put("start_time", getDateAsIso(lm.beginTime + prefs.timeOffset * 60 * 60 * 1000));
            // A lap counts as active only when its active field equals 1.0; any other value marks
            // it as rest.
            jo.put("type", lm.active == 1.0 ? "active" : "rest");
            add(jo, "number", i + 1);
            add(jo, "distance", lm.distance);
            add(jo, "duration", lm.duration);
            add(jo, "clock_duration", lm.duration);
            add(jo, "avg_speed", lm.avgSpeed);
            add(jo, "max_speed", lm.maxSpeed);

            JSONArray pools = new JSONArray();
            JSONObject pool = new JSONObject();
            pool.put("start", lm.beginTime);
            pool.put("time", lm.duration);
            pool.put("strokes", lm.numStrokes);
            pool.put("dist", lm.distance);
            pool.put("unit", "meter");
            pools.put(pool);
            jo.put("pool_lengths", pools);

            ja.put(jo);

            totalDist += lm.distance;
            totalDuration += lm.duration;

            dists.put(totalDuration);
            dists.put(totalDist);
        }

        if (size != 0) {
            this.jo.put("laps", ja);
            this.jo.put("distance", dists);
        }
    }

    /**
     * Writes the cumulative distance series and finds timer stops. Each interval whose rate
     * (distance difference / 1000 divided by time difference / 3600) is under 2.5 becomes a
     * [start, end] pair of timestamps. With seconds and meters this rate is km/h: 10 units over 20
     * seconds gives 0.01 / 0.00556 = 1.8, which is a stop. Fewer than two samples write nothing,
     * and the first sample only seeds the previous values.
     */
    private void addDistanceArray() throws JSONException
    {
        if (am.track2.getByType(LineGraph.TYPE_TOTAL_DISTANCE) != null) {

            JSONArray ja = new JSONArray();
            JSONArray stops = new JSONArray();

            double [] vals = am.track2.getByType(LineGraph.TYPE_TOTAL_DISTANCE);
            int size = vals.length;

            if (size < 2) {
                return;
            }

            double prevTime = offsets[0];
            double prevVal = vals[0];

            for (int i = 1; i < size; ++i) {
                double time = offsets[i];
                double val = vals[i];

                // check speed
                double speed = (val - prevVal) / 1000.0 / ((time - prevTime) / 3600.0);
                if (speed < 2.5) {
                    JSONArray stop = new JSONArray();

                    // The stop runs from the previous sample time to this one, each turned from
                    // offset seconds into absolute milliseconds.
                    stop.put(getDateAsIso((long)(am.beginTimeLong + prefs.timeOffset * 60 * 60 * 1000 + prevTime * 1000.0)));
                    stop.put(getDateAsIso((long)(am.beginTimeLong + prefs.timeOffset * 60 * 60 * 1000 + time * 1000.0)));
                    stops.put(stop);
                }

                ja.put(time);
                ja.put(val);

                prevTime = time;
                prevVal = val;
            }

            jo.put("distance", ja);

            if (stops.length() != 0) {
                jo.put("timer_stops", stops);
            }
        }
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // AsyncTask calls this on the main thread after doInBackground finishes, so the listener
        // may touch UI state.
        listener.onComplete(bytes);

        super.onPostExecute(result);
    }

    /**
     * Writes location as alternating entries of a time offset and a [lat, lon] array; points whose
     * latitude is 0 or Double.MIN_VALUE are dropped, while longitude is not checked.
     */
    private void addLocationArray() throws JSONException
    {
        if (am.track2.getByType(LineGraph.TYPE_LAT) != null) {

            double [] lats = am.track2.getByType(LineGraph.TYPE_LAT);
            double [] lons = am.track2.getByType(LineGraph.TYPE_LON);

            JSONArray ja = new JSONArray();

            int size = lats.length;

            for (int i = 0; i < size; ++i) {
                double time = offsets[i];
                double lat = lats[i];
                double lon = lons[i];

                if (lat == 0 || lat == Double.MIN_VALUE) {
                    continue;
                }

                ja.put(time);

                JSONArray vls = new JSONArray();
                vls.put(lat);
                vls.put(lon);

                ja.put(vls);
            }

            jo.put("location", ja);
        }
    }

    /**
     * Writes one series under key as a flat array of alternating time offset and value, skipping
     * samples equal to 0 or Double.MIN_VALUE. For example, offsets [0,1,2] with values [100,0,102]
     * give [0,100,2,102]. A series that is absent leaves the key unset.
     */
    private void addArray(String key, int type) throws JSONException
    {
        if (am.track2.getByType(type) != null) {

            JSONArray ja = new JSONArray();

            double [] vals = am.track2.getByType(type);
            int size = vals.length;

            for (int i = 0; i < size; ++i) {
                double time = offsets[i];
                double val = vals[i];

                if (val == 0 || val == Double.MIN_VALUE) {
                    continue;
                }

                ja.put(time);
                ja.put(val);
            }

            jo.put(key, ja);
        }
    }

    /**
     * Builds one numbered lap object for each entry in am.laps, using the same unit scaling as the
     * summary figures; duration and clock_duration both take the lap's totalTime. The laps key is
     * added only when the list is non-empty.
     */
    private void addLaps() throws JSONException
    {
        JSONArray laps = new JSONArray();

        for (int i = 0; i < am.laps.size(); ++i) {
            LapModel lm = am.laps.get(i);

            JSONObject jo = new JSONObject();

            jo.put("start_time", getDateAsIso(lm.startTime + prefs.timeOffset * 60 * 60 * 1000));
            jo.put("type", lm.active ? "active" : "rest");
            add(jo, "number", i + 1);
            add(jo, "distance", lm.distance);
            add(jo, "duration", lm.totalTime);
            add(jo, "clock_duration", lm.totalTime);
            add(jo, "calories", lm.calories, 4.1841);
            add(jo, "avg_speed", lm.avgSpeed, 1 / 3.6);
            add(jo, "max_speed", lm.maxSpeed, 1 / 3.6);
            add(jo, "avg_heartrate", lm.avgHeartRate);
            add(jo, "max_heartrate", lm.maxHeartRate);

            laps.put(jo);
        }

        if (am.laps.size() != 0) {
            this.jo.put("laps", laps);
        }
    }

    /**
     * Adds value to the top-level document unless it is Double.MIN_VALUE, which marks an unknown
     * figure; the other overloads scale the value, write to a given object instead, or both.
     */
    private void add(String key, double value) throws JSONException
    {
        if (value != Double.MIN_VALUE) {
            jo.put(key, value);
        }
    }

    private void add(String key, double value, double multiplier) throws JSONException
    {
        if (value != Double.MIN_VALUE) {
            jo.put(key, value * multiplier);
        }
    }

    private void add(JSONObject obj, String key, double value) throws JSONException
    {
        if (value != Double.MIN_VALUE) {
            obj.put(key, value);
        }
    }

    private void add(JSONObject obj, String key, double value, double multiplier) throws JSONException
    {
        if (value != Double.MIN_VALUE) {
            obj.put(key, value * multiplier);
        }
    }

    /**
     * Formats epoch milliseconds as UTC with a literal Z suffix, so 0 becomes
     * 1970-01-01T00:00:00Z; each call makes a new formatter.
     */
    private String getDateAsIso(long date)
    {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(tz);
        return df.format(new Date(date));
    }
}

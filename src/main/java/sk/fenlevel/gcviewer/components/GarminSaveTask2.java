/*
 * Downloads an activity's laps and per-sample details for the account in am.accountId, builds a
 * TrackModel and stores both. A TCX document is first parsed into am by TCXHandler2. Then a JSON
 * details response is parsed with Gson, each measurement is registered as a track type with a unit
 * multiplier, and the values are filled sample by sample; pace is computed from speed when it is
 * missing. saveTrack writes the track gzip-compressed, and setActivityTrack is called only when
 * that write succeeds. onPostExecute shows an error toast if nothing was saved, then notifies the
 * listener.
 */
package sk.fenlevel.gcviewer.components;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.ParseGarminDetails;
import sk.fenlevel.gcviewer.models.ParseGarminMeasurements;
import sk.fenlevel.gcviewer.models.TrackModel;
import sk.fenlevel.gcviewer.services.GarminConnectApi;
import sk.fenlevel.gcviewer.views.LineGraph;

public class GarminSaveTask2 extends AsyncTask<Void, Void, Void> {
    private final ActivityModel am;
    private final ITaskListener listener;
    private final Context ctx;
    /**
     * Set on the worker thread and read in onPostExecute; AsyncTask makes the background result
     * visible to the UI thread.
     */
    private boolean trackSaved = false;

    public GarminSaveTask2(ActivityModel am, ITaskListener listener, Context ctx) {
        this.am = am;
        this.listener = listener;
        this.ctx = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DB database = DB.initialize(ctx.getApplicationContext());
        try {
            // Math.abs means a negative accountId selects the same user component as its positive
            // value.
            GarminConnectApi api = GCViewerApp.getInstance().getUserComponent(Math.abs(am.accountId)).getGarminConnect();
            //get tcx laps
            String resp = api.get("https://connect.garmin.com/proxy/activity-service-1.2/tcx/activity/" + am.id);

            // A null TCX response only skips lap parsing; the details request below still runs.
            if (resp != null) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // do not resolve external entities from the downloaded document
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {}
                xr.setContentHandler(new TCXHandler2(am));
                xr.parse(new InputSource(new StringReader(resp)));
            }

            resp = api.get("https://connect.garmin.com/proxy/activity-service/activity/" + am.id + "/details?maxChartSize=10000&maxPolylineSize=10000");
            TrackModel track = new TrackModel();
            try {
                Gson gson = new Gson();
                ParseGarminDetails details = gson.fromJson(resp, ParseGarminDetails.class);

                // Stays -1 unless a computed pace type is added.
                int computedPaceIndex = -1;
                if (details != null) {

                    int measurementCount = details.measurementCount;
                    int metricsCount = details.metricsCount;

                    boolean isFahrenheit = false;
                    // Types are registered in measurement order, and the value loop below passes
                    // that same position j as the first argument of addValue.
                    for (int i = 0; i < measurementCount; i++) {
                        //type, index, multiplier
                        ParseGarminMeasurements meas = details.measurements.get(i);
                        track.addType(getType(meas.key), meas.index, getMultiplier(meas.unit.key));
                        // One Fahrenheit measurement flags the whole track for processTemperature,
                        // while getMultiplier gives it a factor of 1.
                        if (meas.unit.key.equals("fahrenheit"))
                            isFahrenheit = true;
                    }

                    // Pace is computed only when speed exists and pace does not, and it is
                    // registered before preProcessTypes(metricsCount) runs.
                    if (track.hasType(LineGraph.TYPE_SPEED) && !track.hasType(LineGraph.TYPE_PACE)) {
                        computedPaceIndex  = track.addComputedType(LineGraph.TYPE_PACE, 1.0);
                    }

                    track.preProcessTypes(metricsCount);

                    // Each metrics entry is one sample with values in measurement order. A null
                    // value throws NullPointerException on unboxing, and catching it skips just
                    // that cell.
                    for (int i = 0; i < metricsCount; i++) {
                        List<Float> arr = details.metrics.get(i).metrics;
                        for (int j = 0; j < measurementCount; j++) {
                            try {
                                track.addValue(j, i, arr.get(j).floatValue());
                            } catch (NullPointerException e) {}
                        }
                    }

                    if (track.hasType(LineGraph.TYPE_TEMPERATURE))
                        track.processTemperature(isFahrenheit);

                    // Fills pace as 60 / speed, so a speed of 12 gives 60 / 12 = 5; a speed of 0
                    // stores 0 instead of dividing.
                    if (computedPaceIndex != -1) {
                        double [] vals = track.getByType(LineGraph.TYPE_SPEED);
                        for (int i = 0; i < vals.length; i++) {
                            if (vals[i] == 0)
                                track.addValue(computedPaceIndex, i, vals[i]);
                            else
                                track.addValue(computedPaceIndex, i, 60 / vals[i]);
                        }
                    }
                }

                // Runs even when details is null, in which case am gets an empty track and addLaps
                // is still called.
                am.track2 = track;
                database.addLaps(am);

                // The && skips saveTrack when the details could not be parsed, so trackSaved stays
                // false.
                trackSaved = details != null && saveTrack(am, ctx, null);
                if (trackSaved) {
                    am.hasTrackLoaded = true;
                    // hasTrack needs both latitude and longitude types.
                    am.hasTrack = track.hasType(LineGraph.TYPE_LAT) && track.hasType(LineGraph.TYPE_LON);
                    database.setActivityTrack(am);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Serializes am.track2 with writeToFile, gzips it in memory and writes it to the app's
     * external files directory as prefix + id + ".track2". For example, prefix "x" and id 123 give
     * "x123.track2", and a null prefix gives "123.track2". It returns true only after the file
     * write finishes, and false on any IOException.
     */
    public static boolean saveTrack(ActivityModel am, Context ctx, String prefix) {
        boolean saved = false;
        if (prefix == null)
            prefix = "";

        TrackModel track = am.track2;
        ByteBuffer bb = track.writeToFile();
        // array() returns the buffer's whole backing array, so all of it is compressed whatever
        // the position or limit.
        byte[] bytes = bb.array();

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
            // Closing zos in finally writes the gzip trailer, so toByteArray must come after the
            // close or the data would be truncated.
            GZIPOutputStream zos = new GZIPOutputStream(baos);
            try {
                zos.write(bytes);
            } finally {
                zos.close();
            }
            baos.close();
            bytes = baos.toByteArray();


            File file = new File(ctx.getExternalFilesDir(null), prefix + am.id + ".track2");
            try {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(bytes);
                bos.flush();
                bos.close();

                saved = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * Maps a measurement key to a LineGraph type. The run, bike and swim cadence keys all map to
     * TYPE_CADENCE, and an unknown key returns -1, which is still passed to addType.
     */
    public static int getType(String str) {
        switch (str) {
            case "directElevation" : return LineGraph.TYPE_ELEVATION;
            case "directHeartRate" : return LineGraph.TYPE_HEART_RATE;
            case "directHeartRateZone" : return LineGraph.TYPE_HEART_RATE_ZONE;
            case "directHeartRatePercentMax" : return LineGraph.TYPE_HEART_RATE_PERCENT_MAX;
            case "directFractionalCadence" : return LineGraph.TYPE_FRACTIONAL_CADENCE;
            case "directDoubleCadence" : return LineGraph.TYPE_DOUBLE_CADENCE;
            case "sumElapsedDuration" : return LineGraph.TYPE_TOTAL_DURATION;
            case "sumDistance" : return LineGraph.TYPE_TOTAL_DISTANCE;
            case "directLatitude" : return LineGraph.TYPE_LAT;
            case "directLongitude" : return LineGraph.TYPE_LON;
            case "directGroundContactTime" : return LineGraph.TYPE_GROUND_CONTACT_TIME;
            case "directVerticalOscillation" : return LineGraph.TYPE_VERTICAL_OSCILLATION;
            case "directSpeed" : return LineGraph.TYPE_SPEED;
            case "directRunCadence" : return LineGraph.TYPE_CADENCE;
            case "directBikeCadence" : return LineGraph.TYPE_CADENCE;
            case "directSwimCadence" : return LineGraph.TYPE_CADENCE;
            case "directPace" : return LineGraph.TYPE_PACE;
            case "directPower" : return LineGraph.TYPE_POWER;
            case "sumMovingDuration" : return LineGraph.TYPE_MOVING_DURATION;
            case "directPowerZone" : return LineGraph.TYPE_POWER_ZONE;
            case "directAirTemperature" : return LineGraph.TYPE_TEMPERATURE;
            default: return -1;
        }
    }

    /**
     * Gives the factor that goes to addType for a unit key, for example "foot" → 0.3048,
     * "kilometer" → 1000 and "mps" → 3.6. Any other unit, such as "fahrenheit", gets 1.
     */
    private double getMultiplier(String unit) {
        return unit.equals("foot") ? 0.3048 :
                (unit.equals("kilometer") ? 1000 :
                        (unit.equals("mile") ? 1609.344 :
                                (unit.equals("minpermile") ? 0.6213711928 :
                                        (unit.equals("mph") ? 1.609344 :
                                                (unit.equals("mps") ? 3.6 : 1)))));
    }

    @Override
    protected void onPostExecute(Void result) {
        // A cancelled task neither shows the toast nor notifies the listener. Otherwise the
        // listener is called even when the save failed.
        if (!isCancelled()) {

            if (!trackSaved)
                Toast.makeText(ctx, R.string.erro_errorDownloadingTrackData, Toast.LENGTH_LONG).show();

            listener.onTaskComplete(this);
            super.onPostExecute(result);
        }
    }
}

/*
 * Downloads one TrainingPeaks workout in the background and stores its details. It looks up the
 * account, posts the account name, password, workout id and the account's extra field to the
 * TrainingPeaks web service, and keeps the response text, which the activity handler parses into
 * am. The track is then saved, and laps and activity fields are written to the database whether or
 * not that save succeeded. On the main thread, an error toast shows unless the track loaded, and
 * the listener is notified; a cancelled task does neither.
 */
package sk.fenlevel.gcviewer.components;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.services.BaseTrainingPeaksService;
import sk.fenlevel.gcviewer.views.LineGraph;

public class TrainingPeaksSaveTask extends AsyncTask<Void, Void, Void> {
    /**
     * Becomes true only when saveTrack reports success; any exception before that leaves it false.
     */
    private boolean loaded = false;
    private final ActivityModel am;
    private final ITaskListener listener;
    private final Context ctx;
    private String lastResponse;

    public TrainingPeaksSaveTask(ActivityModel am, ITaskListener listener, Context ctx) {
        this.am = am;
        this.listener = listener;
        this.ctx = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DB database = DB.initialize(ctx.getApplicationContext());
        try {
            // db query
            AccountModel account = database.getAccount(Math.abs(am.accountId));

            RequestParams rp = new RequestParams();
            rp.put("username", account.name);
            rp.put("password", account.password);
            rp.put("workoutIds", Long.toString(am.id));
            rp.put("personId", account.extra);

            // The callback stores the body in lastResponse, which the parse below reads. If it is
            // still null there, the StringReader constructor throws NullPointerException and the
            // catch ends the work.
            BaseTrainingPeaksService.syncClient.post("https://www.trainingpeaks.com/tpwebservices/service.asmx/GetExtendedWorkoutsForAccessibleAthlete", rp, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    lastResponse = responseBody;
                    super.onSuccess(statusCode, headers, responseBody);
                }
            });
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // don't resolve external entities from the response
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xr.setContentHandler(new TrainingPeaksActivityHandler(am));
            xr.parse(new InputSource(new StringReader(lastResponse)));

            // Saves track2, which endDocument of the handler has just built.
            loaded = GarminSaveTask2.saveTrack(am, ctx, null);
            if (loaded) {
                am.hasTrackLoaded = true;
                // Counts as a map track only when both latitude and longitude columns exist.
                am.hasTrack = am.track2.hasType(LineGraph.TYPE_LAT) && am.track2.hasType(LineGraph.TYPE_LON);
                database.setActivityTrack(am);
            }

            database.addLaps(am);
            database.updateActivity(am);
        } catch (Exception ex) {
            // Errors are only printed; the task still completes, and onPostExecute reports the
            // failure through loaded.
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (!isCancelled()) {
            if (!loaded)
                Toast.makeText(ctx, R.string.erro_errorDownloadingTrackData, Toast.LENGTH_LONG).show();

            listener.onTaskComplete(this);
            super.onPostExecute(aVoid);
        }
    }
}

/*
 * Uploads a file to Garmin Connect for one account in the background and reports success to a
 * listener on the main thread. Success is judged from the response text alone, and any exception
 * counts as failure.
 */
package sk.fenlevel.gcviewer.components;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import sk.fenlevel.gcviewer.services.GarminConnectApi;

public class UploadToGarminTask extends AsyncTask<Void, Void, Void> {
    private File file;
    private long account_id;
    private Context context;
    private boolean isOK = false;
    private UploadToGarminListener listener;

    public interface UploadToGarminListener {
        void onComplete(boolean result);
    }

    public UploadToGarminTask(File file, long account_id, Context context, UploadToGarminListener listener) {
        this.file = file;
        this.account_id = account_id;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            GarminConnectApi api = GCViewerApp.getInstance().getUserComponent(account_id).getGarminConnect();
            // Success needs exactly three pieces around "uploadId" with a middle piece of at least
            // four characters; split drops trailing empty pieces.
            String[] parts = api.upload(file).split("uploadId");
            if (parts.length == 3) {
                if (parts[1].length() >= 4)
                    isOK = true;
            }
        } catch (Exception ex) {
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Receives false for every failure, whether a thrown exception or an unexpected response.
        listener.onComplete(isOK);
        super.onPostExecute(aVoid);
    }
}

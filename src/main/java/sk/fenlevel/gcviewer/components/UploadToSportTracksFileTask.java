/*
 * A background task whose work step does nothing and returns null.
 */
package sk.fenlevel.gcviewer.components;

import android.os.AsyncTask;

public class UploadToSportTracksFileTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}

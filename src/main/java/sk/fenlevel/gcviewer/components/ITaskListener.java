package sk.fenlevel.gcviewer.components;

import android.os.AsyncTask;

/**
 * Callback for AsyncTask progress and completion; BaseDetailFragmentActivity checks the task's
 * class to decide what to do.
 */
public interface ITaskListener {

    void onTaskProgress(AsyncTask task);

    void onTaskComplete(AsyncTask task);

}

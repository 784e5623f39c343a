/*
 * Starts an AsyncTask on AsyncTask's shared thread-pool executor instead of the serial default one
 * and hands the same task back.
 */
package sk.fenlevel.gcviewer.utils;

import android.os.AsyncTask;

public class TaskUtils {

	public static <T extends AsyncTask<Void, ?, ?>> T startTask(T task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}
}

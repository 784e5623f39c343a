/*
 * Drives an activity detail screen. On create it restores the account type, activity id, prefs and
 * extra, then starts a background load. TCX accounts go straight to a TrackLoadTask built on an
 * ActivityModel that carries only extra. Other accounts run LoadTask, which reads the activity and
 * then chains a TrackLoadTask or SwimLoadTask. Each finished task reports to onTaskComplete, which
 * stores the activity and calls the onActivityLoaded and onTrackLoaded hooks that subclasses
 * override.
 */
package sk.fenlevel.gcviewer.components;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class BaseDetailFragmentActivity extends BaseFragmentActivity implements ITaskListener,
        IPrefsProvider, IAccountProvider {
    protected PrefsModel prefs;

    protected int accountType;
    protected long activityId;
    private AsyncTask loadTask;
    private String extra;

    private ActivityModel am;

    /**
     * Parallel lists filled only by add: entry i of graphTypes is the display name for the track
     * type stored at entry i of graphIDs.
     */
    protected ArrayList<String> graphTypes = new ArrayList<>();
    protected ArrayList<Integer> graphIDs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh launch, so values come from the intent; otherwise they come
        // from the state written in onSaveInstanceState.
        if (savedInstanceState == null) {
            accountType = getIntent().getExtras().getInt("type");
            activityId = getIntent().getExtras().getLong("_id");
            prefs = (PrefsModel) getIntent().getExtras().getSerializable("prefs");
        } else {
            Log.d("recreate", "activity on create");
            activityId = savedInstanceState.getLong("_id");
            prefs = (PrefsModel) savedInstanceState.getSerializable("prefs");
            accountType = savedInstanceState.getInt("type");
        }

        // Falls back to the default shared preferences when neither source carried prefs.
        if (prefs == null)
            prefs = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this));


        if (accountType == AccountModel.TYPE_TCX) {
            // extra is read only for TCX accounts, and onSaveInstanceState saves it so a recreated
            // activity can load the same track again.
            extra = savedInstanceState == null ? getIntent().getExtras().getString("extra") : savedInstanceState.getString("extra");

            am = new ActivityModel();
            am.extra = extra;

            loadTask = TaskUtils.startTask(new TrackLoadTask(accountType, am, this, this, extra));
        } else {
            loadTask = TaskUtils.startTask(new LoadTask());
        }
    }

    @Override
    protected void onDestroy() {
        // LoadTask replaces loadTask when it chains, so this cancels whichever task was started
        // last; cancel(false) does not interrupt the worker thread.
        loadTask.cancel(false);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("_id", activityId);
        outState.putInt("type", accountType);
        outState.putSerializable("prefs", prefs);
        outState.putString("extra", extra);
    }

    public void fillActionBar(ActivityModel am) {
        ActionBar ab = getSupportActionBar();
        ab.setTitle(am.name);
    }

    @Override
    public void onTaskProgress(AsyncTask task) {

    }

    @Override
    public void onTaskComplete(AsyncTask task) {
        // Classes are compared exactly. For TCX accounts no LoadTask ran, so onActivityLoaded is
        // fired here before onTrackLoaded. The swim branch reuses the am that LoadTask already
        // stored.
        if (task.getClass().equals(TrackLoadTask.class)) {
            am = ((TrackLoadTask)task).getActivity();
            if (accountType == AccountModel.TYPE_TCX) {
                onActivityLoaded(am);
            }
            onTrackLoaded(am);
        } else if (task.getClass().equals(SwimLoadTask.class)) {
            onTrackLoaded(am);
        }
    }

    protected void onTrackLoaded(ActivityModel activity) {

    }

    protected void onActivityLoaded(ActivityModel am) {

    }

    /**
     * Registers a graph only when am.track2 has that type, so call it after the track has loaded.
     * For example, a track without heart rate ignores add(name, TYPE_HEART_RATE), and hasGraphs
     * stays false if nothing matched.
     */
    protected void add(String name, int type) {
        if (am.track2.hasType(type)) {
            graphTypes.add(name);
            graphIDs.add(type);
        }
    }

    protected boolean hasGraphs() {
        return graphTypes.size() != 0;
    }

    @Override
    public PrefsModel getPrefs() {
        return prefs;
    }

    @Override
    public long getAccountId() {
        // Returns 0 until a load task has set am.
        return am != null ? am.accountId : 0;
    }

    @Override
    public int getAccountType() {
        return accountType;
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {

        ActivityModel activity;

        @Override
        protected Void doInBackground(Void... params) {
            DB database = DB.initialize(getApplicationContext());
            activity = database.getActivity(activityId, prefs);
            // Laps are filled only for non-swim activities whose track is loaded, swim activities
            // get fillSwim instead, and fillZones runs in every case.
            if (!activity.isSwim && activity.hasTrackLoaded)
                database.fillLaps(activity);
            else if (activity.isSwim)
                database.fillSwim(activity);
            database.fillZones(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cancelled load closes the screen unless it is already finishing.
            if (isCancelled()) {
                if (!isFinishing())
                    finish();
            } else {
                am = activity;

                onActivityLoaded(am);

                if (!am.isSwim) {
                    // Stores the chained task in loadTask so onDestroy cancels it too. Non-swim
                    // activities load their track and swim activities load their swim data.
                    loadTask = TaskUtils.startTask(new TrackLoadTask(accountType, activity, BaseDetailFragmentActivity.this, BaseDetailFragmentActivity.this, extra));
                } else {
                    loadTask = TaskUtils.startTask(new SwimLoadTask(activity, BaseDetailFragmentActivity.this, BaseDetailFragmentActivity.this));
                }

                super.onPostExecute(result);
            }
        }

    }
}

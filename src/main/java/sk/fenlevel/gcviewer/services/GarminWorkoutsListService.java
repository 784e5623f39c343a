/*
 * Downloads the account's workout list from Garmin Connect and stores each entry as a manual
 * workout for that account, replacing the manual workouts saved before. No per-item progress
 * broadcast is sent. A single completion broadcast goes out at the end, even when the request or
 * parsing fails.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.models.WorkoutModel;

public class GarminWorkoutsListService extends BaseGarminService
{
    public static final String BROADCAST_WORKOUTS_PROGRESS = "workoutsProgress";

    private long accountId;

    public GarminWorkoutsListService()
    {
        super("GarminWorkoutsListService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        super.onHandleIntent(intent);
        accountId = intent.getExtras().getLong("accountId");
        DB db = DB.initialize(getApplicationContext());
        db.getAccount(accountId);
        GarminConnectApi api;
        
        ArrayList<WorkoutModel> workouts = new ArrayList<>();
        try{
            api = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();
            String response = api.get("https://connect.garmin.com/proxy/workout-service-1.0/json/workouts");

            try{
                JSONObject json = new JSONObject(response);
                // The list sits two levels deep, under a wrapper object keyed by the full JSON
                // class name.
                JSONArray acts = json.getJSONObject("com.garmin.connect.workout.json.UserWorkoutsJson").getJSONArray("userWorkouts");

                int num = acts.length();
                // Old manual workouts are removed before the loop and new ones are saved one by
                // one. A JSONException partway through therefore leaves only the entries stored up
                // to that point.
                db.deleteWorkouts(accountId, WorkoutModel.TYPE_MANUAL); //TODO SPORT
                for(int i = 0; i < num; i++) {
                    JSONObject jo = acts.getJSONObject(i);
                    WorkoutModel wom = WorkoutModel.fromGarminJSON(jo);
                    wom.accountId = accountId;
                    // Every downloaded workout is tagged manual, the same type deleted above, so
                    // the next run replaces all of them.
                    wom.type = WorkoutModel.TYPE_MANUAL; //TODO SPORT
                    workouts.add(wom);
                    db.addWorkout(wom);
                }
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
        Intent progressUpdateIntent = new Intent(BROADCAST_WORKOUTS_PROGRESS);
        progressUpdateIntent.putExtra("type", INTENT_TYPE_COMPLETE);
        sendBroadcast(progressUpdateIntent);

        stopSelf();
    }
}

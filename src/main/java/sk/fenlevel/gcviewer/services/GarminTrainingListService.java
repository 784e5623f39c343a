/*
 * Downloads the account's training plans from Garmin Connect, fetches each plan's task list, dates
 * every step relative to the plan start, and replaces the stored trainings for that account. The
 * account id comes from the intent extras and is copied onto every plan and step. A progress
 * broadcast follows each plan. A completion broadcast is sent whether or not the download or
 * parsing succeeded, so listeners always hear the end.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.models.TrainingModel;
import sk.fenlevel.gcviewer.models.TrainingStepModel;

public class GarminTrainingListService extends BaseGarminService
{
    public static final String BROADCAST_TRAININGS_PROGRESS = "trainingsProgress";

    private long accountId;

    public GarminTrainingListService()
    {
        super("GarminTrainingListService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        accountId = intent.getExtras().getLong("accountId");
        DB db = DB.initialize(getApplicationContext());
        db.getAccount(accountId);

        GarminConnectApi api;

        ArrayList<TrainingModel> trainings = new ArrayList<>();
        try{
            api = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();
            String response = api.get("https://connect.garmin.com/proxy/trainingplan-service/trainingplan/plans?start=1&limit=100");
            try{
                JSONObject json = new JSONObject(response);
                JSONArray acts = json.getJSONArray("trainingPlanList");

                int num = acts.length();
                Intent progressUpdateIntent;
                for(int i = 0; i < num; i++){
                    JSONObject jo = acts.getJSONObject(i);
                    TrainingModel tm = TrainingModel.fromGarminJSON(jo);
                    tm.accountId = accountId;
                    // Each plan costs one extra request: its tasks are looked up by the id parsed
                    // from the plan list entry.
                    response = api.get("https://connect.garmin.com/proxy/trainingplan-service/trainingplan/tasks/"+tm.id+"?rand=213");
                    JSONArray jarr = new JSONArray(response);
                    DateTime dt = new DateTime(tm.startDate);

                    tm.items.addAll(TrainingStepModel.fromGarminJSON(jarr));

                    int itemsSize = tm.items.size();
                    for(int j = 0; j < itemsSize; j++){
                        TrainingStepModel tim = tm.items.get(j);
                        // Steps are linked by the plan's parentPlanId, not by the tm.id used in
                        // the request above.
                        tim.trainingId = tm.parentPlanId;
                        tim.accountId = tm.accountId;
                        // Weeks and days count from 1, hence the minus ones: weekId 2 and
                        // dayOfWeek 3 give the start date plus one week plus two days, in epoch
                        // millis.
                        tim.date = dt.plusWeeks(tim.weekId - 1).plusDays(tim.dayOfWeek - 1).getMillis();
                    }

                    trainings.add(tm);

                    progressUpdateIntent = new Intent(BROADCAST_TRAININGS_PROGRESS);
                    progressUpdateIntent.putExtra("type", INTENT_TYPE_PROGRESS);
                    sendBroadcast(progressUpdateIntent);
                }
                // Stored trainings are replaced only after every plan was handled. An exception in
                // any plan or request skips both calls, so the earlier data stays.
                db.deleteTrainings(accountId);
                db.addTrainings(trainings);
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
        catch(Exception ee){
            ee.printStackTrace();
        }

        // This is outside both try blocks, so completion is announced even after a failure.
        Intent progressUpdateIntent = new Intent(BROADCAST_TRAININGS_PROGRESS);
        progressUpdateIntent.putExtra("type", INTENT_TYPE_COMPLETE);
        sendBroadcast(progressUpdateIntent);

        stopSelf();
        super.onHandleIntent(intent);
    }
}

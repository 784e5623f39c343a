/*
 * Refreshes the stored goals of one status for the account in the extras. The type extra, active
 * or past, is sent as the status filter. After a start broadcast the goals are fetched and the
 * stored set of that kind is cleared and refilled. Completion is broadcast even when the fetch
 * failed.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.models.GoalModel;

public class GarminGoalsListService extends BaseGarminService {

    public final static String TYPE_ACTIVE = "active";
    public final static String TYPE_PAST = "past";
    public static final String BROADCAST_GOALS_PROGRESS = "goalsProgress";
    private long accountId;

    public GarminGoalsListService() {
        super("GarminGoalsListService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Used both as the query value and to choose which stored goals are cleared.
        String type = intent.getExtras().getString("type");

        Intent localIntent = new Intent(this.BROADCAST_GOALS_PROGRESS);
        localIntent.putExtra("type", INTENT_TYPE_START);
        this.sendBroadcast(localIntent);

        this.accountId = intent.getExtras().getLong("accountId");
        DB db = DB.initialize(this.getApplicationContext());

        try {
            GarminConnectApi connect = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();
            String url = "https://connect.garmin.com/proxy/goal-service-1.1/json/goals/?status=" + type;
            String resp = connect.get(url);

            try {
                JSONObject actsRoot = new JSONObject(resp);
                JSONArray acts = actsRoot.getJSONObject("goalsWrapper").getJSONArray("goals");
                int size = acts.length();

                // The flag is true only for active, so past or any other type clears the
                // non-active goals. This runs only after the array was found, so a failed fetch
                // keeps the existing rows.
                db.clearAllGoals(type.equals(this.TYPE_ACTIVE), accountId);

                for (int i = 0; i < size; i++) {
                    JSONObject obj = acts.getJSONObject(i);
                    GoalModel gm = GoalModel.fromJSON(obj);
                    gm.accountId = accountId;
                    db.addGoal(gm);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        localIntent = new Intent(BROADCAST_GOALS_PROGRESS);
        localIntent.putExtra("type", INTENT_TYPE_COMPLETE);
        sendBroadcast(localIntent);
        stopSelf();
    }
}

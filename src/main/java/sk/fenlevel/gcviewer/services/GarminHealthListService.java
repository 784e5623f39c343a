/*
 * Replaces the stored health history of the account in the extras. After a start broadcast it
 * fetches the history and walks down to the samples of the first component. It then clears the
 * stored entries and stores one HealthModel per sample, built from that sample's measurements
 * array, and broadcasts completion whatever the outcome.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.models.HealthModel;

public class GarminHealthListService extends BaseGarminService {
    public static final String BROADCAST_HEALTH_PROGRESS = "healthProgress";
    private long accountId;

    public GarminHealthListService() {
        super("GarminHealthListService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent localIntent = new Intent(BROADCAST_HEALTH_PROGRESS);
        localIntent.putExtra("type", INTENT_TYPE_START);
        this.sendBroadcast(localIntent);

        this.accountId = intent.getExtras().getLong("accountId");
        DB db = DB.initialize(this.getApplicationContext());

        try {

            String url = "https://connect.garmin.com/proxy/user-service-1.0/json/healthHistory";
            GarminConnectApi connect = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();
            String resp = connect.get(url);

            try {
                JSONObject actsRoot = new JSONObject(resp);
                // A reply missing any level of this path throws JSONException before the clear
                // below, so the existing rows remain.
                JSONArray acts = actsRoot.getJSONObject("com.garmin.developer.schemas.axm.AxmAxm").getJSONArray("components").getJSONObject(0).getJSONObject("healthHistory").getJSONArray("samples");
                int size = acts.length();

                db.clearAllHealth(accountId);

                JSONArray item;
                for (int i = 0; i < size; i++) {
                    // Each sample contributes its measurements array, not the sample object
                    // itself.
                    item = acts.getJSONObject(i).getJSONArray("measurements");
                    HealthModel hm = HealthModel.fromJSON(item);
                    hm.accountId = accountId;
                    db.addHealth(hm);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Completion is broadcast even after a failure, with no error type.
        localIntent = new Intent(BROADCAST_HEALTH_PROGRESS);
        localIntent.putExtra("type", INTENT_TYPE_COMPLETE);
        sendBroadcast(localIntent);
        stopSelf();
        super.onHandleIntent(intent);
    }
}

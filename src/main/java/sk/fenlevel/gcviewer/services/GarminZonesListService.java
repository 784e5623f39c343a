/*
 * Reads the user profile from Garmin Connect and stores its heart-rate and power zones for the
 * account, for the all, cycling and running categories. The stored zones are cleared once the
 * profile object parses. Then addZone reads each of six type and category pairs and writes one row
 * per zone. No broadcast is sent; the service just stops when done.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.models.ZoneModel;
import sk.fenlevel.gcviewer.views.LineGraph;

public class GarminZonesListService extends BaseGarminService
{
    private long accountId;

    public GarminZonesListService()
    {
        super("GarminZonesListService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        accountId = intent.getExtras().getLong("accountId");
        DB db = DB.initialize(getApplicationContext());
        db.getAccount(accountId);
        GarminConnectApi api;
        
        try{
            api = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();
            String response = api.get("https://connect.garmin.com/proxy/user-service-1.0/json/user");

            try{
                JSONObject json = new JSONObject(response).getJSONObject("userProfile");

                // Deleting happens only after the profile parsed, so a failed request or malformed
                // response keeps the earlier zones.
                db.deleteZones(accountId);
                addZone(db, json, "heartRateZones", "all", LineGraph.TYPE_HEART_RATE);
                addZone(db, json, "heartRateZones", "cycling", LineGraph.TYPE_HEART_RATE);
                addZone(db, json, "heartRateZones", "running", LineGraph.TYPE_HEART_RATE);
                addZone(db, json, "powerZones", "all", LineGraph.TYPE_POWER);
                addZone(db, json, "powerZones", "cycling", LineGraph.TYPE_POWER);
                addZone(db, json, "powerZones", "running", LineGraph.TYPE_POWER);

            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
        catch(Exception ee){
            ee.printStackTrace();
        }

        stopSelf();
        super.onHandleIntent(intent);
    }

    /**
     * Reads json[type][category].zones and stores each entry with its number as position, plus its
     * floor and ceiling; accountId must already be set by onHandleIntent. Its own catch means a
     * missing category or malformed zone stops only this pair. Zones of the same pair already
     * added stay stored, and the remaining pairs still run.
     */
    private void addZone(DB db, JSONObject json, String type, String category, int idType){
        try {
            JSONArray ja = json.getJSONObject(type).getJSONObject(category).getJSONArray("zones");
            int size = ja.length();
            for(int i = 0; i < size; i++){
                JSONObject jo = ja.getJSONObject(i);
                ZoneModel zm = new ZoneModel();
                zm.accountId = accountId;
                zm.category = category;
                zm.type = idType;
                zm.pos = jo.getInt("number");
                zm.floor = jo.getInt("floor");
                zm.ceiling = jo.getInt("ceiling");
                db.addZone(zm);
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }
}

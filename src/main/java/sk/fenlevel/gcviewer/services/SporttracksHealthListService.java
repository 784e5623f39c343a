/*
 * Downloads the account's weight and body fat history from SportTracks and stores one health
 * record per day for that account. Entries of both series are merged by their parsed date in the
 * healths map through getHealth before anything is written, so a day with both values becomes one
 * record. Start and completion broadcasts bracket the work, and the completion one is sent even
 * after a failure.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

import com.loopj.android.http.TextHttpResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.models.HealthModel;

public class SporttracksHealthListService extends BaseSporttracksService
{
    public static final String BROADCAST_HEALTH_PROGRESS = "healthProgress";

    private long accountId;
    HashMap<Long, HealthModel> healths;
    private String lastResponse;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    public SporttracksHealthListService()
    {
        super("SporttracksHealthListService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        super.onHandleIntent(intent);
        Intent progressUpdateIntent = new Intent(BROADCAST_HEALTH_PROGRESS);
        progressUpdateIntent.putExtra("type", INTENT_TYPE_START);
        sendBroadcast(progressUpdateIntent);

        accountId = intent.getExtras().getLong("accountId");
        DB db = DB.initialize(getApplicationContext());
        // The account's password field holds the API token used by get.
        token = db.getAccount(accountId).password;

        try{
            get("metrics", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    lastResponse = responseBody;
                    super.onSuccess(statusCode, headers, responseBody);
                }
            });
            try{
                JSONObject json = new JSONObject(lastResponse);
                // Stored health data is cleared only after the top-level object parsed. A series
                // missing from the response is just skipped.
                db.clearAllHealth(accountId);
                healths = new HashMap<>();

                long date;
                HealthModel hm;
                if(json.has("weight")){
                    JSONArray acts = json.getJSONArray("weight");
                    int size = acts.length();
                    for(int i = 0; i < size; i++){
                        // Each entry is a pair: a yyyy-MM-dd date string at index 0 and the value
                        // at index 1.
                        JSONArray jo = acts.getJSONArray(i);
                        date = getDate(jo);
                        hm = getHealth(date);

                        hm.weight = jo.getDouble(1);
                    }
                }

                if(json.has("bodyFat")){
                    JSONArray acts = json.getJSONArray("bodyFat");
                    int size = acts.length();
                    for(int i = 0; i < size; i++){
                        JSONArray jo = acts.getJSONArray(i);
                        date = getDate(jo);
                        hm = getHealth(date);

                        // The fraction is scaled to a percentage, so 0.215 becomes 21.5.
                        hm.bodyFat = jo.getDouble(1) * 100;
                    }
                }

                // Each record is saved and then removed, so the map is empty when the loop ends.
                Iterator it = healths.entrySet().iterator();
                while(it.hasNext()){
                    Map.Entry<Long, HealthModel> health = (Map.Entry)it.next();
                    db.addHealth(health.getValue());

                    it.remove();
                }
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
        catch(Exception ee){
            ee.printStackTrace();
        }

        progressUpdateIntent = new Intent(BROADCAST_HEALTH_PROGRESS);
        progressUpdateIntent.putExtra("type", INTENT_TYPE_COMPLETE);
        sendBroadcast(progressUpdateIntent);

        stopSelf();
        stopSelf();
    }

    /**
     * Returns the record for that date, creating it with the account id on first use, so weight
     * and body fat for one day share an object. healths must be assigned before the first call.
     */
    private HealthModel getHealth(long date){
        HealthModel hm;

        if(!healths.containsKey(date)){
            hm = new HealthModel();
            hm.time = date;
            hm.accountId = accountId;
            healths.put(date, hm);
        }

        return healths.get(date);
    }

    /**
     * Parses index 0 with the yyyy-MM-dd formatter into millis at local midnight. A string that
     * does not parse yields 0, so all such entries merge into one record keyed 0. A missing index
     * 0 still throws JSONException.
     */
    private long getDate(JSONArray obj) throws JSONException{
        long date = 0;
        try{
            date = formatter.parse(obj.getString(0)).getTime();
        }
        catch(ParseException e){

        }

        return date;
    }
}

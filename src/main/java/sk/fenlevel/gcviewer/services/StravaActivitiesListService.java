/*
 * Syncs the account's Strava activities into the local database, either page by page or by
 * reloading one activity in place. The intent's type extra picks the mode: 1 loads one page, 2
 * replaces the activity given by the _id extra, and other values page until an empty page. Modes 1
 * and 3 also refresh activities already stored. Known courses and the stored and deleted activity
 * ids are loaded once before paging and updated as items are handled. Modes other than 2 send
 * start, per-page progress and completion broadcasts. Mode 2 ends with a reload broadcast that
 * carries the remote flag.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.CourseModel;
import sk.fenlevel.gcviewer.models.PrefsModel;

public class StravaActivitiesListService extends BaseStravaService
{
    public static final String BROADCAST_ACTIVITIES_PROGRESS = "activitiesProgress";
    public static final String BROADCAST_ACTIVITY_RELOAD = "activityReload";
    private long accountId;
    String lastResponse;
    private int type;

    public StravaActivitiesListService()
    {
        super("StravaActivitiesListService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        accountId = intent.getExtras().getLong("accountId");
        DB db = DB.initialize(getApplicationContext());
        AccountModel account = db.getAccount(accountId);
        type = intent.getExtras().getInt("type");
        boolean remote = intent.getExtras().getBoolean("remote", false);

        // The account's password field holds the API token used by get.
        token = account.password;
        ActivityModel origAm = null;
        long origAmID = 0;
        if(type != 2) {
            Intent progressUpdateIntent = new Intent(BROADCAST_ACTIVITIES_PROGRESS);
            progressUpdateIntent.putExtra("type", INTENT_TYPE_START);
            sendBroadcast(progressUpdateIntent);
        }

        boolean loadNext = true;
        // Strava pages are numbered from 1, and each request asks for 50 activities.
        int page = 1;
        ArrayList<CourseModel> crs = db.getCourses(accountId);
        HashMap<Long, CourseModel> courses = new HashMap<>();
        int sz = crs.size();
        for(int i = 0; i < sz; i++) {
            CourseModel course = crs.get(i);
            courses.put(course.id, course);
        }

        // Each stored id is removed from this list the first time it is handled, so later checks
        // see it as not stored. Ids in the deleted list are never saved again.
        ArrayList<Long> activityIDs = db.getActivityIDs("activities", accountId);
        ArrayList<Long> deletedActivityIDs = db.getActivityIDs("activitiesDeleted", accountId);
        while (loadNext) {
            lastResponse = null;
            if(type == 1){ //type-1 ... single page only
                loadNext = false;
            }
            String url = "athlete/activities?per_page=50&page="+page;
            if(type == 2){ //type-2 ... delete old activity, download new
                // One request is made for the single activity; its stored copy is kept in origAm
                // for replacement.
                loadNext = false;
                origAmID = intent.getExtras().getLong("_id");
                origAm = db.getActivity(origAmID, new PrefsModel());
                url = "activities/"+origAmID;
            }

            get(url, new TextHttpResponseHandler() {
                @Override public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    lastResponse = responseBody;
                    super.onSuccess(statusCode, headers, responseBody);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                }
            });

            try {
                JSONArray arr;
                // List pages are a bare JSON array, while a single activity is one object. It is
                // wrapped so the loop handles both alike.
                if(type == 2){
                    arr = new JSONArray();
                    arr.put(new JSONObject(lastResponse));
                }
                else {
                    arr = new JSONArray(lastResponse);
                }

                int num = arr.length();
                // An empty page ends paging. With 120 activities, pages 1 to 3 hold 50, 50 and 20,
                // and page 4 returns none, so four requests are made.
                if (num == 0) loadNext = false;

                for (int i = 0; i < num; i++) {
                    ActivityModel am = ActivityModel.fromStravaJSON(arr.getJSONObject(i));

                    // Only in mode 2 is origAm set at this point. The stored copy and its cache
                    // are dropped before the fresh one is saved.
                    if (origAm != null) {
                        db.deleteActivity(origAm.id, true);
                        ActivityModel.resetCache(origAm.id);
                    }
                    // This refreshes an existing activity. The new model copies track data from
                    // the stored copy, the stored details are deleted, and the id leaves
                    // activityIDs. The check below then finds no match and saves the activity
                    // again.
                    if ((type == 3 || type == 1) && activityIDs.indexOf(am.id) != -1) {
                        origAm = db.getActivity(am.id, new PrefsModel());
                        am.copyTrackData(origAm);

                        db.deleteActivityDetails(am.id);
                        int pos = activityIDs.indexOf(am.id);
                        activityIDs.remove(pos);
                        origAm = null;

                        ActivityModel.resetCache(am.id);
                    }

                    if (deletedActivityIDs.indexOf(am.id) == -1) {
                        int pos = activityIDs.indexOf(am.id);
                        // In other modes an activity that is already stored is only removed from
                        // the list and left unchanged; mode 2 always goes on to save.
                        if (type != 2 && pos != -1) {
                            activityIDs.remove(pos);
                        }
                        else{
                            // The course is built from the same JSON item together with the parsed
                            // activity, and is added to the database once per id across all pages.
                            CourseModel cm = CourseModel.fromStravaJson(arr.getJSONObject(i), am);
                            if(cm != null){
                                am.courseId = cm.id;
                                if(!courses.containsKey(cm.id)) {
                                    db.addCourse(cm);
                                    courses.put(cm.id, cm);
                                }
                            }
                            am.accountId = accountId;
                            db.addActivity(am);

                            // In mode 2 origAm is still the replaced activity here, so its swim
                            // data is removed as well.
                            if(origAm != null && origAm.isSwim){
                                db.deleteSwim(origAm);
                            }
                        }
                    }
                }
                }
                catch (JSONException e){
                    loadNext = false;
                }
                catch(Exception e){
                    loadNext = false;
                }
                page++;

                Intent progressUpdateIntent = new Intent(BROADCAST_ACTIVITIES_PROGRESS);
                progressUpdateIntent.putExtra("type", INTENT_TYPE_PROGRESS);
                sendBroadcast(progressUpdateIntent);
            }

        if(type == 2){
            // The replaced activity's .track2 file in the app's external files directory is
            // deleted as well.
            File trackFile = new File(this.getExternalFilesDir(null), origAmID+".track2");
            trackFile.delete();

            Intent progressUpdateIntent = new Intent(BROADCAST_ACTIVITY_RELOAD);
            progressUpdateIntent.putExtra("type", INTENT_TYPE_COMPLETE);
            progressUpdateIntent.putExtra("remote", remote);
            sendBroadcast(progressUpdateIntent);
        }
        else{

            Intent progressUpdateIntent = new Intent(BROADCAST_ACTIVITIES_PROGRESS);
            progressUpdateIntent.putExtra("type", INTENT_TYPE_COMPLETE);
            sendBroadcast(progressUpdateIntent);
        }

        stopSelf();
        super.onHandleIntent(intent);
    }
}

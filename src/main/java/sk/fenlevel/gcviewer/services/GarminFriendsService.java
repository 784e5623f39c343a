/*
 * Loads a friend activity feed into the database page by page. The handle extra picks the feed and
 * defaults to subscriptionFeed, and the ids already stored for that feed decide whether one page
 * or every page is fetched. Each page of 20 is parsed and unseen activities are stored. Start,
 * per-page progress and completion broadcasts all carry the handle.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.models.FriendActivityModel;

public class GarminFriendsService extends BaseGarminService {
    public static final String DEFAULT_HANDLE = "subscriptionFeed";
    public static final String BROADCAST_FRIENDS_PROGRESS = "friendsProgress";
    private String handle;
    private long accountId;

    public GarminFriendsService() {
        super("GarminFriendsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.hasExtra("handle")) {
            this.handle = intent.getExtras().getString("handle");
        } else {
            this.handle = DEFAULT_HANDLE;
        }

        Intent localIntent = new Intent(this.BROADCAST_FRIENDS_PROGRESS);
        localIntent.putExtra("type", INTENT_TYPE_START);
        localIntent.putExtra("handle", this.handle);
        this.sendBroadcast(localIntent);

        this.accountId = intent.getExtras().getLong("accountId");
        DB db = DB.initialize(this.getApplicationContext());

        GarminConnectApi connect = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();

        // 1 means keep paging until an empty page or an error; 0 means fetch only the first page.
        // The default feed gets a full load only when nothing is stored yet, and other handles get
        // one when fewer than 40 activities are stored.
        int loadLimit = 0;
        ArrayList<Long> activityIDs = db.getFriendActivityIDs(this.accountId, this.handle);
        if (this.handle.equals(this.DEFAULT_HANDLE)) {
            if (activityIDs.size() == 0) {
                loadLimit = 1;
            }
        } else {
            if (activityIDs.size() < 40) {
                loadLimit = 1;
            }
        }

        boolean loadNext = true;
        int page = 0;
        while (loadNext) {
            try {

                // Start is 1-based: page 0 asks for items 1 to 20, and page 2 asks for items 41 to
                // 60.
                String url = "https://connect.garmin.com/proxy/activitylist-service/activities/comments/" + this.handle + "?start=" + (page * 20 + 1) + "&limit=20";
                String resp = connect.get(url);

                try {
                    JSONObject actsRoot = new JSONObject(resp);
                    JSONArray acts = actsRoot.getJSONArray("activityList");
                    int size = acts.length();

                    if (size == 0) {
                        loadNext = false;
                    }

                    FriendActivityModel fam;
                    for (int i = 0; i < size; i++) {
                        fam = FriendActivityModel.fromGarminJSON(acts.getJSONObject(i));
                        fam.accountId = this.accountId;
                        // Activities already stored are skipped, not updated, and their id is
                        // dropped from the list.
                        if (activityIDs.indexOf(fam.id) == -1) {
                            db.addFriendActivity(fam);
                        } else {
                            activityIDs.remove(fam.id);
                        }
                    }
                } catch (JSONException e) {
                    loadNext = false;
                    e.printStackTrace();
                }
            } catch (Exception e) {
                loadNext = false;
                e.printStackTrace();
            }

            if (loadLimit == 0) {
                loadNext = false; // we do limited load
            }

            page++;

            // Progress is broadcast after every request, including the last empty or failed one.
            localIntent =
                    new Intent(BROADCAST_FRIENDS_PROGRESS);
            localIntent.putExtra("type", INTENT_TYPE_PROGRESS);
            localIntent.putExtra("handle", this.handle);
            sendBroadcast(localIntent);
        }

        localIntent =
                new Intent(BROADCAST_FRIENDS_PROGRESS);
        localIntent.putExtra("type", INTENT_TYPE_COMPLETE);
        localIntent.putExtra("handle", this.handle);
        sendBroadcast(localIntent);
        stopSelf();
    }
}

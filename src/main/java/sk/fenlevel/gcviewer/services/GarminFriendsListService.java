/*
 * Refreshes the stored friend list of the account given in the intent extras. It fetches the
 * account's connections, replaces the stored friends with those whose connection status is 2, and
 * then broadcasts completion.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.models.FriendModel;

public class GarminFriendsListService extends BaseGarminService {
    public static final String BROADCAST_FRIENDS_LIST_PROGRESS = "friendsListProgress";
    private long accountId;

    public GarminFriendsListService() {
        super("GarminFriendsListService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry extras with accountId; without extras this line throws before
        // anything is broadcast.
        this.accountId = intent.getExtras().getLong("accountId");
        DB db = DB.initialize(this.getApplicationContext());

        try {

            String url = "https://connect.garmin.com/proxy/userprofile-service/socialProfile/connections";
            GarminConnectApi connect = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();
            String resp = connect.get(url);
            try {
                JSONObject actsRoot = new JSONObject(resp);
                JSONArray acts = actsRoot.getJSONArray("userConnections");
                int size = acts.length();

                // The clear runs only after the reply has parsed and held userConnections, so a
                // failed request or a null or malformed reply keeps the old list.
                db.clearAllFriends(accountId);

                for (int i = 0; i < size; i++) {
                    JSONObject item = acts.getJSONObject(i);
                    FriendModel hm = FriendModel.fromJSON(item);
                    hm.accountId = accountId;
                    // Connections with any other status are parsed but not stored.
                    if (item.getInt("userConnectionStatus") == 2) {
                        db.addFriend(hm);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent whether or not the refresh worked; no error type is broadcast.
        Intent localIntent =
                new Intent(BROADCAST_FRIENDS_LIST_PROGRESS);
        localIntent.putExtra("type", INTENT_TYPE_COMPLETE);
        sendBroadcast(localIntent);
        stopSelf();
    }
}

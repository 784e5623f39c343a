/*
 * Shows one friend's profile as a vertical stack of views: the name, lifetime totals, a monthly
 * statistics graph and a grid of personal details, each added to the holder layout as its data
 * arrives. onCreate restores the username, account id and prefs, then starts LoadTask. On a
 * background thread, LoadTask reads the cached friend, logs in, and fetches three JSON endpoints
 * one after another. After each part succeeds it publishes a progress code, and onProgressUpdate
 * calls the matching update method on the UI thread. Absent numeric fields are carried as
 * Double.MIN_VALUE and skipped when the views are built.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.fenlevel.gcviewer.components.BaseFragmentActivity;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.models.DetailGridModel;
import sk.fenlevel.gcviewer.models.FriendModel;
import sk.fenlevel.gcviewer.models.FriendStatsModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.services.BaseGarminService;
import sk.fenlevel.gcviewer.services.GarminConnectApi;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.utils.TaskUtils;
import sk.fenlevel.gcviewer.views.DynamicTableView;
import sk.fenlevel.gcviewer.views.FriendsStatsGraph;

public class FriendDetailActivity extends BaseFragmentActivity implements View.OnClickListener {
    private String username;
    private long accountId;
    /**
     * Written by LoadTask on its background thread and read by the update methods on the UI
     * thread, each time after a progress code has been published.
     */
    private FriendModel friend;
    /**
     * Created only when the monthly statistics response parses; updateStats reads it.
     */
    private FriendStatsModel fsm;
    private PrefsModel prefs;
    private LinearLayout holder_ll;
    /**
     * Rows for the personal-details grid, appended by updatePersonalInfo.
     */
    private ArrayList<DetailGridModel> items = new ArrayList<>();
    /**
     * Locale-dependent date format, used to show the birth date.
     */
    private DateFormat dateFormat;



    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // With no saved state this is a fresh launch and the values come from the intent extras;
        // otherwise they come from the keys written in onSaveInstanceState.
        if (savedInstance == null) {
            username = getIntent().getExtras().getString("username");
            accountId = getIntent().getExtras().getLong("accountId");
            prefs = (PrefsModel) getIntent().getExtras().getSerializable("prefs");

        } else {
            username = savedInstance.getString("username");
            accountId = savedInstance.getLong("accountId");
            prefs = (PrefsModel) savedInstance.getSerializable("prefs");
        }

        // Falls back to the stored shared preferences when neither source carried a PrefsModel.
        if (prefs == null)
            prefs = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this));

        setContentView(R.layout.activity_friend_detail);
        holder_ll = (LinearLayout) findViewById(R.id.holder_ll);
        dateFormat = android.text.format.DateFormat.getDateFormat(this);
        Button allActivities = (Button) findViewById(R.id.allActivities_btn);
        allActivities.setOnClickListener(this);

        // The handle is a placeholder title until updateName replaces it with the friend's name.
        getSupportActionBar().setTitle(username);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TaskUtils.startTask(new LoadTask());
        // The spinner stays visible until LoadTask's onPostExecute hides it.
        setSupportProgressBarIndeterminateVisibility(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the all-activities button registers this listener. The display name falls back to the
     * username when the friend has not loaded yet or has no name.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, FriendActivitiesActivity.class);
        intent.putExtra("prefs", prefs);
        intent.putExtra("handle", username);
        intent.putExtra("name", friend == null || friend.name == null ? username : friend.name);
        intent.putExtra("accountId", accountId);

        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("accountId", accountId);
        outState.putSerializable("prefs", prefs);
        outState.putString("username", username);
    }

    /**
     * Joins the totals that are present with three spaces, for example "#12   " followed by the
     * formatted distance when only the count and distance are known. If every total is missing, no
     * view is added.
     */
    private void updateTotalStats() {
        TextView tv = new TextView(this);
        tv.setTextAppearance(this, R.style.datePickerButton);
        tv.setTextColor(getResources().getColor(R.color.title));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);


        ArrayList<String> parts = new ArrayList<>();

        if (friend.totalActivities != Integer.MIN_VALUE)
            parts.add("#" + friend.totalActivities);

        if (friend.totalDuration != Double.MIN_VALUE)
            parts.add(FormatUtils.toDuration(friend.totalDuration));

        if (friend.totalDistance != Double.MIN_VALUE)
            parts.add(FormatUtils.toDistance(friend.totalDistance, prefs.metric));

        if (friend.totalCalories != Double.MIN_VALUE)
            parts.add(FormatUtils.toCal(friend.totalCalories));

        if (parts.size() == 0)
            return;

        tv.setText(TextUtils.join("   ", parts));

        // Spans the full width so the horizontal centering set above takes effect.
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder_ll.addView(tv, lp);
    }

    public void updateName() {
        // Prefers the display name over the username; the location becomes the subtitle.
        getSupportActionBar().setTitle(friend.name == null ? friend.username : friend.name);
        getSupportActionBar().setSubtitle(friend.location);
    }

    public void updateStats() {
        FriendsStatsGraph fsg = new FriendsStatsGraph(this, fsm, prefs);
        // The graph has a fixed height taken from the grid_30 dimension.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.grid_30));
        holder_ll.addView(fsg, lp);
    }

    public void updatePersonalInfo() {
        if (friend.birthDate != null)
            items.add(new DetailGridModel(R.string.friend_birthday, dateFormat.format(friend.birthDate)));

        // Any gender value other than "MALE" is shown as female.
        if (friend.gender != null)
            items.add(new DetailGridModel(R.string.friend_gender, getString(friend.gender.equals("MALE") ? R.string.friend_male : R.string.friend_female)));

        if (friend.height != Double.MIN_VALUE)
            items.add(new DetailGridModel(R.string.optionsHealth_height, FormatUtils.toHeight(friend.height, prefs.metric)));

        // The stored weight is divided by 1000 before formatting, so 72500 is passed as 72.5.
        if (friend.weight != Double.MIN_VALUE)
            items.add(new DetailGridModel(R.string.optionsHealth_weight, FormatUtils.toWeight(friend.weight / 1000, prefs.metric)));

        if (friend.vo2Max != Double.MIN_VALUE)
            items.add(new DetailGridModel(R.string.activity_VO2Max, FormatUtils.toVO2Max(friend.vo2Max)));

        if (friend.activityClass != Double.MIN_VALUE)
            items.add(new DetailGridModel(R.string.optionsHealth_activityClass, FormatUtils.toNum(friend.activityClass)));

        DynamicTableView gv = new DynamicTableView(this);
        gv.setItems(items, R.layout.item_activity_detail_grid, prefs.metric);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        holder_ll.addView(gv, lp);
    }

    /**
     * errors counts a failed login and each failed request; lastResponse holds the body of the
     * most recent get.
     */
    private class LoadTask extends AsyncTask<Void, Integer, Void> {
        int errors;

        public LoadTask() {
            errors = 0;
        }

        String lastResponse;

        @Override
        protected Void doInBackground(Void... params) {
            DB database = DB.initialize(getApplicationContext());
            friend = database.getFriend(username);
            // The name is shown from the cached record before any network call, so it still
            // appears if the login fails.
            publishProgress(1);

            database.getAccount(accountId);
            BaseGarminService serv = new BaseGarminService("service");
            int loginResponse = serv.login(FriendDetailActivity.this, accountId);

            // A nonzero login result returns early, so only the name is shown and onPostExecute
            // raises the error toast.
            if (loginResponse != 0) {
                errors++;
                return null;
            }

            // Each endpoint has its own try block, so a failed or malformed response skips only
            // that section and the later requests still run.
            try {
                get("https://connect.garmin.com/proxy/userstats-service/statistics/" + username);
                // Only the first entry of userMetrics is used.
                JSONObject jo = new JSONObject(lastResponse).getJSONArray("userMetrics").getJSONObject(0);

                friend.totalActivities = jo.getInt("totalActivities");
                friend.totalCalories = getVal(jo, null, "totalCalories");
                friend.totalDistance = getVal(jo, null, "totalDistance");
                friend.totalDuration = getVal(jo, null, "totalDuration");
                friend.totalElevationGain = getVal(jo, null, "totalElevationGain");

                // Code 4 adds the totals line. The publishing order 4, 3, 2 sets the order of the
                // views: totals, graph, personal details.
                publishProgress(4);
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

            try {
                get("https://connect.garmin.com/proxy/userstats-service/statistics/monthly/" + username + "?ByParentType=true");
                JSONArray metrics = new JSONObject(lastResponse).getJSONArray("userMetrics");
                int size = metrics.length();
                // A new model is built on each run, with one record added per monthly metrics
                // entry.
                fsm = new FriendStatsModel();

                for (int i = 0; i < size; i++) {
                    JSONObject obj = metrics.getJSONObject(i);
                    fsm.addRecord(obj);
                }

                publishProgress(3);
            } catch (JSONException e1) {
                e1.printStackTrace();

            } catch (NullPointerException e1) {
                e1.printStackTrace();

            }

            try {
                get("https://connect.garmin.com/proxy/userprofile-service/userprofile/personal-information/" + username);
                JSONObject jo = new JSONObject(lastResponse);

                // If the response has no biometricProfile object, getVal throws JSONException
                // here, which also skips the gender and birth date below.
                friend.activityClass = getVal(jo, "biometricProfile", "activityClass");
                friend.weight = getVal(jo, "biometricProfile", "weight");
                friend.height = getVal(jo, "biometricProfile", "height");
                friend.vo2Max = getVal(jo, "biometricProfile", "vo2Max");

                if (!jo.isNull("gender"))
                    friend.gender = jo.getString("gender");

                if (!jo.isNull("birthDate")) {
                    // An unparseable birth date is ignored and leaves friend.birthDate unchanged.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        friend.birthDate = sdf.parse(jo.getString("birthDate"));
                    } catch (ParseException e) {
                    }
                }

                publishProgress(2);
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

            return null;
        }

        /**
         * Uses the GarminConnectApi of the account's user component.
         */
        private void get(String url) {
            GarminConnectApi api = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();
            // Cleared first, so a failed call cannot leave the previous body to be parsed again by
            // the next section.
            lastResponse = null;

            try {
                lastResponse = api.get(url);

                if (lastResponse == null)
                    errors++;
            } catch (Exception e) {
                errors++;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread and maps each code to its update method; unknown codes do
            // nothing.
            switch (values[0]) {
                case 1:
                    updateName();
                    break;

                case 2:
                    updatePersonalInfo();
                    break;

                case 3:
                    updateStats();
                    break;

                case 4:
                    updateTotalStats();
                    break;
            }


            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            setSupportProgressBarIndeterminateVisibility(false);

            // A single toast is shown whatever the number of errors.
            if (errors != 0)
                Toast.makeText(FriendDetailActivity.this, R.string.erro_errorDownloadingTrackData, Toast.LENGTH_LONG).show();

            super.onPostExecute(result);
        }
    }

    /**
     * With a null subnode the field is read from jo itself; otherwise it is read from the named
     * nested object, which throws JSONException if that object is absent. An absent or null field
     * returns Double.MIN_VALUE, the smallest positive double, not a negative number. Callers test
     * for it with != to skip the field.
     */
    public double getVal(JSONObject jo, String subnode, String field) throws JSONException {
        if (subnode == null) {
            if (!jo.isNull(field))
                return jo.getDouble(field);
        } else
            if (!jo.getJSONObject(subnode).isNull(field))
                return jo.getJSONObject(subnode).getDouble(field);

        return Double.MIN_VALUE;
    }

}

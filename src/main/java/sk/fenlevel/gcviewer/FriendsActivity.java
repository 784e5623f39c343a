/*
 * Hosts the friends screen. It restores the account id and prefs from the intent or saved state,
 * and loads the banner ad unless Config.PRO is set. Through the provider interfaces it supplies
 * the account, prefs, account type and a fixed friend handle. The ad view follows the activity
 * lifecycle: it is paused, resumed and destroyed along with the activity.
 */
package sk.fenlevel.gcviewer;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdView;

import sk.fenlevel.gcviewer.components.BaseFragmentActivity;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IFriendProvider;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.utils.Config;

/**
 * Components on this screen can read these values through the IAccountProvider, IPrefsProvider and
 * IFriendProvider interfaces.
 */
public class FriendsActivity extends BaseFragmentActivity implements IAccountProvider, IPrefsProvider, IFriendProvider {
    private long accountId;
    private AdView mAdView;
    private PrefsModel prefs;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (savedInstance == null) {
            accountId = getIntent().getExtras().getLong("accountId");
            prefs = (PrefsModel) getIntent().getExtras().getSerializable("prefs");

        } else {
            accountId = savedInstance.getLong("accountId");
            prefs = (PrefsModel) savedInstance.getSerializable("prefs");
        }

        // Uses the stored shared preferences when no PrefsModel was passed in or saved.
        if (prefs == null)
            prefs = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this));

        setContentView(R.layout.activity_friends);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.drawer_friends);

        // In the PRO build the ad view is hidden and its reference set to null, so the lifecycle
        // methods below skip it.
        if (!Config.PRO) {
            mAdView = (AdView) findViewById(R.id.adView);

            mAdView.loadAd(Config.getRequest());
        } else {
            mAdView = (AdView) findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
            mAdView = null;
        }
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("accountId", accountId);
        outState.putSerializable("prefs", prefs);
    }

    @Override
    public PrefsModel getPrefs() {
        return prefs;
    }

    @Override
    public long getAccountId() {
        return accountId;
    }


    @Override
    public String getFriendHandle() {
        // Returns this constant in place of a per-friend handle.
        return "subscriptionFeed";
    }

    @Override
    public int getAccountType() {
        return AccountModel.TYPE_GARMIN;
    }
}

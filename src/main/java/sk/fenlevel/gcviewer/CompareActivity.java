/*
 * Hosts the comparison screen for several stored activities. It reads the activity ids, the
 * display preferences and an account type from the launching intent, puts the ids into descending
 * order, and gives them to its fragments through the provider interfaces. Only the account type is
 * saved across recreation; ids and prefs are read from the intent again each time. In the non-pro
 * build it loads a banner ad and passes pause, resume and destroy on to it; in the pro build the
 * ad view is hidden and dropped.
 */
package sk.fenlevel.gcviewer;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;

import sk.fenlevel.gcviewer.components.BaseFragmentActivity;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IIDsProvider;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.utils.Config;

public class CompareActivity extends BaseFragmentActivity implements IAccountProvider, IIDsProvider, IPrefsProvider {

	private long[] ids;
	private PrefsModel prefs;

	private int accountType;

	private AdView mAdView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On first creation the type comes from the intent extras; after recreation it comes from
		// the bundle written in onSaveInstanceState.
		if (null == savedInstanceState)
			this.accountType = getIntent().getExtras().getInt("type");
		else
			this.accountType = savedInstanceState.getInt("type");

		this.ids = getIntent().getExtras().getLongArray("ids");
		this.prefs = (PrefsModel) getIntent().getExtras().getSerializable("prefs");

		// The ids are sorted ascending and then copied in reverse into a new array, which leaves
		// them in descending order; e.g. {5, 9, 2} sorts to {2, 5, 9} and becomes {9, 5, 2}, so
		// ids[0] is the largest id.
		Arrays.sort(ids);

		long[] ids2 = new long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids2[ids.length - i - 1] = ids[i];
		}
		this.ids = ids2;

		setContentView(R.layout.activity_compare);

		this.setTitle(R.string.menu_compare);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // mAdView stays null in the pro build, so the lifecycle methods below skip it.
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

    /** Called before the activity is destroyed. */
    @Override
    protected void onDestroy() {
    	if (mAdView != null) {
    		mAdView.destroy();
    	}
    	super.onDestroy();
    }
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("type", accountType);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public long[] getIDs() {
		return ids;
	}

	public PrefsModel getPrefs() {
		return prefs;
	}

	/**
	 * Looks up the activity with the largest id (ids[0] after the reversal) with the current prefs
	 * and returns its account id, or 0 when no activity is found; ids must not be empty.
	 */
	public long getAccountId() {
		ActivityModel am = DB.initialize(this).getActivity(ids[0], prefs);
		return am != null ? am.accountId : 0;
	}


	@Override
	public int getAccountType() {
		return accountType;
	}
}

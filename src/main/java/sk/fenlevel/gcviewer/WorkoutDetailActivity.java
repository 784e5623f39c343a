/*
 * Shows one workout in a WorkoutDetailFragment filling the content area, and serves the account id
 * and prefs to it through IAccountProvider and IPrefsProvider.
 */
package sk.fenlevel.gcviewer;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import sk.fenlevel.gcviewer.components.BaseFragmentActivity;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.fragments.WorkoutDetailFragment;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;

public class WorkoutDetailActivity extends BaseFragmentActivity implements IAccountProvider, IPrefsProvider {

	private long accountId;
	private PrefsModel prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		accountId = extras.getLong("accountId");
		// Read before super.onCreate, since a fragment restored there may ask for prefs; missing
		// prefs fall back to the stored settings.
		prefs = (PrefsModel) extras.getSerializable("prefs");
		if (prefs == null)
			prefs = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this));

		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.drawer_workouts);

		if (savedInstanceState == null) {
			WorkoutDetailFragment fragment = new WorkoutDetailFragment();
			Bundle args = new Bundle();
			// The intent's workoutId is handed on under the key _id; on recreation the restored
			// fragment keeps its own arguments and nothing is added again.
			args.putLong("_id", extras.getLong("workoutId"));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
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
	public int getAccountType() {
		// Reports the Garmin account type for any account id.
		return AccountModel.TYPE_GARMIN;
	}
}

/*
 * Hosts the stats screen: the account, prefs and initial query come from the intent extras, and
 * the activity serves the first two to its fragments through IAccountProvider and IPrefsProvider.
 * With the navigation flag set, a category spinner is filled with an all row plus the known
 * categories, and each new pick asks the fragment for that category's stats.
 */
package sk.fenlevel.gcviewer;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.adapters.CategoriesArrayAdapter;
import sk.fenlevel.gcviewer.components.BaseFragmentActivity;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.fragments.StatsFragment;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.CategoryModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.QueryModel;

/**
 * Hosts StatsFragment for the query in the intent. Opened from the navigation ("fromNavigation"), it also
 * offers a category chooser that narrows the statistics.
 */
public class StatsActivity extends BaseFragmentActivity implements IAccountProvider, IPrefsProvider, AdapterView.OnItemSelectedListener {

	private long accountId;
	private PrefsModel prefs;
	private StatsFragment statsFragment;
	private ArrayList<CategoryModel> categories;
	private int selectedCategory = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate because fragments restored during it may already
		// call getPrefs or getAccountId.
		Bundle extras = getIntent().getExtras();
		accountId = extras.getLong("accountId");
		prefs = (PrefsModel) extras.getSerializable("prefs");
		// Falls back to the stored settings when the caller sent no prefs.
		if (prefs == null)
			prefs = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this));

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_stats);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.drawer_stats);

		statsFragment = (StatsFragment) getSupportFragmentManager().findFragmentById(R.id.stats_fr);
		statsFragment.showStats((QueryModel) extras.getParcelable("query"));

		if (extras.getBoolean("fromNavigation", false)) {
			// Position 0 is the added all entry, so spinner positions match this list's indexes.
			categories = new ArrayList<CategoryModel>();
			categories.add(new CategoryModel("all", "all"));
			categories.addAll(CategoriesArrayAdapter.getAllCategs());

			Spinner category_sp = (Spinner) findViewById(R.id.category_sp);
			category_sp.setAdapter(new CategoriesArrayAdapter(this, 0, categories, true));
			category_sp.setOnItemSelectedListener(this);
			category_sp.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The spinner reports position 0 once it is laid out; since selectedCategory starts at 0
		// that call is dropped and the stats for the intent's query stay shown. Picking the
		// current entry again is ignored too.
		if (position == selectedCategory)
			return;
		selectedCategory = position;
		CategoryModel cm = categories.get(position);
		statsFragment.showStats(cm.name, cm.subName);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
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
		// Reports the Garmin account type whatever account id was passed.
		return AccountModel.TYPE_GARMIN;
	}
}

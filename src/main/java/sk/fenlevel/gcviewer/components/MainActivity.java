/*
 * Launcher screen listing the stored accounts followed by one fixed row per ADD_TYPES entry. The
 * list is reloaded from the database on each resume, and a click is mapped back by position: rows
 * below the account count open that account's activities, the rest open the login screen or file
 * browser for their type. A trainingId extra from the launching intent is passed once to the first
 * account opened and then dropped.
 */
package sk.fenlevel.gcviewer.components;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import sk.fenlevel.gcviewer.ActivitiesActivity;
import sk.fenlevel.gcviewer.BrowseFileActivity;
import sk.fenlevel.gcviewer.LoginActivity;
import sk.fenlevel.gcviewer.LoginSporttracksActivity;
import sk.fenlevel.gcviewer.LoginStravaActivity;
import sk.fenlevel.gcviewer.LoginTrainingPeaksActivity;
import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.utils.Config;

/**
 * Launcher: the stored accounts, then a row to add an account of each kind and one to open a TCX file.
 */
public class MainActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

	/**
	 * This order is the order of the add rows and is indexed by onItemClick, so both change
	 * together.
	 */
	private static final int[] ADD_TYPES = new int[] {
		AccountModel.TYPE_GARMIN,
		AccountModel.TYPE_STRAVA,
		AccountModel.TYPE_SPORTTRACKS,
		AccountModel.TYPE_TRAININGPEAKS,
		AccountModel.TYPE_TCX
	};

	private ListView accounts_lv;
	private ArrayList<AccountModel> accounts = new ArrayList<AccountModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		accounts_lv = (ListView) findViewById(R.id.accounts_lv);
		accounts_lv.setOnItemClickListener(this);
		// a widget's plan is a pro screen: the free build offers Pro instead of handing the plan on
		if (!Config.PRO && getIntent().hasExtra("trainingId")) {
			getIntent().removeExtra("trainingId");
			Config.showGetProDialog(getSupportFragmentManager(), "trainingPlansList");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here shows an account added on a login screen once the user returns.
		updateList();
	}

	private void updateList() {
		// The field is replaced with the list the rows are built from, so click positions line up
		// with it.
		accounts = DB.initialize(getApplicationContext()).getAccounts();
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (AccountModel am : accounts) {
			rows.add(row(am.name, getKindName(am.type)));
		}
		for (int type : ADD_TYPES) {
			// The file row gets the open-file title, every other type the add-account title.
			rows.add(row(getString(type == AccountModel.TYPE_TCX ? R.string.main_openFile : R.string.main_addAccount), getKindName(type)));
		}
		accounts_lv.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "title", "kind" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	private HashMap<String, String> row(String title, String kind) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("title", title);
		row.put("kind", kind);
		return row;
	}

	private String getKindName(int type) {
		switch (type) {
			case AccountModel.TYPE_GARMIN:
				return getString(R.string.main_kindGarmin);
			case AccountModel.TYPE_SPORTTRACKS:
				return getString(R.string.main_kindSporttracks);
			case AccountModel.TYPE_STRAVA:
				return getString(R.string.main_kindStrava);
			case AccountModel.TYPE_TRAININGPEAKS:
				return getString(R.string.main_kindTrainingPeaks);
			// Any type not listed, including TYPE_TCX, is named as a TCX file.
			default:
				return getString(R.string.main_kindTcx);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Read at click time so the current settings travel with the intent.
		PrefsModel prefs = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this));
		Intent intent;
		if (position < accounts.size()) {
			AccountModel am = accounts.get(position);
			intent = new Intent(this, ActivitiesActivity.class);
			intent.putExtra("accountId", am.id);
			intent.putExtra("type", am.type);
			intent.putExtra("prefs", prefs);
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("trainingId")) {
				intent.putExtra("trainingId", extras.getLong("trainingId"));
				// Removed so opening an account again does not pass the plan a second time.
				getIntent().removeExtra("trainingId");
			}
		} else {
			// Example: with 2 accounts, position 3 gives ADD_TYPES[1], the Strava login.
			switch (ADD_TYPES[position - accounts.size()]) {
				case AccountModel.TYPE_GARMIN:
					intent = new Intent(this, LoginActivity.class);
					break;
				case AccountModel.TYPE_STRAVA:
					intent = new Intent(this, LoginStravaActivity.class);
					break;
				case AccountModel.TYPE_SPORTTRACKS:
					intent = new Intent(this, LoginSporttracksActivity.class);
					break;
				case AccountModel.TYPE_TRAININGPEAKS:
					intent = new Intent(this, LoginTrainingPeaksActivity.class);
					break;
				default:
					intent = new Intent(this, BrowseFileActivity.class);
					intent.putExtra("tcx", true);
					break;
			}
			intent.putExtra("prefs", prefs);
		}
		startActivity(intent);
	}
}

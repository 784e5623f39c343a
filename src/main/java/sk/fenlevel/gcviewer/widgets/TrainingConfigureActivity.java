/*
 * A widget configuration screen that lists the active training plans of the first stored account.
 * A tap saves the chosen account and training ids under keys ending in the widget id. If no
 * account exists, it launches the login screen and continues with the account id it returns.
 * refresh rebuilds the list from the database after setup, and also whenever a "trainingsProgress"
 * broadcast reports completion; the receiver is registered only between onResume and onPause.
 * Subclasses reuse this flow and override onItemClick.
 */
package sk.fenlevel.gcviewer.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.LoginActivity;
import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.adapters.TrainingsArrayAdapter;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.TrainingModel;
import sk.fenlevel.gcviewer.services.GarminTrainingListService;

/**
 * Base configuration screen for the training AppWidgets.
 */
public class TrainingConfigureActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final int REQUEST_LOGIN = 1;
	/**
	 * The account whose trainings are listed; 0 means no account has been chosen.
	 */
	long accountId;
	/**
	 * The widget being configured, taken from the launch intent extras.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private DB database;
	/**
	 * The adapter's backing list. refresh changes it in place, so the adapter sees the new rows
	 * after notifyDataSetChanged.
	 */
	private ArrayList<TrainingModel> trainings = new ArrayList<TrainingModel>();
	private TrainingsArrayAdapter taa;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the completion message triggers a reload; other progress broadcasts are
			// ignored.
			if (intent.getExtras().getInt("type") == GarminTrainingListService.INTENT_TYPE_COMPLETE) {
				refresh();
			}
		}
	};

	public TrainingConfigureActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.widget_configure_training_activity);

		taa = new TrainingsArrayAdapter(this, 0, trainings);

		ListView lv = (ListView) findViewById(R.id.trainings_lv);
		lv.setAdapter(taa);
		lv.setOnItemClickListener(this);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// finish only schedules closing, so the rest of onCreate still runs.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		database = DB.initialize(getApplicationContext());
		ArrayList<AccountModel> accounts = database.getAccounts();
		// With no stored account, login is started under REQUEST_LOGIN, and the list waits for
		// onActivityResult.
		if (accounts.size() == 0) {
			Toast.makeText(this, "Please login first to see your training plans", Toast.LENGTH_LONG).show();

			Intent it = new Intent(this, LoginActivity.class);
			it.putExtra("requestCode", REQUEST_LOGIN);
			it.putExtra("prefs", PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this)));
			startActivityForResult(it, REQUEST_LOGIN);
		} else {
			// The first stored account is used; there is no choice between several accounts.
			accountId = accounts.get(0).id;
			refresh();
		}

		setTitle("Select training");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == Activity.RESULT_OK) {
				// A successful login returns the new id in "_id", defaulting to 0. Otherwise the
				// current accountId is kept, which is still 0 here, so onLoggedIn shows the
				// failure toast and finishes.
				onLoggedIn(data.getLongExtra("_id", 0));
			} else {
				onLoggedIn(accountId);
			}

		}
	}

	private void onLoggedIn(long accountId) {
		this.accountId = accountId;
		if (accountId == 0) {
			Toast.makeText(this, "Login failed, please try again", Toast.LENGTH_LONG).show();
			finish();
		} else {
			refresh();
		}
	}

	@Override
	protected void onResume() {
		if (database == null) {
			database = DB.initialize(getApplicationContext());
		}
		// This registration is paired with unregisterReceiver in onPause.
		registerReceiver(receiver, new IntentFilter("trainingsProgress"));
		super.onResume();
	}

	@Override
	public void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	protected void refresh() {
		// All of the account's trainings are loaded, passed through processModels, and the list is
		// replaced with that result.
		trainings.clear();
		trainings.addAll(database.getTrainings(accountId));
		ArrayList<TrainingModel> activeTrainings = TrainingModel.processModels(trainings);
		trainings.clear();
		trainings.addAll(activeTrainings);

		taa.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// TrainingListProvider reads these per-widget keys; id is the adapter's item id for the
		// tapped row.
		editor.putLong("trainingWeekWidgetAccountId_" + mAppWidgetId, accountId);
		editor.putLong("trainingWeekWidgetTrainingId_" + mAppWidgetId, id);
		editor.commit();
		// The widget is drawn before the OK result replaces the CANCELED one set in onCreate.
		TrainingWeekWidgetProvider.updateAppWidget(this, AppWidgetManager.getInstance(this), mAppWidgetId);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}
}

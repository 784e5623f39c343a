/*
 * Loads one training plan from the local database on a background task, then builds a
 * week-per-page ViewPager over it. onCreate only records the intent extras and starts LoadTask;
 * fillView runs from onPostExecute after tm is set, and a missing plan closes the screen instead.
 * The page count and the page opened first are both derived from the plan's steps.
 */
package sk.fenlevel.gcviewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.Toast;

import org.joda.time.DateTime;

import sk.fenlevel.gcviewer.components.BaseFragmentActivity;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.fragments.TrainingWeekFragment;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.TrainingModel;
import sk.fenlevel.gcviewer.models.TrainingStepModel;
import sk.fenlevel.gcviewer.utils.TaskUtils;

/**
 * One training plan, a page per week (TrainingWeekFragment), opened on the current week.
 */
public class TrainingDetailActivity extends BaseFragmentActivity implements IAccountProvider, IPrefsProvider {

	private long trainingId;
	private long accountId;
	private PrefsModel prefs;
	private TrainingModel tm;
	private ViewPager weeks_vp;
	/**
	 * True when the activity is being recreated; the pager then keeps its restored page instead of
	 * jumping to the current week.
	 */
	private boolean restored;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate so fragments restored during it can already get
		// the prefs and account id.
		Bundle extras = getIntent().getExtras();
		trainingId = extras.getLong("_id");
		accountId = extras.getLong("accountId");
		prefs = (PrefsModel) extras.getSerializable("prefs");
		if (prefs == null)
			prefs = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this));

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_training_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.drawer_trainingPlans);

		weeks_vp = (ViewPager) findViewById(R.id.weeks_vp);
		restored = savedInstanceState != null;

		TaskUtils.startTask(new LoadTask());
	}

	private void fillView() {
		getSupportActionBar().setTitle(tm.name);

		// The page count is the larger of the declared duration and the highest step week, so
		// steps past the duration still get a page.
		int weeks = tm.durationWeeks;
		int currentWeek = -1;
		// Midnight today in the default time zone, so a step dated earlier today still counts as
		// current.
		long today = new DateTime().withMillisOfDay(0).getMillis();
		for (TrainingStepModel tim : tm.items) {
			weeks = Math.max(weeks, tim.weekId);
			// Week ids are one-based and pages zero-based; the first step in list order dated
			// today or later picks the page. Example: a step in week 3 dated tomorrow gives page
			// 2; with no such step the value stays -1.
			if (currentWeek == -1 && tim.date >= today)
				currentWeek = tim.weekId - 1;
		}
		final int numWeeks = weeks;

		weeks_vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				TrainingWeekFragment fragment = new TrainingWeekFragment();
				fragment.setItems(position, tm.getWeek(position), tm);
				return fragment;
			}

			@Override
			public int getCount() {
				return numWeeks;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(R.string.training_week) + " " + (position + 1);
			}
		});

		// Page 0 is shown by default, so only a later week needs setting.
		if (!restored && currentWeek > 0)
			weeks_vp.setCurrentItem(currentWeek);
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
		return AccountModel.TYPE_GARMIN;
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {
		private TrainingModel training;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				training = DB.initialize(getApplicationContext()).getTraining(trainingId);
			} catch (NullPointerException e) {
				// no plan with this id
				training = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isFinishing())
				return;
			if (training == null) {
				Toast.makeText(TrainingDetailActivity.this, "Training plan not found", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			tm = training;
			fillView();
		}
	}
}

/*
 * Shows one calendar year of the current account's activities, grouped by month, and lets the user
 * page between years. onActivityCreated fixes the year and calls updateYear, which computes that
 * year's millisecond range and starts a LoadTask. The task queries the database off the UI thread,
 * buckets the results into twelve month lists and hands them to updateCalendar. Tapping a month
 * opens the matching activity list, and the menu item opens statistics for the whole year; both
 * shift the stored range by prefs.timeOffset hours first.
 */
package sk.fenlevel.gcviewer.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import sk.fenlevel.gcviewer.ActivitiesActivity;
import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.StatsActivity;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.QueryModel;
import sk.fenlevel.gcviewer.utils.TaskUtils;
import sk.fenlevel.gcviewer.views.CalendarView;
import sk.fenlevel.gcviewer.views.StatsGraph;

public class CalendarYearFragment extends BaseSherlockFragment implements CalendarView.SelectionListener, View.OnClickListener, ITitleProvider {
	private ImageButton nextYear_ib, prevYear_ib;
	private CalendarView calendar_tb;

	public static final String TAG = "CalendarYearFragment";
	/**
	 * Millisecond bounds of the shown year, both inclusive, rewritten by every updateYear call and
	 * read by sendToStats.
	 */
	private long beginTime, endTime;
	/**
	 * The year's load, cancelled when another year is asked for or the fragment is destroyed, so
	 * no older result reaches the grid.
	 */
	private LoadTask task;
	/**
	 * Always midnight on January 1 of the shown year, because the year buttons only add or
	 * subtract whole years.
	 */
	private LocalDateTime currYear;
	private long accountId;

	public CalendarYearFragment() {
		setHasOptionsMenu(true);
	}

	private static final int MENU_TO_STATS = 0;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, MENU_TO_STATS, 0, R.string.menu_sendToStats).setIcon(R.drawable.ic_stats).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TO_STATS:
			sendToStats();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Passes the year range to StatsActivity. Each bound is moved back by prefs.timeOffset times
	 * 3,600,000 ms; with timeOffset 2 both bounds drop by 7,200,000 ms.
	 */
	protected void sendToStats() {
		Intent intent = new Intent(getActivity(), StatsActivity.class);
		intent.putExtra("accountId", accountId);
		QueryModel qm = new QueryModel();
		qm.addParam("accountId", accountId);
		qm.between("beginTime", beginTime - prefs.timeOffset * 3600000, endTime - prefs.timeOffset * 3600000);
		intent.putExtra("fromNavigation", true);
		intent.putExtra("query", qm);
		intent.putExtra("prefs", prefs);
		startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// getLong returns 0 when the key is absent, so only a positive value is taken as a
			// saved year.
			long value = savedInstanceState.getLong("currYear");
			if (value > 0) {
				currYear = new LocalDateTime(value);
			}
		}
		// accountId must be read before updateYear, because LoadTask puts it into its query.
		accountId = ((IAccountProvider) getActivity()).getAccountId();
		if (currYear == null) {
			currYear = new LocalDateTime();
			// Truncates the current time to January 1, 00:00 of the same year, e.g. 14 May 2013
			// 10:30 becomes 1 Jan 2013 00:00.
			currYear = new LocalDateTime(currYear.getYear(), 1, 1, 0, 0);
		}
		super.onActivityCreated(savedInstanceState);
		View v = getView();
		prevYear_ib = (ImageButton) v.findViewById(R.id.prevYear_iv);
		prevYear_ib.setOnClickListener(this);

		nextYear_ib = (ImageButton) v.findViewById(R.id.nextYear_iv);
		nextYear_ib.setOnClickListener(this);
		// This yearly layout has no month paging, so those buttons are hidden.
		v.findViewById(R.id.prevMonth_iv).setVisibility(View.GONE);
		v.findViewById(R.id.nextMonth_iv).setVisibility(View.GONE);
		calendar_tb = (CalendarView) v.findViewById(R.id.calendar_tb);

		calendar_tb.setListener(this);
		updateYear(currYear);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("currYear", currYear.toDate().getTime());
	}

	private void updateYear(LocalDateTime ld) {
		// For 1 Jan 2013 00:00 this gives 31 Dec 2013 23:59:59.999, so endTime is inclusive and
		// matches the "<=" bound in LoadTask.
		LocalDateTime ld2 = ld.plusYears(1).minusMillis(1);
		beginTime = ld.toDate().getTime();
		endTime = ld2.toDate().getTime();
		if (task != null) {
			task.cancel(true);
		}
		task = TaskUtils.startTask(new LoadTask(beginTime, endTime));
		setTitle();
	}

	@Override
	public void onDestroy() {
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("month", "view created");
		return inflater.inflate(R.layout.fragment_calendar_year, null);
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * These are copied at construction so a running task keeps its own range even if the user
		 * pages to another year meanwhile.
		 */
		private final long beginTime, endTime;
		ArrayList<ArrayList<ActivityModel>> arr = new ArrayList<ArrayList<ActivityModel>>();
		private int maxNum = 0;

		public LoadTask(long beginTime, long endTime) {
			this.beginTime = beginTime;
			this.endTime = endTime;
		}

		@Override
		protected Void doInBackground(Void... params) {
			DB database = DB.initialize(getActivity().getApplicationContext());
			QueryModel qm = new QueryModel().addParam("accountId", accountId).addParam("beginTime", beginTime, ">=").addParam("beginTime", endTime, "<=");
			ArrayList<ActivityModel> items = database.getActivities(qm, prefs, 0);
			for (int i = 0; i < 12; i++) {
				arr.add(new ArrayList<ActivityModel>());
			}
			int size = items.size();
			for (int i = 0; i < size; i++) {
				ActivityModel am = items.get(i);
				// Joda months run 1 to 12, so subtracting 1 gives list indexes 0 to 11.
				int month = am.getBeginTime().getMonthOfYear() - 1;
				arr.get(month).add(am);
			}
			// maxNum becomes the size of the busiest month and is passed on to the calendar view.
			for (int i = 0; i < 12; i++) {
				if (arr.get(i).size() > maxNum) {
					maxNum = arr.get(i).size();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateCalendar(arr, maxNum);
			super.onPostExecute(result);
		}
	}

	public void updateCalendar(ArrayList<ArrayList<ActivityModel>> arr, int maxNum) {
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The 4 and 3 swap with orientation, and both arrangements give the 12 month cells.
		calendar_tb.setItems(CalendarView.TYPE_YEAR, arr, isLandscape ? 4 : 3, isLandscape ? 3 : 4, maxNum, 0, 12, isLandscape, prefs.metric, false);
	}

	@Override
	public void onSelection(ArrayList<ActivityModel> activities, long beginTime, long endTime) {
		AllActivitiesFragment aaf = new AllActivitiesFragment();
		Bundle bundle = new Bundle();
		QueryModel query = new QueryModel();
		query.between("beginTime", beginTime - prefs.timeOffset * 3600000, endTime - prefs.timeOffset * 3600000);
		LocalDate ld = new LocalDate(beginTime);
		bundle.putString("title", StatsGraph.getMonths()[ld.getMonthOfYear() - 1] + " " + ld.getYear());
		bundle.putParcelable("query", query);
		bundle.putSerializable("prefs", prefs);
		aaf.setArguments(bundle);
		((ActivitiesActivity) getActivity()).addFragment(aaf, true, ActivitiesActivity.ACTION_ALL_ACTIVITIES);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(prevYear_ib)) {
			currYear = currYear.minusYears(1);
		} else if (v.equals(nextYear_ib)) {
			currYear = currYear.plusYears(1);
		}
		// Reloads even when the clicked view is neither button, in which case the year is
		// unchanged.
		updateYear(currYear);
	}

	@Override
	public void setTitle() {
		if (currYear != null) {
			setHeader(Integer.toString(currYear.getYear()), null);
		}
	}

	@Override
	protected void onUnitsChange() {
		// Reloads the year so the calendar is redrawn with the new prefs.metric.
		updateYear(currYear);
		super.onUnitsChange();
	}
}

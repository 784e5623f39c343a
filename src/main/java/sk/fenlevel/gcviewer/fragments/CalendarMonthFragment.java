/*
 * Shows one month of the host account's activities as a calendar grid, and lets the user step by
 * month or year, open one day's activities, or send the month to the stats screen. Every change
 * goes through updateMonth. It stores the month's bounds, starts a LoadTask that reads the
 * database in the background and bins activities into day cells, and refreshes the header. The
 * host must implement IAccountProvider and be an ActivitiesActivity.
 */
package sk.fenlevel.gcviewer.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class CalendarMonthFragment extends BaseSherlockFragment implements CalendarView.SelectionListener, View.OnClickListener, ITitleProvider {
	public static final String TAG = "CalendarMonthFragment";
	private long accountId;
	private CalendarView calendar_tb;
	/**
	 * Always the first moment of a month: day 1 at midnight, or restored from saved state, then
	 * moved only by whole months or years.
	 */
	private LocalDateTime currMonth;
	private ImageButton prevYear_ib, prevMonth_ib, nextMonth_ib, nextYear_ib;
	private final static int MENU_TO_STATS = 0;
	private long beginTime, endTime;
	/**
	 * The month's load, cancelled when another month is asked for or the fragment is destroyed, so
	 * no older result reaches the grid.
	 */
	private LoadTask task;
	
	public CalendarMonthFragment() {
		setHasOptionsMenu(true);
	}
	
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
	 * Passes the shown month's bounds as a beginTime range; unlike the calendar load, they are not
	 * shifted by prefs.timeOffset.
	 */
	protected void sendToStats() {
		Intent intent = new Intent(getActivity(), StatsActivity.class);
		intent.putExtra("accountId", accountId);
		QueryModel qm = new QueryModel();
		qm.addParam("accountId", accountId);
		qm.between("beginTime", beginTime, endTime);
		intent.putExtra("fromNavigation", true);
		intent.putExtra("query", qm);
		intent.putExtra("prefs", prefs);
		startActivity(intent);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// A stored value of 0 or less counts as absent, so currMonth is reset to the current
			// month below.
			long value = savedInstanceState.getLong("currMonth", 0);
			if (value > 0) {
				currMonth = new LocalDateTime(value);
			}
		}
		accountId = ((IAccountProvider)getActivity()).getAccountId();
		
		if (currMonth == null) {
			currMonth = new LocalDateTime();
			currMonth = new LocalDateTime(currMonth.getYear(), currMonth.getMonthOfYear(), 1, 0, 0);
		}
		
		View v = getView();
		prevYear_ib = (ImageButton)v.findViewById(R.id.prevYear_iv);
		prevYear_ib.setOnClickListener(this);
		prevMonth_ib = (ImageButton)v.findViewById(R.id.prevMonth_iv);
		prevMonth_ib.setOnClickListener(this);
		nextMonth_ib = (ImageButton)v.findViewById(R.id.nextMonth_iv);
		nextMonth_ib.setOnClickListener(this);
		nextYear_ib = (ImageButton)v.findViewById(R.id.nextYear_iv);
		nextYear_ib.setOnClickListener(this);
		calendar_tb = (CalendarView)v.findViewById(R.id.calendar_tb);
		calendar_tb.setListener(this);
		
		updateMonth(currMonth);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("currMonth", currMonth.toDate().getTime());
	}
	
	private void updateMonth(LocalDateTime month) {
		// The end bound is one millisecond before the next month starts: the first at 00:00 gives
		// the last day at 23:59:59.999, so the range covers the whole month.
		LocalDateTime endDate = month.plusMonths(1).minusMillis(1);
		beginTime = month.toDate().getTime();
		endTime = endDate.toDate().getTime();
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
	
	private class LoadTask extends AsyncTask<Void, Void, Void> {
		private final long beginTime, endTime; 
		private int firstDay, numDays, weeks;
		ArrayList<ArrayList<ActivityModel>> arr = new ArrayList<ArrayList<ActivityModel>>();
		private int maxNum = 0;
		
		public LoadTask(long beginTime, long endTime) {
			this.beginTime = beginTime;
			this.endTime = endTime;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			DB database = DB.initialize(getActivity().getApplicationContext());
			// prefs.timeOffset is in hours; times 3600000 it becomes milliseconds before it shifts
			// both bounds.
			QueryModel qm = new QueryModel().addParam("accountId", accountId).between("beginTime", beginTime - prefs.timeOffset*3600000, endTime - prefs.timeOffset*3600000);
			ArrayList<ActivityModel> items = database.getActivities(qm, prefs, 0);
			LocalDateTime startDate = new LocalDateTime(beginTime);
			numDays = startDate.dayOfMonth().getMaximumValue();
			// Joda numbers Monday 1 through Sunday 7, so this gives day 1's column in a
			// Monday-first week: Monday 0 to Sunday 6.
			firstDay = startDate.getDayOfWeek()-1;
			// A Sunday-first week moves every day one column right and wraps Sunday from 7 to 0; a
			// month starting on Wednesday goes from column 2 to 3.
			if (!prefs.mondayFirstDay) {
				firstDay++;
				if (firstDay == 7) firstDay = 0;
				if (firstDay < 0) firstDay += 7;
			}
			// Rows for the leading blanks plus the month: 31 days starting in column 3 give
			// ceil(34/7) = 5 weeks, 35 cells.
			weeks = (int) Math.ceil((float)(numDays+firstDay)/7);
			
			for (int i=0; i<weeks * 7; i++) {
				arr.add(new ArrayList<ActivityModel>());
			}
			int size = items.size();
			for (int i=0; i < size; i++) {
				ActivityModel am = items.get(i);
				// The cell is the day's offset in the month plus the blanks before day 1, so the
				// 1st lands in cell 3 when firstDay is 3.
				int day = am.getBeginTime().getDayOfMonth()-1+firstDay;
				arr.get(day).add(am);
			}
			
			// maxNum is the largest count in any cell and goes to the calendar with the grid.
			for (int i=0; i<weeks * 7; i++) {
				if (arr.get(i).size() > maxNum) {
					maxNum = arr.get(i).size();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the background work, so the calendar view is touched
			// only here.
			updateCalendar(arr, maxNum, firstDay, weeks, numDays);
			super.onPostExecute(result);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_calendar_year, null);
	}
	
	public void updateCalendar(ArrayList<ArrayList<ActivityModel>> arr, int maxNum, int firstDay, int weeks, int numDays) {
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		calendar_tb.setItems(CalendarView.TYPE_MONTH, arr, 7, weeks, maxNum, firstDay, numDays, landscape, prefs.metric, true);
	}
	
	@Override
	public void onSelection(ArrayList<ActivityModel> activities, long startTime, long endDate) {
		AllActivitiesFragment aaf = new AllActivitiesFragment();
		Bundle b = new Bundle();
		QueryModel q = new QueryModel();
		q.between("beginTime", startTime-prefs.timeOffset*3600000, endDate - prefs.timeOffset * 3600000);
		b.putParcelable("query", q);
		b.putSerializable("prefs", prefs);
		LocalDate ld = new LocalDate(startTime);
		b.putString("title", StatsGraph.getMonths()[ld.getMonthOfYear()-1]+" "+ld.getDayOfMonth()+", "+ld.getYear());
		aaf.setArguments(b);
		((ActivitiesActivity)getActivity()).addFragment(aaf, true, ActivitiesActivity.ACTION_ALL_ACTIVITIES);
	}
	
	@Override
	public void onClick(View v) {
		// Any other view reloads the unchanged month.
		if (v.equals(prevYear_ib)) {
			currMonth = currMonth.minusYears(1);
		} else if (v.equals(prevMonth_ib)) {
			currMonth = currMonth.minusMonths(1);
		} else if (v.equals(nextMonth_ib)) {
			currMonth = currMonth.plusMonths(1);
		} else if (v.equals(nextYear_ib)) {
			currMonth = currMonth.plusYears(1);
		}
		updateMonth(currMonth);
	}

	@Override
	public void setTitle() {
		if (currMonth != null) {
			setHeader(StatsGraph.getMonths()[currMonth.getMonthOfYear()-1], Integer.toString(currMonth.getYear()));
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// Only the first-day-of-week setting forces a rebuild here, since it changes firstDay and
		// so the grid layout.
		if (key.equals("firstDayOfWeek")) {
			onUnitsChange();
		}
	}
	
	@Override
	protected void onUnitsChange() {
		updateMonth(currMonth);
		super.onUnitsChange();
	}

}

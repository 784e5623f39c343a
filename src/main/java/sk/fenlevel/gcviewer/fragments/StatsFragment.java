/*
 * Shows aggregate workout statistics for a query. LoadTask runs the query against DB off the UI
 * thread, then refresh sums duration and distance into summary text views and feeds the same list
 * to a column of StatsGraph views. The query comes in through showStats(QueryModel) and is later
 * narrowed by the date picker, the category overload of showStats and the sort dialog; each of
 * these edits the shared query and reloads. Changing the grouping or the set of visible graphs
 * only re-renders the last loaded list. startDate, endDate and group drive both the graphs and the
 * options menu, which is rebuilt through supportInvalidateOptionsMenu when they change.
 */
package sk.fenlevel.gcviewer.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IGraphStatsListener;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.QueryModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.utils.TaskUtils;
import sk.fenlevel.gcviewer.views.LineGraph;
import sk.fenlevel.gcviewer.views.StatsGraph;

public class StatsFragment extends BaseSherlockFragment {

	// variables
	private static View view;
	/**
	 * Shared filter for every load, null until showStats(QueryModel) or a state restore; loads,
	 * sorting and refresh all dereference it without a null check.
	 */
	private QueryModel query = null;
	/**
	 * Unit flag read once from prefs in onActivityCreated and passed to the distance and speed
	 * formatters.
	 */
	private boolean metric;
	private long accountId;
	/**
	 * Index of the chosen entry in the 14-entry sort list, handed back to the dialog so it reopens
	 * with that entry marked.
	 */
	private int selectedSort;

	// date related variables
	private long startDate = Long.MIN_VALUE;
	/**
	 * Long.MIN_VALUE in startDate means no date range is set; that value selects the crossed-out
	 * calendar icon and lets filterByDate skip a reload.
	 */
	private long endDate = Long.MIN_VALUE;
	/**
	 * Kind of selection last made in the date picker, passed back to it on reopen and saved across
	 * recreation.
	 */
	private int selectionType = 0;
	/**
	 * Index into the group-by options: the default 3 is the "month" entry, and 0 ("none") hides
	 * the workout-count graph and adds the sort menu item.
	 */
	private int group = 3;
	/**
	 * Last loaded activity list, kept so grouping and graph-type changes can re-render without
	 * querying again.
	 */
	private ArrayList<ActivityModel> items;
	/**
	 * Working copy of the graph checkboxes while the graph-type dialog is open; it is copied into
	 * prefs only when OK is pressed.
	 */
	private boolean[] itemsCheckeds;

	// menu ID constants
	private static final int MENU_CALENDAR = 0;
	private static final int MENU_GROUP = 1;
	private static final int MENU_GRAPHS = 2;
	private static final int MENU_SORT = 3;

	public StatsFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The sort item exists only while group is 0; group() invalidates the menu so the item
		// appears or disappears after a grouping change.
		if (group == 0) {
			menu.add(Menu.NONE, MENU_SORT, 0, R.string.menu_sort).setIcon(
					R.drawable.ic_sort).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		menu.add(Menu.NONE, MENU_GRAPHS, 0, R.string.menu_graphType).setIcon(
				R.drawable.ic_graph_type).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(Menu.NONE, MENU_GROUP, 0, R.string.menu_groupBy).setIcon(
				R.drawable.ic_group_by).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The icon reflects whether a date range is active, which is why filterByDate invalidates
		// the menu after changing startDate.
		menu.add(
				Menu.NONE,
				MENU_CALENDAR,
				0,
				R.string.menu_dateRange).setIcon(
				(startDate == Long.MIN_VALUE) ? R.drawable.ic_calendar_off
						: R.drawable.ic_calendar).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CALENDAR:
			onCalendar();
			break;
		case MENU_GROUP:
			onGroup();
			break;
		case MENU_GRAPHS:
			onGraphs();
			break;
		case MENU_SORT:
			onSort();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void onSort() {
		SelectionDialogFragment dialog = new SelectionDialogFragment();
		Bundle args = new Bundle();
		args.putString("title",
				getString(R.string.optionsTitle_sortby));
		args.putInt("selected", selectedSort);
		args.putString("lang", "optionsSortCategory");
		// Options come in field pairs that line up with "append", so index 2k sorts field k
		// descending and 2k+1 ascending; for example index 3 gives distance asc.
		args.putStringArray(
				"options",
				new String[] { "beginTime", "beginTime", "distance",
						"distance", "duration", "duration", "avgActivePace",
						"avgActivePace", "avgHeartRate", "avgHeartRate",
						"calories", "calories", "avgCadence", "avgCadence" });
		args.putStringArray(
				"append",
				new String[] { "desc", "asc", "desc", "asc", "desc", "asc",
						"desc", "asc", "desc", "asc", "desc", "asc", "desc",
						"asc" });

		dialog.setArguments(args);
		dialog.setListener(new SelectionDialogFragment.SelectionListener() {

			@Override
			public void onSelection(int type, String option, String append) {

				// The dialog returns the chosen field and direction; the query is re-sorted and
				// reloaded from the database rather than sorting the cached list in memory.
				selectedSort = type;
				query.sort(option, append);
				TaskUtils.startTask(new LoadTask());
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "sortBy");
	}

	private void onGraphs() {
		final String[] items = new String[] {
				getString(R.string.activity_distance),
				getString(R.string.activity_duration),
				getString(R.string.activity_avgSpeed),
				getString(R.string.activity_activePace),
				getString(R.string.activity_avgPace),
				getString(R.string.activity_avgHeartRate),
				getString(R.string.activity_avgCadence),
				getString(R.string.activity_calories),
				getString(R.string.activity_elevationGain),
				getString(R.string.activity_elevationLoss),
				getString(R.string.activity_hr_cost) };

		// Starts from the current prefs. The order must match the labels above and the index
		// copies in the OK handler, since position is the only link between them.
		itemsCheckeds = new boolean[] { prefs.statsShowDistance,
				prefs.statsShowDuration, prefs.statsShowSpeed,
				prefs.statsShowActivePace, prefs.statsShowAvgPace,
				prefs.statsShowHeartRate, prefs.statsShowCadence,
				prefs.statsShowCalories, prefs.statsShowElevationGain,
				prefs.statsShowElevationLoss, prefs.statsShowHRCost };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.menu_graphTypes);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.statsShowDistance = itemsCheckeds[0];
						prefs.statsShowDuration = itemsCheckeds[1];
						prefs.statsShowSpeed = itemsCheckeds[2];
						prefs.statsShowActivePace = itemsCheckeds[3];
						prefs.statsShowAvgPace = itemsCheckeds[4];
						prefs.statsShowHeartRate = itemsCheckeds[5];
						prefs.statsShowCadence = itemsCheckeds[6];
						prefs.statsShowCalories = itemsCheckeds[7];
						prefs.statsShowElevationGain = itemsCheckeds[8];
						prefs.statsShowElevationLoss = itemsCheckeds[9];
						prefs.statsShowHRCost = itemsCheckeds[10];

						// Persists the new flags, then re-renders the cached list; no reload is
						// needed because refresh decides each graph's visibility.
						prefs.updateStats(getActivity());
						refresh(StatsFragment.this.items);
					}
				}).setMultiChoiceItems(items, itemsCheckeds,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// Only the working array changes here, so closing the dialog without OK
						// leaves prefs untouched.
						itemsCheckeds[which] = isChecked;
					}
				});

		builder.show();
	}

	private void onGroup() {
		SelectionDialogFragment dialog = new SelectionDialogFragment();
		Bundle args = new Bundle();
		args.putString("title",
				getString(R.string.optionsTitle_groupBy));
		args.putInt("selected", group);
		args.putString("lang", "optionsGroupBy");
		// The chosen index becomes group, so "none" must stay first and the default of 3 maps to
		// "month".
		args.putStringArray("options", new String[] { "none", "day", "week",
				"month", "year", "dayOfYear", "weekOfYear", "monthOfYear" });
		dialog.setArguments(args);
		dialog.setListener(new SelectionDialogFragment.SelectionListener() {

			@Override
			public void onSelection(int type, String option, String append) {
				group(type);
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "groupBy");
	}

	private void onCalendar() {
		DatePickerFragment newFragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putLong("startDate", startDate);
		args.putLong("endDate", endDate);
		args.putInt("selectionType", selectionType);
		newFragment.setArguments(args);
		newFragment
				.setListener(new DatePickerFragment.DialogListener() {

					@Override
					public void onDateSet(int selectionType,
							long start, long end) {
						filterByDate(selectionType, start, end);
					}
				});
		newFragment.show(getActivity().getSupportFragmentManager(),
				"datePicker");
	}

	/**
	 * Only re-renders the cached items; group is passed to each StatsGraph in refresh rather than
	 * changing the query.
	 */
	protected void group(int type) {
		getActivity().supportInvalidateOptionsMenu();
		group = type;
		refresh(items);
	}

	protected void filterByDate(int selectionType, long start, long end) {
		// selectionType is stored even when the early return below skips the reload.
		this.selectionType = selectionType;

		// With no range before and none chosen now, nothing needs redoing. Clearing an existing
		// range still passes this check and reloads.
		if (startDate == Long.MIN_VALUE && start == Long.MIN_VALUE) {
			// nothing changed
			return;
		}

		startDate = start;
		endDate = end;

		// The previous beginTime condition is dropped first so successive ranges do not stack.
		query.remove("beginTime").between("beginTime", startDate, endDate);

		// BarIndicators
		getActivity().supportInvalidateOptionsMenu();

		TaskUtils.startTask(new LoadTask());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The hosting activity must implement IAccountProvider; otherwise this cast fails.
		accountId = ((IAccountProvider) getActivity()).getAccountId();
		metric = prefs.metric;

		if (savedInstanceState != null) {
			// On recreation the query comes from the saved parcel, and startDate and endDate are
			// read back from the saved state.
			query = savedInstanceState.getParcelable("query");
			startDate = savedInstanceState.getLong("beginTime");
			endDate = savedInstanceState.getLong("endTime");
			selectionType = savedInstanceState.getInt("selectionType");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("query", query);
		outState.putInt("selectionType", selectionType);
		outState.putLong("beginTime", startDate);
		outState.putLong("endTime", endDate);
	}

	/**
	 * Replaces the whole query, resets grouping to the month entry (3) and loads.
	 */
	public void showStats(QueryModel query) {
		this.query = query;
		group = 3;
		TaskUtils.startTask(new LoadTask());
	}

	public void showStats(String categ, String subCateg) {

		// Edits the current query in place, so an existing date range and sort order are kept.
		query.replace("activityType", categ);
		query.replace("subactivityType", subCateg);

		// When both are equal, only activityType is filtered; for example ("running", "running")
		// leaves no subactivityType condition.
		if (categ.equals(subCateg)) {
			query.remove("subactivityType");
		}

		TaskUtils.startTask(new LoadTask());
	}

	/**
	 * Recomputes totals and graphs on the UI thread. It runs after each load and again when the
	 * grouping or graph choices change, and it needs a non-null items list and an inflated view.
	 */
	public void refresh(ArrayList<ActivityModel> items) {
		this.items = items;
		ActivityModel am;
		double totalDuration = 0;
		double totalDistance = 0;
		double avgSpeed = 0;
		final int numItems = items.size();

		for (int i = 0; i < numItems; i++) {
			am = items.get(i);
			// Double.MIN_VALUE marks a missing value, which is left out of the sums.
			if (am.duration != Double.MIN_VALUE) {
				totalDuration += am.duration;
			}

			if (am.distance != Double.MIN_VALUE) {
				totalDistance += am.distance;
			}
		}

		// The speed stays 0 unless both totals are non-zero, which avoids a division by zero.
		// Otherwise distance over duration is scaled by 3.6; for example, 10000 over 3600 gives
		// about 2.78, then 10.
		if (totalDuration != 0 && totalDistance != 0) {
			avgSpeed = totalDistance / totalDuration;
			avgSpeed = avgSpeed * 3.6;
		}

		TextView tv = (TextView) view.findViewById(R.id.duration_tv);
		tv.setText(FormatUtils.toDuration(totalDuration));

		tv = (TextView) view.findViewById(R.id.distance_tv);
		tv.setText(FormatUtils.toDistance(totalDistance, metric));

		tv = (TextView) view.findViewById(R.id.speed_tv);
		tv.setText(FormatUtils.toSpeed(avgSpeed, metric));

		tv = (TextView) view.findViewById(R.id.num_tv);
		tv.setText("#" + numItems);

		final ArrayList<StatsGraph> graphs = new ArrayList<StatsGraph>();
		// Links the graphs: a point shown or hidden on one graph is mirrored on every other graph
		// in the list, with null passed as the source.
		IGraphStatsListener listener = new IGraphStatsListener() {

			@Override
			public void showPoint(float percent, StatsGraph source) {
				// The callback reads graphs when it fires, so the list includes every graph added
				// below after this listener was created.
				for (int i = 0; i < graphs.size(); i++) {
					if (graphs.get(i) != source) {
						graphs.get(i).showPoint(percent, null);
					}
				}
			}

			@Override
			public void hidePoint(StatsGraph source) {
				for (int i = 0; i < graphs.size(); i++) {
					if (graphs.get(i) != source) {
						graphs.get(i).hidePoint(null);
					}
				}
			}
		};

		StatsGraph sg;
		final boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? true
				: false;
		String categ = query.getString("activityType");

		// distance
		sg = (StatsGraph) view.findViewById(R.id.distance_sg);
		// Every graph joins the shared list and gets the listener even when its pref hides it.
		// setActivities runs only for visible graphs, so hidden ones keep whatever data they had
		// before.
		graphs.add(sg);
		sg.setListener(listener);

		if (prefs.statsShowDistance) {
			sg.setActivities(items, LineGraph.TYPE_DISTANCE, startDate,
					endDate, group, categ, prefs, isLandscape, LineGraph.TYPE_DISTANCE_SHORT);
		}
		sg.setVisibility(prefs.statsShowDistance ? View.VISIBLE : View.GONE);

		// duration
		sg = (StatsGraph) view.findViewById(R.id.duration_sg);
		graphs.add(sg);
		sg.setListener(listener);

		if (prefs.statsShowDuration) {
			sg.setActivities(items, LineGraph.TYPE_DURATION, startDate,
					endDate, group, categ, prefs, isLandscape, LineGraph.TYPE_DURATION);
		}
		sg.setVisibility(prefs.statsShowDuration ? View.VISIBLE : View.GONE);

		// speed
		sg = (StatsGraph) view.findViewById(R.id.speed_sg);
		graphs.add(sg);
		sg.setListener(listener);

		if (prefs.statsShowSpeed) {
			sg.setActivities(items, LineGraph.TYPE_SPEED, startDate,
					endDate, group, categ, prefs, isLandscape, LineGraph.TYPE_SPEED_SHORT);
		}
		sg.setVisibility(prefs.statsShowSpeed ? View.VISIBLE : View.GONE);

		// active pace
		sg = (StatsGraph) view.findViewById(R.id.pace_sg);
		graphs.add(sg);
		sg.setListener(listener);

		if (prefs.statsShowActivePace) {
			sg.setActivities(items, LineGraph.TYPE_PACE, startDate,
					endDate, group, categ, prefs, isLandscape, LineGraph.TYPE_PACE_SHORT);
		}
		sg.setVisibility(prefs.statsShowActivePace ? View.VISIBLE : View.GONE);

		// average pace
		sg = (StatsGraph) view.findViewById(R.id.paceAvg_sg);
		graphs.add(sg);
		sg.setListener(listener);

		if (prefs.statsShowAvgPace) {
			sg.setActivities(items, LineGraph.TYPE_AVG_PACE, startDate,
					endDate, group, categ, prefs, isLandscape, LineGraph.TYPE_PACE_SHORT);
		}
		sg.setVisibility(prefs.statsShowAvgPace ? View.VISIBLE : View.GONE);

		// heart rate
		sg = (StatsGraph) view.findViewById(R.id.heartRate_sg);
		graphs.add(sg);
		sg.setListener(listener);

		if (prefs.statsShowHeartRate) {
			sg.setActivities(items, LineGraph.TYPE_HEART_RATE, startDate,
					endDate, group, categ, prefs, isLandscape, LineGraph.TYPE_HEART_RATE);
		}
		sg.setVisibility(prefs.statsShowHeartRate ? View.VISIBLE : View.GONE);

		// cadence
		sg = (StatsGraph) view.findViewById(R.id.cadence_sg);
		graphs.add(sg);
		sg.setListener(listener);

		if (prefs.statsShowCadence) {
			sg.setActivities(items, LineGraph.TYPE_CADENCE, startDate,
					endDate, group, categ, prefs, isLandscape, LineGraph.TYPE_CADENCE);
		}
		sg.setVisibility(prefs.statsShowCadence ? View.VISIBLE : View.GONE);

		// calories
		sg = (StatsGraph) view.findViewById(R.id.calories_sg);
		graphs.add(sg);
		sg.setListener(listener);

		if (prefs.statsShowCalories) {
			sg.setActivities(items, LineGraph.TYPE_CALORIES, startDate,
					endDate, group, categ, prefs, isLandscape, LineGraph.TYPE_CALORIES);
		}
		sg.setVisibility(prefs.statsShowCalories ? View.VISIBLE : View.GONE);

		// elevation gain
		sg = (StatsGraph) view.findViewById(R.id.elevationGain_sg);
		graphs.add(sg);
		sg.setListener(listener);

		if (prefs.statsShowElevationGain) {
			sg.setActivities(items, LineGraph.TYPE_ELEVATION_GAIN, startDate,
					endDate, group, categ, prefs, isLandscape, LineGraph.TYPE_ELEVATION);
		}
		sg.setVisibility(prefs.statsShowElevationGain ? View.VISIBLE
				: View.GONE);

		// elevation loss
		sg = (StatsGraph) view.findViewById(R.id.elevationLoss_sg);
		graphs.add(sg);
		sg.setListener(listener);

		if (prefs.statsShowElevationLoss) {
			sg.setActivities(items, LineGraph.TYPE_ELEVATION_LOSS, startDate,
					endDate, group, categ, prefs, isLandscape, LineGraph.TYPE_ELEVATION);
		}
		sg.setVisibility(prefs.statsShowElevationLoss ? View.VISIBLE
				: View.GONE);

		// hr cost
		sg = (StatsGraph) view.findViewById(R.id.hrCost_sg);
		graphs.add(sg);
		sg.setListener(listener);

		if (prefs.statsShowHRCost) {
			sg.setActivities(items, LineGraph.TYPE_HR_COST, startDate,
					endDate, group, categ, prefs, isLandscape, LineGraph.TYPE_NUM);
		}
		sg.setVisibility(prefs.statsShowHRCost ? View.VISIBLE
				: View.GONE);

		// number of workouts
		sg = (StatsGraph) view.findViewById(R.id.num_sg);
		graphs.add(sg);
		sg.setListener(listener);

		// The workout-count graph is fed and shown only when results are grouped; with group 0 it
		// is hidden.
		if (group != 0) {
			sg.setActivities(items, LineGraph.TYPE_NUM, startDate, endDate,
					group, categ, prefs, isLandscape, LineGraph.TYPE_NUM);
		}
		sg.setVisibility((group == 0) ? View.GONE
				: View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup parent;
		// view is static, so a view from an earlier instance may still be attached; it is detached
		// before a new one is inflated.
		if (view != null) {
			parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		try {
			view = inflater.inflate(R.layout.fragment_stats, container, false);
		} catch (Exception e) {
		}

		return view;
	}

	/**
	 * Loads activities for the current query in the background and hands them to refresh on the UI
	 * thread.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Void> {

		ArrayList<ActivityModel> items;

		@Override
		protected Void doInBackground(Void... params) {
			// The pseudo-category "all" becomes no type filter: both the activity and subactivity
			// conditions are cleared on the shared query before it runs.
			String categ = query.getString("activityType");
			if (categ != null && categ.equals("all")) {
				query.replace("activityType", null).replace("subactivityType",
						null);
			}

			DB db = DB.initialize(GCViewerApp.getInstance());
			// Runs off the UI thread; items is only read in onPostExecute, after this method
			// returns.
			items = db.getActivities(query, prefs, 0);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// refresh touches views, so it must run here on the UI thread rather than in
			// doInBackground; a fragment detached meanwhile has none to touch.
			if (getActivity() != null) {
				refresh(items);
			}
			super.onPostExecute(result);
		}
	}
}

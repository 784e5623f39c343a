/*
 * Shows one account's stored activities as a selectable list, with a text filter, distance and
 * duration range sliders, a side drawer of per-category counts and today's training steps. Every
 * change to the filter, sort or range edits the shared QueryModel and calls requery, which cancels
 * any running LoadTask and starts a new one. The task reads the database in the background and
 * then, on the UI thread, refills the list, the category drawer, the range bounds and the
 * trainings row. Selecting rows by long-press switches the filter bar to a compare bar whose
 * buttons open the comparison or stats screens. A broadcast receiver, live only between onResume
 * and onPause, reacts to progress from the list service that refresh and upload start.
 */
package sk.fenlevel.gcviewer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.FastItemAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;

import sk.fenlevel.gcviewer.ActivitiesActivity;
import sk.fenlevel.gcviewer.BrowseFileActivity;
import sk.fenlevel.gcviewer.CompareActivity;
import sk.fenlevel.gcviewer.DetailActivity;
import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.StatsActivity;
import sk.fenlevel.gcviewer.TrainingDetailActivity;
import sk.fenlevel.gcviewer.adapterItem.ActivityItem;
import sk.fenlevel.gcviewer.adapters.CategoryStatsArrayAdapter;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.components.UploadToGarminTask;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.CategoryStatsModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.QueryModel;
import sk.fenlevel.gcviewer.models.TrainingStepModel;
import sk.fenlevel.gcviewer.services.BaseGarminService;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.utils.ArrayUtils;
import sk.fenlevel.gcviewer.utils.Config;
import sk.fenlevel.gcviewer.utils.LangUtils;
import sk.fenlevel.gcviewer.utils.ServiceHelper;
import sk.fenlevel.gcviewer.utils.TaskUtils;
import sk.fenlevel.gcviewer.utils.TextFilterUtil;
import sk.fenlevel.gcviewer.views.LineGraph;
import sk.fenlevel.gcviewer.views.RangeView;

public class AllActivitiesFragment extends BaseSherlockFragment implements AdapterView.OnItemLongClickListener, ITitleProvider, SwipeRefreshLayout.OnRefreshListener, FastAdapter.OnClickListener<ActivityItem>, FastAdapter.OnLongClickListener<ActivityItem> {
	/**
	 * Menu item ids, checked against item.getItemId() in onOptionsItemSelected.
	 */
	private static final int MENU_TO_STATS = 0;
	private static final int MENU_SORT = 2;
	private static final int MENU_REFRESH = 3;
	private static final int MENU_REFRESH_ALL = 4;
	private static final int MENU_INFO_FIELDS = 5;
	private static final int MENU_UPLOAD = 6;

	/**
	 * Static flag that any code can set; onResume requeries once when it is true and then clears
	 * it.
	 */
	public static boolean refresh = false;
	private static final int UPLOAD_ACTIVITY_CODE = 1;

	private FastItemAdapter<ActivityItem> mAdapter;
	/**
	 * Mirror of the last loaded result, kept in list order so selectSimilar and onItemLongClick
	 * can read models by position.
	 */
	private ArrayList<ActivityModel> models = new ArrayList<ActivityModel>();
	private SwipeRefreshLayout mPtrLayout;
	private QueryModel query;
	private long accountId;
	private String title = null;

	private CategoryStatsArrayAdapter caa;
	private ArrayList<CategoryStatsModel> categories = new ArrayList<CategoryStatsModel>();
	private EditText filter_et;
	private String lastText = "";
	private String courseName = null;
	/**
	 * Double.MIN_VALUE marks the range bounds as unknown; LoadTask recomputes them from the full
	 * result only while the minimum distance holds this marker.
	 */
	private double origMinDistanceValue = Double.MIN_VALUE;
	private double origMaxDistanceValue = Double.MIN_VALUE;
	private double origMinDurationValue = Double.MIN_VALUE;
	private double origMaxDurationValue = Double.MIN_VALUE;
	private View v;
	private boolean inChoiceMode = false;
	private int selectedSort = 0;
	private DrawerLayout drawer_dl;
	private boolean drawerOpened = false;
	private RangeView distance_rv;
	private RangeView duration_rv;
	@Bind(R.id.activities_rv) RecyclerView activities_rv;
	@Bind(R.id.cancel_btn) ImageButton cancel_btn;
	@Bind(R.id.compare_btn) Button compare_btn;
	@Bind(R.id.similar_btn) Button similar_btn;
	@Bind(R.id.clearFilter_btn) ImageButton clearFilter_ib;
	/**
	 * Working copy of the dialog's checkboxes, written back to prefs only when OK is pressed.
	 */
	private boolean[] itemsCheckeds;
	/**
	 * Kept so requery can cancel the previous load before starting a new one.
	 */
	private LoadTask currentTask;
	private LinearLayout filter_ll;
	private LinearLayout compare_ll;
	private int accountType;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's "type" extra picks the reaction: 2 only shows the spinner, 0 shows
			// it and reloads, 1 hides it and reloads. Any other value is ignored.
			int type = intent.getExtras().getInt("type");
			if (type == BaseGarminService.INTENT_TYPE_START) {
				mPtrLayout.setRefreshing(true);
			} else if (type == BaseGarminService.INTENT_TYPE_PROGRESS) {
				mPtrLayout.setRefreshing(true);
				// Resetting the bounds makes the next LoadTask measure the range views' limits
				// again from the fresh data.
				clearFilterValues();
				requery();
			} else if (type == BaseGarminService.INTENT_TYPE_COMPLETE) {
				mPtrLayout.setRefreshing(false);
				clearFilterValues();
				requery();
			}
		}

	};

	private void clearFilterValues() {
		origMinDistanceValue = Double.MIN_VALUE;
		origMaxDistanceValue = Double.MIN_VALUE;
		origMinDurationValue = Double.MIN_VALUE;
		origMaxDurationValue = Double.MIN_VALUE;
	}

	/**
	 * setHasOptionsMenu is needed, or onCreateOptionsMenu is never called for this fragment.
	 */
	public AllActivitiesFragment() {
		super();
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While in choice mode the sort and field items are left out. The upload item is added
		// only for account type 0.
		if (!inChoiceMode) {
			menu.add(0, MENU_SORT, 0, R.string.menu_sort).setIcon(R.drawable.ic_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, MENU_INFO_FIELDS, 0, R.string.menu_graphTypes).setIcon(R.drawable.ic_graph_type).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		menu.add(0, MENU_TO_STATS, 0, R.string.menu_sendToStats).setIcon(R.drawable.ic_stats).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_REFRESH_ALL, 0, R.string.menu_refresh_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		if (accountType == AccountModel.TYPE_GARMIN) {
			menu.add(0, MENU_UPLOAD, 0, R.string.menu_upload_activity).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TO_STATS: {
			sendToStats();
			break;
		}
		case MENU_SORT: {
			onSort();
			break;
		}
		case MENU_REFRESH: {
			onRefreshStarted();
			break;
		}
		case MENU_REFRESH_ALL: {
			onRefreshAllStarted(null);
			break;
		}
		case MENU_INFO_FIELDS: {
			onMenuFields();
			break;
		}
		case MENU_UPLOAD: {
			onUploadActivity();
			break;
		}
		}
		// Every branch falls through to the superclass, so its return value is what the menu
		// system gets.
		return super.onOptionsItemSelected(item);
	}

	private void onUploadActivity() {
		Intent intent = new Intent(getActivity(), BrowseFileActivity.class);
		startActivityForResult(intent, UPLOAD_ACTIVITY_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == UPLOAD_ACTIVITY_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(getActivity(), R.string.uploading, Toast.LENGTH_LONG).show();
				// BrowseFileActivity returns the chosen file path in the "result" extra. The
				// upload's completion is routed to onFileUploaded.
				String filePath = data.getStringExtra("result");
				File file = new File(filePath);
				TaskUtils.startTask(new UploadToGarminTask(file, accountId, getActivity().getApplicationContext(), new UploadToGarminTask.UploadToGarminListener() {

					@Override
					public void onComplete(boolean isOK) {
						onFileUploaded(isOK);
					}
				}));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onFileUploaded(boolean isOK) {
		// The upload may end after the user has left this screen, so its result is reported
		// through the application.
		Toast.makeText(GCViewerApp.getInstance(), isOK ? R.string.upload_successful : R.string.upload_error, Toast.LENGTH_LONG).show();
		// After a good upload the list service is asked for a type 1 sync, the same request a
		// pull-to-refresh sends, so the new activity turns up through the receiver.
		if (isOK) {
			Intent msgIntent = new Intent(GCViewerApp.getInstance(), GarminActivitiesListService.class);
			msgIntent.putExtra("accountId", accountId);
			msgIntent.putExtra("type", GarminActivitiesListService.TYPE_LAST_10);
			GCViewerApp.getInstance().startService(msgIntent);
		}
	}

	private void onMenuFields() {
		// The labels, the itemsCheckeds array and the indices written back in the OK handler must
		// all keep the same order. Index 5, for example, is heart rate in all three.
		String[] options = {
				getString(R.string.activity_duration),
				getString(R.string.activity_distance),
				getString(R.string.activity_calories),
				getString(R.string.activity_activePace),
				getString(R.string.activity_avgPace),
				getString(R.string.activity_avgHeartRate),
				getString(R.string.activity_avgCadence),
				getString(R.string.activity_avgPower),
				getString(R.string.activity_maxPower),
				getString(R.string.activity_avgSpeed),
				getString(R.string.activity_avgMovingSpeed),
		};
		itemsCheckeds = new boolean[] {
				prefs.listDuration,
				prefs.listDistance,
				prefs.listCalories,
				prefs.listActivePace,
				prefs.listAvgPace,
				prefs.listHR,
				prefs.listCadence,
				prefs.listAvgPower,
				prefs.listMaxPower,
				prefs.listAvgSpeed,
				prefs.listAvgMovingSpeed,
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.menu_graphTypes);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.listDuration = itemsCheckeds[0];
				prefs.listDistance = itemsCheckeds[1];
				prefs.listCalories = itemsCheckeds[2];
				prefs.listActivePace = itemsCheckeds[3];
				prefs.listAvgPace = itemsCheckeds[4];
				prefs.listHR = itemsCheckeds[5];
				prefs.listCadence = itemsCheckeds[6];
				prefs.listAvgPower = itemsCheckeds[7];
				prefs.listMaxPower = itemsCheckeds[8];
				prefs.listAvgSpeed = itemsCheckeds[9];
				prefs.listAvgMovingSpeed = itemsCheckeds[10];
				prefs.updateListGraphs(getActivity());
				// Each model's backgroundColor is reset to Integer.MIN_VALUE before the adapter is
				// notified, so every row is rebuilt with the newly chosen fields.
				for (int i = 0, size = models.size(); i < size; i++) {
					models.get(i).backgroundColor = Integer.MIN_VALUE;
				}
				mAdapter.notifyAdapterDataSetChanged();
			}
		});
		builder.setMultiChoiceItems(options, itemsCheckeds, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				itemsCheckeds[which] = isChecked;
			}
		});
		builder.show();
	}

	private void onSort() {
		SelectionDialogFragment fragment = new SelectionDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.optionsTitle_sortby));
		bundle.putInt("selected", this.selectedSort);
		bundle.putString("lang", "optionsSortCategory");
		// options and append are parallel arrays. Entry i of one pairs with entry i of the other,
		// so even indices sort descending and odd ones ascending; index 3 is distance, asc. The
		// chosen index is kept in selectedSort and passed back as "selected" to preselect it next
		// time.
		bundle.putStringArray("options", new String[] {
				"beginTime",
				"beginTime",
				"distance",
				"distance",
				"duration",
				"duration",
				"avgActivePace",
				"avgActivePace",
				"avgHeartRate",
				"avgHeartRate",
				"calories",
				"calories",
				"avgCadence",
				"avgCadence",
				"avgPower",
				"avgPower",
				"maxPower",
				"maxPower",
		});
		bundle.putStringArray("append", new String[] {
				"desc",
				"asc",
				"desc",
				"asc",
				"desc",
				"asc",
				"desc",
				"asc",
				"desc",
				"asc",
				"desc",
				"asc",
				"desc",
				"asc",
				"desc",
				"asc",
				"desc",
				"asc",
		});
		fragment.setArguments(bundle);
		fragment.setListener(new SelectionDialogFragment.SelectionListener() {

			@Override
			public void onSelection(int type, String option, String append) {
				selectedSort = type;
				// The sort is written into the shared query, so later filter or range changes keep
				// it.
				query.sort(option, append);
				requery();
			}
		});
		fragment.show(getActivity().getSupportFragmentManager(), "sortBy");
	}

	private void updateCompareVisibility() {
		// Exactly one selected row enables "similar" and two or more enable "compare". Any
		// selection swaps the filter bar for the compare bar, and clearing it swaps them back.
		int selected = mAdapter.getSelectedItems().size();
		if (selected > 0) {
			compare_ll.setVisibility(View.VISIBLE);
			similar_btn.setEnabled(selected == 1);
			compare_btn.setEnabled(selected >= 2);
			filter_ll.setVisibility(View.GONE);
		} else {
			compare_ll.setVisibility(View.GONE);
			filter_ll.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A saved query restores state after recreation. Arguments, when present, replace it
		// anyway, because they survive recreation too.
		if (savedInstanceState != null) {
			query = savedInstanceState.getParcelable("query");
		} else {
			query = new QueryModel();
			setTitle();
		}
		accountId = ((IAccountProvider) getActivity()).getAccountId();
		accountType = ((IAccountProvider) getActivity()).getAccountType();
		Bundle args = getArguments();
		if (args != null) {
			query = args.getParcelable("query");
			String category = query.getString("activityType");
			String subCategory = query.getString("subactivityType");
			// A subcategory equal to its category adds nothing, so it is dropped and the query
			// filters on the category alone.
			if (category != null && category.equals(subCategory)) {
				query.remove("subactivityType");
			}
			courseName = args.getString("courseName");
			title = args.getString("title");
		}
		super.onActivityCreated(savedInstanceState);
		// This runs after the superclass so that any prefs it sets are kept; checkRequired then
		// only fills what is still null before the first load.
		checkRequired();
		requery();
	}

	private void checkRequired() {
		// Guarantees query and prefs are non-null. LoadTask calls this too, because it may run
		// before onActivityCreated has filled them.
		if (query == null) {
			query = new QueryModel();
		}
		if (prefs == null) {
			prefs = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(getActivity()));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("query", query);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_all_activities, container, false);
		ButterKnife.bind(this, v);
		filter_et = (EditText) v.findViewById(R.id.filter_et);
		filter_et.addTextChangedListener(watcher);
		// Long-press toggles selection with multi-select on. The item identifier is set to the
		// model id in onPostExecute, which keeps the stable ids consistent.
		mAdapter = new FastItemAdapter<ActivityItem>();
		mAdapter.setHasStableIds(true);
		mAdapter.withOnClickListener(this);
		mAdapter.withOnLongClickListener(this);
		mAdapter.withSelectable(true);
		mAdapter.withSelectOnLongClick(true);
		mAdapter.withMultiSelect(true);
		activities_rv.setLayoutManager(new LinearLayoutManager(getContext()));
		activities_rv.setAdapter(mAdapter);
		mPtrLayout = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
		mPtrLayout.setOnRefreshListener(this);
		// caa wraps the same categories list that onPostExecute clears and refills, so only a
		// notify is needed after each load.
		caa = new CategoryStatsArrayAdapter(getActivity(), 0, categories);
		drawer_dl = (DrawerLayout) v.findViewById(R.id.stats_dl);
		ListView categs = (ListView) v.findViewById(R.id.stats_lv);
		categs.setAdapter(caa);
		categs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a category opens a nested list that copies the current query and swaps
				// in that activity type, so text, sort and range filters carry over.
				Bundle bundle = new Bundle();
				QueryModel q = new QueryModel(query);
				q.replace("activityType", caa.getItem(position).activityType);
				bundle.putParcelable("query", q);
				bundle.putSerializable("prefs", prefs);
				AllActivitiesFragment fragment = new AllActivitiesFragment();
				fragment.setArguments(bundle);
				((ActivitiesActivity) getActivity()).addFragment(fragment, true, ActivitiesActivity.ACTION_ALL_ACTIVITIES, true);
				drawer_dl.closeDrawers();
			}
		});
		drawer_dl.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				Log.d("offset", "offset " + slideOffset);
				// While the drawer is closed, a slide still under 0.05 opens it fully. While it is
				// open, a slide past 0.95 closes it.
				if (!drawerOpened && slideOffset < 0.05f) {
					drawer_dl.openDrawer(Gravity.RIGHT);
				} else if (drawerOpened && slideOffset > 0.95f) {
					drawer_dl.closeDrawer(Gravity.RIGHT);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				drawerOpened = true;
				((ActivitiesActivity) getActivity()).setLocked(true);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				drawerOpened = false;
				((ActivitiesActivity) getActivity()).setLocked(false);
			}
		});
		RangeView.RangeListener rl = new RangeView.RangeListener() {

			// Both range views share one listener. The field name they report, "distance" or
			// "duration", picks which between condition the query replaces.
			@Override
			public void onRangeChange(double min, double max, String field) {
				query.between(field, min, max);
				requery();
			}
		};
		distance_rv = (RangeView) v.findViewById(R.id.distance_rv);
		distance_rv.setDrawer(drawer_dl);
		distance_rv.setListener(rl);
		duration_rv = (RangeView) v.findViewById(R.id.duration_rv);
		duration_rv.setDrawer(drawer_dl);
		duration_rv.setListener(rl);
		filter_ll = (LinearLayout) v.findViewById(R.id.filter_ll);
		compare_ll = (LinearLayout) v.findViewById(R.id.compare_ll);
		compare_ll.setVisibility(View.GONE);
		updateToStatsVisibility();
		return v;
	}

	@OnClick(R.id.cancel_btn)
	public void onCancelSelection() {
		mAdapter.deselect();
		updateCompareVisibility();
	}

	@OnClick(R.id.similar_btn)
	public void selectSimilar() {
		ArrayList<Long> ids = new ArrayList<Long>();
		// The first selected item is the reference. updateCompareVisibility enables this button
		// only when exactly one row is selected.
		ActivityModel baseSimilar = mAdapter.getSelectedItems().iterator().next().getModel();
		int size = models.size();
		// A reference without a start point skips the location test, so only duration, distance
		// and subtype decide.
		boolean ignoreLat = baseSimilar.beginLat == Double.MIN_VALUE;
		float[] results = new float[10];
		for (int i = 0; i < size; i++) {
			ActivityModel am = models.get(i);
			boolean isClose = false;
			// Only activities with a known start point count, and they must have started within
			// 100 metres of the reference. Location.distanceBetween writes that distance into
			// results[0].
			if (!ignoreLat && am.beginLat != Double.MIN_VALUE && am.beginLon != Double.MIN_VALUE) {
				Location.distanceBetween(am.beginLat, am.beginLon, baseSimilar.beginLat, baseSimilar.beginLon, results);
				isClose = results[0] < 100;
			}
			if (isClose || ignoreLat) {
				// The bounds are strict. With a reference duration of 100 and distance of 10, a
				// match needs duration between 80 and 120 and distance between 9.7 and 10.3, plus
				// the same subactivity type. The reference itself passes.
				if (am.duration > baseSimilar.duration * 0.80 && am.duration < baseSimilar.duration * 1.20) {
					if (am.distance > baseSimilar.distance * 0.97 && am.distance < baseSimilar.distance * 1.03) {
						if (TextUtils.equals(am.subactivityType, baseSimilar.subactivityType)) {
							ids.add(am.id);
						}
					}
				}
			}
			// The scan stops once 10 matches are found, so at most ten ids go to CompareActivity,
			// in list order.
			if (ids.size() == 10) {
				break;
			}
		}
		long[] outIds = new long[ids.size()];
		for (int i = 0; i < outIds.length; i++) {
			outIds[i] = ids.get(i);
		}
		Intent intent = new Intent(getActivity(), CompareActivity.class);
		intent.putExtra("ids", outIds);
		intent.putExtra("prefs", prefs);
		intent.putExtra("type", accountType);
		startActivity(intent);
	}

	@OnClick(R.id.compare_btn)
	public void compareSelected() {
		Intent intent = new Intent(getActivity(), CompareActivity.class);
		// Selected item identifiers equal the model ids, because onPostExecute sets them with
		// withIdentifier.
		intent.putExtra("ids", ArrayUtils.toLong(Observable.from(mAdapter.getSelectedItems()).map(item -> {return item.getIdentifier();}).toList().toBlocking().first()));
		intent.putExtra("prefs", prefs);
		intent.putExtra("type", accountType);
		startActivity(intent);
	}

	@OnClick(R.id.clearFilter_btn)
	protected void clearFilter() {
		// An empty text runs through the watcher like any other edit, which resets the text filter
		// and hides the clear button.
		filter_et.setText("");
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The check against lastText skips callbacks that leave the text unchanged, so no
			// reload runs for them. TextFilterUtil turns the text into query conditions before the
			// reload.
			if (!s.toString().equals(lastText)) {
				lastText = s.toString();
				TextFilterUtil.filter(prefs, lastText, query);
				updateToStatsVisibility();
				requery();
			}
		}
	};

	protected void sendToStats() {
		Intent intent = new Intent(getActivity(), StatsActivity.class);
		intent.putExtra("accountId", accountId);
		// A copy is sent so that adding the _id condition leaves this list's own query untouched.
		// With no selection, the stats cover everything the list currently matches.
		QueryModel qm = new QueryModel(query);
		if (mAdapter.getSelectedItems().size() != 0) {
			qm.in("_id", ArrayUtils.toLong(Observable.from(mAdapter.getSelectedItems()).map(item -> {return item.getIdentifier();}).toList().toBlocking().first()));
		}
		intent.putExtra("query", qm);
		intent.putExtra("prefs", prefs);
		startActivity(intent);
	}

	private void updateToStatsVisibility() {
		clearFilter_ib.setVisibility(lastText.length() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onResume() {
		// The receiver listens for "activitiesProgress" only while the fragment is resumed.
		// onPause must unregister it, because registering twice is not allowed.
		getActivity().registerReceiver(receiver, new IntentFilter("activitiesProgress"));
		if (refresh) {
			requery();
			refresh = false;
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(receiver);
		super.onPause();
	}

	protected void requery() {
		// cancel(true) on an AsyncTask means its onPostExecute is not called, so an older, slower
		// load cannot overwrite a newer one.
		if (currentTask != null) {
			currentTask.cancel(true);
		}
		currentTask = new LoadTask();
		TaskUtils.startTask(currentTask);
	}

	@Override
	public void onRefresh() {
		onRefreshStarted();
	}

	@Override
	public boolean onClick(View v, IAdapter<ActivityItem> adapter, ActivityItem item, int position) {
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		intent.putExtra("prefs", prefs);
		intent.putExtra("_id", item.getModel().id);
		intent.putExtra("type", accountType);
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onLongClick(View v, IAdapter<ActivityItem> adapter, ActivityItem item, int position) {
		// Selection has already been toggled by the adapter because select-on-long-click is on.
		// This only redraws the row's background and updates the bars.
		item.updateBackground(v);
        updateCompareVisibility();
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		// The position indexes models directly, so it assumes the view lists models in the same
		// order.
		ActivityModel activity = models.get(position);
		filter_et.setText(activity.name);
		return true;
	}

	public void drawTrainings(ArrayList<TrainingStepModel> trainings) {
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.trainings_ll);
		// Old rows are removed first, so repeated loads never stack duplicates. A null list or a
		// detached fragment then leaves the container empty.
		ll.removeAllViews();
		if (trainings == null || getActivity() == null) {
			return;
		}
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < trainings.size(); i++) {
			final TrainingStepModel tim = trainings.get(i);
			tim.processDescription();
			LinearLayout rl = (LinearLayout) li.inflate(R.layout.item_training_notify, null);
			TextView nam_tv = (TextView) rl.findViewById(R.id.name_tv);
			nam_tv.setText(tim.trainingName);
			TextView desc_tv = (TextView) rl.findViewById(R.id.description_tv);
			desc_tv.setText(tim.title);
			// The id is copied into a final local so each row's click listener opens its own
			// training.
			final long trainingId = tim.trainingId;
			ll.addView(rl);
			rl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), TrainingDetailActivity.class);
					intent.putExtra("_id", trainingId);
					intent.putExtra("accountId", accountId);
					intent.putExtra("prefs", prefs);
					startActivity(intent);
				}
			});
		}
	}

	@Override
	public void setTitle() {
		// Subtitle precedence, from lowest to highest: the activity category label, then the
		// subcategory label, then an explicit title. The course name is used only when neither
		// category has a label. With "title" in the arguments, that title always wins.
		if (query != null) {
			String subtitle = LangUtils.getString("category_" + query.getString("subactivityType"), getActivity(), true);
			if (subtitle == null) {
				subtitle = LangUtils.getString("category_" + query.getString("activityType"), getActivity(), true);
			}
			if (subtitle == null) {
				subtitle = courseName;
			}
			if (title != null) {
				subtitle = title;
			}
			setHeader(getString(R.string.activityTitle_activities), subtitle);
		}
	}

	private void onRefreshStarted() {
		// The service class depends on the account type. Type 1 asks for a normal sync and type 3,
		// sent by onRefreshAllStarted, a full one. The spinner is then driven by the broadcasts
		// handled in receiver.
		Intent intent = new Intent(getActivity(), ServiceHelper.getActivitiesListService(accountType));
		intent.putExtra("type", GarminActivitiesListService.TYPE_LAST_10);
		intent.putExtra("accountId", accountId);
		getActivity().startService(intent);
	}

	private void onRefreshAllStarted(Object object) {
		mPtrLayout.setRefreshing(true);
		Intent intent = new Intent(getActivity(), ServiceHelper.getActivitiesListService(accountType));
		intent.putExtra("type", GarminActivitiesListService.TYPE_UPDATE_ALL);
		intent.putExtra("accountId", accountId);
		getActivity().startService(intent);
	}

	@Override
	protected void onUnitsChange() {
		// The model cache is cleared so values are formatted again in the new units. This load is
		// started directly and is not stored in currentTask.
		ActivityModel.resetCache();
		TaskUtils.startTask(new LoadTask());
		super.onUnitsChange();
	}

	class LoadTask extends AsyncTask<Void, Void, ArrayList<ActivityModel>> {
		private ArrayList<TrainingStepModel> trainings;
		private ArrayList<CategoryStatsModel> cts = new ArrayList<CategoryStatsModel>();
		// The task's own copies, taken on the UI thread: the screen may change the query and the
		// bounds while doInBackground runs.
		private QueryModel query;
		private double origMinDistanceValue = AllActivitiesFragment.this.origMinDistanceValue, origMaxDistanceValue = AllActivitiesFragment.this.origMaxDistanceValue;
		private double origMinDurationValue = AllActivitiesFragment.this.origMinDurationValue, origMaxDurationValue = AllActivitiesFragment.this.origMaxDurationValue;

		private LoadTask() {
			checkRequired();
			query = new QueryModel(AllActivitiesFragment.this.query.replace("accountId", accountId));
		}

		@Override
		protected ArrayList<ActivityModel> doInBackground(Void... params) {
			DB database = DB.initialize(GCViewerApp.getInstance());
			ArrayList<ActivityModel> activities = database
					.getActivities(query, prefs, 0);
			cts = CategoryStatsModel.processCount(activities);
			// Bounds are measured only while still unknown, so loads caused by moving a range
			// slider keep the original limits. For distances 5, 12 and 8 they come out as 5 and
			// 12. With no rows the markers stay and are measured again next time.
			if (origMinDistanceValue == Double.MIN_VALUE) {
				ActivityModel am;
				int size = activities.size();
				if (size != 0) {
					origMinDistanceValue = Double.MAX_VALUE;
					origMinDurationValue = Double.MAX_VALUE;
				}
				for (int i = 0; i < size; i++) {
					am = activities.get(i);
					// Values equal to Double.MIN_VALUE count as missing and are left out of the
					// bounds.
					if (am.distance != Double.MIN_VALUE) {
						if (am.distance < origMinDistanceValue) {
							origMinDistanceValue = am.distance;
						}
						if (am.distance > origMaxDistanceValue) {
							origMaxDistanceValue = am.distance;
						}
					}
					if (am.duration != Double.MIN_VALUE) {
						if (am.duration < origMinDurationValue) {
							origMinDurationValue = am.duration;
						}
						if (am.duration > origMaxDurationValue) {
							origMaxDurationValue = am.duration;
						}
					}
				}
			}
			// Bounds below zero are raised to 0 before they reach the range views.
			origMinDistanceValue = Math.max(origMinDistanceValue, 0);
			origMaxDistanceValue = Math.max(origMaxDistanceValue, 0);
			origMinDurationValue = Math.max(origMinDurationValue, 0);
			origMaxDurationValue = Math.max(origMaxDurationValue, 0);
			// Training steps are loaded only when the notification preference is on and Config.PRO
			// is set. withMillisOfDay(0) gives the start of today in local time.
			if (prefs.showTrainingPlanNotifications && Config.PRO) {
				trainings = database.getTrainingsForToday(new DateTime().withMillisOfDay(0).getMillis(), accountId);
			}
			return activities;
		}

		@Override
		protected void onPostExecute(ArrayList<ActivityModel> result) {
			if (getActivity() != null) {
				getActivity().supportInvalidateOptionsMenu();
			}
			// models is refilled in place because selectSimilar and onItemLongClick read it by
			// position. inChoiceMode is reset along with the new data.
			models.clear();
			models.addAll(result);
			inChoiceMode = false;
            // Each item's identifier is its model id. compareSelected and sendToStats read the
            // selection back through this identifier.
            List<ActivityItem> items = Observable.from(result).map(item -> new ActivityItem(item, prefs).withIdentifier(item.id)).toList().toBlocking().first();
			mAdapter.set(items);
            mAdapter.notifyAdapterDataSetChanged();
			categories.clear();
			categories.addAll(cts);
			caa.setPrefs(prefs);
			caa.notifyDataSetChanged();
			// Both range views get their limits from the bounds computed in doInBackground.
			AllActivitiesFragment.this.origMinDistanceValue = origMinDistanceValue;
			AllActivitiesFragment.this.origMaxDistanceValue = origMaxDistanceValue;
			AllActivitiesFragment.this.origMinDurationValue = origMinDurationValue;
			AllActivitiesFragment.this.origMaxDurationValue = origMaxDurationValue;
			distance_rv.setValues(origMinDistanceValue, origMaxDistanceValue, "distance", LineGraph.TYPE_DISTANCE, prefs);
			duration_rv.setValues(origMinDurationValue, origMaxDurationValue, "duration", LineGraph.TYPE_DURATION, prefs);
			drawTrainings(trainings);
			super.onPostExecute(result);
		}
	}
}

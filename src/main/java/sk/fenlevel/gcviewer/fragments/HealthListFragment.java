/*
 * Lists the account's stored health records and can plot one chosen measurement over time above
 * the list. LoadTask reads all records, fills the shared arr list behind the adapter, and builds a
 * summary HealthModel whose fields count how many records carry each measurement. addFormats turns
 * those counts into the graph choices offered by the selection dialog. Choosing one starts
 * ProcessGraphTask, which pulls that field from every record by reflection and hands the points to
 * drawGraph. Pull-to-refresh or the refresh menu starts a sync service, and its "healthProgress"
 * broadcast with type 1 triggers a reload.
 */
package sk.fenlevel.gcviewer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import sk.fenlevel.gcviewer.ActivitiesActivity;
import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.adapters.HealthArrayAdapter;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IPagerActivity;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.HealthModel;
import sk.fenlevel.gcviewer.models.PointModel;
import sk.fenlevel.gcviewer.services.BaseGarminService;
import sk.fenlevel.gcviewer.services.GarminHealthListService;
import sk.fenlevel.gcviewer.services.SporttracksHealthListService;
import sk.fenlevel.gcviewer.utils.Config;
import sk.fenlevel.gcviewer.utils.TaskUtils;
import sk.fenlevel.gcviewer.views.HealthGraph;
import sk.fenlevel.gcviewer.views.LineGraph;

public class HealthListFragment extends BaseSherlockFragment implements ITitleProvider,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Static flag checked by setTitle: when it is set, the next setTitle reloads the list, and the
	 * flag is cleared either way.
	 */
	public static boolean refresh = false;

	private long accountId;
	private int accountType;
	private LoadTask task;

	public HealthListFragment() {
		setHasOptionsMenu(true);
	}

	private ArrayList<HealthModel> arr = new ArrayList<HealthModel>();
	private View view;
	private ListView lv;
	private HealthArrayAdapter hca;

	private static final int MENU_GRAPH = 0;
	private static final int MENU_ADD = 1;
	private static final int MENU_REFRESH = 2;

	/**
	 * Summary built by LoadTask. Each field holds how many records have that measurement, or
	 * Double.MIN_VALUE if none do.
	 */
	private HealthModel hm;
	/**
	 * Index into both graphs and formats, where 0 is the "none" entry meaning no graph. It is
	 * saved and restored across instance state together with selectedOption.
	 */
	private int selectedGraph = 0;
	private String selectedOption;
	private LinearLayout graph_ll;
	private ArrayList<String> graphs;
	private ArrayList<Integer> formats;
	private SwipeRefreshLayout mPtrLayout;
	private ActivityModel am;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The add-record item appears only for account type 0, the same type that onRefresh syncs
		// through GarminHealthListService.
		if (accountType == AccountModel.TYPE_GARMIN) {
			menu.add(0, MENU_ADD, 0, R.string.menu_healthAddNew).setIcon(R.drawable.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		menu.add(0, MENU_REFRESH, 0, "").setIcon(R.drawable.ic_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MENU_GRAPH, 0, R.string.menu_graphType).setIcon(R.drawable.ic_graph_type)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_GRAPH:
			showGraphDialog();
			break;
		case MENU_ADD:
			HealthAddFragment haf = new HealthAddFragment();
			((IPagerActivity) getActivity()).addFragment(haf, ActivitiesActivity.ACTION_HEALTH_ADD);
			break;
		case MENU_REFRESH:
			mPtrLayout.setRefreshing(true);
			onRefresh();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds two parallel lists that stay the same length: graphs holds the HealthModel field
	 * names offered in the dialog, and formats holds the code passed to HealthGraph for the same
	 * index. A field is offered only if the summary counted at least one record for it. With
	 * weight in 3 records and nothing else, the lists become ["none","weight"] and [0,7]. The
	 * strings must match field names exactly, because ProcessGraphTask looks them up by name.
	 */
	private void addFormats() {
		graphs = new ArrayList<String>();
		formats = new ArrayList<Integer>();
		graphs.add("none");
		formats.add(0);

		add(graphs, hm.weight, "weight", LineGraph.TYPE_WEIGHT);
		add(graphs, hm.bodyFat, "bodyFat", LineGraph.TYPE_PERCENT);
		add(graphs, hm.bodyVisceralFat, "bodyVisceralFat", LineGraph.TYPE_PERCENT);
		add(graphs, hm.bodyWater, "bodyWater", LineGraph.TYPE_PERCENT);
		add(graphs, hm.bodyBoneMass, "bodyBoneMass", LineGraph.TYPE_WEIGHT);
		add(graphs, hm.bodyMuscleMass, "bodyMuscleMass", LineGraph.TYPE_WEIGHT);
		add(graphs, hm.dailyCaloricIntake, "dailyCaloricIntake", LineGraph.TYPE_NUM);
		add(graphs, hm.bodyMetabolicAge, "bodyMetabolicAge", LineGraph.TYPE_NUM);
		add(graphs, hm.activityClass, "activityClass", LineGraph.TYPE_NUM);
		add(graphs, hm.bodyPhysiqueRating, "bodyPhysiqueRating", LineGraph.TYPE_NUM);
		add(graphs, hm.height, "height", LineGraph.TYPE_NUM);
	}

	private void showGraphDialog() {
		// The lists are built from the summary of each load; before the first load ends there is
		// nothing to offer.
		if (hm == null) {
			return;
		}
		SelectionDialogFragment fragment = new SelectionDialogFragment();
		Bundle bundle = new Bundle();
		String[] options = new String[graphs.size()];
		options = graphs.toArray(options);
		bundle.putStringArray("options", options);
		bundle.putInt("selected", selectedGraph);
		bundle.putString("lang", "optionsHealth");
		bundle.putString("title", getString(R.string.optionsTitle_graph));
		fragment.setArguments(bundle);
		fragment.setListener(new SelectionDialogFragment.SelectionListener() {

			@Override
			public void onSelection(int type, String option, String append) {
				// The dialog reports the chosen index and its option string, which become
				// selectedGraph and selectedOption.
				onGraphSelected(type, option);
			}
		});
		fragment.show(getActivity().getSupportFragmentManager(), "graphType");
	}

	private void add(ArrayList<String> graphs, double val, String string, int format) {
		// Counts start at Double.MIN_VALUE and rise to 1 or more, so val > 0 means at least one
		// record has the field.
		if (val > 0 && val != Double.MIN_VALUE) {
			graphs.add(string);
			formats.add(format);
		}
	}

	protected void onGraphSelected(int type, String option) {
		if (hm == null || arr == null) {
			return;
		}
		selectedGraph = type;
		selectedOption = option;

		if (type != 0) {
			ProcessGraphTask pgt = new ProcessGraphTask(option, arr);
			TaskUtils.startTask(pgt);
		} else {
			graph_ll.removeAllViews();
		}
	}

	public void drawGraph(ActivityModel am) {
		this.am = am;
		graph_ll.removeAllViews();

		HealthGraph lg = new HealthGraph(getActivity());

		if (formats == null) {
			addFormats();
		}

		// selectedGraph indexes formats the same way it indexed graphs in the dialog, so the
		// format code matches the plotted field.
		lg.setHealth(am.track, formats.get(selectedGraph), prefs.metric);
		graph_ll.addView(lg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, getResources()
				.getDimensionPixelSize(R.dimen.grid_30)));
	}

	public void setGraphs(HealthModel hm) {
		this.hm = hm;
		// the choices follow the new summary, and the chosen graph keeps its field
		addFormats();
		selectedGraph = Math.max(0, graphs.indexOf(selectedOption));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		accountId = ((IAccountProvider) getActivity()).getAccountId();
		accountType = ((IAccountProvider) getActivity()).getAccountType();

		if (savedInstanceState != null) {
			selectedGraph = savedInstanceState.getInt("selectedHealthGraph");
			selectedOption = savedInstanceState.getString("selectedHealthOption");
		}

		lv = (ListView) view.findViewById(R.id.health_lv);
		hca = new HealthArrayAdapter(getActivity(), 0, arr);

		// Non-pro builds get a footer. It is added before setAdapter, which older ListView
		// versions require for footers.
		if (!Config.PRO) {
			lv.addFooterView(Config.footerView(getActivity(), R.layout.footer_limited_records,
					R.string.pro_limit_records, "healthFooter"));
		}

		lv.setAdapter(hca);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		graph_ll = (LinearLayout) view.findViewById(R.id.graph_ll);

		task = new LoadTask();
		TaskUtils.startTask(task);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("selectedHealthOption", selectedOption);
		outState.putInt("selectedHealthGraph", selectedGraph);
	}

	@Override
	public void onResume() {
		// Registered only between onResume and onPause, so sync broadcasts are handled only while
		// the fragment is resumed.
		getActivity().registerReceiver(receiver, new IntentFilter("healthProgress"));
		super.onResume();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(receiver);
		// Cancelling keeps a task that finishes after the pause from touching the views.
		task.cancel(false);
		super.onPause();
	}

	private void fillView(ArrayList<HealthModel> arr) {
		// Clears and then copies into the same list the adapter holds. Callers must not pass
		// this.arr itself, or it would be emptied before the copy.
		this.arr.clear();
		this.arr.addAll(arr);
		hca.setPrefs(prefs);
		hca.notifyDataSetChanged();
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {

		ArrayList<HealthModel> arr;
		HealthModel hm;

		public LoadTask() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			DB database = DB.initialize(GCViewerApp.getInstance());
			arr = database.getHealth(accountId);

			// count, per field, the records that have a value
			hm = new HealthModel();

			// For example, three records of which only two have bodyFat leave hm.bodyFat at 2. If
			// none has height, hm.height stays Double.MIN_VALUE.
			int size = arr.size();
			for (int i = 0; i < size; i++) {
				HealthModel item = arr.get(i);
				hm.activityClass = add(hm.activityClass, item.activityClass);
				hm.bodyBoneMass = add(hm.bodyBoneMass, item.bodyBoneMass);
				hm.bodyFat = add(hm.bodyFat, item.bodyFat);
				hm.bodyMetabolicAge = add(hm.bodyMetabolicAge, item.bodyMetabolicAge);
				hm.bodyMuscleMass = add(hm.bodyMuscleMass, item.bodyMuscleMass);
				hm.bodyPhysiqueRating = add(hm.bodyPhysiqueRating, item.bodyPhysiqueRating);
				hm.bodyVisceralFat = add(hm.bodyVisceralFat, item.bodyVisceralFat);
				hm.bodyWater = add(hm.bodyWater, item.bodyWater);
				hm.dailyCaloricIntake = add(hm.dailyCaloricIntake, item.dailyCaloricIntake);
				hm.height = add(hm.height, item.height);
				hm.weight = add(hm.weight, item.weight);
			}

			return null;
		}

		/**
		 * The first present value turns the Double.MIN_VALUE start into 0 before incrementing, so
		 * the result is a count from 1 upward. Absent values leave it unchanged.
		 */
		private double add(double origVal, double val) {
			if (val != Double.MIN_VALUE) {
				if (origVal == Double.MIN_VALUE) {
					origVal = 0;
				}
				origVal++;
			}
			return origVal;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isCancelled()) {
				fillView(arr);
				setGraphs(hm);
				// Reapplies the current or restored graph choice to the freshly loaded data.
				onGraphSelected(selectedGraph, selectedOption);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_health_list, container, false);
		mPtrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		mPtrLayout.setOnRefreshListener(this);
		return view;
	}

	@Override
	public void setTitle() {
		setHeader(getString(R.string.activityTitle_health), null);

		if (refresh) {
			task = new LoadTask();
			TaskUtils.startTask(task);
		}

		refresh = false;
	}

	@Override
	public void onRefresh() {
		// Account type 0 syncs through GarminHealthListService and any other type through
		// SporttracksHealthListService. Completion comes back through the receiver below.
		Intent intent = new Intent(getActivity(), accountType == AccountModel.TYPE_GARMIN ? GarminHealthListService.class
				: SporttracksHealthListService.class);

		intent.putExtra("accountId", accountId);
		getActivity().startService(intent);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");

			// Type 1 stops the refresh indicator and reloads the list from the database; other
			// types are ignored.
			if (type == BaseGarminService.INTENT_TYPE_COMPLETE) {
				mPtrLayout.setRefreshing(false);
				task = new LoadTask();
				TaskUtils.startTask(task);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
		IPagerActivity act = (IPagerActivity) getActivity();
		HealthDetailFragment hdf = new HealthDetailFragment();
		Bundle bundle = new Bundle();
		// The row id is passed under "accountId", which HealthDetailFragment reads as the record
		// id.
		bundle.putLong("accountId", id);
		hdf.setArguments(bundle);
		act.addFragment(hdf, ActivitiesActivity.ACTION_HEALTH_DETAIL);
	}

	@Override
	protected void onUnitsChange() {
		// A copy is needed because fillView clears arr before copying from its argument.
		ArrayList<HealthModel> models = new ArrayList<HealthModel>(arr);
		fillView(models);
		// Redraws from the points last computed into am, using the new unit setting, without
		// recomputing them.
		if (selectedGraph != 0) {
			graph_ll.removeAllViews();
			drawGraph(am);
		}
		super.onUnitsChange();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
		return false;
	}

	private class ProcessGraphTask extends AsyncTask<Void, Void, Void> {
		private final String option;
		private final ArrayList<HealthModel> items;
		private ActivityModel am;

		public ProcessGraphTask(String option, ArrayList<HealthModel> arr) {
			this.option = option;
			this.items = arr;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The field is looked up on the first record's runtime class, and every record is then
			// read through that same Field.
			HealthModel item = items.get(0);
			Class<? extends HealthModel> cls = item.getClass();
			am = new ActivityModel();
			try {
				Field f = cls.getDeclaredField(option);
				int size = items.size();
				for (int i = 0; i < size; i++) {
					item = items.get(i);
					double val = f.getDouble(item);
					if (val != Double.MIN_VALUE) {
						PointModel pm = new PointModel();
						pm.distance = val;
						pm.time = item.time;
						// Inserting at index 0 reverses the list order, so records [a, b, c]
						// become track [c, b, a]. The value is carried in the distance slot and
						// the record time in time, for HealthGraph to plot.
						am.track.add(0, pm);
					}
				}
			} catch (NoSuchFieldException e) {
				// If the option names no declared field, drawGraph still runs with whatever points
				// were collected.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			drawGraph(am);
			super.onPostExecute(result);
		}
	}
}

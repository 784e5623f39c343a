/*
 * Lists either active or past goals for the current account, chosen by the "type" argument, and
 * opens the matching activities when a goal is tapped. onCreateView creates the list and the
 * adapter. onActivityCreated then sets the mode, shows what the database already holds via
 * LoadTask, and starts GarminGoalsListService to download fresh data. A "goalsProgress" broadcast
 * with type 1 reloads from the database, but only while the fragment is resumed. Tapping a goal
 * pushes an AllActivitiesFragment filtered to the goal's time span and activity type.
 */
package sk.fenlevel.gcviewer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.ActivitiesActivity;
import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.adapters.GoalsArrayAdapter;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.models.GoalModel;
import sk.fenlevel.gcviewer.models.QueryModel;
import sk.fenlevel.gcviewer.services.BaseGarminService;
import sk.fenlevel.gcviewer.services.GarminGoalsListService;
import sk.fenlevel.gcviewer.utils.LangUtils;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class GoalsListFragment extends BaseSherlockFragment implements
		android.widget.AdapterView.OnItemClickListener, ITitleProvider {

	private GoalsArrayAdapter caa;
	private ArrayList<GoalModel> models;
	private long accountId;
	/**
	 * "active" selects active goals; any other value is treated as past, both in the database
	 * query and in the title.
	 */
	private String type;

	@Override
	public void onResume() {
		getActivity().registerReceiver(this.receiver,
				new IntentFilter("goalsProgress"));
		super.onResume();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(this.receiver);
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		accountId = ((IAccountProvider) getActivity()).getAccountId();
		type = getArguments().getString("type");
		// caa already exists because onCreateView ran first; type must be read before this line,
		// since LoadTask and setTitle both depend on it.
		caa.setActive(type.equals("active"));

		// Shows the cached goals at once, before the download started below finishes.
		reload();

		Intent intent = new Intent(getActivity(), GarminGoalsListService.class);
		intent.putExtra("type", type);
		intent.putExtra("accountId", accountId);
		getActivity().startService(intent);

		super.onActivityCreated(savedInstanceState);
	}

	private void reload() {
		TaskUtils.startTask(new LoadTask());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_goals_list, container,
				false);
		models = new ArrayList<GoalModel>();
		caa = new GoalsArrayAdapter(getActivity(), 0, models);
		ListView lv = (ListView) v.findViewById(R.id.goals_lv);
		lv.setAdapter(caa);
		lv.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes models directly, which matches the rows because caa is built over
		// models.
		GoalModel gm = models.get(position);

		AllActivitiesFragment aaf = new AllActivitiesFragment();
		Bundle bundle = new Bundle();
		QueryModel query = new QueryModel();

		// Both goal ends are shifted back by prefs.timeOffset hours at 3,600,000 ms per hour; for
		// example, an offset of 2 moves each bound 7,200,000 ms earlier.
		query.between("beginTime", gm.startDate.toDate().getTime()
				- prefs.timeOffset * 3600000, gm.endDate.toDate()
				.getTime()
				- prefs.timeOffset * 3600000);
		// "all" means no activity filter; any other value narrows the query to that type.
		if (!gm.activityType.equals("all"))
			query.addParam("activityType", gm.activityType);

		bundle.putString("title", gm.name);
		bundle.putParcelable("query", query);
		aaf.setArguments(bundle);

		((ActivitiesActivity) getActivity()).addFragment(aaf, ActivitiesActivity.ACTION_ALL_ACTIVITIES);

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only type 1 triggers a reload; other types change nothing.
			int type = intent.getExtras().getInt("type");
			if (type == BaseGarminService.INTENT_TYPE_COMPLETE) {
				reload();
			} else if (type == BaseGarminService.INTENT_TYPE_START) {
			}
		}
	};

	private class LoadTask extends AsyncTask<Void, Void, Void> {

		ArrayList<GoalModel> items;

		@Override
		protected Void doInBackground(Void... params) {
			DB database = DB.initialize(GCViewerApp.getInstance());
			// The same "active" test used in onActivityCreated decides which set of goals the
			// database returns.
			items = database.getGoals(type.equals("active"), accountId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// models is edited in place so that caa, which was built over this list, sees the new
			// rows.
			models.clear();
			models.addAll(items);
			caa.notifyDataSetChanged();
			super.onPostExecute(result);
		}

	}

	@Override
	public void setTitle() {
		// The subtitle key is built from the mode, so it reads either "drawer_goalsActive" or
		// "drawer_goalsPast".
		setHeader(getString(R.string.activityTitle_goals),
				LangUtils.getString("drawer_goals"
						+ (type.equals("active") ? "Active" : "Past"),
						getActivity()));
	}

}

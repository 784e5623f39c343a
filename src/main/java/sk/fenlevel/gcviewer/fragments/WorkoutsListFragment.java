/*
 * Lists the account's workouts from the local database and refreshes them through a background
 * list service. LoadTask reads the type 0 workouts off the main thread and passes them to
 * fillView, and an empty first read starts a refresh once. A broadcast receiver, active between
 * onResume and onPause, reloads from the database when the service reports type 1. For pro users,
 * tapping a row opens that workout's detail fragment inside the host pager activity.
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
import android.widget.ListView;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.ActivitiesActivity;
import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.adapters.WorkoutsArrayAdapter;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IPagerActivity;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.models.WorkoutModel;
import sk.fenlevel.gcviewer.services.BaseGarminService;
import sk.fenlevel.gcviewer.services.GarminWorkoutsListService;
import sk.fenlevel.gcviewer.utils.Config;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class
WorkoutsListFragment
        extends BaseSherlockFragment
        implements ITitleProvider, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{

    private View v;
    private WorkoutsArrayAdapter waa;
    private ListView lv;
    private ArrayList<WorkoutModel> items;
    private long accountId;
    private SwipeRefreshLayout	mPtrLayout;
    /**
     * Limits the automatic refresh to the first empty read. An account with no workouts therefore
     * does not loop between downloading and reloading.
     */
    private boolean wasLoading = false;

    private static final int MENU_REFRESH = 0;

    public WorkoutsListFragment()
    {
        super();
        // Needed so that the host calls onCreateOptionsMenu and the refresh icon is added.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.add(Menu.NONE, MENU_REFRESH, 0, "")
                .setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override  
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // onRefresh turns on the spinner itself, so the menu action needs no extra call.
            case MENU_REFRESH: this.onRefresh(); break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The host activity must implement IAccountProvider, or this cast throws
        // ClassCastException.
        this.accountId = ((IAccountProvider) this.getActivity()).getAccountId();

        this.lv = (ListView) this.v.findViewById(R.id.workouts_lv);
        this.lv.setOnItemClickListener(this);

        this.items = new ArrayList<WorkoutModel>();
        // The adapter wraps this list instance, which fillView refills in place.
        this.waa = new WorkoutsArrayAdapter(this.getActivity(), 0, this.items);
        this.lv.setAdapter(this.waa);

        TaskUtils.startTask(new LoadTask());
    }
    
    public void fillView(ArrayList<WorkoutModel> items)
    {
        // Example: the first read returns 0 workouts with wasLoading false, so onRefresh starts
        // the service. The reload after the service's broadcast then takes the else branch, even
        // if the list is still empty.
        if (items.size() == 0 && !this.wasLoading)
        {
            this.wasLoading = true;
            this.onRefresh();
        }
        else
        {
            this.items.clear();
            this.items.addAll(items);
            this.waa.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.v = inflater.inflate(R.layout.fragment_workouts_list, null);
        this.mPtrLayout = (SwipeRefreshLayout) this.v.findViewById(R.id.ptr_layout);
        this.mPtrLayout.setOnRefreshListener(this);
        return this.v;
    }

    @Override
    public void setTitle()
    {
        this.setHeader(this.getActivity().getString(R.string.activityTitle_workouts), null);
    }

    @Override
    public void onResume()
    {
        // The receiver is registered here and unregistered in onPause, so it only runs while the
        // fragment is resumed. Unregistering without registering first throws
        // IllegalArgumentException.
        this.getActivity().registerReceiver(this.receiver, new IntentFilter("workoutsProgress"));
        super.onResume();
    }

    @Override
    public void onPause()
    {
        this.getActivity().unregisterReceiver(this.receiver);
        super.onPause();
    }

    @Override
    public void onRefresh()
    {
        // Unlike the trainings list, the current rows stay visible while the service runs. The
        // request asks for type 0, the same type that LoadTask reads.
        this.mPtrLayout.setRefreshing(true);
        Intent i = new Intent(this.getActivity(), GarminWorkoutsListService.class);
        i.putExtra("accountId", this.accountId);
        i.putExtra("type", 0);
        this.getActivity().startService(i);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (!Config.PRO) 
        	Config.showGetProDialog(this.getChildFragmentManager(), "workoutsList");
        else
        {
	        // The row id is passed as "_id", the key WorkoutDetailFragment reads from its
	        // arguments. The host must implement IPagerActivity to show the fragment.
	        WorkoutDetailFragment wdf = new WorkoutDetailFragment();
	        Bundle args = new Bundle();
	        args.putLong("_id", id);
	        wdf.setArguments(args);
	        ((IPagerActivity) this.getActivity()).addFragment(wdf, ActivitiesActivity.ACTION_WORKOUT_DETAIL);
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Void>
    {
        private ArrayList<WorkoutModel> models;

        @Override
        protected Void doInBackground(Void... params)
        {
            DB db = DB.initialize(GCViewerApp.getInstance());
            // Only workouts of type 0 are read, matching the type sent to the service in
            // onRefresh.
            this.models = db.getWorkouts(accountId, WorkoutModel.TYPE_MANUAL);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // a fragment detached meanwhile neither shows the rows nor starts a refresh
            if (getActivity() != null)
                fillView(this.models);
            super.onPostExecute(result);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only a type 1 message stops the spinner and reloads. Other types leave the spinner
            // running.
            if (intent.getExtras().getInt("type") == BaseGarminService.INTENT_TYPE_COMPLETE)
            {
                mPtrLayout.setRefreshing(false);
                TaskUtils.startTask(new LoadTask());
            }
        }
    };
}

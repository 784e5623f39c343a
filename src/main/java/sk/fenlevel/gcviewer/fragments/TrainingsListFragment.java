/*
 * Shows the account's training plans in a list filled from the local database, and downloads fresh
 * data through a background service when the store is empty or the user asks for it. On activity
 * creation a LoadTask reads the rows off the main thread and hands them to fillView. If that first
 * read is empty, fillView starts the list service once instead of showing the result. While the
 * fragment is resumed, a broadcast receiver waits for the service's type 1 message, then stops the
 * spinner and reloads from the database. The adapter holds the items list itself, so every update
 * changes that list in place and then notifies the adapter.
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

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.TrainingDetailActivity;
import sk.fenlevel.gcviewer.adapters.TrainingsArrayAdapter;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.models.TrainingModel;
import sk.fenlevel.gcviewer.services.BaseGarminService;
import sk.fenlevel.gcviewer.services.GarminTrainingListService;
import sk.fenlevel.gcviewer.utils.Config;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class
TrainingsListFragment
        extends BaseSherlockFragment
        implements ITitleProvider, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{

    private View v;
    private TrainingsArrayAdapter taa;
    private ArrayList<TrainingModel> items;
    private long accountId;
    private SwipeRefreshLayout	mPtrLayout;
    /**
     * Set the first time an empty read starts a download. A second empty read after the service
     * finishes is then shown as an empty list, instead of starting another download.
     */
    private boolean wasLoading = false;

    private static final int MENU_REFRESH = 0;

    /**
     * Without setHasOptionsMenu the host never calls onCreateOptionsMenu, and the refresh icon
     * would not appear.
     */
    public TrainingsListFragment()
    {
        super();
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
            // The toolbar refresh shows the spinner and then runs the same path as the
            // pull-to-refresh gesture.
            case MENU_REFRESH: this.mPtrLayout.setRefreshing(true); this.onRefresh(); break;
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

        ListView lv = (ListView) this.v.findViewById(R.id.trainings_lv);

        this.items = new ArrayList<TrainingModel>();
        // The adapter wraps this exact list instance, so later code clears and refills it rather
        // than assigning a new list to the field.
        this.taa = new TrainingsArrayAdapter(this.getActivity(), 0, this.items);
        lv.setAdapter(this.taa);
        lv.setOnItemClickListener(this);

        this.refresh();
    }
    
    public void fillView(ArrayList<TrainingModel> items)
    {
        // Example: the first load finds 0 trainings while wasLoading is false, so the service
        // starts. When its broadcast reloads and the table is still empty, wasLoading is now true
        // and the else branch shows the empty list.
        if (items.size() == 0 && !this.wasLoading)
        {
            this.wasLoading = true;
            Intent i = new Intent(this.getActivity(), GarminTrainingListService.class);
            i.putExtra("accountId", this.accountId);
            this.getActivity().startService(i);
            // Also raises the static refresh flag on AllActivitiesFragment, exactly as onRefresh
            // does.
            AllActivitiesFragment.refresh = true;
        }
        else
        {
            this.items.clear();
            this.items.addAll(items);
            this.taa.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.v = inflater.inflate(R.layout.fragment_trainings_list, null);
        this.mPtrLayout = (SwipeRefreshLayout) this.v.findViewById(R.id.ptr_layout);
        this.mPtrLayout.setOnRefreshListener(this);
        
        return this.v;
    }

    @Override
    public void setTitle()
    {
        this.setHeader(this.getString(R.string.activityTitle_trainingPlans), null);
    }

    @Override
    public void onResume()
    {
        // The receiver is registered here and unregistered in onPause, so it only runs while the
        // fragment is resumed. The two calls must stay paired, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        this.getActivity().registerReceiver(this.receiver, new IntentFilter("trainingsProgress"));
        super.onResume();
    }

    @Override
    public void onPause()
    {
        this.getActivity().unregisterReceiver(this.receiver);
        super.onPause();
    }

    protected void refresh()
    {
        // The result comes back through fillView, called from onPostExecute on the main thread.
        TaskUtils.startTask(new LoadTask());
    }

    @Override
    public void onRefresh()
    {
        this.mPtrLayout.setRefreshing(true);
        // Clearing the list empties the view while the download runs. The new rows arrive later,
        // when the receiver calls refresh, not here.
        this.items.clear();
        this.taa.notifyDataSetChanged();
        Intent i = new Intent(this.getActivity(), GarminTrainingListService.class);
        i.putExtra("accountId", this.accountId);
        this.getActivity().startService(i);
        AllActivitiesFragment.refresh = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // When Config.PRO is false, an upgrade dialog is shown and the detail screen is not
        // opened.
        if (!Config.PRO) Config.showGetProDialog(this.getChildFragmentManager(), "trainingPlansList");
        else
        {
            Intent i = new Intent(this.getActivity(), TrainingDetailActivity.class);
            // id is the row id reported by the list adapter, passed to the detail activity as
            // "_id".
            i.putExtra("_id", id);
            i.putExtra("accountId", this.accountId);
            i.putExtra("prefs", this.prefs);
            this.startActivity(i);
        }
    }
    
    /**
     * doInBackground fills models off the main thread, and onPostExecute reads it on the main
     * thread. AsyncTask guarantees that order, so the field needs no locking.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void>
    {
        private ArrayList<TrainingModel> models;

        @Override
        protected Void doInBackground(Void... params)
        {
            DB db = DB.initialize(GCViewerApp.getInstance());
            this.models = db.getTrainings(accountId);
            // processModels runs here so that its work also stays off the UI thread.
            TrainingModel.processModels(models);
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
            // Only a type 1 message ends the refresh. Other types are ignored, so the spinner
            // keeps running.
            if (intent.getExtras().getInt("type") == BaseGarminService.INTENT_TYPE_COMPLETE)
            {
                mPtrLayout.setRefreshing(false);
                refresh();
            }
        }
    };
}

/*
 * Shows the stored activities of one friend in a pull-to-refresh list. Data flows from the local
 * DB through LoadTask into items and the adapter; a refresh instead starts GarminFriendsService
 * for the current account and friend handle, and that service's "friendsProgress" broadcasts
 * trigger a new DB load. The host activity must implement IPrefsProvider, IAccountProvider and
 * IFriendProvider, which supply the prefs, account id and handle in onActivityCreated.
 * onCreateView must run first, because onActivityCreated looks up the list inside view.
 */
package sk.fenlevel.gcviewer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import sk.fenlevel.gcviewer.DetailActivity;
import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.adapters.FriendActivitiesArrayAdapter;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IFriendProvider;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.models.FriendActivityModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.services.BaseGarminService;
import sk.fenlevel.gcviewer.services.GarminFriendsService;
import sk.fenlevel.gcviewer.utils.Config;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class FriendActivitiesFragment extends BaseSherlockFragment implements ITitleProvider, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
	private static final int MENU_REFRESH = 0;

	private PrefsModel prefs;
	private FriendActivitiesArrayAdapter adapter;
	private ArrayList<FriendActivityModel> items = new ArrayList<FriendActivityModel>();
	private long accountId;
	private String friendHandle;
	private View view;
	private SwipeRefreshLayout mPtrLayout;
	/**
	 * Set by the first automatic service refresh, so a short result from the DB triggers only one.
	 */
	private boolean autoRefreshed = false;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Adds a refresh icon that is always shown in the action bar; selecting it does the same
		// as a swipe.
		menu.add(0, MENU_REFRESH, 0, "").setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_REFRESH:
				this.onRefresh();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		this.prefs = ((IPrefsProvider) this.getActivity()).getPrefs();
		accountId = ((IAccountProvider) this.getActivity()).getAccountId();
		friendHandle = ((IFriendProvider) this.getActivity()).getFriendHandle();

		adapter = new FriendActivitiesArrayAdapter(this.getActivity(), 0, items, this.prefs);
		ListView lv = (ListView) view.findViewById(R.id.friends_lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);

		requery();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_friend_activities_list, null);

		mPtrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		mPtrLayout.setOnRefreshListener(this);

		return view;
	}

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			// Only broadcasts for this fragment's friend are handled; types 0 and 1 both reload
			// from the DB, type 1 also stops the refresh spinner, and other types are ignored.
			int type = intent.getExtras().getInt("type");
			String handle = intent.getExtras().getString("handle");

			if (handle.equals(friendHandle)) {
				if (type == BaseGarminService.INTENT_TYPE_PROGRESS) {
					requery();
				} else if (type == BaseGarminService.INTENT_TYPE_COMPLETE) {
					mPtrLayout.setRefreshing(false);
					requery();
				}
			}
        }
    };

	public FriendActivitiesFragment()
	{
		setHasOptionsMenu(true);
	}

	public void fillView(ArrayList<FriendActivityModel> friends)
	{
		// With fewer than 20 stored activities the first load is not shown; a service refresh is
		// started instead, and the list fills when a later broadcast leads to another requery.
		// After that, every load replaces the list contents.
		if (friends.size() < 20 && !autoRefreshed) {
			autoRefreshed = true;
            onRefresh();
		} else {
			items.clear();
			items.addAll(friends);
			adapter.notifyDataSetChanged();
		}
	}

	/* Implementation of ITitleProvider */
	@Override
	public void setTitle()
	{
		setHeader(this.getString(R.string.drawer_friends), null);
	}

	/* SwipeRefresh */
	@Override
	public void onRefresh()
	{
		mPtrLayout.setRefreshing(true);
		Intent ser = new Intent(this.getActivity(), GarminFriendsService.class);
		ser.putExtra("accountId", accountId);
		ser.putExtra("handle", friendHandle);
		this.getActivity().startService(ser);
	}

	/* Implementation of OnItemClickListener */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
	{
		// Without Config.PRO only the first row opens; tapping any other row shows the upgrade
		// dialog.
		if (!Config.PRO && position != 0) {
			Config.showGetProDialog(getChildFragmentManager(), "friendActivitiesList");
		} else {

			Intent intent = new Intent(getActivity(), DetailActivity.class);

			// Prefs are read again from the default shared preferences and their timeOffset is set
			// to zero before they go to DetailActivity together with the row id as "_id".
			PrefsModel pf = PrefsModel.fromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this.getActivity()));
			pf.timeOffset = 0;
			intent.putExtra("prefs", pf);
			intent.putExtra("_id", id);
			intent.putExtra("friendActivity", true);
			startActivity(intent);
		}
	}

	@Override
	public void onResume()
	{
		// The receiver is registered only while the fragment is resumed, matching the unregister
		// in onPause; broadcasts sent while paused are not received.
		this.getActivity().registerReceiver(receiver, new IntentFilter("friendsProgress"));
		super.onResume();
	}

	@Override
	public void onPause()
	{
		this.getActivity().unregisterReceiver(receiver);

		super.onPause();
	}

	private class LoadTask extends AsyncTask<Void, Void, Void>
	{
		private ArrayList<FriendActivityModel> friends;

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the UI thread; onPostExecute then passes the result to fillView on the UI
			// thread, unless the fragment has been detached meanwhile.
			DB database = DB.initialize(GCViewerApp.getInstance());
			friends = database.getFriendActivities(accountId, friendHandle);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (getActivity() != null)
				fillView(friends);
			super.onPostExecute(result);
		}
	}

	protected void requery()
	{
		TaskUtils.startTask(new LoadTask());
	}
}

/*
 * Shows the account's friends from the local database in a swipe-to-refresh list, and lets the
 * user pull a fresh copy from the server. A refresh, started by the swipe gesture or the toolbar
 * icon, starts GarminFriendsListService. The service's "friendsListProgress" broadcast is received
 * only between onResume and onPause; it stops the spinner and reruns LoadTask. LoadTask reads the
 * database off the main thread and hands the rows to fillFriends. The adapter is bound once to the
 * friends list, so every reload edits that list in place. Tapping a friend opens
 * FriendDetailActivity in PRO builds and the upgrade dialog otherwise.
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

import sk.fenlevel.gcviewer.FriendDetailActivity;
import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.adapters.FriendsArrayAdapter;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.models.FriendModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.services.BaseGarminService;
import sk.fenlevel.gcviewer.services.GarminFriendsListService;
import sk.fenlevel.gcviewer.utils.Config;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class FriendsListFragment extends BaseSherlockFragment implements
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

	private View v;
	private SwipeRefreshLayout mPtrLayout;
	private long accountId;
	private FriendsArrayAdapter faa;
	private PrefsModel prefs;

	private static final int MENU_REFRESH = 0;

	/**
	 * Menu callbacks reach this fragment only after the options menu is enabled, so it is switched
	 * on at construction, before the host builds its menu.
	 */
	public FriendsListFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item has an empty title, so the always-shown refresh icon is its only visible cue.
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "")
				.setIcon(R.drawable.ic_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar item reuses the swipe path, so the spinner also shows for a refresh started
		// from the menu.
		case MENU_REFRESH: {
			onRefresh();
		}
			break;
		}

		// Even a handled item falls through to super, so the returned value always comes from the
		// base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must implement both IAccountProvider and IPrefsProvider, or these
		// casts throw ClassCastException; v was already set by onCreateView, which runs earlier.
		accountId = ((IAccountProvider) getActivity()).getAccountId();
		prefs = ((IPrefsProvider) getActivity()).getPrefs();
		ListView lv = (ListView) v.findViewById(R.id.friends_lv);
		lv.setOnItemClickListener(this);
		// faa is built over the friends field; fillFriends later edits that same list and then
		// notifies faa.
		faa = new FriendsArrayAdapter(getActivity(), 0, friends);
		lv.setAdapter(faa);
		TaskUtils.startTask(new LoadTask());
	}

	/**
	 * Created with the fragment and never reassigned, so the list handed to faa stays the one
	 * fillFriends edits.
	 */
	private ArrayList<FriendModel> friends = new ArrayList<FriendModel>();

	/**
	 * Replaces the contents, not the reference; it notifies the adapter, so it must run on the
	 * main thread, which is why LoadTask calls it from onPostExecute.
	 */
	public void fillFriends(ArrayList<FriendModel> friends) {
		this.friends.clear();
		this.friends.addAll(friends);
		faa.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_friends_list, null);
		mPtrLayout = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
		mPtrLayout.setOnRefreshListener(this);
		return v;
	}

	@Override
	public void onRefresh() {
		mPtrLayout.setRefreshing(true);
		Intent intent = new Intent(getActivity(),
				GarminFriendsListService.class);
		// The service receives the account to sync only through this extra.
		intent.putExtra("accountId", accountId);
		getActivity().startService(intent);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any type other than 1 is ignored, so the spinner keeps running until a type 1
			// broadcast arrives.
			int type = intent.getExtras().getInt("type");
			if (type == BaseGarminService.INTENT_TYPE_COMPLETE) {
				mPtrLayout.setRefreshing(false);
				TaskUtils.startTask(new LoadTask());

			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {

		// Non-PRO builds never open the detail screen; "friendsList" is passed to the upgrade
		// dialog as its tracking tag.
		if (!Config.PRO) {
			Config.showGetProDialog(getChildFragmentManager(), "friendsList");
		} else {
			FriendModel fm = faa.getItem(pos);
			Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
			intent.putExtra("accountId", accountId);
			intent.putExtra("prefs", prefs);
			intent.putExtra("username", fm.username);

			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		// Pairs with the unregister in onPause, so broadcasts arriving while the fragment is
		// paused are not handled.
		getActivity().registerReceiver(receiver,
				new IntentFilter("friendsListProgress"));
		super.onResume();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(receiver);
		super.onPause();
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Shadows the outer friends field and holds the rows read on the background thread until
		 * onPostExecute passes them on.
		 */
		private ArrayList<FriendModel> friends;

		@Override
		protected Void doInBackground(Void... params) {
			DB database = DB.initialize(GCViewerApp.getInstance());
			friends = database.getFriends(accountId);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			fillFriends(friends);
			super.onPostExecute(result);
		}

	}
}

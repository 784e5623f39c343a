/*
 * Lists the account's activity categories and opens the activities of a tapped category.
 * onCreateView keeps the inflated view, onActivityCreated wires an empty model list to the adapter
 * and starts LoadTask, and the task appends the database results to that same list before
 * refreshing the adapter. The scroll position saved across recreation is held in two fields until
 * the load has finished, because it can only be applied once the list has rows.
 */
package sk.fenlevel.gcviewer.fragments;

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
import sk.fenlevel.gcviewer.adapters.CategoriesArrayAdapter;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.models.CategoryModel;
import sk.fenlevel.gcviewer.models.QueryModel;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class CategoriesFragment extends BaseSherlockFragment implements AdapterView.OnItemClickListener, ITitleProvider {
	private ArrayList<CategoryModel> models;
	private CategoriesArrayAdapter caa;
	private long accountId;
	private ListView lv;
	/**
	 * First visible row index and its pixel offset from the top, taken from saved state and
	 * applied once the data arrives.
	 */
	private int initScrollPosition = 0, initScrollPositionTop = 0;
	private View v;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			initScrollPosition = savedInstanceState.getInt("scrollPosition");
			initScrollPositionTop = savedInstanceState.getInt("scrollPositionTop");
		}
		accountId = ((IAccountProvider) getActivity()).getAccountId();
		models = new ArrayList<CategoryModel>();
		caa = new CategoriesArrayAdapter(getActivity(), 0, models);
		// v is the view kept by onCreateView, which runs before this method.
		lv = (ListView) v.findViewById(R.id.categories_lv);
		lv.setAdapter(caa);
		lv.setOnItemClickListener(this);
		TaskUtils.startTask(new LoadTask());
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_categories, container, false);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("scrollPosition", lv.getFirstVisiblePosition());
		View v = lv.getChildAt(0);
		// The offset of the first visible child lets the list come back to a partly scrolled row;
		// with no child it falls back to 0.
		outState.putInt("scrollPositionTop", (v == null) ? 0 : v.getTop());
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {
		ArrayList<CategoryModel> items;

		@Override
		protected Void doInBackground(Void... params) {
			DB database = DB.initialize(GCViewerApp.getInstance());
			items = database.getCategories(accountId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The adapter was built over models, so appending to the list and notifying is enough
			// to show the rows.
			models.addAll(items);
			caa.notifyDataSetChanged();
			lv.setSelectionFromTop(initScrollPosition, initScrollPositionTop);
			// Cleared after use, so a restored position is applied only once.
			initScrollPosition = 0;
			initScrollPositionTop = 0;
			super.onPostExecute(result);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		CategoryModel cm = caa.getItem(position);
		// Filters by both the activity type and the subactivity type of the tapped row.
		QueryModel query = new QueryModel().addParam("activityType", cm.name).addParam("subactivityType", cm.subName);

		Bundle bundle = new Bundle();
		bundle.putParcelable("query", query);
		bundle.putSerializable("prefs", prefs);

		AllActivitiesFragment fragment = new AllActivitiesFragment();
		fragment.setArguments(bundle);
		((ActivitiesActivity) getActivity()).addFragment(fragment, true, ActivitiesActivity.ACTION_ALL_ACTIVITIES);
	}

	@Override
	public void setTitle() {
		setHeader(getString(R.string.activityTitle_categories), null);
	}
}

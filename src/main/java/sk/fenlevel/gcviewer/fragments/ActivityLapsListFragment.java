/*
 * Lists an activity's laps in a ListView and reports lap taps to an owner through
 * LapClickListener. After the layout is inflated into a static view, onActivityCreated fetches the
 * activity model from the host. fillView then picks an adapter: swim laps grouped by groupBy, or
 * distance laps built from the preferred lap distance. setLapDistance changes that distance and
 * rebuilds the list.
 */
package sk.fenlevel.gcviewer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.adapters.LapsArrayAdapter;
import sk.fenlevel.gcviewer.adapters.SwimLapsArrayAdapter;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.IActivityProvider;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.LapModel;

public class ActivityLapsListFragment extends BaseSherlockFragment {

	public interface LapClickListener {
		void onLapClick(int position, boolean zoomToLap);
	}

	/**
	 * Interface used for fragment to communicate to owner
	 */
	private LapClickListener lapClickListener;

	/*
	 * Data containers
	 */
	private static View view; // View itself
	private ActivityModel am; // Activity model
	/**
	 * Group size passed to am.getSwimLaps; it stays 1 because nothing in this class changes it.
	 */
	private int groupBy = 1;

	public ActivityLapsListFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		am = ((IActivityProvider) getActivity()).getActivity();
		fillView();
	}

	private void fillView() {
		// Find list view
		ListView lv = (ListView) view.findViewById(R.id.laps_lv);

		// Check if model is valid
		if (am == null) {
			// Without a model the user is told and the host activity is closed; nothing is bound
			// to the list.
			Toast toast = Toast.makeText(getActivity(), "Error loading activity, please try again.", Toast.LENGTH_LONG);
			toast.show();
			getActivity().finish();
		} else {
			// Swim activities with at least one swim lap use the swim adapter, and those rows get
			// no click listeners; an empty swim lap list falls through to the distance laps below.
			if (am.isSwim && am.swim.laps.size() != 0) {
				// Fill swim laps in table
				SwimLapsArrayAdapter slaa = new SwimLapsArrayAdapter(getActivity(), 0, am.getSwimLaps(groupBy));
				slaa.setPrefs(prefs);
				lv.setAdapter(slaa);
			} else {
				// Fill laps in table
				ArrayList<LapModel> laps = LapModel.getCustomLaps(prefs.lapDistance, am.track2);
				if (laps == null)
					laps = am.laps;
				LapsArrayAdapter laa = new LapsArrayAdapter(getActivity(), 0, laps, prefs.metric);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// A short tap only selects the lap, while a long press also asks the owner
						// to zoom to it.
						onSelectLap(position, false);
					}
				});

				lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						onSelectLap(position, true);
						// Returning true consumes the long press, so Android does not also fire
						// the normal click.
						return true;
					}
				});

				laa.setPrefs(prefs);
				lv.setAdapter(laa);
			}
		}
	}

	/**
	 * Passes event to parent
	 */
	protected void onSelectLap(int position, boolean zoomToLap) {
		// Taps made before an owner registers a listener are dropped.
		if (lapClickListener != null)
			lapClickListener.onLapClick(position, zoomToLap);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Detach the previously created view from its parent
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}

		try {
			view = inflater.inflate(R.layout.fragment_activity_lap_list, container, false);
		} catch (Exception e) {
		}
		return view;
	}

	public void setLapDistance(double val, String valStr) {
		prefs.lapDistance = val;
		prefs.lapDistanceString = valStr;
		// The preference fields are set in memory first and then passed to updateLapDistance with
		// the activity. The list is then rebuilt at once, so the fragment must be attached and its
		// view inflated.
		prefs.updateLapDistance(getActivity());
		fillView();
	}

	/**
	 * Set callback
	 */
	public void setOnLapClickListener(LapClickListener lapClickListener) {
		this.lapClickListener = lapClickListener;
	}
}

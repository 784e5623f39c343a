/*
 * Shows a swim activity's laps as four LapGraph views in one layout and keeps their selections in
 * step. onCreateView inflates the layout into a static view. onActivityCreated then fetches the
 * activity model from the host. fillView binds each graph to the same swim lap list and to one
 * shared listener that relays a selection or deselection from one graph to the other three.
 */
package sk.fenlevel.gcviewer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.IActivityProvider;
import sk.fenlevel.gcviewer.components.IGraphSelectionListener;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.views.LapGraph;
import sk.fenlevel.gcviewer.views.LineGraph;

public class ActivityLapsFragment extends BaseSherlockFragment {
	/*
	 * Data containers
	 */
	private static View view;
	private ActivityModel am;

	public ActivityLapsFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must implement IActivityProvider, or this cast throws
		// ClassCastException; fillView then reads am.swim.laps, so the model needs swim data.
		am = ((IActivityProvider) getActivity()).getActivity();
		fillView();
	}

	private void fillView() {
		// Final so the anonymous listener can read it; the graphs are added after the listener
		// exists but before a user selection can reach it.
		final ArrayList<LapGraph> graphs = new ArrayList<LapGraph>();
		IGraphSelectionListener listener = new IGraphSelectionListener() {

			@Override
			public void select(float selectedPer, int selectedItem, View source) {
				// Relays to every graph but the source, so the graph the user touched is not sent
				// its own selection back.
				for (int i = 0; i < graphs.size(); i++)
					if (graphs.get(i) != source)
						graphs.get(i).select(selectedPer, selectedItem, source);
			}

			@Override
			public void deselect(View source) {
				for (int i = 0; i < graphs.size(); i++)
					if (graphs.get(i) != source)
						graphs.get(i).deselect(source);
			}

		};
		LapGraph lg = (LapGraph) view.findViewById(R.id.pace_lg);
		// Unlike the other three graphs, the pace graph gets an empty label.
		lg.setLaps(am.swim.laps, LineGraph.TYPE_SWIM_PACE, prefs, "", LineGraph.TYPE_SWIM_SHORT_PACE);
		lg.setListener(listener);
		graphs.add(lg);

		lg = (LapGraph) view.findViewById(R.id.strokes_lg);
		lg.setLaps(am.swim.laps, LineGraph.TYPE_SWIM_NUM_STROKES, prefs, getString(R.string.activity_strokes), LineGraph.TYPE_NUM);
		lg.setListener(listener);
		graphs.add(lg);

		lg = (LapGraph) view.findViewById(R.id.swolf_lg);
		lg.setLaps(am.swim.laps, LineGraph.TYPE_SWIM_SWOLF, prefs, getString(R.string.activity_swolf), LineGraph.TYPE_NUM);
		lg.setListener(listener);
		graphs.add(lg);

		lg = (LapGraph) view.findViewById(R.id.efficiency_lg);
		lg.setLaps(am.swim.laps, LineGraph.TYPE_SWIM_EFFICIENCY, prefs, getString(R.string.activity_efficiency), LineGraph.TYPE_NUM);
		lg.setListener(listener);
		graphs.add(lg);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Detach the previously created view from its parent
		if (view != null) {
			// Android rejects adding a view that already has a parent, so the shared view is taken
			// out of its old container before it is replaced.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}

		try {
			view = inflater.inflate(R.layout.fragment_activity_lap, container, false);
		} catch (Exception e) {
		}
		return view;
	}
}

/*
 * Shows one measurement of an activity as a line graph and a distribution graph that are linked
 * both ways: a range selected on the line graph sets the distribution graph's limits, and an area
 * the distribution graph reports is highlighted on the line graph. onCreateView inflates the
 * layout. onActivityCreated then finds both graphs, reads prefs from the host activity and wires
 * the listeners. setData must come after that, since it uses both graphs and prefs.
 */
package sk.fenlevel.gcviewer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.IGraphAreaListener;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.components.MapTileProvider;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.transformers.BaseTransformer;
import sk.fenlevel.gcviewer.views.DistributionGraph;
import sk.fenlevel.gcviewer.views.LineGraph;

public class ActivityDetailGraphsFragment extends BaseSherlockFragment {

	private View view;
	private LineGraph time_lg;
	private DistributionGraph distribution_dg;

	/**
	 * Forwards the distribution graph's show and hide area requests to the line graph; it is
	 * registered on the distribution graph at the end of onActivityCreated.
	 */
	private IGraphAreaListener areaListener = new IGraphAreaListener() {

		@Override
		public void showArea(double min, double max) {
			time_lg.showArea(min, max);
		}

		@Override
		public void hideArea() {
			time_lg.hideArea();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must implement IPrefsProvider, or this cast throws ClassCastException.
		this.prefs = ((IPrefsProvider)getActivity()).getPrefs();
		
		//init graph
		this.time_lg = (LineGraph)view.findViewById(R.id.graph_lg);
		this.time_lg.setInSelectionMode();
		this.time_lg.setLimitsListener(new MapTileProvider.LimitsListener() {			
			@Override
			public void selectLimits(double minSelection, double maxSelection, int leftSelection, int rightSelection) {
				distribution_dg.setLimits(minSelection, leftSelection, rightSelection);
			}			
		});
		
		//init distribution graph
		this.distribution_dg = (DistributionGraph)view.findViewById(R.id.distribution_dg);
		
		this.distribution_dg.setAreaListener(areaListener);
	}
	
	/**
	 * The transformer is set before the points. The last argument is where ActivityGraphsFragment
	 * passes an average, and Double.MIN_VALUE is the value used throughout these files for "not
	 * available".
	 */
	public void setData(ActivityModel am, int graphType){
		this.time_lg.setTransformer(BaseTransformer.getTransformer(graphType));
		this.time_lg.setPoints(am, graphType, 0, true, prefs, Double.MIN_VALUE);
		this.distribution_dg.setPoints(am, graphType, prefs);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_activity_graphs_detail, container, false);

		return view;
	}
}
